package com.obtevio.cadrebible.picker;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.dictionary.ui.SqliteBibleDatabase;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.a.BookmarkData;
import com.obtevio.cadrebible.a.HighlightData;
import com.obtevio.cadrebible.a.ReaderSettings;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bible book backed by an SQLite database.
 */
public class SqliteBible
	extends BaseBook {

    /**
     * Starts true for each instance and is switched off by hasStudyNotes the first time its
     * StudyNote query throws; after that every call answers false without touching the database.
     */
    private boolean studyNotesEnabled = true;

    /**
     * Loads the footnotes of one verse and groups them by the Word column, so the note list for
     * word n is found under the key String.valueOf(n). HighlightData receives the columns by
     * position: start holds Division, end Book, color Chapter, row Verse, size Word, label the
     * Label column and note the footnote text after its [link:] markers are rewritten. Rows are
     * ordered by Word, so each list keeps database order. The map is empty when the cursor is null
     * or returns no rows.
     */
    private Map<String, ArrayList<HighlightData>> getFootnotes(BibleReference aBibleReference) {
        Map<String, ArrayList<HighlightData>> retMap = new HashMap<String, ArrayList<HighlightData>>();
        String[] vStringArgs = { "" + aBibleReference.getDivision(), "" + aBibleReference.getBook(),
                                 "" + aBibleReference.getChapter(), "" + aBibleReference.getVerse() };
        Cursor vResults = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label, Footnote " +
                       "FROM Footnote WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word",
                       vStringArgs);
        if (vResults != null) {
            while (vResults.moveToNext()) {
                HighlightData vData = new HighlightData();
                vData.setStart(vResults.getInt(0));
                vData.setEnd(vResults.getInt(1));
                vData.setColor(vResults.getInt(2));
                vData.setRow(vResults.getInt(3));
                vData.setSize(vResults.getInt(4));
                vData.setLabel(vResults.getString(5));
                String vNote = vResults.getString(6);
                StringBuilder vNewNote = new StringBuilder(vNote);
                // Each pass rewrites the first remaining [link:] marker, which removes it, so the
                // loop ends once none is left. The marker is split on commas between '[link:' and
                // the next ']', which must follow it.
                while (vNewNote.indexOf("[link:") >= 0) {
                    int vStart = vNewNote.indexOf("[link:");
                    int vEnd = vNewNote.indexOf("]", vStart);
                    String[] vStringArgs2 = vNewNote.substring(vStart, vEnd).split(",");
                    String vTail = vNewNote.substring(vEnd + 1);
                    // With six fields the fifth is repeated as the reference label, with seven the
                    // sixth is used: [link:1,2,3,4,5,L] becomes a crossreference span carrying
                    // 1:2:3:4:5:5 and [link:1,2,3,4,5,6,L] one carrying 1:2:3:4:5:6, both showing
                    // L. substring(6) drops the '[link:' prefix from the first field.
                    if (vStringArgs2.length > 5) {
                        String vReferenceLabel = (vStringArgs2.length > 6) ? vStringArgs2[5] : vStringArgs2[4];
                        String vLabel = (vStringArgs2.length > 6) ? vStringArgs2[6] : vStringArgs2[5];
                        vNewNote = new StringBuilder(vNewNote.substring(0, vStart));
                        vNewNote.append("<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
                        vNewNote.append(vStringArgs2[0].substring(6));
                        vNewNote.append(":");
                        vNewNote.append(vStringArgs2[1]);
                        vNewNote.append(":");
                        vNewNote.append(vStringArgs2[2]);
                        vNewNote.append(":");
                        vNewNote.append(vStringArgs2[3]);
                        vNewNote.append(":");
                        vNewNote.append(vStringArgs2[4]);
                        vNewNote.append(":");
                        vNewNote.append(vReferenceLabel);
                        vNewNote.append("'\">");
                        vNewNote.append(vLabel);
                        vNewNote.append("</span>");
                        vNewNote.append(vTail);
                    } else {
                        // With five fields or fewer the marker is dropped and only the text after
                        // its ']' is kept.
                        vNewNote = new StringBuilder(vNewNote.substring(0, vStart));
                        vNewNote.append(vTail);
                    }
                }
                vData.setNote(vNewNote.toString());
                // The key is the Word number as a string, the same form formatPassageFull builds
                // from its zero-based word index plus one.
                String vKey = "" + vData.getSize();
                ArrayList<HighlightData> vList = retMap.get(vKey);
                if (vList == null) {
                    vList = new ArrayList<HighlightData>();
                }
                vList.add(vData);
                retMap.put(vKey, vList);
            }
            vResults.close();
        }
        return retMap;
    } /*getFootnotes*/

    /**
     * Reports whether any StudyNote row covers this verse. The verse is compared with the Start
     * and End references in the order Division, Book, Chapter and Verse, so a note is counted when
     * Start <= verse <= End, even when its range spans chapters or books.
     */
    private boolean hasStudyNotes(BibleReference aBibleReference) {
        boolean vReturn = false;
        if (studyNotesEnabled) {
            String[] vDbArgs = studyNoteArguments(aBibleReference);
            // The WHERE clause and its arguments come from STUDY_NOTE_COVERS and
            // studyNoteArguments, the same pair getStudyNotes uses, so both agree on which notes
            // cover a verse.
            String vSql = "SELECT count(*) FROM StudyNote WHERE " + STUDY_NOTE_COVERS;
            try {
                Cursor vCursor = getDatabase().rawQuery(vSql, vDbArgs);
                if (vCursor == null) {
                    // A null cursor answers false but leaves study notes enabled; only an
                    // exception turns them off.
                    return vReturn;
                }
                if (vCursor.moveToFirst()) {
                    vReturn = vCursor.getInt(0) > 0;
                }
                vCursor.close();
            } catch (Exception vE) {
                // the StudyNote table is not queried again once it fails
                studyNotesEnabled = false;
            }
        }
        return vReturn;
    } /*hasStudyNotes*/

    /**
     * Loads the cross references of one verse into a two-level map, first by Word number and then
     * by Label, so all targets sharing a label on the same word land in one list. ReaderSettings
     * is filled by position: fontSize Division, lineSpacing Book, margin Chapter, padding Verse,
     * textColor Word, fontName Label, backgroundName CrossRefDb, and pageWidth, pageHeight,
     * topInset, bottomInset and sideInset take CrossRefDivision, CrossRefBook, CrossRefChapter,
     * CrossRefVerse and CrossRefEndVerse. The map is empty when there are no rows.
     */
    private Map<String, Map<String, ArrayList<ReaderSettings>>> getCrossReferences(BibleReference aBibleReference) {
        Map<String, Map<String, ArrayList<ReaderSettings>>> retMap =
            new HashMap<String, Map<String, ArrayList<ReaderSettings>>>();
        String[] vStringArgs = { "" + aBibleReference.getDivision(), "" + aBibleReference.getBook(),
                                 "" + aBibleReference.getChapter(), "" + aBibleReference.getVerse() };
        Cursor vResults = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label, CrossRefDb, CrossRefDivision, CrossRefBook, CrossRefChapter, CrossRefVerse, CrossRefEndVerse " +
                       "FROM CrossReference WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word",
                       vStringArgs);
        if (vResults != null) {
            while (vResults.moveToNext()) {
                ReaderSettings vSettings = new ReaderSettings();
                vSettings.setFontSize(vResults.getInt(0));
                vSettings.setLineSpacing(vResults.getInt(1));
                vSettings.setMargin(vResults.getInt(2));
                vSettings.setPadding(vResults.getInt(3));
                vSettings.setTextColor(vResults.getInt(4));
                vSettings.setFontName(vResults.getString(5));
                vSettings.setBackgroundName(vResults.getString(6));
                vSettings.setPageWidth(vResults.getInt(7));
                vSettings.setPageHeight(vResults.getInt(8));
                vSettings.setTopInset(vResults.getInt(9));
                vSettings.setBottomInset(vResults.getInt(10));
                vSettings.setSideInset(vResults.getInt(11));
                // An empty CrossRefDb means the target lies in this module, so this module's own
                // book id is stored; formatPassageFull writes backgroundName as the first field of
                // each cross-reference target.
                if (vSettings.getBackgroundName().equals("")) {
                    vSettings.setBackgroundName(getBookId());
                }
                // Both map levels are created on first use and put back on every row, which stores
                // the same object again for an existing entry.
                String vKey = "" + vSettings.getTextColor();
                Map<String, ArrayList<ReaderSettings>> vParentNote = retMap.get(vKey);
                if (vParentNote == null) {
                    vParentNote = new HashMap<String, ArrayList<ReaderSettings>>();
                }
                ArrayList<ReaderSettings> vChildList = vParentNote.get(vSettings.getFontName());
                if (vChildList == null) {
                    vChildList = new ArrayList<ReaderSettings>();
                }
                vChildList.add(vSettings);
                vParentNote.put(vSettings.getFontName(), vChildList);
                retMap.put(vKey, vParentNote);
            }
            vResults.close();
        }
        return retMap;
    } /*getCrossReferences*/

    /**
     * Wraps words between '|' markers in a wordsofchrist span; formatPassageFull uses it only when
     * link mode is 0. The text is split on single spaces, a word starting with '|' opens the span
     * and a word ending with '|' closes it, so He said |Follow me| becomes He said <span
     * class="wordsofchrist">Follow me</span> plus one trailing space. Arrays.asList gives a
     * fixed-size list, which allows set but not add or remove.
     */
    private String markWordsOfChrist(String aText) {
        String vModText = aText;
        List<String> vWordList = Arrays.asList(vModText.split(" "));
        boolean vIsChrist = false;
        for (int vIndex = 0; vIndex < vWordList.size(); vIndex++) {
            String vOpeningTag = "";
            String vClosingTag = "";
            // Opens only when no span is open; a lone '|' becomes an empty word that still carries
            // the opening tag.
            if (vWordList.get(vIndex).startsWith("|") && !vIsChrist) {
                if (vWordList.get(vIndex).length() > 1) {
                    vWordList.set(vIndex, vWordList.get(vIndex).substring(1));
                    vOpeningTag = "<span class=\"wordsofchrist\">";
                    vIsChrist = true;
                } else {
                    vWordList.set(vIndex, "");
                    vOpeningTag = "<span class=\"wordsofchrist\">";
                    vIsChrist = true;
                }
            }
            // Tested after the opening check on the same word, so |Amen| opens and closes within
            // one word.
            if (vWordList.get(vIndex).endsWith("|") && vIsChrist) {
                vClosingTag = "</span>";
                vWordList.set(vIndex, vWordList.get(vIndex).substring(0, vWordList.get(vIndex).length() - 1));
                vIsChrist = false;
            }
            vWordList.set(vIndex, vOpeningTag + vWordList.get(vIndex) + vClosingTag);
        }
        // Every word, the last included, is followed by a space.
        StringBuilder vNewText = new StringBuilder();
        for (String vWord : vWordList) {
            vNewText.append(vWord);
            vNewText.append(" ");
        }
        return vNewText.toString();
    } /*markWordsOfChrist*/

	/**
	 * @param aBookId the id of the book to open
	 * @throws InstantiationException if the book cannot be opened
	 */
	public SqliteBible(String aBookId)
		throws InstantiationException {

		// The base class is set up first, then a Bible-type reference for this book becomes the
		// current passage; parsePassage and getLastPassage later write into this same object.
		super(aBookId);
        BibleReference vRef = new BibleReference("Bible", aBookId);
		setCurrentPassage((Passage)vRef);
	} /*Bible*/

    /**
     * Determine the number of verses in a Chapter
     * @param aNumber the division
     * @param aBook the book
     * @param aChapter the chapter
     * @return the highest verse number in the chapter
     */
    @Override
    public int verseCount(int aNumber, int aBook, int aChapter) {
        // MAX(Verse) is the highest verse number present rather than a row count, so a chapter
        // whose verse numbers skip still reports its top number.
        int vVerseCount = 0;
        ensureOpen();
        String[] vStringArgs = { "" + aNumber, "" + aBook, "" + aChapter };
        Cursor vResults = getDatabase().rawQuery("SELECT MAX(Verse) FROM Content WHERE " +
                                                 "Division = ? AND Book = ? AND Chapter = ?", vStringArgs);
		if (vResults != null) {
			if (vResults.moveToFirst()) {
				vVerseCount = vResults.getInt(0);
			}
			vResults.close();
		}
		return vVerseCount;
    } /*verseCount*/

	/**
	 * Search this Bible using the search settings from the preferences.
	 * @param aText the search text or a list of references
	 * @param aPageSize the maximum number of results returned
	 * @param aPageNumber the page of results, starting at 1
	 * @return the total result count with the references of the requested page
	 */
	@Override
	public QueryResult search(String aText, int aPageSize, int aPageNumber) {
		// Builds one SQL statement from the text and the search preferences, narrows it by the
		// chosen sections, counts all matches and then fetches one page. Reference patterns such
		// as John 3:16 in the text take priority, then Concordance label lookups when
		// SearchStrongs is positive, then word searches in the mode given by SearchMode. A null or
		// empty text returns null rather than an empty result.
		Passage[] vReferences = null;
		QueryResult vResults = null;
		Integer[][] vData = null;
        if (aText != null && aText.length() > 0) {
            // the text is embedded in SQL literals, so quotes are doubled
            aText = aText.replace("'", "''");
            int vResultCount = 0;
            SharedPreferences vPrefs = Utils.getPreferences();
            // Each stored preference falls back to the app's default setting of the same key when
            // absent.
            boolean vCaseSensitive = vPrefs.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
            boolean vWholeWords = vPrefs.getBoolean("SearchWholeWords", Utils.getBooleanSetting("SearchWholeWords"));
            int vSearchMode = vPrefs.getInt("SearchMode", Utils.getIntSetting("SearchMode"));
            int vStrongs = vPrefs.getInt("SearchStrongs", Utils.getIntSetting("SearchStrongs"));
            String vSection = vPrefs.getString("SearchSections", Utils.getStringSetting("SearchSections"));
            String[] vSections = null;
            if (vSection != null && vSection.length() > 0) {
                vSections = vSection.split(",");
            }
            // Modules whose IsHebrew property is 1 lowercase whole-word terms with Hebrew locale
            // rules; all others use English rules.
            boolean vIsHebrew = normalizeName("IsHebrew").equals("1");
            Locale vLocale = (vIsHebrew) ? new Locale("he") : Locale.ENGLISH;
            ArrayList<Passage> vRefList = new ArrayList<Passage>();
            ArrayList<Integer[]> vIntList = null;
            Cursor vCursor = null;
            String vSQL = "";
            // Finds references such as Gen 1:1, John 3:16-18 or Ps 23:1,4: two or more letters or
            // digits 1 to 9, a space, chapter, colon, verse, then an optional '-' or ',' and a
            // second verse. Each match becomes one SELECT, all joined with UNION, matching the
            // book prefix against Name, ShortName or ShortName with its spaces removed.
            Matcher vMatcher = Pattern.compile("[1-9A-Za-z]{2,} [0-9]{1,}:[0-9]{1,}[-,]{0,1}[0-9]{0,}").matcher(aText);
            if (vMatcher.find()) {
                do {
                    String vReferenceStr = aText.substring(vMatcher.start(), vMatcher.end());
                    // Splitting on space, colon, comma or hyphen gives four parts for a range, so
                    // John 3:16-18 becomes John, 3, 16, 18 and selects verses BETWEEN 16 AND 18,
                    // while Gen 1:1 gives three parts and one exact verse. Ps 23:1,4 is also taken
                    // as a range, verses 1 to 4.
                    String[] vReferenceSplit = vReferenceStr.split("[ :,-]");
                    if (vReferenceSplit.length > 3) {
                        vSQL += "SELECT c.Division, c.Book, c.Chapter, c.Verse FROM Content c INNER JOIN BookNames bn " +
                            "ON bn.Division = c.Division AND bn.Book = c.Book " +
                            "WHERE (bn.Name LIKE '" + vReferenceSplit[0] + "%' OR bn.ShortName LIKE '" + vReferenceSplit[0] + "%' OR replace(bn.ShortName, ' ', '') LIKE '" + vReferenceSplit[0] + "%') AND c.Chapter = " + vReferenceSplit[1]
                            + " AND c.Verse BETWEEN " + vReferenceSplit[2] + " AND " + vReferenceSplit[3] + " UNION ";
                    } else {
                        vSQL += "SELECT c.Division, c.Book, c.Chapter, c.Verse FROM Content c INNER JOIN BookNames bn " +
                            "ON bn.Division = c.Division AND bn.Book = c.Book " +
                            "WHERE (bn.Name LIKE '" + vReferenceSplit[0] + "%' OR bn.ShortName LIKE '" + vReferenceSplit[0] + "%' OR replace(bn.ShortName, ' ', '') LIKE '" + vReferenceSplit[0] + "%') AND c.Chapter = " + vReferenceSplit[1]
                            + " AND c.Verse = " + vReferenceSplit[2] + " UNION ";
                    }
                } while (vMatcher.find());
                // Drops the final ' UNION ', which is seven characters long.
                vSQL = vSQL.substring(0, vSQL.length() - 7);
            } else if (vStrongs > 0) {
                vIntList = new ArrayList<Integer[]>();
                String vSearchIn = (vStrongs == 1) ? "1" : (vStrongs == 2) ? "2" : "1, 2";
                String vTerms = "'" + aText.replaceAll(" ", "','") + "'";
                vSQL = "SELECT Division, Book, Chapter, Verse, Word FROM Concordance c " +
                       "WHERE Division IN (" + vSearchIn + ") AND TRIM(Label) IN (" + vTerms + ")";
            } else {
                // Case-sensitive searches use GLOB with '*' as the wildcard, others LIKE with '%';
                // a wildcard typed in the other style is converted, so foo* becomes foo% under
                // LIKE.
                String vComparison = "LIKE";
                String vEscapeChars = "%";
                String vSearchText = aText;
                if (vCaseSensitive) {
                    vComparison = "GLOB";
                    vEscapeChars = "*";
                    vSearchText = aText.replaceAll("[%]", "*");
                } else {
                    vSearchText = aText.replaceAll("[*]", "%");
                }
                // Mode 0 matches any word, mode 1 every word, mode 2 the whole text as one phrase
                // and mode 3 an expression of and/or; any other mode leaves the SQL empty.
                switch (vSearchMode) {
                    case 0:
                    {
                        StringBuilder vSubSQL = new StringBuilder();
                        String[] vWords = vSearchText.split("[ ]");
                        String vWholeWordsClause = "";
                        for (String vWord : vWords) {
                            if (vWholeWords) {
                                // Whole-word matching adds a GLOB that needs a character other
                                // than an ASCII letter directly before and after the word; without
                                // case sensitivity both the verse and the word are lowercased
                                // first.
                                vWholeWordsClause = (vCaseSensitive) ? "AND replace(replace(VerseText, '\u1d0f\u0280\u1d05', 'ORD'), '\u1d0f\u1d05', 'OD') GLOB '*[^A-Za-z]" + vWord.replaceAll("[%]", "*") + "[^A-Za-z]*'" : "AND LOWER(replace(replace(VerseText, '\u1d0f\u0280\u1d05', 'ORD'), '\u1d0f\u1d05', 'OD')) GLOB '*[^A-Za-z]" + vWord.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'";
                            }
                            // The nested replace calls turn the escaped character sequences in
                            // VerseText into the plain letters given, so a typed plain word can
                            // match them.
                            vSubSQL.append("(replace(replace(VerseText, '\u1d0f\u0280\u1d05', 'ORD'), '\u1d0f\u1d05', 'OD') ");
                            vSubSQL.append(vComparison);
                            vSubSQL.append(" '");
                            vSubSQL.append(vEscapeChars);
                            vSubSQL.append(vWord);
                            vSubSQL.append(vEscapeChars);
                            vSubSQL.append("' ");
                            vSubSQL.append(vWholeWordsClause);
                            vSubSQL.append(") OR ");
                        }
                        // Removes the trailing ' OR ', four characters; a search for fish loaves
                        // leaves two parenthesised tests joined by one OR.
                        if (vSubSQL != null && vSubSQL.length() > 4) {
                            vSubSQL.setLength(vSubSQL.length() - 4);
                        }
                        vSQL = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE (" + vSubSQL + ")";
                        break;
                    }
                    // Same as mode 0 but the word tests are joined with AND, so every word must
                    // appear somewhere in the verse.
                    case 1:
                    {
                        StringBuilder vSubSQL = new StringBuilder();
                        String[] vWords = vSearchText.split("[ ]");
                        String vWholeWordsClause = "";
                        for (String vWord : vWords) {
                            if (vWholeWords) {
                                vWholeWordsClause = (vCaseSensitive) ? "AND replace(replace(VerseText, '\u1d0f\u0280\u1d05', 'ORD'), '\u1d0f\u1d05', 'OD') GLOB '*[^A-Za-z]" + vWord.replaceAll("[%]", "*") + "[^A-Za-z]*'" : "AND LOWER(replace(replace(VerseText, '\u1d0f\u0280\u1d05', 'ORD'), '\u1d0f\u1d05', 'OD')) GLOB '*[^A-Za-z]" + vWord.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'";
                            }
                            vSubSQL.append("(replace(replace(VerseText, '\u1d0f\u0280\u1d05', 'ORD'), '\u1d0f\u1d05', 'OD') ");
                            vSubSQL.append(vComparison);
                            vSubSQL.append(" '");
                            vSubSQL.append(vEscapeChars);
                            vSubSQL.append(vWord);
                            vSubSQL.append(vEscapeChars);
                            vSubSQL.append("' ");
                            vSubSQL.append(vWholeWordsClause);
                            vSubSQL.append(") AND ");
                        }
                        // Removes the trailing ' AND ', five characters.
                        if (vSubSQL != null && vSubSQL.length() > 5) {
                            vSubSQL.setLength(vSubSQL.length() - 5);
                        }
                        vSQL = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vSubSQL;
                        break;
                    }
                    case 2:
                        // The whole search text is one pattern, compared after '{' and '}' are
                        // removed from the verse, so a phrase still matches across those markers.
                        vSQL = "SELECT Division, Book, Chapter, Verse FROM Content c " +
                               "WHERE replace(replace(replace(replace(VerseText, '}', ''), '{', ''), '\u1d0f\u0280\u1d05', 'ORD'), '\u1d0f\u1d05', 'OD') " + vComparison + " '" + vEscapeChars + vSearchText + vEscapeChars + "' " +
                                ((vWholeWords) ?
                                ((vCaseSensitive) ? "AND replace(replace(replace(replace(VerseText, '}', ''), '{', ''), '\u1d0f\u0280\u1d05', 'ORD'), '\u1d0f\u1d05', 'OD') GLOB '*[^A-Za-z]" + vSearchText.replaceAll("[%]", "*") + "[^A-Za-z]*'" : "AND LOWER(replace(replace(replace(replace(VerseText, '}', ''), '{', ''), '\u1d0f\u0280\u1d05', 'ORD'), '\u1d0f\u1d05', 'OD')) GLOB '*[^A-Za-z]" + vSearchText.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'")
                                : "");
                        break;
                    // Example, case-insensitive: faith and hope or love gives ((VerseText LIKE
                    // '%faith%' ) AND (VerseText LIKE '%hope%' )) OR ((VerseText LIKE '%love%' ))
                    // inside one more pair of brackets. Unlike the other modes, VerseText is
                    // compared here without the replace calls.
                    case 3:
                    {
                        StringBuilder vSubSQL = new StringBuilder();
                        // The upper and title case forms of AND and OR between spaces are turned to
                        // lowercase, so the splits below recognise them as operators.
                        vSearchText = vSearchText.replaceAll(" (AND|And) ", " and ").replaceAll(" (OR|Or) ", " or ");
                        // or binds looser than and: the text is split on ' or ' first, then each
                        // part on ' and '.
                        String[] vOrClause = vSearchText.split("( or )");
                        for (String vAndClause : vOrClause) {
                            vSubSQL.append("(");
                            String[] vWords = vAndClause.split("( and )");
                            String vWholeWordsClause = "";
                            for (String vWord : vWords) {
                                if (vWholeWords) {
                                    vWholeWordsClause = (vCaseSensitive) ? "AND VerseText GLOB '*[^A-Za-z]" + vWord.replaceAll("[ ]", vEscapeChars) + "[^A-Za-z]*'" : "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + vWord.replaceAll("[ ]", vEscapeChars).toLowerCase(vLocale) + "[^A-Za-z]*'";
                                }
                                vSubSQL.append("(VerseText ");
                                vSubSQL.append(vComparison);
                                vSubSQL.append(" '");
                                vSubSQL.append(vEscapeChars);
                                // Spaces left inside a term become the wildcard, so in the matches
                                // in, then the, with anything between them.
                                vSubSQL.append(vWord.replaceAll(" ", vEscapeChars));
                                vSubSQL.append(vEscapeChars);
                                vSubSQL.append("' ");
                                vSubSQL.append(vWholeWordsClause);
                                vSubSQL.append(") AND ");
                            }
                            if (vSubSQL != null && vSubSQL.length() > 5) {
                                vSubSQL.setLength(vSubSQL.length() - 5);
                                // Closes the and-group; every group is followed by ' OR ' until
                                // the last one is trimmed below.
                                vSubSQL.append(") OR ");
                            }
                        }
                        if (vSubSQL != null && vSubSQL.length() > 4) {
                            vSubSQL.setLength(vSubSQL.length() - 4);
                        }
                        vSQL = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE (" + vSubSQL + ")";
                        break;
                    }
                    default:
                        vSQL = "";
                        break;
                }
            }

            // Each comma-separated section entry limits results to a set of books: a name from
            // getSectionNames expands to its books, a name from getTitles selects a whole
            // division, and anything else is looked up as a book name. Names that resolve to
            // nothing add no condition, and if none resolves the query stays unfiltered.
            if (vSections != null && vSections.length > 0) {
                StringBuilder vSectionClause = new StringBuilder();
                String [] vBookNames = getSectionNames();
                List<String> vBookList = Arrays.asList(vBookNames);

                String [] vDivisionNames = getTitles();
                List<String> vDivisionList = Arrays.asList(vDivisionNames);

                for (String vSectionName : vSections) {

                    if (vBookList.contains(vSectionName)) {
                        // Section ids are 1-based positions in getSectionNames(), so the section at
                        // index 0 is queried as section 1.
                        String [] vNames = getBookNamesInSection(vBookList.indexOf(vSectionName) + 1);
                        if (vNames != null && vNames.length > 0) {
                            for (String vName : vNames) {
                                BibleReference vSectionRef = (BibleReference)parsePassage(vName);
                                if (vSectionRef != null){
                                    vSectionClause.append("(c.Division = ").append(vSectionRef.getDivision()).append(" AND c.Book = ").append(vSectionRef.getBook()).append(") OR ");
                                }
                            }
                        }

                    } else if (vDivisionList.contains(vSectionName)) {

                        // Division numbers are 1-based positions in getTitles(), so the second
                        // division name selects c.Division = 2.
                        vSectionClause.append("(c.Division = " + (vDivisionList.indexOf(vSectionName) + 1) + ") OR ");

                    } else {
                        // parsePassage writes the division and book into the current passage
                        // object and returns it, so the values are read at once before the next
                        // name is parsed.
                        BibleReference vSectionRef = (BibleReference)parsePassage(vSectionName);
                        if (vSectionRef != null) {
                            vSectionClause.append("(c.Division = " + vSectionRef.getDivision() + " AND c.Book = " + vSectionRef.getBook() + ") OR ");
                        }
                    }
                }
                // Removes the trailing " OR " before the whole query is wrapped as a subquery, so
                // the list limits every UNION alternative.
                if (vSectionClause != null && vSectionClause.length() > 4) {
                    vSectionClause.setLength(vSectionClause.length() - 4);
                }
                if (vSectionClause != null && vSectionClause.length() > 0) {
                    // The outer query names the subquery c, so the c.Division and c.Book
                    // conditions apply to its Division and Book columns.
                    vSQL = "SELECT * FROM (" + vSQL + ") c WHERE (" + vSectionClause + ")";
                }
            }

            // The total comes from a separate count over the unpaged SQL, built before LIMIT and
            // OFFSET are added.
            vCursor = getDatabase().rawQuery(countQuery(vSQL), null);

            if (vCursor != null) {
                vResultCount = (vCursor.moveToFirst()) ? vCursor.getInt(0) : 0;
                vCursor.close();
            }

            // Pages start at 1: page 3 with 20 per page adds LIMIT 20 OFFSET 40.
            vSQL += " LIMIT " + aPageSize + " OFFSET " + ((aPageNumber - 1) * aPageSize);
            vCursor = getDatabase().rawQuery(vSQL, null);
            if (vCursor != null) {
                while (vCursor.moveToNext()) {
                    // A new reference is built for each row so the returned passages share no
                    // state. Column 4 exists only in the Concordance query, which is the only
                    // branch that creates vIntList.
                    BibleReference vRef = new BibleReference("Bible", getBookId());
                    vRef.setDivision(vCursor.getInt(0));
                    vRef.setBook(vCursor.getInt(1));
                    vRef.setChapter(vCursor.getInt(2));
                    vRef.setVerse(vCursor.getInt(3));
                    vRefList.add(vRef);
                    if (vIntList != null) {
                        vIntList.add(new Integer[] {vCursor.getInt(4)});
                    }
                }
                vCursor.close();
            }
            vReferences = vRefList.toArray(new Passage[0]);
            if (vIntList != null) {
                vData = vIntList.toArray(new Integer[0][]);
            }
            // vData stays null for every search except the Concordance lookup.
            vResults = new QueryResult(vResultCount, vReferences, vData);
        }
		return vResults;
	} /*search*/

    /**
     * Get the full name of a book
     * @param aNumber the division
     * @param aBook the book
     * @return the book name or null
     */
    @Override
    public String getBookName(int aNumber, int aBook) {
        // Returns null when no BookNames row matches, and the first row when several do.
        String vName = null;
        String[] vStringArgs = { "" + aNumber, "" + aBook };
        Cursor vResults = getDatabase().rawQuery(
            "SELECT Name FROM BookNames WHERE Division = ? AND Book = ?",
            vStringArgs);
        if (vResults != null) {
            if (vResults.moveToFirst()) {
                vName = vResults.getString(0);
            }
            vResults.close();
        }
        return vName;
    } /*getBookName*/

	/**
	 * Formats for the main panel with study-note links enabled, delegating through getPassageHtml.
	 */
	@Override
	public String formatPassage(Passage aPassage, String aPreference,
			int aWidth, int aLineHeight, boolean aIsReference,
			boolean aIncludeVerseNumbers, String aSearchText, String aFilterId) {

		return getPassageHtml(aPassage,
                            aPreference, aWidth, aLineHeight, aIsReference,
                            aIncludeVerseNumbers, aSearchText, true, aFilterId);
	} /*formatPassage*/

    /**
     * Like formatPassage but lets the caller say whether the main panel is being drawn; study
     * notes stay enabled.
     */
    public String getPassageHtml(Passage aPassage,
                            String aPreference, int aWidth, int aLineHeight, boolean aIsReference,
                            boolean aIncludeVerseNumbers, String aSearchText, boolean aIsMainPanel, String aFilterId) {
        return formatPassageFull(aPassage, aPreference, aWidth, aLineHeight,
                                aIsReference, aIncludeVerseNumbers, aSearchText, aIsMainPanel, true, aFilterId);
    }

	/**
	 * Return an HTML block containing the text specified by aPassage.
	 *
	 * When aIsReference is set the block is a complete page with the styles and scripts
	 * for the selected navigation mode. Returns null if the filter was cancelled.
	 */
	@Override
	public String formatPassageFull(Passage aPassage, String aPreference,
                                int aWidth, int aLineHeight, boolean aIsReference,
                                boolean aIncludeVerseNumbers, String aSearchText, boolean aIsMainPanel,
                                boolean aIncludeStudyNotes, String aFilterId) {
		// The filter id is registered before any work; the verse loop and the word loops stop once
		// isAllowed(aFilterId) is true, and the end of the method removes the filter only when it
		// is not. The database is opened first if it is closed.
		addFilter(aFilterId);
		if (!isDatabaseOpen()) {
			openDatabase();
		}
        // A chapter or verse of 0 names a summary; for the main panel aPassage itself is moved to
        // chapter 1 verse 1, and the current passage takes it only if that too pointed at a
        // summary.
        if ((aIsMainPanel) && (aPassage.getChapter() == 0 || aPassage.getVerse() == 0)) {
            aPassage.setChapter(1);
            aPassage.setVerse(1);
            if (getCurrentPassage().getChapter() == 0 || getCurrentPassage().getVerse() == 0) {
                setCurrentPassage(aPassage);
            }
        }
        StringBuilder vHtml = new StringBuilder();
        SharedPreferences vPrefs = Utils.getPreferences();
        // Display preferences are read under keys prefixed by aPreference, such as MainFontSize
        // for the Main panel, each defaulting to the app's setting of the same key.
        int vFontSize = vPrefs.getInt(aPreference + "FontSize", Utils.getIntSetting(aPreference + "FontSize"));
        String vFontName;
        // Font choice: a Title containing Chinese forces the chinese font; IsHebrew modules use
        // HebrewFontName; modules flagged IsGreek or whose Title contains Greek, Graece or
        // Septuagint use GreekFontName; all others use the panel's own font setting.
        if ((normalizeName("Title").indexOf("Chinese") >= 0)) {
            vFontName = "chinese";
        } else {
            if (normalizeName("IsHebrew").equals("1")) {
                vFontName = vPrefs.getString("HebrewFontName", Utils.getStringSetting("HebrewFontName"));
            } else if ("1".equals(normalizeName("IsGreek")) || normalizeName("Title").indexOf("Greek") >=0 || normalizeName("Title").indexOf("Graece") >=0 || normalizeName("Title").indexOf("Septuagint") >=0) {
                vFontName = vPrefs.getString("GreekFontName", Utils.getStringSetting("GreekFontName"));
            } else {
                vFontName = vPrefs.getString(aPreference + "FontName", Utils.getStringSetting(aPreference + "FontName"));
            }
        }
        String vPrefTheme = vPrefs.getString(aPreference + "SelectedTheme", Utils.getStringSetting(aPreference + "SelectedTheme"));
        // The selected theme name picks a Themes_ entry, whose settings string is parsed into the
        // map every colour below is read from.
        Map<String, Object> vThemeMap = Utils.getSettings(vPrefs.getString("Themes_" + vPrefTheme, Utils.getStringSetting("Themes_" + vPrefTheme)));
        int vBackgroundColour = Utils.parseColour(vThemeMap, "BackgroundColour", false);
        int vTextColour = Utils.parseColour(vThemeMap, "TextColour", false);
        int vVerseNumberColour = Utils.parseColour(vThemeMap, "VerseNumberColour", false);
        int vVerseNumberSelectedColour = Utils.parseColour(vThemeMap, "SelectedVerseNumberColour", false);
        int vWordsOfChristColour = Utils.parseColour(vThemeMap, "WordsOfChristColour", false);
        int vLinkColour = Utils.parseColour(vThemeMap, "LinkColour", false);
        int vSearchHighlightColour = Utils.parseColour(vThemeMap, "SearchHighlightColour", false);
        // RemoveNikud only takes effect for modules whose IsHebrew property is 1, and only in link
        // modes 1 and 2, where the word loops strip characters in the range U+0591 to U+05C7.
        boolean vRemoveNikud = normalizeName("IsHebrew").equals("1") && vPrefs.getBoolean("RemoveNikud", Utils.getBooleanSetting("RemoveNikud"));
        boolean vPickerQuickpick = vPrefs.getBoolean("ReferencePickerQuickPick", Utils.getBooleanSetting("ReferencePickerQuickPick"));

        int vSelectionColour = Utils.parseColour(vThemeMap, "ToolbarTint", false);
        int vSelectionRed;
        int vSelectionGreen;
        int vSelectionBlue;
        // When the toolbar tint equals the background the selection shade would not show, so the
        // text colour is used instead. Adding 0xFF000000 changes only the top eight bits, so the
        // red, green and blue read back are those of the colour itself.
        if (vSelectionColour == vBackgroundColour) {
            vSelectionRed = Color.red(vTextColour + 0xFF000000);
            vSelectionGreen = Color.green(vTextColour + 0xFF000000);
            vSelectionBlue = Color.blue(vTextColour + 0xFF000000);
        } else {
            vSelectionRed = Color.red(vSelectionColour + 0xFF000000);
            vSelectionGreen = Color.green(vSelectionColour + 0xFF000000);
            vSelectionBlue = Color.blue(vSelectionColour + 0xFF000000);
        }
        int vBackgroundRed = Color.red(vBackgroundColour);
        int vBackgroundGreen = Color.green(vBackgroundColour);
        int vBackgroundBlue = Color.blue(vBackgroundColour);

        boolean vParagraphMode = vPrefs.getBoolean(aPreference + "ParagraphMode", Utils.getBooleanSetting(aPreference + "ParagraphMode"));
        boolean vChapterHeadings = vPrefs.getBoolean(aPreference + "ChapterHeadings", Utils.getBooleanSetting(aPreference + "ChapterHeadings"));
        int vNavMode = vPrefs.getInt(aPreference + "NavMode", Utils.getIntSetting(aPreference + "NavMode"));
        // NavMode 0 and 1 are the paged column layouts, 1 with two columns; 2 and above scroll
        // vertically, and 3 and above also leave out the prefetch requests.
        boolean vTwoColumnMode = vNavMode == 1;

        int vLinkMode = vPrefs.getInt(aPreference + "LinkMode", Utils.getIntSetting(aPreference + "LinkMode"));
        boolean vShowAttachments = vPrefs.getBoolean(aPreference + "ShowAttachments", Utils.getBooleanSetting(aPreference + "ShowAttachments"));
        boolean vShowWordsOfChrist = vPrefs.getBoolean(aPreference + "ShowWordsOfChrist", Utils.getBooleanSetting(aPreference + "ShowWordsOfChrist"));
        boolean vShowHighlightsUnderlines = vPrefs.getBoolean(aPreference + "ShowHighlightsUnderlines", Utils.getBooleanSetting(aPreference + "ShowHighlightsUnderlines"));

        boolean vSearchCaseSensitive = vPrefs.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
        int vSearchMode = vPrefs.getInt("SearchMode", Utils.getIntSetting("SearchMode"));
        // Without case sensitivity the search text is uppercased once here, and each verse word is
        // uppercased before comparing, so matches ignore case.
        String vSearchText = aSearchText;
        if (!vSearchCaseSensitive && vSearchText != null) {
            vSearchText = vSearchText.toUpperCase(Locale.ENGLISH);
        }
        String vLibraryDir = Utils.getLibraryDirectory();
        // Images named in [img:] markers are looked up in a folder named after the book id inside
        // the library directory.
        String vMediaDir = vLibraryDir + File.separator + getBookId();

        // Only a full page gets the html, head, CSS and scripts; otherwise the result is a
        // fragment of verse markup.
        if (aIsReference) {
        	String vVerseBackgroundColour = String.format("%06x", vBackgroundColour);
            vHtml.append("<html><head><meta name=\"viewport\" content=\"\"/><style type=\"text/css\">.selected {background-color: rgba(" + vSelectionRed + "," + vSelectionGreen + "," + vSelectionBlue + ",0.2); -webkit-transition: background 0.5s linear;} .deselected {background: rgba(" + vBackgroundRed + "," + vBackgroundGreen + "," + vBackgroundBlue + ",1.0); -webkit-transition: background 1.0s linear;}");
            // Vertical layout: one scrolling column. Fonts not starting with Droid are loaded with
            // @font-face from the app's font assets, and an empty font name falls back to
            // DejaVuSans.
            if (vNavMode > 1) {
                // vertical scrolling layout
                if (!vFontName.startsWith("Droid")) {
                    if (!vFontName.equals("")) {
                        if (normalizeName("IsHebrew").equals("1")
                                && ("SILEOT".equals(vFontName) || "Cardo99s".equals(vFontName))) {
                            // For IsHebrew modules the SILEOT and Cardo99s fonts are loaded from
                            // an SVG asset with the #hebrew fragment instead of the usual file.
                            vHtml.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".svg" + "#hebrew') format('svg');}");
                        } else {
                            vHtml.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
                        }
                    } else {
                        vFontName = "DejaVuSans";
                        vHtml.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
                    }
                }
                // Colours are written as at least six hex digits with String.format; verse numbers
                // are bold links and searchterm spans take the search highlight colour. IsHebrew
                // modules also get right-to-left direction.
                vHtml.append("body, table {margin: 8px; padding: 0; color: #" + String.format("%06x", vTextColour) + "; background-color: #" + vVerseBackgroundColour + "; font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; " + ((normalizeName("IsHebrew").equals("1")) ? "direction: rtl" : "") + "; line-height: 1.4;} a:link {color: #" + String.format("%06x", vVerseNumberColour) + "; text-decoration: none; font-weight: bold;} a:visited {color: #" + String.format("%06x", vVerseNumberColour) + "} a.verseselector {-webkit-touch-callout: none; font-size: 1.1em;} span.searchterm {color: #" + String.format("%06x", vSearchHighlightColour) + "}");
                if (vShowWordsOfChrist) vHtml.append(" span.wordsofchrist {color: #" + String.format("%06x", vWordsOfChristColour) + "}");
                vHtml.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
                // Link mode 1 marks linked words with a dotted underline, link mode 2 shows link
                // labels as small raised text, and link mode 0 adds no link style.
                switch (vLinkMode) {
                    case 1:
                        vHtml.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
                        break;
                    case 2:
                        vHtml.append(" span.link {color: #" + String.format("%06x", vLinkColour) + "; vertical-align: super; font-size: 75%}");
                        break;
                }
                vHtml.append(".contentdiv {padding-right:15px;}");
                vHtml.append("</style>");
                vHtml.append("<script src='jquery.js'></script>");
                vHtml.append("<script src='rangy-core.js'></script>");
                vHtml.append("<script src='rangy-serializer.js'></script>");
                vHtml.append("<script src='android.selection.js'></script>");
                // Page-wide script state; mCurrentOffset holds the last scroll position set by the
                // scrolling functions.
                vHtml.append("<script type=\"text/javascript\">var mTouchEndWorkAround = true; var mTouchStartX = 0; var mTouchStartY = 0; var mTouchAtTop = false; var mTouchAtBottom = false; var mLastScrollStop = -1; var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null; var mTouchMoved = false;");
                vHtml.append("function waitForScrollToStop(aEvent) {}");
                if (vNavMode >= 3) {
                    vHtml.append("function findTopVerse() {mTimeoutHandle = null; window.onscroll = function(){}; {if (/*!mNoRefresh*/true) {try {var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].offsetTop >= document.body.scrollTop - 5) {vTopElement = vLinkElements[i]}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); /*setTimeout(checkPrefetch, 50);*/ /*console.log('findTopVerse topreference');*/  window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}}}} /*END findTopVerse*/");
                } else {
                    vHtml.append("function findTopVerse() {mTimeoutHandle = null; window.onscroll = function(){}; /*if (document.body.scrollTop == 0) {checkPrefetch();} else*/ {if (/*!mNoRefresh*/true) {try {var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].offsetTop >= document.body.scrollTop - 5) {vTopElement = vLinkElements[i]}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); /*setTimeout(checkPrefetch, 50);*/ /*console.log('findTopVerse topreference');*/  window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}}}} /*END findTopVerse*/");
                }
                if (vNavMode >= 3) {
                    vHtml.append("function checkPrefetch(){}");
                } else {
                    // checkPrefetch asks for the leading chapter when within one screen of the
                    // top, or the following chapter when within two screens of the bottom,
                    // appending mLastLeading or mLastFollowing to the request.
                    vHtml.append("function checkPrefetch() {try {if (document.body.scrollTop < window.innerHeight) {window.location='internal://prefetch?leading&' + mLastLeading;} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight * 2) {window.location='internal://prefetch?following&' + mLastFollowing;} mLastOffset = window.pageYOffset;} catch (err) {console.log(err.message);}} /*END checkPrefetch*/");
                }
                vHtml.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" +
                    String.format("%06x", vVerseNumberSelectedColour) + "';} /*END selectVerse*/");
                vHtml.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" +
                    String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerse*/");
                vHtml.append("function snapToColumn() {/*place holder*/} /*END snapToColumn*/ ");
                // scrollToReferenceSafely looks up the verse's verseselector anchor, then the
                // verse span with that id, scrolls it to the top, and reports the new top verse
                // unless aStop is true.
                vHtml.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {/*console.log('scrollToRef: ' + aReference);*/ try {var vElement = document.getElementById(\"verseselector:\" + aReference); if (vElement == null) {vElement = document.getElementById(aReference);} /*console.log('Element is ' + vElement);*/ if (vElement != null && typeof vElement != 'undefined') {if (true/*!mNoRefresh*/) {/*window.onscroll = function () {};*/} if (window.devicePixelRatio > 1.0) {vElement.scrollIntoView(true);} else {/*console.log('using bounding client method');*/ var vElementTop = vElement.getBoundingClientRect().top; window.scrollTo(0, window.pageYOffset += vElementTop);} snapToColumn(); mCurrentOffset = window.pageYOffset; if (!aStop) {/*console.log('scrollToRef topreference');*/ window.location='internal://topreference?' + aReference;} if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}} if (aHighlight) {highlightSelection(aReference);}} catch (err) {console.log(err.message);}} /*END scrollToReference*/");
                vHtml.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");
                // The flash on the chosen verse runs only for a main panel wider than 360 dp using
                // the Main preferences: the verse span gains the selected class and 800 ms later
                // is switched to deselected, so the CSS transitions fade the colour in and out.
                // Other panels get an empty function.
                if (aIsMainPanel && aWidth > Utils.dpToPx(360) && "Main".equals(aPreference)) {
                	vHtml.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 800);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}");
                } else {
					vHtml.append("function highlightSelection (aReference) {}");
                }
                if (vNavMode < 3) {
                    vHtml.append("function checkNoFling() {if (mTimeoutHandle === null) {if (document.body.scrollTop == 0 || document.body.scrollHeight - document.body.scrollTop <= window.innerHeight) {checkPrefetch();} else {findTopVerse();}}}");
                }
                // Past verse 1 the page scrolls to the requested verse on load without reporting
                // it, and in the layouts that prefetch it also asks for the leading chapter. The
                // reference has the form bookId:division:book:chapter:verse, the same as the
                // versespan ids.
                if (aPassage.getVerse() > 1) {
                    // The ReferencePickerQuickPick preference turns off the highlight flash when
                    // jumping to a verse.
                    boolean vUseSmoothSelection = (vPickerQuickpick || aPassage.getVerse() == 1) ? false : true;
                    if (vNavMode >= 3) {
                        vHtml.append("window.onload = function() {scrollToReferenceSafely('" + aPassage.getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + aPassage.getVerse() + "', " + ((vUseSmoothSelection) ? "true" : "false") + ", true);}</script></head><body" + ((normalizeName("IsHebrew").equals("1")) ? " dir=\"rtl\"" : "") + ">" + ((aIsMainPanel) ? "<div id=\"main\" class=\"contentdiv\">" : ""));
                    } else {
                        vHtml.append("window.onload = function() {scrollToReferenceSafely('" + aPassage.getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + aPassage.getVerse() + "', " + ((vUseSmoothSelection) ? "true" : "false") + ", true); /*window.onscroll = scrolling;*/ /*mNoRefresh = true;*/ window.location='internal://prefetch?leading';} </script></head><body" + ((normalizeName("IsHebrew").equals("1")) ? " dir=\"rtl\"" : "") + ">" + ((aIsMainPanel) ? "<div id=\"main\" class=\"contentdiv\">" : ""));
                    }
                } else {
                    vHtml.append("window.onload = function() {/*window.onscroll = scrolling;*/} </script></head><body" + ((normalizeName("IsHebrew").equals("1")) ? " dir=\"rtl\"" : "") + ">" + ((aIsMainPanel) ? "<div id=\"main\" class=\"contentdiv\">" : ""));
                }

            } else {
                // paged column layout
                int vScreenWidth = Utils.pxToDp(aWidth);
                // Paged layout: text flows into CSS columns scrolled sideways, and the width is
                // converted to dp first. Fonts follow the vertical layout's rule without the
                // Hebrew SVG case.
                if (!vFontName.startsWith("Droid")) {
                    if (!vFontName.equals("")) {
                        vHtml.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
                    } else {
                        vFontName = "DejaVuSans";
                        vHtml.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
                    }
                }
                // Column width is a third of the screen in two-column mode and the screen width
                // minus 10 otherwise; for a 360 dp screen that is 120 px or 350 px. The leading,
                // main and following blocks each start a new column.
                vHtml.append("body, table {color: #" + String.format("%06x", vTextColour) + "; background-color: #" + String.format("%06x", vBackgroundColour) + "; font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; -webkit-column-width: " + ((vTwoColumnMode) ? vScreenWidth / 3 : vScreenWidth - 10) + "px; -webkit-column-gap: 10px; -webkit-transition: -webkit-transform 250ms; " + ((normalizeName("IsHebrew").equals("1")) ? "direction: rtl" : "") + "; line-height: 1.4} #leading, #main, #following {-webkit-column-break-after: always} a:link {color: #" + String.format("%06x", vVerseNumberColour) + "; text-decoration: none; font-weight: bold;} a:visited {color: #" + String.format("%06x", vVerseNumberColour) + "}  a.verseselector {-webkit-touch-callout: none} span.searchterm {color: #" + String.format("%06x", vSearchHighlightColour) + "}");
                if (vShowWordsOfChrist) vHtml.append(" span.wordsofchrist {color: #" + String.format("%06x", vWordsOfChristColour) + "}");
                vHtml.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
                switch (vLinkMode) {
                    case 1:
                        vHtml.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vLinkColour) + ";}");
                        break;
                    case 2:
                        vHtml.append(" span.link {color: #" + String.format("%06x", vLinkColour) + "; vertical-align: super; font-size: 75%}");
                        break;
                }
                vHtml.append("</style>");
                vHtml.append("<script src='jquery.js'></script>");
                vHtml.append("<script src='rangy-core.js'></script>");
                vHtml.append("<script src='rangy-serializer.js'></script>");
                vHtml.append("<script src='android.selection.js'></script>");
                vHtml.append("<script type=\"text/javascript\">var mTouchEnded = false; var mTouchEndWorkAround = true; var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null; var mTouchMoved = false;");
                // Each scroll event restarts a 128 ms timer, so snapToColumn runs only once
                // scrolling pauses.
                vHtml.append("function waitForScrollToStop(aEvent) {if (mTimeoutHandle !== null) {clearTimeout(mTimeoutHandle);} mTimeoutHandle = setTimeout(snapToColumn, 128);}");
                // Finds the first anchor on screen; if it lies more than 100 px from the left
                // edge, the first anchor of that column is reported instead, so the top of the
                // visible column wins.
                vHtml.append("function findTopVerse() {mTimeoutHandle = null; window.onscroll = function(){}; /*if (document.body.scrollLeft == 0) {checkPrefetch();} else*/ {if (true/*!mNoRefresh*/) {try{var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); var vColTopElement = null; var vLastColPos = -1; for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].getBoundingClientRect().left >= 0) {if (vLinkElements[i].getBoundingClientRect().left > 100) {vTopElement = vColTopElement} else {vTopElement = vLinkElements[i]}} if (vLinkElements[i].getBoundingClientRect().left != vLastColPos) {vLastColPos = vLinkElements[i].getBoundingClientRect().left; vColTopElement = vLinkElements[i]}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*mNoRefresh = false; window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}}}} /*END findTopVerse*/");
                // Moves mCurrentOffset in whole column steps until it reaches the current scroll
                // position, with 8 px of slack backwards, scrolls there and reports the top verse
                // 100 ms later. The step is half the screen minus 3 in two-column mode and the
                // screen minus 6 otherwise; on a 360 dp screen that is 177 or 354.
                vHtml.append("function snapToColumn() {try {if (window.pageXOffset != mCurrentOffset) {if (window.pageXOffset > mCurrentOffset - 8) {while (mCurrentOffset < window.pageXOffset) {mCurrentOffset += " + ((vTwoColumnMode) ? (vScreenWidth / 2) - 3 : vScreenWidth - 6) + ";}} else {while (mCurrentOffset - 8 > window.pageXOffset) {mCurrentOffset -= " + ((vTwoColumnMode) ? (vScreenWidth / 2) - 3 : vScreenWidth - 6) + ";}} window.scrollTo(mCurrentOffset, 0); setTimeout(findTopVerse, 100);} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}} /*END snapToColumn*/");
                vHtml.append("function checkPrefetch() {try {if (document.body.scrollLeft < window.innerWidth) {window.location='internal://prefetch?leading&' + mLastLeading;} else if (document.body.scrollWidth - document.body.scrollLeft < window.innerWidth * 2) {window.location='internal://prefetch?following&' + mLastFollowing;} mLastOffset = window.pageYOffset;} catch (err) {console.log(err.message);}} /*END checkPrefetch*/");
                vHtml.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" +
                    String.format("%06x", vVerseNumberSelectedColour) + "';} /*END selectVerse*/");
                vHtml.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" +
                    String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerrse*/");
                // Steps the page left by one screen, or half a screen in two-column mode, while
                // the target is left of 8 px, then right while it is beyond 100 px; each loop
                // stops when a step no longer moves the element, so it halts at the first or last
                // column.
                vHtml.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {try {var vElement = document.getElementById(\"verseselector:\" + aReference); if (vElement == null) {vElement = document.getElementById(aReference);} if (vElement != null && typeof vElement != 'undefined') {console.log(vElement.getBoundingClientRect().left); window.onscroll = function () {}; var vElementLastLeft = 9; while (vElement.getBoundingClientRect().left < 8 && vElement.getBoundingClientRect().left != vElementLastLeft) {vElementLastLeft = vElement.getBoundingClientRect().left; mCurrentOffset -= " + ((vTwoColumnMode) ? vScreenWidth / 2 : vScreenWidth) + "; window.scrollTo(mCurrentOffset, 0);} vElementLastLeft = 99; while (vElement.getBoundingClientRect().left > 100 && vElement.getBoundingClientRect().left != vElementLastLeft) {vElementLastLeft = vElement.getBoundingClientRect().left; mCurrentOffset += " + ((vTwoColumnMode) ? vScreenWidth / 2 : vScreenWidth) + "; window.scrollTo(mCurrentOffset, 0);} /*snapToColumn();*/ console.log(vElement.getBoundingClientRect().left); mCurrentOffset = window.pageXOffset; /*window.onscroll = scrolling;*/} if (aHighlight) {highlightSelection(aReference);} if (!aStop) {window.location='internal://topreference?' + aReference;}} catch (err) {console.log(err.message);}} /*END scrollToReference*/");
                vHtml.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");
                if (aIsMainPanel) {
                	vHtml.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}");
                } else {
                	vHtml.append("function highlightSelection (aReference) {}");
                }
                // After a touch ends with no scroll timer pending, the column is snapped, and at
                // the far left the leading chapter is requested.
                vHtml.append("function checkNoFling() {if (mTimeoutHandle === null) {snapToColumn(); if (document.body.scrollLeft == 0){checkPrefetch();}}}");
                // If no touchend arrives within 1.5 s of touchstart, the gesture is treated as a
                // finished move so snapping still happens.
                vHtml.append("function checkNoTouchEnd() {if (!mTouchEnded) {mTouchMoved = true; respondToTouchEnd(0, 0);}}");
                vHtml.append("function onTouchStart(aEvent) {console.log('touch start'); mTouchEnded = false; mTouchMoved = false; setTimeout(checkNoTouchEnd, 1500); if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}}");
                vHtml.append("function onTouchEnd(aEvent) {console.log('touch end'); mTouchEndWorkAround = false; var vTouchEndX = aEvent.changedTouches[0].screenX; var vTouchEndY = aEvent.changedTouches[0].screenY; respondToTouchEnd(vTouchEndX, vTouchEndY);}");
                // Only a moved touch, or any touch before the first touchend event has been seen,
                // arms the scroll watcher and the 100 ms fling check.
                vHtml.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {mTouchEnded = true; if (mTouchMoved || mTouchEndWorkAround) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 100);}}");
                vHtml.append("function onTouchMove(aEvent) {console.log('touch move'); mTouchMoved = true;}");
                vHtml.append("addEventListener('touchstart', onTouchStart);");
                vHtml.append("addEventListener('touchend', onTouchEnd);");
                vHtml.append("addEventListener('touchmove', onTouchMove);");
                vHtml.append("addEventListener('touchcancel', findTopVerse);");
                // Any verse above 0 asks for the leading chapter on load; the paged layout does
                // not scroll to the verse here.
                if (aPassage.getVerse() > 0) {
                    vHtml.append("window.onload=function () {/*window.onscroll = scrolling;*/ window.location='internal://prefetch?leading';}</script></head><body" + ((normalizeName("IsHebrew").equals("1")) ? " dir=\"rtl\"" : "") + ">" + ((aIsMainPanel) ? "<div id=\"main\" class=\"contentdiv\">" : ""));
                } else {
                    vHtml.append("window.onload=function () {/*window.onscroll = scrolling;*/}</script></head><body" + ((normalizeName("IsHebrew").equals("1")) ? " dir=\"rtl\"" : "") + ">" + ((aIsMainPanel) ? "<div id=\"main\" class=\"contentdiv\">" : ""));
                }
            }
        }
		// The casts need a BibleReference; any other Passage type throws ClassCastException.
		int vNumber = ((BibleReference)aPassage).getDivision();
		int vBook = ((BibleReference)aPassage).getBook();
		int vChapter = ((BibleReference)aPassage).getChapter();
        int vVerse = ((BibleReference)aPassage).getVerse();
        // Headings appear only on the main panel with verse numbers, and only when isInRange finds
        // text, which can lower aPassage's verse to the last earlier verse with text. The book
        // name goes above chapter 1 verse 1, and the chapter heading carries an id ending in :1.
        if (aIncludeVerseNumbers && aIsMainPanel && aPassage.getChapter() > 0) {
			if (isInRange(aPassage)) {
				if (vChapterHeadings) {
					if ((vVerse == 1) && (vChapter == 1)) {
						vHtml.append("<p/><span style=\"font-weight: bold; font-size: 1.2em\">" + getBookName(vNumber, vBook) + "</span><br/>");
					} else {
						vHtml.append("<p/>");
					}
					vHtml.append("<span id=\"heading-" + getBookId() + ":" + vNumber + ":" + vBook + ":" + vChapter + ":1\" style=\"font-weight: bold\">Chapter " + vChapter + "</span><br/>");
				} else {
					vHtml.append("<p/><br/>");
				}
			}
        }
        String[] vStringArgs = { "" + vNumber, "" + vBook, "" + vChapter };
        // The main panel loads the whole chapter, other panels only vVerse. Rows whose VerseText
        // is empty are skipped, and rows arrive in verse order.
        Cursor vResults = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, VerseName, TRIM(VerseText) FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? " + ((aIsMainPanel) ? "" : "AND VERSE = " + vVerse ) + " AND VerseText <> '' ORDER BY Division, Book, Chapter, Verse", vStringArgs);
        if (vResults != null) {
            // Declared outside the loop, so a value set for one row stays until another row
            // changes it; the search positions change only in search mode 2.
            int vLastVerse = 0;
            BibleReference vBibleRef = new BibleReference("Bible", getBookId());
            String vBookmarkImgStr = "";
            String vNoteImgStr = "";
            int vSearchBegin = -1;
            int vSearchEnd = -1;
            // The loop ends early once isAllowed(aFilterId) is true, in which case the check at
            // the end returns null.
            while (vResults.moveToNext() && !isAllowed(aFilterId)) {
                String vVerseName = vResults.getString(4);
                String vVerseText = vResults.getString(5);
                // In search mode 2 the phrase position becomes word indexes over the space-split
                // verse. Example: in In the beginning God created the search BEGINNING GOD starts
                // at index 7; In the splits into 2 words, so vSearchBegin is 2, and the text up to
                // the end of the match splits into 4, so vSearchEnd is 3.
                if (aSearchText != null && vSearchMode == 2) {
                    int vBegin = -1;
                    if (!vSearchCaseSensitive && (vBegin = vVerseText.toUpperCase().indexOf(vSearchText)) >= 0) {
                        vSearchBegin = vVerseText.substring(0, vBegin).split("[ ]").length;
                        vSearchEnd = vVerseText.substring(0, vBegin + vSearchText.length()).split("[ ]").length - 1;
                    } else if (vSearchCaseSensitive && (vBegin = vVerseText.indexOf(vSearchText)) >= 0) {
                        vSearchBegin = vVerseText.substring(0, vBegin).split("[ ]").length;
                        vSearchEnd = vVerseText.substring(0, vBegin + vSearchText.length()).split("[ ]").length - 1;
				    } else {
                        vSearchBegin = -1;
                        vSearchEnd = -1;
                    }
                }
                StringBuilder vNewText = new StringBuilder(vVerseText);
                // [link:] markers are rewritten with the same field rules as in getFootnotes when
                // study notes are included; the onclick sends the span's screen position, then the
                // fields joined by ':'.
                while (vNewText.indexOf("[link:") >= 0) {
                    int vStart = vNewText.indexOf("[link:");
                    int vEnd = vNewText.indexOf("]", vStart);
                    String[] vStringArgs2 = vNewText.substring(vStart, vEnd).split(",");
                    if (vStringArgs2.length > 5) {
                        String vReferenceLabel = (vStringArgs2.length > 6) ? vStringArgs2[5] : vStringArgs2[4];
                        String vLabel = (vStringArgs2.length > 6) ? vStringArgs2[6] : vStringArgs2[5];
                        String vTail = vNewText.substring(vEnd + 1);
                    	if (aIncludeStudyNotes) {
	                        vNewText = new StringBuilder(vNewText.substring(0, vStart));
                            vNewText.append("<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
	                        vNewText.append(vStringArgs2[0].substring(6));
	                        vNewText.append(":");
	                        vNewText.append(vStringArgs2[1]);
	                        vNewText.append(":");
	                        vNewText.append(vStringArgs2[2]);
	                        vNewText.append(":");
	                        vNewText.append(vStringArgs2[3]);
	                        vNewText.append(":");
	                        vNewText.append(vStringArgs2[4]);
                            vNewText.append(":");
                            vNewText.append(vReferenceLabel);
	                        vNewText.append("'\">");
	                        vNewText.append(vLabel);
	                        vNewText.append("</span>");
	                        vNewText.append(vTail);
                    	} else {
                    		// Without study notes only the label stays, less its last character,
                    		// followed by the text after the marker.
                    		vNewText = new StringBuilder(vNewText.substring(0, vStart));
                    		vNewText.append(vLabel.substring(0, vLabel.length() - 1));
                    		vNewText.append(vTail);
                    	}
                    } else {
                        String vTail = vNewText.substring(vEnd + 1);
                        vNewText = new StringBuilder(vNewText.substring(0, vStart));
                        vNewText.append(vTail);
                    }
                }
                // [notelink:] markers, with a ten-character prefix, become studynoteclick spans
                // carrying the first five fields plus the fifth again and showing the sixth field;
                // without study notes only that sixth field, less its last character, remains.
                while (vNewText.indexOf("[notelink:") >= 0) {
                    int vStart = vNewText.indexOf("[notelink:");
                    int vEnd = vNewText.indexOf("]", vStart);
                    String[] vStringArgs2 = vNewText.substring(vStart, vEnd).split(",");
                    if (vStringArgs2.length > 0) {
                        String vTail = vNewText.substring(vEnd + 1);
 				        if (aIncludeStudyNotes) {
	                        vNewText = new StringBuilder(vNewText.substring(0, vStart));
	                        vNewText.append("<span class=\"link\" onclick=\"window.location='internal://studynoteclick?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
	                        vNewText.append(vStringArgs2[0].substring(10));
	                        vNewText.append(":");
	                        vNewText.append(vStringArgs2[1]);
	                        vNewText.append(":");
	                        vNewText.append(vStringArgs2[2]);
	                        vNewText.append(":");
	                        vNewText.append(vStringArgs2[3]);
	                        vNewText.append(":");
	                        vNewText.append(vStringArgs2[4]);
                            vNewText.append(":");
                            vNewText.append(vStringArgs2[4]);
	                        vNewText.append("'\">");
	                        vNewText.append(vStringArgs2[5]);
	                        vNewText.append("</span>");
	                        vNewText.append(vTail);
				        } else {
                            vNewText = new StringBuilder(vNewText.substring(0, vStart));
                            vNewText.append(vStringArgs2[5].substring(0, vStringArgs2[5].length() - 1));
                            vNewText.append(vTail);
				        }
                    }
                }
                // [summarylink:] markers always become booksummary spans targeting the division
                // and book in the second and third fields with chapter 1; the seventh field, less
                // its last character, is the visible text.
                while (vNewText.indexOf("[summarylink:") >= 0) {
                    int vStart = vNewText.indexOf("[summarylink:");
                    int vEnd = vNewText.indexOf("]", vStart);
                    String[] vStringArgs2 = vNewText.substring(vStart, vEnd).split(",");
                    if (vStringArgs2.length > 0) {
                        String vTail = vNewText.substring(vEnd + 1);
                        vNewText = new StringBuilder(vNewText.substring(0, vStart));
                        vNewText.append("<span class=\"link\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
                        vNewText.append(vStringArgs2[1]);
                        vNewText.append(":");
                        vNewText.append(vStringArgs2[2]);
                        vNewText.append(":1'\">");
                        vNewText.append(vStringArgs2[6].substring(0, vStringArgs2[6].length() - 1));
                        vNewText.append("</span>");
                        vNewText.append(vTail);
                    }
                }
                String vModText = vNewText.toString();
                vNewText.setLength(0);
                String vHeadingOne = "";
                // Text between the first and last '#' is a section heading: #The Creation# In the
                // beginning gives the heading The Creation and the verse In the beginning. The
                // heading is kept only for main-panel output with verse numbers, preceded by a
                // break unless the passage verse is 1; a single '#' stays in the text.
                int vFirstHash = vModText.indexOf("#");
                if (vFirstHash >= 0) {
                    int vLastHash = vModText.lastIndexOf("#");
                    if (vLastHash != vFirstHash) {
                        if (aIncludeVerseNumbers && aIsMainPanel) {
                            vHeadingOne = ((aPassage.getVerse() > 1) ? "<br/>" : "") +
                                                vModText.substring(vFirstHash + 1, vLastHash).trim() + "<br/>";
                        }
                        vModText = vModText.substring(vLastHash + 1).trim();
                    }
                }
                String vHeadingTwo = "";
                // Text between the first and last '%' is a bold heading; its first '|' is removed
                // and the second becomes a line break. Unlike '#', a single '%' still cuts the
                // text: the heading is empty and only what follows the '%' is kept.
                int vFirstPercent = vModText.indexOf("%");
                if (vFirstPercent >= 0) {
                    int vLastPercent = vModText.lastIndexOf("%");
                    if (aIncludeVerseNumbers && aIsMainPanel) {
                        vHeadingTwo = "<b>" + vModText.substring(vFirstPercent + 1, vLastPercent).trim() + "</b><br/>";
                        vHeadingTwo = vHeadingTwo.replaceFirst("[|]", "").replaceFirst("[|]", "</br>");
                    }
                    vModText = vModText.substring(vLastPercent + 1).trim();
                }
                // A leading '$' marks an omitted verse: the marker is removed and the verse number
                // is shown as a non-breaking space.
                boolean vIsOmitted = false;
                if (vModText.trim().startsWith("$")) {
                    vModText = vModText.trim().substring(1);
                    vIsOmitted = true;
                }
                // The reference, attachments, link decoration and versespan wrapper are all built
                // only with verse numbers; without them the text goes on with its remaining
                // markers.
                if (aIncludeVerseNumbers) {
                    vBibleRef.setDivision(vResults.getInt(0));
                    vBibleRef.setBook(vResults.getInt(1));
                    vBibleRef.setChapter(vResults.getInt(2));
                    vBibleRef.setVerse(vResults.getInt(3));
                    // Icons show when the verse has bookmarks or margin notes, white ones when the
                    // background's HSV value is below 0.5. Clicking sends bookmarkclick or
                    // marginnoteclick with division, book and chapter from aPassage and the verse
                    // from the row.
                    if (vShowAttachments) {
                        float[] vHsvBackground = new float[3];
						Color.colorToHSV(vBackgroundColour, vHsvBackground);
		                if (PersonalDataStore.getInstance().getBookmarksByReference(vBibleRef).length > 0) {
		                    if (vHsvBackground[2] < 0.5F) {
		                        vBookmarkImgStr = "<img src=\"bookmark_white.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vBibleRef.getVerse() + "'\"/>";
		                    } else {
		                        vBookmarkImgStr = "<img src=\"bookmark.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vBibleRef.getVerse() + "'\"/>";
		                    }
		                } else {
		                    vBookmarkImgStr = "";
		                }

		                if (PersonalDataStore.getInstance().getMarginNotesByReference(vBibleRef).length > 0) {
                            if (vHsvBackground[2] < 0.5F) {
		                        vNoteImgStr = "<img src=\"note_white.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vBibleRef.getVerse() + "'\"/>";
                            } else {
		                        vNoteImgStr = "<img src=\"note.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + vBibleRef.getVerse() + "'\"/>";
		                    }
                        } else {
		                    vNoteImgStr = "";
		                }
                    }
                    String vHighlightStart = "";
                    String vHighlightEnd = "";
					// Highlight and underline arrays are indexed by position: 0 styles the whole
					// verse and n the n-th word, matching the 1-based keys of the footnote,
					// cross-reference and concordance maps.
					SparseArray<Highlight> vHighlights = null;
                    SparseArray<Underline> vUnderlines = null;
					Category vCategory = null;
                    if (vShowHighlightsUnderlines) {
                    	vHighlights = PersonalDataStore.getInstance().getHighlights(vBibleRef);
                        vUnderlines = PersonalDataStore.getInstance().getUnderlines(vBibleRef);
                    	vCategory = PersonalDataStore.getInstance().getCategoryForReference(vBibleRef);
                    }
                    // In link modes 1 and 2 the verse is rebuilt word by word with footnotes,
                    // cross references and concordance entries; in mode 0 the only per-word work
                    // is the words-of-Christ colouring.
                    if (vLinkMode != 0) {
                        Map<String, ArrayList<HighlightData>> vFootNotes = getFootnotes(vBibleRef);
                        Map<String, Map<String, ArrayList<ReaderSettings>>> vCrossReferences = getCrossReferences(vBibleRef);
                        Map<String, ArrayList<BookmarkData>> vConcordanceRefs = getConcordance(vBibleRef);
                        ArrayList<String> vWordList = new ArrayList<String>();
                        // A modifiable list, since the loops below replace words in place; each
                        // index plus one is the Word number used as the map key.
                        vWordList.addAll(Arrays.asList(vModText.split(" ")));
                    	if (vShowHighlightsUnderlines) {
							if (vCategory != null) {
								int vHighlightColour = vCategory.getColour();
								// A category colour with alpha bits set is a large or negative
								// int; subtracting 0xFF000000 removes a full alpha, so 0xFFFF0000
								// becomes 0x00FF0000 before its channels are read.
								if ((vHighlightColour > 0xFFFFFF) || (vHighlightColour < 0)) {
									vHighlightColour = vHighlightColour - 0xFF000000;
								}
        	    				vHighlightStart = "<span style=\"background-color: rgba(" + Color.red(vHighlightColour) + "," + Color.green(vHighlightColour) + "," + Color.blue(vHighlightColour) + ",0.6);\">";
	        					vHighlightEnd = "</span>";
							} else {
								vHighlightStart = "";
								vHighlightEnd = "";
							}
    						// A whole-verse highlight replaces the category shading; a whole-verse
    						// underline is nested inside it and closed first.
    						Highlight vHighlight = vHighlights.get(0);
	        				if (vHighlight != null) {
	        					int vHighlightColour = vHighlight.getVerse();
	        	    			vHighlightStart = "<span style=\"background-color: rgba(" + Color.red(vHighlightColour) + "," + Color.green(vHighlightColour) + "," + Color.blue(vHighlightColour) + ",0.6);\">";
		        				vHighlightEnd = "</span>";
	        				}
    						Underline vUnderline = vUnderlines.get(0);
	        				if (vUnderline != null) {
	        					int vUnderlineColour = vUnderline.getVerse();
	        					vHighlightStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + Color.red(vUnderlineColour) + "," + Color.green(vUnderlineColour) + "," + Color.blue(vUnderlineColour) + ",0.6);\">";
	        					vHighlightEnd = vHighlightEnd + "</span>";
	        				}
                    	} else {
                            vHighlightStart = "";
                            vHighlightEnd = "";
                    	}
                        // The rewritten markers contain spaces, so splitting on spaces cuts an
                        // inserted span tag over several words, the first ending in <span. From
                        // that word on, words pass through untouched until one contains </span>
                        // without ending in <span, so the inserted markup is not wrapped or
                        // trimmed.
                        boolean vIsExtraChrist = false;
                        switch (vLinkMode) {
                            case 1:
                                // all links of a word are combined into one multilink span
                                boolean vFootnoteChrist = false;
                                // Mode 1: all links of a word are gathered into one multilink span
                                // around it.
                                for (int vWordIdx = 0; vWordIdx < vWordList.size() && !isAllowed(aFilterId); vWordIdx++) {
                                    if (vRemoveNikud) {
                                        vWordList.set(vWordIdx, vWordList.get(vWordIdx).trim().replaceAll("[\u0591-\u05C7]",""));
                                    } else {
                                        vWordList.set(vWordIdx, vWordList.get(vWordIdx).trim());
                                    }
                                    String vOpeningTag = "";
                                    String vClosingTag = "";
                                    if (!vIsExtraChrist) {
                                    	vIsExtraChrist = vWordList.get(vWordIdx).endsWith("<span");
                                    }
                                    if (!vIsExtraChrist) {
                                        // The words-of-Christ markers work as in
                                        // markWordsOfChrist, but here the span opened is written
                                        // outside the word's italic and link tags.
                                        if (vWordList.get(vWordIdx).startsWith("|") && !vFootnoteChrist) {
                                            if (vWordList.get(vWordIdx).length() > 1) {
                                                vWordList.set(vWordIdx, vWordList.get(vWordIdx).substring(1));
                                            } else {
                                                vWordList.set(vWordIdx, "");
                                            }
                                            vFootnoteChrist = true;
                                            vOpeningTag = "<span class=\"wordsofchrist\">";
                                        }
                                        if (vWordList.get(vWordIdx).endsWith("|") && vFootnoteChrist) {
                                            vClosingTag = "</span>";
                                            vWordList.set(vWordIdx, vWordList.get(vWordIdx).substring(0, vWordList.get(vWordIdx).length() - 1));
                                            vFootnoteChrist = false;
                                        }
                                        String vFootStart = "";
                                        String vFootEnd = "";
                                        if (vShowHighlightsUnderlines) {
                                        	// Word highlights sit outside word underlines, and the
                                        	// underline closes first.
                                        	Highlight vHighlight = vHighlights.get(vWordIdx + 1);
                                        	if (vHighlight != null) {
	                                        	int vHighlightColour = vHighlight.getVerse();
		        	    						vFootStart = "<span style=\"background-color: rgba(" + Color.red(vHighlightColour) + "," + Color.green(vHighlightColour) + "," + Color.blue(vHighlightColour) + ",0.6);\">";
        		        						vFootEnd = "</span>";
                                        	}
                                        	Underline vUnderline = vUnderlines.get(vWordIdx + 1);
	                        				if (vUnderline != null) {
	                        					int vUnderlineColour = vUnderline.getVerse();
	        	            					vFootStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + Color.red(vUnderlineColour) + "," + Color.green(vUnderlineColour) + "," + Color.blue(vUnderlineColour) + ",0.6);\">";
		        	        					vFootEnd = "</span>" + vFootEnd;
		        	        				}
                                        }
                                        // For matching, the word is uppercased unless the search
                                        // is case-sensitive and its non-word characters are
                                        // removed, so Light, matches the search LIGHT.
                                        String vFootnoteText = vWordList.get(vWordIdx).trim();
                                        if (!vSearchCaseSensitive) {
                                            vFootnoteText = vFootnoteText.toUpperCase(Locale.ENGLISH);
                                        }
	                                    String vTestWord = vFootnoteText.replaceAll("[\\W]", "");
                                        if (vSearchText != null) {
		                                    switch (vSearchMode) {
			                                    case 0:
		                                    	case 1:
				                                    // Modes 0 and 1 mark a word equal to the whole
				                                    // search text, or to its first, any middle or its
				                                    // last space-separated word.
				                                    if (vSearchText.equals(vTestWord) || vSearchText.startsWith(vTestWord + " ") || (vSearchText.indexOf(" " + vTestWord + " ") >= 0) || vSearchText.endsWith(" " + vTestWord)) {
				                                        vFootStart = "<span class=\"searchterm\">" + vFootStart;
				                                        vFootEnd += "</span>";
				                                    }
				                                    break;
			                                    case 3:
			                                        // Mode 3 runs the same tests, with the equality test
			                                        // limited to words not found inside the string AND
			                                        // OR.
			                                        if (("AND OR".indexOf(vTestWord.toUpperCase()) == -1 && vSearchText.equals(vTestWord) || vSearchText.startsWith(vTestWord + " ") || (vSearchText.indexOf(" " + vTestWord + " ") >= 0) || vSearchText.endsWith(" " + vTestWord))) {
				                                        vFootStart = "<span class=\"searchterm\">" + vFootStart;
				                                        vFootEnd += "</span>";
				                                    }
				                                    break;
				                                default:
				                                    break;
	        		                        }
                                        }
                                        // The three builders collect key=value pairs, each ending
                                        // in '&', for the multilink request.
                                        StringBuilder vFootNoteLinks = new StringBuilder();
                                        StringBuilder vCrossRefs = new StringBuilder();
                                        StringBuilder vConRefs = new StringBuilder();
                                        // Note text is URL-encoded as UTF-8; if encoding throws,
                                        // that footnote= pair is left without a value.
                                        ArrayList<HighlightData> vFNs = vFootNotes.get("" + (vWordIdx + 1));
                                        if (vFNs != null) {
                                            for (HighlightData vData : vFNs) {
                                                vFootNoteLinks.append("footnote=");
                                                try {
                                                    vFootNoteLinks.append(URLEncoder.encode(vData.getNote(), "UTF-8"));
                                                } catch (Exception vE) {}
                                                vFootNoteLinks.append("&");
                                            }
                                        }
                                        // Each cross-reference target becomes
                                        // crossref=CrossRefDb:CrossRefDivision:CrossRefBook:CrossRefChapter:CrossRefVerse:CrossRefEndVerse,
                                        // read from the ReaderSettings slots filled in
                                        // getCrossReferences.
                                        Map<String, ArrayList<ReaderSettings>> vXRs = vCrossReferences.get("" + (vWordIdx + 1));
                                        if (vXRs != null) {
                                            for (ArrayList<ReaderSettings> vSettingsList: vXRs.values()) {
                                                for (ReaderSettings vSettings : vSettingsList) {
                                                    vCrossRefs.append("crossref=");
                                                    vCrossRefs.append(vSettings.getBackgroundName());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getPageWidth());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getPageHeight());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getTopInset());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getBottomInset());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getSideInset());
                                                    vCrossRefs.append("&");
                                                }
                                            }
                                        }
                                        // Concordance entries become
                                        // conlink=Division:Label:bookId; a label equal to the
                                        // whole search text also marks the word as a search term.
                                        ArrayList<BookmarkData> vCds = vConcordanceRefs.get("" + (vWordIdx + 1));
                                        if (vCds != null) {
                                            for (BookmarkData vData : vCds) {
                                                if (vSearchText != null && vData.getLabel().equals(vSearchText)) {
                                                    vFootStart = "<span class=\"searchterm\">" + vFootStart;
                                                    vFootEnd += "</span>";
                                                }
                                                vConRefs.append("conlink=");
                                                vConRefs.append(vData.getStart());
                                                vConRefs.append(":");
                                                vConRefs.append(vData.getLabel());
                                                vConRefs.append(":");
                                                vConRefs.append(getBookId());
                                                vConRefs.append("&");
                                            }
                                        }
                                        // The phrase span opens at its first word and closes at
                                        // its last. When both are the same word that word gets
                                        // both tags.
                                        if (vWordIdx == vSearchBegin) {
                                            vFootStart = ("<span class=\"searchterm\">" + vFootStart);
                                        }
                                        if (vWordIdx == vSearchEnd) {
                                            vFootEnd = (vFootEnd + "</span>");
                                        }
                                        // A word with any link is wrapped in one multilink span
                                        // whose onclick passes its screen position, then all
                                        // pairs, as in footnote=...&crossref=...&conlink=...&. A
                                        // word with only styling gets the styling tags without a
                                        // link.
                                        if (vFootNoteLinks.length() > 0 || vCrossRefs.length() > 0 || vConRefs.length() > 0) {
                                            vWordList.set(vWordIdx, "<span class=\"link\" onclick=\"window.location='internal://multilink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" +
                                                vFootNoteLinks + vCrossRefs + vConRefs + "'\">" + vFootStart + vWordList.get(vWordIdx) + vFootEnd + "</span>");
                                        } else if (vFootStart.length() > 0 || vFootEnd.length() > 0) {
                                            vWordList.set(vWordIdx, vFootStart + vWordList.get(vWordIdx) + vFootEnd);
                                        }
                                        String vFootnoteItalicStart = "";
                                        String vFootnoteItalicEnd = "";
                                        // '{' and '}' mark italics: the braces are removed, <i>
                                        // goes on the word that had '{' and </i> on the word that
                                        // had '}', so {the word} becomes one italic run.
                                        if (vWordList.get(vWordIdx).indexOf("{") >= 0) {
                                            vFootnoteItalicStart = "<i>";
                                            vWordList.set(vWordIdx, vWordList.get(vWordIdx).replaceAll("[{]", ""));
                                        }
                                        if (vWordList.get(vWordIdx).indexOf("}") >= 0) {
                                            vFootnoteItalicEnd = "</i>";
                                            vWordList.set(vWordIdx, vWordList.get(vWordIdx).replaceAll("[}]", ""));
                                        }
                                        // From outside in: words-of-Christ tag, italic tag, then
                                        // the link or styling spans around the word.
                                        vWordList.set(vWordIdx, vOpeningTag + vFootnoteItalicStart + vWordList.get(vWordIdx).trim() + vFootnoteItalicEnd + vClosingTag);
                                    }
                                    // The skip state ends after the word that closes the inserted
                                    // span.
                                    vIsExtraChrist = vIsExtraChrist && (vWordList.get(vWordIdx).indexOf("</span>") >= 0 && !vWordList.get(vWordIdx).endsWith("<span"))? false : vIsExtraChrist;
                                }
                                break;
                            // Mode 2: the word keeps its own styling spans, and each footnote,
                            // cross reference and concordance entry follows it as a separate
                            // clickable label.
                            case 2:
                                // each footnote, cross reference and concordance entry gets its own span after the word
                                boolean vUnderlineChrist = false;
                                for (int vWordIdx = 0; vWordIdx < vWordList.size() && !isAllowed(aFilterId); vWordIdx++) {
                                    if (vRemoveNikud) {
                                        vWordList.set(vWordIdx, vWordList.get(vWordIdx).trim().replaceAll("[\u0591-\u05C7]",""));
                                    } else {
                                        vWordList.set(vWordIdx, vWordList.get(vWordIdx).trim());
                                    }
                                    String vOpeningTag = "";
                                    String vClosingTag = "";
                                    if (!vIsExtraChrist) {
                                    	vIsExtraChrist = vWordList.get(vWordIdx).endsWith("<span");
                                    }
                                    if (!vIsExtraChrist) {
                                        if (vWordList.get(vWordIdx).startsWith("|") && !vUnderlineChrist) {
                                            vUnderlineChrist = true;
                                            if (vWordList.get(vWordIdx).length() > 1) {
                                                vWordList.set(vWordIdx, vWordList.get(vWordIdx).substring(1));
                                                vOpeningTag = "<span class=\"wordsofchrist\">";
                                            } else {
                                                vWordList.set(vWordIdx, "");
                                                vOpeningTag = "<span class=\"wordsofchrist\">";
                                            }
                                        }
                                        if (vWordList.get(vWordIdx).endsWith("|") && vUnderlineChrist) {
                                            vClosingTag = "</span>";
                                            vWordList.set(vWordIdx, vWordList.get(vWordIdx).substring(0, vWordList.get(vWordIdx).length() - 1));
                                            vUnderlineChrist = false;
                                        }
                                        String vUnderlineStart = "";
                                        String vUnderlineEnd = "";
				                        if (vShowHighlightsUnderlines) {
				                            Highlight vHighlight1 = vHighlights.get(vWordIdx + 1);
				                            if (vHighlight1 != null) {
			                                    int vHighlightColour = vHighlight1.getVerse();
	    	        	    				    vUnderlineStart = "<span style=\"background-color: rgba(" + Color.red(vHighlightColour) + "," + Color.green(vHighlightColour) + "," + Color.blue(vHighlightColour) + ",0.6);\">";
		        	        				    vUnderlineEnd = "</span>";
				                            }
		                                	Underline vUnderline = vUnderlines.get(vWordIdx + 1);
	        		                        if (vUnderline != null) {
	        	            	            	int vUnderlineColour = vUnderline.getVerse();
	            	            				vUnderlineStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + Color.red(vUnderlineColour) + "," + Color.green(vUnderlineColour) + "," + Color.blue(vUnderlineColour) + ",0.6);\">";
		            	            			vUnderlineEnd = "</span>" + vUnderlineEnd;
			            	            	}
				                        }
                                        // Leading and trailing punctuation is trimmed before
                                        // non-word characters are removed for matching.
                                        String vUnderlineText = vWordList.get(vWordIdx).replaceAll("^[!\"%'(),-./:;?[\\\\]{}]", "");
                                        vUnderlineText = vUnderlineText.replaceAll("[!\"%'(),-./:;?[\\\\]{}]$", "");
                                        if (!vSearchCaseSensitive) {
                                            vUnderlineText = vUnderlineText.toUpperCase(Locale.ENGLISH);
                                        }
                                        String vUnderlineWord = vUnderlineText.replaceAll("[\\W]", "");
                                        if (vSearchText != null) {
                                            switch (vSearchMode) {
			                                    case 0:
                                                case 1:
                                                    if (vSearchText.equals(vUnderlineWord) || vSearchText.startsWith(vUnderlineWord + " ") || (vSearchText.indexOf(" " + vUnderlineWord + " ") >= 0) || vSearchText.endsWith(" " + vUnderlineWord)) {
                                                        vUnderlineStart = "<span class=\"searchterm\">" + vUnderlineStart;
                                                        vUnderlineEnd += "</span>";
                                                    }
                                                    break;
			                                    case 3:
                                                    if (("AND OR".indexOf(vUnderlineWord.toUpperCase()) == -1 && vSearchText.equals(vUnderlineWord) || vSearchText.startsWith(vUnderlineWord + " ") || (vSearchText.indexOf(" " + vUnderlineWord + " ") >= 0) || vSearchText.endsWith(" " + vUnderlineWord))) {
                                                        vUnderlineStart = "<span class=\"searchterm\">" + vUnderlineStart;
                                                        vUnderlineEnd += "</span>";
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        if (vWordIdx == vSearchBegin) {
                                            vUnderlineStart = "<span class=\"searchterm\">" + vUnderlineStart;
                                        }
                                        if (vWordIdx == vSearchEnd) {
                                            vUnderlineEnd = vUnderlineEnd + "</span>";
                                        }
                                        StringBuilder vFootNoteLinks = new StringBuilder();
                                        StringBuilder vCrossRefs = new StringBuilder();
                                        StringBuilder vConRefs = new StringBuilder();
                                        ArrayList<HighlightData> vFNs = vFootNotes.get("" + (vWordIdx + 1));
                                        if (vFNs != null) {
                                            for (HighlightData vData : vFNs) {
                                                // Each footnote gets its own footnote span carrying
                                                // the URL-encoded note and showing the footnote's
                                                // label.
                                                vFootNoteLinks.append("<span class=\"link\" onclick=\"window.location='internal://footnote?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
                                                try {
                                                    vFootNoteLinks.append(URLEncoder.encode(vData.getNote(), "UTF-8"));
                                                } catch (Exception vE) {}
                                                vFootNoteLinks.append("'\">");
                                                vFootNoteLinks.append(vData.getLabel());
                                                vFootNoteLinks.append("</span> ");
                                            }
                                        }
                                        Map<String, ArrayList<ReaderSettings>> vXRs = vCrossReferences.get("" + (vWordIdx + 1));
                                        if (vXRs != null) {
                                            for (ArrayList<ReaderSettings> vSettingsList : vXRs.values()) {
                                                // One crossreference span per label: every target
                                                // sharing the label is appended as
                                                // &CrossRefDb:division:book:chapter:verse:endverse,
                                                // and the label of the first entry is shown.
                                                vCrossRefs.append("<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '");
                                                String vCrossRefLabel = vSettingsList.get(0).getFontName();
                                                for (ReaderSettings vSettings : vSettingsList) {
                                                    vCrossRefs.append("&");
                                                    vCrossRefs.append(vSettings.getBackgroundName());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getPageWidth());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getPageHeight());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getTopInset());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getBottomInset());
                                                    vCrossRefs.append(":");
                                                    vCrossRefs.append(vSettings.getSideInset());
                                                }
                                                vCrossRefs.append("'\">");
                                                vCrossRefs.append(vCrossRefLabel);
                                                vCrossRefs.append("</span> ");
                                            }
                                        }
                                        ArrayList<BookmarkData> vCds = vConcordanceRefs.get("" + (vWordIdx + 1));
                                        if (vCds != null) {
                                            for (BookmarkData vData : vCds) {
                                                if (vSearchText != null && vData.getLabel().equals(vSearchText)) {
                                                    vUnderlineStart = "<span class=\"searchterm\">" + vUnderlineStart;
                                                    vUnderlineEnd += "</span>";
                                                }
                                                // Each concordance entry gets a conlink span showing
                                                // its label, with the same Division:Label:bookId
                                                // data as in mode 1.
                                                vConRefs.append("<span class=\"link\" onclick=\"window.location='internal://conlink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
                                                vConRefs.append(vData.getStart());
                                                vConRefs.append(":");
                                                vConRefs.append(vData.getLabel());
                                                vConRefs.append(":");
                                                vConRefs.append(getBookId());
                                                vConRefs.append("'\">");
                                                vConRefs.append(vData.getLabel());
                                                vConRefs.append("</span> ");
                                            }
                                        }
                                        String vUnderlineItalicStart = "";
                                        String vUnderlineItalicEnd = "";
                                        if (vWordList.get(vWordIdx).indexOf("{") >= 0) {
                                            vUnderlineItalicStart = "<i>";
                                            vWordList.set(vWordIdx, vWordList.get(vWordIdx).replaceAll("[{]", ""));
                                        }
                                        if (vWordList.get(vWordIdx).indexOf("}") >= 0) {
                                            vUnderlineItalicEnd = "</i>";
                                            vWordList.set(vWordIdx, vWordList.get(vWordIdx).replaceAll("[}]", ""));
                                        }
                                        // The word, its styling spans and the link labels all sit
                                        // inside the italic and words-of-Christ tags, the labels
                                        // after the styled word.
                                        vWordList.set(vWordIdx, vOpeningTag + vUnderlineItalicStart + vUnderlineStart + vWordList.get(vWordIdx).trim() + vUnderlineEnd
                                            + vFootNoteLinks + vCrossRefs + vConRefs + vUnderlineItalicEnd + vClosingTag);
                                    }
                                    vIsExtraChrist = vIsExtraChrist && (vWordList.get(vWordIdx).indexOf("</span>") >= 0 && !vWordList.get(vWordIdx).endsWith("<span"))? false : vIsExtraChrist;
                                }
                                break;
                            default:
                                break;
                        }
                        // Rejoins the words with one space each, leaving one trailing space.
                        StringBuilder vLinked = new StringBuilder();
                        for (String vWord : vWordList) {
                            vLinked.append(vWord);
                            vLinked.append(" ");
                        }
                        vModText = vLinked.toString();
                    } else {
                    	if (vShowWordsOfChrist) {
                    		vModText = markWordsOfChrist(vModText);
						}
                    }
					// The versespan id bookId:division:book:chapter:verse is what
					// scrollToReference and highlightSelection look up; whole-verse highlight and
					// underline spans go inside it.
					vModText = "<span class=\"versespan\" id=\"" + getBookId() + ":" + vBibleRef.getDivision() + ":" + vBibleRef.getBook() + ":" + vBibleRef.getChapter() + ":" + vBibleRef.getVerse() + "\">" + vHighlightStart + vModText + vHighlightEnd + "</span>";
                }
                // Any '|' marker left is removed, and table tags written as <tr_ and <td_ get
                // their space back.
                String vResult = vModText.replaceAll("[|]", "")
                    .replaceAll("<tr_", "<tr ")
                    .replaceAll("<td_", "<td ");
                // A dagger link to the study notes follows the verse only when study notes, verse
                // numbers and a link mode are all on and hasStudyNotes finds a covering note.
                if (aIncludeStudyNotes && aIncludeVerseNumbers && vLinkMode != 0 && hasStudyNotes(vBibleRef)) {
                	vResult += "<span onclick=\"window.location='internal://studynoteclick?'" +
                    	         "  + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" +
                                 getBookId() + ":" + vBibleRef.getDivision() + ":" + vBibleRef.getBook() + ":" + vBibleRef.getChapter() + ":" + vBibleRef.getVerse() +
                                 "'\">\u2020</span>";
                }
                // Each [img:name] marker becomes a centred image from the book's media folder. The
                // name less its last five characters is tried first; if that file does not exist,
                // the full name with a leading dot is used.
                while (vResult.indexOf("[img:") >= 0) {
            		int vImgStart = vResult.indexOf("[img:");
            		int vImgEnd = vResult.indexOf("]", vImgStart);
            		String vImageRef = vMediaDir + File.separator + vResult.substring(vImgStart + 5, vImgEnd - 5);
            		if (!new File(vImageRef).exists()) {
            			vImageRef = vMediaDir + File.separator + "." + vResult.substring(vImgStart + 5, vImgEnd);
            		}
            		vResult = vResult.substring(0, vImgStart) +
            			"<center><img src=\"file://" + vImageRef + "\"/ style=\"max-width: 80%%; max-height: 80%%; -webkit-column-break-inside: avoid\" onclick=\"window.location='internal://imageview?" +
            			vImageRef + "'\"></center><br/>" +
            			vResult.substring(vImgEnd + 1);
                }
                // Before verse 1 of a full page, links to the book summary (chapter 0, verse 0)
                // and the chapter summary (verse 0) are added when isInRange finds text for them.
                if (vBibleRef.getVerse() == 1 && aIsReference) {
                	BibleReference vChapterRef = vBibleRef.copy();
                	vChapterRef.setChapter(0);
                	vChapterRef.setVerse(0);
                	boolean vHasBookSummary = isInRange(vChapterRef);
                	vChapterRef.setChapter(aPassage.getChapter());
                	boolean vHasChapterSummary = isInRange(vChapterRef);
                    if (vHasBookSummary) {
                        vHtml.append("<span class=\"summarylink\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vChapterRef.getDivision() + ":" + vChapterRef.getBook() + "'\">Book Summary</span>");
                        if (vHasChapterSummary)	{
                        	vHtml.append("&nbsp;&nbsp;");
                        } else {
                        	vHtml.append("<br/>");
                        }
                    }
                    if (vHasChapterSummary) {
                        vHtml.append("<span class=\"summarylink\" onclick=\"window.location='internal://chaptersummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vChapterRef.getDivision() + ":" + vChapterRef.getBook() + ":" + vChapterRef.getChapter() + "'\">Chapter Summary</span></br>");
                    }
                }
                // On the main panel, empty spans with ids division:book:chapter:n are written for
                // verses 1 up to the requested verse minus one, only before the first row, since
                // vLastVerse becomes aPassage's verse after each row. For a passage at verse 5 the
                // ids end in :1 to :4.
                if (aIsMainPanel) {
                    for (int vNamedLinks = vLastVerse + 1; vNamedLinks < aPassage.getVerse(); vNamedLinks++) {
                        vHtml.append("<span id=\"");
                        vHtml.append(aPassage.getDivision());
                        vHtml.append(":");
                        vHtml.append(aPassage.getBook());
                        vHtml.append(":");
                        vHtml.append(aPassage.getChapter());
                        vHtml.append(":");
                        vHtml.append(vNamedLinks);
                        vHtml.append("\"/>");
                    }
                }
                // The '%' heading comes before the '#' heading, both before the verse number.
                vHtml.append(vHeadingTwo);
                vHtml.append(vHeadingOne);
                // Each verse gets a named anchor, the attachment icons, and a verseselector link
                // whose href ends with the reference that findTopVerse and the verseclick handler
                // read after '?'.
                if (aIncludeVerseNumbers) {
                    vHtml.append("<a name=\"");
                    vHtml.append(getBookId());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getDivision());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getBook());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getChapter());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getVerse());
                    vHtml.append("\"/>");
                    vHtml.append(vBookmarkImgStr);
                    vHtml.append(vNoteImgStr);
                    vHtml.append("<a id=\"verseselector:");
                    vHtml.append(getBookId());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getDivision());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getBook());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getChapter());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getVerse());
                    vHtml.append("\" class=\"verseselector\" href=\"internal://verseclick?");
                    vHtml.append(getBookId());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getDivision());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getBook());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getChapter());
                    vHtml.append(":");
                    vHtml.append(vBibleRef.getVerse());
                    vHtml.append("\">");
                    if (vBibleRef.getVerse() > 0 && (!vIsOmitted)) {
                        vHtml.append(vVerseName);
                    } else {
                        vHtml.append("&nbsp;");
                    }
                    vHtml.append(" </a>");
                }
                vHtml.append(vResult);
                if (aIncludeVerseNumbers) {
                    // Paragraph mode runs verses together separated by a non-breaking space;
                    // otherwise each verse ends with a line break.
                    if (vParagraphMode) {
                        vHtml.append("&nbsp;");
                    } else {
                        vHtml.append("<br/>");
                    }
                }
                vLastVerse = aPassage.getVerse();
            }
            vResults.close();
        }
        // The main div and page are closed only when the head was written.
        if (aIsReference) {
            if (aIsMainPanel) {
                vHtml.append("</div>");
            }
            vHtml.append("</body></html>");
        }

        vHtml.toString();
        // With verse numbers, each escaped character sequence is replaced by the markup given, and
        // the <sc> tags and the underscore forms of th and td colspan become HTML. Without verse
        // numbers the same sequences become plain text and braces are removed.
        String vReturnValue = (aIncludeVerseNumbers) ?
            vHtml.toString()
                .replaceAll("\u029F\u1D0F\u0280\u1D05", "L<span style=\"font-size: smaller;\">ORD</span>")
                .replaceAll("\u1D0F\u0280\u1D05", "<span style=\"font-size: smaller;\">ORD</span>")
                .replaceAll("\u1D0F\u1D05", "<span style=\"font-size: smaller;\">OD</span>")
                .replaceAll("\u0299.\u1D04.", "<span style=\"font-size: smaller;\">B.C.</span>")
                .replaceAll("\u1D00.\u1D05.", "<span style=\"font-size: smaller;\">A.D.</span>")
                .replace("<sc>", "<span style=\"font-size: smaller;\">")
                .replace("</sc>", "</span>")
                .replace("<th_colspan", "<th colspan")
                .replace("<td_colspan", "<td colspan")
             :
            vHtml.toString()
                .replaceAll("[{]", "")
                .replaceAll("[}]", "")
                .replaceAll("\u1D0F\u0280\u1D05", "ORD")
                .replaceAll("\u1D0F\u1D05", "OD")
                .replaceAll("\u0299.\u1D04.", "B.C.")
                .replaceAll("\u1D00.\u1D05.", "A.D.");

        // If isAllowed(aFilterId) is true, null is returned and the filter stays registered;
        // otherwise it is removed and the HTML returned.
        if (!isAllowed(aFilterId)) {
            removeFilter(aFilterId);
        } else {
            vReturnValue = null;
        }
        return vReturnValue;
    } /*formatPassageFull*/

	/**
	 * Looks up a Dictionary definition by division and label with H and G removed, appends the
	 * matching auxiliary dictionary entry and turns numeric tokens into concrosslink spans. A
	 * token starting with H links to division 1, with G to division 2, and a plain number to the
	 * division asked for. When division 2 has no entry the lookup is retried in division 1;
	 * division 1 does not retry, so the recursion stops there.
	 */
	@Override
	public String lookupVerse(String aLabel, int value) {
		String vDefinition = "";
        String vArgs[] = { "" + value, aLabel.replaceAll("[HG]", "") };
        Cursor vResults = getDatabase().rawQuery(
            "SELECT Definition FROM Dictionary WHERE Division = ? AND Label = ?", vArgs);
        if (vResults != null) {
        	StringBuilder vReformatted = new StringBuilder();
        	if (vResults.moveToFirst()) {
        		vDefinition = vResults.getString(0);
            	vDefinition = "<strong>" + getBookInfo().getTitle() + "</strong><p/>" + vDefinition + getAuxiliaryDictionaryEntry(aLabel, value);
                String [] vTokens = vDefinition.split(" ");
				for (String vWord : vTokens) {
					// Brackets, semicolons and commas are stripped before testing; parseInt only
					// validates, and its NumberFormatException sends the word through unchanged.
					// (H430; becomes a link to division 1 with label H430.
					String vLabel = vWord.replaceAll("[(;),]","");
					try {
						int vNumber = -1;
						if (vLabel.startsWith("H")) {
							vNumber = 1;
							Integer.parseInt(vLabel.substring(1));
						} else if (vLabel.startsWith("G")) {
							vNumber = 2;
							Integer.parseInt(vLabel.substring(1));
						} else {
							vNumber = value;
							Integer.parseInt(vLabel);
						}
						vReformatted.append("<span class=\"link\" onclick=\"window.location='internal://concrosslink?" + vNumber + ":" + vLabel + ":" + getBookId() + "'\">" + vWord +  "</span> ");
					} catch (Exception vE) {
						vReformatted.append(vWord);
					}
					vReformatted.append(" ");
				}
	            vDefinition = vReformatted.toString();
	            vResults.close();
			} else {
	            vResults.close();
	            // An empty string comes back when no definition exists in the division, or in
	            // division 1 after the retry.
	            if (value == 2) {
		        	vDefinition = lookupVerse(aLabel, 1);
	            }
			}
        }
		return vDefinition;
	} /*lookupVerse*/

	/**
	 * Loads the concordance entries of one verse keyed by Word number, like the other per-verse
	 * helpers. BookmarkData is filled by position: start Division, end Book, column Chapter, row
	 * Verse, size Word and the trimmed Label.
	 */
	public Map<String, ArrayList<BookmarkData>> getConcordance(BibleReference aBibleReference) {
		Map<String, ArrayList<BookmarkData>> retMap = new HashMap<String, ArrayList<BookmarkData>>();
        String[] vStringArgs = { "" + aBibleReference.getDivision(), "" + aBibleReference.getBook(),
                                 "" + aBibleReference.getChapter(), "" + aBibleReference.getVerse() };
        Cursor vResults = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label " +
                       "FROM Concordance WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word",
                       vStringArgs);
        if (vResults != null) {
            while (vResults.moveToNext()) {
                BookmarkData vData = new BookmarkData();
                vData.setStart(vResults.getInt(0));
                vData.setEnd(vResults.getInt(1));
                vData.setColumn(vResults.getInt(2));
                vData.setRow(vResults.getInt(3));
                vData.setSize(vResults.getInt(4));
                vData.setLabel(vResults.getString(5).trim());
                String vKey = "" + vData.getSize();
                ArrayList<BookmarkData> vList = retMap.get(vKey);
                if (vList == null) {
                    vList = new ArrayList<BookmarkData>();
                }
                vList.add(vData);
                retMap.put(vKey, vList);
            }
            vResults.close();
        }
        return retMap;
	} /*getConcordance*/

    /**
     * Test if the passage exists in the Bible.
     * If the passage doesn't exist then if aCheckChapters is set true the verses in the chapter prior to the
     * provided verse will be checked in descending order to find the highest verse number existing in the chapter
     * @param aPassage a BibleReference to test - this may be modified if verses are found which aren't allready present
     * @param aCheckChapters true to search chapter for all lower numbered verses in chapter first
     * @return true if it exists
     */
    public boolean hasVerseText(Passage aPassage, boolean aCheckChapters) {
	    boolean vHasText = false;
        ensureOpen();
        try {
    	    if (isDatabaseOpen()) {
                String[] vStringArgs = {"" + aPassage.getDivision(), "" + aPassage.getBook(), "" + aPassage.getChapter(), "" + aPassage.getVerse()};
                Cursor vResults = getDatabase().rawQuery("SELECT VerseText FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?", vStringArgs);
                if (vResults != null) {
                    if (vResults.moveToFirst()) {
                        String vTempText = vResults.getString(0);
                        if (!vTempText.equals("")) {
                            vHasText = true;
                        } else if (aCheckChapters) {
                            // Example: if verse 10 exists with empty text and verse 9 has text,
                            // aPassage's verse is left at 9 and true is returned; if all earlier
                            // verses are empty it is left at 1. A verse with no row at all is not
                            // searched and gives false, as does any exception.
                            for (int vVerse = aPassage.getVerse() - 1; !vHasText && vVerse > 0; vVerse--) {
            	                (aPassage).setVerse(vVerse);
            	                vHasText = hasVerseText(aPassage, false);
                            }
                        }
                    }
                    vResults.close();
                }
            }
        } catch (Exception e1) {
        }
        return vHasText;
	} /*hasVerseText*/

	/**
	 * Names come in the order the join returns them; an unknown section gives an empty array.
	 */
	@Override
	public String[] getBookNamesInSection(int aNumber) {
        ArrayList<String> vNames = new ArrayList<String>();
        String[] vStringArgs = { "" + aNumber };
        Cursor vResults = getDatabase().rawQuery(
            "SELECT bn.Name FROM BookNames bn INNER JOIN SectionBooks sb ON sb.Division = bn.Division AND sb.Book = bn.Book WHERE Section = ?",
            vStringArgs);
        if (vResults != null) {
            while (vResults.moveToNext()) {
                vNames.add(vResults.getString(0));
            }
            vResults.close();
        }
        return vNames.toArray(new String[0]);
	} /*getBookNamesInSection*/

	/**
	 * Null when the division has no DivisionNames row.
	 */
	@Override
	public String getDivisionName(int aNumber) {
        String vName = null;
        String[] vStringArgs = { "" + aNumber };
        Cursor vResults = getDatabase().rawQuery("SELECT Name FROM DivisionNames WHERE Division = ?", vStringArgs);
        if (vResults != null) {
            if (vResults.moveToFirst()) {
                vName = vResults.getString(0);
            }
            vResults.close();
        }
        return vName;

	} /*getDivisionName*/

    /**
     * Return the short name of a book
	 * @param aNumber the division
	 * @param aBook the book
	 * @return the short name or null
	 */
	@Override
	public String getBookShortName(int aNumber, int aBook) {
		String vShortName = null;
		String[] vStringArgs = { "" + aNumber, "" + aBook };
		Cursor vResults = getDatabase().rawQuery(
		    "SELECT ShortName FROM BookNames WHERE Division = ? AND Book = ?",
		    vStringArgs);
		if (vResults != null) {
			if (vResults.moveToFirst()) {
				vShortName = vResults.getString(0);
			}
			vResults.close();
		}
		return vShortName;
	} /*getBookShortName*/

	/**
	 * Fetches the matching entry from an installed auxiliary dictionary: bdb for value 1, tgd
	 * otherwise. The label's digits become the verse of that dictionary's current passage, so H430
	 * gives 430, and the rendered entry is prefixed with a rule and the dictionary title. Any
	 * exception is logged and the value so far returned, an empty string if nothing was rendered.
	 */
	public String getAuxiliaryDictionaryEntry(String aLabel,
			int aValue) {
		String vDictionaryEntry = "";
		try {
			if (BookCatalogue.getInstance().isInstalled((aValue == 1) ? "bdb" : "tgd")) {
				SqliteBibleDatabase vDatabase = (SqliteBibleDatabase)BookFactory.getInstance().getBookOfType((aValue == 1) ? "bdb" : "tgd", "Dictionary");
				if (vDatabase != null) {
					Passage vTestPassage = vDatabase.getCurrentPassage();
					// The verse is written into the passage that getCurrentPassage returns; a
					// label without digits makes parseInt throw, which the catch logs.
					vTestPassage.setVerse(Integer.parseInt(aLabel.replaceAll("[^0-9]", "")));
					vDictionaryEntry = vDatabase.renderPassageWithNotes(vTestPassage, "Split", 200, 200, false, true, "", false, null);
					if (vDictionaryEntry != null && vDictionaryEntry.length() > 0) {
						vDictionaryEntry = "<hr/><strong>" + vDatabase.getBookInfo().getTitle() + "</strong><p/>" + vDictionaryEntry;
					}
				}
			}
		} catch (Exception vException) {
			Log.e("Bible.getAuxiliaryDictionaryEntryForReference",
					"Unable to get entry", vException);
		}
		return vDictionaryEntry;
	} /*getAuxiliaryDictionaryEntry*/

	/**
	 * Shared existence check for headings, summaries and formatReference; it can lower the
	 * passage's verse as described for hasVerseText.
	 */
	@Override
	public boolean isInRange(Passage aPassage) {
		return hasVerseText(aPassage, true);
	} /*isInRange*/

	/**
	 * Highest Book number among the division's Content rows, used as the book count.
	 */
	@Override
	public int getBookCount(int aNumber) {
        int vBookCount = 0;
        String[] vStringArgs = { "" + aNumber };
        Cursor vResults = getDatabase().rawQuery("SELECT MAX(Book) FROM Content WHERE Division = ?", vStringArgs);
		if (vResults != null) {
			if (vResults.moveToFirst()) {
				vBookCount = vResults.getInt(0);
			}
			vResults.close();
		}
	    return vBookCount;
	} /*getBookCount*/

	@Override
	public int getChapterCount(int aNumber, int aBook) {
        int vChapterCount = 0;
        String[] vStringArgs = { "" + aNumber, "" + aBook };
        Cursor vResults = getDatabase().rawQuery("SELECT MAX(Chapter) FROM Content WHERE Division = ? AND Book = ?", vStringArgs);
		if (vResults != null) {
			if (vResults.moveToFirst()) {
				vChapterCount = vResults.getInt(0);
			}
			vResults.close();
		}
	    return vChapterCount;
	} /*getChapterCount*/

	/**
	 * isInRange runs first and may lower the verse, so a verse 12 with empty text and a verse 11
	 * with text formats as chapter:11. Chapter 0 formats as Book Summary and verse 0 as Chapter
	 * Summary; a passage without text gives the module's short title and a message.
	 */
	@Override
	public String formatReference(Passage aPassage) {
		String vReference = null;
		if (isInRange(aPassage)) {
			int vNumber = ((BibleReference)aPassage).getDivision();
			int vBook = ((BibleReference)aPassage).getBook();
			int vChapter = ((BibleReference)aPassage).getChapter();
			int vVerse = ((BibleReference)aPassage).getVerse();
			String vVerseName = getBookShortName(vNumber, vBook);
			if (vChapter == 0) {
				vReference = vVerseName + " Book Summary";
			} else if (vVerse == 0) {
				vReference = vVerseName + " Chapter Summary";
			} else {
				vReference = vVerseName + " " + vChapter + ":" + vVerse;
			}
		} else {
            String vBookName = getBookInfo().getShortTitle();
            vReference = vBookName + " No passage for selected reference";
		}
		return vReference;
	} /*formatReference*/

	/**
	 * Maps a passage to its base numbering through the Mapping table, where 0 in Book, Chapter or
	 * Verse matches any value. The row with the highest BaseDivision, BaseBook and BaseVerse wins,
	 * and any 0 it returns is filled from the input: input 1:5:3:4 with a row 1, 5, 0, 0 mapping
	 * to base 1:6:0:0 gives 1:6:3:4. With no row the input is copied. The result is a copy of the
	 * current passage, which stays unchanged.
	 */
	@Override
	public Passage resolvePassage(Passage aPassage) {
		ensureOpen();
        BibleReference vBibleRef = (BibleReference)getCurrentPassage().copy();
		try {
			String[] vDbArgs = {
				"" + aPassage.getDivision(),
				"" + aPassage.getBook(),
				"" + aPassage.getChapter(),
				"" + aPassage.getVerse() };
			Cursor vCursor = getDatabase().rawQuery(
				"SELECT BaseDivision, BaseBook, BaseChapter, BaseVerse " +
                "FROM Mapping " +
                "WHERE Division = ? AND Book IN (0, ?) AND Chapter IN (0, ?) AND Verse IN (0, ?) " +
                "ORDER BY BaseDivision DESC, BaseBook DESC, BaseVerse DESC", vDbArgs);
			if (vCursor != null) {
				if (vCursor.moveToFirst()) {
					vBibleRef.setDivision(vCursor.getInt(0));
					vBibleRef.setBook(vCursor.getInt(1));
					vBibleRef.setChapter(vCursor.getInt(2));
					vBibleRef.setVerse(vCursor.getInt(3));
					if (vBibleRef.getBook() == 0) vBibleRef.setBook(aPassage.getBook());
	                if (vBibleRef.getChapter() == 0) vBibleRef.setChapter(aPassage.getChapter());
	                if (vBibleRef.getVerse() == 0) vBibleRef.setVerse(aPassage.getVerse());
	            } else {
	            	vBibleRef.setDivision(aPassage.getDivision());
	            	vBibleRef.setBook(aPassage.getBook());
	            	vBibleRef.setChapter(aPassage.getChapter());
	            	vBibleRef.setVerse(aPassage.getVerse());
	            }
				vCursor.close();
			} else {
				vBibleRef.setDivision(aPassage.getDivision());
				vBibleRef.setBook(aPassage.getBook());
				vBibleRef.setChapter(aPassage.getChapter());
				vBibleRef.setVerse(aPassage.getVerse());
			}
		} catch (Exception vE) {
		}
		return vBibleRef;
	} /*resolvePassage*/

	/**
	 * Reads a module property such as IsHebrew or Title from the Definition table, returning null
	 * when it is absent. Each call queries the database, and formatPassageFull calls it several
	 * times per page.
	 */
	@Override
	public String normalizeName(String aName) {
	    String vValue = null;
	    String[] vStringArgs = { aName };
		Cursor vResults = getDatabase().rawQuery("SELECT Value FROM Definition WHERE Property = ?", vStringArgs);
		if (vResults != null) {
			if (vResults.moveToFirst()) {
			    vValue = vResults.getString(0);
			}
			vResults.close();
		}
		return vValue;
	} /*normalizeName*/

	/**
	 * The reverse of resolvePassage, finding the local numbering for a base passage. Unlike
	 * resolvePassage it writes into the current passage object itself and returns it, after
	 * filling a missing book id and type.
	 */
	@Override
	public Passage getLastPassage(Passage aPassage) {
		ensureOpen();
		BibleReference vBibleRef = (BibleReference)getCurrentPassage();
		try {
			if (vBibleRef.getBookId() == null) {
				vBibleRef.setBookId(getBookId());
				vBibleRef.setType("Bible");
			}
			String[] vDbArgs = {
				"" + aPassage.getDivision(),
				"" + aPassage.getBook(),
				"" + aPassage.getChapter(),
				"" + aPassage.getVerse() };
			Cursor vCursor = getDatabase().rawQuery(
			    "SELECT Division, Book, Chapter, Verse " +
                "FROM Mapping " +
                "WHERE BaseDivision = ? AND BaseBook IN (0, ?) AND BaseChapter IN (0, ?) AND BaseVerse IN (0, ?)  " +
                "ORDER BY Division DESC, Book DESC, Verse DESC", vDbArgs);
			if (vCursor != null) {
				if (vCursor.moveToFirst()) {
					vBibleRef.setDivision(vCursor.getInt(0));
					vBibleRef.setBook(vCursor.getInt(1));
					vBibleRef.setChapter(vCursor.getInt(2));
					vBibleRef.setVerse(vCursor.getInt(3));
					if (vBibleRef.getBook() == 0) vBibleRef.setBook(aPassage.getBook());
	                if (vBibleRef.getChapter() == 0) vBibleRef.setChapter(aPassage.getChapter());
	                if (vBibleRef.getVerse() == 0) vBibleRef.setVerse(aPassage.getVerse());
	            } else {
	            	vBibleRef.setDivision(aPassage.getDivision());
	            	vBibleRef.setBook(aPassage.getBook());
	            	vBibleRef.setChapter(aPassage.getChapter());
	            	vBibleRef.setVerse(aPassage.getVerse());
	            }
				vCursor.close();
			} else {
				vBibleRef.setDivision(aPassage.getDivision());
				vBibleRef.setBook(aPassage.getBook());
				vBibleRef.setChapter(aPassage.getChapter());
				vBibleRef.setVerse(aPassage.getVerse());
			}
			// isInRange may first lower the verse to the last earlier verse with text; only when
			// no text is found are all four numbers set to 0.
			if (!isInRange(vBibleRef)) {
				// no text for the mapped passage: clear the reference
				vBibleRef.setDivision(0);
				vBibleRef.setBook(0);
				vBibleRef.setChapter(0);
				vBibleRef.setVerse(0);
			}
		} catch (Exception vE) {
		}
		return vBibleRef;
	} /*getLastPassage*/

	/**
	 * Matches a whole book Name or ShortName and points the current passage at chapter 1 verse 1
	 * of that book, returning that same object; null comes back when no book matches, with the
	 * current passage unchanged.
	 */
	@Override
	public Passage parsePassage(String aPassage) {
		Passage vBibleRef = getCurrentPassage();
        String[] vStringArgs;
		vStringArgs = new String[] { aPassage.replaceAll("[']", "''"), aPassage.replaceAll("[']", "''") };
        Cursor vResults = getDatabase().rawQuery("SELECT Division, Book FROM BookNames WHERE Name = ? OR ShortName = ?", vStringArgs);
        if (vResults != null) {
            if (vResults.moveToFirst()) {
                vBibleRef.setDivision(vResults.getInt(0));
                vBibleRef.setBook(vResults.getInt(1));
				vBibleRef.setChapter(1);
				vBibleRef.setVerse(1);
            } else {
            	vBibleRef = null;
            }
            vResults.close();
        } else {
        	vBibleRef = null;
        }
		return vBibleRef;
	} /*parsePassage*/

    /**
     * Returns the Division numbers of the DivisionNames rows with BibleTestament = 1: the first
     * query sizes the array, the second fills it in row order.
     */
    @Override
    public int[] getVerseCounts() {
        int[] vVerseCounts = {};
        Cursor vResults = getDatabase().rawQuery("SELECT COUNT(Division) FROM DivisionNames WHERE BibleTestament = 1", null);
        if (vResults != null) {
            if (vResults.moveToFirst()) {
               vVerseCounts = new int[vResults.getInt(0)];
            } else {
               vVerseCounts = null;
            }
            vResults.close();
            vResults = getDatabase().rawQuery("SELECT Division FROM DivisionNames WHERE BibleTestament = 1", null);
            if (vResults != null) {
            	int vIndex = 0;
                while (vResults.moveToNext()) {
					vVerseCounts[vIndex++] = vResults.getInt(0);
                }
                vResults.close();
            }
        }
        return vVerseCounts;
    } /*getVerseCounts*/

    /**
     * Collects the study notes whose range covers the passage, ordered by range start and then ID.
     * Each note carries the passage's division, book, chapter and verse in start, end, color and
     * row, size 0 and an empty label. Its [link:], [notelink:] and [summarylink:] markers become
     * jump, studynotejump and booksummary spans, and [img:] markers become images as in
     * formatPassageFull.
     */
    public HighlightData[] getStudyNotes(Passage aPassage) {
        ArrayList<HighlightData> vNoteList = new ArrayList<HighlightData>();
        String[] vStringArgs = studyNoteArguments(aPassage);
        Cursor vResults = getDatabase().rawQuery("SELECT Note FROM StudyNote WHERE " + STUDY_NOTE_COVERS +
                       " ORDER BY StartDivision, StartBook, StartChapter, StartVerse, ID",
                       vStringArgs);
        if (vResults != null) {
            while (vResults.moveToNext()) {
                HighlightData vData = new HighlightData();
				vData.setStart(aPassage.getDivision());
				vData.setEnd(aPassage.getBook());
				vData.setColor(aPassage.getChapter());
				vData.setRow(aPassage.getVerse());
				vData.setSize(0);
                vData.setLabel("");
                String vNote = vResults.getString(0);
				while (vNote.indexOf("[link:") >= 0) {
                    int vStart = vNote.indexOf("[link:");
                    int vEnd = vNote.indexOf("]", vStart);
                    String[] vStringArgs2 = vNote.substring(vStart, vEnd).split(",");
					String vReferenceLabel = (vStringArgs2.length > 6) ? vStringArgs2[5] : vStringArgs2[4];
					String vLabel = (vStringArgs2.length > 6) ? vStringArgs2[6] : vStringArgs2[5];
                   	if (vStringArgs2.length > 0) {
                   		vNote = vNote.substring(0, vStart) +
                   			"<span class=\"jump\" onclick=\"window.location='internal://jump?" +
                   			vStringArgs2[0].substring(6) + ":" + vStringArgs2[1] + ":" + vStringArgs2[2] + ":" + vStringArgs2[3] + ":" + vStringArgs2[4] + ":" + vReferenceLabel + "'\">" +
                   			vLabel +
                   			"</span>" +
                   			((vNote.length() > vEnd + 1) ? vNote.substring(vEnd + 1) : "");
                   	}
                }
				while (vNote.indexOf("[notelink:") >= 0) {
                    int vStart = vNote.indexOf("[notelink:");
                    int vEnd = vNote.indexOf("]", vStart);
                    String[] vStringArgs2 = vNote.substring(vStart, vEnd).split(",");
                   	if (vStringArgs2.length > 0) {
                   		vNote = vNote.substring(0, vStart) +
                   			"<span class=\"jump\" onclick=\"window.location='internal://studynotejump?" +
	                   		vStringArgs2[0].substring(10) + ":" + vStringArgs2[1] + ":" + vStringArgs2[2] + ":" + vStringArgs2[3] + ":" + vStringArgs2[4] + ":" + vStringArgs2[4] + "'\">" +
	                   		vStringArgs2[5] +
	                   		"</span>" +
	                   		((vNote.length() > vEnd + 1) ? vNote.substring(vEnd + 1) : "");
                   	}
                }
				// Targets the division and book in the second and third fields and shows the
				// seventh field.
				while (vNote.indexOf("[summarylink:") >= 0) {
                    int vStart = vNote.indexOf("[summarylink:");
                    int vEnd = vNote.indexOf("]", vStart);
                    String[] vStringArgs3 = vNote.substring(vStart, vEnd).split(",");
                   	if (vStringArgs3.length > 0) {
                   		vNote = vNote.substring(0, vStart) +
                   			"<span class=\"jump\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" +
                   			vStringArgs3[1] + ":" + vStringArgs3[2] + "'\">" +
                   			vStringArgs3[6] +
                   			"</span>" +
                   			vNote.substring(vEnd);
                   	}
                }
                String vLibraryDir = Utils.getLibraryDirectory();
                String vMediaDir = vLibraryDir + File.separator + getBookId();
                while (vNote.indexOf("[img:") >= 0) {
            		int vImgStart = vNote.indexOf("[img:");
            		int vImgEnd = vNote.indexOf("]", vImgStart);
            		String vImageRef = vMediaDir + File.separator + vNote.substring(vImgStart + 5, vImgEnd - 5);
            		if (!new File(vImageRef).exists()) {
            			vImageRef = vMediaDir + File.separator + "." + vNote.substring(vImgStart + 5, vImgEnd);
            		}
            		vNote = vNote.substring(0, vImgStart) +
            			"<center><img src=\"file://" + vImageRef + "\"/ style=\"max-width: 80%%; max-height: 80%%; -webkit-column-break-inside: avoid\" onclick=\"window.location='internal://imageview?" +
            			vImageRef + "'\"></center><br/>" +
            			vNote.substring(vImgEnd + 1);
                }
                vData.setNote(vNote);
				vNoteList.add(vData);
			}
            vResults.close();
        }
        return vNoteList.toArray(new HighlightData[0]);
	} /*getStudyNotes*/

	/**
	 * Section names in row order; search treats each position plus one as the Section number
	 * passed to getBookNamesInSection.
	 */
	@Override
	public String[] getSectionNames() {
		ArrayList<String> vNames = new ArrayList<String>();
		Cursor vResults = getDatabase().rawQuery("SELECT Name FROM SectionNames",
			null);
		if (vResults != null) {
			while (vResults.moveToNext()) {
				vNames.add(vResults.getString(0));
			}
			vResults.close();
		}
		return vNames.toArray(new String[0]);
	} /*getSectionNames*/

	/**
	 * Division names in row order; search treats each position plus one as the division number.
	 */
	@Override
	public String[] getTitles() {
		ArrayList<String> vNames = new ArrayList<String>();
		Cursor vResults = getDatabase().rawQuery("SELECT Name FROM DivisionNames",
			null);
		if (vResults != null) {
			while (vResults.moveToNext()) {
				vNames.add(vResults.getString(0));
			}
			vResults.close();
		}
		return vNames.toArray(new String[0]);
	} /*getTitles*/

	/**
	 * Highest Division number in Content, used as the division count.
	 */
	@Override
	public int getDivisionCount() {
        int vDivisionCount = 0;
        Cursor vResults = getDatabase().rawQuery("SELECT MAX(Division) FROM Content", null);
		if (vResults != null) {
			if (vResults.moveToFirst()) {
				vDivisionCount = vResults.getInt(0);
			}
			vResults.close();
		}
        return vDivisionCount;
	} /*getDivisionCount*/

}
