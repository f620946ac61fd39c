/*
 * Writes an old-format backup that covers every table, together with the current reading plan's
 * old file, into the backup directory. It then runs the restore on the calling thread. The
 * assertions check how each old table became notes, categories, bookmarks, highlights, underlines
 * and a new reading plan module, and that the backup file is gone afterwards.
 */
package com.obtevio.cadrebible.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;

import com.obtevio.cadrebible.InstalledAppTestCase;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Bookmark;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/** Import of the old app's CSV backup file, started from the settings page. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRestoreTaskTest extends InstalledAppTestCase {

	@Test
	public void oldBackupFileIsImported() throws Exception {
		File backup = new File(BackupManager.getBackupDirectory(), "backup");
		// Field text writes commas as &comma;, and the import turns them back into commas, as the
		// description check below shows.
		Files.write(backup.toPath(), String.join("\n",
				"Notes", "1,2013-Jan-05 10:20:30,Old note,Body&comma; text,1,1,2,3,3,0,1,,2,-1", "",
				"Categories", "2,Family,Kin,-15654349", "",
				"Bookmarks", "1,2,1,1,1,1,,5", "2,-1,1,1,2,2,null,null", "3,-1,1,2,2,1,,-1", "4,-1,1,2,2,2", "",
				"Sessions", "1,2013-Feb-01 09:00:00,Study,Evening,0", "",
				"SessionReferences", "1,1,1,1,3,1", "2,1,1,1,3,2", "",
				"ReadingPlans", "",
				"VerseSelection", "5,Chosen", "",
				"VerseSelectionReferences", "1,5,1,2,1,4", "",
				"Highlights", "1,,1,1,1,0,0,-16711936", "",
				"Underlines", "1,,1,1,1,1,2", "",
				"CurrentPlan", "The Bible in a Year - Canonical", "KJV", "1/5/13 10:20 AM", "").getBytes());
		// The current plan's old file: one day whose one reading lists Genesis 1 and Matthew (book 40) 1.
		Files.write(new File(BackupManager.getBackupDirectory(), "plan1.crf").toPath(),
				new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 1, 1, 1, 40, 1, 40, 1});
		// The async task's executor is replaced with Runnable::run, so the restore's background
		// work runs inline during startRestore.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BackupManager.startRestore(context, new Handler(Looper.getMainLooper()), true, null);
		// Idling the main looper then delivers the callbacks posted to the handler, so everything
		// is stored before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
		PersonalDataStore store = PersonalDataStore.getInstance();

		MarginNote[] notes = store.getMarginNotesByReference(verse(1, 2, 3));
		assertEquals(1, notes.length);
		assertEquals("Body, text", notes[0].getDescription());
		// The backup stores the category colour as -15654349, which as a signed ARGB int is
		// 0xFF112233. Only the RGB part, 0x112233, is read back.
		assertEquals(0x112233, store.getCategoryForAttachment(notes[0].getSummary(), "MarginNote").getColour());
		// A session becomes a tagged note holding its notes' text and each of its verses.
		notes = store.getMarginNotesByReference(verse(1, 3, 1));
		assertEquals("Session: Study", notes[0].getName());
		// The session's note holds the body of its note followed by two newlines. Its verses come
		// from the two SessionReferences rows.
		assertEquals("Body, text\n\n", notes[0].getDescription());
		assertEquals("Sessions", notes[0].getNotes()[0].getName());
		Passage[] verses = notes[0].getVerses();
		assertEquals(2, verses.length);
		assertEquals(2, verses[1].getVerse());
		// A bookmark without a file is for all translations; one on a verse selection lands on the
		// selected verse, with its category.
		Bookmark[] bookmarks = store.getAllBookmarks();
		// All four Bookmarks rows are imported, including the short row and the row with null
		// columns.
		assertEquals(4, bookmarks.length);
		assertEquals(2, bookmarks[0].getReference().getVerse());
		assertTrue(bookmarks[0].isChecked());
		assertEquals(4, bookmarks[1].getReference().getVerse());
		assertEquals("Family", store.getCategoryForAttachment(bookmarks[1].getPassageKey(), "Bookmark").getName());
		// One with no selection (-1) or a short row without the column keeps its own verse.
		assertEquals(1, store.getBookmarksByReference(verse(2, 2, 1)).length);
		assertEquals(1, store.getBookmarksByReference(verse(2, 2, 2)).length);
		// Highlights and underlines are stored one-based, under their word.
		assertEquals(0x00ff00, store.getHighlights(verse(1, 1, 1)).get(1).getVerse());
		// The highlight above was saved as -16711936, which is 0xFF00FF00 signed, and is read back
		// as 0x00ff00. It is found at index 1 because words are stored one-based, and the
		// underline is found under its word in the same way.
		assertTrue(store.getUnderlines(verse(1, 1, 2)).get(3) != null);
		// Each passage of that reading becomes its own portion of the converted plan.
		ReadingPlanModule plan = (ReadingPlanModule) BookFactory.getInstance().getBookOfType("rp_The_Bible_in_a_Year_-_Canonical", "Reading Plan");
		// The module's id is rp_ followed by the CurrentPlan name with its spaces replaced by
		// underscores. Its Plan table is counted straight from the module's database.
		assertEquals(2, DatabaseUtils.queryNumEntries(plan.getDatabase(), "Plan"));
		// A finished restore deletes the source backup file.
		assertFalse(backup.exists());
	}
}
