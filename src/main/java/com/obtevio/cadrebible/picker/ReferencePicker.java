/*
 * Builds a panel for choosing a Bible passage in stages (sections, then books, chapters and
 * verses) shown as a grid. The picker holds the state its listeners share: the stage, the selected
 * section, the working reference, the display flags and the root view. Listeners change that state
 * and then call refreshView, which relabels the three reference buttons, rebuilds the entries map
 * and tells the grid adapter to redraw. getMainView must run before any refreshView, since it
 * inflates the layout and sets the adapter that refreshView uses. Completed choices go to the
 * ChapterListener callback together with mode.
 */
package com.obtevio.cadrebible.picker;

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
import com.obtevio.cadrebible.b.parallel.ParallelBook;
import com.obtevio.cadrebible.bible.sqlite.CommentaryReference;
import com.obtevio.cadrebible.browser.ChapterListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;
import java.util.TreeMap;

public class ReferencePicker implements PanelProvider {

    /**
     * May be null; listeners check it before each report, and ChooseSectionListener ignores taps
     * when it is null.
     */
    final ChapterListener callback;
    /**
     * Grid entries keyed division:book:name with {division, book} values, rebuilt by buildEntries
     * on every refreshView.
     */
    TreeMap<String, int[]> entries;
    /**
     * fullNames, largeButtons, alphabetical and quickPick stay false until getPrimaryViews loads
     * them from preferences; the toggle listeners then flip and save them.
     */
    boolean fullNames;
    boolean largeButtons;
    /**
     * Current grid step, starting at CHOOSE_BOOK; the listener classes change it before calling
     * refreshView.
     */
    PickerStage stage;
    /**
     * 0 lists the books of every entry from getVerseCounts; any other value lists only that
     * entry's books.
     */
    int selectedBook;
    boolean alphabetical;
    boolean quickPick;
    int textColour;
    View rootView;
    int backgroundColour;
    /**
     * Passed unchanged to each callback; the value 1 also selects the other close-button image
     * pair.
     */
    final int mode;
    final Context context;
    /**
     * Working reference that the grid edits; it is handed to onPassageSelected when a choice is
     * complete.
     */
    final BibleReference reference;
    final SqliteBible bibleVersion;

    public ReferencePicker(Context context, int mode, SqliteBible bibleVersion, ChapterListener callback) {
        this.rootView = null;
        this.stage = PickerStage.CHOOSE_BOOK;
        this.textColour = -16777216;
        this.backgroundColour = -1;
        this.mode = mode;
        this.bibleVersion = bibleVersion;
        this.context = context;
        // For a parallel book showing a commentary reference, a new BibleReference is filled field
        // by field; otherwise the current passage's copy() must return a BibleReference for the
        // cast to work.
        if ((bibleVersion instanceof ParallelBook) && (bibleVersion.getCurrentPassage() instanceof CommentaryReference)) {
            this.reference = new BibleReference();
            this.reference.setBookId(bibleVersion.getCurrentPassage().getBookId());
            this.reference.setType(bibleVersion.getCurrentPassage().getType());
            this.reference.setDivision(bibleVersion.getCurrentPassage().getDivision());
            this.reference.setBook(bibleVersion.getCurrentPassage().getBook());
            this.reference.setChapter(bibleVersion.getCurrentPassage().getChapter());
            this.reference.setVerse(bibleVersion.getCurrentPassage().getVerse());
        } else {
            this.reference = (BibleReference) bibleVersion.getCurrentPassage().copy();
        }
        this.callback = callback;
        this.selectedBook = 0;
        buildEntries();
    }

    // Keys are "division:book:name" so the comparator can sort by position or by name.
    private void buildEntries() {
        // A TreeMap keeps one value per comparator-equal key, and the comparator reads
        // alphabetical on each call, so a fresh map is built instead of re-sorting the old one.
        entries = new TreeMap(new ReferenceComparator(this));
        int[] books = null;
        // With no section chosen the list comes from getVerseCounts; a null or empty result falls
        // back to section 1, so later calls list that section alone.
        if (this.selectedBook == 0) {
            books = bibleVersion.getVerseCounts();
            if (books == null || books.length == 0) {
                this.selectedBook = 1;
            }
        }
        if (books == null) {
            // E.g. selectedBook 3 gives books {3}, then one entry for each book
            // 1..getBookCount(3), keyed "3:1:name", "3:2:name" and so on.
            books = new int[]{this.selectedBook};
        }
        for (int b = 0; b < books.length; b++) {
            int chapterCount = bibleVersion.getBookCount(books[b]);
            for (int i = 1; i <= chapterCount; i++) {
                this.entries.put(new StringBuilder(String.valueOf(books[b])).append(":").append(i).append(":").append(bibleVersion.getBookName(books[b], i)).toString(), new int[]{books[b], i});
            }
        }
    }

    /**
     * Needs rootView and its PassageGridAdapter from getMainView; called before getMainView, it
     * throws on the null rootView.
     */
    final void refreshView() {
        Button bookButton = (Button) this.rootView.findViewById(R.id.referenceButton1);
        Button chapterButton = (Button) this.rootView.findViewById(R.id.referenceButton2);
        Button verseButton = (Button) this.rootView.findViewById(R.id.referenceButton3);
        // The book button shows the book's short title above the current book name; the chapter
        // and verse buttons show bare numbers.
        bookButton.setText(new StringBuilder(String.valueOf(bibleVersion.getBookInfo().getShortTitle())).append("\n").append(bibleVersion.getBookName(this.reference.getDivision(), this.reference.getBook())).toString());
        chapterButton.setText(new StringBuilder().append(this.reference.getChapter()).toString());
        verseButton.setText(new StringBuilder().append(this.reference.getVerse()).toString());
        // Rebuilt on each call so a changed section or sort order reaches the adapter before
        // notifyDataSetChanged.
        buildEntries();
        GridView grid = (GridView) this.rootView.findViewById(R.id.gridview);
        ((PassageGridAdapter) grid.getAdapter()).notifyDataSetChanged();
        // Columns follow the stage shown: 1 for sections; for books, 1 for full names, 4 for large
        // buttons, otherwise 5; 5 for chapters and verses, as the stage listeners set them.
        grid.setNumColumns(this.stage == PickerStage.CHOOSE_SECTION ? 1 : this.stage == PickerStage.CHOOSE_BOOK ? (this.fullNames ? 1 : this.largeButtons ? 4 : 5) : 5);
    }

    @Override
    public View[] getPrimaryViews() {
        // Reads the selected theme's settings string and its ToolbarTint; values missing from
        // preferences fall back to Utils.getStringSetting.
        SharedPreferences prefs = Utils.getPreferences();
        String themeName = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        String themeSettings = prefs.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName));
        int tintColor = Utils.parseColour(Utils.getSettings(themeSettings), "ToolbarTint");
        // The four display flags are loaded here, so later views and listeners see the saved
        // values.
        this.fullNames = prefs.getBoolean("ReferencePickerFullNames", Utils.getBooleanSetting("ReferencePickerFullNames"));
        this.largeButtons = prefs.getBoolean("ReferencePickerLargeButtons", Utils.getBooleanSetting("ReferencePickerLargeButtons"));
        this.alphabetical = prefs.getBoolean("ReferencePickerAlphabetical", Utils.getBooleanSetting("ReferencePickerAlphabetical"));
        this.quickPick = prefs.getBoolean("ReferencePickerQuickPick", Utils.getBooleanSetting("ReferencePickerQuickPick"));
        float[] hsv = new float[3];
        // The HSV value component picks the image set: below 0.5 (a dark tint) each button on this
        // toolbar uses the first image of its pair.
        Color.colorToHSV(tintColor, hsv);
        ImageButton closeButton = new ImageButton(this.context);
        if (((double) hsv[2]) < 0.5d) {
            closeButton.setImageResource(this.mode == 1 ? 2130837738 : 2130837651);
        } else {
            closeButton.setImageResource(this.mode == 1 ? 2130837737 : 2130837650);
        }
        closeButton.setBackgroundResource(2130837749);
        closeButton.setOnClickListener(new CloseClickListener(this));
        ImageButton layoutButton = new ImageButton(this.context);
        if (((double) hsv[2]) < 0.5d) {
            layoutButton.setImageResource(this.fullNames ? 2130837627 : this.largeButtons ? 2130837647 : 2130837641);
        } else {
            layoutButton.setImageResource(this.fullNames ? 2130837626 : this.largeButtons ? 2130837646 : 2130837640);
        }
        layoutButton.setBackgroundResource(2130837749);
        // The same hsv array is passed on so the listener repeats this image choice after each
        // toggle.
        layoutButton.setOnClickListener(new ToggleLayoutListener(this, hsv));
        ImageButton sortButton = new ImageButton(this.context);
        if (((double) hsv[2]) < 0.5d) {
            sortButton.setImageResource(2130837731);
        } else {
            sortButton.setImageResource(2130837730);
        }
        // Full alpha marks an enabled toggle and 127 a disabled one, matching what the toggle
        // listeners set.
        if (this.alphabetical) {
            sortButton.setAlpha(255);
        } else {
            sortButton.setAlpha(127);
        }
        sortButton.setBackgroundResource(2130837749);
        sortButton.setOnClickListener(new AlphabeticalToggleListener(this));
        ImageButton quickButton = new ImageButton(this.context);
        if (((double) hsv[2]) < 0.5d) {
            quickButton.setImageResource(2130837677);
        } else {
            quickButton.setImageResource(2130837676);
        }
        if (this.quickPick) {
            quickButton.setAlpha(255);
        } else {
            quickButton.setAlpha(127);
        }
        quickButton.setBackgroundResource(2130837749);
        quickButton.setOnClickListener(new QuickPickToggleListener(this));
        return new View[]{closeButton, layoutButton, sortButton, quickButton};
    }

    @Override
    public View[] getSecondaryViews() {
        // No secondary views; callers receive null, not an empty array.
        return null;
    }

    @Override
    public View[] getTertiaryViews() {
        // Repeats the theme and tint lookup of getPrimaryViews for the section and home buttons.
        SharedPreferences prefs = Utils.getPreferences();
        String themeName = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        String themeSettings = prefs.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName));
        int tintColor = Utils.parseColour(Utils.getSettings(themeSettings), "ToolbarTint");
        float[] hsv = new float[3];
        Color.colorToHSV(tintColor, hsv);
        ImageButton chooseButton = new ImageButton(this.context);
        if (((double) hsv[2]) < 0.5d) {
            chooseButton.setImageResource(2130837523);
        } else {
            chooseButton.setImageResource(2130837522);
        }
        chooseButton.setBackgroundResource(2130837749);
        chooseButton.setOnClickListener(new ChooseSectionListener(this));
        ImageButton homeButton = new ImageButton(this.context);
        if (((double) hsv[2]) < 0.5d) {
            homeButton.setImageResource(2130837536);
        } else {
            homeButton.setImageResource(2130837535);
        }
        homeButton.setBackgroundResource(2130837749);
        homeButton.setOnClickListener(new HomeClickListener(this));
        return new View[]{chooseButton, homeButton};
    }

    @Override
    public View getMainView() {
        // Each call inflates a new layout and replaces rootView, so later refreshView calls and
        // listeners work on the newest view.
        this.rootView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2130903049, null);
        SharedPreferences prefs = Utils.getPreferences();
        String themeName = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        Map<String, Object> theme = Utils.getSettings(prefs.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName)));
        // Text and background colours come from the selected theme, with the same preference
        // fallback as the toolbar.
        this.textColour = Utils.parseColour(theme, "TextColour");
        this.backgroundColour = Utils.parseColour(theme, "BackgroundColour");
        Button referenceButton1 = (Button) this.rootView.findViewById(R.id.referenceButton1);
        referenceButton1.setTextColor(this.textColour);
        referenceButton1.getBackground().setAlpha(96);
        referenceButton1.setOnClickListener(new ShowBooksListener(this));
        Button referenceButton2 = (Button) this.rootView.findViewById(R.id.referenceButton2);
        referenceButton2.setTextColor(this.textColour);
        referenceButton2.getBackground().setAlpha(96);
        referenceButton2.setOnClickListener(new ShowChaptersListener(this));
        Button referenceButton3 = (Button) this.rootView.findViewById(R.id.referenceButton3);
        referenceButton3.setTextColor(this.textColour);
        referenceButton3.getBackground().setAlpha(96);
        referenceButton3.setOnClickListener(new ShowVersesListener(this));
        // Quick pick hides the verse button but keeps its space.
        if (this.quickPick) {
            referenceButton3.setVisibility(View.INVISIBLE);
        }
        GridView contents = (GridView) this.rootView.findViewById(R.id.gridview);
        contents.setAdapter(new PassageGridAdapter(this));
        // The starting stage is CHOOSE_BOOK, so the book column rule applies until refreshView
        // sets the count again.
        int i = this.fullNames ? 1 : this.largeButtons ? 4 : 5;
        contents.setNumColumns(i);
        refreshView();
        return this.rootView;
    }
}
