/*
 * Builds and drives a search panel: a query box with history suggestions above a settings pane and
 * a paged results pane, with one pane visible at a time depending on mode. getMainView inflates
 * and caches the views and loads the history, then refresh either fills the settings controls from
 * saved preferences, starting a SearchTask when a query was given, or renders the current results.
 * The toolbar buttons and the listeners created here share this view's package-visible fields such
 * as mode, fullMode, page, results and the option flags. showSettings and showResults set
 * visibility on buttons that getPrimaryViews and getTertiaryViews create, so those toolbar views
 * must exist before refresh; in showSettings a missing button is caught and logged, and the rest
 * of that setup is skipped.
 */
package com.obtevio.cadrebible.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.browser.ResultListener;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.util.Utils;
import com.obtevio.cadrebible.widget.MultiChoiceSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class SearchView implements ViewTreeObserver.OnGlobalLayoutListener, PanelProvider {
	/**
	 * Shared by all instances and created when the class loads, so it posts to the looper of the
	 * thread that first loads this class.
	 */
	private static Handler handler = new Handler();
	final Context context;
	final ResultListener browser;
	/**
	 * Current page of results; showResults reads its length, so it must be set before the view
	 * switches to results mode.
	 */
	Object[] results = null;
	Integer[][] resultPages = null;
	/**
	 * Total number of matches across all pages; the header text and page count are derived from
	 * it.
	 */
	int resultCount = 0;
	/**
	 * Chooses which pane refresh shows; a new view starts on the settings pane.
	 */
	ViewMode mode = ViewMode.MODE_SETTING;
	String query = null;
	/**
	 * When true, the search scope is just the book last opened in the main view, read from
	 * MainLastBook, instead of the saved SearchBooks list.
	 */
	boolean useLastBook = true;
	View settingsView;
	View resultsView;
	/**
	 * Toggled by ModeToggleListener and shown through the search button's opacity.
	 */
	boolean fullMode = false;
	/**
	 * One-based page number; the back button is enabled only after page 1.
	 */
	int page = 1;
	/**
	 * onGlobalLayout posts a scroll only while this is true and scrollPosition is not negative; -1
	 * means there is no position to restore.
	 */
	boolean layoutPending = true;
	int scrollPosition = -1;
	/**
	 * Both flags are loaded in showSettings and then updated by their check box listeners.
	 */
	boolean caseSensitive;
	boolean wholeWords;
	int strongsMode;
	private ImageButton bookButton;
	ImageButton displayButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private LinearLayout container;
	/**
	 * Past queries joined by "|", newest first; it is loaded in getMainView, so search needs
	 * getMainView to have run.
	 */
	private String history;
	
	public SearchView(Context context, String query, ResultListener browser) {
		this.context = context;
		this.browser = browser;
		this.query = query;
	}
	
	/**
	 * Adds the query to the history unless the history text already contains it anywhere, even
	 * inside a longer entry, then commits the history and starts a SearchTask; the task starts on
	 * every call, repeated query or not.
	 */
	final void search() {
		// Remember new queries at the front of the search history
		if (history.indexOf(query) == -1) {
			// For query "grace" and history "faith|hope", the new history is "grace|faith|hope".
			history = query + "|" + history;
		}
		
		SharedPreferences.Editor editor = Utils.getPreferences().edit();
        editor.putString("SearchHistory", history);
        editor.commit();
		
		new SearchTask(this).execute(query);
	}
	
	/**
	 * In settings mode, a query given to the constructor is searched right after the settings are
	 * shown; in results mode the current results are redrawn without a new search.
	 */
	final void refresh() {
		if (mode == ViewMode.MODE_SETTING) { 
			showSettings();
			if (query != null) {
				new SearchTask(this).execute(query);	
			}
		} else {
			showResults();
		}
	}
	
	/**
	 * Fills every settings control from the saved preferences; any exception stops the remaining
	 * setup and is logged.
	 */
	private void showSettings() {
		try { 
			resultsView.setVisibility(View.GONE);
			settingsView.setVisibility(View.VISIBLE);
			displayButton.setVisibility(View.INVISIBLE);
			bookButton.setVisibility(View.INVISIBLE);
			
			SharedPreferences prefs = Utils.getPreferences();
			// Colours come from the selected theme: its name picks a theme definition string from
			// preferences, which is parsed into a map holding TextColour.
			String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
			String themeDef = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
			Map<String, Object> skin = Utils.getSettings(themeDef);
			int textColour = Utils.parseColour(skin, "TextColour");

			this.caseSensitive = prefs.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
			this.wholeWords = prefs.getBoolean("SearchWholeWords", Utils.getBooleanSetting("SearchWholeWords"));
			String[] books;
			// With useLastBook the scope is only the last opened book; otherwise it is the saved
			// comma-separated SearchBooks ids.
			if (this.useLastBook) {
				books = new String[1];
				books[0] = prefs.getString("MainLastBook", Utils.getStringSetting("MainLastBook"));	
			} else {
				// An empty SearchBooks string splits into one empty element, which the fallback
				// below catches.
				books = prefs.getString("SearchBooks", Utils.getStringSetting("SearchBooks")).split(",");
			}
			String[] sections = prefs.getString("SearchSections", Utils.getStringSetting("SearchSections")).split(",");
			boolean mynotes = prefs.getBoolean("SearchMyNotes", Utils.getBooleanSetting("SearchMyNotes"));
			int mode = prefs.getInt("SearchMode", Utils.getIntSetting("SearchMode"));
			
			TextView tv = (TextView)this.settingsView.findViewById(R.id.SearchMode);
			tv.setTextColor(textColour);
			Spinner spin = (Spinner)this.settingsView.findViewById(R.id.SearchModeSpinner);
			spin.getBackground().setAlpha(120);
			// The saved SearchMode is used directly as the spinner position.
			spin.setSelection(mode);
			spin.setOnItemSelectedListener(new SearchModeListener(this));
			
			CheckBox check = (CheckBox)this.settingsView.findViewById(R.id.SearchCaseSensitive);
			check.setTextColor(textColour);
			check.setChecked(this.caseSensitive);
			check.setOnCheckedChangeListener(new CaseSensitiveListener(this));
			
			check = (CheckBox)this.settingsView.findViewById(R.id.SearchWholeWords);
			check.setTextColor(textColour);
			check.setChecked(this.wholeWords);
			check.setOnCheckedChangeListener(new WholeWordsListener(this));
			
			check = (CheckBox)this.settingsView.findViewById(R.id.SearchMyNotes);
			check.setTextColor(textColour);
			check.setChecked(mynotes);
			check.setOnCheckedChangeListener(new MyNotesListener(this));
			
			// Titles are added in the order Bibles, commentaries, dictionaries, cross references,
			// devotionals; positions in this list are the positions in the scope spinner's checked
			// array.
			ArrayList<String> bookNames = new ArrayList<String>();

			for (Book book : BookCatalogue.getInstance().getInstalledBooks("Bible", true)) {
				bookNames.add(book.getTitle());
			}
			
			for (Book book : BookCatalogue.getInstance().getInstalledBooks("Commentary", true)) {
				bookNames.add(book.getTitle());				
			}

			for (Book book : BookCatalogue.getInstance().getInstalledBooks("Dictionary", true)) {
				bookNames.add(book.getTitle());				
			}

			for (Book book : BookCatalogue.getInstance().getInstalledBooks("Cross Reference", true)) {
				bookNames.add(book.getTitle());				
			}

			for (Book book : BookCatalogue.getInstance().getInstalledBooks("Devotional", true)) {
				bookNames.add(book.getTitle());				
			}
			
			// One flag per title in bookNames, all false until a saved book matches below.
			boolean[] bookCheckedItems = new boolean[bookNames.size()]; 	
			// Fall back to the first installed Bible when no book is selected
			if (books.length == 0 || "".equals(books[0])) {
				Book[] installedBooks = BookCatalogue.getInstance().getInstalledBooks("Bible", true);
				books = new String[1];
				// With no Bible installed the id is empty, and no book is checked.
				books[0] = installedBooks.length > 0 ? installedBooks[0].getId() : "";
			}
			int length = books.length;
			for (int i = 0; i < length; i++) {
				String bookId = books[i];
				// Books are matched by title, so two installed books with the same title check
				// only the first.
				// A saved id whose book is no longer installed checks nothing.
				BaseBook savedBook = BookFactory.getInstance().getBook(bookId);
				int index = savedBook == null ? -1 : bookNames.indexOf(savedBook.getBookInfo().getTitle());
				if (index >= 0) {
					bookCheckedItems[index] = true;	
				}
			}
			
			tv = (TextView)this.settingsView.findViewById(R.id.SearchScope);
			tv.setTextColor(textColour);
			MultiChoiceSpinner spin2 = (MultiChoiceSpinner)this.settingsView.findViewById(R.id.SearchScopeSpinner);
			spin2.getBackground().setAlpha(120);
			// Items and checked flags are matched by index.
			spin2.setItems(bookNames.toArray(new String[0]), bookCheckedItems, new BookSelectListener(this));
			
			
			// The list defaults to a single everything entry and is replaced by section names only
			// when exactly one book is in scope.
			String[] secionNames = new String[] {this.context.getString(R.string.scope_everything)};
			if (books.length == 1) {
				BaseBook book = null;
				// With useLastBook this reads MainLastBook again rather than books[0], which the
				// fallback above may have replaced with the first installed Bible.
				if (this.useLastBook) {
					book = BookFactory.getInstance().getBook(prefs.getString("MainLastBook", Utils.getStringSetting("MainLastBook")));
				} else {
					book = BookFactory.getInstance().getBook(books[0]);
				}
				if (book != null) {
					// If opening or reading the book throws, secionNames keeps its single
					// everything entry, because the array is assigned only after the list is fully
					// built.
					try { 
						book.ensureOpen();
			
						// Order is titles, then section names, then book names by division and
						// book number, both counted from 1.
						ArrayList<String> sectionSet = new ArrayList<String>();
						
						for (String section : book.getTitles()) {
							sectionSet.add(section);
						}
	
						for (String section : book.getSectionNames()) {
							sectionSet.add(section);
						}
						
						// Loop bounds come from getDivisionCount and getBookCount, and every
						// book name becomes a section entry, so this list grows with the size of
						// the book.
						for (int division = 1; division <= book.getDivisionCount(); division++) {
							for (int bookNumber = 1; bookNumber <= book.getBookCount(division); bookNumber++) {
								sectionSet.add(book.getBookName(division, bookNumber));
							}
						}
			
						// Replaces the everything entry, which does not appear in the section list
						// for a single book.
						secionNames = sectionSet.toArray(new String[0]);
					} catch (Exception ex) {}
				}
			}

			boolean[] sectionCheckedItems = new boolean[secionNames.length];
			// No saved sections means every listed section counts as selected.
			if (sections.length == 0 || (sections.length == 1 && "".equals(sections[0]))) {
				sections = secionNames;			
			}

			if (sections.length != 0) {
				// A listed name is checked when it occurs anywhere in the text form of the saved
				// list, such as "[Genesis, Exodus]", so a name that is part of a longer saved name
				// also counts.
				String sectionString = Arrays.deepToString(sections);
				int allCount = 0;
				
				for (int i = 0; i < secionNames.length; i++) {
					if (sectionString.indexOf(secionNames[i]) >= 0) {
						sectionCheckedItems[i] = true;
						allCount++;
					}
				}
				
				// Nothing matched, so select every section
				if (allCount == 0) {
					Arrays.fill(sectionCheckedItems, true);
				}
			} else {
				sectionCheckedItems[0] = true;
			}
			
			tv = (TextView)this.settingsView.findViewById(R.id.SearchSection);
			tv.setTextColor(textColour);
			MultiChoiceSpinner spin3 = (MultiChoiceSpinner)this.settingsView.findViewById(R.id.SearchSectionSpinner);
			spin3.getBackground().setAlpha(120);
			spin3.setItems(secionNames, sectionCheckedItems, new SectionSelectListener(this));
									
			tv = (TextView)this.settingsView.findViewById(R.id.SearchStrongs);
			tv.setTextColor(textColour);
			// Without a query the Strong's option resets to position 0; with one, the saved
			// SearchStrongs value is used.
			this.strongsMode = query != null ? prefs.getInt("SearchStrongs", Utils.getIntSetting("SearchStrongs")) : 0;
			Spinner spin4 = (Spinner)this.settingsView.findViewById(R.id.SearchStrongsSpinner);
			spin4.getBackground().setAlpha(120);
			spin4.setSelection(this.strongsMode);
			spin4.setOnItemSelectedListener(new StrongsSpinnerListener(this));
		} catch (Exception ex) {
			Log.e("SearchView", "Unable to show the search settings", ex);
		}
	}

	/**
	 * Builds a new search button on each call and keeps it in bookButton; its icon follows the
	 * toolbar tint's brightness and its opacity shows fullMode.
	 */
	@Override
	public View[] getPrimaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
        String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        String themeDef = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
        Map<String, Object> skin = Utils.getSettings(themeDef);
        int toolBarTint = Utils.parseColour(skin, "ToolbarTint");
        
		float[] hsv = new float[3];
		Color.colorToHSV(toolBarTint, hsv);
			
		this.bookButton = new ImageButton(this.context);
		// An HSV value below 0.5 marks a dark tint; a tint of 0xFF202020 has value 32/255, about
		// 0.13, so the dark icon is chosen.
		if (hsv[2] < 0.5f) {
			this.bookButton.setImageResource(R.drawable.ic_action_search_dark);
		} else {
			this.bookButton.setImageResource(R.drawable.ic_action_search_light);
		}
		if (this.fullMode) {
			// 255 and 127 are the same levels ModeToggleListener sets as 0xFF and 0x7F.
			this.bookButton.setAlpha(255);
		} else {
			this.bookButton.setAlpha(127);
		}
		this.bookButton.setBackgroundResource(R.drawable.action_bar_item);
		this.bookButton.setOnClickListener(new ModeToggleListener(this));
		
		return new View[] {this.bookButton};
	}

	@Override
	public View[] getSecondaryViews() {
		// There are no secondary toolbar views, and callers receive null rather than an empty
		// array.
		return null;
	}

	/**
	 * Builds the results layout button and a clear button; SearchResultsDisplay picks the layout
	 * icon: 0 window, 1 left column, any other value right column.
	 */
	@Override
	public View[] getTertiaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
        String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        String themeDef = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
        Map<String, Object> skin = Utils.getSettings(themeDef);
        int toolBarTint = Utils.parseColour(skin, "ToolbarTint");
        
		float[] hsv = new float[3];
		Color.colorToHSV(toolBarTint, hsv);
		int displayType = prefs.getInt("SearchResultsDisplay", Utils.getIntSetting("SearchResultsDisplay"));
		
		this.displayButton = new ImageButton(this.context);
		if (hsv[2] < 0.5f) {
			this.displayButton.setImageResource(displayType == 0 ? R.drawable.ic_window_dark : displayType == 1 ? R.drawable.ic_column_left_dark : R.drawable.ic_column_right_dark);			
		} else {
			this.displayButton.setImageResource(displayType == 0 ? R.drawable.ic_window_light : displayType == 1 ? R.drawable.ic_column_left_light : R.drawable.ic_column_right_light);
		}
		this.displayButton.setBackgroundResource(R.drawable.action_bar_item);
		this.displayButton.setOnClickListener(new DisplayToggleListener(this, hsv));
		// Hidden while settings are shown; showResults makes it visible again.
		if (this.mode == ViewMode.MODE_SETTING) {
			this.displayButton.setVisibility(View.INVISIBLE);
		}
		
		ImageButton clearButton = new ImageButton(this.context);
		if (hsv[2] < 0.5f) {
			clearButton.setImageResource(R.drawable.ic_entry_clear_dark);
		} else {
			clearButton.setImageResource(R.drawable.ic_entry_clear_light);
		}
		clearButton.setBackgroundResource(R.drawable.action_bar_item);
		clearButton.setOnClickListener(new ClearQueryListener(this));
	
		return new View[] {this.displayButton, clearButton};
	}

	/**
	 * Views are inflated once and cached in fields, so later calls reuse them; each call ends with
	 * refresh, which applies the current mode again.
	 */
	@Override
	public View getMainView() {
		SharedPreferences prefs = Utils.getPreferences();
        String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        String themeDef = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
        Map<String, Object> skin = Utils.getSettings(themeDef);
        int backColour = Utils.parseColour(skin, "BackgroundColour");
        
		float[] hsv = new float[3];
		// The back and forward icons follow the background colour's brightness, not the toolbar
		// tint.
		Color.colorToHSV(backColour, hsv);
		
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (this.settingsView == null) {
			this.settingsView = inflater.inflate(R.layout.settings, null);
	    }
		
		if (this.resultsView == null) {
			this.resultsView = inflater.inflate(R.layout.results, null);

			this.prevButton = (ImageButton)this.resultsView.findViewById(R.id.SearchBack);
	        this.prevButton.getBackground().setAlpha(96);
	        this.nextButton = (ImageButton)this.resultsView.findViewById(R.id.SearchForward);
	        this.nextButton.getBackground().setAlpha(96);
	        if (hsv[2] < 0.5f) {
	        	this.prevButton.setImageResource(R.drawable.ic_back_dark);
				this.nextButton.setImageResource(R.drawable.ic_forward_dark);
			} else {
	        	this.prevButton.setImageResource(R.drawable.ic_back_light);
				this.nextButton.setImageResource(R.drawable.ic_forward_light);
			}
	        
	        this.prevButton.setOnClickListener(new PreviousPageListener(this));
	        this.nextButton.setOnClickListener(new NextPageListener(this));
		}
		
		// The query box and container are built only once, and the history that search extends is
		// first read here.
		if (this.container == null) {
			this.history = prefs.getString("SearchHistory", Utils.getStringSetting("SearchHistory"));
			
			AutoCompleteTextView input = new AutoCompleteTextView(this.context);
			input.setText(this.query);
			input.setTextColor(0xFF000000);
			input.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		    input.setHint(R.string.search);
		    input.setSingleLine();
		    input.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_entry_clear_action, 0);
		    
		    // The history is split on a literal "|", so "grace|faith" gives two suggestions.
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_list_item_1, this.history.split("[|]"));
			input.setAdapter(adapter);
		    
		    input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		    input.setOnTouchListener(new ClearTextTouchListener(this, adapter));
		    input.setOnEditorActionListener(new SearchActionListener(this, adapter));
			
			this.container = new LinearLayout(this.context);
			// Input, settings and results stack vertically in that order; showSettings and
			// showResults decide which of the two panes is gone.
			this.container.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			this.container.setOrientation(LinearLayout.VERTICAL);
			this.container.addView(input);
			this.container.addView(this.settingsView);
			this.container.addView(this.resultsView);
		}

		refresh();

		return this.container;
	}

	/**
	 * Needs results, container, displayButton and bookButton set; it rebuilds the list adapter and
	 * header from the current page and count on every call.
	 */
	protected void showResults() {
		this.settingsView.setVisibility(View.GONE);
		this.resultsView.setVisibility(View.VISIBLE);
		this.displayButton.setVisibility(View.VISIBLE);
		this.prevButton.setEnabled(this.page > 1);
		// A full page of 100 results means there may be another page
		this.nextButton.setEnabled(this.results.length == 100);
			
		LinearLayout layout = (LinearLayout)this.container.findViewById(R.id.Header);
        // The header appears only when there are more than 100 results.
        if (this.resultCount <= 100) {
        	layout.setVisibility(View.GONE);
        } else {
        	layout.setVisibility(View.VISIBLE);
        }
		
		SharedPreferences prefs = Utils.getPreferences();
		String[] books;
		if (this.useLastBook) {
			books = new String[1];
			books[0] = prefs.getString("MainLastBook", Utils.getStringSetting("MainLastBook"));	
		} else {
			books = prefs.getString("SearchBooks", Utils.getStringSetting("SearchBooks")).split(",");
		}
		// The mode button appears only when more than one book is in scope, e.g. a SearchBooks
		// value of "a,b" splits into two ids; with useLastBook it stays hidden.
		this.bookButton.setVisibility(books.length > 1 ? View.VISIBLE : View.INVISIBLE);

		String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        String themeDef = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
        Map<String, Object> skin = Utils.getSettings(themeDef);
        int textColour = Utils.parseColour(skin, "TextColour");
        
		ListView list = (ListView)this.resultsView.findViewById(R.id.ResultList);
		list.setCacheColorHint(0);
		TextView emptyView = (TextView)this.resultsView.findViewById(R.id.ResultListEmpty);
		emptyView.setTextColor(textColour);
		list.setEmptyView(emptyView);
		
		// A new adapter is made on each call and reads its data from this view.
		ResultAdapter adapter = new ResultAdapter(this);
		
        list.setAdapter(adapter);
        
		TextView headerView = (TextView)this.resultsView.findViewById(R.id.ResultTitle);
		// The page count is resultCount / 100 + 1, truncated to an int: 250 results give 3.5,
		// shown as 3.
		headerView.setText(this.context.getString(R.string.result_meta).replace("$1", "" + this.resultCount).replace("$2", "" +
				this.page).replace("$3", "" + (int)((float)this.resultCount / 100 + 1)));
		headerView.setTextColor(textColour);
		
		// Registering here lets onGlobalLayout restore the scroll position once the list has been
		// laid out.
		list.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
	
	@Override
	public void onGlobalLayout() {
		
		Log.d("SearchView", "onGlobalLayout");
		
		// Scroll to the remembered result once the list has been laid out
		if (this.layoutPending && this.scrollPosition >= 0) {
			handler.post(new ScrollToResultRunnable(this));
		}
	}
}
