/*
 * Builds a panel that walks the user from section to book, chapter and verse of a cross-reference
 * database and hands the chosen passage to a ChapterListener. It edits its own CrossReference,
 * keeps a sorted map of selectable books, and holds the display flags, level and root view that
 * this package's listener classes change directly before calling refreshView. refreshView and
 * every listener look up widgets in pickerView, so getMainView must have run first. The display
 * flags keep their default false until getPrimaryViews loads them from preferences.
 */
package com.obtevio.cadrebible.crossref;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.browser.ChapterListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.TreeMap;

public class ReferencePicker implements PanelProvider {
	
	/**
	 * When true, a chapter tap selects verse 1 and skips the verse level.
	 */
	boolean quickPick;

	/**
	 * With both flags false the books show as a five-column grid of short names; largeButtons
	 * alone gives four columns and fullNames one column of full names.
	 */
	boolean largeButtons;
	
	boolean fullNames;
	
	/**
	 * ReferenceComparator reads this on every comparison, so the entries must be rebuilt after it
	 * changes.
	 */
	boolean alphabetical;
	
	/**
	 * Black until getMainView reads the theme's TextColour; tiles take it when they are built.
	 */
	int textColour;
	
	final CrossReferenceDatabase dataSource;
	
	final ChapterListener browserCallback;
	
	/**
	 * Handed back to the callback on selection and on close; 1 also picks the remove icon instead
	 * of cancel for the close button.
	 */
	final int layoutStyle;
	
	final Context context;
	
	/**
	 * The division whose books are listed; 0 means every division returned by getVerseCounts. A
	 * section tile tap sets it.
	 */
	int selectedBook;
	
	/**
	 * The passage being picked; TileClickListener writes its coordinates, and the callback
	 * receives it on selection.
	 */
	final CrossReference reference;
	
	/**
	 * Null until getMainView inflates the layout.
	 */
	View pickerView;
	
	PickerLevel level;
	
	/**
	 * Keys are "division:book:name" and values {division, book}; ReferenceComparator decides the
	 * order.
	 */
	TreeMap<String, int[]> entries;
	
	public ReferencePicker(Context context, int layoutStyle, CrossReferenceDatabase dataSource, ChapterListener callback) {
		pickerView = null;
		level = PickerLevel.CHOOSE_BOOK;
		textColour = Color.BLACK;
		this.layoutStyle = layoutStyle;
		this.dataSource = dataSource;
		this.context = context;
		this.reference  = (CrossReference) dataSource.getCurrentPassage().copy();
		this.browserCallback = callback;
		this.selectedBook = 0;
		loadEntries();
	}
	
	/**
	 * Builds a new map on every call, so a changed sort mode applies. With selectedBook 0 each
	 * division from getVerseCounts is listed, and a null result falls back to division 1. For
	 * example, selectedBook 2 with getBookCount(2) = 3 yields the keys "2:1:…", "2:2:…" and
	 * "2:3:…".
	 */
	private void loadEntries() {
		entries = new TreeMap<String, int[]>(new ReferenceComparator(this));
		int[] books = null;
		if(selectedBook == 0) {
			books = dataSource.getVerseCounts();
			if(books == null || books.length == 0) selectedBook = 1;
		}
		if(books == null) books = new int[] { selectedBook };
		for(int i = 0; i < books.length; i++) {
			int count = dataSource.getBookCount(books[i]);
			for(int j = 1; j <= count; j++) entries.put("" + books[i] + ":" + j + ":" + dataSource.getBookName(books[i], j), new int[] { books[i], j });
		}
	}
	
	/**
	 * Needs pickerView and the grid's ReferenceGridAdapter in place. It updates the three header
	 * buttons from the reference, rebuilds the entries and tells the adapter to take a new
	 * snapshot.
	 */
	final void refreshView() {
		Button b1 = (Button) pickerView.findViewById(R.id.btnBook_ReferencePicker);
		Button b2 = (Button) pickerView.findViewById(R.id.btnChapter_ReferencePicker);
		Button b3 = (Button) pickerView.findViewById(R.id.btnVerse_ReferencePicker);
		// The book button shows the database's short title above the current book's name.
		b1.setText("" + dataSource.getBookInfo().getShortTitle() + "\n" + dataSource.getBookName(reference.getDivision(), reference.getBook()));
		b2.setText("" + reference.getChapter());
		b3.setText("" + reference.getVerse());
		loadEntries();
		GridView g = (GridView) pickerView.findViewById(R.id.gridView_ReferencePicker);
		ReferenceGridAdapter bs = (ReferenceGridAdapter) g.getAdapter();
		bs.notifyDataSetChanged();
		// The columns follow the level shown: one for sections, the layout rule for books and five
		// for chapters and verses, as the mode listeners set them.
		g.setNumColumns(level == PickerLevel.CHOOSE_SECTION ? 1 : level == PickerLevel.CHOOSE_BOOK ? (fullNames ? 1 : (largeButtons ? 4 : 5)) : 5);
	}
	
	@Override
	public View[] getPrimaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
		// The selected theme names a stored settings string, and its ToolbarTint colour decides
		// the icon shade of every button built here.
		String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		String col = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
		int c = Utils.parseColour(Utils.getSettings(col), "ToolbarTint");
		// Each flag falls back to the Utils default when no stored preference exists.
		fullNames = prefs.getBoolean("ReferencePickerFullNames", Utils.getBooleanSetting("ReferencePickerFullNames"));
		largeButtons = prefs.getBoolean("ReferencePickerLargeButtons", Utils.getBooleanSetting("ReferencePickerLargeButtons"));
		alphabetical = prefs.getBoolean("ReferencePickerAlphabetical", Utils.getBooleanSetting("ReferencePickerAlphabetical"));
		quickPick = prefs.getBoolean("ReferencePickerQuickPick", Utils.getBooleanSetting("ReferencePickerQuickPick"));
		// hsv is passed to FullNamesToggleListener so its later icon swaps use the same shade.
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		ImageButton ib1 = new ImageButton(context);
		if(hsv[2] < 0.5f) ib1.setImageResource((layoutStyle == 1 ? R.drawable.ic_action_remove_dark : R.drawable.ic_action_cancel_dark));
		else ib1.setImageResource((layoutStyle == 1 ? R.drawable.ic_action_remove_light : R.drawable.ic_action_cancel_light));
		ib1.setBackgroundResource(R.drawable.toolbar_button);
		ib1.setOnClickListener(new CloseListener(this));
		ImageButton ib2 = new ImageButton(context);
		if(hsv[2] < 0.5f) {
			ib2.setImageResource((fullNames ? R.drawable.ic_action_miniaturize_dark : (largeButtons ? R.drawable.ic_action_picture_dark : R.drawable.ic_action_view_as_grid_dark)));
		}
		else ib2.setImageResource(fullNames ? R.drawable.ic_action_miniaturize_light : (largeButtons ? R.drawable.ic_action_picture_light : R.drawable.ic_action_view_as_grid_light));
		ib2.setBackgroundResource(R.drawable.toolbar_button);
		ib2.setOnClickListener(new FullNamesToggleListener(this, hsv));
		ImageButton ib3 = new ImageButton(context);
		if(hsv[2] < 0.5f) ib3.setImageResource(R.drawable.ic_action_sort_by_size_dark);
		else ib3.setImageResource(R.drawable.ic_action_sort_by_size_light);
		// Opacity 255 marks a toggle as on and 127 as off, the same values the toggle listeners
		// set.
		if(alphabetical) ib3.setAlpha(255);
		else ib3.setAlpha(127);
		ib3.setBackgroundResource(R.drawable.toolbar_button);
		ib3.setOnClickListener(new AlphabeticalToggleListener(this));
		ImageButton ib4 = new ImageButton(context);
		if(hsv[2] < 0.5f) ib4.setImageResource(R.drawable.ic_action_play_dark);
		else ib4.setImageResource(R.drawable.ic_action_play_light);
		if(quickPick) ib4.setAlpha(255);
		else ib4.setAlpha(127);
		ib4.setBackgroundResource(R.drawable.toolbar_button);
		ib4.setOnClickListener(new QuickPickToggleListener(this));
		// The order is close, display mode, sort order and quick pick.
		return new View[] { ib1, ib2, ib3, ib4 };
	}
	
	@Override
	public View[] getSecondaryViews() {
		return null;
	}
	
	@Override
	public View[] getTertiaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
		String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		String col = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
		int c = Utils.parseColour(Utils.getSettings(col), "ToolbarTint");
		float[] hsv = new float[3];
		Color.colorToHSV(c, hsv);
		ImageButton ib1 = new ImageButton(context);
		if(hsv[2] < 0.5f) ib1.setImageResource(R.drawable.ic_action_list_dark);
		else ib1.setImageResource(R.drawable.ic_action_list_light);
		ib1.setBackgroundResource(R.drawable.toolbar_button);
		ib1.setOnClickListener(new SectionModeListener(this));
		ImageButton ib2 = new ImageButton(context);
		// Here a dark tint selects the light go icon, the reverse of the other buttons.
		if(hsv[2] < 0.5f) ib2.setImageResource(R.drawable.ic_action_go_light);
		else ib2.setImageResource(R.drawable.ic_action_go_dark);
		ib2.setBackgroundResource(R.drawable.toolbar_button);
		ib2.setOnClickListener(new HistoryListener(this));
		return new View[] { ib1, ib2 };
	}
	
	@Override
	public View getMainView() {
		// Inflates a fresh layout on each call and replaces pickerView, which the listeners then
		// use.
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pickerView = li.inflate(R.layout.reference_picker, null);
		SharedPreferences prefs = Utils.getPreferences();
		String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		String col = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
		// Set before the adapter builds any tiles, so they take the theme colour.
		textColour = Utils.parseColour(Utils.getSettings(col), "TextColour");
		Button b1 = (Button) pickerView.findViewById(R.id.btnBook_ReferencePicker);
		b1.setTextColor(textColour);
		b1.getBackground().setAlpha(96);
		b1.setOnClickListener(new BookModeListener(this));
		Button b2 = (Button) pickerView.findViewById(R.id.btnChapter_ReferencePicker);
		b2.setTextColor(textColour);
		b2.getBackground().setAlpha(96);
		b2.setOnClickListener(new ChapterModeListener(this));
		Button b3 = (Button) pickerView.findViewById(R.id.btnVerse_ReferencePicker);
		b3.setTextColor(textColour);
		b3.getBackground().setAlpha(96);
		b3.setOnClickListener(new VerseModeListener(this));
		// Uses quickPick as it stands at this call.
		if(quickPick) b3.setVisibility(View.INVISIBLE);
		GridView g = (GridView) pickerView.findViewById(R.id.gridView_ReferencePicker);
		// The adapter must be attached before refreshView, which casts the grid's adapter and
		// calls notifyDataSetChanged on it.
		g.setAdapter(new ReferenceGridAdapter(this));
		// Uses the book-level column rule because level starts at CHOOSE_BOOK.
		g.setNumColumns(fullNames ? 1 : (largeButtons ? 4 : 5));
		refreshView();
		return pickerView;
	}
}
