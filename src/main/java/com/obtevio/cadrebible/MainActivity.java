/*
 * Drives the reading screen. onCreate wires both BTWebViews and every toolbar button to small
 * listener classes, loads the histories, binds the speech service and starts the asset install;
 * when that install finishes, openLastBook and reloadViews show each window's last book. Passages
 * reach a window only through populate, which cancels that window's earlier PopulateBookTask
 * before starting a new one. Panels go through showPanel and closePanel, which keep currentPanel
 * and the utility fragment in step, and most listener callbacks close the panel and then open a
 * passage or refresh. Static fields hold the books, views, selections, pending marks, player and
 * action modes so the helper classes can reach them, while sync, billing, push and Twitter work
 * run on threads and post back through handler.
 */
package com.obtevio.cadrebible;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obtevio.cadrebible.api.sqlite.SqliteBible;
import com.obtevio.cadrebible.b.parallel.ParallelPanel;
import com.obtevio.cadrebible.backup.DriveSyncListener;
import com.obtevio.cadrebible.backup.EvernoteSync;
import com.obtevio.cadrebible.backup.GoogleDriveAgent;
import com.obtevio.cadrebible.backup.SyncListener;
import com.obtevio.cadrebible.bible.sqlite.SqliteBibleDatabase;
import com.obtevio.cadrebible.book.AudioClip;
import com.obtevio.cadrebible.book.Annotation;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Bookmark;
import com.obtevio.cadrebible.bookmark.BookmarkEditor;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.CategoryPanel;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.ListPanel;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.NoteEditor;
import com.obtevio.cadrebible.bookmark.PanelMode;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.ResultsPanel;
import com.obtevio.cadrebible.bookmark.Tag;
import com.obtevio.cadrebible.bookmark.ToolbarPanel;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.browser.BibleBrowser;
import com.obtevio.cadrebible.browser.BrowserController;
import com.obtevio.cadrebible.browser.BrowserHost;
import com.obtevio.cadrebible.browser.BrowserListener;
import com.obtevio.cadrebible.browser.ChapterListener;
import com.obtevio.cadrebible.browser.DividerListener;
import com.obtevio.cadrebible.browser.HistoryPanel;
import com.obtevio.cadrebible.browser.ItemActionListener;
import com.obtevio.cadrebible.browser.ItemsListener;
import com.obtevio.cadrebible.browser.ModelListener;
import com.obtevio.cadrebible.browser.ModuleListener;
import com.obtevio.cadrebible.browser.PanelContent;
import com.obtevio.cadrebible.browser.PanelListener;
import com.obtevio.cadrebible.browser.ReferenceActionListener;
import com.obtevio.cadrebible.browser.ReferenceHistoryItem;
import com.obtevio.cadrebible.browser.ResultListener;
import com.obtevio.cadrebible.browser.SplitDivider;
import com.obtevio.cadrebible.calendar.CalendarView;
import com.obtevio.cadrebible.calendar.DevotionalDatabase;
import com.obtevio.cadrebible.calendar.DevotionalReference;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.catalogue.BookViewPopulator;
import com.obtevio.cadrebible.catalogue.LibraryView;
import com.obtevio.cadrebible.crossref.CrossReferenceDatabase;
import com.obtevio.cadrebible.dictionary.ui.DictionaryListPanel;
import com.obtevio.cadrebible.dictionary.ui.DictionaryReference;
import com.obtevio.cadrebible.dictionary.ui.DictionaryToolbar;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;
import com.obtevio.cadrebible.readingplan.editor.ReadingPlanEditor;
import com.obtevio.cadrebible.reference.PickerPanel;
import com.obtevio.cadrebible.search.SearchView;
import com.obtevio.cadrebible.tts.TtsService;
import com.obtevio.cadrebible.util.Utils;
import com.obtevio.cadrebible.widget.BTWebView;

import net.londatiga.android.HtmlPopover;
import net.londatiga.android.PopoverSize;
import net.londatiga.android.ActionMenuPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The main activity: the two reading windows (main and split) with their toolbars, and the host
 * of every panel, dialog and action mode that the root package builds. It installs the bundled
 * library when files are missing, then opens the books last read in each window.
 */
public class MainActivity extends Activity implements DriveSyncListener, SyncListener, ChapterListener,
		ReferenceActionListener, ModuleListener, ResultListener, PanelListener, BrowserListener,
		BibleBrowser, BrowserHost, ModelListener, ItemsListener, PanelContent, BrowserController,
		ItemActionListener, DividerListener, com.obtevio.cadrebible.widget.SelectionListener {

	/** Share action mode (ReferenceActionModeCallback). */
	static ActionMode actionMode;
	/** Flipped by the auto-scroll toggle; AutoScrollTask keeps scrolling while it is set. */
	static volatile boolean autoScrolling;
	/** The Drive agent used for restore and sync. */
	static GoogleDriveAgent driveAgent;
	/** DriveRestoreThread waits while this is set. */
	static Object driveClient;
	/** DriveSyncContext waits while this is set. */
	static Object pendingTask;
	/** Reading histories of the two windows, loaded by HistoryLoaderThread. */
	static ArrayList<ReferenceHistoryItem> mainHistory = new ArrayList<ReferenceHistoryItem>();
	static ArrayList<ReferenceHistoryItem> splitHistory = new ArrayList<ReferenceHistoryItem>();
	/** One-shot flag: the next end of the selection mode keeps the selection. */
	static boolean keepSelectionOnClose;
	/** The books shown in the main and split windows. */
	static BaseBook mainBook;
	static BaseBook splitBook;
	/** The reading windows. */
	static BTWebView mainWebView;
	static BTWebView splitWebView;
	/** Verses tapped in each window (BibleWebViewClient's verse clicks). */
	static ArrayList<Passage> mainSelectedVerses = new ArrayList<Passage>();
	static ArrayList<Passage> splitSelectedVerses = new ArrayList<Passage>();
	/** The selections that the selection action mode merges: those of the two windows. */
	static List<Passage> primarySelection = mainSelectedVerses;
	/**
	 * These two names hold the very list objects of mainSelectedVerses and splitSelectedVerses, so
	 * a change made through either name is seen through the other.
	 */
	static List<Passage> secondarySelection = splitSelectedVerses;
	/** The selected passages given with the last display of each window. */
	static List<Passage> mainPassages = new ArrayList<Passage>();
	static List<Passage> splitPassages = new ArrayList<Passage>();
	/** The merged selection that the selection actions work on. */
	static ArrayList<Passage> selectedPassages;
	static int selectedVerse = -1;
	/**
	 * Non-null once the selection bar has started; showVerseActionsMenu starts a new bar only
	 * while this is null.
	 */
	static ActionMode selectionActionMode;
	/** Actions queued while the colour picker is shown; PendingTaskRunner runs them. */
	static List<Reloadable> pendingActions = new ArrayList<Reloadable>();
	/**
	 * Filled by onWordsHighlighted before the colour bar opens, and emptied by
	 * applyHighlightColour or when a new selection bar starts.
	 */
	static List<Highlight> pendingHighlights = new ArrayList<Highlight>();
	static List<Underline> pendingUnderlines = new ArrayList<Underline>();
	/** Audio playback. */
	static MediaPlayer mediaPlayer;
	/** Continuous reading aloud through the bound TtsService. */
	static volatile boolean speaking;
	static TtsService ttsService;
	static Twitter twitter;
	static RequestToken twitterRequestToken;

	boolean audioAdvanced;
	/**
	 * Both are set by prepareAudio: audioOffset is the clip's end index and audioDelay is its
	 * length, end minus start. A clip from 2000 to 5000 gives an offset of 5000 and a delay of
	 * 3000.
	 */
	int audioDelay;
	int audioOffset;
	Runnable audioRunnable;
	/**
	 * Set by askAutoClear from the stored answer when one is kept, otherwise by the dialog's
	 * listeners; clearjustSelected reads it.
	 */
	boolean autoClearSelection;
	ActionMode colourActionMode;
	final List<String[]> concordanceTrail = new ArrayList<String[]>();
	/** The verse being read aloud. */
	Passage currentPassage;
	Passage pendingPassage;
	/** Text highlighted in the windows (a search phrase), or null. */
	String displayOptions;
	/**
	 * The note open in the note editor. updateEditingNote adds the merged selection to it, and
	 * closePanel drops it.
	 */
	MarginNote editingNote;
	volatile GoogleCloudMessaging gcm;
	/**
	 * storeRegistrationId writes this to the RegistrationId setting; onCreate starts registration
	 * only while that setting holds no id.
	 */
	volatile String registrationId;
	String senderId;
	GoogleDriveAgent googleDriveAgent;
	/**
	 * Created in onCreate on the UI thread, so Runnables posted to it from any thread run on the
	 * UI thread.
	 */
	Handler handler;
	/** The references last loaded into each window. */
	String mainReference;
	String splitReference;
	/**
	 * At most one PopulateBookTask per web view. populate cancels the older entry before storing
	 * the new task, so a new load replaces one still running.
	 */
	final Map<View, PopulateBookTask> mainTasks = new HashMap<View, PopulateBookTask>();
	final Map<View, PopulateBookTask> splitTasks = new HashMap<View, PopulateBookTask>();
	/**
	 * Only one popover is kept; showPopover closes this one before making the next.
	 */
	HtmlPopover popover;
	/**
	 * A saved passage is set back on its book by onResume and then cleared, so it is restored
	 * once.
	 */
	Passage savedMainPassage;
	Passage savedSplitPassage;
	/** What the colour bar's reset deletes: the marks queued for the colour bar. */
	final List<Highlight> selectedHighlights = pendingHighlights;
	final List<Underline> selectedUnderlines = pendingUnderlines;
	String twitterConsumerKey;
	String twitterConsumerSecret;
	BibleWebViewClient webViewClient;
	/**
	 * Bound in onCreate and unbound in onDestroy with this same object.
	 */
	TtsServiceConnection ttsConnection;
	/** The window the library panel was opened for, and whether it showed the store. */
	int libraryWindow = 1;
	boolean libraryStore;
	/** The panel shown in the utility frame. */
	PanelProvider currentPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Utils context, preferences and resources are set first, because every settings
		// lookup below and in the helpers goes through Utils.
		Utils.setContext(getApplicationContext());
		Utils.setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		Utils.setResources(getResources());
		handler = new Handler();
		// The layout must be set before findViewById can find the windows and the toolbar buttons.
		setContentView(R.layout.main);
		// A single BibleWebViewClient serves both windows; the popover and the note picker dialog
		// get it too.
		webViewClient = new BibleWebViewClient(this);
		mainWebView = (BTWebView) findViewById(R.id.mainBrowser);
		splitWebView = (BTWebView) findViewById(R.id.splitBrowser);
		setUpWebView(mainWebView);
		setUpWebView(splitWebView);
		setUpControls();
		twitterConsumerKey = getString(R.string.twitter_consumer_key);
		twitterConsumerSecret = getString(R.string.twitter_consumer_secret);
		new HistoryLoaderThread(this).start();
		ttsConnection = new TtsServiceConnection(this);
		// BIND_AUTO_CREATE creates the service if it is not running; TtsServiceConnection receives
		// the binding.
		bindService(new Intent(this, TtsService.class), ttsConnection, Context.BIND_AUTO_CREATE);
		// Installs whichever bundled library file is missing (all of them on the first run), then
		// calls onAssetsInstalled.
		new AssetInstallTask(this).execute();
		// Push registration runs while no registration id is stored.
		senderId = getString(R.string.gcm_sender_id);
		if ("".equals(Utils.getPreferences().getString("RegistrationId", ""))) {
			new GcmRegisterTask(this).execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passages saved before the image viewer started are shown again.
		if (savedMainPassage != null && mainBook != null) {
			mainBook.setCurrentPassage(savedMainPassage);
			savedMainPassage = null;
		}
		if (savedSplitPassage != null && splitBook != null) {
			splitBook.setCurrentPassage(savedSplitPassage);
			savedSplitPassage = null;
		}
		// A resumed intent carrying data starts the Twitter OAuth thread. onNewIntent's setIntent
		// is what makes a returning intent visible here.
		if (getIntent().getData() != null) {
			new TwitterOAuthThread(this).start();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would keep returning the launch intent and onResume would
		// not see the new intent's data.
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Unbinds before the activity is torn down, pairing the bind in onCreate.
		unbindService(ttsConnection);
		super.onDestroy();
	}

	/** Closes an open panel; otherwise asks before leaving. */
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.utilityFrame).getVisibility() == View.VISIBLE) {
			closePanel();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.exit_prompt);
			builder.setPositiveButton(R.string.yes, new ExitDialogClickListener(this));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			// Back from the settings: fonts, themes and the split window may have changed.
			reloadViews();
			SharedPreferences prefs = Utils.getPreferences();
			// Each flag set in the settings screen starts its job. The Evernote flag is removed
			// before its sync starts, so it runs once per request; the Drive flags are not removed
			// here.
			if (prefs.getBoolean("DoDriveBackup", false)) {
				new DriveSyncContext(this).start();
			}
			if (prefs.getBoolean("DoDriveRestore", false)) {
				new DriveRestoreThread(this).start();
			}
			if (prefs.getBoolean("DoEvernoteSync", false)) {
				prefs.edit().remove("DoEvernoteSync").commit();
				new EvernoteSync(this, this);
			}
		} else if (requestCode == 8000) {
			// The account picker's answer: the chosen account name is stored for Drive. A cancel
			// or an empty result leaves the stored name as it was.
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				SharedPreferences.Editor editor = Utils.getPreferences().edit();
				editor.putString("GoogleDriveAccountName",
						data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
				editor.commit();
			}
		} else if (requestCode == 1001) {
			// Play billing's purchase flow answers RESULT_OK and RESPONSE_CODE 0 with the purchase as
			// JSON under INAPP_PURCHASE_DATA; the purchase is then registered with the account's
			// server. Any other answer is no purchase.
			String purchase = resultCode == RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0
					? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
			if (purchase == null) {
				handler.post(new BillingEmptyDialogRunnable(this));
			} else {
				try {
					// A missing productId makes getString throw, which shows the empty-purchase
					// dialog; orderId and purchaseToken use optString, so their absence does not
					// fail.
					JSONObject json = new JSONObject(purchase);
					Map<String, String> productData = new HashMap<String, String>();
					productData.put("ProductId", json.getString("productId"));
					productData.put("OrderId", json.optString("orderId"));
					productData.put("PurchaseToken", json.optString("purchaseToken"));
					// The server request and the info dialog go out together; PurchaseListener
					// handles the server's answer.
					Utils.sendRequest("RegisterPurchase", productData, new PurchaseListener(this, productData));
					handler.post(new PurchaseInfoDialogRunnable(this, productData));
				} catch (JSONException e) {
					handler.post(new BillingEmptyDialogRunnable(this));
				}
			}
		}
	}

	private void setUpWebView(final BTWebView view) {
		view.setWebViewClient(webViewClient);
		view.setWebChromeClient(new ConsoleLogClient(this));
		view.setActionListener(this);
		// The window keeps its own touch handling (text selection, taps) and adds the page gestures.
		final GestureTouchListener gestures = new GestureTouchListener(this, new PageFlingListener(this));
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The view's own onTouch result is ignored; only the gesture listener's result
				// decides whether the event is consumed.
				view.onTouch(v, event);
				return gestures.onTouch(v, event);
			}
		});
	}

	private void setUpControls() {
		// Each control gets a listener holding this activity. The book-name and verse labels reuse
		// the library and picker listeners, and the two track labels pass window 1 or 2.
		findViewById(R.id.libraryButton).setOnClickListener(new ShowLibraryListener(this));
		findViewById(R.id.versePickerButton).setOnClickListener(new VersePickerListener(this));
		findViewById(R.id.searchButton).setOnClickListener(new ShowSearchListener(this));
		findViewById(R.id.historyButton).setOnClickListener(new ShowHistoryListener(this));
		findViewById(R.id.toolsButton).setOnClickListener(new ToolsPopupListener(this));
		findViewById(R.id.settingsButton).setOnClickListener(new SettingsClickListener(this));
		findViewById(R.id.draftNotesButton).setOnClickListener(new DraftNoteListClick(this));
		findViewById(R.id.mainBookName).setOnClickListener(new ShowLibraryListener(this));
		findViewById(R.id.svMain).setOnClickListener(new PrimaryVerseClickListener(this));
		findViewById(R.id.splitBookName).setOnClickListener(new ParallelPickerClickListener(this));
		findViewById(R.id.svSplit).setOnClickListener(new SplitVersePickerClickListener(this));
		findViewById(R.id.mainClear).setOnClickListener(new PrimaryClearClickListener(this));
		findViewById(R.id.splitClear).setOnClickListener(new SplitClearClickListener(this));
		((SplitDivider) findViewById(R.id.splitDivider)).setListener(this);
		findViewById(R.id.autoScrollToggle).setOnClickListener(new AutoScrollToggleClickListener(this));
		findViewById(R.id.autoScrollStop).setOnClickListener(new AutoScrollStopClickListener(this));
		((SeekBar) findViewById(R.id.autoScrollSpeed)).setOnSeekBarChangeListener(new AutoScrollSpeedListener(this));
		findViewById(R.id.ttsToggle).setOnClickListener(new TtsToggleListener(this));
		findViewById(R.id.ttsClear).setOnClickListener(new ClearSelectionListener(this));
		((SeekBar) findViewById(R.id.ttsSpeed)).setOnSeekBarChangeListener(new TtsSpeedSeekListener(this));
		((SeekBar) findViewById(R.id.ttsPitch)).setOnSeekBarChangeListener(new TtsPitchSeekListener(this));
		findViewById(R.id.audioPlay).setOnClickListener(new AudioPlayClickListener(this));
		findViewById(R.id.audioStop).setOnClickListener(new AudioStopClickListener(this));
		findViewById(R.id.play_label).setOnClickListener(new TrackListClickListener(this, 1));
		findViewById(R.id.play_label2).setOnClickListener(new TrackListClickListener(this, 2));
	}

	/** Called by AssetInstallTask once the library is in place: opens the last books. */
	void onAssetsInstalled() {
		// Both books are opened before reloadViews; a null book is skipped by refreshView, so a
		// missing book leaves its window empty rather than failing.
		mainBook = openLastBook("Main");
		splitBook = openLastBook("Split");
		reloadViews();
	}

	/** Opens the book last shown in the window at its last reference. */
	private BaseBook openLastBook(String window) {
		SharedPreferences prefs = Utils.getPreferences();
		// The book id comes from the window's LastBook preference, with the bundled setting as
		// default; an id BookFactory does not know gives null.
		BaseBook book = BookFactory.getInstance().getBook(
				prefs.getString(window + "LastBook", Utils.getStringSetting(window + "LastBook")));
		String last = prefs.getString(window + "LastReference", null);
		if (book != null && last != null) {
			// The reference was saved with Utils.mapToString; its numbers are read back as
			// integers.
			Map<String, Class<?>> types = new HashMap<String, Class<?>>();
			for (String key : new String[] {"Division", "Book", "Chapter", "Verse", "Reading"}) {
				types.put(key, Integer.class);
			}
			Passage passage = book.getCurrentPassage();
			// Only a passage that fromMap accepts is set back on the book; otherwise the book
			// keeps the current passage it opened with.
			if (passage.fromMap(Utils.parseSettings(last, types), true)) {
				book.setCurrentPassage(passage);
			}
		}
		return book;
	}

	static void loadBook(MainActivity activity, String bookName) {
		// An unknown name gives null, and nothing is opened.
		BaseBook book = BookFactory.getInstance().getBook(bookName);
		if (book != null) {
			book.ensureOpen();
		}
	}

	/** Runs after a window's reference is shown, unless audio is playing. */
	static void applyPassage(MainActivity activity, BaseBook book, Passage passage) {
		// A passage with narration gets the player, ready for the play button.
		activity.prepareAudio(book, passage);
		// The audio bar shows only while prepareAudio has left a player.
		activity.updateAudioControls();
	}

	/** Shows the main window's reference in the split window too. */
	static void syncWindows(MainActivity activity, WebView view, Passage passage) {
		// Only a visible split window with a book is synced. mainBook must be set, since its
		// resolvePassage is called.
		if (splitBook != null && activity.findViewById(R.id.splitWindow).getVisibility() == View.VISIBLE) {
			// The main passage goes through mainBook.resolvePassage and then
			// splitBook.getLastPassage, giving the split book's own passage, which becomes its
			// current passage.
			Passage splitPassage = splitBook.getLastPassage(mainBook.resolvePassage(passage));
			splitBook.setCurrentPassage(splitPassage);
			activity.displayPassage(splitWebView, "Split", splitBook, splitPassage,
					(TextView) activity.findViewById(R.id.svSplit),
					splitSelectedVerses.toArray(new Passage[0]));
		}
	}

	static void recordHistory(MainActivity activity, String window, ReferenceHistoryItem item) {
		// Saving runs on a HistorySaveThread, so the caller does not wait for storage.
		new HistorySaveThread(activity, window, item).start();
	}

	void addReferenceToHistory(String window, ReferenceHistoryItem item) {
		recordHistory(this, window, item);
	}

	/** Shows the split window as the settings say, then redisplays both windows. */
	void reloadViews() {
		boolean showSplit = Utils.getPreferences().getBoolean("SplitShowWindow",
				Utils.getBooleanSetting("SplitShowWindow"));
		// Visibility is set before refreshView, which reads it to decide whether the split window
		// is populated.
		findViewById(R.id.splitWindow).setVisibility(showSplit ? View.VISIBLE : View.GONE);
		refreshView();
	}

	/** Redisplays the current passage of each shown window. */
	void refreshView() {
		// The selections are copied into arrays; populate records them as that window's passages.
		if (mainBook != null) {
			populate(mainWebView, "Main", mainBook, mainBook.getCurrentPassage(),
					(TextView) findViewById(R.id.svMain), mainSelectedVerses.toArray(new Passage[0]));
		}
		if (splitBook != null && findViewById(R.id.splitWindow).getVisibility() == View.VISIBLE) {
			populate(splitWebView, "Split", splitBook, splitBook.getCurrentPassage(),
					(TextView) findViewById(R.id.svSplit), splitSelectedVerses.toArray(new Passage[0]));
		}
		refreshControls();
	}

	void updateView() {
		refreshView();
	}

	/**
	 * Formats the passage in the background (PopulateBookTask) and loads it into the window's web
	 * view, cancelling the window's earlier load.
	 */
	void populate(BTWebView view, String window, BaseBook book, Passage passage,
			TextView referenceView, Passage[] selected) {
		// Any window name other than Main is treated as the split window.
		boolean main = "Main".equals(window);
		List<Passage> passages = main ? mainPassages : splitPassages;
		// The list is cleared and refilled in place, because other code holds this same list
		// object.
		passages.clear();
		if (selected != null) {
			passages.addAll(Arrays.asList(selected));
		}
		Map<View, PopulateBookTask> tasks = main ? mainTasks : splitTasks;
		// The earlier task for this view is taken out of the map and cancelled with interruption
		// before the new task is stored, so the map holds one task per view.
		PopulateBookTask previous = tasks.remove(view);
		if (previous != null) {
			previous.cancel(true);
		}
		// The reference's loading indicator is shown before the task starts.
		findViewById(main ? R.id.mainReferenceLoading : R.id.splitReferenceLoading).setVisibility(View.VISIBLE);
		PopulateBookTask task = new PopulateBookTask(this);
		tasks.put(view, task);
		// The task's arguments are positional: view, window name, book, passage, reference label.
		task.execute(view, window, book, passage, referenceView);
	}

	/** Shows a passage in a window after a page turn, a jump or a sync, then hides the page progress. */
	void displayPassage(BTWebView view, String window, BaseBook book, Passage passage,
			TextView referenceView, Passage[] selected) {
		populate(view, window, book, passage, referenceView, selected);
		// The progress bar is hidden as soon as the load starts, not when the page has finished.
		findViewById("Main".equals(window) ? R.id.pbMain : R.id.pbSplit).setVisibility(View.GONE);
	}

	/** Shows a book again after it was replaced, for example by a download. */
	void loadModuleView(BTWebView view, String window, BaseBook module, Passage location,
			TextView referenceView, Passage[] selected) {
		populate(view, window, module, location, referenceView, selected);
	}

	/** Opens the passage's book in the window (1 main, 2 split) at that passage. */
	void openPassage(Passage passage, int window) {
		// The book is found by the passage's own book id, so a passage from another book switches
		// the window's book. An unknown id does nothing.
		BaseBook book = BookFactory.getInstance().getBook(passage.getBookId());
		if (book != null) {
			book.setCurrentPassage(passage);
			showBook(book, window);
		}
	}

	/** Makes the book the window's book, remembers it and shows its current passage. */
	void showBook(BaseBook book, int window) {
		// Any window number other than 2 means the main window.
		String name = window == 2 ? "Split" : "Main";
		if (window == 2) {
			splitBook = book;
			// Showing a book in window 2 makes the split window visible without changing the
			// SplitShowWindow setting, so reloadViews may hide it again.
			findViewById(R.id.splitWindow).setVisibility(View.VISIBLE);
		} else {
			mainBook = book;
		}
		SharedPreferences.Editor editor = Utils.getPreferences().edit();
		// Saved as the window's LastBook, which openLastBook reads on the next start.
		editor.putString(name + "LastBook", book.getBookId());
		editor.commit();
		displayPassage(window == 2 ? splitWebView : mainWebView, name, book, book.getCurrentPassage(),
				(TextView) findViewById(window == 2 ? R.id.svSplit : R.id.svMain),
				(window == 2 ? splitSelectedVerses : mainSelectedVerses).toArray(new Passage[0]));
	}

	/** An empty page in the window's theme, for a window that cannot show its passage. */
	String getEmptyContent(String panelName) {
		SharedPreferences prefs = Utils.getPreferences();
		// The window's SelectedTheme names a Themes_<name> entry; that entry's settings give
		// BackgroundColour.
		String theme = prefs.getString(panelName + "SelectedTheme",
				Utils.getStringSetting(panelName + "SelectedTheme"));
		Map<String, Object> colours = Utils.getSettings(prefs.getString("Themes_" + theme,
				Utils.getStringSetting("Themes_" + theme)));
		// %06x writes the colour as six lowercase hex digits with leading zeros: 0xf0e0c0 gives
		// f0e0c0, and 0xff gives 0000ff.
		return "<html><body style=\"background-color: #"
				+ String.format("%06x", Utils.parseColour(colours, "BackgroundColour", false))
				+ "\"></body></html>";
	}

	/** Called when a window has loaded a passage of the book. */
	void showMetadata(BaseBook book, Passage passage) {
		setTitle(book.getBookInfo().getTitle());
	}

	void displayHighlightText(boolean show) {
		// Only hiding has an effect: the search phrase is dropped. A call with true keeps whatever
		// phrase is set.
		if (!show) {
			displayOptions = null;
		}
	}

	void showPosition(int start, int end) {
		// Only start is used, as a vertical scroll offset of the main window.
		mainWebView.scrollTo(0, start);
	}

	/** Hides the page progress and brings the audio, speech and auto-scroll controls up to date. */
	void refreshControls() {
		// Both progress bars are hidden whichever window changed, then the audio, speech and
		// auto-scroll icons are redrawn.
		findViewById(R.id.pbMain).setVisibility(View.GONE);
		findViewById(R.id.pbSplit).setVisibility(View.GONE);
		updateAudioControls();
		refreshSpeechControls();
		refreshContent();
	}

	void showToolbar() {
		findViewById(R.id.controlPanel).setVisibility(View.VISIBLE);
	}

	/** Puts the panel in the utility frame; FragmentReadyThread hands it over once the fragment is up. */
	void showPanel(PanelProvider panel) {
		// leavePanel runs first, while currentPanel still points at the old panel, so that panel
		// is the one that gets onClose.
		leavePanel();
		currentPanel = panel;
		// A fresh UtilityFragment replaces whatever fragment is under the Utility tag; closePanel
		// finds it again by that tag.
		UtilityFragment fragment = new UtilityFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.utilityFrame, fragment, "Utility");
		transaction.commit();
		findViewById(R.id.utilityFrame).setVisibility(View.VISIBLE);
		// A fragment transaction commits asynchronously, so the panel is handed over from
		// FragmentReadyThread once the fragment is up, not here.
		new FragmentReadyThread(fragment, handler, panel).start();
	}

	void closePanel() {
		leavePanel();
		currentPanel = null;
		// A closed note editor takes no more verses from the selection bar.
		editingNote = null;
		// The fragment is looked up by tag, so closing with no panel shown changes only the
		// frame's visibility.
		Fragment fragment = getFragmentManager().findFragmentByTag("Utility");
		if (fragment != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
		}
		findViewById(R.id.utilityFrame).setVisibility(View.GONE);
	}

	/**
	 * Leaves the current panel, by any path. After the history panel, whose clear may have emptied
	 * the stored lists, both lists are read again.
	 */
	private void leavePanel() {
		// Callers change currentPanel only after this returns, so onClose and the HistoryPanel
		// check both see the panel being left.
		if (currentPanel != null) {
			currentPanel.onClose();
		}
		if (currentPanel instanceof HistoryPanel) {
			new HistoryLoaderThread(this).start();
		}
	}

	/** Opens the picker that suits the kind of book, for window 1 (main) or 2 (split). */
	void showVersePicker(BaseBook book, int window) {
		// The checks run in this order and the first match wins; a book of none of these types
		// opens no picker.
		if (book instanceof com.obtevio.cadrebible.picker.SqliteBible) {
			showPanel(new com.obtevio.cadrebible.picker.ReferencePicker(this, window,
					(com.obtevio.cadrebible.picker.SqliteBible) book, this));
		} else if (book instanceof SqliteBibleDatabase) {
			showPanel(new com.obtevio.cadrebible.bible.sqlite.ReferencePicker(this, window,
					(SqliteBibleDatabase) book, this));
		} else if (book instanceof SqliteBible) {
			showPanel(new com.obtevio.cadrebible.api.sqlite.ReferencePicker(this, window,
					(SqliteBible) book, this));
		} else if (book instanceof com.obtevio.cadrebible.reference.SqliteBible) {
			showPanel(new PickerPanel(this, window, (com.obtevio.cadrebible.reference.SqliteBible) book, this));
		} else if (book instanceof CrossReferenceDatabase) {
			showPanel(new com.obtevio.cadrebible.crossref.ReferencePicker(this, window,
					(CrossReferenceDatabase) book, this));
		} else if (book instanceof com.obtevio.cadrebible.dictionary.ui.SqliteBibleDatabase) {
			// Entries with names (a dictionary or a topical book) are listed by name; others, such
			// as numbered lexicon entries, are reached by number on the keypad.
			DictionaryReference entry = (DictionaryReference) book.getCurrentPassage();
			// Each flag is read through normalizeName and counts only when it is exactly "1".
			if ("1".equals(book.normalizeName("IsDictionary")) || "1".equals(book.normalizeName("Topical"))) {
				showPanel(new DictionaryListPanel(this, window, entry, this));
			} else {
				showPanel(new DictionaryToolbar(this, window, entry, this));
			}
		} else if (book instanceof DevotionalDatabase) {
			// A devotional is picked by day on its calendar, from its start date on.
			showPanel(new CalendarView(this, window, (DevotionalReference) book.getCurrentPassage(),
					((DevotionalDatabase) book).getStartDate(), null, this));
		} else if (book instanceof ReadingPlanModule) {
			// A reading plan is reached by day as it is followed; its button here edits the plan.
			showReadingPlanEditor((ReadingPlanModule) book);
		}
	}

	void showLibrary(int window, boolean store) {
		// Remembered so that refresh, onRefresh and onBookOpened reuse the same window and mode.
		libraryWindow = window;
		libraryStore = store;
		showPanel(new LibraryView(this, window, store, this));
	}

	void showSearch() {
		showPanel(new SearchView(this, null, this));
	}

	void showHistory(int viewMode) {
		showPanel(new HistoryPanel(this, viewMode, this));
	}

	void showParallelBookPicker() {
		showPanel(new ParallelPanel(this, this));
	}

	void showAttachmentList(Class<?> itemClass, Category category, Tag tag) {
		showPanel(new ResultsPanel(this, itemClass, category, tag, null, false, this));
	}

	void showTagList() {
		showPanel(new ListPanel(this, this));
	}

	void showCategoryList() {
		showPanel(new CategoryPanel(this, this));
	}

	void showDraftNoteList() {
		showPanel(new ResultsPanel(this, MarginNote.class, null, null, null, true, this));
	}

	void showReadingPlanEditor(ReadingPlanModule module) {
		showPanel(new ReadingPlanEditor(module, this, this));
	}

	/** Opens the bookmark editor, or lets the user pick one of several margin notes. */
	void showBookmarkEditor(Bookmark[] bookmarks, MarginNote[] notes) {
		if (bookmarks != null) {
			showPanel(new BookmarkEditor(this, bookmarks, new PanelContent[] {this}));
		} else {
			// With no bookmarks the notes are offered in a dialog, posted to the UI thread.
			handler.post(new NotePickerDialogRunnable(webViewClient, notes));
		}
	}

	void showNoteEditor(MarginNote note, ItemActionListener[] listeners) {
		showNoteEditor(note, PanelMode.NOTE, listeners);
	}

	void showNoteEditor(MarginNote note, PanelMode mode, ItemActionListener[] listeners) {
		// Set before the panel opens, so the selection bar can add verses to this note while it is
		// edited.
		editingNote = note;
		// The callers name no listener; the windows then hear of saves, to show the note's link.
		showPanel(new NoteEditor(this, note, listeners != null ? listeners : new ItemActionListener[] {this}, mode));
	}

	/** Adds the merged selection to the note being edited. */
	void updateEditingNote() {
		// Nothing happens unless a note is being edited and a merged selection exists.
		if (editingNote != null && selectedPassages != null) {
			List<Passage> verses = new ArrayList<Passage>();
			if (editingNote.getVerses() != null) {
				// The note's verses come first and the selection is appended; duplicates are kept.
				// A note with [A] and a selection [B, C] ends with [A, B, C].
				verses.addAll(Arrays.asList(editingNote.getVerses()));
			}
			verses.addAll(selectedPassages);
			editingNote.setVerses(verses.toArray(new Passage[0]));
			// The selection is used up, so a second call adds nothing.
			selectedPassages = null;
		}
	}

	/** Lists the verses selected in both windows and the merged selection. */
	void showSelectedVerses() {
		showPanel(new ToolbarPanel(this, allSelectedVerses().toArray(new Passage[0]), this));
	}

	/** The verses selected in both windows, then the merged selection. */
	private List<Passage> allSelectedVerses() {
		// Order: main window, split window, then the merged selection. A verse in both a window
		// list and the merged selection appears twice.
		List<Passage> verses = new ArrayList<Passage>(mainSelectedVerses);
		verses.addAll(splitSelectedVerses);
		if (selectedPassages != null) {
			verses.addAll(selectedPassages);
		}
		return verses;
	}

	/** The tools menu: MainMenuListener's ten actions, in its order. */
	void showToolsPopup(View anchor) {
		ActionMenuPopup menu = new ActionMenuPopup(this);
		String[] titles = getResources().getStringArray(R.array.tools_menu);
		for (int i = 0; i < titles.length; i++) {
			// Each item's id is its index in tools_menu, which MainMenuListener maps to an action,
			// so the array must keep that order.
			menu.addActionItem(i, titles[i], null);
		}
		menu.setOnActionItemClickListener(new MainMenuListener(this));
		menu.show(anchor);
	}

	/** Shows a link's content (footnote, cross-reference, definition...) in the popover. */
	void showPopover(int x, int y, int fontSize, String html, PopoverSize size) {
		// The previous popover is closed first, keeping one on screen; the new one is anchored to
		// the main window.
		if (popover != null) {
			popover.closePopup();
		}
		popover = new HtmlPopover(this, webViewClient, size);
		popover.show(mainWebView, html);
	}

	void showVerseActionsMenu() {
		if (selectionActionMode == null) {
			// A new selection starts with no entries left from a colour bar closed without a colour.
			pendingHighlights.clear();
			pendingUnderlines.clear();
			SelectionActionModeCallback callback = new SelectionActionModeCallback(this);
			selectionActionMode = startActionMode(callback);
			// The bar is running before the question is asked; the dialog's listeners give the
			// callback the answer.
			askAutoClear(callback);
		}
	}

	/**
	 * Asks whether used verses are cleared, unless the answer was kept (setting AutoClearSelection:
	 * 1 yes, 0 no).
	 */
	private void askAutoClear(SelectionActionModeCallback callback) {
		// -1 means no answer is kept, so the dialog is shown. A kept 1 turns auto-clear on, and
		// any other kept value turns it off without asking.
		int kept = Utils.getPreferences().getInt("AutoClearSelection", -1);
		if (kept != -1) {
			autoClearSelection = kept == 1;
			return;
		}
		// Both button listeners get the checkbox along with the callback; the cancel listener gets
		// only the callback.
		CheckBox dontAsk = new CheckBox(this);
		dontAsk.setText(R.string.disable);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.auto_clear_title);
		builder.setMessage(R.string.auto_clear_prompt);
		builder.setView(dontAsk);
		builder.setPositiveButton(R.string.yes, new AutoClearOnClickListener(callback, dontAsk));
		builder.setNegativeButton(R.string.no, new AutoClearOffClickListener(callback, dontAsk));
		builder.setOnCancelListener(new DialogCancelListener(callback));
		builder.show();
	}

	void hideVerseActionsMenu() {
		finishSelectionMode();
	}

	void finishSelectionMode() {
		if (selectionActionMode != null) {
			selectionActionMode.finish();
		}
	}

	void onSelectionModeDestroyed() {
		refreshControls();
	}

	/** Clears the verses selected in both windows, and the merged selection. */
	void clearSelection() {
		// Merged passages no longer say which window they came from, so both pages are told.
		for (Passage verse : allSelectedVerses()) {
			// The id has the form verseselector:<bookId>:<division>:<book>:<chapter>:<verse>; book
			// abc, division 1, book 40, chapter 5, verse 3 gives verseselector:abc:1:40:5:3.
			String id = "verseselector:" + verse.getBookId() + ":" + verse.getDivision() + ":"
					+ verse.getBook() + ":" + verse.getChapter() + ":" + verse.getVerse();
			// The same deselect call goes to each page through loadUrl.
			mainWebView.loadUrl("javascript:deselectVerse('" + id + "')");
			splitWebView.loadUrl("javascript:deselectVerse('" + id + "')");
		}
		mainSelectedVerses.clear();
		splitSelectedVerses.clear();
		selectedPassages = null;
		// The lists are emptied before the selection bar is finished.
		hideVerseActionsMenu();
	}

	/** With auto-clear on, a used selection is cleared; otherwise it stays for the next action. */
	void clearjustSelected(boolean clearWindows) {
		// Both must hold: the caller used the selection and auto-clear is on.
		if (clearWindows && autoClearSelection) {
			clearSelection();
		}
	}

	/** The merged selection as text: each reference, with its verse text if asked, and the share tag. */
	String buildShareText(boolean withText) {
		StringBuilder text = new StringBuilder();
		if (selectedPassages != null) {
			for (Passage passage : selectedPassages) {
				// Each passage is formatted by its own book, so passages from different books each
				// get their book's reference style.
				BaseBook book = BookFactory.getInstance().getBook(passage.getBookId());
				text.append(book.formatReference(passage));
				if (withText) {
					text.append(" ");
					// formatPassageFull returns HTML; Html.fromHtml and toString turn it into
					// plain text, then trim removes surrounding whitespace.
					text.append(Html.fromHtml(book.formatPassageFull(passage, "Main", 0, 0, false,
							false, null, false, false, null)).toString().trim());
				}
				text.append("\n");
			}
		}
		// The tag is appended even with no selection, so the text is never empty.
		text.append("#ScriptureReader");
		return text.toString();
	}

	void showShareMenu(String text) {
		// The share bar takes the selection bar's place; a bar still open when another starts
		// loses its buttons.
		finishSelectionMode();
		// The new bar's callback holds the text; EmailShareListener reads it from there and
		// finishes this mode.
		actionMode = startActionMode(new ReferenceActionModeCallback(this, text));
	}

	void showColourPickerToolbar(boolean existing) {
		colourActionMode = startActionMode(new ColourActionModeCallback(this, existing));
	}

	/** Saves the pending highlights and underlines in the colour (0 removes them), then redisplays. */
	void applyHighlightColour(int colour) {
		PersonalDataStore store = PersonalDataStore.getInstance();
		for (Highlight highlight : pendingHighlights) {
			// Colour 0 deletes each pending mark; any other value is stored in the mark through
			// setVerse and saved.
			if (colour == 0) {
				store.deleteHighlight(highlight);
			} else {
				highlight.setVerse(colour);
				store.saveHighlight(highlight);
			}
		}
		for (Underline underline : pendingUnderlines) {
			if (colour == 0) {
				store.deleteUnderline(underline);
			} else {
				underline.setVerse(colour);
				store.saveUnderline(underline);
			}
		}
		// Both lists are emptied so a later colour choice cannot save these marks again.
		pendingHighlights.clear();
		pendingUnderlines.clear();
		// PendingTaskRunner is posted, so it runs after this method and its refreshView have
		// returned.
		handler.post(new PendingTaskRunner(this));
		refreshView();
	}

	void playAudio(BTWebView view, String window, BaseBook book, Passage passage,
			TextView label, Passage[] selected) {
		populate(view, window, book, passage, label, selected);
		// The passage's clip plays at once, through the play button's own code.
		if (prepareAudio(book, passage)) {
			new AudioPlayClickListener(this).onClick(label);
		}
		updateAudioControls();
	}

	/**
	 * Readies a new player at the start of the passage's clip (the book's media lie in
	 * <library>/<id>/), with the time until its end as the delay before the next passage.
	 * Returns false when the passage has no clip.
	 */
	boolean prepareAudio(BaseBook book, Passage passage) {
		// The earlier player is released first, so a passage without a clip leaves no player and
		// updateAudioControls hides the bar.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		AudioClip clip = book.findCommentary(passage);
		if (clip == null) {
			return false;
		}
		try {
			MediaPlayer player = new MediaPlayer();
			// For a library at /data/lib, book abc and file ch1.mp3, the source is
			// /data/lib/abc/ch1.mp3.
			player.setDataSource(Utils.getLibraryDirectory() + File.separator + book.getBookId()
					+ File.separator + clip.getAudioFile());
			// prepare blocks until the file is ready, and seekTo needs a prepared player.
			player.prepare();
			player.seekTo(clip.getStartIndex());
			// The field is set only after prepare and seekTo succeed; on IOException it stays null
			// and false is returned.
			mediaPlayer = player;
			audioOffset = clip.getEndIndex();
			audioDelay = clip.getEndIndex() - clip.getStartIndex();
			return true;
		} catch (IOException e) {
			Log.e("MainActivity", "Unable to play " + clip.getAudioFile(), e);
			return false;
		}
	}

	/** Lists the book's stories that carry a clip, by title; picking one opens it. */
	void showTrackList(BaseBook book) {
		List<Passage> tracks = new ArrayList<Passage>();
		List<String> titles = new ArrayList<String>();
		// The walk starts from the passage given by copyToStart; advance(2) moves it on and
		// returns false after the last step, which ends the loop.
		Passage passage = book.getCurrentPassage().copyToStart();
		do {
			if (book.findCommentary(passage) != null) {
				// copy is needed because the walking passage keeps changing.
				tracks.add(passage.copy());
				titles.add(book.formatReference(passage));
			}
		} while (passage.advance(2));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Titles and tracks are filled together, so an item's index picks its matching passage.
		builder.setItems(titles.toArray(new String[0]),
				new BookPickerClickListener(this, tracks.toArray(new Passage[0])));
		builder.show();
	}

	/** The audio bar shows while a player exists. */
	void updateAudioControls() {
		findViewById(R.id.audioToolbar).setVisibility(mediaPlayer != null ? View.VISIBLE : View.GONE);
		// The button offers pause while playing and play otherwise.
		if (mediaPlayer != null) {
			((ImageButton) findViewById(R.id.audioPlay)).setImageResource(mediaPlayer.isPlaying()
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		}
	}

	void showTtsToolbar() {
		SharedPreferences prefs = Utils.getPreferences();
		((SeekBar) findViewById(R.id.ttsSpeed)).setProgress(prefs.getInt("TtsSpeed", Utils.getIntSetting("TtsSpeed")));
		((SeekBar) findViewById(R.id.ttsPitch)).setProgress(prefs.getInt("TtsPitch", Utils.getIntSetting("TtsPitch")));
		findViewById(R.id.ttsToolbar).setVisibility(View.VISIBLE);
		refreshSpeechControls();
	}

	void refreshSpeechControls() {
		((ImageButton) findViewById(R.id.ttsToggle)).setImageResource(speaking
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	void showAutoScrollToolbar() {
		((SeekBar) findViewById(R.id.autoScrollSpeed)).setProgress(Utils.getPreferences().getInt(
				"AutoScrollSpeed", Utils.getIntSetting("AutoScrollSpeed")));
		findViewById(R.id.scroll_toolbar_container).setVisibility(View.VISIBLE);
		refreshContent();
	}

	void hideAutoScrollToolbar() {
		// Clearing the flag ends AutoScrollTask's loop before the bar is hidden.
		autoScrolling = false;
		findViewById(R.id.scroll_toolbar_container).setVisibility(View.GONE);
		refreshContent();
	}

	/** Shows the auto-scroll toggle as play or pause. */
	void refreshContent() {
		((ImageButton) findViewById(R.id.autoScrollToggle)).setImageResource(autoScrolling
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	static void postText(MainActivity activity, String text) {
		// Posted through handler, so the dialog shows on the UI thread whatever thread calls this.
		activity.handler.post(new ConfirmDialogRunnable(activity, text));
	}

	static void postLongText(MainActivity activity, String text) {
		activity.handler.post(new ConfirmDialogRunnable(activity, text));
	}

	/** Posts the status, or first logs in to Twitter, after which sendTweet posts it. */
	static void postStatus(MainActivity activity, String text) {
		if (!Utils.getPreferences().getBoolean("TwitterLogin", false)) {
			activity.startTwitterLogin(text);
		} else {
			// The status is sent on its own thread.
			new TaskStartThread(activity, text).start();
		}
	}

	/** A text over 140 characters goes out as several statuses, broken between words, in order. */
	static void postLongStatus(MainActivity activity, String text) {
		if (!Utils.getPreferences().getBoolean("TwitterLogin", false)) {
			activity.startTwitterLogin(text);
			return;
		}
		String rest = text.trim();
		while (rest.length() > 0) {
			// A piece ends at the last space at or before index 140. For 300 characters with
			// spaces at 120 and 260, the pieces are 120 characters, then 139 (that space is at 139
			// in the trimmed rest), then the remaining 39.
			int end = rest.length() <= 140 ? rest.length() : rest.lastIndexOf(' ', 140);
			// lastIndexOf gives -1 when no space lies within the first 141 characters, and the
			// piece is then cut hard at 140.
			if (end <= 0) {
				end = 140;
			}
			TaskStartThread thread = new TaskStartThread(activity, rest.substring(0, end));
			thread.start();
			try {
				// join waits for each status before the next starts, so they go out in order. An
				// interrupt stops the remaining pieces.
				thread.join();
			} catch (InterruptedException e) {
				return;
			}
			// trim drops the space the cut was made at.
			rest = rest.substring(end).trim();
		}
	}

	/** Keeps the message for after the Twitter login, then starts the login. */
	void startTwitterLogin(String message) {
		SharedPreferences.Editor editor = Utils.getPreferences().edit();
		editor.putString("TwitterMessage", message);
		editor.commit();
		new TwitterLoginThread(this).start();
	}

	/** Points twitter4j at the Twitter server of the TwitterServerUrl setting. */
	static void setTwitterServer(ConfigurationBuilder builder) {
		String url = Utils.getPreferences().getString("TwitterServerUrl",
				Utils.getStringSetting("TwitterServerUrl"));
		// The setting's URL must end with a slash, since the paths are appended directly: a base
		// X/ gives X/1.1/ and X/oauth/request_token.
		builder.setRestBaseURL(url + "1.1/");
		builder.setOAuthRequestTokenURL(url + "oauth/request_token");
		builder.setOAuthAuthorizationURL(url + "oauth/authorize");
		builder.setOAuthAuthenticationURL(url + "oauth/authenticate");
		builder.setOAuthAccessTokenURL(url + "oauth/access_token");
	}

	/** Sends a message that waited for the Twitter login (called off the UI thread). */
	void sendTweet(String message) {
		// 140 characters or fewer go out as one status, longer text through postLongStatus; both
		// check the TwitterLogin flag again.
		if (message.length() <= 140) {
			postStatus(this, message);
		} else {
			postLongStatus(this, message);
		}
	}

	void storeRegistrationId() {
		SharedPreferences.Editor editor = Utils.getPreferences().edit();
		editor.putString("RegistrationId", registrationId);
		editor.commit();
	}

	void sendRegistrationId(Context context, String id) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("RegistrationId", id);
		Utils.sendRequest("RegisterDevice", parameters, new NoopProgressListener(this));
	}

	/** Asks to turn on Google Drive sync when it is off (DriveAuthListener picks an account if none is stored). */
	void prepareGoogleDrive() {
		// Nothing happens when sync is already on.
		if (!Utils.getPreferences().getBoolean("GoogleDriveEnabled", Utils.getBooleanSetting("GoogleDriveEnabled"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.backup_googledrive_title);
			builder.setMessage(R.string.pref_drive_enabled_summary);
			builder.setPositiveButton(R.string.yes, new DriveAuthListener(this));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	}

	@Override
	public void onDriveSyncDone() {
		// Each sync result is posted to handler, so the refresh or error dialog runs on the UI
		// thread whichever thread reports it.
		handler.post(new MainRefreshRunnable(this));
	}

	@Override
	public void onDriveSyncFailed(Exception error) {
		handler.post(new ErrorDialogRunner(this, error));
	}

	@Override
	public void onDriveSyncCancelled() {
		handler.post(new ContentRefreshRunner(this));
	}

	@Override
	public void onSyncFinished() {
		handler.post(new MainRefreshRunnable(this));
	}

	@Override
	public void onSyncFailed(Exception error) {
		handler.post(new ErrorDialogRunner(this, error));
	}

	// Pickers (ChapterListener)

	@Override
	public void onPassageSelected(Passage selected, int window) {
		// The picker is closed before the passage opens.
		closePanel();
		openPassage(selected, window);
	}

	@Override
	public void onChapterSelected(int window) {
		closePanel();
	}

	@Override
	public void onNavigate() {
		closePanel();
	}

	/**
	 * A book chosen in the store: its description, with download and open buttons. The store's
	 * reading plans begin with a row that holds no book: it starts a new plan.
	 */
	@Override
	public void onBookSelected(Book book) {
		if (book == null) {
			showReadingPlanEditor(null);
		} else {
			showPanel(new BookViewPopulator(this, book, this));
		}
	}

	// History (ReferenceActionListener)

	/** The history panel's close button. */
	@Override
	public void onListChanged() {
		closePanel();
	}

	@Override
	public void onReferenceSelected(Passage ref, int window) {
		openPassage(ref, window);
	}

	// Library (ModuleListener)

	@Override
	public void onBookChanged(int window, Book book) {
		// The catalogue entry's id is opened through BookFactory. If it gives no book, nothing
		// happens and the library stays open.
		BaseBook opened = BookFactory.getInstance().getBook(book.getId());
		if (opened != null) {
			closePanel();
			showBook(opened, window);
		}
	}

	/** Switches the library between the installed books and the store. */
	@Override
	public void onChapterToggled(int window, boolean store) {
		// The flag is inverted: true means the store was showing, so the installed list comes
		// next.
		showLibrary(window, !store);
	}

	@Override
	public void onRefresh() {
		// Only queues the catalogue refresh; the store is shown at once for the window last used.
		BookCatalogue.getInstance().queueCatalogueRefresh();
		showLibrary(libraryWindow, true);
	}

	// A book's description (BrowserController)

	@Override
	public void onBookOpened(Book book) {
		// Uses the window the library panel was opened for.
		onBookChanged(libraryWindow, book);
	}

	@Override
	public void onBookDownloadRequested(Book book) {
		BookCatalogue.getInstance().queueBook(book.getId());
	}

	/**
	 * The "go to today" button of a reading plan made here: a plan not yet started starts today,
	 * and the plan opens at today's reading.
	 */
	@Override
	public void openPlanAtToday(Book book) {
		// The entry must be a reading plan, or the cast throws.
		ReadingPlanModule plan = (ReadingPlanModule) BookFactory.getInstance().getBookOfType(book.getId(), book.getKind());
		// No ReadingPlanStartDate means the plan has never been started.
		if (plan.normalizeName("ReadingPlanStartDate") == null) {
			plan.setStartDate(new Date());
		}
		// The plan is moved to its start before onBookOpened shows it in the library's window.
		plan.setCurrentPassage(plan.getCurrentPassage().copyToStart());
		onBookOpened(book);
	}

	@Override
	public boolean isDownloaded(Book book) {
		return BookCatalogue.getInstance().isQueued(book.getId());
	}

	/** Back to the library list, after a refresh or a deletion. */
	@Override
	public void refresh() {
		// Reopens the library in the window and mode it last had.
		showLibrary(libraryWindow, libraryStore);
	}

	// Search (ResultListener)

	@Override
	public void onDone() {
		closePanel();
	}

	@Override
	public void onLessonResult(String action, MarginNote lesson) {
		showNoteEditor(lesson, null);
	}

	@Override
	public void onPassageResult(String dialogName, Passage ref) {
		// The search hands on its query: the window marks the words found.
		displayOptions = dialogName;
		// Search results always open in the main window.
		openPassage(ref, 1);
	}

	// Parallel books (PanelListener)

	@Override
	public void onPageChanged(int window) {
		closePanel();
		// Side by side needs two books at least; the panel lets one through.
		if (Utils.getPreferences().getString("ParallelBooks", Utils.getStringSetting("ParallelBooks")).split(",").length < 2) {
			handler.post(new MainAlertRunnable(this));
		} else {
			showBook(BookFactory.getInstance().getBook("_parallel_"), window);
		}
	}

	@Override
	public void onWindowClosed() {
		closePanel();
	}

	// Tags (BrowserListener) and categories (BibleBrowser)

	@Override
	public void onTagSelected(Tag tag) {
		showAttachmentList(Bookmark.class, null, tag);
	}

	@Override
	public void onDismiss() {
		closePanel();
	}

	@Override
	public void onCategorySelected(Category category) {
		showAttachmentList(Bookmark.class, category, null);
	}

	@Override
	public void onClear() {
		closePanel();
	}

	// Personal-data lists (BrowserHost)

	@Override
	public void onResultsAction() {
		closePanel();
	}

	@Override
	public void onResultsPanelClicked(ResultsPanel panel) {
		refreshView();
	}

	/** A row's text opens its item in the main window. */
	@Override
	public void onResultTagClicked(Object item, ResultsPanel panel) {
		openItemIn(item, 1);
	}

	/** A row's link button opens its item in the split window. */
	@Override
	public void onItemClicked(Object item, ResultsPanel panel) {
		openItemIn(item, 2);
	}

	/** Opens a listed item: a note in its editor, anything else at its passage. */
	private void openItemIn(Object item, int window) {
		if (item instanceof MarginNote) {
			// Notes open in the editor whatever window was asked for; a bookmark opens at
			// getReference, highlights and underlines at getBook, and other types do nothing.
			showNoteEditor((MarginNote) item, null);
		} else if (item instanceof Bookmark) {
			openPassage(((Bookmark) item).getReference(), window);
		} else if (item instanceof Highlight) {
			openPassage(((Highlight) item).getBook(), window);
		} else if (item instanceof Underline) {
			openPassage(((Underline) item).getBook(), window);
		} else if (item instanceof Passage) {
			openPassage((Passage) item, window);
		}
	}

	// Reading plan editor (ModelListener)

	@Override
	public void onDataRefreshed() {
		closePanel();
		refreshView();
	}

	@Override
	public void onModuleChanged(ReadingPlanModule module) {
		closePanel();
		refreshView();
	}

	// Selected verses (ItemsListener)

	@Override
	public void onPassageChosen(Passage ref) {
		openPassage(ref, 1);
	}

	@Override
	public void onPassagesChosen(Passage[] refs) {
		// The chosen passages replace any earlier merged selection before the panel closes.
		selectedPassages = new ArrayList<Passage>(Arrays.asList(refs));
		closePanel();
	}

	// Bookmark editor (PanelContent)

	@Override
	public void onEntriesChanged(Bookmark[] bookmarks) {
		refreshView();
	}

	@Override
	public void onClose() {
		closePanel();
	}

	// The divider between the windows (DividerListener)

	/** A tap on the divider opens the split window, once the user agrees, or closes it. */
	@Override
	public void onDividerClick() {
		if (findViewById(R.id.splitWindow).getVisibility() == View.VISIBLE) {
			// Closing saves SplitShowWindow as false so reloadViews hides the window; opening is
			// left to SplitWindowClickListener after the prompt.
			SharedPreferences.Editor editor = Utils.getPreferences().edit();
			editor.putBoolean("SplitShowWindow", false);
			editor.commit();
			reloadViews();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.split_window_prompt);
			builder.setPositiveButton(R.string.yes, new SplitWindowClickListener(this));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	}

	/** The windows are stacked, so only an upward or downward move of the divider resizes them. */
	@Override
	public void onDividerMoveX(float left, int original) {
	}

	/** The main window takes the room down to the divider, the split window the rest. */
	@Override
	public void onDividerMoveY(float top, int original) {
		View main = findViewById(R.id.mainWindow);
		// The height is the divider's y minus the main window's top on screen: with the top at 200
		// and the divider at 900 it becomes 700 pixels.
		int[] origin = new int[2];
		main.getLocationOnScreen(origin);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) main.getLayoutParams();
		params.height = (int) top - origin[1];
		// With weight 0 the layout uses the fixed height instead of sharing space by weight.
		params.weight = 0;
		main.setLayoutParams(params);
	}

	// Note editor (ItemActionListener): a saved note shows as a link in the text

	@Override
	public boolean isNotesVisible() {
		return false;
	}

	@Override
	public void onEntryChanged(MarginNote note) {
		refreshView();
	}

	@Override
	public void onEntryRemoved(MarginNote note) {
		refreshView();
	}

	@Override
	public void onNotesCleared() {
	}

	@Override
	public void onNotesChanged() {
	}

	@Override
	public void onNotesSaved() {
	}

	// Text selection inside a verse (widget.SelectionListener)

	/** The selection toolbar has closed: the page drops its selection. */
	@Override
	public void onSelectionEnded(BTWebView view) {
		view.loadUrl("javascript:android.selection.clearSelection();");
	}

	@Override
	public void onSelectionRectReady(BTWebView view, Rect bounds) {
	}

	/** Share of the selected text; the selection toolbar gives way to the share bar. */
	@Override
	public void onTextAction(BTWebView view, String text) {
		view.finishActionMode();
		showShareMenu(text);
	}

	/** A note on the verse of the selected words. */
	@Override
	public void onWordsAction(BTWebView view, Annotation[] words) {
		MarginNote note = new MarginNote();
		// Only the first word's passage is used, so words must not be empty.
		note.setDate(new Date());
		// copy keeps the note's verse separate from the word's passage object.
		note.setVerses(new Passage[] {words[0].getPassage().copy()});
		showNoteEditor(note, null);
	}

	/** The selected words wait for a colour from the colour bar, each as a word highlight. */
	@Override
	public void onWordsHighlighted(BTWebView view, Annotation[] words) {
		view.finishActionMode();
		// Earlier pending marks are dropped so the colour bar applies only to these words.
		pendingHighlights.clear();
		pendingUnderlines.clear();
		for (Annotation word : words) {
			Highlight highlight = new Highlight();
			highlight.setBook(word.getPassage().copy());
			// The word's position goes into setChapter, and the starting value into setVerse;
			// applyHighlightColour later overwrites it with the chosen colour or deletes the mark.
			highlight.setChapter(word.getPosition());
			highlight.setVerse(16777113);
			pendingHighlights.add(highlight);
		}
		showColourPickerToolbar(false);
	}

	/** Double taps are the page gestures' (the control panel). */
	@Override
	public boolean onDoubleTapped(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapped(MotionEvent event, BTWebView view) {
		return false;
	}

	@Override
	public void onScrollStopped(BTWebView source) {
	}

	@Override
	public void onSelectionCancelled() {
	}
}
