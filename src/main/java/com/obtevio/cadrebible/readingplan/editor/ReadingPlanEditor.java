/*
 * Builds the form for creating or editing a reading plan and holds the state that its helper
 * listeners share through package-private fields. getMainView inflates the form, fills it with
 * defaults or with the stored plan properties, and wires the spinners to listeners that update
 * readings, durationUnit and the book list. getPrimaryViews and getTertiaryViews hook save, delete
 * and back buttons to listeners that read the same fields. During a save, the RequestCallback
 * methods post progress, error and saved-toast updates through a Handler, so the widgets are
 * changed on the thread that built the editor.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;
import com.obtevio.cadrebible.plan.chronology.StandardOrder;
import com.obtevio.cadrebible.browser.ModelListener;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.util.RequestCallback;
import com.obtevio.cadrebible.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * <p>
 * Presents a form for editing or creating a reading plan definition.
 * </p>
 */
public class ReadingPlanEditor implements RequestCallback, PanelProvider {

    /**
     * Used to inflate views, build dialogs and load string resources.
     */
    final Context context;

    /**
     * One entry per reading slot of the plan, each holding either the divider string or a chosen
     * text; trimReadings keeps its size equal to the reading spinner's position plus one.
     */
    final ArrayList<String> readings;

    /**
     * The Bible version whose books fill bookChoices; it must be set before loadBooks runs.
     */
    Book selectedVersion;

    /**
     * Notified by the listeners when the editor is left, a plan is deleted, or a failed save is
     * retried or cancelled.
     */
    final ModelListener callback;

    /**
     * Entries offered for each reading, rebuilt by loadBooks.
     */
    final ArrayList<String> bookChoices;

    /**
     * Name of the chronology order: the save uses a StandardOrder when this equals that order's
     * name, and otherwise a SpecifiedOrder built from it.
     */
    String file;

    /**
     * Index into DurationUnit values, mirroring the duration unit spinner's position.
     */
    int durationUnit;

    /**
     * The plan being edited, or null for a new plan; a regeneration in SaveThread replaces it with
     * the generated plan.
     */
    ReadingPlanModule original;

    EditText titleField;

    Spinner durationSpinner;

    Spinner readingSpinner;

    Spinner bookSpinner;

    LinearLayout formLayout;

    LinearLayout progressLayout;

    ProgressBar progressBar;

    TextView dayLabel;

    /**
     * Counts progress posts: ProgressUpdater increments it and divides by the number of readings
     * to show the current day.
     */
    int dayCount = 0;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the editor.
     */
    private Handler handler = new Handler();

    /**
     * True from the start for a new plan; for an existing plan, SaveClickListener decides whether
     * the plan must be regenerated.
     */
    boolean modified = false;

    /**
     * Basic constructor.
     *
     * @param module the module to edit, if any
     * @param ctx the parent context
     * @param callback the notification callback
     */
    public ReadingPlanEditor(ReadingPlanModule module, Context ctx, ModelListener callback) {
        original = module;
        this.context = ctx;
        this.callback = callback;
        readings = new ArrayList<String>();
        selectedVersion = null;
        bookChoices = new ArrayList<String>();
        modified = (original == null);
    }

    /*
     * Truncates or extends the list of readings to match the reading spinner.
     */
    final void trimReadings() {
        // Spinner position 0 means one reading. For example, position 2 gives num 3: with five
        // readings, index 3 is removed twice to leave three, and with one reading, two dividers
        // are appended to reach three.
        int num = readingSpinner.getSelectedItemPosition() + 1;
        if (readings.size() > num) {
            for (int k = readings.size(); k > num; --k) {
                // Removing at index num on each pass drops the tail one entry at a time, because
                // later entries shift down.
                readings.remove(num);
            }
        }else if (readings.size() < num) {
            for (int k = readings.size(); k < num; ++k) {
                readings.add(context.getString(R.string.rp_plan_divider));
            }
        }
    }

    /*
     * Reloads the book list for the current version.
     */
    final void loadBooks() {
        // Any failure is logged and leaves the list as far as it was filled; a null module leaves
        // only the divider.
        try {
            bookChoices.clear();
            // The divider comes first in the list, followed by titles, section names and then the
            // name of each book in order.
            bookChoices.add(context.getString(R.string.rp_plan_divider));
            BookFactory factory = BookFactory.getInstance();
            // Looks up the selected version by id and kind, so selectedVersion must not be null
            // here.
            BaseBook module = factory.getBookOfType(selectedVersion.getId(),
                            selectedVersion.getKind());
            bookChoices.addAll(Arrays.asList(module != null ? module.getTitles() : new String[0]));
            bookChoices.addAll(Arrays.asList(module != null ? module.getSectionNames() : new String[0]));
            if (module != null) {
                int count = module.getDivisionCount();
                // Both loops run from one through each count inclusive, so book names are added
                // division by division.
                for (int b = 1; b <= count; ++b) {
                    int vc = module.getBookCount(b);
                    for (int c = 1; c <= vc; ++c) {
                        bookChoices.add(module.getBookName(b, c));
                    }
                }
            }
        }catch (Exception ex) {
            Log.e("ReadingPlanEditor", "Unable to change book", ex);
        }
    }

    /**
     *
     * @see com.obtevio.cadrebible.util.RequestCallback#onStart()
     */
    @Override
    public void onStart() {
        // No need to prepare UI
    }

    /**
     *
     * @see com.obtevio.cadrebible.util.RequestCallback#onProgress(float)
     */
    @Override
    public void onProgress(final float progress) {
        // Each report posts a ProgressUpdater, which sets the bar and advances dayCount.
        handler.post(new ProgressUpdater(this, progress));
    }

    /**
     *
     * @see com.obtevio.cadrebible.util.RequestCallback#onError(java.lang.Exception)
     */
    @Override
    public void onError(Exception ex) {
        // The exception itself is not used; the posted dialog only offers to retry or cancel.
        handler.post(new ShowErrorDialog(this));
    }

    /**
     *
     * @see com.obtevio.cadrebible.util.RequestCallback#onComplete()
     */
    @Override
    public void onComplete() {
        // do nothing
    }

    /**
     *
     * @see com.obtevio.cadrebible.util.RequestCallback#onCancel()
     */
    @Override
    public void onCancel() {
        // SaveClickListener also calls this directly after a metadata-only update, so here it ends
        // a save by hiding the progress views and showing the saved message.
        handler.post(new ShowSavedToast(this));
    }

    /**
     *
     * @see com.obtevio.cadrebible.PanelProvider#getPrimaryViews()
     */
    @Override
    public View[] getPrimaryViews() {
        // The theme name comes from preferences, with the bundled setting as the default, and the
        // theme's definition string is read from the Themes_ key for that name and parsed into a
        // map.
        SharedPreferences prefs = Utils.getPreferences();
        String theme = prefs.getString("MainSelectedTheme",
            Utils.getStringSetting("MainSelectedTheme"));
        Map<String, Object> theme_definition = Utils.getSettings(prefs.getString(
            new StringBuilder("Themes_").append(theme).toString(),
            Utils.getStringSetting(new StringBuilder("Themes_")
                .append(theme).toString())));
        int tint = Utils.parseColour(theme_definition, "ToolbarTint");
        float[] hsl = new float[3];
        // colorToHSV fills hue, saturation and value, so hsl[2] is the brightness from 0 to 1;
        // below 0.5 the tint counts as dark and the dark icons are used.
        Color.colorToHSV(tint, hsl);
        ImageButton saveButton = new ImageButton(context);
        // The same params object, wrapping the width and filling the height, is shared by both
        // buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        saveButton.setLayoutParams(params);
        if (hsl[2] < 0.5f) {
            saveButton.setImageResource(R.drawable.ic_save_dk);
        }else {
            saveButton.setImageResource(R.drawable.ic_save_lt);
        }
        saveButton.setBackgroundResource(R.drawable.toolbar_button);
        saveButton.setOnClickListener(new SaveClickListener(this));
        ImageButton deleteButton = new ImageButton(context);
        deleteButton.setLayoutParams(params);
        if (hsl[2] < 0.5f) {
            deleteButton.setImageResource(R.drawable.ic_delete_dk);
        }else {
            deleteButton.setImageResource(R.drawable.ic_delete_lt);
        }
        deleteButton.setBackgroundResource(R.drawable.toolbar_button);
        // A new plan has nothing to delete, since ConfirmDeleteListener needs original, so the
        // button is disabled and drawn at 127 of 255 alpha, about half opacity.
        if (original == null) {
            deleteButton.setEnabled(false);
            deleteButton.setAlpha(127);
        }
        deleteButton.setOnClickListener(new DeleteClickListener(this));
        return new View[] {
            saveButton, deleteButton
        };
    }

    /**
     *
     * @see com.obtevio.cadrebible.PanelProvider#getSecondaryViews()
     */
    @Override
    public View[] getSecondaryViews() {
        // This screen has no secondary elements.
        return null;
    }

    /**
     *
     * @see com.obtevio.cadrebible.PanelProvider#getTertiaryViews()
     */
    @Override
    public View[] getTertiaryViews() {
        // Picks the back icon from the toolbar tint in the same way as getPrimaryViews.
        SharedPreferences prefs = Utils.getPreferences();
        String theme = prefs.getString("MainSelectedTheme",
            Utils.getStringSetting("MainSelectedTheme"));
        Map<String, Object> theme_definition = Utils.getSettings(prefs.getString(
            new StringBuilder("Themes_").append(theme).toString(),
            Utils.getStringSetting(new StringBuilder("Themes_")
                .append(theme).toString())));
        int tint = Utils.parseColour(theme_definition, "ToolbarTint");
        float[] hsl = new float[3];
        Color.colorToHSV(tint, hsl);
        ImageButton cancelButton = new ImageButton(context);
        // Unlike the primary buttons, the back button fills the width as well as the height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        cancelButton.setLayoutParams(params);
        if (hsl[2] < 0.5f) {
            cancelButton.setImageResource(R.drawable.ic_back_dk);
        }else {
            cancelButton.setImageResource(R.drawable.ic_back_lt);
        }
        cancelButton.setBackgroundResource(R.drawable.toolbar_button);
        // Going back only asks the callback to refresh; nothing is saved.
        cancelButton.setOnClickListener(new CancelClickListener(this));
        return new View[] {
            cancelButton
        };
    }

    /**
     *
     * @see com.obtevio.cadrebible.PanelProvider#getMainView()
     */
    @Override
    public View getMainView() {
        SharedPreferences prefs = Utils.getPreferences();
        String theme = prefs.getString("MainSelectedTheme",
            Utils.getStringSetting("MainSelectedTheme"));
        Map<String, Object> theme_definition = Utils.getSettings(prefs.getString(
            new StringBuilder("Themes_").append(theme).toString(),
            Utils.getStringSetting(new StringBuilder("Themes_")
                .append(theme).toString())));
        // Labels take the theme's TextColour entry.
        int tx = Utils.parseColour(theme_definition, "TextColour");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.rp_plan_editor, null);
        ((TextView) layout.findViewById(R.id.rpPlanTitleLabel)).setTextColor(tx);
        ((TextView) layout.findViewById(R.id.rpPlanLengthLabel)).setTextColor(tx);
        ((TextView) layout.findViewById(R.id.rpPlanReadingsHeader)).setTextColor(tx);
        titleField = (EditText) layout.findViewById(R.id.rpPlanTitleTextField);
        durationSpinner = (Spinner) layout.findViewById(R.id.rpPlanDurationSpinner);
        // Spinner positions are zero-based while values start at one: position k stands for k + 1,
        // so a stored duration of 12 is selected at position 11.
        NumberAdapter adapter = new NumberAdapter(this, 99);
        durationSpinner.setAdapter(adapter);
        Spinner durationUnitSpinner = (Spinner) layout.findViewById(R.id.rpPlanDurationUnitSpinner);
        readingSpinner = (Spinner) layout.findViewById(R.id.rpPlanReadingsSpinner);
        // The readings spinner uses the same offset, so position 2 means three readings.
        adapter = new NumberAdapter(this, 9);
        readingSpinner.setAdapter(adapter);
        Spinner readingVersionSpinner = (Spinner) layout.findViewById(R.id.rpPlanReadingVersionSpinner);
        Spinner bookSectionSpinner = (Spinner) layout.findViewById(R.id.rpPlanBookSectionSpinner);
        bookSpinner = (Spinner) layout.findViewById(R.id.rpPlanBookSpinner);
        Spinner chapterSpinner = (Spinner) layout.findViewById(R.id.rpPlanChapterSpinner);
        progressBar = (ProgressBar) layout.findViewById(R.id.rpPlanProgressBar);
        formLayout = (LinearLayout) layout.findViewById(R.id.rpPlanFormLayout);
        // Both layouts keep the screen on while shown, which includes the time the plan is being
        // generated.
        formLayout.setKeepScreenOn(true);
        progressLayout = (LinearLayout) layout.findViewById(R.id.rpPlanProgressLayout);
        progressLayout.setKeepScreenOn(true);
        ((TextView) layout.findViewById(R.id.rpPlanSavingLabel)).setTextColor(tx);
        dayLabel = (TextView) layout.findViewById(R.id.rpPlanDayLabel);
        dayLabel.setTextColor(tx);
        // A new plan starts with one divider reading, the first duration unit and the standard
        // chronology order.
        if (original == null) {
            durationSpinner.setSelection(0);
            readingSpinner.setSelection(0);
            readings.add(context.getString(R.string.rp_plan_divider));
            durationUnit = 0;
            file = new StandardOrder().getName();
        }else {
            // An existing plan is read back from its stored properties; the readings property is a
            // comma-separated list, and the readings spinner is set to its count minus one.
            titleField.setText(original.normalizeName("Title"));
            durationSpinner.setSelection(Integer.parseInt(original.normalizeName("ReadingPlanDuration")) - 1);
            durationUnit = Integer.parseInt(original.normalizeName("ReadingPlanDurationUnit"));
            durationUnitSpinner.setSelection(durationUnit);
            readings.addAll(Arrays.asList(original.normalizeName("ReadingPlanReadings").split(",")));
            readingSpinner.setSelection(readings.size() - 1);
        }
        // The listeners are attached only after the spinners carry their initial selections.
        durationUnitSpinner.setOnItemSelectedListener(new DurationSelectedListener(this));
        readingSpinner.setOnItemSelectedListener(new BookSelectedListener(this));
        readingVersionSpinner.setAdapter(new BibleSourceAdapter(this));
        if (original == null) {
            readingVersionSpinner.setSelection(0);
            // For a new plan the first version is the default, and loadBooks runs only after
            // selectedVersion is set.
            selectedVersion = (Book) readingVersionSpinner.getAdapter().getItem(0);
            loadBooks();
        }else {
            // The stored File property is looked up in the catalogue and matched to a spinner
            // entry by title; the selected item then becomes the version.
            Book book = BookCatalogue.getInstance().getBook(original.normalizeName("File"));
            readingVersionSpinner.setSelection(((BibleSourceAdapter) readingVersionSpinner
                .getAdapter()).indexOfName(book.getTitle()));
            selectedVersion = (Book) readingVersionSpinner.getSelectedItem();
            loadBooks();
        }
        readingVersionSpinner.setOnItemSelectedListener(new TitleSelectionListener(this));
        bookSectionSpinner.setAdapter(new ModuleNameAdapter(this));
        bookSectionSpinner.setOnItemSelectedListener(new TextSelectionListener(this));
        bookSpinner.setAdapter(new NumberLabelAdapter(this));
        bookSpinner.setOnItemSelectedListener(new SpinnerSyncListener(this, chapterSpinner));
        chapterSpinner.setAdapter(new StringListAdapter(this));
        chapterSpinner.setOnItemSelectedListener(new ListUpdateListener(this));
        return layout;
    }

}
