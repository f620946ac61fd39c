package com.obtevio.cadrebible.bible.sqlite;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A BaseBook backed by tables named Content, BookNames, SectionNames, SectionBooks, DivisionNames,
 * Concordance, Mapping and Definition. Positions are Division, Book, Chapter and Verse integers,
 * and Content rows also carry an ID that keeps reading order, which findPrevious and findNext
 * depend on.
 */
public class SqliteBibleDatabase extends BaseBook
{
	/* Construction */
	public SqliteBibleDatabase(String aBookFileName) throws InstantiationException
	{
	    super(aBookFileName);

	    // The current passage is seeded before any lookup runs, because parsePassage writes into
	    // it and resolvePassage and getLastPassage start from a copy of it. The first argument is
	    // the literal "Bible", the second is the book's file name.
	    setCurrentPassage(new CommentaryReference("Bible", aBookFileName));
	}

	/* Book spec */
	@Override
	public int verseCount(int aDivision, int aBook, int aChapter)
	{
	    int vResult = 0;
	    // The verse count is the highest verse number in the chapter, not the number of rows, so a
	    // gap in numbering does not lower it. The values go in as bound string arguments.
	    Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Verse) FROM Content WHERE Division = ? AND Book = ? AND Chapter = ?", new String[] {"" + aDivision, "" + aBook, "" + aChapter});
	    if (vCursor != null)
	    {
	        // vResult stays 0 when the cursor is null or returns no row.
	        if (vCursor.moveToFirst())
	            vResult = vCursor.getInt(0);
	        vCursor.close();
	    }

	    return vResult;
	}

	/**
	 * Search runs in one of three ways, chosen in this order: any "Name chapter:verse" reference
	 * in the text, then a Strong's label lookup when SearchStrongs is positive, then a text search
	 * shaped by SearchMode. The chosen query may be wrapped by a section filter, is counted in
	 * full, and is then cut to one page with LIMIT and OFFSET.
	 */
	@Override
	public QueryResult search(String aName, int aPageSize, int aPageIndex)
	{
	    int vCount = 0;
	    // Every search setting reads the stored preference first and falls back to the default
	    // held by Utils under the same key.
	    SharedPreferences vPreferences = Utils.getPreferences();
	    boolean vCaseSensitive = vPreferences.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
	    boolean vWholeWords = vPreferences.getBoolean("SearchWholeWords", Utils.getBooleanSetting("SearchWholeWords"));
	    int vMode = vPreferences.getInt("SearchMode", Utils.getIntSetting("SearchMode"));
	    int vStrongs = vPreferences.getInt("SearchStrongs", Utils.getIntSetting("SearchStrongs"));
	    String vSearchSections = vPreferences.getString("SearchSections", Utils.getStringSetting("SearchSections"));
	    // SearchSections is a comma separated list of section, title or book names; an empty or
	    // missing value means the search is not restricted.
	    String[] vSections = (vSearchSections != null && vSearchSections.length() > 0 ? vSearchSections.split(",") : null);
	    String vQuery = "";
	    String vWildCard;
	    String vAnd = " AND ";
	    String vOr = " OR ";
	    // The locale only affects how terms are lowercased in whole word conditions; a Definition
	    // value of "1" for IsHebrew selects Hebrew rules, and anything else uses English.
	    Locale vLocale = (normalizeName("IsHebrew").equals("1") ? new Locale("he") : Locale.ENGLISH);

	    /* Double any quotes so the terms stay inside the SQL literals */
	    aName = aName.replace("'", "''");

	    ArrayList<Passage> vResults = new ArrayList<Passage>();
	    // The pattern needs two or more ASCII letters, a space, then chapter:verse digits, so "Gen
	    // 3:15" matches but "1 John 3:16" is found only from its "John 3:16" part. A single match
	    // turns the whole search into a reference lookup.
	    Pattern vPattern = Pattern.compile("[A-Za-z]{2,} [0-9]{1,}:[0-9]{1,}");
	    Matcher vMatcher = vPattern.matcher(aName);
	    if (vMatcher.find())
	    {
	        String vUnion = "";
	        do
	        {
	            // Splitting on a space or colon turns "Gen 3:15" into ["Gen", "3", "15"]; the book
	            // part is matched as a prefix of either the full or the short book name, so
	            // several books can match.
	            String vText = aName.substring(vMatcher.start(), vMatcher.end());
	            String[] vTextParts = vText.split("[ :]");
	            vUnion += "SELECT c.Division, c.Book, c.Chapter, c.Verse FROM Content c INNER JOIN BookNames bn ON bn.Division = c.Division AND bn.Book = c.Book WHERE (bn.Name LIKE '" + vTextParts[0] + "%' OR bn.ShortName LIKE '" + vTextParts[0] + "%') AND c.Chapter = " + vTextParts[1] + " AND c.Verse = " + vTextParts[2] + " UNION ";
	        } while (vMatcher.find());
	        // Each match ended with " UNION ", which is 7 characters, so cutting 7 leaves a valid
	        // compound SELECT.
	        vQuery = vUnion.substring(0, vUnion.length() - 7);
	    }
	    else if (vStrongs > 0)
	    {
	        // SearchStrongs 1 limits the label search to division 1, 2 limits it to division 2,
	        // and any other positive value searches both.
	        String vDivision = (vStrongs == 1 ? "1" : (vStrongs == 2 ? "2" : "1, 2"));
	        // Every single space becomes a list separator, so "H430 H3068" becomes 'H430','H3068'
	        // and is matched against the trimmed Label column with IN.
	        String vName = "'" + aName.replaceAll(" ", "','") + "'";
	        vQuery = "SELECT Division, Book, Chapter, Verse FROM Concordance WHERE Division IN (" + vDivision + ") AND TRIM(Label) IN (" + vName + ")";
	    }
	    else
	    {
	        // Case sensitive searches use GLOB, whose wildcard is *; otherwise LIKE with %. Each
	        // user typed wildcard is converted to the chosen operator's form, and vQuery briefly
	        // holds just the operator word until a mode replaces it with the full SELECT.
	        if (vCaseSensitive)
	        {
	            vWildCard = "*";
	            vQuery += "GLOB";
	            aName = aName.replaceAll("[%]", vWildCard);
	        }
	        else
	        {
	            vWildCard = "%";
	            vQuery += "LIKE";
	            aName = aName.replaceAll("[*]", vWildCard);
	        }

	        // These are compile time constants so they can serve as case labels; they match the
	        // stored SearchMode values 0 to 3.
	        final int vSearchList = 0;
	        final int vSearchPhrase = 1;
	        final int vSearchEntry = 2;
	        final int vSearchAdvanced = 3;

	        // This stays empty unless whole words are on, and is then reset for every term, so
	        // each term carries its own whole word test.
	        String vWholeWordCondition = "";
	        switch (vMode)
	        {
	            case vSearchList:
	                StringBuilder vText = new StringBuilder();
	                // Terms are split on single spaces; two spaces in a row give an empty term,
	                // whose pattern is just two wildcards.
	                String[] vNames = aName.split("[ ]");
	                for (String lName : vNames)
	                {
	                    if (vWholeWords)
	                    {
	                        // The whole word test adds a GLOB requiring a non-letter character
	                        // directly before and after the term; for LIKE searches both the text
	                        // and the term are lowercased with vLocale so the comparison is case
	                        // blind.
	                        if (vCaseSensitive)
	                            vWholeWordCondition = "AND VerseText GLOB '*[^A-Za-z]" + lName.replaceAll("[%]", "*") + "[^A-Za-z]*'";
	                        else
	                            vWholeWordCondition = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + lName.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'";
	                    }
	                    // For the term love with LIKE and whole words off this appends "(VerseText
	                    // LIKE '%love%' ) OR ".
	                    vText.append("(VerseText " + vQuery + " '" + vWildCard + lName + vWildCard + "' " + vWholeWordCondition + ") OR ");
	                }
	                // Cutting the length of " OR " (4 characters) removes the trailing joiner from
	                // the last term.
	                if (vText != null && vText.length() > vOr.length())
	                    vText.setLength(vText.length() - vOr.length());
	                // List mode returns a verse that contains any one of the terms.
	                vQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vText;
	                break;
	            case vSearchPhrase:
	                StringBuilder vText2 = new StringBuilder();
	                String[] vName2 = aName.split("[ ]");
	                for (String lName2 : vName2)
	                {
	                    if (vWholeWords)
	                    {
	                        if (vCaseSensitive)
	                            vWholeWordCondition = "AND VerseText GLOB '*[^A-Za-z]" + lName2.replaceAll("[%]", "*") + "[^A-Za-z]*'";
	                        else
	                            vWholeWordCondition = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + lName2.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'";
	                    }
	                    // Phrase mode joins the same per term tests with AND, so every word must
	                    // appear, though in any order and position.
	                    vText2.append("(VerseText " + vQuery + " '" + vWildCard + lName2 + vWildCard + "' " + vWholeWordCondition + ") AND ");
	                }
	                if (vText2 != null && vText2.length() > vAnd.length())
	                    vText2.setLength(vText2.length() - vAnd.length());
	                vQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vText2;
	                break;
	            case vSearchEntry:
	                // Entry mode treats the whole input as one pattern and tests it against the
	                // text with braces removed, so marked up words still match; whole words adds
	                // the same GLOB test on the brace free text.
	                vQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE replace(replace(VerseText, '}', ''), '{', '') " + vQuery + " '" + vWildCard + aName + vWildCard + "' " + (vWholeWords ?
	                        vCaseSensitive ? "AND replace(replace(VerseText, '}', ''), '{', '') GLOB '*[^A-Za-z]" + aName.replaceAll("[%]", "*") + "[^A-Za-z]*'" :
	                                "AND LOWER(replace(replace(VerseText, '}', ''), '{', '')) GLOB '*[^A-Za-z]" + aName.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'" : "");
	                break;
	            case vSearchAdvanced:
	                StringBuilder vText3 = new StringBuilder();
	                // Upper and title case joiners surrounded by spaces are lowered so one split
	                // handles them: "grace AND peace Or faith" becomes "grace and peace or faith",
	                // giving the OR groups "grace and peace" and "faith".
	                aName = aName.replaceAll(" (AND|And) ", " and ").replaceAll(" (OR|Or) ", " or ");
	                String[] vConditions = aName.split("( or )");
	                for (String lCondition : vConditions)
	                {
	                    vText3.append("(");
	                    for (String lConjunction : lCondition.split("( and )"))
	                    {
	                        if (vWholeWords)
	                        {
	                            if (vCaseSensitive)
	                                vWholeWordCondition = "AND VerseText GLOB '*[^A-Za-z]" + lConjunction.replaceAll("[ ]", vWildCard) + "[^A-Za-z]*'";
	                            else
	                                vWholeWordCondition = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + lConjunction.replaceAll("[ ]", vWildCard).toLowerCase(vLocale) + "[^A-Za-z]*'";
	                        }
	                        // Spaces inside one conjunct become wildcards, so "holy spirit"
	                        // matches those words in that order with anything between them.
	                        vText3.append("(VerseText " + vQuery + " '" + vWildCard + lConjunction.replaceAll(" ", vWildCard) + vWildCard + "' " + vWholeWordCondition + ") AND ");
	                    }
	                    // The trailing " AND " (5 characters) is cut from each group before it is
	                    // closed and joined by " OR ", giving for example ((A) AND (B)) OR ((C)).
	                    if (vText3 != null && vText3.length() > vAnd.length())
	                        vText3.setLength(vText3.length() - vAnd.length());
	                    vText3.append(") OR ");
	                }
	                // After the last group the final " OR " is cut so the WHERE clause ends on a
	                // closing bracket.
	                if (vText3 != null && vText3.length() > vOr.length())
	                    vText3.setLength(vText3.length() - vOr.length());
	                vQuery = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vText3;
	                break;
	            default:
	                // Any SearchMode outside 0 to 3 leaves the query empty.
	                vQuery = "";
	                break;
	        }
	    }

	    /* Tack on restrictions */
	    if (vSections != null && vSections.length > 0)
	    {
	        // Each section name adds one bracketed condition joined by OR, and the finished clause
	        // filters the search query as a subquery.
	        StringBuilder vSectionClause = new StringBuilder();

	        // Names are sorted by which list holds them, so a section name wins over a title of
	        // the same text, and a title wins over a book name.
	        List<String> vBooks = Arrays.asList(getSectionNames());
	        List<String> vTitles = Arrays.asList(getTitles());

	        /* The names can be a chapter, book or title */
	        for (String lName : vSections)
	        {
	            // Section ids are taken as the name's position in getSectionNames plus one, so
	            // they depend on the order SQLite returns SectionNames rows.
	            if (vBooks.contains(lName))
	            {
	                /* Get books in this section */
	                String[] vChapters = getBookNamesInSection(vBooks.indexOf(lName) + 1);
	                // Each book in the section is resolved back to its Division and Book through
	                // parsePassage, which returns null for names it cannot find; those are
	                // skipped.
	                if (vChapters != null && vChapters.length > 0)
	                {
	                    for (String lChapter : vChapters)
	                    {
	                        CommentaryReference vChapterRef = (CommentaryReference)parsePassage(lChapter);
	                        if (vChapterRef != null)
	                            vSectionClause.append("(Division = " + vChapterRef.getDivision() + " AND Book = " + vChapterRef.getBook() + ") OR ");
	                    }
	                }
	            }
	            else if (vTitles.contains(lName))
	            {
	                /* Get all chapters under this title */
	                vSectionClause.append("(Division = " + (vTitles.indexOf(lName) + 1) + ") OR ");
	            }
	            else
	            {
	                // A name that is neither a section nor a title is treated as a book name.
	                CommentaryReference vPlainRef = (CommentaryReference)parsePassage(lName);
	                if (vPlainRef != null)
	                    vSectionClause.append("(c.Division = " + vPlainRef.getDivision() + " AND c.Book = " + vPlainRef.getBook() + ") OR ");
	            }
	        }
	        // The trailing " OR " is cut only when at least one condition was added; if no name
	        // resolved, the clause stays empty and the query is not wrapped.
	        if (vSectionClause != null && vSectionClause.length() > vOr.length())
	            vSectionClause.setLength(vSectionClause.length() - vOr.length());
	        // Wrapping keeps the first search untouched and aliases its result as c, so both the
	        // plain and the c. prefixed columns above resolve.
	        if (vSectionClause != null && vSectionClause.length() > 0)
	            vQuery = "SELECT Division, Book, Chapter, Verse FROM (" + vQuery + ") c WHERE (" + vSectionClause + ")";
	    }

	    // The count runs before LIMIT is appended, so vCount is the total over all pages.
	    Cursor vCursor = getDatabase().rawQuery(countQuery(vQuery), null);
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	            vCount = vCursor.getInt(0);
	        vCursor.close();
	    }

	    // Pages are numbered from 1: page 3 with a page size of 20 gives LIMIT 20 OFFSET 40.
	    vQuery += " LIMIT " + aPageSize + " OFFSET " + (aPageIndex - 1) * aPageSize;

	    vCursor = getDatabase().rawQuery(vQuery, null);
	    if (vCursor != null)
	    {
	        while (vCursor.moveToNext())
	        {
	            // Each hit is a new reference of type "Commentary" for this book, filled from the
	            // row's four position columns in order.
	            CommentaryReference vResult = new CommentaryReference("Commentary", getBookId());
	            vResult.setDivision(vCursor.getInt(0));
	            vResult.setBook(vCursor.getInt(1));
	            vResult.setChapter(vCursor.getInt(2));
	            vResult.setVerse(vCursor.getInt(3));

	            vResults.add(vResult);
	        }

	        vCursor.close();
	    }

	    // The result pairs the full match count with only the current page of passages.
	    return new QueryResult(vCount, vResults.toArray(new Passage[] {}));
	}

	/**
	 * Searches earlier positions inside the current chapter: c is any earlier verse of the chapter
	 * whose text is not empty, '___' or '!!!', and c2 is every row at or before it in ID order.
	 * Grouping on the first aLevel columns, with level 1 for division, 2 for book, 3 for chapter
	 * and 4 for verse, merges rows to that level, and the group with the highest ID is kept. If no
	 * earlier verse of the chapter qualifies, for example at verse 1, the result is null.
	 */
	@Override
	public Passage findPrevious(Passage aVerse, int aLevel)
	{
	    /* Get the verse id of the current verse */
	    Cursor vCursor = getDatabase().rawQuery("select c2.Division, c2.Book, c2.Chapter, c2.Verse from Content c inner join Content c2 on c2.ID <= c.ID WHERE c.VerseText <> '___' AND c.VerseText <> '!!!' AND c.VerseText <> '' AND c.Division = ? and c.Book = ? and c.Chapter = ? and c.Verse < ? GROUP BY c2.Division" + (aLevel > 1 ? ", c2.Book" : "") + (aLevel > 2 ? ", c2.Chapter" : "") + (aLevel > 3 ? ", c2.Verse" : "") + " order by c2.ID desc limit 1", new String[] {"" + aVerse.getDivision(), "" + aVerse.getBook(), "" + aVerse.getChapter(), "" + aVerse.getVerse()});
	    Passage vPreviousVerse = null;
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	        {
	            // The copy keeps the passage's other fields; levels below aLevel are reset to 1,
	            // so with aLevel 2 the row's division and book are used with chapter 1, verse 1.
	            vPreviousVerse = aVerse.copy();
	            vPreviousVerse.setDivision(vCursor.getInt(0));
	            if (aLevel > 1)
	            {
	                vPreviousVerse.setBook(vCursor.getInt(1));
	                if (aLevel > 2)
	                {
	                    vPreviousVerse.setChapter(vCursor.getInt(2));
	                    if (aLevel > 3)
	                        vPreviousVerse.setVerse(vCursor.getInt(3));
	                    else
	                        vPreviousVerse.setVerse(1);
	                }
	                else
	                {
	                    vPreviousVerse.setChapter(1);
	                    vPreviousVerse.setVerse(1);
	                }
	            }
	            else
	            {
	                vPreviousVerse.setBook(1);
	                vPreviousVerse.setChapter(1);
	                vPreviousVerse.setVerse(1);
	            }
	        }

	        vCursor.close();
	    }

	    return vPreviousVerse;
	}

	@Override
	public String getBookName(int aDivision, int aGroup)
	{
	    String vResult = null;
	    // The name comes from BookNames and is null when the division and book have no row.
	    Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM BookNames WHERE Division = ? AND Book = ?", new String[] {"" + aDivision, "" + aGroup});
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	            vResult = vCursor.getString(0);
	        vCursor.close();
	    }

	    return vResult;
	}

	/* Formatting */
	@Override
	public String formatPassage(Passage aPassage, String aFontPreferencePrefix, int aWidth, int aHeight, boolean aHeader, boolean aHtml, String aSearchTerm, String aToken)
	{
	    // A rendering with the wrapper div and clickable cross reference links.
	    return getPageHtmlWithFlag(aPassage, aFontPreferencePrefix, aWidth, aHeight, aHeader, aHtml, aSearchTerm, true, aToken);
	}

	public String getPageHtmlWithFlag(Passage aPassage, String aFontPreferencePrefix, int aWidth, int aHeight,
	                                  boolean aHeader, boolean aHtml, String aSearchTerm,
	                                  boolean aIncludeWrapper, String aToken)
	{
	    // Same as formatPassageFull with link formatting always on; only the wrapper flag is
	    // chosen by the caller.
	    return formatPassageFull(aPassage, aFontPreferencePrefix, aWidth, aHeight, aHeader, aHtml, aSearchTerm, aIncludeWrapper, true, aToken);
	}

	@Override
	public String formatPassageFull(Passage aPassage, String aFontPreferencePrefix, int aWidth, int aHeight,
	                                boolean aHeader, boolean aHtml, String aSearchTerm,
	                                boolean aIncludeWrapper, boolean aFormatLinks, String aToken)
	{
	    // aToken is registered here and removeFilter is reached only when isAllowed(aToken) is
	    // false at the end; every row and word loop below also stops once isAllowed(aToken) is
	    // true, and the method then returns null.
	    addFilter(aToken);

	    // Formatting may be the first call on this book, so it opens the database itself before
	    // any query.
	    if (!isDatabaseOpen())
	        openDatabase();

	    SharedPreferences vPreferences = Utils.getPreferences();

	    /* Get the font settings from preferences */
	    final int vFontSize = vPreferences.getInt(aFontPreferencePrefix + "FontSize", Utils.getIntSetting(aFontPreferencePrefix + "FontSize"));
	    String vFontName = vPreferences.getString(aFontPreferencePrefix + "FontName", Utils.getStringSetting(aFontPreferencePrefix + "FontName"));

	    final String vThemeName = vPreferences.getString(aFontPreferencePrefix + "SelectedTheme", Utils.getStringSetting(aFontPreferencePrefix + "SelectedTheme"));
	    // The selected theme is stored as a settings string under "Themes_" plus its name, parsed
	    // into a map, and read for the six colours below.
	    Map<String, Object> vTheme = Utils.getSettings(vPreferences.getString("Themes_" + vThemeName, Utils.getStringSetting("Themes_" + vThemeName)));
	    final int vBackGround = Utils.parseColour(vTheme, "BackgroundColour", false);
	    final int vForeground = Utils.parseColour(vTheme, "TextColour", false);
	    final int vNumberForeGround = Utils.parseColour(vTheme, "VerseNumberColour", false);
	    final int vSelectedForeground = Utils.parseColour(vTheme, "SelectedVerseNumberColour", false);
	    final int vLinkForeground = Utils.parseColour(vTheme, "LinkColour", false);
	    final int vSearchForeground = Utils.parseColour(vTheme, "SearchHighlightColour", false);

	    final boolean vParagraphMode = vPreferences.getBoolean(aFontPreferencePrefix + "ParagraphMode", Utils.getBooleanSetting(aFontPreferencePrefix + "ParagraphMode"));
	    final boolean vChapterHeadings = vPreferences.getBoolean(aFontPreferencePrefix + "ChapterHeadings", Utils.getBooleanSetting(aFontPreferencePrefix + "ChapterHeadings"));
	    final int vNavMode = vPreferences.getInt(aFontPreferencePrefix + "NavMode", Utils.getIntSetting(aFontPreferencePrefix + "NavMode"));
	    final int vCrossReferences = vPreferences.getInt(aFontPreferencePrefix + "LinkMode", Utils.getIntSetting(aFontPreferencePrefix + "LinkMode"));
	    // Navigation mode 1 counts as full screen, which sets the column width and the page step
	    // sizes in the column layout.
	    boolean vFullScreen = (vNavMode == 1);
	    boolean vAttachments = vPreferences.getBoolean(aFontPreferencePrefix + "ShowAttachments", Utils.getBooleanSetting(aFontPreferencePrefix + "ShowAttachments"));
	    boolean vHighlightsUnderlines = vPreferences.getBoolean(aFontPreferencePrefix + "ShowHighlightsUnderlines", Utils.getBooleanSetting(aFontPreferencePrefix + "ShowHighlightsUnderlines"));

	    // Swipe sensitivity is a horizontal distance in pixels used by the touch script; 0 turns
	    // swipe paging off.
	    final int vSwipeSense = Utils.getPreferences().getInt("SwipeSensitivity",
	            Utils.getIntSetting("SwipeSenstivity"));


	    boolean vCaseSensitive = vPreferences.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));

	    // Without case sensitivity the term is uppercased with English rules, and each verse word
	    // is uppercased the same way before comparing.
	    if (!vCaseSensitive)
	    {
	        if (aSearchTerm != null)
	            aSearchTerm = aSearchTerm.toUpperCase(Locale.ENGLISH);
	    }

	    /* Make a header */
	    StringBuilder vText = new StringBuilder();

	    // Colours are written as hexadecimal of at least six digits and placed after a # in CSS
	    // and script.
	    String vHexForeground = String.format("%06x", vForeground);
	    String vHexBackground = String.format("%06x", vBackGround);
	    String vHexNumberForeground = String.format("%06x", vNumberForeGround);
	    String vHexSearchForeground = String.format("%06x", vSearchForeground);
	    String vHexLinkForeground = String.format("%06x", vLinkForeground);
	    String vHtmlSelectedForeground = String.format("%06x", vSelectedForeground);
	    // With aHeader off, only the body content is produced, with no head, style, script or
	    // wrapper div.
	    if (aHeader)
	    {
	        vText.append("<html>");
	        vText.append("<head>");
	        vText.append("<meta name=\"viewport\" content=\"\"/>");
	        vText.append("<style type=\"text/css\">");

	        // Navigation modes above 1 build a vertically scrolling page tracked by element tops;
	        // modes 0 and 1 build the horizontal column layout in the else branch.
	        if (vNavMode > 1)
	        {
	            // Fonts whose names start with "Droid" are used by name alone; any other font is
	            // declared from the asset fonts folder, and an empty name falls back to
	            // DejaVuSans.
	            if (!vFontName.startsWith("Droid"))
	            {
	                if (!vFontName.equals(""))
	                    vText.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
	                else
	                {
	                    vText.append("@font-face {font-family: '" + "DejaVuSans" + "'; src: url('file:///android_asset/fonts/DejaVuSans.png');}");
	                    /* The body font uses this name */
	                    vFontName = "DejaVuSans";
	                }
	            }
	            // Body text colour, background, font size, font family with a sans-serif fallback,
	            // and line spacing all come from the settings read above.
	            vText.append("body {margin: 8px; padding: 0; color: #" + vHexForeground + "; background-color: #" + vHexBackground + "; font: " + vFontSize + "px " + "\"" + vFontName + "\"" + ", sans-serif; line-height: 1.4} ");
	            vText.append("a:link {color: #" + vHexNumberForeground + "; text-decoration: none; font-weight: bold;} ");
	            vText.append("a:visited {color: #" + vHexNumberForeground + "} ");
	            vText.append(" a.verseselector {-webkit-touch-callout: none; font-size: 1.1em;} ");
	            vText.append("span.link {text-decoration: none; border-bottom: 1px dotted #" + vHexLinkForeground + "} ");
	            vText.append("span.searchterm {color: #" + vHexSearchForeground + "}");
	            vText.append(".contentdiv {padding-right:15px}");
	            vText.append("</style>");
	            vText.append("<script src='jquery.js'></script>");
	            vText.append("<script src='rangy-core.js'></script>");
	            vText.append("<script src='rangy-serializer.js'></script>");
	            vText.append("<script src='android.selection.js'></script>");

	            /* Used to track screen scrolling, and dynamic expansion */
	            vText.append("<script type=\"text/javascript\">"
	                            + "var mTouchEndWorkAround = true; "
	                            + "var mTouchStartX = 0; "
	                            + "var mTouchStartY; "
	                            + "var mTouchAtTop = false; "
	                            + "var mTouchAtBottom = false; "
	                            + "var mLastFollowing = ''; "
	                            + "var mLastLeading = ''; "
	                            + "/*var mNoRefresh = false;*/ "
	                            + "var mLastOffset = 0; "
	                            + "var mCurrentOffset = 0; "
	                            + "var mTimeoutHandle = null; "
	                            + "var mTouchMoved = false;"
	            );

	            // Each scroll event restarts a 100 ms timer, so findTopVerse runs only after
	            // scrolling pauses for 100 ms.
	            vText.append("function waitForScrollToStop(aEvent) {"
	                            + "if (mTimeoutHandle !== null) "
	                                + "{clearTimeout(mTimeoutHandle);} "
	                            + "mTimeoutHandle = setTimeout(findTopVerse, 100);"
	                            + "}"
	            );

	            vText.append("function findTopVerse() {"
	                            + "mTimeoutHandle = null; "
	                            + "window.onscroll = function(){}; "
	                            + "var vTopElement = null; "
	                            + "var vCandidate = null; "
	                            + "var vLinkElements = document.getElementsByClassName('verseselector'); "
	                            + "for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {"
	                            + "if (vLinkElements[i].offsetTop >= document.body.scrollTop) {"
	                            + "if (vLinkElements[i].offsetTop > document.body.scrollTop + " + aHeight
	                                    + " && typeof vCandidate != 'undefined' && vCandidate != null) "
	                                    + "{vTopElement = vCandidate} "
	                            + "else {vTopElement = vLinkElements[i]}"
	                            + "} "
	                            + "else {vCandidate = vLinkElements[i]}"
	                            + "} "
	                            + "if (vTopElement == null) "
	                                + "{vTopElement = vCandidate} "
	                            + "if (vTopElement != null) {"
	                            + "var vHref = vTopElement.getAttribute('href'); "
	                            + "window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1); "
	                            + "/*setTimeout(checkPrefetch, 50);*/"
	                            + "}"
	                            + "} /*END findTopVerse*/"
	            );

	            // Modes 3 and above get an empty checkPrefetch, so only mode 2 asks for more
	            // content near the page edges.
	            if (vNavMode >= 3)
	                vText.append("function checkPrefetch(){}");
	            else
	            {
	                // More content is requested after when the following div's top is within 100px
	                // of the top or the bottom is reached while scrolling down, and before when
	                // the main div's top is more than 100px down while scrolling up; the request
	                // carries the last known following or leading key.
	                vText.append("function checkPrefetch() {"
	                                + "if (true/*!mNoRefresh*/) {"
	                                + "var vMainOffset = document.getElementById('main').getBoundingClientRect().top; "
	                                + "var vFollowingDiv = document.getElementById('following'); "
	                                + "var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().top); "
	                                + "if ((vFollowingOffset < 100 || (window.innerHeight + document.body.scrollTop "
	                                        + ">= document.body.offsetHeight && document.body.scrollTop > 0)) && "
	                                        + "window.pageYOffset >= mLastOffset) {"
	                                        + "/*mNoRefresh = true;*/ "
	                                        + "window.location='internal://prefetch?following&' + mLastFollowing;"
	                                        + "} "
	                                + "else if (vMainOffset > 100 && window.pageYOffset <= mLastOffset) {"
	                                        + "/*mNoRefresh = true;*/ "
	                                        + "window.location='internal://prefetch?leading&' + mLastLeading;"
	                                        + "} "
	                                + "mLastOffset = mCurrentOffset; "
	                                + "if (true/*!mNoRefresh*/) {"
	                                + "/*window.onscroll = scrolling;*/"
	                                + "}"
	                                + "}"
	                                + "} /*END checkPrefetch*/"
	                );
	            }

	            // selectVerse and deselectVerse recolour the element with that id using the
	            // selected or normal verse number colour.
	            vText.append("function selectVerse(aId) "
	                            + "{document.getElementById(aId).style.color = '#" + vHtmlSelectedForeground + "';} /*END selectVerse*/");

	            vText.append("function deselectVerse(aId) {"
	                            + "document.getElementById(aId).style.color = '#" + vHexNumberForeground + "';"
	                            + "} /*END deselectVerse*/"
	            );

	            // An empty snapToColumn lets the shared scrolling script call it in the vertical
	            // layout too.
	            vText.append("function snapToColumn() "
	                            + "{/*place holder*/}"
	            );

	            vText.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {"
	                            + "/*console.log('COmmentary scrolltoref');*/ "
	                            + "var vElement = document.getElementById(\"heading-\" + aReference); "
	                            + "if (vElement == null) "
	                                + "{vElement = document.getElementById(aReference);} "
	                            + "vThisTop = vElement.getBoundingClientRect().top; "
	                            + "var vNextId = vElement.getAttribute(\"nextid\"); "
	                            + "var vNextElement = document.getElementById(vNextId); "
	                            + "var vNextTop = -1; "
	                            + "if (vNextElement != null) "
	                                + "{vNextTop = vNextElement.getBoundingClientRect().top} "
	                            + "if (true/*!mNoRefresh*/) "
	                                + "{window.onscroll = function () {};} "
	                            + "mCurrentOffset = window.pageYOffset; "
	                            + "if (vNextTop < 0 || vThisTop > mCurrentOffset + document.scrollHeight) {"
	                                + "mCurrentOffset += vThisTop; "
	                                + "window.scrollTo(0, mCurrentOffset); "
	                                + "snapToColumn();"
	                            + "} "
	                            + "mCurrentOffset = window.pageYOffset; "
	                            /* Tracking */
	                            + "if (!aStop) "
	                                + "{window.location='internal://topreference?' + aReference;} "
	                            + "if (true/*!mNoRefresh*/) "
	                                + "{/*window.onscroll = scrolling;*/}"
	                            + "} /*END scrollToReference*/ "
	            );

	            vText.append("function scrollToReference(aReference, aHighlight) "
	                            + "{scrollToReferenceSafely(aReference, aHighlight, false);}"
	            );

	            // Modes 3 and above turn touch start and end into swipe paging and top verse
	            // reports; mode 2 uses the fling watching handlers in the else branch.
	            if (vNavMode >= 3)
	            {
	                /* Track touch position */
	                vText.append("function onTouchStart(aEvent) {" +
	                             "mTouchStartX = aEvent.changedTouches[0].screenX; " +
	                             "mTouchStartY = aEvent.changedTouches[0].screenY; " +
	                             "mTouchAtTop = document.body.scrollTop == 0; " +
	                             "mTouchAtBottom = document.body.scrollHeight - document.body.scrollTop <= window.innerHeight;" +
	                             "}");

	                /* Output end of touch event to activity */
	                vText.append("function onTouchEnd(aEvent) {" +
	                                "mTouchEndWorkAround = false; " +
	                                "var vTouchEndX = aEvent.changedTouches[0].screenX; " +
	                                "var vTouchEndY = aEvent.changedTouches[0].screenY; " +
	                                "respondToTouchEnd(vTouchEndX, vTouchEndY);" +
	                                "}");

	                if (vSwipeSense > 0)
	                    vText.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" +
	                                    "if (aTouchEndY > mTouchStartY - 96 && aTouchEndY < mTouchStartY + 96) {" +
	                                    "if (aTouchEndX < mTouchStartX - " + vSwipeSense + ") "
	                                        + "{window.location='internal://pageforward';} " +
	                                    "else if (aTouchEndX > mTouchStartX + "
	                                            + vSwipeSense + ") "
	                                            + "{window.location='internal://pageback';} " +
	                                    "else "
	                                        + "{findTopVerse();}" +
	                                    "} " +
	                                    "else if (document.body.scrollTop == 0 && mTouchAtTop "
	                                            + "&& aTouchEndY > mTouchStartY) {" +
	                                            "findTopVerse();" +
	                                            "/*window.location='internal://pageback';*/" +
	                                    "} " +
	                                    "else if (document.body.scrollHeight - document.body.scrollTop "
	                                            + "<= window.innerHeight && mTouchAtBottom && aTouchEndY "
	                                            + "< mTouchStartY) {" +
	                                            "findTopVerse();" +
	                                            "/*window.location='internal://pageforward';*/" +
	                                    "} " +
	                                    "else {" +
	                                            "waitForScrollToStop(null); " +
	                                            "window.onscroll = waitForScrollToStop;" +
	                                    "} " +
	                                    "mTouchAtTop = false; " +
	                                    "mTouchAtBottom = false;" +
	                                    "}");
	                else
	                    vText.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" +
	                                    "findTopVerse(); " +
	                                    "if (document.body.scrollTop == 0 && mTouchAtTop && "
	                                            + "aTouchEndY > mTouchStartY) {" +
	                                            "findTopVerse();" +
	                                            "/*window.location='internal://pageback';*/" +
	                                    "} " +
	                                    "else if (document.body.scrollHeight - document.body.scrollTop "
	                                            + "<= window.innerHeight && mTouchAtBottom && aTouchEndY "
	                                            + "< mTouchStartY) {" +
	                                            "findTopVerse();" +
	                                            "/*window.location='internal://pageforward';*/" +
	                                    "} " +
	                                    "else {" +
	                                            "waitForScrollToStop(null); " +
	                                            "window.onscroll = waitForScrollToStop;" +
	                                    "} " +
	                                    "mTouchAtTop = false; " +
	                                    "mTouchAtBottom = false;" +
	                                    "}");

	                // These listeners go on the window, so touches anywhere in the page reach the
	                // handlers.
	                vText.append("addEventListener('touchstart', onTouchStart);");
	                vText.append("addEventListener('touchend', onTouchEnd);");
	            }
	            else
	            {
	                // If 50 ms after a moving touch ends no scroll timer is pending, no fling is
	                // running, so the top verse is reported at once.
	                vText.append("function checkNoFling() "
	                                + "{if (mTimeoutHandle === null) "
	                                    + "{findTopVerse();}}");

	                vText.append("function onTouchStart(aEvent) {" +
	                                "mScrolledAfterTouch = false; " +
	                                "if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) " +
	                                "{clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}" +
	                                "}");

	                vText.append("function onTouchEnd(aEvent) " +
	                        "{if (mTouchMoved) {" +
	                        "window.onscroll = waitForScrollToStop; " +
	                        "setTimeout(checkNoFling, 50);}}");

	                vText.append("function onTouchMove(aEvent) " +
	                        "{mTouchMoved = true;" +
	                        "}");

	                vText.append("addEventListener('touchstart', onTouchStart);");
	                vText.append("addEventListener('touchend', onTouchEnd);");
	                vText.append("addEventListener('touchmove', onTouchMove);");

	                vText.append("addEventListener('touchcancel', findTopVerse);");
	            }

	            // For a passage with a verse number, modes 3 and above jump to that verse on load
	            // without re-reporting it, while mode 2 requests leading content on load; a
	            // passage with verse 0 gets an empty onload.
	            if (aPassage.getVerse() > 0)
	            {
	                if (vNavMode >= 3)
	                {
	                    vText.append("window.onload = function() {"
	                                    + "scrollToReferenceSafely('"
	                                    + aPassage.getBookId() + ":" + aPassage.getDivision() + ":"
	                                    + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + aPassage.getVerse()
	                                    + "', true, true);"
	                                    + "} </script>"
	                    );
	                    // In modes 3 and above the main div is opened only with aIncludeWrapper;
	                    // mode 2 and the verse 0 case always open it.
	                    vText.append("</head><body>"
	                                + (aIncludeWrapper ? "<div id=\"main\" class=\"contentdiv\">" : "")
	                    );
	                }
	                else
	                {
	                    vText.append("window.onload = function() {"
	                                    + "/*window.onscroll = scrolling;*/"
	                                    + " window.location='internal://prefetch?leading';} </script>"
	                    );
	                    vText.append("</head><body>"
	                                    + "<div id=\"main\" class=\"contentdiv\">"
	                    );
	                }
	            }
	            else
	            {
	                vText.append("window.onload = function() {"
	                                + "/*window.onscroll = scrolling;*/"
	                                + "} </script>"
	                );
	                vText.append("</head><body>"
	                                + "<div id=\"main\" class=\"contentdiv\">"
	                );
	            }
	        }
	        else
	        {
	            // The column layout flows the text into fixed width CSS columns and pages
	            // horizontally, so positions are measured from the left edge.
	            if (!vFontName.startsWith("Droid"))
	            {
	                if (!vFontName.equals(""))
	                    vText.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
	                else
	                {
	                    vText.append("@font-face {font-family: '" + "DejaVuSans" + "'; src: url('file:///android_asset/fonts/DejaVuSans.png');}");
	                    /* The body font uses this name */
	                    vFontName = "DejaVuSans";
	                }
	            }
	            // With aWidth 900, full screen gives 900 / 3 = 300px columns (integer division),
	            // otherwise 890.0px; Hebrew books set right to left direction. The leading, main
	            // and following divs each start a new column.
	            vText.append("body, table {" +
	                            "color: #" + vHexForeground + "; " +
	                            "background-color: #" + vHexBackground + "; " +
	                            "font: " + vFontSize + "px \"" + vFontName + "\"" + ", sans-serif; " +
	                            "-webkit-column-width: " +
	                            ((vFullScreen ? (aWidth) / 3 : aWidth - 10f)) + "px; " +
	                            "-webkit-column-gap: 10px; " +
	                            "-webkit-transition: -webkit-transform 250ms; " +
	                            ((normalizeName("IsHebrew").equals("1") ? "direction: rtl" : ""))
	                            + "; line-height: 1.4} " +
	                            "#leading, #main, #following {-webkit-column-break-after: always} "
	            );
	            vText.append("a:link {color: #" + vHexNumberForeground + "; text-decoration: none; font-weight: bold;} ");
	            vText.append("a:visited {color: #" + vHexNumberForeground + "} ");
	            vText.append(" a.verseselector {-webkit-touch-callout: none} ");
	            vText.append("span.searchterm {color: #" + vHexSearchForeground + "}");
	            vText.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #"
	                            + vHexLinkForeground + ";}"
	            );

	            // LinkMode 1 marks cross references with a dotted underline, 2 as coloured
	            // superscript, and any other value adds no link style.
	            switch (vCrossReferences)
	            {
	                case 1:
	                    vText.append(" span.link {text-decoration: none; border-bottom: 1px dotted #"
	                                + vHexLinkForeground + ";}"
	                    );
	                    break;
	                case 2:
	                    vText.append(" span.link {color: #"
	                                + vHexLinkForeground + "; vertical-align: super; font-size: 75%%}"
	                    );
	                    break;
	            }

	            vText.append("</style>");
	            vText.append("<script src='jquery.js'></script>");
	            vText.append("<script src='rangy-core.js'></script>");
	            vText.append("<script src='rangy-serializer.js'></script>");
	            vText.append("<script src='android.selection.js'></script>");

	            /* Used to track screen scrolling, and dynamic expansion */
	            vText.append("<script type=\"text/javascript\">"
	                            + "var mLastFollowing = ''; "
	                            + "var mLastLeading = ''; "
	                            + "/*var mNoRefresh = false;*/ "
	                            + "var mLastOffset = 0; "
	                            + "var mCurrentOffset = 0; "
	                            + "var mTimeoutHandle = null; "
	                            + "var mTouchMoved = false;"
	            );

	            // Same 100 ms scroll debounce as the vertical layout.
	            vText.append("function waitForScrollToStop(aEvent) {"
	                            + "if (mTimeoutHandle !== null) "
	                                + "{clearTimeout(mTimeoutHandle);} "
	                            + "mTimeoutHandle = setTimeout(findTopVerse, 100);"
	                            + "}"
	            );

	            // The top verse is the first verse link whose left edge is on screen; if that edge
	            // is more than 100px in, the previous link is taken because its verse started in
	            // the column before. Errors show an alert with the message.
	            vText.append("function findTopVerse() {"
	                            + "mTimeoutHandle = null; "
	                            + "window.onscroll = function(){}; "
	                            + "try {"
	                            + "var vTopElement = null; "
	                            + "var vLinkElements = document.getElementsByClassName('verseselector'); "
	                            + "for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {"
	                            + "if (vLinkElements[i].getBoundingClientRect().left >= 0) {"
	                            + "if (vLinkElements[i].getBoundingClientRect().left > 100) {"
	                            + "vTopElement = vLinkElements[i - 1]"
	                            + "} "
	                            + "else {vTopElement = vLinkElements[i]}"
	                            + "}"
	                            + "} "
	                            + "if (vTopElement != null) {"
	                            + "var vHref = vTopElement.getAttribute('href'); "
	                            + "window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);"
	                            + "} "
	                            + "else "
	                                + "{/*mNoRefresh = false; window.onscroll = scrolling;*/}"
	                            + "} catch (err) {alert(err.message);}"
	                            + "} /*END findTopVerse*/"
	            );

	            /* To ensure the screen is showing only the columns, a bit of javascript */
	            vText.append("function snapToColumn() {"
	                            + "try {"
	                            + "if (window.pageXOffset != mCurrentOffset) {"
	                            + "if (window.pageXOffset > mCurrentOffset - 8) {"
	                            + "while (mCurrentOffset < window.pageXOffset) {"
	                            + "mCurrentOffset += " + (vFullScreen ? (aWidth) / 2 - 3f : aWidth - 6f) + ";}"
	                            + "} "
	                            + "else {"
	                            + "while (mCurrentOffset - 8 > window.pageXOffset) {"
	                            + "mCurrentOffset -= " + (vFullScreen ? (aWidth) / 2 - 3f : aWidth - 6f) + ";}"
	                            + "} "
	                            + "window.scrollTo(mCurrentOffset, 0); "
	                            + "findTopVerse();"
	                            + "} "
	                            + "else {/*window.onscroll = scrolling;*/}"
	                            + "} catch (err) {alert(\"snap \" + err.message);}"
	                            + "} /*END snapToColumn*/"
	            );

	            /* Check for scrolling beyond the end of columns */
	            vText.append("function checkPrefetch() {"
	                            + "try {"
	                            + "if (true/*!mNoRefresh*/) {"
	                            + "var vMainOffset = document.getElementById('main').getBoundingClientRect().left; "
	                            + "var vFollowingDiv = document.getElementById('following'); "
	                            + "var vLeadingDiv = document.getElementById('leading'); "
	                            + "var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().left); "
	                            + "if ((vFollowingOffset <= 0 || window.innerWidth + document.body.scrollLeft >= document.body.offsetWidth) && window.pageXOffset >= mLastOffset) {"
	                            + "/*mNoRefresh = true;*/ "
	                            + "window.location='internal://prefetch?following&' + mLastFollowing;"
	                            + "} "
	                            + "else if ((vMainOffset > 100 || typeof vLeadingDiv == 'undefined') && window.pageXOffset <= mLastOffset) {"
	                            + "/*mNoRefresh = true;*/ "
	                            + "window.location='internal://prefetch?leading&' + mLastLeading;"
	                            + "} "
	                            + "mLastOffset = mCurrentOffset; "
	                            + "if (true/*!mNoRefresh*/) {"
	                            + "/*window.onscroll = scrolling;*/"
	                            + "}"
	                            + "}"
	                            + "} catch (err) {console.log(err);/*window.onscroll = scrolling; alert(\"check \" + err.message);*/}"
	                            + "} /*END checkPrefetch*/"
	            );

	            // Same verse number colouring helpers as the vertical layout.
	            vText.append("function selectVerse(aId) "
	                            + "{document.getElementById(aId).style.color = '#" + vHtmlSelectedForeground + "';} /*END selectVerse*/");

	            vText.append("function deselectVerse(aId) "
	                            + "{document.getElementById(aId).style.color = '#" + vHexNumberForeground + "';} /*END deselectVerrse*/"
	            );

	            // Steps the page one column width at a time, aWidth / 2 in full screen or aWidth
	            // otherwise, left until the element's left edge is at least 8, then right until it
	            // is at most 100. Each loop stops when the left edge stops changing, which happens
	            // at the document's ends; the start values 9 and 99 can never equal a first
	            // reading that enters its loop, so each loop runs at least once when needed.
	            vText.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {try {"
	                            + "var vElement = document.getElementById(\"verseselector:\" + aReference); "
	                            + "if (vElement == null) "
	                                + "{vElement = document.getElementById(aReference);} "
	                            + "if (vElement != null && typeof vElement != 'undefined') {"
	                            + "window.onscroll = function () {}; "
	                            + "var vElementLastLeft = 9; "
	                            + "while (vElement.getBoundingClientRect().left < 8 && vElement.getBoundingClientRect().left != vElementLastLeft) {"
	                            + "vElementLastLeft = vElement.getBoundingClientRect().left; "
	                            + "mCurrentOffset -= " + (vFullScreen ? (aWidth) / 2 : aWidth) + "; window.scrollTo(mCurrentOffset, 0);} "
	                            + "vElementLastLeft = 99; "
	                            + "while (vElement.getBoundingClientRect().left > 100 && vElement.getBoundingClientRect().left != vElementLastLeft) {"
	                            + "vElementLastLeft = vElement.getBoundingClientRect().left; "
	                            + "mCurrentOffset += " + (vFullScreen ? (aWidth) / 2 : aWidth) + "; window.scrollTo(mCurrentOffset, 0);} "
	                            + "/*snapToColumn();*/ "
	                            + "mCurrentOffset = window.pageXOffset; "
	                            + "/*window.onscroll = scrolling;*/"
	                            + "} "
	                            /* Highlight */
	                            + "if (aHighlight) "
	                                + "{highlightSelection(aReference);} "
	                            /* Tracking */
	                            + "if (!aStop) "
	                                + "{window.location='internal://topreference?' + aReference;}"
	                            + "} catch (err) {console.log(err.message);}"
	                            + "} /*END scrollToReference*/"
	            );

	            vText.append("function scrollToReference(aReference, aHighlight) {"
	                            + "scrollToReferenceSafely(aReference, aHighlight, false);"
	                            + "}"
	            );

	            // Highlighting only happens with the wrapper: the verse span gets the class
	            // 'selected', and 400 ms later the repeat call finds 'versespan selected' and
	            // switches it to 'deselected'.
	            if (aIncludeWrapper)
	            {
	                vText.append("function highlightSelection (aReference) {"
	                                + "var vElement = document.getElementById(aReference); "
	                                + "if (typeof vElement != 'undefined' && vElement != null) {"
	                                + "if (vElement.className == 'versespan') {"
	                                + "vElement.className += ' selected'; "
	                                + "setTimeout(function() {highlightSelection(aReference)}, 400);"
	                                + "} "
	                                + "else if (vElement.className == 'versespan selected') {"
	                                + "vElement.className = 'versespan deselected';"
	                                + "}"
	                                + "}"
	                                + "}"
	                );
	            }
	            else
	            {
	                vText.append("function highlightSelection (aReference) {}");
	            }

	            // The column layout uses the same touch and fling logic as navigation mode 2.
	            vText.append("function checkNoFling() "
	                            + "{if (mTimeoutHandle === null) "
	                                + "{findTopVerse();}}");

	            vText.append("function onTouchStart(aEvent) {" +
	                            "mScrolledAfterTouch = false; " +
	                            "if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) " +
	                            "{clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}" +
	                            "}");

	            vText.append("function onTouchEnd(aEvent) " +
	                            "{if (mTouchMoved) {" +
	                            "window.onscroll = waitForScrollToStop; " +
	                            "setTimeout(checkNoFling, 50);}}");

	            vText.append("function onTouchMove(aEvent) " +
	                            "{mTouchMoved = true;" +
	                            "}");

	            vText.append("addEventListener('touchstart', onTouchStart);");
	            vText.append("addEventListener('touchend', onTouchEnd);");
	            vText.append("addEventListener('touchmove', onTouchMove);");

	            vText.append("addEventListener('touchcancel', findTopVerse);");

	            // A passage with a verse number requests leading content as soon as the page
	            // loads.
	            if (aPassage.getVerse() > 0)
	            {
	                vText.append("window.onload=function () {"
	                            + "/*window.onscroll = scrolling; mNoRefresh = true;*/"
	                            + " window.location='internal://prefetch?leading';"
	                            + "}</script>");
	                vText.append("</head><body>"
	                                + "<div id=\"main\" class=\"contentdiv\">"
	                );
	            }
	            else
	            {
	                vText.append("window.onload=function () {"
	                                + "/*window.onscroll = scrolling;*/"
	                                + "}</script>");
	                vText.append("</head><body>"
	                                + "<div id=\"main\" class=\"contentdiv\">"
	                   );
	            }
	        }
	    }

	    /* Output the text to the page */
	    CommentaryReference vLoop;

	    // The names shift by one level: vCurrentBook holds the division and vCurrentGroup holds
	    // the book, matching getBookName's parameters.
	    int vCurrentBook = aPassage.getDivision();
	    int vCurrentGroup = aPassage.getBook();
	    int vCurrentChapter = aPassage.getChapter();
	    int vCurrentVerse = aPassage.getVerse();

	    // A copy is advanced so the heading can name the next position in its nextid attribute,
	    // which scrollToReferenceSafely reads in the vertical layout.
	    vLoop = (CommentaryReference)aPassage.copy();
	    vLoop.advance();

	    int vNextBook = vLoop.getDivision();
	    int vNextGroup = vLoop.getBook();
	    int vNextChapter = vLoop.getChapter();
	    int vNextVerse = vLoop.getVerse();

	    // Chapter headings need HTML, the ChapterHeadings setting and the wrapper, and only cover
	    // a positive chapter that isInRange accepts.
	    if (aHtml && vChapterHeadings && aIncludeWrapper)
	    {
	        if (aPassage.getChapter() > 0 && isInRange(aPassage))
	        {

	            if (vCurrentChapter != 0)
	            {
	                // Chapter 1 verse 1 also gets the book name as a larger bold title before the
	                // "Chapter N" heading.
	                if (vCurrentVerse == 1 && vCurrentChapter == 1)
	                    vText.append("<span style=\"font-weight: bold; font-size: 1.2em\">" + encodeText(getBookName(vCurrentBook, vCurrentGroup)) + "</span><br/>");
	                vText.append("<span id=\"heading-" + getBookId() + ":" + vCurrentBook + ":" + vCurrentGroup + ":" + vCurrentChapter + ":" + vCurrentVerse + "\" nextid=\"heading-" + getBookId() + ":" + vNextBook + ":" + vNextGroup + ":" + vNextChapter + ":" + vNextVerse + "\" style=\"font-weight: bold\">" + "Chapter " + vCurrentChapter + "</span>");
	            }
	            else
	                vText.append("<span id=\"heading-" + getBookId() + ":" + vCurrentBook + ":" + vCurrentGroup + ":" + vCurrentChapter + ":" + vCurrentVerse + "\" nextid=\"heading-" + getBookId() + ":" + vNextBook + ":" + vNextGroup + ":" + vNextChapter + ":" + vNextVerse + "\" style=\"font-weight: bold\"> " + encodeText(getBookName(vCurrentBook, vCurrentGroup)) + "</span>");
	        }
	    }

	    // For verse v, c2 takes every verse from 1 to v whose text is not '___', and the
	    // descending order with LIMIT 1 keeps the latest one, so a verse inside a longer entry
	    // shows the entry that covers it. If verse 5 and 4 are '___' and verse 3 has text, verse
	    // 3's row is shown. Verse 0 needs an exact match. The verse argument comes first because
	    // its placeholder comes first in the text.
	    Cursor vCursor = getDatabase().rawQuery("SELECT c1.VerseName, c1.VerseText FROM Content c1 INNER JOIN Content c2 ON c2.Division = c1.Division AND c2.Book = c1.Book AND c2.Chapter = c1.Chapter AND c2.Verse " + (vCurrentVerse == 0 ? "=" : "BETWEEN 1 AND") + " ? AND c2.VerseText <> '___' WHERE c1.Division = ? AND c1.Book = ? AND c1.Chapter = ? AND c1.Verse = c2.Verse ORDER BY c1.Division, c1.Book, c1.Chapter, c2.Verse DESC LIMIT 1", new String[] {"" + vCurrentVerse, "" + vCurrentBook, "" + vCurrentGroup, "" + vCurrentChapter});
	    if (vCursor != null)
	    {   
	        String vMarkup = "";
	        String vNoteMarkup = "";
	        // LIMIT 1 means at most one row is rendered.
	        while (vCursor.moveToNext() && !isAllowed(aToken))
	        {
	            String vName = vCursor.getString(0);
	            // vName is the row's display label, used later as the verse selector text.
	            String vVerse = vCursor.getString(1);

	            /* !!! means there is no commentary for this record */
	            if (vVerse.equals("!!!"))
	                vVerse = "No commentary for selected reference";

	            /* Turn angle brackets into braces for html output */
	            vVerse = vVerse.replace("<", (aHtml ? "{" : "")).replace(">", (aHtml ? "}" : ""));
	            /* Some very simple table formatting */
	            vVerse = vVerse.replace("===\'", (aHtml ? "<table border=\"0\">" : ""));
	            // The markers become table tags, e.g. "===1Name===2Meaning" becomes
	            // "<tr><th>Name</th><th>Meaning". Angle brackets were already turned into braces
	            // above, so these inserted tags are not caught by that step, and "{TableColumn}"
	            // has to be replaced before braces turn into bold tags.
	            vVerse = vVerse.replace("===\"", (aHtml ? "<table border=\"1\">" : ""));
	            vVerse = vVerse.replace("===1", (aHtml ? "<tr><th>" : ""));
	            vVerse = vVerse.replace("===2", (aHtml ? "</th><th>" : ""));
	            vVerse = vVerse.replace("===_", (aHtml ? "<tr><td>" : ""));
	            vVerse = vVerse.replace("===-", (aHtml ? "</td><td>" : ""));
	            vVerse = vVerse.replace("{TableColumn}", (aHtml ? "<td>" : ""));
	            vVerse = vVerse.replace("===.", (aHtml ? "</td></tr></table>" : ""));
	            /* We show selected ranges as bold text */
	            vVerse = vVerse.replace("{", (aHtml ? "<strong>" : ""));
	            vVerse = vVerse.replace("}", (aHtml ? "</strong>" : ""));

	            if (aHtml)
	            {
	                /* Add tagger for inter-entry links */
	                StringBuilder vVerseBuilder = new StringBuilder(vVerse);
	                // A link marker has the form [link:a,b,c,d,e,name] or [link:a,b,c,d,e,f,name];
	                // the first part loses its 6 character "[link:" prefix, and the "]" is outside
	                // vCrossRef.
	                int vStart = vVerseBuilder.indexOf("[link:");
	                while (vStart >= 0 && !isAllowed(aToken))
	                {
	                    int vEnd = vVerseBuilder.indexOf("]", vStart);
	                    String vCrossRef = vVerseBuilder.substring(vStart, vEnd);
	                    String[] vCrossRefParts = vCrossRef.split(",");
	                    // Markers with fewer than six parts are removed with no text left behind.
	                    if (vCrossRefParts.length > 5)
	                    {
	                        // With seven parts the alias is the sixth field and the name the
	                        // seventh, otherwise the fifth and sixth; "[link:X,1,2,3,4,Name]"
	                        // gives alias "4", name "Name" and the reference X:1:2:3:4:4.
	                        String vAliasRef = (vCrossRefParts.length > 6 ? vCrossRefParts[5] : vCrossRefParts[4]);
	                        String vCrossRefName = (vCrossRefParts.length > 6 ? vCrossRefParts[6] : vCrossRefParts[5]);

	                        if (aFormatLinks)
	                            vVerseBuilder = new StringBuilder((vVerseBuilder.substring(0, vStart)) +
	                                    "<span class=\"link\" onclick=\"window.location='internal://crossreference?"
	                                            + "' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&"
	                                            + encodeScriptAttribute(vCrossRefParts[0].substring(6) +
	                                            ":" + vCrossRefParts[1] +
	                                            ":" + vCrossRefParts[2] +
	                                            ":" + vCrossRefParts[3] +
	                                            ":" + vCrossRefParts[4] +
	                                            ":" + vAliasRef) +
	                                            "'\">" + vCrossRefName + "</span>" +
	                                            vVerseBuilder.substring(vEnd + 1));
	                        else
	                            vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vStart) + vCrossRefName + vVerseBuilder.substring(vEnd + 1));
	                    }
	                    else
	                        vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vStart) + vVerseBuilder.substring(vEnd + 1));
	                    // The builder was rebuilt with this marker replaced, so the search starts
	                    // over from the beginning and each pass removes one marker.
	                    vStart = vVerseBuilder.indexOf("[link:");
	                }

	                vVerse = vVerseBuilder.toString();
	                vVerseBuilder.setLength(0);
	                String vPrefix;
	                /* Emphasise the leading "phrase" in each verse */
	                if (vVerse.startsWith("<strong>"))
	                {
	                    // The split falls after "</strong>" (9 characters) plus one more
	                    // character: "<strong>Abc</strong> rest" has vEnd 11 and a split at 21, so
	                    // the prefix keeps the space and the body is "rest". Math.min keeps the
	                    // split within the text.
	                    int vEnd = vVerse.indexOf("</strong>");
	                    if (vEnd > 0)
	                    {
	                        int vSplit = Math.min(vEnd + 9 + 1, vVerse.length());
	                        vPrefix = vVerse.substring(0, vSplit);
	                        vVerse = vVerse.substring(vSplit);
	                    }
	                    else
	                    {
	                        vPrefix = "";
	                    }
	                }
	                else
	                {
	                    // Without a leading bold part, the phrase runs to the first ". ", else the
	                    // first "--", else the first ": ", and keeps the first character of that
	                    // separator: "Faith. The assurance" becomes "<strong>Faith.</strong>" and
	                    // " The assurance".
	                    int vEnd = vVerse.indexOf(". ");
	                    if (vEnd == -1)
	                        vEnd = vVerse.indexOf("--");
	                    if (vEnd == -1)
	                        vEnd = vVerse.indexOf(": ");
	                    if (vEnd != -1)
	                    {
	                        vPrefix = "<strong>" + vVerse.substring(0, vEnd + 1) + "</strong>";
	                        vVerse = vVerse.substring(vEnd + 1);
	                    }
	                    else
	                    {
	                        vPrefix = "";
	                    }
	                }

	                // Within the wrapper each entry starts with a non-breaking space in paragraph
	                // mode or a line break otherwise.
	                if (aIncludeWrapper)
	                {
	                    if (vParagraphMode)
	                        vText.append("&nbsp;");
	                    else
	                        vText.append("<br/>");
	                }

	                // A colour value below 0.5 in HSV means a dark background, which gets the
	                // white icon images; each icon's click sends the full passage reference.
	                if (vAttachments)
	                {
	                    float[] vHSV = new float[3];
	                    Color.colorToHSV(vBackGround, vHSV);

	                    if (PersonalDataStore.getInstance().getBookmarksByReference(aPassage).length > 0)
	                    {
	                        if (vHSV[2] < 0.5f)
	                            vMarkup = "<img src=\"bookmark_white.png\" style=\"height: "
	                                    + vFontSize + "px; padding: 0 6px;\""
	                                    + " onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":"
	                                    + aPassage.getDivision() + ":" + aPassage.getBook() + ":"
	                                    + aPassage.getChapter() + ":" + aPassage.getVerse() + "'\"/>"
	                            ;
	                        else
	                            vMarkup = "<img src=\"bookmark.png\" style=\"height: "
	                                    + vFontSize + "px; padding: 0 6px;\""
	                                    + " onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":"
	                                    + aPassage.getDivision() + ":" + aPassage.getBook() + ":"
	                                    + aPassage.getChapter() + ":" + aPassage.getVerse() + "'\"/>"
	                            ;
	                    }
	                    else
	                        vMarkup = "";

	                    if (PersonalDataStore.getInstance().getMarginNotesByReference(aPassage).length > 0)
	                    {
	                        if (vHSV[2] < 0.5f)
	                            vNoteMarkup = "<img src=\"note_white.png\" style=\"height: "
	                                    + vFontSize + "px; padding: 0 6px;\""
	                                    + " onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":"
	                                    + aPassage.getDivision() + ":" + aPassage.getBook() + ":"
	                                    + aPassage.getChapter() + ":" + aPassage.getVerse() + "'\"/>"
	                            ;
	                        else
	                            vNoteMarkup = "<img src=\"note.png\" style=\"height: "
	                                    + vFontSize + "px; padding: 0 6px;\""
	                                    + " onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":"
	                                    + aPassage.getDivision() + ":" + aPassage.getBook() + ":"
	                                    + aPassage.getChapter() + ":" + aPassage.getVerse() + "'\"/>"
	                            ;
	                    }
	                    else
	                        vNoteMarkup = "";
	                }

	                // These stay null unless highlights and underlines are shown, and every read
	                // below is guarded by that same flag. The arrays are keyed by word: key 0 is
	                // read for the whole verse and for the first prefix word, body words use 1 and
	                // up, and later prefix words use -1, -2 and so on.
	                SparseArray<Highlight> vHighlights = null;
	                SparseArray<Underline> vUnderlines = null;
	                Category vCurrentCategory = null;

	                if (vHighlightsUnderlines)
	                {
	                    vHighlights = PersonalDataStore.getInstance().getHighlights(aPassage);
	                    vUnderlines = PersonalDataStore.getInstance().getUnderlines(aPassage);
	                    vCurrentCategory = PersonalDataStore.getInstance().getCategoryForReference(aPassage);
	                }

	                String vColourPrefix = "";
	                String vColourSuffix = "";

	                // With LinkMode 0 the body is not split into words, so neither per word
	                // decoration, search term tags nor the whole verse colour is applied.
	                if (vCrossReferences != 0)
	                {
	                    ArrayList<String> vWords = new ArrayList<String>();
	                    // Splitting on spaces also splits the inside of HTML tags such as "<span
	                    // class=...", which is why vInMarkup follows tag fragments below.
	                    vWords.addAll(Arrays.asList(vVerse.split(" ")));

	                    if (vHighlightsUnderlines)
	                    {
	                        /* The verse as a whole could have a category or highlight colour */
	                        if (vCurrentCategory != null)
	                        {
	                            // A category colour wraps the verse; a highlight at key 0 replaces
	                            // the whole prefix and suffix rather than nesting inside them, and
	                            // an underline at key 0 is then nested inside whatever is left.
	                            vColourPrefix = vColourPrefix + "<span style=\"background-color: #" +
	                                    String.format("%06x", vCurrentCategory.getColour()) + "\">";
	                            vColourSuffix = "</span>" + vColourSuffix;
	                        }
	                        Highlight vColorRef = vHighlights.get(0);
	                        if (vColorRef != null)
	                        {
	                            vColourPrefix = "<span style=\"background-color: #" +
	                                    String.format("%06x", vColorRef.getVerse()) + "\">";
	                            vColourSuffix = "</span>";
	                        }
	                        Underline vUnderlineRef = vUnderlines.get(0);
	                        if (vUnderlineRef != null)
	                        {
	                            vColourPrefix = vColourPrefix + "<span style=\"text-decoration: none; " +
	                                    "border-bottom: 2px solid #" +
	                                    String.format("%06x", vUnderlineRef.getVerse()) + "\">";
	                            vColourSuffix += "</span>";
	                        }
	                    }

	                    int vIndex = 0;
	                    String vHighlightColour;
	                    String vHighlightColourSuffix;
	                    String vVerseWord;
	                    String vVerseWordFiltered;
	                    boolean vInMarkup = false;
	                    String vTagStart;
	                    String vTagEnd;
	                    switch (vCrossReferences)
	                    {
	                        // Mode 1 applies highlights and underlines to plain words but leaves
	                        // search terms unmarked.
	                        case 1:
	                        /* Highlights and underlines only */
	                            while (vIndex < vWords.size() && !isAllowed(aToken))
	                            {
	                                /* Get attributes for word */
	                                vHighlightColour = "";
	                                vHighlightColourSuffix = "";
	                                if (!vInMarkup)
	                                {
	                                    // A word ending in "<span" or "<table" starts a tag split
	                                    // by spaces; the fragments after it are left alone until
	                                    // one holds the closing tag.
	                                    if (vWords.get(vIndex).endsWith("<span") || vWords.get(vIndex).endsWith("<table"))
	                                        vInMarkup = true;
	                                }
	                                if (!vInMarkup)
	                                {
	                                    if (vHighlightsUnderlines)
	                                    {
	                                        // Word index 2 (the third word) looks up key 3,
	                                        // because key 0 belongs to the whole verse.
	                                        Highlight vRef = vHighlights.get(vIndex + 1);
	                                        if (vRef != null)
	                                        {
	                                            // Colours are drawn at 60% opacity from the red,
	                                            // green and blue parts of the stored value.
	                                            vHighlightColour = "<span style=\"background-color: rgba(" +
	                                                    Color.red(vRef.getVerse()) + "," +
	                                                    Color.green(vRef.getVerse()) + "," + Color.blue(vRef.getVerse()) +
	                                                    ",0.6);\">";
	                                            vHighlightColourSuffix = "</span>";
	                                        }
	                                        Underline vUndlCandidate = vUnderlines.get(vIndex + 1);
	                                        if (vUndlCandidate != null)
	                                        {
	                                            // The underline span goes inside the highlight span,
	                                            // so the suffix closes the underline first.
	                                            vHighlightColour += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" +
	                                                    Color.red(vUndlCandidate.getVerse()) + "," +
	                                                    Color.green(vUndlCandidate.getVerse()) + "," +
	                                                    Color.blue(vUndlCandidate.getVerse()) + ",0.6);\">"
	                                            ;
	                                            vHighlightColourSuffix = "</span>" + vHighlightColourSuffix;
	                                        }
	                                    }

	                                    vVerseWord = vWords.get(vIndex).trim();
	                                    /* Make consistent case for search if exact case not in use */
	                                    if (!vCaseSensitive)
	                                        vVerseWord = vVerseWord.toUpperCase(Locale.ENGLISH);
	                                    /* Absolute version of the word we are testing against highlighted search term, stripped of punctuation */
	                                    vVerseWordFiltered = vVerseWord.replaceAll("[\\W]", "");
	                                    // The highlight is applied to the raw word, punctuation
	                                    // included.
	                                    if (vHighlightColour.length() > 0)
	                                        vWords.set(vIndex, vHighlightColour + vWords.get(vIndex) + vHighlightColourSuffix);
	                                    /* The search term tag is built but not applied in this mode */
	                                    if (aSearchTerm != null && (aSearchTerm.equals(vVerseWordFiltered) || aSearchTerm.startsWith(vVerseWordFiltered + " ") || aSearchTerm.indexOf(" " + vVerseWordFiltered + " ") >= 0 || aSearchTerm.endsWith(" " + vVerseWordFiltered)))
	                                    {
	                                        vTagStart = "<span class=\"searchterm\">" + vHighlightColour;
	                                        vTagEnd = vHighlightColourSuffix + "</span>";
	                                    }
	                                    /* Words carrying markup are rebuilt unchanged */
	                                    if (vWords.get(vIndex).startsWith("<"))
	                                    {
	                                        int vEnd1 = vWords.get(vIndex).indexOf(">");
	                                        int vEnd2 = vWords.get(vIndex).indexOf("<", vEnd1);
	                                        if (vEnd2 == -1)
	                                            vEnd2 = vWords.get(vIndex).length();
	                                        String vResidual = vWords.get(vIndex).substring(0, vEnd1 + 1);
	                                        vResidual += vWords.get(vIndex).substring(vEnd1 + 1, vEnd2);
	                                        vResidual += (vEnd2 < vWords.get(vIndex).length() ? vWords.get(vIndex).substring(vEnd2) : "");
	                                        vWords.set(vIndex, vResidual);
	                                    }
	                                    else if (vWords.get(vIndex).endsWith(">"))
	                                    {
	                                        int vEnd1 = vWords.get(vIndex).indexOf("<");
	                                        String vResidual = vWords.get(vIndex).substring(vEnd1);
	                                        vResidual = vWords.get(vIndex).substring(0, vEnd1) + vResidual;
	                                        vWords.set(vIndex, vResidual);
	                                    }
	                                }
	                                // Markup mode ends on the fragment that holds a closing span
	                                // or table tag, unless that fragment also starts a new tag.
	                                if (vInMarkup && ((vWords.get(vIndex).indexOf("</span>") != -1 && !vWords.get(vIndex).endsWith("<span"))
	                                        || (vWords.get(vIndex).indexOf("</table>") != -1 && !vWords.get(vIndex).endsWith("<table"))))
	                                    vInMarkup = false;
	                                vIndex++;
	                            }
	                            break;
	                        // Mode 2 adds search term tags around any highlight, and decorates
	                        // only words that neither start with "<" nor end with ">".
	                        case 2:
	                        /* Highlights, underlines and search terms */
	                            while (vIndex < vWords.size() && !isAllowed(aToken))
	                            {
	                                /* Get attributes for word */
	                                vHighlightColour = "";
	                                vHighlightColourSuffix = "";
	                                if (!vInMarkup)
	                                {
	                                    if (vWords.get(vIndex).endsWith("<span") || vWords.get(vIndex).endsWith("<table"))
	                                        vInMarkup = true;
	                                }
	                                if (!vInMarkup)
	                                {
	                                    if (vHighlightsUnderlines)
	                                    {
	                                        Highlight vRef = vHighlights.get(vIndex + 1);
	                                        if (vRef != null)
	                                        {
	                                            vHighlightColour = "<span style=\"background-color: rgba(" +
	                                                    Color.red(vRef.getVerse()) + "," +
	                                                    Color.green(vRef.getVerse()) + "," + Color.blue(vRef.getVerse()) +
	                                                    ",0.6);\">";
	                                            vHighlightColourSuffix = "</span>";
	                                        }
	                                        Underline vUndlCandidate = vUnderlines.get(vIndex + 1);
	                                        if (vUndlCandidate != null)
	                                        {
	                                            vHighlightColour += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" +
	                                                    Color.red(vUndlCandidate.getVerse()) + "," +
	                                                    Color.green(vUndlCandidate.getVerse()) + "," +
	                                                    Color.blue(vUndlCandidate.getVerse()) + ",0.6);\">"
	                                            ;
	                                            vHighlightColourSuffix = "</span>" + vHighlightColourSuffix;
	                                        }
	                                    }

	                                    vVerseWord = vWords.get(vIndex).trim();
	                                    /* Make consistent case for search if exact case not in use */
	                                    if (!vCaseSensitive)
	                                        vVerseWord = vVerseWord.toUpperCase(Locale.ENGLISH);
	                                    /* Absolute version of the word we are testing against highlighted search term, stripped of punctuation */
	                                    vVerseWordFiltered = vVerseWord.replaceAll("[\\W]", "");
	                                    /* Tag the highlighted section, if the term is there (with punctuation removed) */
	                                    if (aSearchTerm != null && (aSearchTerm.equals(vVerseWordFiltered) || aSearchTerm.startsWith(vVerseWordFiltered + " ") || aSearchTerm.indexOf(" " + vVerseWordFiltered + " ") >= 0 || aSearchTerm.endsWith(" " + vVerseWordFiltered)))
	                                    {
	                                        vHighlightColour = "<span class=\"searchterm\">" + vHighlightColour;
	                                        vHighlightColourSuffix = vHighlightColourSuffix + "</span>";
	                                    }
	                                    /* Words carrying markup are rebuilt unchanged */
	                                    if (vWords.get(vIndex).startsWith("<"))
	                                    {
	                                        int vEnd1 = vWords.get(vIndex).indexOf(">");
	                                        int vEnd2 = vWords.get(vIndex).indexOf("<", vEnd1);
	                                        if (vEnd2 == -1)
	                                            vEnd2 = vWords.get(vIndex).length();
	                                        String vResidual = vWords.get(vIndex).substring(0, vEnd1 + 1);
	                                        vResidual += vWords.get(vIndex).substring(vEnd1 + 1, vEnd2);
	                                        vResidual += (vEnd2 < vWords.get(vIndex).length() ? vWords.get(vIndex).substring(vEnd2) : "");
	                                        vWords.set(vIndex, vResidual);
	                                    }
	                                    else if (vWords.get(vIndex).endsWith(">"))
	                                    {
	                                        int vEnd1 = vWords.get(vIndex).indexOf("<");
	                                        String vResidual = vWords.get(vIndex).substring(vEnd1);
	                                        vResidual = vWords.get(vIndex).substring(0, vEnd1) + vResidual;
	                                        vWords.set(vIndex, vResidual);
	                                    }
	                                    else
	                                    {
	                                        // Only plain words get wrapped, so tags inside a word
	                                        // are never split by inserted spans.
	                                        vWords.set(vIndex, vHighlightColour + vWords.get(vIndex) + vHighlightColourSuffix);
	                                    }
	                                }
	                                if (vInMarkup && ((vWords.get(vIndex).indexOf("</span>") != -1 && !vWords.get(vIndex).endsWith("<span"))
	                                        || (vWords.get(vIndex).indexOf("</table>") != -1 && !vWords.get(vIndex).endsWith("<table"))))
	                                    vInMarkup = false;
	                                vIndex++;
	                            }
	                            break;
	                    }
	                    // The words are rejoined with single spaces, leaving one trailing space.
	                    StringBuilder vWordBuilder = new StringBuilder();
	                    for (String vWord : vWords)
	                    {
	                        vWordBuilder.append(vWord);
	                        vWordBuilder.append(" ");
	                    }
	                    vVerse = vWordBuilder.toString();
	                }

	                /* Highlight and underline the words of the leading phrase */
	                if (vHighlightsUnderlines)
	                {
	                    StringBuilder vBuilder = new StringBuilder();
	                    // The prefix loses its strong tags and is split into words that take keys
	                    // 0, -1, -2 and so on, then is wrapped in strong again.
	                    String[] vPrefixWords = vPrefix.replace("<strong>", "")
	                                                    .replace("</strong>", "").trim()
	                                                    .split("[ ]");
	                    for (int vIndex = 0; vIndex < vPrefixWords.length; vIndex++)
	                    {
	                        String vHighlightColour = "";
	                        String vHighlightColourSuffix = "";
	                        Highlight vRef = vHighlights.get(-1 * vIndex);
	                        if (vRef != null)
	                        {
	                            vHighlightColour = "<span style=\"background-color: rgba(" +
	                                    Color.red(vRef.getVerse()) + "," +
	                                    Color.green(vRef.getVerse()) + "," + Color.blue(vRef.getVerse()) +
	                                    ",0.6);\">";
	                            vHighlightColourSuffix = "</span>";
	                        }
	                        Underline vUndlCandidate = vUnderlines.get(-1 * vIndex);
	                        if (vUndlCandidate != null)
	                        {
	                            vHighlightColour += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" +
	                                        Color.red(vUndlCandidate.getVerse()) + "," +
	                                        Color.green(vUndlCandidate.getVerse()) + "," +
	                                        Color.blue(vUndlCandidate.getVerse()) + ",0.6);\">";
	                            vHighlightColourSuffix = "</span>" + vHighlightColourSuffix;
	                        }
	                        vBuilder.append(vHighlightColour);
	                        vBuilder.append(vPrefixWords[vIndex]);
	                        vBuilder.append(vHighlightColourSuffix);
	                        vBuilder.append(" ");
	                    }
	                    vPrefix = "<strong>" + vBuilder.toString() + "</strong>";

	                    // Either way the leading phrase is put back in front of the body.
	                    vVerse = vPrefix + vVerse;
	                }
	                else
	                    vVerse = vPrefix + vVerse;

	                /* Add dynamic images */
	                String vLibs = Utils.getLibraryDirectory();
	                String vPath = vLibs + File.separator + getBookId();
	                // vStart is reused from the link pass. Image files live in the library
	                // directory under a folder named after this book's id.
	                vStart = vVerse.indexOf("[img:");
	                while (vStart >= 0)
	                {
	                    int vEnd = vVerse.indexOf("]", vStart);

	                    // The first candidate drops 5 characters before the "]": for
	                    // "[img:abcdefgh]" at position 0, vEnd is 13 and the name is "abc". When
	                    // that file is missing, the full name with a leading dot, ".abcdefgh", is
	                    // used instead.
	                    String vFileName = vPath + File.separator + vVerse.substring(vStart + 5, vEnd - 5);

	                    if (!new File(vFileName).exists())
	                        vFileName = vPath + File.separator + "." + vVerse.substring(vStart + 5, vEnd);

	                    vVerse = vVerse.substring(0, vStart) +
	                            "<center>" +
	                            "<img" +
	                            " src=\"file://" + TextUtils.htmlEncode(vFileName) + "\"/" +
	                            " style=\"max-width: 80%%; max-height: 80%%; -webkit-column-break-inside: avoid\"" +
	                            " onclick=\"window.location='internal://imageview?" + encodeScriptAttribute(vFileName) + "'\">" +
	                            "</center><br/>" +
	                            vVerse.substring(vEnd + 1);
	                    vStart = vVerse.indexOf("[img:");
	                }

	                /* Show summaries */
	                if (aHeader && aPassage.getVerse() > 0 && !isAllowed(aToken))
	                {
	                    CommentaryReference vSummary = (CommentaryReference)aPassage;
	                    vSummary = vSummary.duplicate();
	                    vSummary.setChapter(0);
	                    vSummary.setVerse(0);
	                    boolean vBookSummary = isInRange(vSummary);
	                    vSummary.setChapter(aPassage.getChapter());
	                    boolean vChapterSummary = isInRange(vSummary);
	                    if (vBookSummary)
	                        vText.append("<span class=\"link\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vSummary.getDivision() + ":" + vSummary.getBook() + "'\">Book Summary</span>" + (vChapterSummary ? "&nbsp;&nbsp;" : "<p/>"));
	                    if (vChapterSummary)
	                        vText.append("<span class=\"link\" onclick=\"window.location='internal://chaptersummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vSummary.getDivision() + ":" + vSummary.getBook() + ":" + vSummary.getChapter() + "'\">Chapter Summary</span></p>");
	                }

	                // The span's id is the bare reference, which highlightSelection and
	                // scrollToReferenceSafely look up.
	                String vVerseSpan = "<span class=\"versespan\" id=\"" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":"
	                        + aPassage.getChapter() + ":" + aPassage.getVerse() + "\">" + vColourPrefix + vVerse + vColourSuffix + "</span>";

	                /* Verse anchor, attachments and verse number link */
	                if (!isAllowed(aToken))
	                {
	                    // Each entry gets a named anchor, its bookmark and note icons, then a
	                    // verse selector link whose id starts with "verseselector:" and whose href
	                    // query findTopVerse reports.
	                    vText.append("<a name=\"" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":"
	                            + aPassage.getChapter() + ":" + aPassage.getVerse() + "\"/>");
	                    vText.append(vMarkup);
	                    vText.append(vNoteMarkup);
	                    vText.append("<a id=\"verseselector:" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":"
	                            + aPassage.getChapter() + ":" + aPassage.getVerse()
	                            + "\" class=\"verseselector\" href=\"internal://verseclick?" + getBookId() + ":" + aPassage.getDivision() + ":"
	                            + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + aPassage.getVerse() + "\">");
	                    // The link text is the row's VerseName, HTML encoded; verse 0 shows no
	                    // label.
	                    vText.append(aPassage.getVerse() > 0 ? encodeText(vName) : "");
	                    vText.append(" </a>");
	                }
	                vText.append(vVerseSpan);
	            }
	            else
	                vText.append(vVerse);

	            // Each rendered entry ends with a paragraph break.
	            if (aHtml)
	                vText.append("<p/>");
	        }

	        vCursor.close();
	    }

	    // The closing tags are added only for a full HTML page.
	    if (aHtml && aHeader)
	        vText.append("</div></body></html>");

	    /* Convert legacy line break markers after the body tag */
	    int vStart = vText.indexOf("<body");
	    // Line break markers are replaced only from the body onward, because the script in the
	    // head uses || as an operator; "||" is handled before "|" so a double marker gives one
	    // break, not two.
	    if (vStart == -1)
	        vStart = 0;
	    vText = new StringBuilder(vText.substring(0, vStart) +
	            (vText.substring(vStart).replaceAll("\\|\\|", (aHtml ? "<br/>" : ""))
	                    .replaceAll("\\|", (aHtml ? "<br/>" : ""))
	                    .replaceAll("\n", (aHtml ? "<br/>" : ""))
	    ));

	    /* Fix up where a chapter or verse is 0 */
	    if (getCurrentPassage().getChapter() == 0)
	        getCurrentPassage().setChapter(1);
	    // The shared current passage never keeps a zero chapter or verse after rendering; the line
	    // above does the same for the chapter.
	    if (getCurrentPassage().getVerse() == 0)
	        getCurrentPassage().setVerse(1);

	    // The page is dropped if isAllowed(aToken) has become true, and only otherwise is the
	    // token removed.
	    String vResult = vText.toString();
	    if (isAllowed(aToken))
	        vResult = null;
	    else
	        removeFilter(aToken);
	    return vResult;
	}

	@Override
	public String lookupVerse(String aText, int aIndex)
	{
	    // Verse lookup by text always returns an empty string.
	    return "";
	}

	/* Encodes plain text for use in html content */
	private static String encodeText(String aValue)
	{
	    // A null name passes through as null instead of being encoded.
	    return (aValue == null ? null : TextUtils.htmlEncode(aValue));
	}

	/* Encodes a value for a single quoted script string inside a double quoted html attribute */
	private static String encodeScriptAttribute(String aValue)
	{
	    // Backslashes are escaped before quotes so the added escapes are not doubled; HTML
	    // encoding then keeps quotes from ending the onclick attribute. "a'b" becomes a\'b, and
	    // the browser decodes the entity back before the script runs.
	    return TextUtils.htmlEncode(aValue.replace("\\", "\\\\").replace("'", "\\'"));
	}

	/**
	 * A verse counts as present when its row exists and its text is not empty. With aTryParent an
	 * empty verse is checked again at each earlier verse of the chapter down to 1: if verse 4 and
	 * 3 are empty and 2 has text, the result is true. A missing row gives false with no fallback,
	 * and any exception also gives false.
	 */
	public boolean hasVerse(Passage aPassage, boolean aTryParent)
	{
	    boolean vResult = false;

	    ensureOpen();

	    try
	    {
	        if (isDatabaseOpen())
	        {
	            Cursor vCursor = getDatabase().rawQuery("SELECT VerseText FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?", new String[] {"" + aPassage.getDivision(), "" + aPassage.getBook(), "" + aPassage.getChapter(), "" + aPassage.getVerse()});
	            if (vCursor != null)
	            {
	                if (vCursor.moveToFirst())
	                {
	                    String vText = vCursor.getString(0);
	                    if (!vText.equals(""))
	                        vResult = true;
	                    else if (aTryParent)
	                    {
	                        /* Try earlier verses if this one has no text */
	                        int vVerse = aPassage.getVerse();
	                        Passage vEarlier = aPassage.copy();
	                        while (!vResult && --vVerse > 0)
	                        {
	                            vEarlier.setVerse(vVerse);
	                            // The recursive call passes false, so each earlier verse is
	                            // checked only once.
	                            vResult = hasVerse(vEarlier, false);
	                        }
	                    }
	                }
	                vCursor.close();
	            }
	        }
	    }
	    catch (Exception e)
	    {
	    }

	    return vResult;
	}

	@Override
	public String[] getBookNamesInSection(int aSection)
	{
	    ArrayList<String> vResult = new ArrayList<String>();
	    // A section's books come from SectionBooks joined to BookNames, returned as full names in
	    // the order SQLite gives them.
	    Cursor vCursor = getDatabase().rawQuery("SELECT bn.Name FROM BookNames bn INNER JOIN SectionBooks sb ON sb.Division = bn.Division AND sb.Book = bn.Book WHERE Section = ?", new String[]{"" + aSection});
	    if (vCursor != null)
	    {
	        while (vCursor.moveToNext())
	            vResult.add(vCursor.getString(0));
	        vCursor.close();
	    }
	    return vResult.toArray(new String[] { });
	}

	/**
	 * Mirrors findPrevious: c is any later verse of the current chapter whose text is not empty,
	 * '___' or '!!!', and c2 is every row at or after it in ID order. Grouping to aLevel and
	 * taking the lowest ID gives the next position at that level. If no later verse of the chapter
	 * qualifies, such as at the chapter's last verse, the result is null.
	 */
	@Override
	public Passage findNext(Passage aVerse, int aLevel)
	{
	    /* Get the verse id of the current verse */
	    Cursor vCursor = getDatabase().rawQuery("select c2.Division, c2.Book, c2.Chapter, c2.Verse from Content c inner join Content c2 on c2.ID >= c.ID WHERE c.VerseText <> '___' AND c.VerseText <> '!!!' AND c.VerseText <> '' AND c.Division = ? and c.Book = ? and c.Chapter = ? and c.Verse > ? GROUP BY c2.Division" + (aLevel > 1 ? ", c2.Book" : "") + (aLevel > 2 ? ", c2.Chapter" : "") + (aLevel > 3 ? ", c2.Verse" : "") + " order by c2.ID limit 1", new String[] {"" + aVerse.getDivision(), "" + aVerse.getBook(), "" + aVerse.getChapter(), "" + aVerse.getVerse()});
	    Passage vNextVerse = null;
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	        {
	            // Levels below aLevel are reset to 1, as in findPrevious.
	            vNextVerse = aVerse.copy();
	            vNextVerse.setDivision(vCursor.getInt(0));
	            if (aLevel > 1)
	            {
	                vNextVerse.setBook(vCursor.getInt(1));
	                if (aLevel > 2)
	                {
	                    vNextVerse.setChapter(vCursor.getInt(2));
	                    if (aLevel > 3)
	                        vNextVerse.setVerse(vCursor.getInt(3));
	                    else
	                        vNextVerse.setVerse(1);
	                }
	                else
	                {
	                    vNextVerse.setChapter(1);
	                    vNextVerse.setVerse(1);
	                }
	            }
	            else
	            {
	                vNextVerse.setBook(1);
	                vNextVerse.setChapter(1);
	                vNextVerse.setVerse(1);
	            }
	        }

	        vCursor.close();
	    }

	    return vNextVerse;
	}

	@Override
	public String getDivisionName(int aId)
	{
	    String vResult = null;
	    // A division with no row gives null.
	    Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM DivisionNames WHERE Division = ?", new String[]{"" + aId});
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	            vResult = vCursor.getString(0);
	        vCursor.close();
	    }
	    return vResult;
	}

	@Override
	public String getBookShortName(int aDivision, int aBook)
	{
	    String vResult = null;
	    // The short name is null when the book has no row.
	    Cursor vCursor = getDatabase().rawQuery("SELECT ShortName FROM BookNames WHERE Division = ? AND Book = ?", new String[]{"" + aDivision, "" + aBook});
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	            vResult = vCursor.getString(0);
	        vCursor.close();
	    }
	    return vResult;
	}

	@Override
	public boolean isInRange(Passage aPassage)
	{
	    // Range checks fall back to earlier verses, so a verse inside a longer entry counts as in
	    // range.
	    return hasVerse(aPassage, true);
	}

	@Override
	public int getBookCount(int aId)
	{
	    int vResult = 0;
	    // The highest book number stands in for the count, which holds only when books are
	    // numbered from 1 without gaps.
	    Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Book) FROM Content WHERE Division = ?", new String[]{"" + aId});
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	            vResult = vCursor.getInt(0);
	        vCursor.close();
	    }

	    return vResult;
	}

	@Override
	public int getChapterCount(int aDivision, int aBook)
	{
	    int vResult = 0;
	    // The chapter count is likewise the highest chapter number present.
	    Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Chapter) FROM Content WHERE Division = ? AND Book = ?", new String[]{"" + aDivision, "" + aBook});
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	            vResult = vCursor.getInt(0);
	        vCursor.close();
	    }

	    return vResult;
	}

	/**
	 * The passage must be a CommentaryReference. Chapter 0 gives "Name Book Summary", verse 0
	 * gives "Name Chapter Summary", and otherwise "Name 3:16"; the name is the book's short name.
	 * A passage not in range gives the book's short title and a fixed message.
	 */
	@Override
	public String formatReference(Passage aPassage)
	{
	    /* Check if we have this verse */
	    String vText;
	    if (isInRange(aPassage))
	    {
	        int vBook = ((CommentaryReference)aPassage).getDivision();
	        int vGroup = ((CommentaryReference)aPassage).getBook();
	        int vChapter = ((CommentaryReference)aPassage).getChapter();
	        int vVerse = ((CommentaryReference)aPassage).getVerse();

	        String vName = getBookShortName(vBook, vGroup);
	        vText = (vChapter == 0 ? vName + " Book Summary" : (vVerse == 0 ? vName + " Chapter Summary" : vName + " " + vChapter + ":" + vVerse));
	    }
	    else
	    {
	        /* Default label */
	        String vLabel = getBookInfo().getShortTitle();
	        vText = vLabel + " No passage for selected reference";
	    }
	    
		return vText;
	}

	/**
	 * Turns a passage into this book's numbering through the Mapping table, where a zero Book,
	 * Chapter or Verse in a row matches any value. Rows are sorted by their base columns, highest
	 * first, and the first row wins; any zero in it is filled from the input. A row (2, 0, 0, 0)
	 * mapped to (3, 0, 0, 0) turns 2:5:7:9 into 3:5:7:9. With no row the input is copied as it is,
	 * and any exception returns the copy as far as it was filled.
	 */
	@Override
	public Passage resolvePassage(Passage aPassage)
	{
	    /* Apply any mappings to go from a base book to this book */
	    ensureOpen();
	    // Starting from a copy of the current passage keeps its book id and type while leaving the
	    // shared passage unchanged.
	    CommentaryReference vCopy = (CommentaryReference) getCurrentPassage().copy();
	    try
	    {
	        Cursor vCursor = getDatabase().rawQuery("SELECT BaseDivision, BaseBook, BaseChapter, BaseVerse FROM Mapping WHERE Division = ? AND Book IN (0, ?) AND Chapter IN (0, ?) AND Verse IN (0, ?) ORDER BY BaseDivision DESC, BaseBook DESC, BaseVerse DESC", new String[] {"" + aPassage.getDivision(), "" + aPassage.getBook(), "" + aPassage.getChapter(), "" + aPassage.getVerse()});
	        if (vCursor != null)
	        {
	            if (vCursor.moveToFirst())
	            {
	                vCopy.setDivision(vCursor.getInt(0));
	                vCopy.setBook(vCursor.getInt(1));
	                vCopy.setChapter(vCursor.getInt(2));
	                vCopy.setVerse(vCursor.getInt(3));

	                if (vCopy.getBook() == 0)
	                    vCopy.setBook(aPassage.getBook());
	                if (vCopy.getChapter() == 0)
	                    vCopy.setChapter(aPassage.getChapter());
	                if (vCopy.getVerse() == 0)
	                    vCopy.setVerse(aPassage.getVerse());
	            }
	            else
	            {
	                vCopy.setDivision(aPassage.getDivision());
	                vCopy.setBook(aPassage.getBook());
	                vCopy.setChapter(aPassage.getChapter());
	                vCopy.setVerse(aPassage.getVerse());
	            }
	            vCursor.close();
	        }
	        else
	        {
	            vCopy.setDivision(aPassage.getDivision());
	            vCopy.setBook(aPassage.getBook());
	            vCopy.setChapter(aPassage.getChapter());
	            vCopy.setVerse(aPassage.getVerse());
	        }
	    }
	    catch (Exception e) {}
	    return vCopy;
	}

	/* Looks up a property value in the Definition table */
	@Override
	public String normalizeName(String aName)
	{
	    String vResult = null;

	    // Definition holds property and value pairs; a missing property gives null.
	    Cursor vCursor = getDatabase().rawQuery("SELECT Value FROM Definition WHERE Property = ?", new String[]{aName});
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	            vResult = vCursor.getString(0);
	        vCursor.close();
	    }

	    return vResult;
	}

	/**
	 * The reverse of resolvePassage: Mapping rows are matched on their base columns, with zeros
	 * matching any value, and the first row by descending Division, Book and Verse gives this
	 * book's position, with zeros filled from the input.
	 */
	@Override
	public Passage getLastPassage(Passage aPassage)
	{
	    /* Apply any mappings from a base book to this book */
	    ensureOpen();
	    CommentaryReference vCopy = (CommentaryReference) getCurrentPassage().copy();
	    try
	    {
	        // A copy with no book id is given this book's id and the type "Bible".
	        if (vCopy.getBookId() == null)
	        {
	            vCopy.setBookId(getBookId());
	            vCopy.setType("Bible");
	        }

	        Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse FROM Mapping WHERE BaseDivision = ? AND BaseBook IN (0, ?) AND BaseChapter IN (0, ?) AND BaseVerse IN (0, ?)  ORDER BY Division DESC, Book DESC, Verse DESC", new String[] {"" + aPassage.getDivision(), "" + aPassage.getBook(), "" + aPassage.getChapter(), "" + aPassage.getVerse()});
	        if (vCursor != null)
	        {
	            if (vCursor.moveToFirst())
	            {
	                vCopy.setDivision(vCursor.getInt(0));
	                vCopy.setBook(vCursor.getInt(1));
	                vCopy.setChapter(vCursor.getInt(2));
	                vCopy.setVerse(vCursor.getInt(3));

	                if (vCopy.getBook() == 0)
	                    vCopy.setBook(aPassage.getBook());
	                if (vCopy.getChapter() == 0)
	                    vCopy.setChapter(aPassage.getChapter());
	                if (vCopy.getVerse() == 0)
	                    vCopy.setVerse(aPassage.getVerse());
	            }
	            else
	            {
	                vCopy.setDivision(aPassage.getDivision());
	                vCopy.setBook(aPassage.getBook());
	                vCopy.setChapter(aPassage.getChapter());
	                vCopy.setVerse(aPassage.getVerse());
	            }
	            vCursor.close();
	        }
	        else
	        {
	            vCopy.setDivision(aPassage.getDivision());
	            vCopy.setBook(aPassage.getBook());
	            vCopy.setChapter(aPassage.getChapter());
	            vCopy.setVerse(aPassage.getVerse());
	        }

	        /* If result not valid use beginning */
	        if (!isInRange(vCopy))
	        {
	            vCopy.setDivision(0);
	            vCopy.setBook(0);
	            vCopy.setChapter(0);
	            vCopy.setVerse(0);
	        }
	    }
	    catch (Exception e) {}

	    return vCopy;
	}

	@Override
	public Passage parsePassage(String aName)
	{
	    Passage vResult = getCurrentPassage();

	    // Matches the name exactly against the full or short book name. A match is written into
	    // the shared current passage at chapter 1 verse 1 and that same object is returned; no
	    // match returns null and leaves the current passage unchanged.
	    Cursor vCursor = getDatabase().rawQuery("SELECT Division, Book FROM BookNames WHERE Name = ? OR ShortName = ?", new String[]{aName.replaceAll("[']", "''"), aName.replaceAll("[']", "''")});
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	        {
	            vResult.setDivision(vCursor.getInt(0));
	            vResult.setBook(vCursor.getInt(1));
	            vResult.setChapter(1);
	            vResult.setVerse(1);
	        }
	        else
	            vResult = null;

	        vCursor.close();
	    }
	    else
	        vResult = null;

	    return vResult;
	}

	@Override
	public int[] getVerseCounts()
	{
	    int[] vResult = null;
	    // The array is sized by the number of divisions with BibleTestament = 1 and is then filled
	    // with those divisions' numbers rather than verse totals.
	    Cursor vCursor = getDatabase().rawQuery("SELECT COUNT(Division) FROM DivisionNames WHERE BibleTestament = 1", null);
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	            vResult = new int[vCursor.getInt(0)];
	        vCursor.close();

	        // The second query has no ORDER BY, so the entries follow SQLite's row order; if the
	        // count query gave no row, vResult is null.
	        vCursor = getDatabase().rawQuery("SELECT Division FROM DivisionNames WHERE BibleTestament = 1", null);
	        if (vCursor != null)
	        {
	            int vIndex = 0;
	            while (vCursor.moveToNext())
	            {
	                vResult[vIndex] = vCursor.getInt(0);
	                vIndex++;
	            }
	            vCursor.close();
	        }
	    }
	    else
	        vResult = new int[0];

	    return vResult;
	}

	@Override
	public String[] getSectionNames()
	{
	    ArrayList<String> vResult = new ArrayList<String>();
	    // With no ORDER BY the rows come in SQLite's order; search uses each name's position plus
	    // one as its section id.
	    Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM SectionNames", null);
	    if (vCursor != null)
	    {
	        while (vCursor.moveToNext())
	            vResult.add(vCursor.getString(0));
	        vCursor.close();
	    }
	    
	    return vResult.toArray(new String[]{});
	}

	@Override
	public String[] getTitles()
	{
	    ArrayList<String> vResult = new ArrayList<String>();

	    // Search uses each title's position plus one as its Division number, which relies on this
	    // row order.
	    Cursor vCursor = getDatabase().rawQuery("SELECT Name FROM DivisionNames", null);
	    if (vCursor != null)
	    {
	        while (vCursor.moveToNext())
	            vResult.add(vCursor.getString(0));
	        vCursor.close();
	    }
	    
	    return vResult.toArray(new String[]{});
	}

	@Override
	public int getDivisionCount()
	{
	    int vResult = 0;
	    // The division count is the highest division number found in Content.
	    Cursor vCursor = getDatabase().rawQuery("SELECT MAX(Division) FROM Content c ", null);
	    if (vCursor != null)
	    {
	        if (vCursor.moveToFirst())
	            vResult = vCursor.getInt(0);
	        vCursor.close();
	    }

	    return vResult;
	}
}
