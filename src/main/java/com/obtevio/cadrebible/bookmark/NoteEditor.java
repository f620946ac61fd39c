/*
 * Builds and drives the panel for editing a margin note. The constructor resolves which note to
 * edit and its starting category, getMainView inflates the form and wires the listener classes,
 * and the toolbar methods supply save, delete, mode and refresh buttons. Listeners and runnables
 * reach back through the package fields view, note, context, category and browsers, so view must
 * be set by getMainView before any of them runs. saveNote moves the note between two stored forms:
 * a hidden working copy that points at its original through source and position, and the original
 * itself. Listeners post UI work to the shared static handler.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.browser.ItemActionListener;
import com.obtevio.cadrebible.util.Utils;
import com.obtevio.cadrebible.widget.MultiChoiceSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NoteEditor implements CategoryDialogListener, PanelProvider {
	
	/**
	 * The inflated form; it stays null until getMainView runs, and every findViewById in this
	 * class and its listeners depends on it.
	 */
	View view;
	private final PanelMode startMode;	
	/**
	 * The note being edited; it is null only when a hidden note's source UUID finds no stored
	 * note.
	 */
	final MarginNote note;
	boolean enabled;
	boolean saving;
	PanelMode currentMode;
	final Context context;
	/**
	 * Theme text colour read once at construction and used for the labels; the name and
	 * description fields use a fresh value read in getMainView.
	 */
	private final int textColour;
	Category category;
	final ItemActionListener[] browsers;
	boolean flagged;
	/**
	 * Created in the static initializer, so it is bound to the Looper of the thread that first
	 * loads this class, and posted runnables run on that thread.
	 */
	static final Handler handler;
	
	static {
		handler = new Handler();
	}
	
	public NoteEditor(Context c, MarginNote n, ItemActionListener[] l, PanelMode startMode) {
		this.enabled = true;
		this.saving = false;
		this.currentMode = PanelMode.NOTE;
		this.flagged = false;
		context = c;
		browsers = l;
		// A hidden note is a working copy, so the stored original is loaded by the copy's source
		// UUID and given the copy's name, description, tags and verses.
		if (n != null && n.getHidden()) {
			note = PersonalDataStore.getInstance().getMarginNoteByUuid(n.getSource());
			if (note != null) {
				note.setName(n.getName());
				note.setDescription(n.getDescription());
				note.setNotes(n.getNotes());
				note.setVerses(n.getVerses());
			}
		} else if (n == null) {
			// A new note gets the current date and an empty verse array; setupVerseSpinner and
			// VerseSelectDialogRunnable read the verse array's length with no null check.
			note = new com.obtevio.cadrebible.bookmark.MarginNote();
			note.setDate(new Date());
			note.setVerses(new Passage[]{});
		} else {
			note = n;
		}
		// A stored note with a summary UUID takes the category attached to it; for a hidden input
		// the copy's summary is used instead of the original's.
		if (note != null && note.getSummary() != null && note.getId() > 0) {
			if (n.getHidden()) {
				category = PersonalDataStore.getInstance().getCategoryForAttachment(n.getSummary(), "MarginNote");
			} else {
				category = PersonalDataStore.getInstance().getCategoryForAttachment(note.getSummary(), "MarginNote");
			}
		} else if (note != null && note.getId() > 0) {
			category = null;
		} else {
			// A new note takes the default category from preferences by name; the loop stops at
			// the first match, and an empty default leaves the category null.
			category = null;
			SharedPreferences prefs = Utils.getPreferences();
			String defaultCategory = prefs.getString("DefaultNoteCategory", Utils.getStringSetting("DefaultNoteCategory"));
			if (!"".equals(defaultCategory)) {
				Category[] allCategories = PersonalDataStore.getInstance().getAllCategories();
				for (int i = 0; (allCategories != null && i < allCategories.length && category == null); i++) {
					if (allCategories[i].getName().equals(defaultCategory)) {
						category = allCategories[i];
					}
				}
			}	
		}
		SharedPreferences prefs = Utils.getPreferences();
		String defaultTheme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> settings = Utils.getSettings(prefs.getString("Themes_" + defaultTheme, Utils.getStringSetting("Themes_" + defaultTheme)));
		// Theme settings come from the preference "Themes_" plus the selected theme name, and each
		// preference falls back to the app setting with the same key.
		textColour = Utils.parseColour(settings, "TextColour");
		this.startMode = startMode;
	}
	
	/**
	 * Save the note. With {@code permanent} set, the note is stored as a hidden copy
	 * that points back to the original; otherwise any hidden copy is folded back into the original.
	 */
	void saveNote(boolean permanent) {
		// Turning an original (position 0) into a working copy: any earlier draft keyed by its
		// summary is deleted, the original's UUID goes into source and its id into position, and
		// id -1 sends it down the insert path. An original with id 12 becomes a copy with position
		// 12 and id -1.
		if (permanent && note != null && note.getPosition() == 0) {
			if (note.getSummary() != null) {
				MarginNote prevDraft = PersonalDataStore.getInstance().getMarginNoteByDraftUuid(note.getSummary());
				if (prevDraft != null) {
					PersonalDataStore.getInstance().deleteMarginNote(prevDraft);
				}
			}
			note.setSource(note.getSummary());
			note.setPosition(note.getId());
			note.setId(-1);
		}
		com.obtevio.cadrebible.bookmark.MarginNote oldNote = null;
		// Folding back: a copy or a hidden note becomes its original again, taking its id from
		// position and its summary from source. The copy's own id and summary are kept in oldNote
		// so that record can be deleted after the original is saved; a copy with id 30 and
		// position 12 becomes id 12, and oldNote gets id 30.
		if (!permanent && note != null && (note.getPosition() != 0 || note.getHidden())) {
			oldNote = new com.obtevio.cadrebible.bookmark.MarginNote();
			oldNote.setId(note.getId());
			oldNote.setSummary(note.getSummary());
			note.setId(note.getPosition());
			note.setSummary(note.getSource());
			note.setPosition(0);
			note.setSource("");
		}
		// Reads the name and description currently typed in the form, so view must already be
		// inflated.
		EditText name = (EditText) view.findViewById(R.id.noteEditor_name);
		note.setName(name.getText().toString());
		EditText description = (EditText) view.findViewById(R.id.noteEditor_description);
		note.setDescription(description.getText().toString());
		// The hidden flag records which of the two forms is being stored.
		note.setHidden(permanent);
		// A positive id updates the existing row; otherwise the note is inserted, after any draft
		// with the same summary is deleted when the save is not permanent.
		if (note.getId() > 0) {
			PersonalDataStore.getInstance().updateMarginNote(note);
		} else {
			if (!permanent && note.getSummary() != null) {
				MarginNote prevDraft = PersonalDataStore.getInstance().getMarginNoteByDraftUuid(note.getSummary());
				if (prevDraft != null) {
					PersonalDataStore.getInstance().deleteMarginNote(prevDraft);
				}
			}
			PersonalDataStore.getInstance().insertMarginNote(note);
		}
		if (category != null && category.getDescription() != null) {
			PersonalDataStore.getInstance().setCategoryAttachment(note.getSummary(), "MarginNote", category);
		}
		// Tag attachments are replaced as a whole: all are removed, then each current tag is added
		// again, so a tag taken off the note leaves no attachment behind.
		PersonalDataStore.getInstance().deleteTagAttachment(note.getSummary(), "MarginNote");
		if (note.getNotes() != null) {
			for (Tag tag : note.getNotes()) {
				PersonalDataStore.getInstance().addTagAttachment(tag, note.getSummary(), "MarginNote");
			}
		}
		// The copy is deleted only after the original and its attachments have been written.
		if (oldNote != null) {
			PersonalDataStore.getInstance().deleteMarginNote(oldNote);
		}
		// Only permanent saves tell the browsers to clear their notes.
		if (permanent && browsers != null) {
			for (final ItemActionListener b : browsers) {
				b.onNotesCleared();
			}
		}
	}
	
	final void setupVerseSpinner() {
		MultiChoiceSpinner verses = (MultiChoiceSpinner) view.findViewById(R.id.noteEditor_verseSpinner);
		Button addNewVerse = (Button) view.findViewById(R.id.noteEditor_addNewVerse);
		Passage[] allVerses = note.getVerses();
		// Every existing verse starts ticked; with no verses the spinner is hidden and the
		// add-verse button, which only shows a toast, takes its place.
		if (allVerses.length > 0) {
			verses.setVisibility(View.VISIBLE);
			addNewVerse.setVisibility(View.GONE);
			String[] items = new String[allVerses.length];
			boolean[] selected = new boolean[allVerses.length];
			for (int m = 0; m < allVerses.length; m++) {
				items[m] = allVerses[m].toString();
				selected[m] = true;
			}
			verses.setItems(items, selected, new ItemSelectionListener(this));
		} else {
			verses.setVisibility(View.GONE);
			addNewVerse.setVisibility(View.VISIBLE);
			addNewVerse.setOnClickListener(new NoVersesClickListener(this));
		}
	}
	
	final void setupMarginNoteSpinner() {
		MultiChoiceSpinner marginNotes = (MultiChoiceSpinner) view.findViewById(R.id.noteEditor_marginNotes);
		Tag[] notes = PersonalDataStore.getInstance().getAllTags();
		Tag[] notesForDetail = note.getNotes();
		// Ticks each stored tag that the note carries, matched with indexOf and equals; all tags
		// [A, B, C] with note tags [B] give [false, true, false]. A null tag array counts as no
		// tags.
		List<Tag> notesSelected = Arrays.asList(notesForDetail != null ? notesForDetail : new Tag[]{});
		ArrayList<String> items = new ArrayList<String>();
		boolean[] selectedNotes = new boolean[notes.length];
		for (int m = 0; m < notes.length; m++) {
			items.add(notes[m].getName());
			selectedNotes[m] = (notesSelected.indexOf(notes[m]) >= 0) ? true : false;
		}			
		marginNotes.setItems(items.toArray(new String[]{}), selectedNotes, new NoteTagSelectionListener(this));
	}
	
	final void updateViewMode() {
		handler.post(new ViewModeRunnable(this));
	}

	@Override
	public void onCategorySaved(Category savedCategory) {
		category = savedCategory;
		
		//Update the category spinner
		final Spinner categories = (Spinner) view.findViewById(R.id.noteEditor_selectCategory);
		CategoryAdapter categoryAdapter = new CategoryAdapter(context, true);
		categories.setAdapter(categoryAdapter);
		// The adapter is rebuilt so a newly created category is in the list before it is selected.
		categories.setSelection(categoryAdapter.getPosition(category));
	}

	@Override
	public View[] getPrimaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
		String defaultTheme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> settings = Utils.getSettings(prefs.getString("Themes_" + defaultTheme, Utils.getStringSetting("Themes_" + defaultTheme)));
		int toolbarTint = Utils.parseColour(settings, "ToolbarTint");
		float[] hsvVals = new float[3];
		Color.colorToHSV(toolbarTint, hsvVals);
		ImageButton saveButton = new ImageButton(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		saveButton.setLayoutParams(params);
		// The third HSV value is brightness: below 0.5 the tint counts as dark and the plain icons
		// are used, otherwise the _dark variants.
		if (hsvVals[2] < 0.5f) {
			saveButton.setImageResource(R.drawable.enhanced_item_saveable);
		} else {
			saveButton.setImageResource(R.drawable.enhanced_item_saveable_dark);
		}
		saveButton.setBackgroundResource(R.drawable.ic_menu);
		saveButton.setOnClickListener(new NoteSaveClickListener(this));
		
		ImageButton deleteButton = new ImageButton(context);
		deleteButton.setLayoutParams(params);
		if (hsvVals[2] < 0.5f) {
			deleteButton.setImageResource(R.drawable.enhanced_item_delete);
		} else {
			deleteButton.setImageResource(R.drawable.enhanced_item_delete_dark);
		}
		deleteButton.setBackgroundResource(R.drawable.ic_menu);
		deleteButton.setOnClickListener(new NoteEditorDeleteClickListener(this));
		// A note with no name gets no delete button.
		if (note.getName() == null || "".equals(note.getName())) {
			deleteButton.setVisibility(View.GONE);
		}
		
		ImageButton modeButton = new ImageButton(context);
		modeButton.setLayoutParams(params);
		
		// The mode button's icon follows startMode, not the current mode.
		if (startMode == PanelMode.NOTE) {
			if (hsvVals[2] < 0.5f) {
				modeButton.setImageResource(R.drawable.enhanced_editor);
			} else {
				modeButton.setImageResource(R.drawable.enhanced_editor_dark);
			}
		} else {
			if (hsvVals[2] < 0.5f) {
				modeButton.setImageResource(R.drawable.search);
			} else {
				modeButton.setImageResource(R.drawable.search_dark);
			}
		}
		
		modeButton.setBackgroundResource(R.drawable.ic_menu);
		modeButton.setOnClickListener(new ModeToggleListener(this, hsvVals, modeButton));
		
		return new View[] {saveButton, deleteButton, modeButton};
	}

	@Override
	public void onCategoryDeleted(Category deletedCategory) {
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public View[] getSecondaryViews() {
		return null;
	}

	@Override
	public View[] getTertiaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
		String defaultTheme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> settings = Utils.getSettings(prefs.getString("Themes_" + defaultTheme, Utils.getStringSetting("Themes_" + defaultTheme)));
		int toolbarTint = Utils.parseColour(settings, "ToolbarTint");
		float[] hsvVals = new float[3];
		Color.colorToHSV(toolbarTint, hsvVals);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// The browse toggle is shown only when the first browser reports its notes as visible;
		// without it only the refresh button is returned.
		boolean hasIcon = (browsers != null && browsers.length > 0 && browsers[0].isNotesVisible());
		final ImageButton iconButton = new ImageButton(context);
		if (hasIcon) {
			iconButton.setLayoutParams(params);
			if (hsvVals[2] < 0.5f) {
				iconButton.setImageResource(R.drawable.browse_dark);
			} else {
				iconButton.setImageResource(R.drawable.browse);
			}
			iconButton.setBackgroundResource(R.drawable.ic_menu);
			iconButton.setOnClickListener(new IconToggleListener(this, hsvVals, iconButton));
		}
		
		ImageButton showAllButton = new ImageButton(context);
		showAllButton.setLayoutParams(params);
		if (hsvVals[2] < 0.5f) {
			showAllButton.setImageResource(R.drawable.enhanced_item_noop);
		} else {
			showAllButton.setImageResource(R.drawable.enhanced_item_noop_dark);
		}
		
		showAllButton.setBackgroundResource(R.drawable.ic_menu);
		showAllButton.setOnClickListener(new NoOpClickListener(this));
		
		ImageButton retryButton = new ImageButton(context);
		retryButton.setLayoutParams(params);
		if (hsvVals[2] < 0.5f) {
			retryButton.setImageResource(R.drawable.enhanced_refresh);
		} else {
			retryButton.setImageResource(R.drawable.enhanced_refresh_dark);
		}
		
		retryButton.setBackgroundResource(R.drawable.ic_menu);
		retryButton.setOnClickListener(new ResetClickListener(this));
		
		return hasIcon ? new View[] {iconButton, retryButton} : new View[] {retryButton};
	}

	@Override
	public View getMainView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This assignment must happen before any listener, runnable or saveNote call that reads
		// view.
		view = inflater.inflate(R.layout.edit_note, null);
		
		SharedPreferences prefs = Utils.getPreferences();
		String defaultTheme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> settings = Utils.getSettings(prefs.getString("Themes_" + defaultTheme, Utils.getStringSetting("Themes_" + defaultTheme)));
		final int textColour = Utils.parseColour(settings, "TextColour");
		int bgColour = Utils.parseColour(settings, "BackgroundColour");
		float[] hsvVals = new float[3];
		Color.colorToHSV(bgColour, hsvVals);
		
		view.setKeepScreenOn(true);
		
		setupVerseSpinner();
		
		CategoryAdapter categoryAdapter = new CategoryAdapter(context, true);
		final Spinner categories = (Spinner) view.findViewById(R.id.noteEditor_selectCategory);
		categories.setAdapter(categoryAdapter);
		categories.setSelection(categoryAdapter.getPosition(category));
		// An empty category list disables the spinner.
		if (categories.getAdapter().isEmpty()) {
			categories.setEnabled(false);
		}
		categories.setOnItemSelectedListener(new NoteCategorySelectListener(this));
		
		setupMarginNoteSpinner();
		
		EditText name = (EditText) view.findViewById(R.id.noteEditor_name);
		name.setText(note.getName());
		name.setTextColor(textColour);
		if (hsvVals[2] < 0.5f) {
			name.setBackgroundResource(android.R.drawable.editbox_dropdown_dark_frame);
		}
		
		EditText description = (EditText) view.findViewById(R.id.noteEditor_description);
		description.setText(note.getDescription());
		description.setTextColor(textColour);
		if (hsvVals[2] < 0.5f) {
			description.setBackgroundResource(android.R.drawable.editbox_dropdown_dark_frame);
		}
		
		TextView categoryLabel = (TextView) view.findViewById(R.id.noteEditor_noteCategoryLabel);
		categoryLabel.setTextColor(this.textColour);
		
		boolean showAll = note.getEnabled();
		
		final CheckBox showAllVerseCheckBox = (CheckBox) view.findViewById(R.id.noteEditor_showAllCB);
		showAllVerseCheckBox.setChecked(showAll);
		showAllVerseCheckBox.setTextColor(this.textColour);
		showAllVerseCheckBox.setOnCheckedChangeListener(new ShowAllToggleListener(this));
		
		TextView versesLabel = (TextView) view.findViewById(R.id.noteEditor_versesLabel);
		versesLabel.setTextColor(this.textColour);
		
		TextView marginNotesLabel = (TextView) view.findViewById(R.id.noteEditor_marginNotesLabel);
		marginNotesLabel.setTextColor(this.textColour);
		
		ImageButton addCategory = (ImageButton) view.findViewById(R.id.noteEditor_addCategory);
		addCategory.setOnClickListener(new OpenNoteDialogListener(this));
		
		ImageButton addNote = (ImageButton) view.findViewById(R.id.noteEditor_addMarginNote);
		addNote.setOnClickListener(new AddTagClickListener(this));
		
		ImageButton selectVerses = (ImageButton) view.findViewById(R.id.noteEditor_selectVerses);
		selectVerses.setOnClickListener(new VerseSelectClickListener(this));
		
		ImageButton saveNote = (ImageButton) view.findViewById(R.id.noteEditor_autoSave);
		saveNote.setOnClickListener(new NoteAutoSaveClickListener(this));
		// Opening a note that is already stored saves a hidden working copy of it at once, so
		// edits stay apart from the original until saveNote(false) folds them back. This must come
		// after the name and description fields are filled, because saveNote reads them.
		if (note.getId() > 0) {
			saveNote(true);
		}

		// AutoHideRunnable runs 5000 ms later on the shared handler.
		handler.postDelayed(new AutoHideRunnable(this), 5000	);
		// A start mode other than NOTE swaps the visible section through ViewModeRunnable, which
		// is posted to the handler, not run here.
		if (startMode != currentMode) {
			currentMode = startMode;
			updateViewMode();
		}
		
		// Browsers are told about the note only when the first one shows notes.
		boolean hasIcon = (browsers != null && browsers.length > 0 && browsers[0].isNotesVisible());
		if (hasIcon && browsers != null) {
			for (final ItemActionListener b : browsers) {
				b.onEntryChanged(note);
			}
		}
		
		return view;		
	}

	@Override
	public void onClose() {
	}
}
