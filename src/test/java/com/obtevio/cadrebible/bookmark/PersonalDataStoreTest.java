package com.obtevio.cadrebible.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtevio.cadrebible.InstalledAppTestCase;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Bookmarks, margin notes, highlights and underlines saved, read back and deleted the way the UI does it. */
@RunWith(RobolectricTestRunner.class)
public class PersonalDataStoreTest extends InstalledAppTestCase {

	@Test
	public void bookmarkWithTagAndCategoryIsSavedEditedAndDeleted() {
		PersonalDataStore store = PersonalDataStore.getInstance();
		Category category = new Category();
		category.setName("Family");
		category.setColour(0x3366cc);
		store.insertCategory(category);
		Tag tag = new Tag();
		tag.setName("Promise");
		store.insertTag(tag);
		// A new bookmark as SelectionActionModeCallback builds it, saved from the editor.
		Bookmark bookmark = new Bookmark();
		bookmark.setReference(verse(1, 2, 3));
		bookmark.setDate(new Date(1357380030000L));
		bookmark.setBookmarkId(-1);
		BookmarkEditor editor = new BookmarkEditor(context, new Bookmark[] {bookmark}, null);
		editor.category = category;
		bookmark.setLabels(new Tag[] {tag});
		new BookmarkSaveClickListener(editor).onClick(null);

		Bookmark[] found = store.getBookmarksByReference(verse(1, 2, 3));
		assertEquals(1, found.length);
		assertEquals("Promise", found[0].getLabels()[0].getName());
		assertEquals(0x3366cc, store.getCategoryForReference(verse(1, 2, 3)).getColour());
		assertEquals(0, store.getBookmarksByReference(verse(1, 2, 4)).length);
		assertEquals(1357380030000L, store.getAllBookmarks()[0].getDate().getTime());

		// Reopened, it takes its stored category; ticking "all translations" updates the same row.
		found[0].setChecked(true);
		new BookmarkSaveClickListener(new BookmarkEditor(context, found, null)).onClick(null);
		found = store.getBookmarksByReference(verse(1, 2, 3));
		assertEquals(1, found.length);
		assertTrue(found[0].isChecked());
		assertEquals("Family", store.getCategoryForAttachment(found[0].getPassageKey(), "Bookmark").getName());
		assertEquals("Promise", found[0].getLabels()[0].getName());
		// A bookmark for all translations stays with its kind of book: the commentary's verse has none.
		assertEquals(0, store.getBookmarksByReference(commentary(1, 2, 3)).length);

		new DeleteConfirmListener(new BookmarkDeleteClickListener(new BookmarkEditor(context, found, null))).onClick(null, 0);
		assertEquals(0, store.getBookmarksByReference(verse(1, 2, 3)).length);
		assertNull(store.getCategoryForReference(verse(1, 2, 3)));
	}

	@Test
	public void marginNoteWithVersesKeepsADraftWhileOpenAndIsDeleted() {
		PersonalDataStore store = PersonalDataStore.getInstance();
		// A new note on two selected verses, as SelectionActionModeCallback starts it.
		MarginNote note = new MarginNote();
		note.setDate(new Date());
		note.setVerses(new Passage[] {verse(1, 1, 2), verse(1, 1, 3)});
		View view = new NoteEditor(context, note, null, PanelMode.NOTE).getMainView();
		((EditText) view.findViewById(R.id.noteEditor_name)).setText("Morning");
		((EditText) view.findViewById(R.id.noteEditor_description)).setText("Light on the hills");
		((CheckBox) view.findViewById(R.id.noteEditor_showAllCB)).setChecked(true);
		view.findViewById(R.id.noteEditor_autoSave).performClick();

		MarginNote[] found = store.getMarginNotesByReference(verse(1, 1, 3));
		assertEquals(1, found.length);
		assertEquals("Morning", found[0].getName());
		assertEquals(2, found[0].getVerses().length);
		assertEquals(0, store.countDraftMarginNotes());
		// A note for all translations stays with its kind of book: the commentary's verse has none.
		assertEquals(0, store.getMarginNotesByReference(commentary(1, 1, 3)).length);

		// Opening the stored note keeps a draft copy, not listed at the verse; saving folds it back.
		view = new NoteEditor(context, found[0], null, PanelMode.NOTE).getMainView();
		assertEquals(1, store.countDraftMarginNotes());
		assertEquals(1, store.getMarginNotesByReference(verse(1, 1, 3)).length);
		// A search of the notes by a word of the body finds the note, not its draft copy too.
		assertEquals(1, store.findMarginNotes("hills").length);
		((EditText) view.findViewById(R.id.noteEditor_description)).setText("Evening");
		view.findViewById(R.id.noteEditor_autoSave).performClick();
		assertEquals(0, store.countDraftMarginNotes());
		found = store.getMarginNotesByReference(verse(1, 1, 2));
		assertEquals(1, found.length);
		assertEquals("Evening", found[0].getDescription());
		assertEquals(2, found[0].getVerses().length);

		// Deleting from an open editor removes the draft, the note and their verses.
		NoteEditor editor = new NoteEditor(context, found[0], null, PanelMode.NOTE);
		editor.getMainView();
		new ConfirmDeleteListener(new NoteEditorDeleteClickListener(editor)).onClick(null, 0);
		assertEquals(0, store.getMarginNotesByReference(verse(1, 1, 2)).length);
		assertEquals(0, store.countDraftMarginNotes());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Utils.getLibraryDirectory() + "/PersonalData.cdb", null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "ReferenceAttachment"));
		db.close();
	}

	/** The sample commentary's passage at a verse of the first division. */
	private static Passage commentary(int book, int chapter, int verse) {
		Passage passage = BookFactory.getInstance().getBook("mhcc").getCurrentPassage().copy();
		passage.setDivision(1);
		passage.setBook(book);
		passage.setChapter(chapter);
		passage.setVerse(verse);
		return passage;
	}

	@Test
	public void highlightAndUnderlineOnAVerseAreRecolouredAndRemoved() {
		PersonalDataStore store = PersonalDataStore.getInstance();
		Passage verse = verse(1, 3, 2);
		// HighlightClickListener queues a word-0 entry for an unmarked verse; the colour picker saves it.
		assertNull(store.getHighlight(verse, 0));
		Highlight highlight = new Highlight();
		highlight.setBook(verse);
		highlight.setChapter(0);
		highlight.setVerse(0xffff00);
		store.saveHighlight(highlight);
		Underline underline = new Underline();
		underline.setBook(verse);
		underline.setChapter(0);
		underline.setVerse(0x3366cc);
		store.saveUnderline(underline);
		assertEquals(0xffff00, store.getHighlights(verse(1, 3, 2)).get(0).getVerse());
		assertEquals(0x3366cc, store.getUnderlines(verse(1, 3, 2)).get(0).getVerse());
		assertEquals(0, store.getHighlights(verse(1, 3, 3)).size());

		// Picking another colour for a marked verse updates the stored entry.
		highlight = store.getHighlight(verse, 0);
		highlight.setVerse(0x00ff00);
		store.saveHighlight(highlight);
		underline = store.getUnderline(verse, 0);
		underline.setVerse(0x008080);
		store.saveUnderline(underline);
		assertEquals(0x00ff00, store.getHighlights(verse).get(0).getVerse());
		assertEquals(0x008080, store.getUnderlines(verse).get(0).getVerse());
		assertEquals(1, store.getAllHighlights().length);
		assertEquals(1, store.getAllUnderlines().length);

		// Colour 0 removes them.
		store.deleteHighlight(store.getHighlight(verse, 0));
		store.deleteUnderline(store.getUnderline(verse, 0));
		assertEquals(0, store.getHighlights(verse).size());
		assertEquals(0, store.getAllUnderlines().length);
	}
}
