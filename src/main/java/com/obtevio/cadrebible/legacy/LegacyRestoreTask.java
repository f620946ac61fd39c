/*
 * Restores a legacy comma-separated backup file into the personal data store on a background
 * thread, then renames the file. doInBackground reads the file as consecutive sections, each
 * starting with a header row and ending at an empty line or end of file: notes, categories,
 * bookmarks, sessions, session references and reading plans, then, when the next header is
 * "VerseSelection", verse selections, highlights, underlines and the current reading plan's
 * progress. Early sections record maps from backup ids to newly inserted rows in sparse arrays, so
 * later sections can attach categories, passages and bookmarks to them. All writes happen inside
 * one store transaction held under the store's lock, and an exception that escapes the per-row
 * handlers rolls the whole transaction back. When the work ends, a conflict dialog or a failure
 * dialog is posted through the handler.
 */
package com.obtevio.cadrebible.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.Bookmark;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Tag;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.util.RequestCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Takes no input parameters, publishes String progress messages that are shown as toasts, and
 * returns a Boolean that chooses which dialog is posted afterwards.
 */
class LegacyRestoreTask extends AsyncTask<Void, String, Boolean> {

    /**
     * Used here only to show the progress toasts; it is left package-visible, and the dialogs
     * posted in onPostExecute receive this task.
     */
    final Context context;

    /**
     * Used only to post the result dialogs once the background work has finished.
     */
    private final Handler handler;

    /**
     * Maps a backup session id to the MarginNote created for that session; it is filled in the
     * sessions section and read in the session references section, so those two sections must stay
     * in that order.
     */
    SparseArray<MarginNote> notes = new SparseArray<MarginNote>();
    /**
     * Maps a reading plan name to its plan file path; it is filled from the reading plans section
     * and three fixed entries, and is read when the current plan is restored.
     */
    private Map<String, String> planFiles = new HashMap<String, String>();

    /**
     * May be null, and every use checks for that; it receives onError when the restore fails and
     * onCancel when it succeeds.
     */
    private final RequestCallback listener;


    /**
     * Only stores the collaborators; no file or store access happens until the task is executed.
     */
    protected LegacyRestoreTask(Context context, Handler handler, RequestCallback listener) {

        this.context = context;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Runs on a worker thread, so it must not touch views; it reports progress only through
     * publishProgress, and its result is handed to onPostExecute on the main thread.
     */
    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Renames the pooled worker thread so that log lines and thread dumps from this restore
        // can be told apart.
        Thread.currentThread().setName("LegacyRestore");
        // Stays true unless the outer catch runs; a row that fails inside its own section handler
        // does not change it.
        Boolean success = true;
        // Maps each new note id to the session id recorded in its backup row, so the sessions
        // section can gather those notes' text.
        SparseIntArray sessionIdRows = new SparseIntArray();
        // Maps each new note id (restored notes and session notes) to its backup verse selection
        // id, so passages from the verse selection section can be appended to them.
        SparseIntArray verseSelectionIdRows = new SparseIntArray();
        // Maps each new note id to the backup category id from its Subject column; the categories
        // section scans it to attach each category to its notes.
        SparseIntArray subjectIdRows = new SparseIntArray();
        // Maps each new note id to a colour value adjusted from the backup's HighlightColour
        // column.
        SparseIntArray colourNumberRows = new SparseIntArray();
        // Maps each new bookmark id to its backup verse selection id; these bookmarks are cloned
        // once per selection passage and the originals are deleted afterwards.
        SparseIntArray bookmarkSelectionRows = new SparseIntArray();
        // Maps a backup category id to the Category inserted for it, so bookmarks and sessions
        // restored later can be attached by their Subject column.
        SparseArray<Category> categoryRows = new SparseArray<Category>();
        try
        {
            // Holding the store's lock for the whole restore keeps other store users out, and the
            // single transaction lets the commit below or the rollback in the catch apply to every
            // section at once.
            synchronized (PersonalDataStore.getInstance().getLock())
            {
                PersonalDataStore.getInstance().beginTransaction();

                // When no backup file exists, nothing is read, the empty transaction is still
                // committed and the task reports success.
                File backupFile = BackupManager.getBackupFile();
                if (backupFile.exists()) {
                    String[] elements;
                    String inputString;
                    // Parses the note and session creation dates: a numeric year, an English month
                    // abbreviation, a day and a 12-hour time with no AM/PM marker.
                    DateFormat formater = new SimpleDateFormat("yyyy-MMM-dd hh:mm:ss", Locale.ENGLISH);
                    BufferedReader backupFileReader = new BufferedReader(new FileReader(backupFile));

                    // Each section starts with one header row, which is read and discarded before
                    // its data rows.
                    backupFileReader.readLine();  // Skip the Header row

                    // Each publishProgress call becomes one toast on the main thread through
                    // onProgressUpdate.
                    publishProgress("Restoring Notes");

                    // The loop stops at end of file or at the first empty line, which is what
                    // separates one section from the next; the reader is then positioned on the
                    // next section's header.
                    while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                        // A row that throws anywhere (missing column, bad number, bad date) is
                        // skipped silently and the restore moves on to the next row.
                        try {
                            // Commas inside text fields are stored as "&comma;" and line breaks as
                            // "&cr;", which is why a plain split is enough; String.split also
                            // drops trailing empty fields, so a row whose last columns are empty
                            // yields a shorter array.
                            elements = inputString.split(",");

                            ContentValues values = new ContentValues();
                            // A complete single-line record has at least 11 columns: id, creation
                            // date, title, note, division, book, chapter, first verse, last verse,
                            // colour and session id, optionally followed by a file path, a subject
                            // and verse selection pair, and three more trailing columns.
                            if (elements.length >= 11) {
                                values.put("_ID", Long.parseLong(elements[0]));
                                values.put("DateCreated", elements[1]);
                                values.put("Title", elements[2].replaceAll("&comma;", ",").replaceAll("&cr;",
                                        System.getProperty("line.separator")));
                                values.put("Note", elements[3].replaceAll("&comma;", ",").replaceAll("&cr;",
                                        System.getProperty("line.separator")));
                                values.put("Division", Integer.parseInt(elements[4]));
                                values.put("Book", Integer.parseInt(elements[5]));
                                values.put("Chapter", Integer.parseInt(elements[6]));
                                values.put("VerseStart", Integer.parseInt(elements[7]));
                                values.put("VerseEnd", Integer.parseInt(elements[8]));
                                values.put("HighlightColour", Integer.parseInt(elements[9]));
                                values.put("SessionId", Integer.parseInt(elements[10]));
                                // With exactly 11 columns there is no file column, so File is
                                // stored as an empty string, which later sends the note to the
                                // default book.
                                if (elements.length > 11) {
                                    values.put("File", BackupManager.resolvePath(elements[11]));
                                } else {
                                    values.put("File", "");
                                }
                                // Rows without these columns get subject and verse selection 0;
                                // since the checks below keep ids of 0 or more, such notes are
                                // mapped to category 0 and selection 0.
                                if (elements.length > 12) {
                                    values.put("Subject", Integer.parseInt(elements[12]));
                                    values.put("VerseSelection", Integer.parseInt(elements[13]));
                                } else {
                                    values.put("Subject", 0);
                                    values.put("VerseSelection", 0);
                                }
                                // These three trailing columns are copied into the values only;
                                // nothing later in this method reads them.
                                if (elements.length > 14) {
                                    values.put("EvernoteGuid", elements[14]);
                                    values.put("EvernoteUpdateSeqNum", Integer.parseInt(elements[15]));
                                    values.put("EvernoteDelete", Integer.parseInt(elements[16]));
                                } else {
                                    values.put("EvernoteGuid", "");
                                    values.put("EvernoteUpdateSeqNum", 0);
                                    values.put("EvernoteDelete", 0);
                                }
                            } else {
                                // Fewer than 11 columns means the note text held real line breaks,
                                // so the record continues on the following lines; only the first
                                // four columns can come from this line.
                                values.put("_ID", Long.parseLong(elements[0]));
                                values.put("DateCreated", elements[1]);
                                values.put("Title", elements[2].replaceAll("&comma;", ",").replaceAll("&cr;",
                                        System.getProperty("line.separator")));
                                // If this line ends right after the title, there is no fourth
                                // element, indexing throws and the note starts out empty.
                                try {
                                    values.put("Note", elements[3].replaceAll("&comma;", ","));
                                } catch (Exception ex) {
                                    values.put("Note", "");
                                }
                                // Reads continuation lines until one completes the record by
                                // supplying SessionId; if the file ends first, Division is never
                                // set, the unboxed comparison below throws and the row is dropped
                                // by the catch.
                                while (values.get("SessionId") == null) {
                                    // Handling multi-line notes by checking for the presence of the , indicating record has finished
                                    if ((inputString = backupFileReader.readLine()) == null) {
                                        break;
                                    }
                                    // A line with no comma is taken to be a whole line of note
                                    // text.
                                    if (inputString.indexOf(",") < 0) {
                                        // this line still doesn't have the session Id so we must be in a multi-line Note
                                        values.put("Note", values.get("Note") + System.getProperty("line.separator") + inputString);
                                    } else {
                                        // The first field ends the note and the rest are the
                                        // columns from division on; for example "last
                                        // line,1,43,3,16,16,0,2" appends "last line" to the note
                                        // and sets division 1, book 43, chapter 3, verses 16 to
                                        // 16, colour 0 and session 2.
                                        String[] subElements = inputString.split(",");
                                        values.put("Note", values.get("Note") + System.getProperty("line.separator") + subElements[0]);
                                        values.put("Division", Integer.parseInt(subElements[1]));
                                        values.put("Book", Integer.parseInt(subElements[2]));
                                        values.put("Chapter", Integer.parseInt(subElements[3]));
                                        values.put("VerseStart", Integer.parseInt(subElements[4]));
                                        values.put("VerseEnd", Integer.parseInt(subElements[5]));
                                        values.put("HighlightColour", Integer.parseInt(subElements[6]));
                                        values.put("SessionId", Integer.parseInt(subElements[7]));
                                        // Column positions here are the full-record positions
                                        // shifted down by three, since id, date and title came
                                        // from the first line.
                                        if (subElements.length > 8) {
                                            values.put("File", BackupManager.resolvePath(subElements[8]));
                                        } else {
                                            values.put("File", "");
                                        }
                                        if (subElements.length > 9) {
                                            values.put("Subject", Integer.parseInt(subElements[9]));
                                            values.put("VerseSelection", Integer.parseInt(subElements[10]));
                                        } else {
                                            values.put("Subject", 0);
                                            values.put("VerseSelection", 0);
                                        }
                                        if (subElements.length > 11) {
                                            values.put("EvernoteGuid", subElements[11]);
                                            values.put("EvernoteUpdateSeqNum", Integer.parseInt(subElements[12]));
                                            values.put("EvernoteDelete", Integer.parseInt(subElements[13]));
                                        } else {
                                            values.put("EvernoteGuid", "");
                                            values.put("EvernoteUpdateSeqNum", 0);
                                            values.put("EvernoteDelete", 0);
                                        }
                                    }
                                }
                            }

                            // Each valid note row becomes one MarginNote whose later links are
                            // recorded by its new id in the sparse arrays.
                            MarginNote newLesson = new MarginNote();
                            newLesson.setName(values.getAsString("Title"));
                            // A date that does not match the pattern throws, so the whole row is
                            // skipped rather than stored without a date.
                            newLesson.setDate(formater.parse(values.getAsString("DateCreated")));
                            // Undoes entity escapes in the note text. Besides the "&comma;"
                            // handled above, this also replaces "&comma" and "&quot" without a
                            // trailing semicolon.
                            newLesson.setDescription(values.getAsString("Note").replace("&amp;", "&").replace("&apos;", "\'").replace("&comma", ",").replace("&quot", "\""));
                            BaseBook book = null;
                            // Division 0 marks a note with no passage; it gets an empty verse
                            // array instead of null.
                            if (values.getAsInteger("Division") == 0) {
                                Passage[] verses = new Passage[0];
                                newLesson.setVerses(verses);
                            } else {
                                // The book name is the text between the last '/' and the first '.'
                                // of the path; for example "/books/abc.crf" gives "abc". A path
                                // with no dot, or whose first dot comes before its last slash,
                                // makes substring throw, and the catch leaves book null.
                                String filename = values.getAsString("File");
                                // Empty paths and paths containing "null" are not looked up at all
                                // and fall through to the default book.
                                if (filename != null && !"".equals(filename) && (filename.indexOf("null") == -1)) {
                                    try {
                                        int start = filename.lastIndexOf("/");
                                        int end = filename.indexOf(".");
                                        book = BookFactory.getInstance().getBook(filename.substring(start + 1, end));
                                    } catch (Exception e) {
                                    }
                                }
                                // Any path that could not be resolved to a book falls back to the
                                // book named "kjv".
                                if (book == null) {
                                    book = BookFactory.getInstance().getBook("kjv");
                                }
                                // The passage from the chosen book is overwritten with the row's
                                // division, book, chapter and first verse; the last verse column
                                // is not applied.
                                Passage verseStart = book.getCurrentPassage();
                                verseStart.setDivision(values.getAsInteger("Division"));
                                verseStart.setBook(values.getAsInteger("Book"));
                                verseStart.setChapter(values.getAsInteger("Chapter"));
                                verseStart.setVerse(values.getAsInteger("VerseStart"));
                                Passage[] verses = new Passage[1];
                                verses[0] = verseStart;
                                newLesson.setVerses(verses);
                            }
                            // The note's id is read only after this insert, and the sparse arrays
                            // below key on that id.
                            PersonalDataStore.getInstance().insertMarginNote(newLesson);
                            Integer colourNumber = values.getAsInteger("HighlightColour");
                            // A colour of 0 means the note had no highlight and records nothing.
                            if (colourNumber != null && colourNumber != 0) {
                                // The stored colour is reduced by 0xFF0000 and then by one, so for
                                // example 0xFF0005 becomes 4.
                                colourNumberRows.append(newLesson.getId(), colourNumber - 0xFF0000 - 1);
                            }
                            Integer sessionId = values.getAsInteger("SessionId");
                            // Negative ids are skipped, but 0 is kept, including the default 0
                            // given to short rows.
                            if (sessionId != null && sessionId >= 0) {
                                sessionIdRows.append(newLesson.getId(), sessionId);
                            }
                            Integer subjectId = values.getAsInteger("Subject");
                            if (subjectId != null && subjectId >= 0) {
                                subjectIdRows.append(newLesson.getId(), subjectId);
                            }
                            Integer verseSelectionId = values.getAsInteger("VerseSelection");
                            if (verseSelectionId != null && verseSelectionId >= 0) {
                                verseSelectionIdRows.append(newLesson.getId(), verseSelectionId);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    //Restoring Categories

                    backupFileReader.readLine();  // Skip the Header row

                    // Categories are restored after notes, so notes are attached to them here by
                    // scanning subjectIdRows rather than when the notes were inserted.
                    publishProgress("Restoring Categories");

                    while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                        try {
                            elements = inputString.split(",");

                            ContentValues values = new ContentValues();
                            // Columns are read in order: id, name, description and colour.
                            int x = 0;

                            values.put("_ID", Long.parseLong(elements[x++]));
                            values.put("Name", elements[x++].replaceAll("&comma;", ",").replaceAll("&cr;",
                                    System.getProperty("line.separator")));

                            values.put("Description", elements[x++].replaceAll("&comma;", ",").replaceAll("&cr;",
                                    System.getProperty("line.separator")));

                            values.put("HighlightColour", Integer.parseInt(elements[x++]));

                            Category category = new Category();
                            category.setName(values.getAsString("Name"));
                            // A colour of 0 is kept as is; otherwise 0xFF000000 is subtracted in
                            // int arithmetic, so a stored 0xFF336699 becomes 0x336699, which is
                            // the value with its top byte cleared when that byte is FF.
                            if (values.getAsInteger("HighlightColour") == 0) {
                                category.setColour(values.getAsInteger("HighlightColour"));
                            } else {
                                category.setColour(values.getAsInteger("HighlightColour") - 0xFF000000);
                            }
                            PersonalDataStore.getInstance().insertCategory(category);

                            // Every restored note whose Subject column equals this backup id is
                            // attached; the scan covers all notes once per category.
                            int categoryId = values.getAsLong("_ID").intValue();
                            for (int votesLoop = 0; votesLoop < subjectIdRows.size(); votesLoop++) {
                                if (subjectIdRows.valueAt(votesLoop) == categoryId) {
                                    MarginNote lesson = PersonalDataStore.getInstance().getMarginNoteById(subjectIdRows.keyAt(votesLoop));
                                    if (lesson != null) {
                                        // Notes are attached through their summary key with the
                                        // type "MarginNote", the same form used for session notes.
                                        PersonalDataStore.getInstance().setCategoryAttachment(lesson.getSummary(), "MarginNote", category);
                                    }
                                }
                            }
                            // Keyed by the backup id so that bookmarks and sessions, which store
                            // backup category ids, can find the inserted Category.
                            categoryRows.append(categoryId, category);
                        } catch (Exception ex) {
                        }
                    }

                    // Restoring Bookmarks

                    backupFileReader.readLine();  // Skip the Header row

                    // Bookmark rows hold id, subject, division, book, chapter, verse, an optional
                    // file path and an optional verse selection id.
                    publishProgress("Restoring Bookmarks");

                    while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                        try {
                            elements = inputString.split(",");

                            ContentValues values = new ContentValues();

                            values.put("_ID", Long.parseLong(elements[0]));

                            values.put("Subject", Integer.parseInt(elements[1]));

                            values.put("Division", Integer.parseInt(elements[2]));
                            values.put("Book", Integer.parseInt(elements[3]));
                            values.put("Chapter", Integer.parseInt(elements[4]));
                            values.put("Verse", Integer.parseInt(elements[5]));
                            // An empty file column is treated like a missing one and stored as an
                            // empty path.
                            if (elements.length > 6 && elements[6] != null && elements[6].length() > 0) {
                                values.put("File", BackupManager.resolvePath(elements[6]));
                            } else {
                                values.put("File", "");
                            }
                            if (elements.length > 7) {
                                // The selection id is kept as text here; getAsInteger below
                                // converts it back to a number.
                                values.put("VerseSelection", elements[7]);
                            } else {
                                values.put("VerseSelection", 0);
                            }

                            Bookmark bookmark = new Bookmark();
                            bookmark.setDate(new Date());
                            // Bookmarks tied to a verse selection, or with division 0, get the
                            // default book's current passage as a placeholder; a bookmark with a
                            // selection is cloned for each real passage in the verse selection
                            // section.
                            if ((values.getAsInteger("VerseSelection") != null && values.getAsInteger("VerseSelection") > 0) || values.getAsInteger("Division") == 0) {
                                BaseBook book = BookFactory.getInstance().getBook("kjv");
                                bookmark.setReference(book.getCurrentPassage());
                            } else {
                                BaseBook book = null;
                                String filename = values.getAsString("File");
                                if (filename != null && !"".equals(filename) && (filename.indexOf("null") == -1)) {
                                    try {
                                        int start = filename.lastIndexOf("/");
                                        int end = filename.indexOf(".");
                                        book = BookFactory.getInstance().getBook(filename.substring(start + 1, end));
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    // A bookmark with no usable file path is marked checked, and
                                    // it still gets a passage from the default book.
                                    bookmark.setChecked(true);
                                }
                                if (book == null) {
                                    book = BookFactory.getInstance().getBook("kjv");
                                }
                                Passage passage = book.getCurrentPassage();
                                passage.setDivision(values.getAsInteger("Division"));
                                passage.setBook(values.getAsInteger("Book"));
                                passage.setChapter(values.getAsInteger("Chapter"));
                                passage.setVerse(values.getAsInteger("Verse"));
                                bookmark.setReference(passage);
                            }
                            // The bookmark must be inserted before it is used below, since its
                            // passage key and id are read for the category link and the selection
                            // map.
                            PersonalDataStore.getInstance().insertBookmark(bookmark);
                            Integer subjectId = values.getAsInteger("Subject");
                            if (subjectId != null && subjectId >= 0) {
                                // Categories restored from the categories section are looked up by
                                // backup id; an unknown id leaves the bookmark without a category.
                                Category category = categoryRows.get(subjectId);
                                if (category != null) {
                                    PersonalDataStore.getInstance().setCategoryAttachment(bookmark.getPassageKey(), "Bookmark", category);
                                }
                            }
                            Integer verseSelectionId = values.getAsInteger("VerseSelection");
                            // Unlike notes, a selection id of 0 is not recorded here, so only
                            // bookmarks with a positive id are cloned and later deleted.
                            if (verseSelectionId != null && verseSelectionId > 0) {
                                bookmarkSelectionRows.append(bookmark.getBookmarkId(), verseSelectionId);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Restoring Sessions and converting them to Notes

                    backupFileReader.readLine();  // Skip the Header row

                    // Each session row becomes a new note whose text joins the notes that belonged
                    // to that session.
                    publishProgress("Restoring Sessions and converting to Notes");

                    // Records whether a history session was present, which makes the session
                    // references section skip reference id 1.
                    boolean hasHistorySession = false;
                    Tag sessionsTag = null;
                    while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                        try {
                            elements = inputString.split(",");

                            // The history session is matched by its raw title column and produces
                            // no note.
                            if (elements[2].equals("CadreBible History")) {
                                hasHistorySession = true;
                                continue;
                            }

                            ContentValues values = new ContentValues();

                            values.put("_ID", Long.parseLong(elements[0]));
                            values.put("DateCreated", elements[1]);
                            values.put("Title", elements[2].replaceAll("&comma;", ",").replaceAll("&cr;",
                                    System.getProperty("line.separator")));
                            values.put("Description", elements[3].replaceAll("&comma;", ",").replaceAll("&cr;",
                                    System.getProperty("line.separator")));
                            values.put("HighlightColour", Integer.parseInt(elements[4]));
                            // Sessions without these columns get selection and subject 0, which
                            // the later checks still accept.
                            if (elements.length > 5) {
                                values.put("VerseSelection", Integer.parseInt(elements[5]));
                                values.put("Subject", Integer.parseInt(elements[6]));
                            } else {
                                values.put("VerseSelection", 0);
                                values.put("Subject", 0);
                            }

                            MarginNote sessionNote = new MarginNote();
                            sessionNote.setDate(formater.parse(values.getAsString("DateCreated")));
                            sessionNote.setName("Session: " + values.getAsString("Title"));
                            // One tag named "Sessions" is created on the first session row and
                            // shared by every later session note.
                            if (sessionsTag == null) {
                                sessionsTag = new Tag();
                                sessionsTag.setName("Sessions");
                                PersonalDataStore.getInstance().insertTag(sessionsTag);
                            }
                            sessionNote.setNotes(new Tag[]{sessionsTag});
                            StringBuilder note = new StringBuilder();
                            int sessionId = values.getAsLong("_ID").intValue();
                            // Gathers, in sessionIdRows order, the text of every note restored
                            // earlier whose session id equals this session's backup id, each
                            // followed by a blank line; for example notes "A" and "B" give
                            // "A\n\nB\n\n".
                            for (int votesLoop = 0; votesLoop < sessionIdRows.size(); votesLoop++) {
                                if (sessionIdRows.valueAt(votesLoop) == sessionId) {
                                    MarginNote lesson = PersonalDataStore.getInstance().getMarginNoteById(sessionIdRows.keyAt(votesLoop));
                                    note.append(lesson.getDescription());
                                    note.append("\n\n");
                                }
                            }
                            sessionNote.setDescription(note.toString());
                            // The session note is inserted before the tag link and the maps below,
                            // because they use its summary key and id.
                            PersonalDataStore.getInstance().insertMarginNote(sessionNote);
                            PersonalDataStore.getInstance().addTagAttachment(sessionsTag, sessionNote.getSummary(), "MarginNote");
                            // Keyed by the backup session id, which is what session reference rows
                            // carry in their second column.
                            notes.append(values.getAsLong("_ID").intValue(), sessionNote);
                            Integer colourNumber = values.getAsInteger("HighlightColour");
                            if (colourNumber != null && colourNumber != 0) {
                                // Session colours are adjusted differently from note colours: the
                                // value minus 0xFF0000 is negated, so 0xFF0005 becomes -5.
                                colourNumberRows.append(sessionNote.getId(), (colourNumber - 0xFF0000) * -1);
                            }
                            Integer subjectId = values.getAsInteger("Subject");
                            if (subjectId != null && subjectId >= 0) {
                                // Only categories already restored in the categories section can
                                // be attached; other subject ids are ignored.
                                Category catVote = categoryRows.get(subjectId);
                                if (catVote != null) {
                                    PersonalDataStore.getInstance().setCategoryAttachment(sessionNote.getSummary(), "MarginNote", catVote);
                                }
                            }
                            Integer verseSelectionId = values.getAsInteger("VerseSelection");
                            if (verseSelectionId != null && verseSelectionId >= 0) {
                                verseSelectionIdRows.append(sessionNote.getId(), verseSelectionId);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Restoring Session References

                    backupFileReader.readLine();  // Skip the Header row

                    // Each reference row appends one passage to the note made for its session.
                    publishProgress("Updating Session References");

                    while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                        try {
                            elements = inputString.split(",");

                            // Reference 1 is skipped when the backup contained a history session
                            if (!hasHistorySession || Long.parseLong(elements[0]) != 1) {
                                ContentValues values = new ContentValues();

                                values.put("_ID", Long.parseLong(elements[0]));

                                values.put("SessionId", Integer.parseInt(elements[1]));
                                values.put("Division", Integer.parseInt(elements[2]));
                                values.put("Book", Integer.parseInt(elements[3]));
                                values.put("Chapter", Integer.parseInt(elements[4]));
                                values.put("Verse", Integer.parseInt(elements[5]));
                                if (elements.length > 6) {
                                    values.put("File", BackupManager.resolvePath(elements[6]));
                                } else {
                                    values.put("File", "");
                                }

                                BaseBook book = null;
                                String filename = values.getAsString("File");
                                if (filename != null && !"".equals(filename) && (filename.indexOf("null") == -1)) {
                                    try {
                                        int start = filename.lastIndexOf("/");
                                        int end = filename.indexOf(".");
                                        book = BookFactory.getInstance().getBook(filename.substring(start + 1, end));
                                    } catch (Exception ex) {
                                    }
                                }
                                if (book == null) {
                                    book = BookFactory.getInstance().getBook("kjv");
                                }
                                // The passage is built from the row's division, book, chapter and
                                // verse, on the book resolved from the file path or the default
                                // book.
                                Passage verseRef = book.getCurrentPassage();
                                verseRef.setDivision(values.getAsInteger("Division"));
                                verseRef.setBook(values.getAsInteger("Book"));
                                verseRef.setChapter(values.getAsInteger("Chapter"));
                                verseRef.setVerse(values.getAsInteger("Verse"));

                                // References to sessions that produced no note (unknown ids or the
                                // skipped history session) are dropped.
                                MarginNote lesson = notes.get(values.getAsInteger("SessionId"));
                                if (lesson != null) {
                                    Passage[] verses = lesson.getVerses();
                                    if (verses == null) {
                                        verses = new Passage[0];
                                    }

                                    // The verse array is copied into a list to append the new
                                    // passage, and the longer array is written back to the note.
                                    ArrayList<Passage> verseArray = new ArrayList<Passage>(Arrays.asList(verses));
                                    verseArray.add(verseRef);
                                    verses = verseArray.toArray(new Passage[0]);
                                    lesson.setVerses(verses);
                                    // A reference with no file path marks the session note
                                    // enabled.
                                    if (filename == null || "".equals(filename)) {
                                        lesson.setEnabled(true);
                                    }
                                    // Each appended passage is saved at once, so a note with
                                    // several references is updated once per row.
                                    PersonalDataStore.getInstance().updateMarginNote(lesson);
                                }
                            }

                        } catch (Exception ex) {
                        }
                    }

                    // Restoring Reading Plans

                    backupFileReader.readLine();  // Skip the Header row

                    // Reading plan rows hold id, name, description and file name; only the name
                    // and file name are kept.
                    publishProgress("Restoring Reading Plans");

                    while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                        try {
                            elements = inputString.split(",");

                            ContentValues values = new ContentValues();

                            values.put("_ID", Long.parseLong(elements[0]));

                            values.put("PlanName", elements[1].replaceAll("&comma;", ",").replaceAll("&cr;",
                                    System.getProperty("line.separator")));

                            values.put("PlanDescription", elements[2].replaceAll("&comma;", ",").replaceAll("&cr;",
                                    System.getProperty("line.separator")));

                            values.put("FileName", elements[3]);

                            // The file name is stored as written in the backup, without resolving
                            // it against the backup directory; a repeated name replaces the
                            // earlier entry.
                            planFiles.put(values.getAsString("PlanName"), values.getAsString("FileName"));

                        } catch (Exception ex) {
                        }
                    }

                    // These three fixed plan names are added after the loop, so they always point
                    // into the backup directory even if the backup listed them with other file
                    // names.
                    planFiles.put("The Bible in a Year - Canonical", BackupManager.getBackupDirectory() + File.separator + "plan1.crf");
                    planFiles.put("The Bible in a Year - Chronological", BackupManager.getBackupDirectory() + File.separator + "plan2.crf");
                    planFiles.put("M'Cheyne Daily Reading", BackupManager.getBackupDirectory() + File.separator + "daily_bread.crf");

                    // The next header decides whether the remaining sections exist; if it is not
                    // "VerseSelection", none of them are read, but the file is still closed,
                    // renamed and the transaction committed.
                    String name = backupFileReader.readLine();  // Skip the Header row

                    publishProgress("Restoring Note and Bookmark References");

                    if ("VerseSelection".equals(name)) {

                        // Reads through the selection list rows up to the blank line so that the
                        // reader reaches the selection passages section.
                        while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                            try {
                                elements = inputString.split(",");

                                ContentValues values = new ContentValues();
                                values.put("_ID", Long.parseLong(elements[0]));

                                values.put("Description", elements[1].replaceAll("&comma;", ",").replaceAll("&cr;",
                                        System.getProperty("line.separator")));

                            } catch (Exception ex) {
                            }
                        }

                        // Each passage row names a verse selection id and one passage, which is
                        // applied to every note and bookmark recorded with that selection.
                        backupFileReader.readLine();  // Skip the Header row

                        while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                            try {
                                elements = inputString.split(",");

                                ContentValues values = new ContentValues();

                                values.put("_ID", Long.parseLong(elements[0]));

                                values.put("VerseSelectionId", Integer.parseInt(elements[1]));

                                values.put("Division", Integer.parseInt(elements[2]));
                                values.put("Book", Integer.parseInt(elements[3]));
                                values.put("Chapter", Integer.parseInt(elements[4]));
                                values.put("Verse", Integer.parseInt(elements[5]));
                                if (elements.length > 6 && elements[6] != null && elements[6].length() > 0) {
                                    values.put("File", BackupManager.resolvePath(elements[6]));
                                } else {
                                    values.put("File", "");
                                }

                                BaseBook book = null;
                                String filename = values.getAsString("File");
                                if (filename != null && !"".equals(filename) && (filename.indexOf("null") == -1)) {
                                    try {
                                        int start = filename.lastIndexOf("/");
                                        int end = filename.indexOf(".");
                                        book = BookFactory.getInstance().getBook(filename.substring(start + 1, end));
                                    } catch (Exception ex) {
                                    }
                                }
                                if (book == null) {
                                    book = BookFactory.getInstance().getBook("kjv");
                                }
                                Passage passage = book.getCurrentPassage();
                                passage.setDivision(values.getAsInteger("Division"));
                                passage.setBook(values.getAsInteger("Book"));
                                passage.setChapter(values.getAsInteger("Chapter"));
                                passage.setVerse(values.getAsInteger("Verse"));

                                // A selection can belong to several notes, so every match in
                                // verseSelectionIdRows gets this passage appended and saved.
                                int verseSelectionId = values.getAsInteger("VerseSelectionId");
                                for (int votesLoop = 0; votesLoop < verseSelectionIdRows.size(); votesLoop++) {
                                    if (verseSelectionIdRows.valueAt(votesLoop) == verseSelectionId) {
                                        MarginNote lesson = PersonalDataStore.getInstance().getMarginNoteById(verseSelectionIdRows.keyAt(votesLoop));
                                        if (lesson != null) {
                                            Passage[] verses = lesson.getVerses();
                                            if (verses == null) {
                                                verses = new Passage[0];
                                            }

                                            ArrayList<Passage> verseArray = new ArrayList<Passage>(Arrays.asList(verses));
                                            verseArray.add(passage);
                                            verses = verseArray.toArray(new Passage[0]);
                                            lesson.setVerses(verses);
                                            // As with session references, a passage without a file
                                            // path marks the note enabled.
                                            if (filename == null || "".equals(filename)) {
                                                lesson.setEnabled(true);
                                            }
                                            PersonalDataStore.getInstance().updateMarginNote(lesson);
                                        }
                                    }
                                }
                                // Each bookmark recorded with this selection is copied once per
                                // passage row, keeping its date and category and pointing at the
                                // new passage.
                                for (int votesLoop = 0; votesLoop < bookmarkSelectionRows.size(); votesLoop++) {
                                    if (bookmarkSelectionRows.valueAt(votesLoop) == verseSelectionId) {
                                        Bookmark bookmark = PersonalDataStore.getInstance().getBookmarkById(bookmarkSelectionRows.keyAt(votesLoop));
                                        if (bookmark != null) {
                                            Bookmark newBookmark = new Bookmark();
                                            newBookmark.setDate(bookmark.getDate());
                                            newBookmark.setReference(passage);
                                            // A copy made from a passage without a file path is
                                            // marked checked, matching how single bookmarks are
                                            // handled.
                                            if (filename == null || "".equals(filename)) {
                                                newBookmark.setChecked(true);
                                            }
                                            PersonalDataStore.getInstance().insertBookmark(newBookmark);
                                            // The category is read from the placeholder bookmark,
                                            // which is why the placeholders must still exist while
                                            // passage rows are processed.
                                            Category category = PersonalDataStore.getInstance().getCategoryForAttachment(bookmark.getPassageKey(), "Bookmark");
                                            if (category != null) {
                                                PersonalDataStore.getInstance().setCategoryAttachment(newBookmark.getPassageKey(), "Bookmark", category);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // Deletes the placeholder bookmarks only after every passage row has been
                        // copied from them, leaving just the per-passage copies.
                        for (int votesLoop = 0; votesLoop < bookmarkSelectionRows.size(); votesLoop++) {
                            Bookmark bookmark = PersonalDataStore.getInstance().getBookmarkById(bookmarkSelectionRows.keyAt(votesLoop));
                            PersonalDataStore.getInstance().deleteBookmark(bookmark);
                        }

                        backupFileReader.readLine();  // Skip the Header row

                        // Highlight rows hold id, file path, division, book, chapter, verse, word
                        // and colour; the file column is required here.
                        publishProgress("Restoring Highlights");

                        while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                            try {
                                elements = inputString.split(",");

                                ContentValues values = new ContentValues();

                                values.put("_ID", Long.parseLong(elements[0]));

                                values.put("File", BackupManager.resolvePath(elements[1]));
                                values.put("Division", Integer.parseInt(elements[2]));
                                values.put("Book", Integer.parseInt(elements[3]));
                                values.put("Chapter", Integer.parseInt(elements[4]));
                                // Verse and word numbers are shifted up by one before use.
                                values.put("Verse", Integer.parseInt(elements[5]) + 1);
                                values.put("Word", Integer.parseInt(elements[6]) + 1);
                                values.put("Colour", Integer.parseInt(elements[7]));

                                Highlight highlight = new Highlight();

                                // The word number and the colour, reduced by 0xFF000000 as for
                                // categories, are passed to these setters as they stand.
                                highlight.setChapter(values.getAsInteger("Word"));
                                highlight.setVerse(values.getAsInteger("Colour") - 0xFF000000);

                                BaseBook book = null;
                                String filename = values.getAsString("File");
                                if (filename != null && !"".equals(filename) && (filename.indexOf("null") == -1)) {
                                    try {
                                        int start = filename.lastIndexOf("/");
                                        int end = filename.indexOf(".");
                                        book = BookFactory.getInstance().getBook(filename.substring(start + 1, end));
                                    } catch (Exception ex) {
                                    }
                                }
                                if (book == null) {
                                    book = BookFactory.getInstance().getBook("kjv");
                                }
                                Passage passage = book.getCurrentPassage();
                                passage.setDivision(values.getAsInteger("Division"));
                                passage.setBook(values.getAsInteger("Book"));
                                passage.setChapter(values.getAsInteger("Chapter"));
                                // The passage gets the shifted verse number, and the highlight is
                                // saved against it.
                                passage.setVerse(values.getAsInteger("Verse"));

                                highlight.setBook(passage);
                                PersonalDataStore.getInstance().saveHighlight(highlight);

                            } catch (Exception ex) {
                            }
                        }

                        backupFileReader.readLine();  // Skip the Header row

                        // Underline rows have the same layout as highlight rows but no colour
                        // column.
                        publishProgress("Restoring Underlines");

                        while ((inputString = backupFileReader.readLine()) != null && inputString.length() > 0) {

                            try {
                                elements = inputString.split(",");

                                ContentValues values = new ContentValues();

                                values.put("_ID", Long.parseLong(elements[0]));

                                values.put("File", BackupManager.resolvePath(elements[1]));
                                values.put("Division", Integer.parseInt(elements[2]));
                                values.put("Book", Integer.parseInt(elements[3]));
                                values.put("Chapter", Integer.parseInt(elements[4]));
                                values.put("Verse", Integer.parseInt(elements[5]) + 1);
                                values.put("Word", Integer.parseInt(elements[6]) + 1);

                                Underline verseRef = new Underline();

                                verseRef.setChapter(values.getAsInteger("Word"));
                                // Every underline gets this same fixed value instead of a colour
                                // read from the backup.
                                verseRef.setVerse(0x797979);

                                BaseBook book = null;
                                String filename = values.getAsString("File");
                                if (filename != null && !"".equals(filename) && (filename.indexOf("null") == -1)) {
                                    try {
                                        int start = filename.lastIndexOf("/");
                                        int end = filename.indexOf(".");
                                        book = BookFactory.getInstance().getBook(filename.substring(start + 1, end));
                                    } catch (Exception ex) {
                                    }
                                }
                                if (book == null) {
                                    book = BookFactory.getInstance().getBook("kjv");
                                }
                                Passage verse = book.getCurrentPassage();
                                verse.setDivision(values.getAsInteger("Division"));
                                verse.setBook(values.getAsInteger("Book"));
                                verse.setChapter(values.getAsInteger("Chapter"));
                                verse.setVerse(values.getAsInteger("Verse"));
                                verseRef.setBook(verse);
                                PersonalDataStore.getInstance().saveUnderline(verseRef);
                            } catch (Exception ex) {
                            }
                        }

                        // This last section is read without a loop: a header, the plan name, a
                        // book short name, a start date and one line of progress, each on its own
                        // line.
                        publishProgress("Restoring Current Reading Plan");

                        try {
                            String line = backupFileReader.readLine();  // Skip the Header row
                            String planName = null;
                            String description = null;
                            Book bibleBook = null;
                            // Parses the start date as month/day/two-digit year with a time and an
                            // AM/PM marker.
                            SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy HH:mm a", Locale.ENGLISH);
                            Date startDate = null;
                            if ((line = backupFileReader.readLine()) != null && !"".equals(line)) {
                                planName = line;
                            }
                            if ((line = backupFileReader.readLine()) != null && !"".equals(line)) {
                                description = line;
                            }
                            if ((line = backupFileReader.readLine()) != null && !"".equals(line)) {
                                startDate = formatter.parse(line);
                            }
                            // Looks up the plan's file from planFiles; a plan name that was never
                            // listed gives a null filename.
                            String filename = planFiles.get(planName);
                            // The description line is matched against catalogue books by short
                            // name, and the plan is converted only if such a book is installed.
                            bibleBook = BookCatalogue.getInstance().findBook("shortname", description);
                            if (bibleBook != null) {
                                BaseBook book = BookFactory.getInstance().getBookOfType(bibleBook.getId(), bibleBook.getKind());
                                ReadingPlanConverter.getInstance().convert(filename, planName, book, startDate);
                            }

                            if ((line = backupFileReader.readLine()) != null && !"".equals(line)) {
                                // The reading plan module name is "rp_" followed by the plan name,
                                // with characters matched by the class replaced by underscores; a
                                // missing plan name throws here and the catch below ends this
                                // section.
                                String name2 = "rp_" + planName.replaceAll("[  -']", "_");
                                ReadingPlanModule readingPlan = (ReadingPlanModule) BookFactory.getInstance().getBookOfType(name2, "Reading Plan");
                                // The progress line lists entries separated by commas; each entry
                                // drops its first and last characters and is split on '.', so
                                // "(3.12)" marks division 4, chapter 13 as read, while entries
                                // shorter than five characters or with "*" as the second part are
                                // skipped.
                                String[] chapters = line.split(",");
                                for (String chapter : chapters) {
                                    try {
                                        if (chapter.length() >= 5) {
                                            String[] divisions = chapter.substring(1, chapter.length() - 1).split("[.]");
                                            if (divisions.length == 2 && !"*".equals(divisions[1])) {
                                                readingPlan.markProgressRead(Integer.parseInt(divisions[0]) + 1, Integer.parseInt(divisions[1]) + 1, 1);
                                            }
                                        }
                                    } catch (Exception formatEx) {
                                        // The first entry that fails to parse stops progress
                                        // marking for the rest of the line.
                                        break;
                                    }
                                }

                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Closed only on the normal path, after the last section has been read.
                    backupFileReader.close();

                    // The backup is renamed by appending "_archive" to its path before the
                    // transaction is committed.
                    backupFile.renameTo(new File(backupFile.getAbsolutePath() + "_archive"));
                }
                // Commits every section's inserts, updates and deletions together.
                PersonalDataStore.getInstance().commitTransaction();
            }
        } catch (Exception ex)
        {
            // Reaching here means a failure outside the per-row handlers, such as opening or
            // reading the file, the transaction calls, or a store method that throws.
            Log.e("LegacyRestore", "Unable to restore backup", ex);
            // Rolls back everything inserted by earlier sections, so a failed restore leaves the
            // store as it was before.
            PersonalDataStore.getInstance().rollbackTransaction();
            // The listener hears of the error immediately from the worker thread; the failure
            // dialog follows later from onPostExecute.
            if (listener != null)
                listener.onError(ex);
            success = false;
        }

        return success;
    }

    /**
     * Runs on the main thread once doInBackground returns, and turns the result into exactly one
     * posted dialog.
     */
    @Override
    protected void onPostExecute(Boolean success)
    {
        super.onPostExecute(success);
        if (success)
        {
           // On success the listener is told through onCancel before the conflict dialog is
           // posted.
           if (listener != null)
               listener.onCancel();
           handler.post(new ConflictDialog(this));
        }
        else
        {
            // Any failure caught in doInBackground leads here, after the listener's onError has
            // already run.
            handler.post(new RestoreFailureDialog(this));
        }
    }

    /**
     * Runs on the main thread for each publishProgress call, and only the first string of each
     * call is shown.
     */
    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
        Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
    }


}
