/*
 * Builds and runs the library panel: its toolbar buttons, a local book list and an expandable
 * store list, with the mode deciding which list shows. The constructor registers it for all
 * catalogue events under "*". Each click path that hands control to the module callback removes
 * that registration again, as does onClose. Install, removal and error events post runnables to a
 * handler, and those runnables update the views. getPrimaryViews creates modeButton and
 * getMainView creates the lists and progress bar, so both must run before the listeners and
 * runnables use those fields.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.browser.ModuleListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

/**
 * Provides the viewer for the book library.
 */
public class LibraryView implements BookEventListener, PanelProvider {

	Context context;
	/**
	 * Panel position; index 1 picks the audio icon for the switch button, and the value is passed
	 * to the callback.
	 */
	int index;
	/**
	 * Current display mode; ToggleModeClickListener flips it and then updateModeUi applies it.
	 */
	LibrarySource mode;
	/**
	 * Receives book changes, selections, refreshes and chapter toggles; may be null, in which case
	 * the listeners skip the call.
	 */
	final ModuleListener callback;
	/**
	 * Created in getPrimaryViews and null until then.
	 */
	ImageButton modeButton;
	/**
	 * bookList, storeList and progressBar are assigned in getMainView and are null before it runs.
	 */
	ListView bookList;
	ExpandableListView storeList;
	ProgressBar progressBar;

	/**
	 * Created in the constructor, so posted runnables run on the constructing thread's looper.
	 */
	private final Handler handler;

	/**
	 * Create the library view and register it for catalogue events.
	 */
	public LibraryView(Context context, int index, boolean done, ModuleListener callback) {
		this.context = context;
		this.index = index;
		this.callback = callback;
		
		// done set to true opens in STORE mode; false opens in LOCAL mode.
		mode = done ? LibrarySource.STORE : LibrarySource.LOCAL;

		handler = new Handler();
		// Registering under "*" subscribes to events for every book; unregisterListener removes it
		// with the same key.
		BookCatalogue.getInstance().addListener("*",this);
	}

	/**
	 * Update the library UI to show the book list for the current mode.
	 */
	final void updateModeUi() {

		SharedPreferences prefs = Utils.getPreferences();
		String theme = prefs.getString("MainSelectedTheme",Utils.getStringSetting("MainSelectedTheme"));
		String themeSettings = prefs.getString("Themes_" + theme,Utils.getStringSetting("Themes_" + theme));
		Map<String,Object> themeParams = Utils.getSettings(themeSettings);

		// The toolbar tint decides the icon variant; a value component below 0.5 uses the light
		// icons.
		int backColour = Utils.parseColour(themeParams, "ToolbarTint");
		float[] hsv = new float[3];
		Color.colorToHSV(backColour, hsv);

		switch (mode) {
			case LOCAL:
				storeList.setVisibility(View.GONE);
				bookList.setVisibility(View.VISIBLE);
				break;
			case STORE:
				// If a catalogue refresh is queued, only the progress bar is shown and the store
				// list is left unchanged. BookInstalledRunnable shows the store list when it runs
				// with a null book.
				if (BookCatalogue.getInstance().queueCatalogueRefresh())
					progressBar.setVisibility(View.VISIBLE);
				else
					storeList.setVisibility(View.VISIBLE);
				bookList.setVisibility(View.GONE);
				break;
		}
		
		// The mode button icon depends on both the mode and the toolbar brightness.
		if (hsv[2] < 0.5f)
			modeButton.setImageResource(mode == LibrarySource.LOCAL ? R.drawable.transfer_light : R.drawable.listing_light);
		else
			modeButton.setImageResource(mode == LibrarySource.LOCAL ? R.drawable.transfer : R.drawable.listing);
	}

	/**
	 * Rebuild the store list adapter.
	 */
	final void reloadStoreList() {

		if (storeList.getAdapter() != null) {
		}
		// A new adapter is built on each call, rereading theme settings and the catalogue. This is
		// how the store list contents refresh, since the adapter keeps no observers.
		storeList.setAdapter(new ExpandableBookAdapter(new BookSelectListener(this)));
	}

	/**
	 * Download and position progress events are ignored by this view.
	 */
	public void onProgress(Book book, float progress) {
	}

	public void onPosition(Book book, int position) {
	}

	public void onError(Book book, final Exception e) {
		// The error is logged at once on the calling thread, while the dialog is posted to the
		// handler.
		Log.e("LibraryView","Book install error",e);
		handler.post(new InstallErrorRunnable(this,book,e));
	}

	public void onUnpackProgress(Book book, float progress) {
	}

	public View[] getPrimaryViews() {

		SharedPreferences prefs = Utils.getPreferences();
		String theme = prefs.getString("MainSelectedTheme",Utils.getStringSetting("MainSelectedTheme"));
		String themeSettings = prefs.getString("Themes_" + theme,Utils.getStringSetting("Themes_" + theme));
		Map<String,Object> themeParams = Utils.getSettings(themeSettings);

		int backColour = Utils.parseColour(themeParams, "ToolbarTint");
		// SplitShowWindow is read here and passed to SwitchLibraryClickListener.
		boolean showBoth = Utils.getPreferences().getBoolean("SplitShowWindow", Utils.getBooleanSetting("SplitShowWindow"));
		float[] hsv = new float[3];
		Color.colorToHSV(backColour, hsv);

		ImageButton switchLibraryButton = new ImageButton(context);
		if (hsv[2] < 0.5f) {
			switchLibraryButton.setImageResource(index == 1 ? R.drawable.audio_light : R.drawable.play_light);
		} else {
			switchLibraryButton.setImageResource(index == 1 ? R.drawable.audio : R.drawable.play);
		}
		switchLibraryButton.setBackgroundResource(R.drawable.toolbar_button);
		switchLibraryButton.setOnClickListener(new SwitchLibraryClickListener(this, showBoth));

		// Each call replaces modeButton with a new button that shows the transfer icon;
		// updateModeUi sets the mode-specific icon when the mode changes.
		modeButton = new ImageButton(context);
		if (hsv[2] < 0.5f)
			modeButton.setImageResource(R.drawable.transfer_light);
		else
			modeButton.setImageResource(R.drawable.transfer);
		modeButton.setBackgroundResource(R.drawable.toolbar_button);
		modeButton.setOnClickListener(new ToggleModeClickListener(this));
		
		ImageButton accountButton = new ImageButton(context);
		if (hsv[2] < 0.5f)
			accountButton.setImageResource(R.drawable.account_light);
		else
			accountButton.setImageResource(R.drawable.account);
		accountButton.setBackgroundResource(R.drawable.toolbar_button);
		accountButton.setOnClickListener(new AccountClickListener(this));

		return new View[] {switchLibraryButton, modeButton, accountButton};
	}

	public View[] getSecondaryViews() {
		// No secondary views; callers receive null.
		return null;
	}

	public View[] getTertiaryViews() {

		SharedPreferences prefs = Utils.getPreferences();
		String theme = prefs.getString("MainSelectedTheme",Utils.getStringSetting("MainSelectedTheme"));
		String themeSettings = prefs.getString("Themes_" + theme,Utils.getStringSetting("Themes_" + theme));
		Map<String,Object> themeParams = Utils.getSettings(themeSettings);

		int backColour = Utils.parseColour(themeParams, "ToolbarTint");
		float[] hsv = new float[3];
		Color.colorToHSV(backColour, hsv);

		ImageButton refreshButton = new ImageButton(context);
		refreshButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		if (hsv[2] < 0.5f)
			refreshButton.setImageResource(R.drawable.refresh_light);
		else
			refreshButton.setImageResource(R.drawable.refresh);
		refreshButton.setBackgroundResource(R.drawable.toolbar_button);
		refreshButton.setOnClickListener(new RefreshClickListener(this));

		return new View[] {refreshButton};
	}

	public View getMainView() {
	
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.main_library_layout, null);

		bookList = (ListView)view.findViewById(R.id.book_list);
		// The local list's null-book clicks go through ItemSelectListener to modeButton, so
		// getPrimaryViews must have run first.
		bookList.setAdapter(new BookListAdapter(new ItemSelectListener(this)));
		storeList = (ExpandableListView)view.findViewById(R.id.producer_list);
		// storeList must be assigned before reloadStoreList, which dereferences it.
		reloadStoreList();
		switch (mode) {
			case LOCAL:
				storeList.setVisibility(View.GONE);
				break;
			case STORE:
				bookList.setVisibility(View.GONE);
				storeList.setVisibility(View.VISIBLE);
				break;
		}
		// The progress bar starts visible if any book ids are already queued.
		progressBar = (ProgressBar)view.findViewById(R.id.downloading_catalogue);
		if (BookCatalogue.getInstance().getQueuedIds().length>0)
			progressBar.setVisibility(View.VISIBLE);
		return view;
	}

	public void unregisterListener() {
		BookCatalogue.getInstance().removeListener("*",this);
	}

	/** The main window leaves the library by its own paths too (Back key, another panel). */
	@Override
	public void onClose() {
		// Stops later catalogue events from reaching a panel that is no longer shown.
		unregisterListener();
	}

	public void onInstalled(final Book book) {
		// Events arriving before getMainView has built the lists are skipped.
		if (bookList != null) {
			((BookListAdapter)bookList.getAdapter()).reloadBooks();
			// The adapter is reloaded on the calling thread; only the view updates are posted to
			// the handler.
			handler.post(new BookInstalledRunnable(this,book));
		}
	}

	public void onRemoved(Book book) {

		// The busy state is cleared on every removal, even before the lists exist.
		Utils.clearBusy();
		if (bookList != null) {
			((BookListAdapter)bookList.getAdapter()).reloadBooks();
			handler.post(new InvalidateViewsRunnable(this));
		}
	}


}
