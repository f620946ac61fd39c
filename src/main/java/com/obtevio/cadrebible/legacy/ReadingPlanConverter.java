/*
 * Converts a legacy binary reading-plan file into a reading-plan SQLite database in the library
 * directory, named "rp_" plus the title with some characters replaced by underscores. convert
 * creates the database when the file does not exist and opens it as a module. It reads the header
 * (reading count, optional names, day count) and stores it as Definition rows. For each day it
 * follows an offset table and inserts one Plan row per portion. Any exception ends the conversion
 * and is logged.
 */
package com.obtevio.cadrebible.legacy;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReadingPlanConverter
{
	private static ReadingPlanConverter instance = null;

	private ReadingPlanConverter ()
	{
	}

	/**
	 * Lazily creates the single converter; the private constructor leaves this as the only way to
	 * get one.
	 */
	public static ReadingPlanConverter getInstance ()
	{
		if (instance == null)
		{
			synchronized (ReadingPlanConverter.class)
			{
				if (instance == null) instance = new ReadingPlanConverter ();
			}
		}
		return instance;
	}

	/**
	 * Creates Plan, keyed by day, reading and portion, plus Definition for property pairs and
	 * Progress. It is only called when the file is missing, because plain CREATE TABLE would fail
	 * on tables that already exist.
	 */
	private void createDatabase (String id)
	{
		SQLiteDatabase database = SQLiteDatabase.openDatabase (Utils.getLibraryDirectory () + File.separator + id + ".cdb", null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		database.execSQL ("CREATE TABLE Plan (Day INTEGER, Reading INTEGER, Portion INTEGER, StartDivision INTEGER, StartBook INTEGER, StartChapter INTEGER, StartVerse INTEGER, EndDivision INTEGER, EndBook INTEGER, EndChapter INTEGER, EndVerse INTEGER, Primary Key (Day, Reading, Portion))");
		database.execSQL ("CREATE INDEX ix_Plan ON Plan (Day, Reading, Portion)");
		database.execSQL ("CREATE TABLE Definition (Property, Value)");
		database.execSQL ("CREATE TABLE Progress (Day INTEGER, Reading INTEGER, Portion INTEGER, DateRead DATETIME)");
		database.execSQL ("CREATE INDEX ix_Progress ON Progress (Day, Reading, Portion)");
		database.close ();
	}

	/**
	 * f is the legacy file path and t the plan title. bk supplies verse counts and the Bible id,
	 * falling back to the default Bible. d is an optional start date.
	 */
	public void convert (String f, String t, BaseBook bk, Date d)
	{
		try
		{
			BaseBook bible = bk;
			if (bible == null) bible = BookFactory.getInstance ().getDefaultBook ("Bible");

			String id = "rp_" + t.replaceAll ("[  -']", "_");
			ReadingPlanModule rp = null;
			// Without a Bible no module is opened, and the conversion ends in the outer catch
			// before anything is written.
			if (bible != null)
			{
				if (!new File (Utils.getLibraryDirectory () + File.separator + id + ".cdb").exists ())
				{
					createDatabase (id);
				}
				rp = (ReadingPlanModule) BookFactory.getInstance ().getBookOfType (id, "Reading Plan");
			}

			SQLiteDatabase database = rp.getDatabase ();
			RandomAccessFile stream = new RandomAccessFile (f, "r");
			int i = stream.read ();
			// The high bit of the first byte marks the extended format with named readings
			boolean b = (i & 128) == 128;

			String[] names;
			if (b)
			{
				i = i - 128;
				// read() returns -1 at end of file, and -1 also has the high bit set. The count
				// then comes out negative and is clamped to one reading.
				if (i < 0) i = 1;
				names = new String [i];
				for (int j = 0; j < i; j++)
				{
					try
					{
						// readUTF reads a two-byte length followed by the text; if it fails, the
						// reading gets its positional name.
						names [j] = stream.readUTF ();
					}
					catch (Exception ex)
					{
						names [j] = "Reading " + (j + 1);
					}
				}
			}
			else
			{
				// In the plain format the whole first byte is the count: 2 gives "Reading 1" and
				// "Reading 2".
				names = new String [i];
				for (int j = 0; j < i; j++)
				{
					names [j] = "Reading " + (j + 1);
				}
			}

			// The names are stored with a trailing comma, e.g. "Reading 1,Reading 2,".
			StringBuilder readings = new StringBuilder ();
			for (String name : names)
			{
				readings.append (name);
				readings.append (",");
			}

			// The number of days comes from two unsigned bytes (0 to 65535).
			i = stream.readUnsignedShort ();
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy/MM/dd", Locale.ENGLISH);
			// Apostrophes are doubled so the title fits inside a SQL string literal: "Paul's" is
			// stored as 'Paul''s'.
			database.execSQL (String.format ("INSERT INTO Definition (Property, Value) VALUES ('Title', '%s')", t.replaceAll ("[']", "''")));
			database.execSQL (String.format ("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanDuration', '%d')", i));
			database.execSQL (String.format ("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanDurationUnit', '%d')", 3));
			database.execSQL (String.format ("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanReadings', '%s')", readings.toString ().replaceAll ("[']", "''")));
			database.execSQL (String.format ("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanOrder', '%s')", ""));
			database.execSQL (String.format ("INSERT INTO Definition (Property, Value) VALUES ('File', '%s')", bible.getBookId ()));
			if (d != null)
			{
				// The date is written as yyyy/MM/dd with an English locale, so it does not depend
				// on the device language.
				database.execSQL (String.format ("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanStartDate', '%s')", sdf.format (d)));
			}
			database.execSQL ("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanPeriod', '1')");
			// Offset table of one long per day, followed by the day records
			long offset =stream.getFilePointer ();
			for (int j = 0; j < i; j++)
			{
				// Each day's long, at offset + 8j, is relative to the end of the table. With 365
				// days and offset 3, day 0's record starts at its stored value plus 3 + 2920.
				long l = offset + 8L * j;
				try
				{
					stream.seek (l);
					stream.seek (stream.readLong () + offset + 8L * i);
				}
				catch (Exception ex)
				{
					// Retries the same two seeks once; a second failure falls through to the outer
					// catch.
					stream.seek (offset + 8L * j);
					stream.seek (stream.readLong () + offset + 8L * i);
				}

				// Reused across entries, and every slot is rewritten before each insert.
				int[] indices = new int [6];
				// Readings are numbered from 1, and each day holds one count byte per reading, in
				// header order.
				for (int k = 1; k <= names.length; k++)
				{
					byte data = stream.readByte ();
					// Each entry of a group is inserted as its own portion; with a count of zero
					// nothing is inserted.
					for (int entry = 0; entry < data; entry++)
					{
						// Each entry holds start book, start chapter, optional start verse (1 in
						// plain files), end book, end chapter and optional end verse. An end verse
						// of 0 is replaced by the chapter's verse count from the Bible: plain
						// bytes 40,5,40,7 become division 2 book 1 chapter 5 verse 1 to division 2
						// book 1 chapter 7, last verse.
						indices [0] = stream.readUnsignedByte ();
						indices [1] = stream.readUnsignedByte ();
						if (b)
						{
							indices [2] = stream.readUnsignedByte ();
						}
						else
						{
							indices [2] = 1;
						}
						indices [3] = stream.readUnsignedByte ();
						indices [4] = stream.readUnsignedByte ();
						if (b)
						{
							indices [5] = stream.readUnsignedByte ();
						}
						else
						{
							indices [5] = 0;
						}

						// Books numbered above 39 belong to the second division
						database.execSQL (
								"INSERT INTO Plan (Day, Reading, Portion, StartDivision, StartBook, StartChapter, StartVerse, EndDivision, EndBook, EndChapter, EndVerse) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
								new String [] 
								{
								"" + (j + 1), 
								"" + k, 
								"" + (entry + 1), 
								indices [0] > 39 ? "2" : "1", 
								indices [0] > 39 ? "" + (indices [0] - 39) : "" + indices [0], 
								"" + indices [1],
								"" + indices [2], 
								indices [3] > 39 ? "2" : "1", 
								indices [3] > 39 ? "" + (indices [3] - 39) : "" + indices [3], 
								"" + indices [4],
								"" + (indices [5] == 0 ? bible.verseCount (indices [3] > 39 ? 2 : 1, indices [3] > 39 ? indices [3] - 39 : indices [3], indices [4]) : indices [5])
								});
					}
				}
			}

			// Both are closed only after a successful run.
			stream.close ();
			rp.close ();
		}
		catch (Exception e)
		{
			Log.e ("Converter", "Conversion failed for " + f, e);
		}
	}
}
