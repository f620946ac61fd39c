/*
 * Builds the panel for choosing a passage in a SqliteBible: toolbar buttons, a main view with
 * book, chapter and verse buttons over a grid, and the sorted entries the grid shows. The listener
 * classes share its package fields and change the mode, the layout flags and the current position,
 * then call refresh to redraw. getPrimaryViews loads the layout flags from shared preferences.
 * getMainView must run before refresh, because refresh looks up its widgets in view. A finished
 * choice goes to the ChapterListener as the picker's own current object.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.browser.ChapterListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.TreeMap;

public class ReferencePicker implements PanelProvider {

  final Context context;

  /**
   * Passed back to the listener with each choice; a value of 1 also selects the dismiss button's
   * image.
   */
  final int style;

  final SqliteBible catalog;

  final ChapterListener listener;

  /**
   * Working position that selection clicks change and that is handed to the listener.
   */
  final NarrativeReference current;

  /**
   * Set by getMainView and null until then.
   */
  View view = null;

  /**
   * Layout flags loaded in getPrimaryViews and changed by the toggle listeners; when both are set,
   * full names wins in every column count.
   */
  boolean largeButtons;

  boolean fullNames;

  boolean alphabetical;

  boolean quickPick;

  /**
   * Starts at book choice; SelectionClickListener returns here after each completed choice.
   */
  ReferenceMode mode = ReferenceMode.CHOOSE_BOOK;

  /**
   * 0 means no section chosen yet; buildEntries turns it into 1.
   */
  int selectedSection;

  /**
   * Rebuilt on every refresh and holds only the books of selectedSection.
   */
  TreeMap<String, int[]> entries;

  /**
   * Opaque black until getMainView loads the theme's text colour.
   */
  int textColour = 0xff000000;

  public ReferencePicker(final Context context, final int style, final SqliteBible catalog, final ChapterListener listener) {
    this.style = style;
    this.catalog = catalog;
    this.context = context;
    // The cast requires the catalog's current passage to be a NarrativeReference.
    this.current = (NarrativeReference) catalog.getCurrentPassage().copy();
    this.listener = listener;
    selectedSection = 0;
    buildEntries();
  }

  // Keys have the form "section:book:name" and map to { section, book }
  private void buildEntries() {
    // The comparator reads alphabetical at each comparison, so a new map is made whenever the list
    // is rebuilt.
    entries = new TreeMap<String, int[]>(new ReferenceComparator(this));
    if (selectedSection == 0) {
      selectedSection = 1;
    }
    // Only one section is loaded; the loop variable chapter runs over book numbers. For example,
    // selectedSection 2 with 3 books gives keys "2:1:…", "2:2:…" and "2:3:…".
    final int[] sections = new int[] { selectedSection };
    for (int s = 0; s < sections.length; s++) {
      final int chapterCount = catalog.getBookCount(sections[s]);
      for (int chapter = 1; chapter <= chapterCount; chapter++) {
        entries.put(new StringBuilder(String.valueOf(sections[s])).append(":").append(chapter).append(":").append(catalog.getBookName(sections[s], chapter)).toString(),
                    new int[] { sections[s], chapter });
      }
    }
  }

  final void refresh() {
    final Button bookButton = (Button) view.findViewById(R.id.bookButton);
    final Button chapterButton = (Button) view.findViewById(R.id.chapterButton);
    final Button verseButton = (Button) view.findViewById(R.id.verseButton);
    // The book button shows the short title over the current book's name.
    bookButton.setText(new StringBuilder(String.valueOf(catalog.getBookInfo().getShortTitle())).append("\n").append(catalog.getBookName(current.getDivision(), current.getBook())).toString());
    chapterButton.setText("" + current.getChapter());
    verseButton.setText("" + current.getVerse());
    // Rebuilt before the adapter is notified, so a new section or sort order is already in place.
    buildEntries();
    final GridView grid = (GridView) view.findViewById(R.id.referenceGrid);
    ((ChooserAdapter) grid.getAdapter()).notifyDataSetChanged();
    // Column count by mode: one for sections; for books, one for full names, four for large
    // buttons, otherwise five; five for chapters and verses, as the mode listeners set them.
    grid.setNumColumns(mode == ReferenceMode.CHOOSE_SECTION ? 1 : mode == ReferenceMode.CHOOSE_BOOK ? (fullNames ? 1 : largeButtons ? 4 : 5) : 5);
  }

  @Override
  public View[] getPrimaryViews() {
    // Reads the theme's toolbar tint and the four layout flags; each flag falls back to the app's
    // default setting when it is not stored.
    final SharedPreferences preferences = Utils.getPreferences();
    final String theme = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
    final String themeValues = preferences.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
    final int toolbarColour = Utils.parseColour(Utils.getSettings(themeValues), "ToolbarTint");
    fullNames = preferences.getBoolean("ReferencePickerFullNames", Utils.getBooleanSetting("ReferencePickerFullNames"));
    largeButtons = preferences.getBoolean("ReferencePickerLargeButtons", Utils.getBooleanSetting("ReferencePickerLargeButtons"));
    alphabetical = preferences.getBoolean("ReferencePickerAlphabetical", Utils.getBooleanSetting("ReferencePickerAlphabetical"));
    quickPick = preferences.getBoolean("ReferencePickerQuickPick", Utils.getBooleanSetting("ReferencePickerQuickPick"));
    final float[] hsv = new float[3];
    // hsv[2] is brightness; a value below 0.5 counts as a dark toolbar and selects the first image
    // of each pair.
    Color.colorToHSV(toolbarColour, hsv);
    final ImageButton dismissButton = new ImageButton(context);
    if (hsv[2] < 0.5f) {
      dismissButton.setImageResource(style == 1 ? 2130837738 : 2130837651);
    }
    else {
      dismissButton.setImageResource(style == 1 ? 2130837737 : 2130837650);
    }
    dismissButton.setBackgroundResource(2130837749);
    dismissButton.setOnClickListener(new DismissListener(this));
    final ImageButton layoutButton = new ImageButton(context);
    if (hsv[2] < 0.5f) {
      layoutButton.setImageResource(fullNames ? 2130837627 : (largeButtons ? 2130837647 : 2130837641));
    }
    else {
      layoutButton.setImageResource(fullNames ? 2130837626 : (largeButtons ? 2130837646 : 2130837640));
    }
    layoutButton.setBackgroundResource(2130837749);
    // The same hsv array goes to the toggle so it can later pick images that match this toolbar.
    layoutButton.setOnClickListener(new LayoutToggleListener(this, hsv));
    final ImageButton letterButton = new ImageButton(context);
    if (hsv[2] < 0.5f) {
      letterButton.setImageResource(2130837731);
    }
    else {
      letterButton.setImageResource(2130837730);
    }
    // Toggle buttons show their state by alpha: opaque when on, half transparent when off.
    if (alphabetical) {
      letterButton.setAlpha(0xff);
    }
    else {
      letterButton.setAlpha(0x7f);
    }
    letterButton.setBackgroundResource(2130837749);
    letterButton.setOnClickListener(new AlphabeticalToggleListener(this));
    final ImageButton quickButton = new ImageButton(context);
    if (hsv[2] < 0.5f) {
      quickButton.setImageResource(2130837677);
    }
    else {
      quickButton.setImageResource(2130837676);
    }
    if (quickPick) {
      quickButton.setAlpha(0xff);
    }
    else {
      quickButton.setAlpha(0x7f);
    }
    quickButton.setBackgroundResource(2130837749);
    quickButton.setOnClickListener(new QuickPickToggleListener(this));
    return new View[] { dismissButton, layoutButton, letterButton, quickButton };
  }

  @Override
  public View[] getSecondaryViews() {
    return null;
  }

  @Override
  public View[] getTertiaryViews() {
    // Recomputes the toolbar brightness the same way as getPrimaryViews.
    final SharedPreferences preferences = Utils.getPreferences();
    final String theme = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
    final String themeValues = preferences.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
    final int toolbarColour = Utils.parseColour(Utils.getSettings(themeValues), "ToolbarTint");
    final float[] hsv = new float[3];
    Color.colorToHSV(toolbarColour, hsv);
    final ImageButton chapterButton = new ImageButton(context);
    if (hsv[2] < 0.5f) {
      chapterButton.setImageResource(2130837523);
    }
    else {
      chapterButton.setImageResource(2130837522);
    }
    chapterButton.setBackgroundResource(2130837749);
    chapterButton.setOnClickListener(new ChooseSectionListener(this));
    final ImageButton dictionaryButton = new ImageButton(context);
    if (hsv[2] < 0.5f) {
      dictionaryButton.setImageResource(2130837536);
    }
    else {
      dictionaryButton.setImageResource(2130837535);
    }
    dictionaryButton.setBackgroundResource(2130837749);
    dictionaryButton.setOnClickListener(new ShowSectionsListener(this));
    return new View[] { chapterButton, dictionaryButton };
  }

  @Override
  public View getMainView() {
    // Replaces any earlier view, so listeners that look up widgets later find this inflated
    // layout.
    view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2130903049, null);
    final SharedPreferences preferences = Utils.getPreferences();
    final String theme = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
    final String themeValues = preferences.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
    textColour = Utils.parseColour(Utils.getSettings(themeValues), "TextColour");
    final Button bookButton = (Button) view.findViewById(R.id.bookButton);
    bookButton.setTextColor(textColour);
    bookButton.getBackground().setAlpha(0x60);
    bookButton.setOnClickListener(new ChooseBookListener(this));
    final Button chapterButton = (Button) view.findViewById(R.id.chapterButton);
    chapterButton.setTextColor(textColour);
    chapterButton.getBackground().setAlpha(0x60);
    chapterButton.setOnClickListener(new ChooseChapterListener(this));
    final Button verseButton = (Button) view.findViewById(R.id.verseButton);
    verseButton.setTextColor(textColour);
    verseButton.getBackground().setAlpha(0x60);
    verseButton.setOnClickListener(new ChooseVerseListener(this));
    // Uses the stored quick pick flag, which is only loaded if getPrimaryViews ran first;
    // otherwise the field is still false.
    if (quickPick) {
      verseButton.setVisibility(View.INVISIBLE);
    }
    final GridView grid = (GridView) view.findViewById(R.id.referenceGrid);
    // The adapter must be set before refresh, which casts the grid's adapter to ChooserAdapter.
    grid.setAdapter(new ChooserAdapter(this));
    final int columns = fullNames ? 1 : (largeButtons ? 4 : 5);
    grid.setNumColumns(columns);
    // Fills the button texts and entries now that view is set.
    refresh();
    return view;
  }

}
