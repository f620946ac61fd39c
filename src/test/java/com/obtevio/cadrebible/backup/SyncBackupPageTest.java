/*
 * Exercises the sync and backup settings page through its preferences. Each test stores personal
 * data, runs one action from the page, changes the data, and checks what comes back. Local backup
 * and restore finish within the page. The Drive and Evernote actions go on after backToMain
 * returns to the main window, and pumpUntil waits for their background work. answer turns one
 * callback-style Evernote client call into a blocking result, so the test can act as a second
 * device.
 */
package com.obtevio.cadrebible.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.obtevio.cadrebible.SettingsPageTestCase;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Bookmark;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Tag;
import com.obtevio.cadrebible.util.Utils;
import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The sync and backup settings page: local backup, Google Drive and Evernote. */
@RunWith(RobolectricTestRunner.class)
public class SyncBackupPageTest extends SettingsPageTestCase {

	/**
	 * Starts from the current passage of the kjv Bible, sets division and book to 1, and sets the
	 * given chapter and verse.
	 */
	private Passage verse(int chapter, int verse) {
		Passage passage = BookFactory.getInstance().getBookOfType("kjv", "Bible").getCurrentPassage().copy();
		passage.setDivision(1);
		passage.setBook(1);
		passage.setChapter(chapter);
		passage.setVerse(verse);
		return passage;
	}

	/** A note of the sample Bible's Genesis, not yet stored. */
	private MarginNote note(String title, int chapter, int verse) {
		MarginNote note = new MarginNote();
		note.setName(title);
		note.setDescription("Morning reading");
		note.setDate(new Date());
		note.setVerses(new Passage[] {verse(chapter, verse)});
		return note;
	}

	/** Makes one call of another device's Evernote client and waits for its answer. */
	@SuppressWarnings("unchecked")
	private <T> T answer(Consumer<OnClientCallback<T>> call) throws Exception {
		// A one-element array lets the anonymous callback hand its result to the waiting code.
		Object[] answer = new Object[1];
		call.accept(new OnClientCallback<T>() {
			public void onSuccess(T data) {
				answer[0] = data;
			}

			public void onException(Exception exception) {
				// An exception ends the wait the same way and is returned in place of data.
				answer[0] = exception;
			}
		});
		// If no answer arrives within 5 seconds, null is returned.
		pumpUntil(() -> answer[0] != null, 5000);
		return (T) answer[0];
	}

	@Test
	public void localBackupBringsBackAChangedBookmark() throws Exception {
		Bookmark bookmark = new Bookmark();
		bookmark.setReference(verse(1, 3));
		bookmark.setDate(new Date());
		PersonalDataStore.getInstance().insertBookmark(bookmark);
		PreferenceFragment page = openPage("syncbackup");
		// LocalBackup saves the bookmark. Once it is deleted, LocalRestore has to bring the saved
		// one back.
		tap(page, "LocalBackup");

		PersonalDataStore.getInstance().deleteBookmark(bookmark);
		tap(page, "LocalRestore");

		Bookmark[] restored = PersonalDataStore.getInstance().getAllBookmarks();
		assertEquals(1, restored.length);
		// Verse 3 confirms that the restored bookmark is the one that was saved.
		assertEquals(3, restored[0].getReference().getVerse());
	}

	@Test
	public void driveBackupThenRestoreBringsBackADeletedNote() throws Exception {
		// The local server answers the Drive calls; server.drive() is read below for the uploaded
		// titles.
		startServer(new File("stubs/server"));
		// Adds one Google account to the device, for the account picker to offer.
		shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
		MarginNote note = note("Kept on Drive", 1, 2);
		PersonalDataStore.getInstance().insertMarginNote(note);

		// With no account stored, backing up asks for one first.
		PreferenceFragment page = openPage("syncbackup");
		tap(page, "GoogleDriveBackup");
		ShadowActivity settings = shadowOf(page.getActivity());
		// The page starts the account picker for a result; the reply names the added account, as
		// if the user had picked it.
		ShadowActivity.IntentForResult picker = settings.getNextStartedActivityForResult();
		settings.receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@example.com"));
		// The dialog shown at this point is remembered so that the Drive offer is not confused
		// with it.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		backToMain();
		// The reader offers to turn Drive sync on while the backup runs.
		String offer = app.getString(R.string.pref_drive_enabled_summary);
		// The offer is found among the shown dialogs by its message, skipping the notice. It is
		// looked up only after the upload, by which time it has been shown.
		Supplier<AlertDialog> driveOffer = () -> ShadowDialog.getShownDialogs().stream()
				.filter(d -> d != notice && d instanceof AlertDialog && offer.contentEquals(shadowOf((AlertDialog) d).getMessage()))
				.map(d -> (AlertDialog) d).findFirst().orElse(null);
		// A GoogleDriveLastSync above 0 marks a finished backup; up to 60 seconds are allowed.
		boolean synced = pumpUntil(() -> Utils.getPreferences().getLong("GoogleDriveLastSync", 0) > 0, 60000);
		// A failed backup shows its error in a dialog.
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), synced);
		// The upload carries the name of the personal data file.
		assertTrue(Arrays.asList(server.drive().titles()).contains("PersonalData.cdb"));
		// The offer is answered once the upload is done; its answer runs on the main looper.
		driveOffer.get().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump(200);
		assertTrue(Utils.getPreferences().getBoolean("GoogleDriveEnabled", false));

		PersonalDataStore.getInstance().deleteMarginNote(note);
		// The restore runs from a newly opened page, and its result is waited for back in the main
		// window.
		tap(openPage("syncbackup"), "GoogleDriveRestore");
		backToMain();
		// One margin note means the deleted note came back from the Drive copy.
		assertTrue(pumpUntil(() -> PersonalDataStore.getInstance().getMarginNotes().length == 1, 60000));
		assertEquals("Kept on Drive", PersonalDataStore.getInstance().getMarginNotes()[0].getName());
	}

	@Test
	public void evernoteSyncSendsLocalNotesAndBringsInOtherDevicesNotes() throws Exception {
		// The account was linked before (the stand-in session logs in at once).
		EvernoteSession session = EvernoteSession.getInstance(app, "cadrebible", "unset", EvernoteSession.EvernoteService.PRODUCTION);
		// Links the session before the first sync, as an account linked earlier would be.
		session.authenticate(app);
		PersonalDataStore.getInstance().insertMarginNote(note("Written here", 1, 3));
		Tag walls = new Tag();
		walls.setName("Walls");
		PersonalDataStore.getInstance().insertTag(walls);
		tap(openPage("syncbackup"), "EvernoteSyncNow");
		backToMain();
		// An EvernoteLastUpdateCount above 0 shows that the first sync finished and stored the
		// account's update count.
		assertTrue(pumpUntil(() -> Utils.getPreferences().getInt("EvernoteLastUpdateCount", 0) > 0, 10000));

		// A second note store client from the same session plays the other device, reading and
		// changing the account directly.
		AsyncNoteStoreClient tablet = session.getClientFactory().createNoteStoreClient();
		SyncChunkFilter filter = new SyncChunkFilter();
		filter.setIncludeNotes(true);
		filter.setIncludeTags(true);
		// Requests everything from update count 0, up to 100 entries, with notes and tags
		// included: this returns the note and the tag that the first sync sent.
		SyncChunk chunk = answer(callback -> tablet.getFilteredSyncChunk(0, 100, filter, callback));
		assertEquals("Written here", chunk.getNotes().get(0).getTitle());
		// The tablet renames the tag that was sent.
		com.evernote.edam.type.Tag renamed = chunk.getTags().get(0);
		renamed.setName("Walls and gates");
		// The explicit type argument gives answer its T, since the lambda alone does not fix it
		// here.
		this.<Integer>answer(callback -> tablet.updateTag(renamed, callback));
		List<Notebook> notebooks = answer(callback -> tablet.listNotebooks(callback));
		Note sent = new Note();
		sent.setTitle("From the tablet");
		// The note goes into the first notebook the account lists.
		sent.setNotebookGuid(notebooks.get(0).getGuid());
		// The content is ENML; its escaped ampersand checks that the sync unescapes entities.
		sent.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><en-note>Evening reading &amp; prayer</en-note>");
		this.<Note>answer(callback -> tablet.createNote(sent, callback));

		tap(openPage("syncbackup"), "EvernoteSyncNow");
		backToMain();
		// Two notes means the one written here plus the tablet's, with nothing duplicated.
		assertTrue(pumpUntil(() -> PersonalDataStore.getInstance().getMarginNotes().length == 2, 10000));
		// The '&' that the note's ENML holds as &amp; comes back as '&'.
		assertEquals("Evening reading & prayer", Arrays.stream(PersonalDataStore.getInstance().getMarginNotes())
				.filter(n -> "From the tablet".equals(n.getName())).findFirst().get().getDescription());
		// A single tag with the new name shows that the rename replaced the local tag rather than
		// adding a second one.
		assertEquals("[Walls and gates]", Arrays.toString(Arrays.stream(PersonalDataStore.getInstance().getAllTags())
				.map(Tag::getName).toArray()));
	}
}
