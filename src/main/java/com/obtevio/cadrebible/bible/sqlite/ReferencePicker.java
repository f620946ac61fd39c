/*
 * Builds a panel for choosing a passage level by level: a grid of sections, books, chapters or
 * verses, three header buttons showing the current book, chapter and verse, and toolbar buttons
 * for closing, display size, sort order, quick pick, section choice and cancel. The listener
 * classes and PickerAdapter share this object's package-private fields as mutable state, and many
 * listeners change the mode or flags and then call refresh. refresh needs root, so getMainView
 * must run before any refresh. getPrimaryViews loads the display flags, so calling it first lets
 * the grid start with the stored layout.
 */
package com.obtevio.cadrebible.bible.sqlite;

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

public class ReferencePicker implements PanelProvider
{
	final Context context;
	/**
	 * 0 means every section id taken from getVerseCounts; any other value lists only that
	 * section's books.
	 */
	int sectionId;
	/**
	 * Passed unchanged to the listener callbacks; the value 1 also selects the previous-item close
	 * icon instead of the next-item one.
	 */
	final int translation;
	final SqliteBibleDatabase source;
	/**
	 * Edited as the user picks each level, and passed to onPassageSelected.
	 */
	final CommentaryReference commentary;
	/**
	 * Keys "section:book:name" map to {section, book} and are sorted by ReferenceKeyComparator;
	 * the numbers in each key keep books with equal names distinct.
	 */
	TreeMap<String, int[]> entries;
	final ChapterListener listener;
	/**
	 * Null until getMainView inflates the layout.
	 */
	View root = null;
	PickerLevel mode = PickerLevel.CHOOSE_BOOK;
	boolean fullNames, largeButtons, alphabetical, quickPick;
	int textColour = Color.BLACK;

	public ReferencePicker(Context context, int translation, SqliteBibleDatabase source, ChapterListener listener)
	{
		this.translation = translation;
		this.source = source;
		this.context = context;
		this.commentary = (CommentaryReference) source.getCurrentPassage().copy();
		this.listener = listener;
		this.sectionId = 0;

		buildEntries();
	}
	
	private void buildEntries()
	{
		entries = new TreeMap<String, int[]>(new ReferenceKeyComparator(this));
		int[] sections = null;
		// With id 0, the array from getVerseCounts supplies the section ids; a null array leads to
		// section 1 alone.
		if (sectionId == 0) {
			sections = source.getVerseCounts();
			if ((sections == null) || (sections.length == 0)) { sectionId = 1; }
		}
		if (sections == null) {
			sections = new int[] { sectionId };
		}
		for (int index=0; index<sections.length; index++) {
			// getBookCount gives the number of books in this section, so chapterId runs over book
			// numbers from 1 to that count.
			int chapters = source.getBookCount(sections[index]);
			for (int chapterId=1; chapterId<=chapters; chapterId++) {
				// For example, section 2, book 5 gives the key "2:5:" followed by the book name,
				// mapped to {2, 5}.
				entries.put("" + sections[index] + ":" + chapterId + ":"
						+ source.getBookName(sections[index], chapterId), new int[] { sections[index], chapterId });
			}
		}
	}

	/**
	 * Updates the three header buttons from the working passage, rebuilds the entry map so that
	 * sort and section changes take effect, has the adapter re-snapshot it, and reapplies the
	 * column count for the mode.
	 */
	final void refresh()
	{
		Button button1 = (Button) root.findViewById(R.id.id_reference_book);
		Button button2 = (Button) root.findViewById(R.id.id_reference_chapter);
		Button button3 = (Button) root.findViewById(R.id.id_reference_verse);

		button1.setText(source.getBookInfo().getShortTitle() + "\n"
				+ source.getBookName(commentary.getDivision(), commentary.getBook()));
		button2.setText("" + commentary.getChapter());
		button3.setText("" + commentary.getVerse());

		// Must come before notifyDataSetChanged, because PickerAdapter copies entries when
		// notified.
		buildEntries();

		GridView grid = (GridView) root.findViewById(R.id.id_reference_grid);
		((PickerAdapter)grid.getAdapter()).notifyDataSetChanged();

		// Column count by level: 1 for sections; for books, 1 for full names, 4 for large buttons
		// and 5 otherwise; 5 for chapters and verses, as the level listeners set them.
		grid.setNumColumns(mode == PickerLevel.CHOOSE_SECTION ? 1 : mode == PickerLevel.CHOOSE_BOOK ? (fullNames ? 1 : (largeButtons ? 4 : 5)) : 5);
	}

	/**
	 * Reads the theme's toolbar tint and the four display flags from preferences, falling back to
	 * defaults from settings. It then builds four toolbar buttons whose icons are the light set
	 * when the tint's HSV value is below 0.5 and the dark set otherwise.
	 */
	@Override public View[] getPrimaryViews()
	{
		SharedPreferences preferences = Utils.getPreferences();
		String selectedTheme = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		int tint = Utils.parseColour(Utils.getSettings(preferences.getString("Themes_" + selectedTheme,
				Utils.getStringSetting("Themes_" + selectedTheme))), "ToolbarTint");

		fullNames = preferences.getBoolean("ReferencePickerFullNames", Utils.getBooleanSetting("ReferencePickerFullNames"));
		largeButtons = preferences.getBoolean("ReferencePickerLargeButtons", Utils.getBooleanSetting("ReferencePickerLargeButtons"));
		alphabetical = preferences.getBoolean("ReferencePickerAlphabetical", Utils.getBooleanSetting("ReferencePickerAlphabetical"));
		quickPick = preferences.getBoolean("ReferencePickerQuickPick", Utils.getBooleanSetting("ReferencePickerQuickPick"));

		float[] tintHSV = new float[3]; Color.colorToHSV(tint, tintHSV);

		ImageButton closeButton = new ImageButton(context);
		if (tintHSV[2] < 0.5f) {
			closeButton.setImageResource((translation == 1) ? R.drawable.ic_action_previous_item_light : R.drawable.ic_action_next_item_light);
		} else {
			closeButton.setImageResource((translation == 1) ? R.drawable.ic_action_previous_item_dark : R.drawable.ic_action_next_item_dark);
		}
		closeButton.setBackgroundResource(R.drawable.rounded_button);
		closeButton.setOnClickListener(new PickerCloseListener(this));

		ImageButton fullSizeButton = new ImageButton(context);
		if (tintHSV[2] < 0.5f) {
			fullSizeButton.setImageResource(fullNames ? R.drawable.ic_action_collapse_light : (largeButtons ? R.drawable.ic_action_undo_light : R.drawable.ic_action_zoom_light));
		} else {
			fullSizeButton.setImageResource(fullNames ? R.drawable.ic_action_collapse_dark : (largeButtons ? R.drawable.ic_action_undo_dark : R.drawable.ic_action_zoom_dark));
		}
		fullSizeButton.setBackgroundResource(R.drawable.rounded_button);
		// The listener keeps this HSV array so it can pick matching icons on later clicks.
		fullSizeButton.setOnClickListener(new FullNamesToggleListener(this, tintHSV));

		ImageButton sortButton = new ImageButton(context);
		if (tintHSV[2] < 0.5f) {
			sortButton.setImageResource(R.drawable.ic_action_sort_by_size_light);
		} else {
			sortButton.setImageResource(R.drawable.ic_action_sort_by_size_dark);
		}
		// Full opacity marks an enabled toggle and 127 a disabled one, matching what the toggle
		// listeners set.
		if (alphabetical) { sortButton.setAlpha(255); } else { sortButton.setAlpha(127); }
		sortButton.setBackgroundResource(R.drawable.rounded_button);
		sortButton.setOnClickListener(new AlphabeticalToggleListener(this));

		ImageButton quickPickButton = new ImageButton(context);
		if (tintHSV[2] < 0.5f) {
			quickPickButton.setImageResource(R.drawable.ic_action_location_searching_light);
		} else {
			quickPickButton.setImageResource(R.drawable.ic_action_location_searching_dark);
		}
		if (quickPick) { quickPickButton.setAlpha(255); } else { quickPickButton.setAlpha(127); }
		quickPickButton.setBackgroundResource(R.drawable.rounded_button);
		quickPickButton.setOnClickListener(new QuickPickToggleListener(this));

		return new View[] { closeButton, fullSizeButton, sortButton, quickPickButton };
	}

	@Override public View[] getSecondaryViews()
	{
		return null;
	}

	/**
	 * Builds the section-level and cancel buttons, with icons chosen by the same tint brightness
	 * test as getPrimaryViews.
	 */
	@Override public View[] getTertiaryViews()
	{
		SharedPreferences preferences = Utils.getPreferences();
		String selectedTheme = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		int tint = Utils.parseColour(Utils.getSettings(preferences.getString("Themes_" + selectedTheme,
				Utils.getStringSetting("Themes_" + selectedTheme))), "ToolbarTint");
		float[] tintHSV = new float[3]; Color.colorToHSV(tint, tintHSV);

		ImageButton chooseSectionButton = new ImageButton(context);
		if (tintHSV[2] < 0.5f) {
			chooseSectionButton.setImageResource(R.drawable.ic_action_level_up_light);
		} else {
			chooseSectionButton.setImageResource(R.drawable.ic_action_level_up_dark);
		}
		chooseSectionButton.setBackgroundResource(R.drawable.rounded_button);
		chooseSectionButton.setOnClickListener(new ChooseSectionListener(this));

		ImageButton cancelButton = new ImageButton(context);
		if (tintHSV[2] < 0.5f) {
			cancelButton.setImageResource(R.drawable.ic_action_cancel_light);
		} else {
			cancelButton.setImageResource(R.drawable.ic_action_cancel_dark);
		}
		cancelButton.setBackgroundResource(R.drawable.rounded_button);
		cancelButton.setOnClickListener(new ReferenceCancelListener(this));

		return new View[] { chooseSectionButton, cancelButton };
	}

	/**
	 * Inflates the layout into root, which refresh and the listeners rely on, styles the three
	 * header buttons with the theme's text colour, attaches the level listeners, and installs a
	 * new adapter before the first refresh.
	 */
	@Override public View getMainView()
	{
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = factory.inflate(R.layout.reference_grid, null);

		SharedPreferences preferences = Utils.getPreferences();
		String selectedTheme = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		textColour = Utils.parseColour(Utils.getSettings(preferences.getString("Themes_" + selectedTheme,
				Utils.getStringSetting("Themes_" + selectedTheme))), "TextColour");

		Button button1 = (Button) root.findViewById(R.id.id_reference_book);
		button1.setTextColor(textColour);
		button1.getBackground().setAlpha(96);
		button1.setOnClickListener(new ChooseBookListener(this));

		Button button2 = (Button) root.findViewById(R.id.id_reference_chapter);
		button2.setTextColor(textColour);
		button2.getBackground().setAlpha(96);
		button2.setOnClickListener(new ChooseChapterListener(this));

		Button button3 = (Button) root.findViewById(R.id.id_reference_verse);
		button3.setTextColor(textColour);
		button3.getBackground().setAlpha(96);
		button3.setOnClickListener(new ChooseVerseListener(this));

		// Quick pick skips verse selection, so the verse button starts hidden.
		if (quickPick) { button3.setVisibility(View.INVISIBLE); }

		GridView grid = (GridView) root.findViewById(R.id.id_reference_grid);
		// Must be set before refresh, which casts the grid's adapter to PickerAdapter.
		grid.setAdapter(new PickerAdapter(this));
		grid.setNumColumns(fullNames ? 1 : (largeButtons ? 4 : 5));

		refresh();

		return root;
	}

}
