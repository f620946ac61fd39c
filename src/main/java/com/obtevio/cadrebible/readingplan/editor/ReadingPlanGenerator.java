/*
 * Builds a reading-plan database from reading names, a duration and a chronology order, and
 * returns the plan module. Each reading is resolved to the books it covers and their verses are
 * counted, and that total divided by the days gives the number of steps per day. The code then
 * walks each reading through the order's getNextStep, writing Plan rows per reading per day and
 * moving day ends toward chapter boundaries. A last row is written for the final day, Definition
 * rows record the inputs, and progress, errors and completion go to the optional callback.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;
import com.obtevio.cadrebible.plan.chronology.ChronologyOrder;
import com.obtevio.cadrebible.plan.chronology.ChronologyStep;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.util.RequestCallback;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadingPlanGenerator {

	private static ReadingPlanGenerator instance = null;

	private ReadingPlanGenerator() {

	}

	/**
	 * The second null check inside the lock stops a thread that waited on the lock from creating
	 * another instance.
	 */
	public static ReadingPlanGenerator getInstance() {
		if (instance == null) {
			synchronized (ReadingPlanGenerator.class) {
				if (instance == null) {
					instance = new ReadingPlanGenerator();
				}
			}
		}

		return instance;
	}

	/**
	 * Writes one portion of one reading for one day; (Day, Reading, Portion) is the primary key,
	 * so repeating a triple fails.
	 */
	private void insertPlanRow(SQLiteDatabase database, int day, int reading, int subReading, Passage start, Passage end) {
		database
				.execSQL(
						"INSERT INTO Plan(Day, Reading, Portion, StartDivision, StartBook, StartChapter, StartVerse, EndDivision, EndBook, EndChapter, EndVerse) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { day, reading, subReading, start.getDivision(), start.getBook(), start.getChapter(),
								start.getVerse(), end.getDivision(), end.getBook(), end.getChapter(), end.getVerse() });
	}
	/**
	 * Creates the plan file in the library directory with empty tables; generatePlan calls it only
	 * when the file is absent, since CREATE TABLE fails on existing tables.
	 */
	private void createDatabase(String targetName) {

		// Create new database
		SQLiteDatabase mDatabase = SQLiteDatabase.openDatabase(Utils.getLibraryDirectory() + File.separator + targetName + ".cdb", null,
				SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		mDatabase.execSQL("CREATE TABLE Plan (Day INTEGER, Reading INTEGER, Portion INTEGER, StartDivision INTEGER, StartBook INTEGER, StartChapter INTEGER, StartVerse INTEGER, EndDivision INTEGER, EndBook INTEGER, EndChapter INTEGER, EndVerse INTEGER, Primary Key (Day, Reading, Portion))");
		mDatabase.execSQL("CREATE INDEX ix_Plan ON Plan (Day, Reading, Portion)");
		mDatabase.execSQL("CREATE TABLE Definition (Property, Value)");
		mDatabase.execSQL("CREATE TABLE Progress (Day INTEGER, Reading INTEGER, Portion INTEGER, DateRead DATETIME)");
		mDatabase.execSQL("CREATE INDEX ix_Progress ON Progress (Day, Reading, Portion)");
		
		mDatabase.close();
		
	}
	
	/**
	 * A reading names a section, a division or one book, and any other name stands for the whole
	 * source book. Returns null if an exception happens before the module is opened.
	 */
	public ReadingPlanModule generatePlan(Book book, String title, int duration, DurationUnit durationUnit, String readings[], ChronologyOrder order, RequestCallback listener) {
		ReadingPlanModule target = null;
		try {
			int sourceBooks[];
			String sourcePassages[][];
			Passage sourceNext[];
			int target2[];
			long chronologyId[];

			// The per-reading arrays share index 0..source-1: sourceBooks is steps per day,
			// sourcePassages the covered book names, sourceNext the next start, target2 a carried
			// verse count, and chronologyId the order's position.
			int source = readings.length;
			sourceBooks = new int[source];
			sourcePassages = new String[source][];
			sourceNext = new Passage[source];
			target2 = new int[source];
			chronologyId = new long[source];

			// Initialize
			BaseBook sourceBook;
			Passage lastTarget;

			if (book == null)
				sourceBook = BookFactory.getInstance().getBookOfType("kjv", "Bible");
			else
				sourceBook = BookFactory.getInstance().getBookOfType(book.getId(), book.getKind());

			List<String> bookNames = Arrays.asList(sourceBook.getSectionNames());
			List<String> titles = Arrays.asList(sourceBook.getTitles());
			List<String> verses = new ArrayList<String>();
			for (int i = 1; i <= sourceBook.getDivisionCount(); i++)
				for (int j = 1; j <= sourceBook.getBookCount(i); j++)
					verses.add(sourceBook.getBookName(i, j));

			// Load and set up the plan database
			String targetName = "rp_" + title.replaceAll("[  -']", "_");
			if (sourceBook != null) {
				// An existing file of the same name is reused; a title such as "My Plan" maps to
				// rp_My_Plan.cdb.
				if (!new File(Utils.getLibraryDirectory() + File.separator + targetName + ".cdb").exists())
					createDatabase(targetName);
				target = (ReadingPlanModule) BookFactory.getInstance().getBookOfType(targetName, "Reading Plan");
			}
			SQLiteDatabase database = target.getDatabase();

			// Cleanup database
			database.execSQL("DELETE FROM Plan");

			// Write plan database
			StringBuilder sb = new StringBuilder();
			// Each reading is followed by a comma, so "Genesis" and "Psalms" are stored as
			// "Genesis,Psalms,".
			for (String reading : readings) {
				sb.append(reading);
				sb.append(",");
			}
			database.execSQL("DELETE FROM Definition");
			// Values go straight into SQL literals, so apostrophes are doubled first: "Paul's" is
			// stored as 'Paul''s'.
			database.execSQL(String.format("INSERT INTO Definition (Property, Value) VALUES ('Title', '%s')", title.replaceAll("[']", "''")));
			database.execSQL(String.format("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanDuration', '%d')", duration));
			database.execSQL(String.format("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanDurationUnit', '%d')",
					durationUnit.ordinal()));
			database.execSQL(String.format("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanReadings', '%s')", sb.toString()
					.replaceAll("[']", "''")));
			database.execSQL(String.format("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanOrder', '%s')", order.getName()
					.replaceAll("[']", "''")));
			database.execSQL(String.format("INSERT INTO Definition (Property, Value) VALUES ('File', '%s')", sourceBook.getBookId()
					.replaceAll("[']", "''")));
			database.execSQL("INSERT INTO Definition (Property, Value) VALUES ('ReadingPlanPeriod', '1')");

			// Determine scale of plan
			switch (durationUnit) {
				case YEARS:
					duration *= 365;
					break;
				case MONTHS:
					// The compound assignment truncates back to int, so 3 months gives 91 days,
					// not 91.5.
					duration *= 30.5f;
					break;
				case WEEKS:
					duration *= 7;
					break;
			}

			// Determine what to read at the start of each plan
			int lengths[] = new int[source];
			for (int i = 0; i < source; i++) {
				lengths[i] = 0;

				// Calculate what to read
				int verseCount = 0;

				// Calculate number of things to read (we don't care if it's a book, chapter or verse as we always want to break by verse)
				if (bookNames.indexOf(readings[i]) >= 0) {
					// A section name expands to the book names in that section; the section number
					// is the list index plus one.
					sourcePassages[i] = sourceBook.getBookNamesInSection(bookNames.indexOf(readings[i]) + 1);
					verseCount = sourcePassages[i].length;
				}
				else if (titles.indexOf(readings[i]) >= 0) {
					int index = titles.indexOf(readings[i]) + 1;
					verseCount = sourceBook.getBookCount(index);
					sourcePassages[i] = new String[verseCount];
					for (int j = 1; j <= sourceBook.getBookCount(index); j++)
						sourcePassages[i][j - 1] = sourceBook.getBookName(index, j);
				}
				else if (verses.indexOf(readings[i]) >= 0) {
					verseCount = 1;
					sourcePassages[i] = new String[] { readings[i] };
				}
				else {
					int count = 0;
					for (int j = 1; j <= sourceBook.getDivisionCount(); j++)
						count += sourceBook.getBookCount(j);
					verseCount = count;
					sourcePassages[i] = new String[count];
					int c = 0;
					for (int j = 1; j <= sourceBook.getDivisionCount(); j++)
						for (int k = 1; k <= sourceBook.getBookCount(j); k++) {
							sourcePassages[i][c++] = sourceBook.getBookName(j, k);
						}
				}

				// Loop through each passage in reading to get the total verse count
				for (int j = 0; j < verseCount; j++) {
					// Each book name is parsed and the verses of all its chapters are summed into
					// lengths; a name that parses to null adds nothing.
					Passage passage = sourceBook.parsePassage(sourcePassages[i][j]);
					if (passage != null) {
						int book2 = sourceBook.getChapterCount(passage.getDivision(), passage.getBook());
						for (int k = 1; k <= book2; k++)
							lengths[i] += sourceBook.verseCount(passage.getDivision(), passage.getBook(), k);
					}
				}

				// Generate a specific reference for the book
				sourceBooks[i] = (int) ((float) lengths[i] / duration) - 1;
				sourceNext[i] = order.getFirstVerse(sourceBook.getCurrentPassage(), readings[i]);
				target2[i] = 0;
			}

			// Days 1 to duration-1 are written here and the last day after the loop. Progress is
			// ((day-1)*source + index)/(source*duration)*100, so reading 2 of 2 on day 1 of 365
			// reports about 0.27.
			for (int day = 1; day < duration; day++) {

				// Write one portion of each reading
				for (int readingIdx = 1; readingIdx <= source; readingIdx++) {
					int portion = 1;
					Passage lastGood = null;
					Passage reading = sourceNext[readingIdx - 1].copy();
					int newChapter = 0;
					// Runs sourceBooks-1 times, 83 for 84, and with the step taken after the loop
					// a reading advances 84 steps a day.
					for (int sourceIdx = 1; sourceIdx < sourceBooks[readingIdx - 1]; sourceIdx++) {

						ChronologyStep step = order.getNextStep(chronologyId[readingIdx - 1], sourceNext[readingIdx - 1], readings[readingIdx - 1]);
						chronologyId[readingIdx - 1] = step.getChronologyId();

						// If the chronology defines a portion then export it
						if (step.getFromReference() != null) {
							// A step with a from reference splits the day: this portion ends
							// there, and the next starts at the step's to reference.
							insertPlanRow(database, day, readingIdx, portion, reading, step.getFromReference());
							reading = step.getToReference().copy();
							portion++;
						}

						// newChapter becomes 1 when a step lands on verse 1 and then counts
						// further steps in that chapter; lastGood is the last reference reached
						// before that first chapter start.
						sourceNext[readingIdx - 1] = step.getReference();

						// Advance readings
						if (sourceNext[readingIdx - 1].getVerse() == 1)
							newChapter = 1;
						else if (newChapter >= 1)
							newChapter++;
						else
							lastGood = sourceNext[readingIdx - 1];
					}

					// Only keep the new chapter skipped verses on the last segment
					target2[readingIdx - 1] += newChapter;

					// Draw chapter end
					if (portion == 1 && newChapter < sourceBook.verseCount(sourceNext[readingIdx - 1].getDivision(), sourceNext[readingIdx - 1].getBook(),
							sourceNext[readingIdx - 1].getChapter()) && lastGood != null) {

						// If we have additional chapters to draw from
						if (target2[readingIdx - 1] > 0) {
							// Reached when nothing was split and a chapter start was crossed
							// early. In a 20-verse chapter at verse 17 with 5 verses carried,
							// remaining is 3, so the day runs to verse 20 and 2 stay carried;
							// otherwise the day ends at lastGood.
							int remainingChapterVerses = sourceBook.verseCount(sourceNext[readingIdx - 1].getDivision(), sourceNext[readingIdx - 1]
									.getBook(), sourceNext[readingIdx - 1].getChapter())
									- sourceNext[readingIdx - 1].getVerse();

							// If we are near enough to the end of the chapter use the stand in verses and alter the next verse automatically
							if (remainingChapterVerses <= target2[readingIdx - 1]) {
								sourceNext[readingIdx - 1].setVerse(sourceBook.verseCount(sourceNext[readingIdx - 1].getDivision(),
										sourceNext[readingIdx - 1].getBook(), sourceNext[readingIdx - 1].getChapter()));
								target2[readingIdx - 1] -= remainingChapterVerses;
							}
							else
								sourceNext[readingIdx - 1] = lastGood;
						}
						else {

							// Fill in last good value
							sourceNext[readingIdx - 1] = lastGood;
						}
					}

					// The carry is cleared once it reaches half the daily steps, 42 or more when
					// sourceBooks is 84.
					if (target2[readingIdx - 1] >= sourceBooks[readingIdx - 1] / 2)
						target2[readingIdx - 1] = 0;

					// Now save the original portion at the end of the reading
					insertPlanRow(database, day, readingIdx, portion, reading, sourceNext[readingIdx - 1]);

					// Next advance to the next offset
					ChronologyStep step = order.getNextStep(chronologyId[readingIdx - 1], sourceNext[readingIdx - 1], readings[readingIdx - 1]);
					chronologyId[readingIdx - 1] = step.getChronologyId();
					sourceNext[readingIdx - 1] = step.getReference();

					// Update the progress
					if (listener != null)
						listener.onProgress((((float) day - 1f) * source + readingIdx) / (source * (float) (duration)) * 100f);
				}
			}

			// Write the final portion
			for (int j = 1; j <= source; j++) {
				// The final day's portion runs from where the loop stopped to the order's last
				// verse, written as day duration, portion 1.
				lastTarget = sourceNext[j - 1].copy();
				sourceNext[j - 1] = order.getLastVerse(sourceNext[j - 1], readings[j - 1]);
				this.insertPlanRow(database, duration, j, 1, lastTarget, sourceNext[j - 1]);
			}

			// Close the generated plan
			BookFactory.getInstance().removeBook(target.getBookId(), target.getBookInfo().getKind());
			target.close();

			// Release the order
			order.release();

			
			if (listener != null)
				listener.onCancel();
		}
		catch (Exception e) {
			Log.e("ReadingPlanGenerator", "Error generating plan ", e);
			if (listener != null) {
				listener.onError(e);
			}
		}

		return target;
	}
}
