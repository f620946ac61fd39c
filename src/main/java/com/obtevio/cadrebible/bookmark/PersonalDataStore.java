/*
 * Stores the user's bookmarks, margin notes, highlights, underlines, categories and tags in the
 * SQLite file PersonalData.cdb in the library directory. A single lazily created instance opens
 * that file and then steps its schema forward in the constructor. Read methods run queries,
 * rebuild domain objects and turn each ReferenceAttachment row into a Passage subclass chosen by
 * its BookType text. Most writes build complete SQL text, run it, and pass the same text to
 * logSyncStatements, which saves it in shared preferences for replay when the GoogleDriveEnabled
 * setting is on. Most public data methods hold the shared lock for their whole body, and nested
 * calls such as getTagsForAttachment re-enter that monitor, which Java allows. importSyncDatabase
 * merges another store's file by copying rows whose UUIDs are not yet present.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.picker.BibleReference;
import com.obtevio.cadrebible.bible.sqlite.CommentaryReference;
import com.obtevio.cadrebible.crossref.CrossReference;
import com.obtevio.cadrebible.calendar.DevotionalReference;
import com.obtevio.cadrebible.dictionary.ui.DictionaryReference;
import com.obtevio.cadrebible.api.sqlite.NarrativeReference;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Single data-access object for the personal data file. getInstance creates it on first use unless
 * creation has been disabled, and close clears the static reference so that a later getInstance
 * opens the file again and reruns the schema upgrade. Records are linked across tables by UUID
 * text columns, and every write that creates a record generates a fresh random UUID for it.
 */
public class PersonalDataStore {
    /**
     * The shared store. It is null before the first getInstance and again after close, and
     * getInstance assigns it under the class monitor.
     */
    private static PersonalDataStore instance = null;
    /**
     * When true, getInstance stops creating stores: it returns the existing instance if there is
     * one and null otherwise.
     */
    private static boolean disabled = false;
    /**
     * Null until openDatabase succeeds and again after close. beginTransaction, commitTransaction,
     * rollbackTransaction and close test it for null; the other methods use it directly.
     */
    private SQLiteDatabase database = null;
    /**
     * Gate checked first by logSyncStatements. It starts true and no method in this class assigns
     * it.
     */
    private boolean syncLogEnabled = true;
    /**
     * Device identifier that goes into every sync-log preference key. It is read from the
     * CadreBibleUUID preference. The fallback, a random UUID, the current milliseconds and a
     * random long joined by dashes, is only returned and never written back, so while the
     * preference is unset each new store gets a different identifier.
     */
    private final String deviceUuid = Utils.getPreferences()
            .getString("CadreBibleUUID", UUID.randomUUID().toString()
                    + "-" + System.currentTimeMillis() + "-" + new Random().nextLong());

    /**
     * Monitor that guards database access across threads. It is created first in the constructor
     * and handed out by getLock so that callers can hold it across several calls.
     */
    private Object lock;

    /**
     * Opens the file and upgrades its schema. Any exception from either step is caught and
     * dropped, so getInstance still returns an object; when the open itself failed, database stays
     * null.
     */
    private PersonalDataStore() {
        try
        {
            // Created before anything that can throw, so the lock exists even when opening or
            // upgrading fails.
            lock = new Object();
            // Must come before upgradeSchema, which uses database directly.
            openDatabase();
            upgradeSchema();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Only affects future creation. A store that already exists is still returned by getInstance.
     */
    public static void disableInstances()
    {
        disabled = true;
    }

    /**
     * Lets the next getInstance call build a store again when none exists.
     */
    public static void enableInstances()
    {
        disabled = false;
    }

    /**
     * Double-checked lazy creation. The outer test skips the class monitor once a store exists.
     * The inner test stops two threads that both saw null from building two stores. The disabled
     * flag is read only in the outer test.
     */
    public static PersonalDataStore getInstance()
    {
        if (instance == null && !disabled)
        {
            synchronized(PersonalDataStore.class) {
                if (instance == null)
                    instance = new PersonalDataStore();
            }
        }

        return instance;
    }

    /**
     * Opens PersonalData.cdb read-write with NO_LOCALIZED_COLLATORS and without the create flag.
     * SQLiteDatabase.openDatabase throws when the file cannot be opened, and the constructor
     * swallows that exception.
     */
    private void openDatabase()
    {
        // Makes the call a no-op while a handle is already held.
        if (database == null) {
            String dbPath = Utils.getLibraryDirectory();
            database = SQLiteDatabase.openDatabase(dbPath + File.separator + "PersonalData.cdb", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

    /**
     * Brings the schema up to version 11 one step at a time. Each block runs only when the stored
     * version is below its target. A block applies its change, writes the new number to
     * Definition, then runs REINDEX and VACUUM, and sets the local counter so the next block's
     * test sees it. A store at version 8, for example, runs only the blocks for 9, 10 and 11. No
     * transaction wraps the steps, so an exception stops the upgrade after the last completed
     * step, and that step's version stays recorded.
     */
    private void upgradeSchema() {
        // Every block also requires this list to be empty. When it holds entries, they are logged
        // at the end.
        ArrayList<String> errors = new ArrayList<String>();
        // Used when Definition has no SchemaVersion row. The row is then inserted with 4, and
        // every block from 5 to 11 runs.
        int schemaVersion = 4;

        // First make sure we have a version
        Cursor c = database.rawQuery("SELECT Value FROM Definition WHERE Property = 'SchemaVersion';", null);
        // If the Definition table itself is missing, rawQuery throws, the exception reaches the
        // constructor, and it is dropped there.
        if (c != null) {
            if (c.moveToFirst()) {
                // The UPDATE statements below store the version as text such as '7', and getInt
                // converts it back to a number.
                schemaVersion = c.getInt(0);
            } else {
                // Seeds the row so that the later UPDATE ... WHERE Property = 'SchemaVersion'
                // statements have a row to change.
                String insert = new StringBuilder()
                        .append("INSERT INTO Definition (Property, Value)")
                        .append(" VALUES ('SchemaVersion', ").append(schemaVersion).append(")")
                        .toString();

                database.execSQL(insert);
            }

            c.close();
        }

        // Version 5 adds ReferenceAttachment.Reading with default 1. That is the value every write
        // in this class stores for any passage that is not a DevotionalReference.
        if (schemaVersion < 5 && errors.size() == 0) {
            // The ALTER is wrapped on its own so that a Reading column that already exists does
            // not stop the upgrade; the version is raised to 5 either way.
            try {
                database.execSQL("ALTER TABLE ReferenceAttachment ADD COLUMN Reading INTEGER DEFAULT 1");
            } catch (Exception ex) {
            }

            database.execSQL("UPDATE Definition SET Value = '5' WHERE Property = 'SchemaVersion';");

            // REINDEX rebuilds all indexes and VACUUM rewrites the whole file. Both repeat after
            // each step, so an upgrade from 4 to 11 runs them seven times.
            database.execSQL("REINDEX");
            database.execSQL("VACUUM");

            schemaVersion = 5;
        }

        // Version 6 adds Category.Colour with default 0. getCategoryForReference ignores
        // categories whose colour is 0, so categories that existed before this step do not show
        // there until a colour is set.
        if (schemaVersion < 6 && errors.size() == 0) {
            // Unlike the Reading column, this ALTER is not wrapped, so an existing Colour column
            // throws and stops the upgrade at version 5.
            database.execSQL("ALTER TABLE Category ADD COLUMN Colour INTEGER DEFAULT 0");

            database.execSQL("UPDATE Definition SET Value = '6' WHERE Property = 'SchemaVersion';");

            database.execSQL("REINDEX");
            database.execSQL("VACUUM");

            schemaVersion = 6;
        }

        // Version 7 creates EvernoteItem, which links an item UUID and type to an external guid
        // plus a Dirty flag. IF NOT EXISTS lets the step pass when the table is already there.
        if (schemaVersion < 7 && errors.size() == 0) {
            String createTable = new StringBuilder()
                    .append("CREATE TABLE IF NOT EXISTS EvernoteItem (")
                    .append("ItemUuid VARCHAR(80), ")
                    .append("ItemType VARCHAR(10), ")
                    .append("EvernoteGuid VARCHAR(80), ")
                    .append("Dirty INTEGER")
                    .append(")")
                    .toString();

            database.execSQL(createTable);

            database.execSQL("UPDATE Definition SET Value = '7' WHERE Property = 'SchemaVersion';");

            database.execSQL("REINDEX");
            database.execSQL("VACUUM");

            schemaVersion = 7;
        }

        // Version 8 recreates the five UUID indexes as UNIQUE. Dropping first lets the step run
        // whether or not the old indexes exist. CREATE UNIQUE INDEX throws when a table already
        // holds a repeated UUID, and the upgrade then stops before the version is recorded.
        if (schemaVersion < 8 && errors.size() == 0) {
            database.execSQL("DROP INDEX IF EXISTS ix_Bookmark_UUID;");
            database.execSQL("DROP INDEX IF EXISTS ix_Category_UUID;");
            database.execSQL("DROP INDEX IF EXISTS ix_Tag_UUID;");
            database.execSQL("DROP INDEX IF EXISTS ix_Highlight_UUID;");
            database.execSQL("DROP INDEX IF EXISTS ix_Underline_UUID;");

            database.execSQL("CREATE UNIQUE INDEX ix_Bookmark_UUID ON Bookmark (UUID);");
            database.execSQL("CREATE UNIQUE INDEX ix_Category_UUID ON Category (UUID);");
            database.execSQL("CREATE UNIQUE INDEX ix_Tag_UUID ON Tag (UUID);");
            database.execSQL("CREATE UNIQUE INDEX ix_Highlight_UUID ON Highlight (UUID);");
            database.execSQL("CREATE UNIQUE INDEX ix_Underline_UUID ON Underline (UUID);");

            database.execSQL("UPDATE Definition SET Value = '8' WHERE Property = 'SchemaVersion';");

            database.execSQL("REINDEX");
            database.execSQL("VACUUM");

            schemaVersion = 8;
        }

        // Version 9 adds MarginNote.AllTranslations. SQLite accepts a NOT NULL column added by
        // ALTER only when it has a non-null default, which here fills existing rows with 0.
        if (schemaVersion < 9 && errors.size() == 0) {
            database.execSQL("ALTER TABLE MarginNote ADD AllTranslations INTEGER NOT NULL DEFAULT 0");

            database.execSQL("UPDATE Definition SET Value = '9' WHERE Property = 'SchemaVersion';");

            database.execSQL("REINDEX");
            database.execSQL("VACUUM");

            schemaVersion = 9;
        }

        // Version 10 decodes entity sequences in margin note bodies in place. Each replace runs as
        // its own UPDATE over every row, in the order shown.
        if (schemaVersion < 10 && errors.size() == 0) {
            // The entity replacements turn stored escape sequences back into literal characters.
            // "&amp;" is replaced first. Doing it later would turn an escaped "&amp;quot;" into
            // "&quot;", and the following replace would then decode it a second time.
            database.execSQL("UPDATE MarginNote SET Body = replace(Body, '&amp;', '&')");
            // After this step, bodies hold literal commas, apostrophes and quotes. The write
            // methods double apostrophes when they put a body into SQL text.
            database.execSQL("UPDATE MarginNote SET Body = replace(Body, '&comma;', ',')");
            database.execSQL("UPDATE MarginNote SET Body = replace(Body, '&apos;', '''')");
            database.execSQL("UPDATE MarginNote SET Body = replace(Body, '&quot;', '\"')");

            database.execSQL("UPDATE Definition SET Value = '10' WHERE Property = 'SchemaVersion';");

            database.execSQL("REINDEX");
            database.execSQL("VACUUM");

            schemaVersion = 10;
        }

        // Version 11 rebuilds TagAttachment and CategoryAttachment so that each points at its
        // parent by UUID (TagUUID or CategoryUUID) rather than by row id. Each table goes through
        // create, copy, drop and rename. ID is not copied, so copied rows receive new ids.
        if (schemaVersion < 11 && errors.size() == 0) {
            String createTable = "CREATE TABLE TagAttachment_ ("
                    + "ID INTEGER PRIMARY KEY, "
                    + "Type TEXT, "
                    + "TypeId INTEGER, "
                    + "UUID TEXT NOT NULL DEFAULT '', "
                    + "TypeUUID TEXT NOT NULL DEFAULT '', "
                    + "TagUUID TEXT"
                    + ");";

            database.execSQL(createTable);

            // The inner join copies only attachments whose TagId still matches a Tag row.
            // Attachments with no matching tag are not copied and are lost when the old table is
            // dropped.
            String selectIntoSql = "INSERT INTO TagAttachment_ (Type, TypeId, UUID, TypeUUID, TagUUID) "
                    + "SELECT ta.Type, ta.TypeId, ta.UUID, ta.TypeUUID, t.UUID "
                    + "FROM TagAttachment ta "
                    + "INNER JOIN Tag t ON t.ID = ta.TagId";

            database.execSQL(selectIntoSql);
            database.execSQL("DROP TABLE TagAttachment");
            database.execSQL("ALTER TABLE TagAttachment_ RENAME TO TagAttachment");

            createTable = "CREATE TABLE CategoryAttachment_ ("
                    + "ID INTEGER PRIMARY KEY, "
                    + "Type TEXT, "
                    + "TypeId INTEGER, "
                    + "UUID TEXT NOT NULL DEFAULT '', "
                    + "TypeUUID TEXT NOT NULL DEFAULT '', "
                    + "CategoryUUID TEXT"
                    + ");";

            database.execSQL(createTable);

            // A category attachment is copied only when some Category row's UUID equals the
            // attachment's own UUID column, and that category UUID becomes CategoryUUID. Rows
            // without such a match are lost with the old table.
            selectIntoSql = "INSERT INTO CategoryAttachment_ (Type, TypeId, UUID, TypeUUID, CategoryUUID) "
                    + "SELECT ca.Type, ca.TypeId, ca.UUID, ca.TypeUUID, c.UUID "
                    + "FROM CategoryAttachment ca "
                    + "INNER JOIN Category c ON c.UUID = ca.UUID";

            database.execSQL(selectIntoSql);
            database.execSQL("DROP TABLE CategoryAttachment");
            database.execSQL("ALTER TABLE CategoryAttachment_ RENAME TO CategoryAttachment");

            // This is the last block, so the local counter is not updated afterwards.
            database.execSQL("UPDATE Definition SET Value = '11' WHERE Property = 'SchemaVersion';");

            database.execSQL("REINDEX");
            database.execSQL("VACUUM");
        }

        // Reports collected errors under the PersonalData log tag, and only when the list is
        // non-empty.
        if (errors.size() > 0)
            Log.e("PersonalData", "DATABASE UPDATE ERRORS " + Arrays.deepToString(errors.toArray(new String[] {})));
    }

    /**
     * Reads SQLite's last_insert_rowid, the rowid of the most recent successful INSERT on this
     * connection. Every caller runs it straight after its own INSERT while holding lock, so no
     * other locked method can insert in between. Returns -1 when the query yields no row. The
     * rowid is read with getInt, so values above the int range would be truncated.
     */
    private int lastInsertId() {
        int id = -1;
        Cursor c = database.rawQuery("SELECT last_insert_rowid()", null);
        if (c != null) {
            if (c.moveToFirst())
                id = c.getInt(0);

            c.close();
        }

        return id;
    }

    /**
     * Returns the specified value as a quoted SQL string literal.
     *
     * @param value The value to quote.
     * @return The quoted literal.
     */
    private static String quote(String value) {
        // String.valueOf turns null into the text null, so a null value becomes the four-letter
        // string literal 'null' and not SQL NULL. Apostrophes are doubled: O'Neil becomes
        // 'O''Neil'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Stores the specified SQL statements in the preferences so they can be synchronized,
     * if Google Drive synchronization is enabled.
     *
     * @param statements The SQL statements to store.
     */
    private void logSyncStatements(String[] statements) {
        // The stored GoogleDriveEnabled preference wins. The built-in setting is used only as the
        // default when that preference has never been written.
        if (syncLogEnabled && Utils.getPreferences().getBoolean("GoogleDriveEnabled", Utils.getBooleanSetting("GoogleDriveEnabled"))) {
            StringBuilder builder = new StringBuilder();

            for (String statement : statements) {
                // Null and empty entries are skipped. An array holding nothing else produces an
                // empty string, and that empty string is still saved under a new key.
                if (statement != null && !"".equals(statement)) {
                    // A literal semicolon inside a statement becomes &semicolon;, so the only real
                    // semicolons are the separators appended between statements. For example, a
                    // body text a;b is saved as a&semicolon;b.
                    builder.append(statement.replaceAll("[;]", "&semicolon;"));
                    builder.append(";");
                }
            }

            // Each batch gets its own key made of SQL-, the device id and the current
            // milliseconds. Two batches written in the same millisecond get the same key, and the
            // later one replaces the earlier.
            String key = "SQL-" + deviceUuid + "-" + System.currentTimeMillis();
            SharedPreferences.Editor editor = Utils.getPreferences().edit();
            editor.putString(key, builder.toString());
            // commit writes synchronously, and the callers still hold lock at this point.
            editor.commit();
        }
    }

    /**
     * Returns a Category with a specified ID.
     *
     * @param aID ID of the category to find.
     * @return Category with the specified ID.
     */
    public Category getCategoryById(int aID) {
        // The id is bound as text. The method returns null when no row has that id.
        synchronized (lock) {
            Category category = null;
            String[] arguments = new String[] { "" + aID };
            Cursor c = database.rawQuery("SELECT ID, Name, UUID, Colour FROM Category WHERE ID = ?", arguments);
            if (c != null) {
                if (c.moveToNext()) {
                    category = new Category();
                    category.setId(c.getInt(0));
                    category.setName(c.getString(1));
                    // The category's UUID goes into its description field. Every other method uses
                    // getDescription as the category key, for example in updateCategory's WHERE
                    // clause and in setCategoryAttachment.
                    category.setDescription(c.getString(2));
                    category.setColour(c.getInt(3));
                }

                c.close();
            }

            return category;
        }
    }

    /**
     * Returns the category attached to a specific entity, based on the UUID.
     *
     * @param aUuid The UUID of the entity for which to get a category.
     * @param aType The type of entity (MarginNote or Bookmark) to search.
     * @return The Category attached to the entity, or null if there is none.
     */
    public Category getCategoryForAttachment(String aUuid, String aType) {
        Category category = null;

        synchronized (lock) {
            String[] arguments = new String[]{ aType, aUuid };
            // Joins through CategoryAttachment.CategoryUUID and reads only the first row.
            // setCategoryAttachment deletes before it inserts, which keeps one attachment per
            // entity when the category is set through it.
            Cursor c = database.rawQuery("SELECT c.ID, c.Name, c.UUID, c.Colour " +
                    "FROM Category c " +
                    "INNER JOIN CategoryAttachment ca ON ca.CategoryUUID = c.UUID " +
                    "WHERE ca.Type = ? AND ca.TypeUUID = ?", arguments);
            if (c != null) {
                if (c.moveToFirst()) {
                    category = new Category();
                    category.setId(c.getInt(0));
                    category.setName(c.getString(1));
                    category.setDescription(c.getString(2));
                    category.setColour(c.getInt(3));
                }

                c.close();
            }

            return category;
        }
    }

    /**
     * Returns a highlight for the specified reference.
     *
     * @param aRef The reference.
     * @param aWord The word index of the highlight.
     * @return A highlight, or null if not a match for the specified word or reference.
     */
    public Highlight getHighlight(Passage aRef, int aWord) {
        // Finds the highlight on one word of one passage. The passage's book supplies BookType
        // (its kind) and BookName (its id). A stored BookName of '*' matches any book of that
        // kind. Reading is the devotional reading number, or 1 for any other passage type, the
        // same value saveHighlight stores. Returns null when nothing matches.
        synchronized (lock) {
            Highlight h = null;

            BaseBook bookInterface = BookFactory.getInstance().getBookOfType(aRef.getBookId(), aRef.getType());
            String[] arguments = new String[] {
                    aWord + "", aRef.getDivision() + "", aRef.getBook() + "", aRef.getChapter() + "",
                    aRef.getVerse() + "", ((aRef instanceof DevotionalReference) ? ((DevotionalReference) aRef).getReading() : 1) + "",
                    bookInterface.getBookInfo().getKind(), bookInterface.getBookId()
            };
            Cursor c = database.rawQuery("SELECT hl.ID, hl.Word, hl.Colour, hl.UUID FROM Highlight hl INNER JOIN ReferenceAttachment ra ON ra.Type = 'Highlight' AND ra.TypeUUID = hl.UUID WHERE hl.Word = ? AND ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND (ra.BookName = ? OR ra.BookName = '*') ORDER BY hl.Word", arguments);
            if (c != null) {
                if (c.moveToFirst()) {
                    h = new Highlight();
                    h.setId(c.getInt(0));
                    // Field mapping used by every highlight reader: Word goes into chapter, Colour
                    // into verse and UUID into label. saveHighlight reads the same accessors back
                    // when it writes.
                    h.setChapter(c.getInt(1));
                    h.setVerse(c.getInt(2));
                    h.setLabel(c.getString(3));
                    h.setBook(aRef);
                }

                c.close();
            }

            return h;
        }
    }

    /**
     * Returns a Tag with the specified UUID.
     *
     * @param aUuid The UUID of the tag to retrieve.
     * @return A Tag with the specified UUID.
     */
    public Tag getTagByUuid(String aUuid) {
        // Returns null when no tag has the UUID.
        Tag t = null;

        synchronized (lock) {
            String[] arguments = new String[]{aUuid};
            Cursor c = database.rawQuery("SELECT ID, Name, UUID FROM Tag WHERE UUID = ?", arguments);
            if (c != null) {
                // Loops over all matches, so a repeated UUID would leave the last row. From schema
                // 8 on, ix_Tag_UUID is unique, so at most one row can come back.
                while (c.moveToNext()) {
                    t = new Tag();
                    t.setId(c.getInt(0));
                    t.setName(c.getString(1));
                    t.setKey(c.getString(2));
                }

                c.close();
            }

            return t;
        }
    }

    /**
     * Get the Evernote guid that corresponds to the specified item.
     *
     * @param anItem The item for which to retrieve an Evernote guid.
     * @return The Evernote guid that corresponds to the specified item.
     */
    public String getEvernoteGuid(Object anItem) {
        // Looks first among links with Dirty = 0 and then among links with Dirty = 1. The result
        // is null only when neither holds the item.
        String guid = queryEvernoteGuid(anItem, false);

        if (guid == null)
            guid = queryEvernoteGuid(anItem, true);

        return guid;
    }

    /**
     * A MarginNote is identified by the UUID held in its summary. Any other object is cast to Tag
     * and identified by its key; a different type throws ClassCastException, which the catch logs
     * and turns into a null result. Only the first matching link is read.
     */
    public String queryEvernoteGuid(Object anItem, boolean isDirty) {
        String evGuid = null;

        synchronized (lock) {
            try {
                String[] arguments = new String[3];

                if (anItem instanceof MarginNote) {
                    arguments[0] = ((MarginNote) anItem).getSummary();
                    arguments[1] = "MarginNote";

                } else {
                    arguments[0] = ((Tag) anItem).getKey();
                    arguments[1] = "Tag";
                }

                // Dirty is bound as the text 1 or 0. The column is declared INTEGER, so SQLite
                // compares the bound text as a number.
                arguments[2] = isDirty ? "1" : "0";

                Cursor c = database.rawQuery("SELECT EvernoteGuid FROM EvernoteItem WHERE ItemUuid = ? AND ItemType = ? AND Dirty = ?", arguments);
                if (c != null) {
                    if (c.moveToFirst())
                        evGuid = c.getString(0);

                    c.close();
                }

            } catch (Exception ex) {
                Log.e("PersonalData", "Error while getting evernote guid for item", ex);
            }

            return evGuid;
        }
    }

    /**
     * Updates a Category object with a new name. The UUID of the category is used to find the record
     * that should be updated.
     *
     * @param category The category with the updated object.
     * @return boolean result of whether the operation was successful.
     */
    public boolean updateCategory(Category category) {
        synchronized (lock) {
            // The whole statement is built as text so the same string can be run here and passed
            // to logSyncStatements. The name's apostrophes are doubled by hand and the UUID goes
            // through quote. For example, the name Paul's letters becomes 'Paul''s letters'.
            String sql = "UPDATE Category SET Name = '" + category.getName().replace("'", "''")
                    + "', Colour = " + category.getColour()
                    + " WHERE UUID = " + quote(category.getDescription());
            database.execSQL(sql);

            logSyncStatements(new String[]{sql});

            // Always returns true. A database error surfaces as an exception and is not reported
            // through the return value.
            return true;
        }
    }

    /**
     * Fills a MarginNote object with References that are associated with that object.
     *
     * @param aNote The margin note objects to populate with references.
     */
    public void loadMarginNoteReferences(MarginNote aNote) {
        // Rebuilds every reference of the note from ReferenceAttachment rows keyed by the note's
        // UUID, which is held in summary. Rows are sorted by division, book, chapter, verse and
        // reading. The result replaces the note's verses array, and a note without rows gets an
        // empty array.
        ArrayList<Passage> verses = new ArrayList<Passage>();

        synchronized (lock) {
            Passage r = null;
            String[] arguments = new String[]{
                    aNote.getSummary()
            };
            Cursor c = database.rawQuery("SELECT Division, Book, Chapter, Verse, Reading, BookType, BookName FROM ReferenceAttachment WHERE Type = 'MarginNote' AND TypeUUID = ? ORDER BY Division, Book, Chapter, Verse, Reading", arguments);
            if (c != null) {
                while (c.moveToNext()) {
                    // BookType chooses the Passage subclass. The six names Bible, Commentary,
                    // Cross Reference, Dictionary, Devotional and Other map to the six reference
                    // classes, and each class receives both the type text and the book id.
                    String bookType = c.getString(5);
                    String bookId = c.getString(6);

                    if (bookType.equals("Bible"))
                        r = new BibleReference(bookType, bookId);

                    else if (bookType.equals("Commentary"))
                        r = new CommentaryReference(bookType, bookId);

                    else if (bookType.equals("Cross Reference"))
                        r = new CrossReference(bookType, bookId);

                    else if (bookType.equals("Dictionary"))
                        r = new DictionaryReference(bookType, bookId);

                    else if (bookType.equals("Devotional"))
                        r = new DevotionalReference(bookType, bookId);

                    else if (bookType.equals("Other"))
                        r = new NarrativeReference(bookType, bookId);

                    // r is declared outside the loop and not reset per row. It is still null only
                    // when no earlier row set it and this row's type is not one of the six names;
                    // in that case the row is skipped.
                    if (r != null) {
                        r.setDivision(c.getInt(0));
                        r.setBook(c.getInt(1));
                        r.setChapter(c.getInt(2));
                        r.setVerse(c.getInt(3));

                        // Only devotional passages carry a reading number. For other types the
                        // stored Reading value is not read.
                        if (r instanceof DevotionalReference)
                            ((DevotionalReference) r).setReading(c.getInt(4));

                        verses.add(r);
                    }
                }

                c.close();
            }

            aNote.setVerses(verses.toArray(new Passage[]{}));
        }
    }

    /**
     * Inserts the specified item and Evernote guid into the EvernoteItem table.
     *
     * @param anItem The item being inserted.
     * @param aGuid The guid of the item being inserted.
     */
    public void insertEvernoteItem(Object anItem, String aGuid) {
        // New links always start with Dirty = 0. An object that is neither a MarginNote nor a Tag
        // is ignored. This write is not passed to logSyncStatements.
        synchronized (lock) {
            if (anItem instanceof MarginNote) {
                String insert = "INSERT INTO EvernoteItem (ItemUuid, ItemType, EvernoteGuid, Dirty)"
                        + " VALUES (?, 'MarginNote', ?, 0)";

                database.execSQL(insert, new Object[] { ((MarginNote) anItem).getSummary(), aGuid });

            } else if (anItem instanceof Tag) {
                String insert = "INSERT INTO EvernoteItem (ItemUuid, ItemType, EvernoteGuid, Dirty)"
                        + " VALUES (?, 'Tag', ?, 0)";

                database.execSQL(insert, new Object[] { ((Tag) anItem).getKey(), aGuid });
            }
        }
    }

    /**
     * Inserts or updates a highlight.
     *
     * @param aHighlight The Highlight object to be saved.
     * @return If true, the save was successful.
     */
    public boolean saveHighlight(Highlight aHighlight) {
        // An id above 0 means the highlight is already stored. Then only its colour, held in
        // verse, is updated by UUID, the statement is logged, and the method returns. Otherwise a
        // new Highlight row is inserted with a fresh UUID, a ReferenceAttachment row ties it to
        // the passage, and both statements are logged as one batch.
        synchronized (lock) {
            String sql;
            String uuid = aHighlight.getLabel();

            if (aHighlight.getId() > 0) {
                sql = "UPDATE Highlight SET Colour = " + aHighlight.getVerse() + " WHERE UUID = " + quote(aHighlight.getLabel());
                database.execSQL(sql);
                logSyncStatements(new String[]{sql});
                return true;
            } else {
                // The UUID generated here is what getHighlight and getHighlights join on, through
                // ReferenceAttachment.TypeUUID.
                uuid = UUID.randomUUID().toString();
                sql = "INSERT INTO Highlight (Word, Colour, UUID) VALUES (" +
                        aHighlight.getChapter() + ", " + aHighlight.getVerse() + ", '" + uuid + "')";
            }

            ArrayList<String> sqlStatements = new ArrayList<String>();

            database.execSQL(sql);
            // Must run before the attachment INSERT, which would otherwise be the last inserted
            // row. The attachment's TypeId then uses the id set here.
            aHighlight.setId(lastInsertId());
            // The new UUID is written back into label, so the attachment insert below and later
            // updates or deletes through this object can use it.
            aHighlight.setLabel(uuid);
            sqlStatements.add(sql);

            Passage ref = aHighlight.getBook();
            // The book's kind and id fill BookType and BookName, the two columns the highlight
            // lookups compare against.
            BaseBook bookInterface = BookFactory.getInstance().getBookOfType(ref.getBookId(), ref.getType());
            String refUUID = UUID.randomUUID().toString();
            // Worked example: a Bible passage at division 1, book 43, chapter 3, verse 16 with new
            // highlight id 12 inserts the book's kind and id, then 1, 43, 3, 16, reading 1,
            // 'Highlight', 12, the highlight UUID and a fresh attachment UUID.
            String insertReference = "INSERT INTO ReferenceAttachment (BookType, BookName, Division, Book, Chapter, Verse, Reading, Type, TypeId, TypeUUID, UUID)" +
                    " VALUES (" + quote(bookInterface.getBookInfo().getKind()) + ", " + quote(bookInterface.getBookId()) + ", " + ref.getDivision() + ", " + ref.getBook() + ", " + ref.getChapter() + ", " + ref.getVerse() + ", " + ((ref instanceof DevotionalReference) ? ((DevotionalReference) ref).getReading() : 1) + ", 'Highlight', " + aHighlight.getId() + ", " + quote(aHighlight.getLabel()) + ", '" + refUUID + "')";

            database.execSQL(insertReference);
            sqlStatements.add(insertReference);

            logSyncStatements(sqlStatements.toArray(new String[]{}));

            return true;
        }
    }

    /**
     * Inserts a Category object and updates the object's ID and UUID.
     *
     * @param category The Category object to be inserted.
     * @return A bool indicating the success of the operation.
     */
    public boolean insertCategory(Category category) {
        synchronized (lock) {
            // The UUID is generated here. Together with the new row id, it is written back into
            // the category, with the UUID in the description field, so the caller's object can be
            // updated or attached right away.
            String uuid = UUID.randomUUID().toString();

            // Create a new category and update the category object
            String sql = "INSERT INTO Category (Name, UUID, Colour) VALUES ('" + category.getName().replace("'", "''") + "', '" + uuid + "', " + category.getColour() + ")";
            database.execSQL(sql);

            category.setId(lastInsertId());
            category.setDescription(uuid);

            logSyncStatements(new String[] { sql });

            return true;
        }
    }

    /**
     * Deletes a highlight.
     *
     * @param aHighlight The Highlight object to be deleted.
     * @return A bool indicating the success of the operation.
     */
    public boolean deleteHighlight(Highlight aHighlight) {
        // The attachment rows are deleted first, then the highlight row, and both statements are
        // logged as one batch in that order. Both deletes use only the UUID in label, so the
        // object's id may be unset.
        synchronized (lock) {
            ArrayList<String> sqlStatements = new ArrayList<String>();
            String sql = "DELETE FROM ReferenceAttachment WHERE Type = 'Highlight' AND TypeUUID = " + quote(aHighlight.getLabel());
            database.execSQL(sql);

            sqlStatements.add(sql);

            sql = "DELETE FROM Highlight WHERE UUID = " + quote(aHighlight.getLabel());
            database.execSQL(sql);

            sqlStatements.add(sql);

            logSyncStatements(sqlStatements.toArray(new String[]{}));

            return true;
        }
    }

    /**
     * Updates a Tag.
     *
     * @param aTag The Tag to be updated.
     * @return A bool indicating the success of the operation.
     */
    public boolean updateTag(Tag aTag) {
        synchronized (lock) {
            // replaceAll takes a regular expression, but a lone apostrophe has no special meaning
            // there, so it doubles each apostrophe just as replace would.
            String sql = "UPDATE Tag SET Name = '" + aTag.getName().replaceAll("'", "''") + "' WHERE UUID = " + quote(aTag.getKey());
            database.execSQL(sql);

            logSyncStatements(new String[]{sql});

            // After the rename, the tag's EvernoteItem link, clean or dirty, is marked Dirty = 1.
            // getEvernoteGuid takes lock again, which is allowed because the current thread
            // already holds it. The Dirty update is not logged.
            String guid = getEvernoteGuid(aTag);

            if (guid != null) {
                database.execSQL("UPDATE EvernoteItem SET Dirty = 1 WHERE EvernoteGuid = ?", new Object[] { guid });
            }

            return true;
        }
    }

    /**
     * Inserts a Tag attachment.
     *
     * @param aTag The Tag to be attached.
     * @param aUuid The UUID of the entity for which to create an attachment.
     * @param aType The type of entity for which to create an attachment.
     * @return A bool indicating the success of the operation.
     */
    public boolean addTagAttachment(Tag aTag, String aUuid, String aType) {
        synchronized (lock) {
            // Each call inserts a new attachment row with its own UUID and leaves TypeId unset. No
            // check for an existing identical attachment is made, so calling twice attaches the
            // same tag twice.
            String sql = "INSERT INTO TagAttachment (Type, TypeUUID, UUID, TagUUID) VALUES (" + quote(aType) + ", " + quote(aUuid) + ", '" + UUID.randomUUID().toString() + "', " + quote(aTag.getKey()) + ")";
            database.execSQL(sql);

            logSyncStatements(new String[]{sql});

            return true;
        }
    }

    /**
     * Inserts or updates an underline and updates the provided object with the result of the DB update.
     *
     * @param anUnderline The Underline object to be saved.
     * @return True if successful, False if not.
     */
    public boolean saveUnderline(Underline anUnderline) {
        // Same flow as saveHighlight, but the local id lives in index. An index above 0 updates
        // only the colour, held in verse. Otherwise the Underline row and its ReferenceAttachment
        // row are inserted and logged together.
        synchronized (lock) {
            String sql;
            String uuid = anUnderline.getLabel();

            if (anUnderline.getIndex() > 0) {
                sql = "UPDATE Underline SET Colour = " + anUnderline.getVerse() + " WHERE UUID = " + quote(anUnderline.getLabel());
                database.execSQL(sql);
                logSyncStatements(new String[]{sql});
                return true;
            } else {
                uuid = UUID.randomUUID().toString();
                sql = "INSERT INTO Underline (Word, Colour, UUID) VALUES (" + anUnderline.getChapter() +
                        ", " + anUnderline.getVerse() + ", '" + uuid + "')";
            }

            ArrayList<String> sqlStatements = new ArrayList<String>();

            database.execSQL(sql);
            // Setting the label before reading lastInsertId does not touch the database.
            // lastInsertId only has to run before the attachment INSERT below.
            anUnderline.setLabel(uuid);
            anUnderline.setIndex(lastInsertId());
            sqlStatements.add(sql);

            Passage ref = anUnderline.getBook();
            BaseBook bookInterface = BookFactory.getInstance().getBookOfType(ref.getBookId(), ref.getType());
            String refUUID = UUID.randomUUID().toString();
            // TypeId gets the new index and TypeUUID the new label. Reading is 1 unless the
            // passage is a DevotionalReference.
            String insertReference = "INSERT INTO ReferenceAttachment (BookType, BookName, Division, Book, Chapter, Verse, Reading, Type, TypeId, TypeUUID, UUID) " +
                    "VALUES (" + quote(bookInterface.getBookInfo().getKind()) + ", " + quote(bookInterface.getBookId()) + ", " +
                    ref.getDivision() + ", " + ref.getBook() + ", " + ref.getChapter() +
                    ", " + ref.getVerse() + ", " + ((ref instanceof DevotionalReference) ? ((DevotionalReference) ref).getReading() : 1) + ", 'Underline', " +
                    anUnderline.getIndex() + ", " + quote(anUnderline.getLabel()) + ", '" + refUUID + "')";

            database.execSQL(insertReference);
            sqlStatements.add(insertReference);

            logSyncStatements(sqlStatements.toArray(new String[]{}));

            return true;
        }
    }

    /**
     * Updates a bookmark and returns whether the update was successful.
     *
     * @param aBookmark The Bookmark object to be updated.
     * @return True if successful, False if not.
     */
    public boolean updateBookmark(Bookmark aBookmark) {
        // Writes the AllTranslations flag. When no stored copy is found, or the flag changed, it
        // also moves the bookmark's ReferenceAttachment row to a passage chosen through the book
        // and logs the batch. Any exception returns false, but statements already run stay
        // applied.
        synchronized (lock) {
            try {
                ArrayList<String> sqlStatements = new ArrayList<String>();
                Bookmark oldBookmark = null;

                // Finds the stored copy by scanning the bookmarks on the same reference for a
                // matching UUID. When several match, the last one wins.
                for (Bookmark b : getBookmarksByReference(aBookmark.getReference()))
                    if (b.getPassageKey().equals(aBookmark.getPassageKey()))
                        oldBookmark = b;

                // Runs unconditionally, before the stored copy and the new object are compared.
                String bookmarkSql = "UPDATE Bookmark SET AllTranslations = " + (aBookmark.isChecked() ? "1" : "0") + " WHERE UUID = " + quote(aBookmark.getPassageKey());

                database.execSQL(bookmarkSql);
                sqlStatements.add(bookmarkSql);

                // Update the reference's version range if necessary
                if ((oldBookmark == null) || (oldBookmark.isChecked() != aBookmark.isChecked())) {
                    Passage resolvedPassageFrom = aBookmark.getReference();
                    BaseBook bookInterface = BookFactory.getInstance().getBookOfType(resolvedPassageFrom.getBookId(), resolvedPassageFrom.getType());
                    // When getBookOfType returns null, neither the reference update nor the log
                    // happens, but the flag update above stays applied and the method returns
                    // true.
                    if (bookInterface != null) {
                        if ((oldBookmark != null) && oldBookmark.isChecked() && aBookmark.isChecked()) {
                            // Both bookmarks are for AllTranslations, so get the last version in the range.
                            resolvedPassageFrom = bookInterface.getLastPassage(resolvedPassageFrom);

                        } else if ((oldBookmark != null) && !oldBookmark.isChecked() && aBookmark.isChecked()) {
                            // The oldBookmark is not for AllTranslations and the new one is, so get the first version in the range.
                            resolvedPassageFrom = bookInterface.resolvePassage(resolvedPassageFrom);
                        }

                        // Every ReferenceAttachment row of type Bookmark with this UUID is moved
                        // to the chosen division, book, chapter, verse and reading. BookType and
                        // BookName are not changed.
                        String refSql = "UPDATE ReferenceAttachment "
                                + "SET Division = " + resolvedPassageFrom.getDivision() + ", Book = " + resolvedPassageFrom.getBook() + ", "
                                + "Chapter = " + resolvedPassageFrom.getChapter() + ", Verse = " + resolvedPassageFrom.getVerse() + ", "
                                + "Reading = " + ((resolvedPassageFrom instanceof DevotionalReference)
                                    ? ((DevotionalReference) resolvedPassageFrom).getReading() : 1)
                                + " WHERE TypeUUID = " + quote(aBookmark.getPassageKey()) + " "
                                + "AND Type = 'Bookmark'";

                        database.execSQL(refSql);
                        sqlStatements.add(refSql);

                        // The batch is logged only on this path. When the flag is unchanged, the
                        // AllTranslations update is applied here but not logged.
                        logSyncStatements(sqlStatements.toArray(new String[] {}));

                    }
                }
            } catch (Exception ex) {
                return false;
            }

            return true;
        }
    }
    /**
     * Adds the specified category to the entity with the specified UUID.
     *
     * @param aUuid The UUID of the entity, either MarginNote or Bookmark.
     * @param aType The name of the entity, either "MarginNote" or "Bookmark".
     * @param aCategory The category to attach. If null, any existing category for that entity is removed.
     * @return Return true if successful.
     */
    public boolean setCategoryAttachment(String aUuid, String aType, Category aCategory) {
        synchronized (lock) {
            ArrayList<String> sqlStatements = new ArrayList<String>();
            // Delete, then insert, keeps at most one category per entity. getCategoryForAttachment
            // relies on that when it reads the first match. A null category runs only this delete.
            String sql = "DELETE FROM CategoryAttachment WHERE Type = " + quote(aType) + " AND TypeUUID = " + quote(aUuid);
            database.execSQL(sql);

            sqlStatements.add(sql);

            // If aCategory is null, this is just being used to clear existing categories
            if (aCategory != null) {
                // A null description throws on the next line, so execution only continues with
                // categoryUUID equal to the category's UUID. The attachment row's UUID and
                // CategoryUUID therefore hold the same value.
                String categoryUUID = aCategory.getDescription() == null ? UUID.randomUUID().toString() : aCategory.getDescription();

                // The throw comes after the DELETE, so the old attachment is already removed and
                // nothing is logged.
                if (aCategory.getDescription() == null)
                    throw new RuntimeException("Category UUID is NULL while creating a category attachment");

                String insertSQL = "INSERT INTO CategoryAttachment (Type, TypeUUID, UUID, CategoryUUID) VALUES (" + quote(aType) +
                        ", " + quote(aUuid) +
                        ", " + quote(categoryUUID) +
                        ", " + quote(aCategory.getDescription()) + ")";

                database.execSQL(insertSQL);
                sqlStatements.add(insertSQL);
            }

            // The DELETE is logged together with the INSERT, or alone when a null category
            // only clears the existing category.
            logSyncStatements(sqlStatements.toArray(new String[]{}));

            return true;
        }
    }

    /**
     * Returns a list of MarginNotes belonging to a category.
     *
     * @param aCategory The category to search.
     * @param aDrafts If true, return drafts.
     * @return A list of MarginNotes belonging to a category.
     */
    public MarginNote[] getMarginNotesByCategory(Category aCategory, boolean aDrafts) {
        // Returns the category's notes newest first, filtered on the Draft column. The LEFT join
        // keeps notes that have no reference. GROUP BY mn.ID collapses notes with several
        // references into one row, so each note here carries at most one passage.
        ArrayList<MarginNote> notes = new ArrayList<MarginNote>();
        SimpleDateFormat dateFormat;
        Cursor c;
        Passage ref = null;

        // The query and every nested getTagsForAttachment call run under lock. The nested calls
        // take the same monitor again, which Java's reentrant monitors allow.
        synchronized (lock) {
            String[] arguments = new String[]{aCategory.getDescription()};
            // aDrafts picks the Draft test: true gives Draft <> 0 and false gives Draft = 0. The
            // reference join here matches TypeId against the note's local row id, while the
            // category joins use UUIDs.
            c = database.rawQuery("SELECT mn.ID, mn.Date, mn.Title, mn.Body, mn.AllTranslations, mn.Draft, mn.UUID, mn.DraftUUID, ra.BookName, ra.BookType, ra.Division, ra.Book, ra.Chapter, ra.Verse, ra.Reading " +
                    "FROM MarginNote mn " +
                    "LEFT OUTER JOIN ReferenceAttachment ra ON ra.Type = 'MarginNote' AND ra.TypeId = mn.ID " +
                    "INNER JOIN CategoryAttachment ca ON ca.Type = 'MarginNote' AND ca.TypeUUID = mn.UUID " +
                    "INNER JOIN Category c ON c.UUID = ca.CategoryUUID " +
                    "WHERE mn.Draft " + (aDrafts ? "<>" : "=") + " 0 AND c.UUID = ? " +
                    "GROUP BY mn.ID " +
                    "ORDER BY mn.Date DESC", arguments);
            // A fresh SimpleDateFormat per call avoids sharing one across threads, since the class
            // is not thread-safe. Locale.ENGLISH keeps parsing independent of the device locale.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (c != null) {
                while (c.moveToNext()) {
                    MarginNote note = new MarginNote();
                    note.setId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        note.setDate(dateFormat.parse(c.getString(1)));
                    } catch(Exception ex) {
                        note.setDate(new Date());
                    }

                    note.setName(c.getString(2));
                    note.setDescription(c.getString(3));
                    // Field mapping shared by every note reader: AllTranslations = 1 sets enabled,
                    // Draft sets both hidden (when non-zero) and position (the raw value), UUID
                    // goes to summary and DraftUUID to source.
                    note.setEnabled(c.getInt(4) == 1);
                    note.setHidden(c.getInt(5) != 0);
                    note.setPosition(c.getInt(5));
                    note.setSummary(c.getString(6));
                    note.setSource(c.getString(7));

                    // Column 8, BookName, is null when the LEFT join found no reference row, and
                    // the note then gets an empty verses array.
                    if (c.isNull(8)) {
                        note.setVerses(new Passage[] {});

                    } else {
                        String bookName = c.getString(8);
                        String bookType = c.getString(9);

                        // Same six-way BookType mapping as loadMarginNoteReferences, built from
                        // the single joined reference row.
                        if (bookType.equals("Bible"))
                            ref = new BibleReference(bookType, bookName);

                        else if (bookType.equals("Commentary"))
                            ref = new CommentaryReference(bookType, bookName);

                        else if (bookType.equals("Cross Reference"))
                            ref = new CrossReference(bookType, bookName);

                        else if (bookType.equals("Dictionary"))
                            ref = new DictionaryReference(bookType, bookName);

                        else if (bookType.equals("Devotional"))
                            ref = new DevotionalReference(bookType, bookName);

                        else if (bookType.equals("Other"))
                            ref = new NarrativeReference(bookType, bookName);

                        ref.setDivision(c.getInt(10));
                        ref.setBook(c.getInt(11));
                        ref.setChapter(c.getInt(12));
                        ref.setVerse(c.getInt(13));

                        if (ref instanceof DevotionalReference)
                            ((DevotionalReference) ref).setReading(c.getInt(14));

                        note.setVerses(new Passage[]{ ref });
                    }

                    // Get the tags attached to this margin note.
                    note.setNotes(getTagsForAttachment(note.getSummary(), "MarginNote"));

                    notes.add(note);
                }

                c.close();
            }
        }

        // Returns an empty array when nothing matches or the cursor is null.
        return notes.toArray(new MarginNote[] {});
    }

    /**
     * Returns margin notes that have a specific tag assigned.
     *
     * @param aTag The Tag to search.
     * @param aDrafts If true, return drafts.
     * @return An array of MarginNote objects that have the specified tag assigned.
     */
    public MarginNote[] getMarginNotesByTag(Tag aTag, boolean aDrafts) {
        // Same shape as getMarginNotesByCategory, but joined through TagAttachment and Tag by
        // UUID. Each note still carries at most one passage because of GROUP BY mn.ID.
        ArrayList<MarginNote> notes = new ArrayList<MarginNote>();
        SimpleDateFormat dateFormat;
        Cursor c;
        Passage ref = null;

        synchronized (lock) {
            // Concatenating "" turns a null key into the text null, which matches no UUID, so no
            // null is passed as a bind argument.
            String[] arguments = new String[]{ aTag.getKey() + "" };
            c = database.rawQuery("SELECT mn.ID, mn.Date, mn.Title, mn.Body, mn.AllTranslations, mn.Draft, mn.UUID, mn.DraftUUID, ra.BookName, ra.BookType, ra.Division, ra.Book, ra.Chapter, ra.Verse, ra.Reading " +
                    "FROM MarginNote mn " +
                    "LEFT OUTER JOIN ReferenceAttachment ra ON ra.Type = 'MarginNote' AND ra.TypeId = mn.ID " +
                    "INNER JOIN TagAttachment ta ON ta.Type = 'MarginNote' AND ta.TypeUUID = mn.UUID " +
                    "INNER JOIN Tag t ON t.UUID = ta.TagUUID " +
                    "WHERE mn.Draft " + (aDrafts ? "<>" : "=") + " 0 AND t.UUID = ? " +
                    "GROUP BY mn.ID " +
                    "ORDER BY mn.Date DESC", arguments);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (c != null) {
                while (c.moveToNext()) {
                    MarginNote note = new MarginNote();

                    // Create a MarginNote object from the values in the result
                    note.setId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        note.setDate(dateFormat.parse(c.getString(1)));
                    } catch (Exception ex) {
                        note.setDate(new Date());
                    }

                    note.setName(c.getString(2));
                    note.setDescription(c.getString(3));
                    note.setEnabled(c.getInt(4) == 1);
                    note.setHidden(c.getInt(5) != 0);
                    note.setPosition(c.getInt(5));
                    note.setSummary(c.getString(6));
                    note.setSource(c.getString(7));

                    // If no reference was found, create an empty array.
                    if (c.isNull(8)) {
                        note.setVerses(new Passage[]{});

                    } else {
                        String bookName = c.getString(8);
                        String bookType = c.getString(9);

                        if (bookType.equals("Bible"))
                            ref = new BibleReference(bookType, bookName);

                        else if (bookType.equals("Commentary"))
                            ref = new CommentaryReference(bookType, bookName);

                        else if (bookType.equals("Cross Reference"))
                            ref = new CrossReference(bookType, bookName);

                        else if (bookType.equals("Dictionary"))
                            ref = new DictionaryReference(bookType, bookName);

                        else if (bookType.equals("Devotional"))
                            ref = new DevotionalReference(bookType, bookName);

                        else if (bookType.equals("Other"))
                            ref = new NarrativeReference(bookType, bookName);

                        ref.setDivision(c.getInt(10));
                        ref.setBook(c.getInt(11));
                        ref.setChapter(c.getInt(12));
                        ref.setVerse(c.getInt(13));

                        if (ref instanceof DevotionalReference)
                            ((DevotionalReference) ref).setReading(c.getInt(14));

                        note.setVerses(new Passage[] { ref });
                    }

                    // Get the tags attached to this margin note.
                    note.setNotes(getTagsForAttachment(note.getSummary(), "MarginNote"));

                    notes.add(note);
                }

                c.close();
            }
        }

        return notes.toArray(new MarginNote[] {});
    }

    /**
     * Returns a list of MarginNotes whose title and body contain aSearchString.
     *
     * @param aSearchString The search string.
     * @param aDrafts If true, return drafts.
     * @return A list of MarginNotes that match the specified search.
     */
    public MarginNote[] searchMarginNotes(String aSearchString, boolean aDrafts) {
        // Finds notes whose title or body contains the search text anywhere. Any exception, from
        // the preference read, the query or a row, is swallowed, and the notes gathered up to that
        // point are returned.
        ArrayList<MarginNote> notes = new ArrayList<MarginNote>();
        SimpleDateFormat dateFormat;
        Cursor c;

        try {
            // Normal sql search is not case sensitive. GLOB searches are.
            // Depending on the search preference set by the user, determine the form of the search necessary
            String searchString = aSearchString;
            synchronized (lock) {
                // The stored SearchCaseSensitive preference wins, with the built-in setting as its
                // default.
                boolean caseSensitive = Utils.getPreferences().getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
                String matchType = "LIKE";
                String wildcard = "%";

                // Case-sensitive searches use GLOB with * as the wildcard and turn any % the user
                // typed into *. Other searches use LIKE with % and turn * into %. Example:
                // grace*love case-insensitively becomes %grace%love%, and case-sensitively
                // grace%love becomes *grace*love*.
                if (caseSensitive) {
                    matchType = "GLOB";
                    wildcard = "*";
                    searchString = searchString.replaceAll("[%]", "*");
                } else
                    searchString = searchString.replaceAll("[*]", "%");

                // The same pattern is bound to both placeholders. Because the text is bound,
                // quotes in it need no escaping. In SQLite, LIKE folds case only for ASCII
                // letters.
                String pattern = wildcard + searchString + wildcard;
                c = database.rawQuery("SELECT ID, Date, Title, Body, AllTranslations, Draft, UUID, DraftUUID FROM MarginNote " +
                        "WHERE Draft " + (aDrafts ? "<>" : "=") + " 0 AND (Title " + matchType + " ? " +
                        "OR Body " + matchType + " ?)", new String[] { pattern, pattern });
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                if (c != null) {
                    while (c.moveToNext()) {
                        MarginNote note = new MarginNote();

                        // Declared per note, so each note's reference loop starts from null.
                        Passage ref = null;
                        note.setId(c.getInt(0));

                        // If there is an exception parsing the date, use the current time.
                        try {
                            note.setDate(dateFormat.parse(c.getString(1)));

                        } catch (Exception ex) {
                            note.setDate(new Date());
                        }

                        note.setName(c.getString(2));
                        note.setDescription(c.getString(3));
                        note.setEnabled(c.getInt(4) == 1);
                        note.setHidden(c.getInt(5) != 0);
                        note.setPosition(c.getInt(5));
                        note.setSummary(c.getString(6));
                        note.setSource(c.getString(7));

                        ArrayList<Passage> refs = new ArrayList<Passage>();
                        // Loads all references of each note by UUID, so a note here can carry
                        // several passages, unlike the category and tag queries. This second query
                        // runs while the outer cursor is still open.
                        Cursor rc = database.rawQuery("SELECT Division, Book, Chapter, Verse, Reading, BookType, BookName FROM ReferenceAttachment WHERE Type = 'MarginNote' AND TypeUUID = ?", new String[]{note.getSummary()});

                        if (rc != null) {
                            while (rc.moveToNext()) {
                                String bookType = rc.getString(5);
                                String bookName = rc.getString(6);

                                if (bookType.equals("Bible"))
                                    ref = new BibleReference(bookType, bookName);

                                else if (bookType.equals("Commentary"))
                                    ref = new CommentaryReference(bookType, bookName);

                                else if (bookType.equals("Cross Reference"))
                                    ref = new CrossReference(bookType, bookName);

                                else if (bookType.equals("Dictionary"))
                                    ref = new DictionaryReference(bookType, bookName);

                                else if (bookType.equals("Devotional"))
                                    ref = new DevotionalReference(bookType, bookName);

                                else if (bookType.equals("Other"))
                                    ref = new NarrativeReference(bookType, bookName);

                                ref.setDivision(rc.getInt(0));
                                ref.setBook(rc.getInt(1));
                                ref.setChapter(rc.getInt(2));
                                ref.setVerse(rc.getInt(3));

                                if (ref instanceof DevotionalReference)
                                    ((DevotionalReference) ref).setReading(rc.getInt(4));

                                refs.add(ref);
                            }

                            rc.close();
                        }

                        // A note without reference rows gets an empty array.
                        note.setVerses(refs.toArray(new Passage[] {}));

                        // Add tag attachments.
                        note.setNotes(getTagsForAttachment(note.getSummary(), "MarginNote"));

                        notes.add(note);
                    }

                    c.close();
                }
            }
        } catch (Exception e) {
        }

        return notes.toArray(new MarginNote[] {});
    }

    /**
     * Returns either the draft or the non-draft MarginNotes.
     * @param aDrafts If true, return drafts.
     * @return An array of MarginNote objects.
     */
    public MarginNote[] getAllMarginNotesFiltered(boolean aDrafts) {
        ArrayList<MarginNote> notes = new ArrayList<MarginNote>();
        SimpleDateFormat dateFormat;
        Cursor c;

        synchronized (lock) {
            // Returns drafts or non-drafts, newest first. Date is stored as yyyy-MM-dd HH:mm:ss
            // text, whose zero-padded fields sort in time order when compared as strings.
            c = database.rawQuery("SELECT ID, Date, Title, Body, AllTranslations, Draft, UUID, DraftUUID FROM MarginNote " +
                    "WHERE Draft " + (aDrafts ? "<>" : "=") + " 0 ORDER BY Date DESC", null);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (c != null) {
                while (c.moveToNext()) {
                    MarginNote note = new MarginNote();

                    // Create a MarginNote object from the values in the result
                    note.setId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        note.setDate(dateFormat.parse(c.getString(1)));
                    } catch (Exception ex) {
                        note.setDate(new Date());
                    }

                    note.setName(c.getString(2));
                    note.setDescription(c.getString(3));
                    note.setEnabled(c.getInt(4) == 1);
                    note.setHidden(c.getInt(5) != 0);
                    note.setPosition(c.getInt(5));
                    note.setSummary(c.getString(6));
                    note.setSource(c.getString(7));

                    // Add verse attachments.
                    loadMarginNoteReferences(note);

                    // Get the tags attached to this margin note.
                    note.setNotes(getTagsForAttachment(note.getSummary(), "MarginNote"));

                    notes.add(note);
                }

                c.close();
            }

            // Returned inside the synchronized block. The list is local, so returning it there or
            // after the block gives the same result.
            return notes.toArray(new MarginNote[] {});
        }
    }

    /**
     * Returns all bookmarks for a specified reference.
     *
     * @param aRef The reference for which to retrieve bookmarks.
     * @return An array of Bookmark objects matching the specified reference.
     */
    public Bookmark[] getBookmarksByReference(Passage aRef) {
        // Bookmarks match in one of two ways. The first is an exact hit on the given passage with
        // the same book id. The second is a hit on the passage the book resolves it to, where the
        // bookmark is AllTranslations or its BookName is '*'. insertBookmark stores checked
        // bookmarks at the resolved passage, which is why the second test uses it.
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        SimpleDateFormat dateFormat;
        Cursor c;

        synchronized (lock) {
            BaseBook bookInterface = BookFactory.getInstance().getBookOfType(aRef.getBookId(), aRef.getType());

            // A null book skips the query, and the result is an empty array.
            if (bookInterface != null) {
                Passage resolvedPassageFrom = bookInterface.resolvePassage(aRef);

                // Twelve arguments fill the placeholders in order: BookType, then the exact
                // passage's division, book, chapter, verse, reading and book id, then the resolved
                // passage's division, book, chapter, verse and reading.
                String[] arguments = new String[]{
                        bookInterface.getBookInfo().getKind(),
                        aRef.getDivision() + "", aRef.getBook() + "", aRef.getChapter() + "",
                        aRef.getVerse() + "", ((aRef instanceof DevotionalReference) ? ((DevotionalReference) aRef).getReading() : 1) + "",
                        bookInterface.getBookId(),
                        resolvedPassageFrom.getDivision() + "", resolvedPassageFrom.getBook() + "",
                        resolvedPassageFrom.getChapter() + "", resolvedPassageFrom.getVerse() + "",
                        ((resolvedPassageFrom instanceof DevotionalReference) ? ((DevotionalReference) resolvedPassageFrom).getReading() : 1) + ""
                };
                c = database.rawQuery("SELECT bm.ID, bm.Date, bm.AllTranslations, bm.UUID" +
                        " FROM Bookmark bm" +
                        " INNER JOIN ReferenceAttachment ra ON ra.Type = 'Bookmark' AND ra.TypeUUID = bm.UUID" +
                        " WHERE ra.BookType = ?" +
                        " AND ((ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND ra.BookName = ?)" +
                        " OR (ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND (bm.AllTranslations = 1 OR ra.BookName = '*')))", arguments);
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                if (c != null) {
                    while (c.moveToNext()) {
                        Bookmark b = new Bookmark();

                        // Create a Bookmark object from the values in the result
                        b.setBookmarkId(c.getInt(0));

                        // If there is an exception parsing the date, use the current time.
                        try {
                            b.setDate(dateFormat.parse(c.getString(1)));
                        } catch (Exception ex) {
                            b.setDate(new Date());
                        }

                        b.setChecked(c.getInt(2) == 1);
                        b.setPassageKey(c.getString(3));
                        // Each bookmark gets the caller's reference, not the stored one, even when
                        // it matched through the resolved passage.
                        b.setReference(aRef);

                        // Add tag attachments.
                        b.setLabels(getTagsForAttachment(b.getPassageKey(), "Bookmark"));

                        bookmarks.add(b);
                    }

                    c.close();
                }
            }

            return bookmarks.toArray(new Bookmark[] {});
        }
    }

    /**
     * Returns a MarginNote with the specified UUID.
     *
     * @param aUuid The UUID of the margin note to retrieve.
     * @return A MarginNote with the specified UUID, or null if none exists.
     */
    public MarginNote getMarginNoteByUuid(String aUuid) {
        MarginNote note = null;

        synchronized (lock) {
            String[] arguments = new String[] { aUuid };
            // Reads at most one row. References and tags are then loaded through nested calls
            // under the same lock.
            Cursor c = database.rawQuery("SELECT ID, Date, Title, Body, AllTranslations, Draft, UUID, DraftUUID FROM MarginNote WHERE UUID = ?", arguments);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (c != null) {
                if (c.moveToFirst()) {
                    note = new MarginNote();
                    note.setId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        note.setDate(dateFormat.parse(c.getString(1)));
                    } catch (Exception ex) {
                        note.setDate(new Date());
                    }

                    note.setName(c.getString(2));
                    note.setDescription(c.getString(3));
                    note.setEnabled(c.getInt(4) == 1);
                    note.setHidden(c.getInt(5) != 0);
                    note.setPosition(c.getInt(5));
                    note.setSummary(c.getString(6));
                    note.setSource(c.getString(7));

                    loadMarginNoteReferences(note);
                    note.setNotes(getTagsForAttachment(note.getSummary(), "MarginNote"));
                }

                c.close();
            }

            return note;
        }
    }

    /**
     * Returns an underline for the specified reference.
     *
     * @param aRef The reference.
     * @param aWord The word index of the underline.
     * @return An underline, or null if not a match for the specified word or reference.
     */
    public Underline getUnderline(Passage aRef, int aWord) {
        // Same lookup as getHighlight, but against the Underline table; a '*' BookName again
        // matches any book of the same kind. Returns null when nothing matches.
        synchronized (lock) {
            Underline u = null;

            BaseBook bookInterface = BookFactory.getInstance().getBookOfType(aRef.getBookId(), aRef.getType());
            String[] arguments = new String[] {
                    aWord + "", aRef.getDivision() + "", aRef.getBook() + "", aRef.getChapter() + "",
                    aRef.getVerse() + "", ((aRef instanceof DevotionalReference) ? ((DevotionalReference) aRef).getReading() : 1) + "",
                    bookInterface.getBookInfo().getKind(), bookInterface.getBookId()
            };
            Cursor c = database.rawQuery("SELECT ul.ID, ul.Word, ul.Colour, ul.UUID FROM Underline ul INNER JOIN ReferenceAttachment ra ON ra.Type = 'Underline' AND ra.TypeUUID = ul.UUID WHERE ul.Word = ? AND ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND (ra.BookName = ? OR ra.BookName = '*')", arguments);
            if (c != null) {
                if (c.moveToFirst()) {
                    u = new Underline();
                    // Field mapping used by every underline reader: ID goes to index, Word to
                    // chapter, Colour to verse and UUID to label.
                    u.setIndex(c.getInt(0));
                    u.setChapter(c.getInt(1));
                    u.setVerse(c.getInt(2));
                    u.setLabel(c.getString(3));
                    u.setBook(aRef);
                }

                c.close();
            }

            return u;
        }
    }

    /**
     * Returns a bookmark with a specified ID.
     *
     * @param aID The ID of the bookmark to get.
     * @return A Bookmark object, or null if none exists.
     */
    public Bookmark getBookmarkById(int aID) {
        Bookmark bookmark = null;

        synchronized (lock) {
            // The id is bound as text. The result is null when no bookmark has that id.
            String[] arguments = new String[] { "" + aID };
            Cursor c = database.rawQuery("SELECT ID, Date, AllTranslations, UUID FROM Bookmark WHERE ID = ?", arguments);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (c != null) {
                if (c.moveToNext()) {
                    bookmark = new Bookmark();

                    bookmark.setBookmarkId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        bookmark.setDate(dateFormat.parse(c.getString(1)));
                    } catch (Exception ex) {
                        bookmark.setDate(new Date());
                    }

                    bookmark.setChecked(c.getInt(2) == 1);
                    bookmark.setPassageKey(c.getString(3));

                    arguments = new String[] { bookmark.getPassageKey() };
                    // A second cursor fetches the reference by the bookmark's UUID while the outer
                    // cursor is still open. Only the first reference row is used. When there is
                    // none, the bookmark's reference stays unset.
                    Cursor refCursor = database.rawQuery("SELECT Division, Book, Chapter, Verse, Reading, BookType, BookName FROM ReferenceAttachment WHERE Type = 'Bookmark' AND TypeUUID = ?", arguments);

                    if (refCursor != null) {
                        if (refCursor.moveToFirst()) {
                            Passage ref = null;
                            String bookType = refCursor.getString(5);
                            String bookName = refCursor.getString(6);

                            if (bookType.equals("Bible"))
                                ref = new BibleReference(bookType, bookName);

                            else if (bookType.equals("Commentary"))
                                ref = new CommentaryReference(bookType, bookName);

                            else if (bookType.equals("Cross Reference"))
                                ref = new CrossReference(bookType, bookName);

                            else if (bookType.equals("Dictionary"))
                                ref = new DictionaryReference(bookType, bookName);

                            else if (bookType.equals("Devotional"))
                                ref = new DevotionalReference(bookType, bookName);

                            else if (bookType.equals("Other"))
                                ref = new NarrativeReference(bookType, bookName);

                            ref.setDivision(refCursor.getInt(0));
                            ref.setBook(refCursor.getInt(1));
                            ref.setChapter(refCursor.getInt(2));
                            ref.setVerse(refCursor.getInt(3));

                            if (ref instanceof DevotionalReference)
                                ((DevotionalReference) ref).setReading(refCursor.getInt(4));

                            bookmark.setReference(ref);
                        }

                        refCursor.close();
                    }

                    // Add tag attachments.
                    bookmark.setLabels(getTagsForAttachment(bookmark.getPassageKey(), "Bookmark"));
                }

                c.close();
            }

            return bookmark;
        }
    }

    /**
     * Get the Evernote item that corresponds to the specified Evernote guid.
     *
     * @param aGuid The Evernote guid of the item being retrieved.
     * @return The Evernote item that corresponds to the specified Evernote guid.
     */
    public Object getEvernoteItem(String aGuid, boolean isDirty) {
        // Takes the first link for the guid and dirty state, then loads the item through
        // getTagByUuid or getMarginNoteByUuid, both of which take lock again. Unknown item types
        // give null. Exceptions are logged and also give null.
        Object item = null;

        synchronized (lock) {
            try {
                // Dirty is bound as the text 1 or 0, matching the values insertEvernoteItem and
                // the Dirty updates store.
                String[] arguments = new String[]{ aGuid, (isDirty ? "1" : "0") };
                Cursor c = database.rawQuery("SELECT ItemUuid, ItemType FROM EvernoteItem WHERE EvernoteGuid = ? AND Dirty = ?", arguments);
                if (c != null) {
                    if (c.moveToFirst()) {
                        String itemUuid = c.getString(0);
                        String itemType = c.getString(1);

                        if (itemType.equals("Tag"))
                            item = getTagByUuid(itemUuid);

                        else if (itemType.equals("MarginNote"))
                            item = getMarginNoteByUuid(itemUuid);
                    }

                    c.close();
                }
            } catch (Exception ex) {
                Log.e("PersonalData", "Error while getting evernote item for guid", ex);
            }

            return item;
        }
    }

    /**
     * Inserts a Tag and updates the object's ID and UUID.
     *
     * @param aTag The Tag to be inserted.
     * @return A bool indicating the success of the operation.
     */
    public boolean insertTag(Tag aTag) {
        // Generates the UUID, inserts the row, then writes both the new id and the UUID, as key,
        // back into the tag so the object can be attached or renamed right away.
        synchronized (lock) {
            String uuid = UUID.randomUUID().toString();
            String sql = "INSERT INTO Tag (Name, UUID) VALUES ('" + aTag.getName().replaceAll("'", "''") + "', '" + uuid + "')";
            database.execSQL(sql);

            aTag.setId(lastInsertId());
            aTag.setKey(uuid);

            logSyncStatements(new String[] { sql });

            return true;
        }
    }

    /**
     * Deletes an underline.
     *
     * @param anUnderline The Underline object to be deleted.
     * @return A bool indicating the success of the operation.
     */
    public boolean deleteUnderline(Underline anUnderline) {
        // Attachment rows first, then the underline row, both keyed only by the UUID in label and
        // logged together in that order.
        synchronized (lock) {
            ArrayList<String> sqlStatements = new ArrayList<String>();
            String sql = "DELETE FROM ReferenceAttachment WHERE Type = 'Underline' AND TypeUUID = " + quote(anUnderline.getLabel());
            database.execSQL(sql);

            sqlStatements.add(sql);

            sql = "DELETE FROM Underline WHERE UUID = " + quote(anUnderline.getLabel());
            database.execSQL(sql);

            sqlStatements.add(sql);

            logSyncStatements(sqlStatements.toArray(new String[]{}));

            return true;
        }
    }

    /**
     * Returns the tags attached to the entity with the specified UUID.
     *
     * @param aUuid The UUID of the entity.
     * @param aType The type of entity, either "MarginNote" or "Bookmark".
     * @return An array of the attached Tag objects.
     */
    public Tag[] getTagsForAttachment(String aUuid, String aType) {
        // Finds tags through TagAttachment.TagUUID by the entity's type and UUID. No ORDER BY is
        // given, so the order is whatever SQLite returns. Every note and bookmark reader calls
        // this once per result row.
        ArrayList<Tag> tags = new ArrayList<Tag>();

        synchronized (lock) {
            String[] arguments = new String[] { aType, aUuid };
            Cursor c = database.rawQuery("SELECT t.ID, t.Name, t.UUID FROM Tag t INNER JOIN TagAttachment ta ON ta.TagUUID = t.UUID WHERE ta.Type = ? AND ta.TypeUUID = ?", arguments);
            if (c != null) {
                while (c.moveToNext()) {
                    Tag tag = new Tag();
                    tag.setId(c.getInt(0));
                    tag.setName(c.getString(1));
                    tag.setKey(c.getString(2));

                    tags.add(tag);
                }

                c.close();
            }
        }

        return tags.toArray(new Tag[0]);
    }

    /**
     * Returns the highlights for a reference, keyed by word index.
     *
     * @param aRef The reference for which to retrieve highlights.
     * @return The highlights of the specified reference.
     */
    public SparseArray<Highlight> getHighlights(Passage aRef) {
        // Collects every highlight on the passage, keyed by word index. Book kind, book id and the
        // '*' wildcard are matched as in getHighlight.
        SparseArray<Highlight> highlights = new SparseArray<Highlight>();

        synchronized (lock) {
            BaseBook bookInterface = BookFactory.getInstance().getBookOfType(aRef.getBookId(), aRef.getType());
            String[] arguments = new String[] {
                    aRef.getDivision() + "", aRef.getBook() + "", aRef.getChapter() + "",
                    aRef.getVerse() + "", ((aRef instanceof DevotionalReference) ? ((DevotionalReference) aRef).getReading() : 1) + "",
                    bookInterface.getBookInfo().getKind(), bookInterface.getBookId()
            };
            Cursor c = database.rawQuery("SELECT hl.ID, hl.Word, hl.Colour, hl.UUID FROM Highlight hl INNER JOIN ReferenceAttachment ra ON ra.Type = 'Highlight' AND ra.TypeUUID = hl.UUID WHERE ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND (ra.BookName = ? OR ra.BookName = '*') ORDER BY ra.Division, ra.Book, ra.Chapter, ra.Verse, hl.Word", arguments);
            if (c != null) {
                while (c.moveToNext()) {
                    Highlight h = new Highlight();
                    h.setId(c.getInt(0));
                    h.setChapter(c.getInt(1));
                    h.setVerse(c.getInt(2));
                    h.setLabel(c.getString(3));
                    h.setBook(aRef);

                    // The key is the word index, held in chapter. SparseArray.put replaces an
                    // existing entry, so if two rows share a word, the one read last wins; the
                    // ORDER BY puts them by passage and then word.
                    highlights.put(h.getChapter(), h);
                }

                c.close();
            }

            return highlights;
        }
    }

    /**
     * Returns a MarginNote with the specified ID.
     *
     * @param aID The ID of the margin note to retrieve.
     * @return A MarginNote with the specified ID, or null if none exists.
     */
    public MarginNote getMarginNoteById(int aID) {
        MarginNote note = null;

        synchronized (lock) {
            String[] arguments = new String[] { "" + aID };
            // Same reader as getMarginNoteByUuid, but looked up by the local row id, bound as
            // text.
            Cursor c = database.rawQuery("SELECT ID, Date, Title, Body, AllTranslations, Draft, UUID, DraftUUID FROM MarginNote WHERE ID = ?", arguments);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (c != null) {
                if (c.moveToFirst()) {
                    note = new MarginNote();
                    note.setId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        note.setDate(dateFormat.parse(c.getString(1)));
                    } catch (Exception ex) {
                        note.setDate(new Date());
                    }

                    note.setName(c.getString(2));
                    note.setDescription(c.getString(3));
                    note.setEnabled(c.getInt(4) == 1);
                    note.setHidden(c.getInt(5) != 0);
                    note.setPosition(c.getInt(5));
                    note.setSummary(c.getString(6));
                    note.setSource(c.getString(7));

                    loadMarginNoteReferences(note);
                    note.setNotes(getTagsForAttachment(note.getSummary(), "MarginNote"));
                }

                c.close();
            }

            return note;
        }
    }

    /**
     * Returns the MarginNote with the specified draft UUID.
     *
     * @param aDraftUuid The draft UUID of the margin note to retrieve.
     * @return A MarginNote with the specified draft UUID, or null if none exists.
     */
    public MarginNote getMarginNoteByDraftUuid(String aDraftUuid) {
        MarginNote note = null;

        synchronized (lock) {
            String[] arguments = new String[] { aDraftUuid };
            // Looked up by the DraftUUID column, which the note readers put into source. Only the
            // first matching row is used.
            Cursor c = database.rawQuery("SELECT ID, Date, Title, Body, AllTranslations, Draft, UUID, DraftUUID FROM MarginNote WHERE DraftUUID = ?", arguments);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (c != null) {
                if (c.moveToFirst()) {
                    note = new MarginNote();
                    note.setId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        note.setDate(dateFormat.parse(c.getString(1)));
                    } catch (Exception ex) {
                        note.setDate(new Date());
                    }

                    note.setName(c.getString(2));
                    note.setDescription(c.getString(3));
                    note.setEnabled(c.getInt(4) == 1);
                    note.setHidden(c.getInt(5) != 0);
                    note.setPosition(c.getInt(5));
                    note.setSummary(c.getString(6));
                    note.setSource(c.getString(7));

                    loadMarginNoteReferences(note);
                    note.setNotes(getTagsForAttachment(note.getSummary(), "MarginNote"));
                }

                c.close();
            }

            return note;
        }
    }

    /**
     * Returns the lock object used for synchronizing access to
     * the PersonalDataStore.
     * @return The lock object.
     */
    public Object getLock() {
        // beginTransaction, commitTransaction and rollbackTransaction take no lock themselves.
        // Holding this monitor around them keeps the other locked methods of the store out of the
        // transaction.
        return lock;
    }

    /**
     * Deletes a Category.
     *
     * @param anItem The Category to be deleted.
     * @return A bool indicating the success of the operation.
     */
    public boolean deleteCategory(Category anItem) {
        synchronized (lock) {
            ArrayList<String> sqlStatements = new ArrayList<String>();
            // Attachments are removed before the category, so no attachment is left pointing at a
            // missing UUID. The notes and bookmarks that carried the category are kept.
            String sql = "DELETE FROM CategoryAttachment WHERE CategoryUUID = " + quote(anItem.getDescription());
            database.execSQL(sql);

            sqlStatements.add(sql);

            sql = "DELETE FROM Category WHERE UUID = " + quote(anItem.getDescription());
            database.execSQL(sql);

            sqlStatements.add(sql);

            logSyncStatements(sqlStatements.toArray(new String[]{}));

            return true;
        }
    }

    /**
     * Inserts a MarginNote object and updates the object's ID and UUID.
     *
     * @param aNote The MarginNote object to be inserted.
     * @return Returns a boolean indicating the success of the operation.
     */
    public boolean insertMarginNote(MarginNote aNote) {
        // Inserts the note with a fresh UUID, then one ReferenceAttachment row per verse whose
        // book is known; verses whose book lookup returns null are skipped. Statements are logged
        // only when the note is not hidden and its source, the draft UUID, is null or empty. Any
        // exception returns false, and statements already run stay applied.
        synchronized (lock) {
            try {
                ArrayList<String> sqlStatements = new ArrayList<String>();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                String uuid = UUID.randomUUID().toString();
                // Date is formatted in the same pattern the readers parse. The Draft column
                // receives position, the raw draft value, and DraftUUID receives source through
                // quote, so a null source is stored as the text 'null'.
                String sql = "INSERT INTO MarginNote (Date, Title, Body, AllTranslations, Draft, UUID, DraftUUID) VALUES ('" + dateFormat.format(aNote.getDate()) +
                        "', '" + aNote.getName().replaceAll("'", "''") +
                        "', '" + aNote.getDescription().replaceAll("'", "''") +
                        "', " + (aNote.getEnabled() ? "1" : "0") +
                        ", " + aNote.getPosition() +
                        ", '" + uuid + "', " + quote(aNote.getSource()) + ")";

                database.execSQL(sql);

                if (!aNote.getHidden() && ((aNote.getSource() == null) || (aNote.getSource().length() == 0)))
                    sqlStatements.add(sql);

                // Must run before the reference inserts, whose TypeId uses this id and which would
                // otherwise be the last inserted rows.
                aNote.setId(lastInsertId());
                aNote.setSummary(uuid);

                Passage[] refs = aNote.getVerses();
                if (refs != null)
                    for (Passage ref : refs) {
                        uuid = UUID.randomUUID().toString();
                        BaseBook bookInterface = BookFactory.getInstance().getBookOfType(ref.getBookId(), ref.getType());
                        if (bookInterface != null) {
                            // BookType and BookName come from the resolved book object here.
                            // updateMarginNote instead writes the passage's own type and book id.
                            sql = "INSERT INTO ReferenceAttachment (BookType, BookName, Division, Book, Chapter, Verse, Reading, Type, TypeId, TypeUUID, UUID)" +
                                    " VALUES (" + quote(bookInterface.getBookInfo().getKind()) +
                                    ", " + quote(bookInterface.getBookId()) +
                                    ", " + ref.getDivision() +
                                    ", " + ref.getBook() +
                                    ", " + ref.getChapter() +
                                    ", " + ref.getVerse() +
                                    ", " + ((ref instanceof DevotionalReference) ? ((DevotionalReference) ref).getReading() : 1) +
                                    ", 'MarginNote', " + aNote.getId() +
                                    ", '" + aNote.getSummary() + "', '" + uuid + "')";

                            database.execSQL(sql);

                            if (!aNote.getHidden() && ((aNote.getSource() == null) || (aNote.getSource().length() == 0)))
                                sqlStatements.add(sql);
                        }
                    }

                // For a hidden or draft-linked note the batch is empty, and logSyncStatements then
                // stores an empty string when logging is on.
                logSyncStatements(sqlStatements.toArray(new String[]{}));

            } catch (Exception ex) {
                return false;
            }

            return true;
        }
    }

    /**
     * Deletes a tag.
     *
     * @param aTag The Tag object to be deleted.
     * @return A bool indicating the success of the operation.
     */
    public boolean deleteTag(Tag aTag) {
        synchronized (lock) {
            // Attachments first, then the tag, logged together. The tag's EvernoteItem link is not
            // removed here.
            String sql = "DELETE FROM TagAttachment WHERE TagUUID = " + quote(aTag.getKey());
            database.execSQL(sql);

            String tagSql = "DELETE FROM Tag WHERE UUID = " + quote(aTag.getKey());
            database.execSQL(tagSql);

            logSyncStatements(new String[]{sql, tagSql});

            return true;
        }
    }

    /**
     * Updates a margin note and returns success/failure.
     *
     * @param aNote A MarginNote object to be updated.
     * @return Return true if successful.
     */
    public boolean updateMarginNote(MarginNote aNote) {
        // Rewrites the note's fields, deletes all its reference rows and inserts one per current
        // verse, logs under the same draft rule as insertMarginNote, then marks the note's
        // EvernoteItem link dirty. Any exception returns false, and statements already run stay
        // applied.
        synchronized (lock) {
            try {
                ArrayList<String> sqlStatements = new ArrayList<String>();
                String sql = "UPDATE MarginNote SET Title = '" + aNote.getName().replaceAll("'", "''") +
                        "', Body = '" + aNote.getDescription().replaceAll("'", "''") +
                        "', AllTranslations = " + (aNote.getEnabled() ? "1" : "0") + ", Draft = " +
                        (aNote.getHidden() ? 1 : 0) + ", DraftUUID = " + quote(aNote.getSource()) +
                        " WHERE UUID = " + quote(aNote.getSummary());
                database.execSQL(sql);

                if (!aNote.getHidden() && ((aNote.getSource() == null) || (aNote.getSource().length() == 0)))
                    sqlStatements.add(sql);

                // Removing every reference row and then re-inserting the current set keeps the
                // stored references in step with the object, whatever was added or dropped.
                String deleteString = "DELETE FROM ReferenceAttachment WHERE Type = 'MarginNote' AND TypeUUID = " + quote(aNote.getSummary());
                database.execSQL(deleteString);

                if (!aNote.getHidden() && ((aNote.getSource() == null) || (aNote.getSource().length() == 0)))
                    sqlStatements.add(deleteString);

                for (Passage ref : aNote.getVerses()) {
                    String uuid = UUID.randomUUID().toString();
                    // BookType and BookName come straight from the passage's type and book id.
                    // Each row gets a fresh attachment UUID, so a replayed log recreates the full
                    // set after its own delete.
                    String insertString = "INSERT INTO ReferenceAttachment (BookType, BookName, Division, Book, Chapter, Verse, Reading, Type, TypeId, TypeUUID, UUID)" +
                            " VALUES (" + quote(ref.getType()) +
                            ", " + quote(ref.getBookId()) +
                            ", " + ref.getDivision() +
                            ", " + ref.getBook() +
                            ", " + ref.getChapter() +
                            ", " + ref.getVerse() +
                            ", " + ((ref instanceof DevotionalReference) ? ((DevotionalReference) ref).getReading() : 1) +
                            ", 'MarginNote', " + aNote.getId() +
                            ", " + quote(aNote.getSummary()) + ", '" + uuid + "')";

                    database.execSQL(insertString);

                    if (!aNote.getHidden() && ((aNote.getSource() == null) || (aNote.getSource().length() == 0)))
                        sqlStatements.add(insertString);
                }

                logSyncStatements(sqlStatements.toArray(new String[0]));

                // The Dirty marking comes after logging and is not itself logged.
                String guid = getEvernoteGuid(aNote);

                if (guid != null) {
                    database.execSQL("UPDATE EvernoteItem SET Dirty = 1 WHERE EvernoteGuid = ?", new Object[] { guid });
                }

            } catch (Exception ex) {
                return false;
            }

            return true;
        }
    }

    /**
     * Removes a tag attachment.
     *
     * @param aUuid The UUID of the entity for which to remove the attachment.
     * @param aType The type of entity for which to remove the attachment.
     * @return A bool indicating the success of the operation.
     */
    public boolean deleteTagAttachment(String aUuid, String aType) {
        synchronized (lock) {
            // Removes every tag attachment of the entity, not one particular tag.
            String sql = "DELETE FROM TagAttachment WHERE Type = " + quote(aType) + " AND TypeUUID = " + quote(aUuid);
            database.execSQL(sql);

            logSyncStatements(new String[]{sql});

            return true;
        }
    }

    /**
     * Deletes a Bookmark.
     *
     * @param aBookmark The Bookmark object to be deleted.
     * @return A bool indicating the success of the operation.
     */
    public boolean deleteBookmark(Bookmark aBookmark) {
        synchronized (lock) {
            ArrayList<String> sqlStatements = new ArrayList<String>();
            // Reference rows first, then the bookmark row, both keyed by the bookmark's UUID and
            // logged together in that order.
            String sql = "DELETE FROM ReferenceAttachment WHERE Type = 'Bookmark' AND TypeUUID = " + quote(aBookmark.getPassageKey());
            database.execSQL(sql);

            sqlStatements.add(sql);

            sql = "DELETE FROM Bookmark WHERE UUID = " + quote(aBookmark.getPassageKey());
            database.execSQL(sql);

            sqlStatements.add(sql);

            logSyncStatements(sqlStatements.toArray(new String[]{}));

            return true;
        }
    }

    /**
     * Inserts a bookmark and updates the object's ID and UUID.
     *
     * @param aBookmark The Bookmark object to be inserted.
     * @return Returns a bool indicating the success of the operation.
     */
    public boolean insertBookmark(Bookmark aBookmark) {
        // Inserts the bookmark with a fresh UUID, then its ReferenceAttachment row, and logs both.
        // Any exception, for example a null book from getBookOfType, returns false after whatever
        // already ran.
        synchronized (lock) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                ArrayList<String> sqlStatements = new ArrayList<String>();

                String uuid = UUID.randomUUID().toString();
                String sql = "INSERT INTO Bookmark (Date, AllTranslations, UUID) VALUES ('" + dateFormat.format(aBookmark.getDate()) +
                        "', " + (aBookmark.isChecked() ? "1" : "0") +
                        ", '" + uuid + "')";

                database.execSQL(sql);

                // Read before the reference insert, which uses it as TypeId.
                aBookmark.setBookmarkId(lastInsertId());
                aBookmark.setPassageKey(uuid);
                sqlStatements.add(sql);

                Passage ref = aBookmark.getReference();
                BaseBook bookInterface = BookFactory.getInstance().getBookOfType(ref.getBookId(), ref.getType());

                // If AllTranslations is true, resolve the passage to the first known version.
                if (aBookmark.isChecked())
                    ref = bookInterface.resolvePassage(ref);

                // A separate UUID for the attachment row itself. TypeUUID links the row back to
                // the bookmark.
                String uuid2 = UUID.randomUUID().toString();
                String refString = "INSERT INTO ReferenceAttachment (BookType, BookName, " +
                        "Division, Book, Chapter, Verse, Reading, Type, TypeId, TypeUUID, UUID) " +
                        "VALUES (" + quote(bookInterface.getBookInfo().getKind()) + ", " + quote(bookInterface.getBookId()) +
                        ", " + ref.getDivision() + ", " + ref.getBook() +
                        ", " + ref.getChapter() + ", " + ref.getVerse() +
                        ", " + ((ref instanceof DevotionalReference) ? ((DevotionalReference) ref).getReading() : 1) +
                        ", 'Bookmark', " + aBookmark.getBookmarkId() +
                        ", '" + aBookmark.getPassageKey() + "', '" + uuid2 + "')";

                database.execSQL(refString);

                sqlStatements.add(refString);

                logSyncStatements(sqlStatements.toArray(new String[]{}));

            } catch (Exception ex) {
                return false;
            }

            return true;
        }
    }

    /**
     * Returns a list of MarginNotes attached to a reference.
     *
     * @param aRef The reference to search on.
     * @return An array of MarginNote objects that are attached to the specified reference.
     */
    public MarginNote[] getMarginNotesByReference(Passage aRef) {
        // Non-draft notes attached to the passage, newest first, matched in the same
        // exact-or-resolved way as getBookmarksByReference. The thirteen arguments are seven for
        // the exact test (passage, reading, kind and book id) and six for the resolved test
        // (passage, reading and kind).
        ArrayList<MarginNote> notes = new ArrayList<MarginNote>();
        SimpleDateFormat dateFormat;
        Cursor c;

        synchronized (lock) {
            BaseBook bookInterface = BookFactory.getInstance().getBookOfType(aRef.getBookId(), aRef.getType());
            if (bookInterface != null) {
                // The passage is resolved only after the book is known to exist.
                Passage resolvedPassageFrom = bookInterface.resolvePassage(aRef);

                String[] arguments = new String[] {
                        aRef.getDivision() + "", aRef.getBook() + "",
                        aRef.getChapter() + "", aRef.getVerse() + "",
                        ((aRef instanceof DevotionalReference) ? ((DevotionalReference) aRef).getReading() : 1) + "",
                        bookInterface.getBookInfo().getKind(), bookInterface.getBookId(),
                        resolvedPassageFrom.getDivision() + "", resolvedPassageFrom.getBook() + "",
                        resolvedPassageFrom.getChapter() + "", resolvedPassageFrom.getVerse() + "",
                        ((resolvedPassageFrom instanceof DevotionalReference) ? ((DevotionalReference) resolvedPassageFrom).getReading() : 1) + "",
                        bookInterface.getBookInfo().getKind()
                };
                // AND binds tighter than OR, so inside the outer parentheses the exact-match
                // conjunction and the resolved-match group are the two alternatives, and mn.Draft
                // = 0 applies to both.
                c = database.rawQuery("SELECT mn.ID, mn.Date, mn.Title, mn.Body, mn.AllTranslations, mn.Draft, mn.UUID, mn.DraftUUID" +
                        " FROM MarginNote mn" +
                        " INNER JOIN ReferenceAttachment ra ON ra.Type = 'MarginNote' AND ra.TypeUUID = mn.UUID" +
                        " WHERE mn.Draft = 0 AND (ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND (ra.BookName = ? OR ra.BookName = '*')" +
                        " OR (ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND (mn.AllTranslations = 1 OR ra.BookName = '*')))" +
                        " ORDER BY mn.Date DESC", arguments);
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

                if (c != null) {
                    while (c.moveToNext()) {
                        MarginNote note = new MarginNote();

                        // Create a MarginNote object from the values in the result
                        note.setId(c.getInt(0));

                        // If there is an exception parsing the date, use the current time.
                        try {
                            note.setDate(dateFormat.parse(c.getString(1)));
                        } catch (Exception ex) {
                            note.setDate(new Date());
                        }

                        note.setName(c.getString(2));
                        note.setDescription(c.getString(3));
                        note.setEnabled(c.getInt(4) == 1);
                        note.setHidden(c.getInt(5) != 0);
                        note.setPosition(c.getInt(5));
                        note.setSummary(c.getString(6));
                        note.setSource(c.getString(7));

                        // Add verse attachments.
                        loadMarginNoteReferences(note);

                        // Get the tags attached to this margin note.
                        note.setNotes(getTagsForAttachment(note.getSummary(), "MarginNote"));

                        notes.add(note);
                    }

                    c.close();
                }
            }
        }

        return notes.toArray(new MarginNote[] {});
    }

    /**
     * Returns the underlines for a reference, keyed by word index.
     *
     * @param aRef The reference for which to retrieve underlines.
     * @return The underlines of the specified reference.
     */
    public SparseArray<Underline> getUnderlines(Passage aRef) {
        // Same as getHighlights, against the Underline table, keyed by word index. When two rows
        // share a word, put keeps the later one.
        SparseArray<Underline> underlines = new SparseArray<Underline>();

        synchronized (lock) {
            BaseBook bookInterface = BookFactory.getInstance().getBookOfType(aRef.getBookId(), aRef.getType());
            String[] arguments = new String[] {
                    aRef.getDivision() + "", aRef.getBook() + "", aRef.getChapter() + "",
                    aRef.getVerse() + "", ((aRef instanceof DevotionalReference) ? ((DevotionalReference) aRef).getReading() : 1) + "",
                    bookInterface.getBookInfo().getKind(), bookInterface.getBookId()
            };
            Cursor c = database.rawQuery("SELECT ul.ID, ul.Word, ul.Colour, ul.UUID FROM Underline ul INNER JOIN ReferenceAttachment ra ON ra.Type = 'Underline' AND ra.TypeUUID = ul.UUID WHERE ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND (ra.BookName = ? OR ra.BookName = '*') ORDER BY ra.Division, ra.Book, ra.Chapter, ra.Verse, ul.Word", arguments);
            if (c != null) {
                while (c.moveToNext()) {
                    Underline u = new Underline();
                    u.setIndex(c.getInt(0));
                    u.setChapter(c.getInt(1));
                    u.setVerse(c.getInt(2));
                    u.setLabel(c.getString(3));
                    u.setBook(aRef);

                    underlines.put(u.getChapter(), u);
                }

                c.close();
            }

            return underlines;
        }
    }

    /**
     * Begin a transaction.
     */
    public void beginTransaction() {
        // Issues a raw BEGIN rather than SQLiteDatabase.beginTransaction, so the transaction is
        // ended by commitTransaction or rollbackTransaction here, not by endTransaction.
        if (database != null)
            database.execSQL("BEGIN TRANSACTION");
    }

    /**
     * Deletes a margin note.
     *
     * @param aNote The MarginNote object to be deleted.
     * @return A bool indicating the success of the operation.
     */
    public boolean deleteMarginNote(MarginNote aNote) {
        synchronized (lock) {
            ArrayList<String> sqlStatements = new ArrayList<String>();
            // Reference rows are matched by the note's UUID or by its local id, so rows carrying
            // either link are removed.
            String deleteString = "DELETE FROM ReferenceAttachment " +
                    "WHERE Type = 'MarginNote' AND (TypeUUID = " + quote(aNote.getSummary()) +
                    " OR TypeID = " + aNote.getId() + ")";

            database.execSQL(deleteString);

            sqlStatements.add(deleteString);

            // The note row itself is deleted by UUID only, after its references.
            deleteString = "DELETE FROM MarginNote WHERE UUID = " + quote(aNote.getSummary());
            database.execSQL(deleteString);

            sqlStatements.add(deleteString);

            logSyncStatements(sqlStatements.toArray(new String[]{}));

            return true;
        }
    }

    /**
     * Returns margin notes that match a search String.
     *
     * @return An array of MarginNote objects that match the specified search String.
     */
    public MarginNote[] findMarginNotes(String aSearchString) {
        // Searches non-draft notes only.
        return searchMarginNotes(aSearchString, false);
    }

    /**
     * Returns a list of all bookmarks belonging to a category.
     *
     * @param aCategory The category to search.
     * @return A list of all bookmarks belonging to the category.
     */
    public Bookmark[] getBookmarksByCategory(Category aCategory) {
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        SimpleDateFormat dateFormat;
        Cursor c;

        synchronized (lock) {
            String[] arguments = new String[]{ aCategory.getDescription() };
            // Bookmarks carrying the category, sorted by passage, each with its reference built
            // from the joined row and its tags loaded by UUID.
            c = database.rawQuery("SELECT bm.ID, bm.Date, bm.AllTranslations, bm.UUID, ra.BookName, ra.BookType, ra.Division, ra.Book, ra.Chapter, ra.Verse, ra.Reading " +
                    "FROM Bookmark bm " +
                    "INNER JOIN ReferenceAttachment ra ON ra.Type = 'Bookmark' AND ra.TypeUUID = bm.UUID " +
                    "INNER JOIN CategoryAttachment ca ON ca.Type = 'Bookmark' AND ca.TypeUUID = bm.UUID " +
                    "INNER JOIN Category c ON c.UUID = ca.CategoryUUID " +
                    "where c.UUID = ? " +
                    "ORDER BY ra.Division, ra.Book, ra.Chapter, ra.Verse", arguments);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            Passage r = null;

            if (c != null) {
                while (c.moveToNext()) {
                    Bookmark b = new Bookmark();
                    b.setBookmarkId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        b.setDate(dateFormat.parse(c.getString(1)));
                    } catch(Exception ex) {
                        b.setDate(new Date());
                    }

                    // Bookmark mapping shared by every bookmark reader: AllTranslations = 1 sets
                    // checked and UUID goes to passage key.
                    b.setChecked(c.getInt(2) == 1);
                    b.setPassageKey(c.getString(3));

                    String bookName = c.getString(4);
                    String bookType = c.getString(5);

                    if (bookType.equals("Bible"))
                        r = new BibleReference(bookType, bookName);

                    else if (bookType.equals("Commentary"))
                        r = new CommentaryReference(bookType, bookName);

                    else if (bookType.equals("Cross Reference"))
                        r = new CrossReference(bookType, bookName);

                    else if (bookType.equals("Dictionary"))
                        r = new DictionaryReference(bookType, bookName);

                    else if (bookType.equals("Devotional"))
                        r = new DevotionalReference(bookType, bookName);

                    else if (bookType.equals("Other"))
                        r = new NarrativeReference(bookType, bookName);

                    r.setDivision(c.getInt(6));
                    r.setBook(c.getInt(7));
                    r.setChapter(c.getInt(8));
                    r.setVerse(c.getInt(9));

                    if (r instanceof DevotionalReference)
                        ((DevotionalReference) r).setReading(c.getInt(10));

                    b.setReference(r);

                    // Add tag attachments.
                    b.setLabels(getTagsForAttachment(b.getPassageKey(), "Bookmark"));

                    bookmarks.add(b);
                }

                c.close();
            }
        }

        return bookmarks.toArray(new Bookmark[0]);
    }

    /**
     * Returns a list of all bookmarks having a specified tag.
     *
     * @param aTag The Tag to search.
     * @return A list of all bookmarks having a specified tag.
     */
    public Bookmark[] getBookmarksByTag(Tag aTag) {
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        SimpleDateFormat dateFormat;
        Cursor c;

        synchronized (lock) {
            // The key is turned into text with "" before binding. GROUP BY bm.ID keeps one row per
            // bookmark.
            String[] arguments = new String[]{ aTag.getKey() + "" };
            c = database.rawQuery("SELECT bm.ID, bm.Date, bm.AllTranslations, bm.UUID, ra.BookName, ra.BookType, ra.Division, ra.Book, ra.Chapter, ra.Verse, ra.Reading FROM Bookmark bm " +
                    "INNER JOIN ReferenceAttachment ra ON ra.Type = 'Bookmark' AND ra.TypeUUID = bm.UUID " +
                    "INNER JOIN TagAttachment ta ON ta.Type = 'Bookmark' AND ta.TypeUUID = bm.UUID " +
                    "INNER JOIN Tag t ON t.UUID = ta.TagUUID " +
                    "WHERE t.UUID = ? " +
                    "GROUP BY bm.ID ORDER BY ra.Division, ra.Book, ra.Chapter, ra.Verse", arguments);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            Passage r = null;

            if (c != null) {
                while (c.moveToNext()) {
                    Bookmark b = new Bookmark();
                    b.setBookmarkId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        b.setDate(dateFormat.parse(c.getString(1)));
                    } catch(Exception ex) {
                        b.setDate(new Date());
                    }

                    b.setChecked(c.getInt(2) == 1);
                    b.setPassageKey(c.getString(3));

                    String bookName = c.getString(4);
                    String bookType = c.getString(5);

                    if (bookType.equals("Bible"))
                        r = new BibleReference(bookType, bookName);

                    else if (bookType.equals("Commentary"))
                        r = new CommentaryReference(bookType, bookName);

                    else if (bookType.equals("Cross Reference"))
                        r = new CrossReference(bookType, bookName);

                    else if (bookType.equals("Dictionary"))
                        r = new DictionaryReference(bookType, bookName);

                    else if (bookType.equals("Devotional"))
                        r = new DevotionalReference(bookType, bookName);

                    else if (bookType.equals("Other"))
                        r = new NarrativeReference(bookType, bookName);

                    r.setDivision(c.getInt(6));
                    r.setBook(c.getInt(7));
                    r.setChapter(c.getInt(8));
                    r.setVerse(c.getInt(9));

                    if (r instanceof DevotionalReference)
                        ((DevotionalReference) r).setReading(c.getInt(10));

                    b.setReference(r);

                    // Add tag attachments.
                    b.setLabels(getTagsForAttachment(b.getPassageKey(), "Bookmark"));

                    bookmarks.add(b);
                }

                c.close();
            }
        }

        return bookmarks.toArray(new Bookmark[] {});
    }

    /**
     * Get the category for the bookmark given a Verse.
     *
     * @param aVerse The verse for which a bookmark is being checked.
     * @return The category attached to the specified verse, or null if not assigned.
     */
    public Category getCategoryForReference(Passage aVerse) {
        // Returns a coloured category (Colour <> 0) attached to any bookmark or margin note on the
        // verse, matched exactly or through the resolved passage. UNION removes duplicate category
        // rows, and only the first row is returned. A null book returns null.
        synchronized (lock) {
            BaseBook bookInterface = BookFactory.getInstance().getBookOfType(aVerse.getBookId(), aVerse.getType());
            if (bookInterface != null) {
                // The passage is resolved only after the book is known to exist.
                Passage resolvedPassageTo = bookInterface.resolvePassage(aVerse);

                // Twenty-six arguments: the same thirteen-value block (seven exact values, six
                // resolved values) once for the bookmark half of the UNION and again for the
                // margin note half.
                String[] arguments = new String[] {
                        aVerse.getDivision() + "", aVerse.getBook() + "", aVerse.getChapter() + "",
                        aVerse.getVerse() + "", ((aVerse instanceof DevotionalReference) ? ((DevotionalReference) aVerse).getReading() : 1) + "",
                        bookInterface.getBookInfo().getKind(), bookInterface.getBookId(),
                        resolvedPassageTo.getDivision() + "", resolvedPassageTo.getBook() + "",
                        resolvedPassageTo.getChapter() + "", resolvedPassageTo.getVerse() + "",
                        ((resolvedPassageTo instanceof DevotionalReference) ? ((DevotionalReference) resolvedPassageTo).getReading() : 1) + "",
                        bookInterface.getBookInfo().getKind(),
                        aVerse.getDivision() + "", aVerse.getBook() + "", aVerse.getChapter() + "",
                        aVerse.getVerse() + "", ((aVerse instanceof DevotionalReference) ? ((DevotionalReference) aVerse).getReading() : 1) + "",
                        bookInterface.getBookInfo().getKind(), bookInterface.getBookId(),
                        resolvedPassageTo.getDivision() + "", resolvedPassageTo.getBook() + "",
                        resolvedPassageTo.getChapter() + "", resolvedPassageTo.getVerse() + "",
                        ((resolvedPassageTo instanceof DevotionalReference) ? ((DevotionalReference) resolvedPassageTo).getReading() : 1) + "",
                        bookInterface.getBookInfo().getKind()
                };
                String queryString = "SELECT cat.ID, cat.Name, cat.Colour, cat.UUID FROM Category cat " +
                        "INNER JOIN CategoryAttachment ca ON ca.CategoryUUID = cat.UUID AND ca.Type = 'Bookmark' " +
                        "INNER JOIN Bookmark bm ON bm.UUID = ca.TypeUUID " +
                        "INNER JOIN ReferenceAttachment ra ON ra.Type = ca.Type AND ra.TypeUUID = bm.UUID " +
                        "WHERE cat.Colour <> 0 AND ((ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? " +
                        "AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND ra.BookName = ?) " +
                        "OR (ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND (ra.BookName = '*' OR bm.AllTranslations = 1))) " +
                        "UNION SELECT cat.ID, cat.Name, cat.Colour, cat.UUID FROM Category cat " +
                        "INNER JOIN CategoryAttachment ca ON ca.CategoryUUId = cat.UUID AND ca.Type = 'MarginNote' " +
                        "INNER JOIN MarginNote mn ON mn.UUID = ca.TypeUUID " +
                        "INNER JOIN ReferenceAttachment ra ON ra.Type = ca.Type AND ra.TypeUUID = mn.UUID " +
                        "WHERE cat.Colour <> 0 AND ((ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? " +
                        "AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND ra.BookName = ?) " +
                        "OR (ra.Division = ? AND ra.Book = ? AND ra.Chapter = ? AND ra.Verse = ? AND ra.Reading = ? AND ra.BookType = ? AND (ra.BookName = '*' OR mn.AllTranslations = 1)))";
                Cursor c = database.rawQuery(queryString, arguments);
                if (c != null) {
                    Category category = null;

                    if (c.moveToFirst()) {
                        category = new Category();
                        category.setId(c.getInt(0));
                        category.setName(c.getString(1));
                        // Column order differs from the other category readers: Colour is column 2
                        // and the UUID is column 3.
                        category.setColour(c.getInt(2));
                        category.setDescription(c.getString(3));
                    }

                    c.close();
                    return category;
                }
            }

            return null;
        }
    }

    /**
     * Returns the Evernote item for a specified guid. First the unsynched
     * items are checked, and then the synched items.
     *
     * @param aGuid The guid to use to retrieve the item.
     * @return The Evernote item corresponding to the specified guid.
     */
    public Object getItemByGuid(String aGuid) {
        // Dirty = 0 links are checked first and Dirty = 1 links second. Null means neither set
        // holds the guid.
        Object item = getEvernoteItem(aGuid, false);

        if (item == null)
            item = getEvernoteItem(aGuid, true);

        return item;
    }

    /**
     * Commit a transaction.
     */
    public void commitTransaction() {
        // Errors, such as no open transaction, are swallowed.
        if (database != null) {
            try {
                database.execSQL("COMMIT TRANSACTION");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Rollback a transaction.
     */
    public void rollbackTransaction() {
        // Errors here are swallowed as well.
        if (database != null) {
            try {
                database.execSQL("ROLLBACK TRANSACTION");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Delete the specified Evernote item from the Evernote items table
     *
     * @param aGuid The guid of the item being deleted.
     */
    public void deleteEvernoteItem(String aGuid) {
        synchronized (lock) {
            // The guid is bound. Removing a link is not logged for sync.
            String sql = "DELETE FROM EvernoteItem WHERE EvernoteGuid = ?";
            database.execSQL(sql, new Object[] { aGuid });
        }
    }

    /**
     * Returns a list of guids for Evernote items that have been
     * deleted from CadreBible.
     *
     * @param aType The type of Evernote guids to return (MarginNote or Tag)
     * @return A list of deleted guids.
     */
    public String[] getDeletedEvernoteGuids(String aType) {
        ArrayList<String> guids = new ArrayList<String>();

        synchronized (lock) {
            try {
                String[] arguments = new String[] { aType };
                // The subquery counts Tag rows whose UUID equals the link's ItemUuid and also
                // requires the link's ItemType to equal aType. A row passes when that count is
                // non-zero. Only the first passing guid is added, so the array holds zero or one
                // entry.
                Cursor c = database.rawQuery("SELECT ei.EvernoteGuid FROM EvernoteItem ei WHERE (SELECT COUNT(*) FROM Tag WHERE UUID = ei.ItemUuid AND ei.ItemType = ?)", arguments);
                if (c != null) {
                    if (c.moveToFirst())
                        guids.add(c.getString(0));

                    c.close();
                }
            } catch (Exception ex) {
                Log.e("PersonalData", "Unable to get deleted Evernote items.", ex);
            }
        }

        return guids.toArray(new String[] {});
    }

    /**
     * Imports the records of a Sync database.
     *
     * @param aFilePath The path to the sync database file.
     */
    public boolean importSyncDatabase(String aFilePath) {
        // Merges another store's file. It attaches the file as SyncDb, reads its schema version,
        // then copies each table's rows whose UUID, or ItemUuid for EvernoteItem, is not present
        // locally, inside one transaction. This method takes no lock.
        boolean result = false;

        String schemaVersion11SQL[] = new String[]{
                "INSERT INTO Bookmark (Date, AllTranslations, UUID) " +
                        "SELECT Date, AllTranslations, UUID FROM SyncDb.Bookmark " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Bookmark)",
                "INSERT INTO MarginNote (Date, Title, Body, Draft, UUID, DraftUUID, AllTranslations) " +
                        "SELECT Date, Title, Body, Draft, UUID, DraftUUID, AllTranslations FROM SyncDb.MarginNote " +
                        "WHERE UUID NOT IN (SELECT UUID FROM MarginNote)",
                "INSERT INTO Highlight (Word, Colour, UUID) " +
                        "SELECT Word, Colour, UUID FROM SyncDb.Highlight " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Highlight)",
                "INSERT INTO Underline (Word, Colour, UUID) " +
                        "SELECT Word, Colour, UUID FROM SyncDb.Underline " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Underline)",
                "INSERT INTO Category (Name, UUID, Colour) " +
                        "SELECT Name, UUID, Colour FROM SyncDb.Category " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Category)",
                "INSERT INTO Tag (Name, UUID) " +
                        "SELECT Name, UUID FROM SyncDb.Tag " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Tag)",
                "INSERT INTO ReferenceAttachment (BookType, BookName, Division, Book, Chapter, Verse, Type, TypeId, UUID, TypeUUID, Reading) " +
                        "SELECT BookType, BookName, Division, Book, Chapter, Verse, Type, TypeId, UUID, TypeUUID, Reading FROM SyncDb.ReferenceAttachment " +
                        "WHERE UUID NOT IN (SELECT UUID FROM ReferenceAttachment)",
                "INSERT INTO CategoryAttachment (Type, TypeId, UUID, TypeUUID, CategoryUUID) " +
                        "SELECT Type, TypeId, UUID, TypeUUID, CategoryUUID FROM SyncDb.CategoryAttachment " +
                        "WHERE UUID NOT IN (SELECT UUID FROM CategoryAttachment)",
                "INSERT INTO TagAttachment (Type, TypeId, UUID, TypeUUID, TagUUID) " +
                        "SELECT Type, TypeId, UUID, TypeUUID, TagUUID FROM SyncDb.TagAttachment " +
                        "WHERE UUID NOT IN (SELECT UUID FROM TagAttachment)",
                "INSERT INTO EvernoteItem (ItemUuid, ItemType, EvernoteGuid, Dirty) " +
                        "SELECT ItemUuid, ItemType, EvernoteGuid, Dirty FROM SyncDb.EvernoteItem " +
                        "WHERE ItemUuid NOT IN (SELECT ItemUuid FROM EvernoteItem)"
        };

        // For sources not at version 11, the attachment rows are joined to the source's parent
        // tables to find the parent UUID: categories through the attachment's UUID and tags
        // through TagId. Parents are copied before attachments in both sets.
        String otherSchemaSQL[] = new String[]{
                "INSERT INTO Bookmark (Date, AllTranslations, UUID) " +
                        "SELECT Date, AllTranslations, UUID FROM SyncDb.Bookmark " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Bookmark)",
                "INSERT INTO MarginNote (Date, Title, Body, Draft, UUID, DraftUUID, AllTranslations) " +
                        "SELECT Date, Title, Body, Draft, UUID, DraftUUID, AllTranslations FROM SyncDb.MarginNote " +
                        "WHERE UUID NOT IN (SELECT UUID FROM MarginNote)",
                "INSERT INTO Highlight (Word, Colour, UUID) " +
                        "SELECT Word, Colour, UUID FROM SyncDb.Highlight " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Highlight)",
                "INSERT INTO Underline (Word, Colour, UUID) " +
                        "SELECT Word, Colour, UUID FROM SyncDb.Underline " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Underline)",
                "INSERT INTO Category (Name, UUID, Colour) " +
                        "SELECT Name, UUID, Colour FROM SyncDb.Category " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Category)",
                "INSERT INTO Tag (Name, UUID) " +
                        "SELECT Name, UUID FROM SyncDb.Tag " +
                        "WHERE UUID NOT IN (SELECT UUID FROM Tag)",
                "INSERT INTO ReferenceAttachment (BookType, BookName, Division, Book, Chapter, Verse, Type, TypeId, UUID, TypeUUID, Reading) " +
                        "SELECT BookType, BookName, Division, Book, Chapter, Verse, Type, TypeId, UUID, TypeUUID, Reading FROM SyncDb.ReferenceAttachment " +
                        "WHERE UUID NOT IN (SELECT UUID FROM ReferenceAttachment)",
                "INSERT INTO CategoryAttachment (Type, TypeId, UUID, TypeUUID, CategoryUUID) " +
                        "SELECT ca.Type, ca.TypeId, ca.UUID, ca.TypeUUID, c.UUID FROM SyncDb.CategoryAttachment ca " +
                        "INNER JOIN SyncDb.Category c ON c.UUID = ca.UUID " +
                        "WHERE ca.UUID NOT IN (SELECT UUID FROM CategoryAttachment)",
                "INSERT INTO TagAttachment (Type, TypeId, UUID, TypeUUID, TagUUID) " +
                        "SELECT ta.Type, ta.TypeId, ta.UUID, ta.TypeUUID, t.UUID FROM SyncDb.TagAttachment ta " +
                        "INNER JOIN SyncDb.Tag t ON ta.TagId = t.ID " +
                        "WHERE ta.UUID NOT IN (SELECT UUID FROM TagAttachment)",
                "INSERT INTO EvernoteItem (ItemUuid, ItemType, EvernoteGuid, Dirty) " +
                        "SELECT ItemUuid, ItemType, EvernoteGuid, Dirty FROM SyncDb.EvernoteItem " +
                        "WHERE ItemUuid NOT IN (SELECT ItemUuid FROM EvernoteItem)"
        };

        // First attach the sync db, then migrate records using schema based on schemaversion
        String sql = "ATTACH ? as SyncDb";

        // The path is bound, so characters in it need no escaping.
        database.execSQL(sql, new Object[] { aFilePath });

        // Kept when the source has no SchemaVersion row, which selects the version 11 statements.
        int schemaVersion = 11;

        sql = "SELECT Value FROM SyncDb.Definition WHERE Property = 'SchemaVersion';";

        Cursor c = database.rawQuery(sql, null);

        if (c != null) {
            if (c.moveToFirst())
                schemaVersion = Integer.valueOf(c.getString(0));

            c.close();
        }

        // ATTACH has already run, since SQLite refuses to attach a database inside an open
        // transaction.
        database.beginTransaction();

        try {
            for (int i = 0; i < otherSchemaSQL.length; i++) {
                // Both arrays hold ten statements in the same table order, so the loop bound
                // covers either set.
                database.execSQL(schemaVersion == 11 ? schemaVersion11SQL[i] : otherSchemaSQL[i]);
            }

            // Reached only when every statement succeeded. Without it, endTransaction rolls the
            // batch back and the exception propagates after the finally block.
            database.setTransactionSuccessful();
            result = true;
        } finally {
            database.endTransaction();

            // Runs after endTransaction, because SQLite refuses to detach a database while a
            // transaction is open.
            database.execSQL("DETACH SyncDb");
        }

        return result;
    }

    /**
     * Returns all categories ordered by name.
     *
     * @return An array of Category objects.
     */
    public Category[] getAllCategories() {
        ArrayList<Category> categories = new ArrayList<Category>();

        synchronized (lock) {
            // Every category, ordered by name, with the UUID again placed in the description
            // field.
            Cursor c = database.rawQuery("SELECT ID, Name, UUID, Colour FROM Category ORDER BY Name", null);
            if (c != null) {
                while (c.moveToNext()) {
                    Category category = new Category();
                    category.setId(c.getInt(0));
                    category.setName(c.getString(1));
                    category.setDescription(c.getString(2));
                    category.setColour(c.getInt(3));

                    categories.add(category);
                }

                c.close();
            }
        }

        return categories.toArray(new Category[] { });
    }

    /**
     * Returns all tags ordered by name.
     *
     * @return An array of Tag objects.
     */
    public Tag[] getAllTags() {
        ArrayList<Tag> tags = new ArrayList<Tag>();

        synchronized (lock) {
            // Every tag, ordered by name, with the UUID as key.
            Cursor c = database.rawQuery("SELECT ID, Name, UUID FROM Tag ORDER BY Name", null);
            if (c != null) {
                while (c.moveToNext()) {
                    Tag tag = new Tag();
                    tag.setId(c.getInt(0));
                    tag.setName(c.getString(1));
                    tag.setKey(c.getString(2));

                    tags.add(tag);
                }

                c.close();
            }
        }

        return tags.toArray(new Tag[0]);
    }

    /**
     * Returns all bookmarks.
     *
     * @return An array of Bookmark objects.
     */
    public Bookmark[] getAllBookmarks() {
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();

        synchronized (lock) {
            // DISTINCT covers the whole row, reference columns included, so a bookmark with two
            // reference rows still yields two rows. Each row's reference is then fetched again by
            // UUID, and only the first one is used.
            Cursor c = database.rawQuery("SELECT DISTINCT bm.ID, bm.Date, bm.AllTranslations, bm.UUID, " +
                    "ra.Division, ra.Book, ra.Chapter, ra.Verse, ra.Reading, ra.BookType, ra.BookName " +
                    "FROM Bookmark bm " +
                    "INNER JOIN ReferenceAttachment ra ON ra.Type = 'Bookmark' AND ra.TypeUUID = bm.UUID " +
                    "ORDER BY ra.Division, ra.Book, ra.Chapter, ra.Verse", null);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            if (c != null) {
                while (c.moveToNext()) {
                    Bookmark b = new Bookmark();

                    b.setBookmarkId(c.getInt(0));

                    // If there is an exception parsing the date, use the current time.
                    try {
                        b.setDate(dateFormat.parse(c.getString(1)));
                    } catch (Exception ex) {
                        b.setDate(new Date());
                    }

                    b.setChecked(c.getInt(2) == 1);
                    b.setPassageKey(c.getString(3));

                    String[] arguments = new String[] { b.getPassageKey() };
                    Cursor refCursor = database.rawQuery("SELECT Division, Book, Chapter, Verse, Reading, BookType, BookName FROM ReferenceAttachment WHERE Type = 'Bookmark' AND TypeUUID = ?", arguments);
                    if (refCursor != null) {
                        if (refCursor.moveToFirst()) {
                            Passage ref = null;
                            String bookType = refCursor.getString(5);
                            String bookName = refCursor.getString(6);

                            if (bookType.equals("Bible"))
                                ref = new BibleReference(bookType, bookName);

                            else if (bookType.equals("Commentary"))
                                ref = new CommentaryReference(bookType, bookName);

                            else if (bookType.equals("Cross Reference"))
                                ref = new CrossReference(bookType, bookName);

                            else if (bookType.equals("Dictionary"))
                                ref = new DictionaryReference(bookType, bookName);

                            else if (bookType.equals("Devotional"))
                                ref = new DevotionalReference(bookType, bookName);

                            else if (bookType.equals("Other"))
                                ref = new NarrativeReference(bookType, bookName);

                            ref.setDivision(refCursor.getInt(0));
                            ref.setBook(refCursor.getInt(1));
                            ref.setChapter(refCursor.getInt(2));
                            ref.setVerse(refCursor.getInt(3));

                            if (ref instanceof DevotionalReference)
                                ((DevotionalReference) ref).setReading(refCursor.getInt(4));

                            b.setReference(ref);
                        }

                        refCursor.close();
                    }

                    // Add tag attachments.
                    b.setLabels(getTagsForAttachment(b.getPassageKey(), "Bookmark"));

                    bookmarks.add(b);
                }

                c.close();
            }
        }

        return bookmarks.toArray(new Bookmark[0]);
    }

    /**
     * Returns all margin notes that are not drafts.
     *
     * @return An array of the MarginNote objects that are not drafts.
     */
    public MarginNote[] getMarginNotes() {
        // Non-draft notes only, newest first.
        return getAllMarginNotesFiltered(false);
    }

    /**
     * Returns the number of MarginNotes that are still drafts.
     *
     * @return An integer representing the number of drafts.
     */
    public int countDraftMarginNotes() {
        int count = 0;

        synchronized (lock) {
            // Counts rows with any non-zero Draft value. Returns 0 when the cursor is null.
            Cursor c = database.rawQuery("SELECT COUNT(*) FROM MarginNote WHERE Draft <> 0", null);

            if (c != null) {
                if (c.moveToFirst())
                    count = c.getInt(0);

                c.close();
            }
        }

        return count;
    }

    /**
     * Returns all highlights.
     *
     * @return An array of Highlight objects.
     */
    public Highlight[] getAllHighlights() {
        ArrayList<Highlight> highlights = new ArrayList<Highlight>();

        synchronized(lock) {
            // Walks every highlight attachment in passage order and loads the highlight rows with
            // that attachment's TypeUUID. Each highlight gets its own Passage built from the outer
            // row, so a highlight with several attachment rows appears once per row.
            Cursor refCursor = database.rawQuery("SELECT Division, Book, Chapter, Verse, Reading, BookType, BookName, TypeUUID FROM ReferenceAttachment WHERE Type = 'Highlight' ORDER BY Division, Book, Chapter, Verse, Reading", null);
            if (refCursor != null) {
                while (refCursor.moveToNext()) {
                    String[] arguments = new String[]{refCursor.getString(7)};
                    Cursor cursor = database.rawQuery("SELECT ID, Word, Colour, UUID FROM Highlight WHERE UUID = ? ORDER BY Word", arguments);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Highlight highlight = new Highlight();

                            highlight.setId(cursor.getInt(0));
                            highlight.setChapter(cursor.getInt(1));
                            highlight.setVerse(cursor.getInt(2));
                            highlight.setLabel(cursor.getString(3));

                            // Add reference attachments.
                            Passage ref = null;
                            String bookType = refCursor.getString(5);
                            String bookName = refCursor.getString(6);

                            if (bookType.equals("Bible"))
                                ref = new BibleReference(bookType, bookName);

                            else if (bookType.equals("Commentary"))
                                ref = new CommentaryReference(bookType, bookName);

                            else if (bookType.equals("Cross Reference"))
                                ref = new CrossReference(bookType, bookName);

                            else if (bookType.equals("Dictionary"))
                                ref = new DictionaryReference(bookType, bookName);

                            else if (bookType.equals("Devotional"))
                                ref = new DevotionalReference(bookType, bookName);

                            else if (bookType.equals("Other"))
                                ref = new NarrativeReference(bookType, bookName);

                            ref.setDivision(refCursor.getInt(0));
                            ref.setBook(refCursor.getInt(1));
                            ref.setChapter(refCursor.getInt(2));
                            ref.setVerse(refCursor.getInt(3));

                            if (ref instanceof DevotionalReference)
                                ((DevotionalReference) ref).setReading(refCursor.getInt(4));

                            highlight.setBook(ref);

                            highlights.add(highlight);
                        }

                        cursor.close();
                    }
                }

                refCursor.close();
            }
        }

        return highlights.toArray(new Highlight[]{});
    }

    /**
     * Returns all underlines.
     *
     * @return An array of Underline objects.
     */
    public Underline[] getAllUnderlines() {
        ArrayList<Underline> underlines = new ArrayList<Underline>();

        synchronized (lock) {
            // Same walk as getAllHighlights, over Underline attachments and rows.
            Cursor refCursor = database.rawQuery("SELECT Division, Book, Chapter, Verse, Reading, BookType, BookName, TypeUUID FROM ReferenceAttachment WHERE Type = 'Underline' ORDER BY Division, Book, Chapter, Verse, Reading", null);
            if (refCursor != null) {
                while (refCursor.moveToNext()) {
                    String[] arguments = new String[]{refCursor.getString(7)};
                    Cursor cursor = database.rawQuery("SELECT ID, Word, Colour, UUID FROM Underline WHERE UUID = ? ORDER BY Word", arguments);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            Underline u = new Underline();

                            u.setIndex(cursor.getInt(0));
                            u.setChapter(cursor.getInt(1));
                            u.setVerse(cursor.getInt(2));
                            u.setLabel(cursor.getString(3));

                            // Add reference attachments.
                            Passage ref = null;
                            String bookType = refCursor.getString(5);
                            String bookName = refCursor.getString(6);

                            if (bookType.equals("Bible"))
                                ref = new BibleReference(bookType, bookName);

                            else if (bookType.equals("Commentary"))
                                ref = new CommentaryReference(bookType, bookName);

                            else if (bookType.equals("Cross Reference"))
                                ref = new CrossReference(bookType, bookName);

                            else if (bookType.equals("Dictionary"))
                                ref = new DictionaryReference(bookType, bookName);

                            else if (bookType.equals("Devotional"))
                                ref = new DevotionalReference(bookType, bookName);

                            else if (bookType.equals("Other"))
                                ref = new NarrativeReference(bookType, bookName);

                            ref.setDivision(refCursor.getInt(0));
                            ref.setBook(refCursor.getInt(1));
                            ref.setChapter(refCursor.getInt(2));
                            ref.setVerse(refCursor.getInt(3));

                            if (ref instanceof DevotionalReference)
                                ((DevotionalReference) ref).setReading(refCursor.getInt(4));

                            u.setBook(ref);

                            underlines.add(u);
                        }

                        cursor.close();
                    }
                }

                refCursor.close();
            }
        }

        return underlines.toArray(new Underline[]{});
    }

    /**
     * Closes the PersonalDataStore.
     */
    public void close() {
        // Also clears instance, so the next getInstance builds a new store and reruns
        // upgradeSchema. Any caller still holding this object keeps one whose database is null.
        if (database != null) {
            database.close();
            database = null;
            instance = null;
        }
    }
}
