package com.obtevio.cadrebible.crossref;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.SparseArray;

import com.obtevio.cadrebible.a.BookmarkData;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Passage arguments are cast to CrossReference in several methods, so callers must pass that type;
 * every passage this class creates is a CrossReference of type "Cross Reference" carrying this
 * book's id.
 */
public class CrossReferenceDatabase extends BaseBook
{
	/**
	 * BaseBook receives the prefix first; the seeded current passage then carries the same prefix
	 * as its id and is the object that parsePassage and getLastPassage later fill in.
	 */
	public CrossReferenceDatabase(String aFilePrefix) throws InstantiationException
	{
		super(aFilePrefix);

		setCurrentPassage(new CrossReference("Cross Reference", aFilePrefix));
	}

	/**
	 * Takes the highest stored Verse number as the count, so a chapter whose verses are numbered
	 * 1, 2 and 5 reports 5, not 3.
	 */
	@Override
	public int verseCount(int aTestament, int aBook, int aChapter)
	{
		int vVerseCount = 0;
		Cursor vCursor;
		String[] vArgs = {"" + aTestament, "" + aBook, "" + aChapter};

		vCursor = getDatabase().rawQuery("SELECT MAX(Verse) FROM Content WHERE Division = ? AND Book = ? AND Chapter = ?", vArgs);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vVerseCount = vCursor.getInt(0);
			}
			vCursor.close();
		}

		return vVerseCount;
	}

	/**
	 * Picks one of three query shapes: a reference list when aSearch contains text like "Gen
	 * 3:15", a Concordance label lookup when SearchStrongs is positive, otherwise a text match in
	 * the SearchMode style. Every shape selects Division, Book, Chapter and Verse in that order,
	 * so the section filter can wrap it as a subquery and the result loop can read columns 0 to 3.
	 * aPage is 1-based.
	 */
	@Override
	public QueryResult search(String aSearch, int aLimit, final int aPage)
	{
		SharedPreferences preferences = Utils.getPreferences();
		String vWhereClause;
		String vOperator;
		String vOpenWild;
		String vClosedWild;
		String vText;
		String vWholeWordClause = "";
		// Each setting comes from the shared preferences, falling back to the default Utils holds
		// under the same key.
		String vSections = preferences.getString("SearchSections", Utils.getStringSetting("SearchSections"));
		boolean vCaseSensitive = preferences.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
		boolean vWholeWord = preferences.getBoolean("SearchWholeWords", Utils.getBooleanSetting("SearchWholeWords"));
		int vSearchMode = preferences.getInt("SearchMode", Utils.getIntSetting("SearchMode"));
		int vStrongs = preferences.getInt("SearchStrongs", Utils.getIntSetting("SearchStrongs"));
		String[] vSectionArray = null;
		String vLookup;
		// The Definition table's IsHebrew property picks the locale used to lower-case whole-word
		// terms; "1" selects Hebrew rules, any other value English.
		Locale vLocale = normalizeName("IsHebrew").equals("1") ? new Locale("he") : Locale.ENGLISH;
		Pattern vPattern;
		Matcher vMatcher = null;
		String[] vFields;
		ArrayList<CrossReference> vVerses = new ArrayList<CrossReference>();
		CrossReference vVerse;
		Cursor vCursor;
		int vCount = 0;

		// An empty or missing SearchSections leaves the array null, and then no section filter is
		// applied.
		if (vSections != null && vSections.length() > 0)
		{
			vSectionArray = vSections.split(",");
		}

		// Matches two or more ASCII letters, a space, then chapter:verse digits, so "see Gen 3:15
		// and Ex 20:3" yields two matches and builds two SELECTs.
		vPattern = Pattern.compile("[A-Za-z]{2,} [0-9]{1,}:[0-9]{1,}");
		vMatcher = vPattern.matcher(aSearch);

		if (vMatcher.find())
		{
			vWhereClause = "";

			do
			{
				// Splitting on space or colon turns "Gen 3:15" into ["Gen", "3", "15"]; the first
				// field is matched as a prefix of either the long or the short book name.
				vFields = aSearch.substring(vMatcher.start(), vMatcher.end()).split("[ :]");

				vWhereClause += "SELECT c.Division, c.Book, c.Chapter, c.Verse FROM Content c INNER JOIN BookNames bn ON bn.Division = c.Division AND bn.Book = c.Book WHERE ";
				vWhereClause += "(bn.Name LIKE '" + vFields[0] + "%' OR bn.ShortName LIKE '" + vFields[0] + "%') AND ";
				// Each match becomes its own SELECT joined by UNION, which also drops duplicate
				// rows when two references resolve to the same verse.
				vWhereClause += "c.Chapter = " + vFields[1] + " AND c.Verse = " + vFields[2] + " UNION ";
			} while (vMatcher.find());

			// Drops the trailing " UNION ", which is exactly seven characters.
			vWhereClause = vWhereClause.substring(0, vWhereClause.length() - 7);
		}
		else if (vStrongs > 0)
		{
			String vLookup2;

			// SearchStrongs limits the lookup by Division: 1 searches division 1, 2 searches
			// division 2, and any larger value searches both.
			if (vStrongs == 1)
			{
				vLookup = "1";
			}
			else if (vStrongs == 2)
			{
				vLookup = "2";
			}
			else
			{
				vLookup = "1, 2";
			}

			// Space-separated labels become a quoted SQL list, e.g. "abc def" gives 'abc','def';
			// single quotes are doubled first so they stay inside each literal.
			vLookup2 = "'" + aSearch.replace("'", "''").replaceAll(" ", "','") + "'";

			// TRIM on Label lets stored labels with padding still equal the typed label.
			vWhereClause = "SELECT Division, Book, Chapter, Verse FROM Concordance WHERE Division IN (" + vLookup + ") AND TRIM(Label) IN (" + vLookup2 + ")";
		}
		else
		{
			// GLOB is case-sensitive and uses * as its wildcard, so a typed % is turned into *;
			// LIKE ignores ASCII case and uses %, so a typed * becomes %. Both paths double single
			// quotes for the SQL literal.
			if (vCaseSensitive)
			{
				vOperator = "GLOB";
				vOpenWild = "*";
				vClosedWild = "*";
				vText = aSearch.replace("'", "''").replaceAll("[%]", "*");
			}
			else
			{
				vOperator = "LIKE";
				vOpenWild = "%";
				vClosedWild = "%";
				vText = aSearch.replace("'", "''").replaceAll("[*]", "%");
			}

			switch (vSearchMode)
			{
				// A SearchMode outside 0 to 3 leaves an empty statement.
				default:
					vWhereClause = "";
					break;
				case 0:                    //Any Words
					// Any Words: each word becomes (VerseText op '%word%' plus an optional
					// whole-word clause) and the pieces are ORed, e.g. "love joy" gives (VerseText
					// LIKE '%love%' ) OR (VerseText LIKE '%joy%' ).
					String[] vWords = vText.split("[ ]");
					StringBuilder vStringBuilder = new StringBuilder();

					for (String vWord : vWords)
					{
						// The whole-word clause requires a non-letter character on each side of
						// the word; the case-insensitive form lowers both column and word because
						// GLOB always compares case.
						if (vWholeWord)
						{
							if (vCaseSensitive)
							{
								vWholeWordClause = "AND VerseText GLOB '*[^A-Za-z]" + vWord.replaceAll("[%]", "*") + "[^A-Za-z]*'";
							}
							else
							{
								vWholeWordClause = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + vWord.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'";
							}
						}

						vStringBuilder.append("(VerseText " + vOperator + " '" + vOpenWild + vWord + vClosedWild + "' " + vWholeWordClause + ") OR ");
					}

					// Removes the trailing " OR " (four characters); the length check skips an
					// empty builder.
					if (vStringBuilder != null && vStringBuilder.length() > 4)
					{
						vStringBuilder.setLength(vStringBuilder.length() - 4);    //We strip off the last or
					}

					vWhereClause = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vStringBuilder;
					break;
				case 1:                    //All Words
					// All Words builds the same per-word clauses as Any Words but joins them with
					// AND, so every word must appear in the verse.
					vWords = vText.split("[ ]");
					vStringBuilder = new StringBuilder();

					for (String vWord : vWords)
					{
						if (vWholeWord)
						{
							if (vCaseSensitive)
							{
								vWholeWordClause = "AND VerseText GLOB '*[^A-Za-z]" + vWord.replaceAll("[%]", "*") + "[^A-Za-z]*'";
							}
							else
							{
								vWholeWordClause = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + vWord.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'";
							}
						}

						vStringBuilder.append("(VerseText " + vOperator + " '" + vOpenWild + vWord + vClosedWild + "' " + vWholeWordClause + ") AND ");
					}

					// Removes the trailing " AND ", which is five characters long.
					if (vStringBuilder != null && vStringBuilder.length() > 5)
					{
						vStringBuilder.setLength(vStringBuilder.length() - 5);    //We strip off the last and
					}

					vWhereClause = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vStringBuilder;
					break;
				case 2:                    //Exact Phrase
					// Exact Phrase: curly braces are removed from VerseText before comparing, so a
					// phrase still matches when markup braces sit inside it; the whole-word clause
					// applies to the phrase as one unit.
					vWhereClause = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE replace(replace(VerseText, '}', ''), '{', '') " + vOperator + " '" + vOpenWild + vText + vClosedWild + "' " + (vWholeWord ? vCaseSensitive ? "AND replace(replace(VerseText, '}', ''), '{', '') GLOB '*[^A-Za-z]" + vText.replaceAll("[%]", "*") + "[^A-Za-z]*'" : "AND LOWER(replace(replace(VerseText, '}', ''), '{', '')) GLOB '*[^A-Za-z]" + vText.replaceAll("[%]", "*").toLowerCase(vLocale) + "[^A-Za-z]*'" : "");
					break;
				case 3:                    //Boolean
					vStringBuilder = new StringBuilder();
					// Boolean: AND/And and OR/Or are lowered, the text is split first on " or "
					// and each part on " and ", so "faith and hope or love" becomes ((faith) AND
					// (hope)) OR ((love)) and OR binds looser than AND.
					String[] vOrGroups = vText.replaceAll(" (AND|And) ", " and ").replaceAll(" (OR|Or) ", " or ").split("( or )");

					for (String vOrGroup : vOrGroups)
					{
						vStringBuilder.append("(");

						for (String vAndGroup : vOrGroup.split("( and )"))
						{
							if (vWholeWord)
							{
								if (vCaseSensitive)
								{
									// Spaces inside a term become the wildcard, so "living water"
									// matches those words in that order with anything between.
									vWholeWordClause = "AND VerseText GLOB '*[^A-Za-z]" + vAndGroup.replaceAll("[ ]", vOpenWild) + "[^A-Za-z]*'";
								}
								else
								{
									vWholeWordClause = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + vAndGroup.replaceAll("[ ]", vOpenWild).toLowerCase(vLocale) + "[^A-Za-z]*'";
								}
							}

							vStringBuilder.append("(VerseText " + vOperator + " '" + vOpenWild + vAndGroup.replaceAll(" ", vOpenWild) + vClosedWild + "' " + vWholeWordClause + ") AND ");
						}

						// Trims the last " AND " of this OR group before its closing parenthesis
						// is added.
						if (vStringBuilder != null && vStringBuilder.length() > 5)
						{
							vStringBuilder.setLength(vStringBuilder.length() - 5);    //We strip off the last and
						}

						vStringBuilder.append(") OR ");
					}

					// Trims the final " OR " after the last group.
					if (vStringBuilder != null && vStringBuilder.length() > 4)
					{
						vStringBuilder.setLength(vStringBuilder.length() - 4);    //We strip off the last or
					}

					vWhereClause = "SELECT Division, Book, Chapter, Verse FROM Content c WHERE " + vStringBuilder;
					break;
			}
		}

		// SearchSections is a comma-separated list. Each entry can be a section name, a division
		// title or a single book name. The matching clauses are ORed and applied to the whole query
		// as a subquery, so they limit every OR or UNION alternative.
		if (vSectionArray != null && vSectionArray.length > 0)
		{
			// Both lists keep database order, so a name's position plus one gives the number used
			// as section and as division value below.
			StringBuilder vStringBuilder = new StringBuilder();
			List<String> vSectionList = Arrays.asList(getSectionNames());
			List<String> vDivisionList = Arrays.asList(getTitles());
			String[] vChapterArray;
			CrossReference vCrossReference;

			for (String vSection : vSectionArray)
			{
				// A section name expands to every book listed for it in SectionBooks.
				// getBookNamesInSection takes the 1-based position of the name in SectionNames order.
				if (vSectionList.contains(vSection))
				{
					vChapterArray = getBookNamesInSection(vSectionList.indexOf(vSection) + 1);

					if (vChapterArray != null && vChapterArray.length > 0)
					{
						for (String vChapter : vChapterArray)
						{
							// parsePassage resolves each book name of the section to its Division
							// and Book; names it cannot find return null and are skipped.
							vCrossReference = (CrossReference)parsePassage(vChapter);

							if (vCrossReference != null)
							{
								vStringBuilder.append("(Division = " + vCrossReference.getDivision() + " AND Book = " + vCrossReference.getBook() + ") OR ");
							}
						}
					}
				}
				else if (vDivisionList.contains(vSection))
				{
					// A division title is matched to its 1-based position in DivisionNames order,
					// which is used directly as the Division value.
					vStringBuilder.append("(Division = " + (vDivisionList.indexOf(vSection) + 1) + ") OR ");
				}
				else
				{
					// Any other entry is treated as one book name.
					vCrossReference = (CrossReference)parsePassage(vSection);

					if (vCrossReference != null)
					{
						vStringBuilder.append("(c.Division = " + vCrossReference.getDivision() + " AND c.Book = " + vCrossReference.getBook() + ") OR ");
					}
				}
			}

			// Removes the trailing " OR " left after the last matched entry.
			if (vStringBuilder != null && vStringBuilder.length() > 4)
			{
				vStringBuilder.setLength(vStringBuilder.length() - 4);    //We strip off the last or
			}

			// If no entry matched anything the builder is empty and the query runs unfiltered.
			if (vStringBuilder != null && vStringBuilder.length() > 0)
			{
				// Wrapping the query as a subquery aliased c lets the c.Division and c.Book terms
				// from single-book entries resolve, and limits every UNION or OR alternative at
				// once.
				vWhereClause = "SELECT Division, Book, Chapter, Verse FROM (" + vWhereClause + ") c WHERE (" + vStringBuilder + ")";
			}
		}

		// The total is taken before paging is appended, so it counts every hit, not only this
		// page.
		vCursor = getDatabase().rawQuery(countQuery(vWhereClause), null);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vCount = vCursor.getInt(0);
			}

			vCursor.close();
		}

		// OFFSET is (aPage - 1) * aLimit, e.g. aLimit 20 and page 3 give OFFSET 40, returning hits
		// 41 to 60.
		vWhereClause += " LIMIT " + aLimit + " OFFSET " + ((aPage - 1) * aLimit);

		vCursor = getDatabase().rawQuery(vWhereClause, null);

		if (vCursor != null)
		{
			while (vCursor.moveToNext())
			{
				// Each row gets a fresh CrossReference tagged with this book's id so the caller
				// can render it with this module.
				vVerse = new CrossReference("Cross Reference", getBookId());
				vVerse.setDivision(vCursor.getInt(0));
				vVerse.setBook(vCursor.getInt(1));
				vVerse.setChapter(vCursor.getInt(2));
				vVerse.setVerse(vCursor.getInt(3));

				vVerses.add(vVerse);
			}

			vCursor.close();
		}

		// The result pairs the full hit count with only the current page's passages.
		return new QueryResult(vCount, vVerses.toArray(new Passage[0]));
	}

	/**
	 * Returns the long Name for the division and book, or null when BookNames has no such row.
	 */
	@Override
	public String getBookName(int aDivision, int aBook)
	{
		String vBookName = null;
		Cursor vCursor;
		String[] vArgs = {"" + aDivision, "" + aBook};

		vCursor = getDatabase().rawQuery("SELECT Name FROM BookNames WHERE Division = ? AND Book = ?", vArgs);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vBookName = vCursor.getString(0);
			}
			vCursor.close();
		}

		return vBookName;
	}

	/**
	 * Passes aIsExtra false, so only the verse at aVerse is queried, and goes through
	 * renderPassageInline, which asks for full-page link markup.
	 */
	@Override
	public String formatPassage(Passage aVerse, String aReference, int aWidth, int aHeight, boolean aCompareMode, boolean aDictionary, String aScroll, String aSearch)
	{
		return renderPassageInline(aVerse, aReference, aWidth, aHeight, aCompareMode, aDictionary, aScroll, false, aSearch);
	}

	/**
	 * Always sets aFullPage true, so link tags in the text become clickable spans rather than
	 * plain labels.
	 */
	public String renderPassageInline(Passage aVerse, String aReference, int aWidth, int aHeight, boolean aCompareMode, boolean aDictionary, String aScroll, boolean aIsExtra, String aSearch)
	{
		return formatPassageFull(aVerse, aReference, aWidth, aHeight, aCompareMode, aDictionary, aScroll, aIsExtra, true, aSearch);
	}

	/**
	 * Builds HTML in three stages: in compare mode a document head with theme CSS and scroll,
	 * paging and selection scripts; then one block per Content row of the chapter, or of the
	 * single verse when aIsExtra is false; then closing tags and small-capital substitution.
	 * aDictionary chooses rich markup (anchors, verse numbers, word spans, concordance links,
	 * highlights) over plain text.
	 */
	@Override
	public String formatPassageFull(Passage aVerse, String aReference, int aWidth, int aHeight, boolean aCompareMode, boolean aDictionary, String aScroll, boolean aIsExtra, boolean aFullPage, String aSearch)
	{
		// The row and word loops continue only while isAllowed(aSearch) is false, and a true
		// result at the end discards the output; otherwise removeFilter undoes this call.
		addFilter(aSearch);

		// Opens the database on demand, since rendering can be requested before any other query
		// has run.
		if (!isDatabaseOpen())
		{
			openDatabase();
		}

		// In whole-chapter mode a chapter or verse of 0 is replaced by 1:1, so a request for
		// chapter 3 verse 0 renders chapter 1; the current passage takes this request only when it
		// is itself unset.
		if (aIsExtra && (aVerse.getChapter() == 0 || aVerse.getVerse() == 0))
		{
			aVerse.setChapter(1);
			aVerse.setVerse(1);

			if (getCurrentPassage().getChapter() == 0 || getCurrentPassage().getVerse() == 0)
			{
				setCurrentPassage(aVerse);
			}
		}

		SharedPreferences vPreferences = Utils.getPreferences();
		// Display settings are keyed with aReference as prefix, e.g. aReference plus "FontSize",
		// so each view keeps its own values.
		int vFontSize = vPreferences.getInt(aReference + "FontSize", Utils.getIntSetting(aReference + "FontSize"));
		String vFontName = vPreferences.getString(aReference + "FontName", Utils.getStringSetting(aReference + "FontName"));
		String vSelectedTheme = vPreferences.getString(aReference + "SelectedTheme", Utils.getStringSetting(aReference + "SelectedTheme"));
		// The selected theme's properties are stored as one string under "Themes_" plus the theme
		// name and parsed into a map by Utils.getSettings.
		Map<String, Object> vProperties = Utils.getSettings(vPreferences.getString("Themes_" + vSelectedTheme, Utils.getStringSetting("Themes_" + vSelectedTheme)));

		// The colours are later written as six-digit hex with %06x for CSS.
		int vBackgroundColour = Utils.parseColour(vProperties, "BackgroundColour", false);
		int vTextColour = Utils.parseColour(vProperties, "TextColour", false);
		int vVerseNumberColour = Utils.parseColour(vProperties, "VerseNumberColour", false);
		int vSelectedVerseNumberColour = Utils.parseColour(vProperties, "SelectedVerseNumberColour", false);
		int vWordsOfChristColour = Utils.parseColour(vProperties, "WordsOfChristColour", false);
		int vTranslatorNoteColour = Utils.parseColour(vProperties, "LinkColour", false);
		int vSearchHighlightColour = Utils.parseColour(vProperties, "SearchHighlightColour", false);

		boolean vParagraphMode = vPreferences.getBoolean(aReference + "ParagraphMode", Utils.getBooleanSetting(aReference + "ParagraphMode"));
		boolean vCompactHeadings = vPreferences.getBoolean(aReference + "ChapterHeadings", Utils.getBooleanSetting(aReference + "ChapterHeadings"));
		int vPaginationNavigationMode = vPreferences.getInt(aReference + "NavMode", Utils.getIntSetting(aReference + "NavMode"));
		// NavMode 1 means paginated columns; the page builder below uses vertical scrolling for
		// values above 1 and swipe-aware touch handling for 3 and above.
		boolean vPaginationMode = vPaginationNavigationMode == 1;
		boolean vShowAttachments = vPreferences.getBoolean(aReference + "ShowAttachments", Utils.getBooleanSetting(aReference + "ShowAttachments"));
		boolean vShowWordsOfChrist = vPreferences.getBoolean(aReference + "ShowWordsOfChrist", Utils.getBooleanSetting(aReference + "ShowWordsOfChrist"));
		boolean vShowHighlightsUnderlines = vPreferences.getBoolean(aReference + "ShowHighlightsUnderlines", Utils.getBooleanSetting(aReference + "ShowHighlightsUnderlines"));
		int vSwipeSensitivity = Utils.getPreferences().getInt("SwipeSensitivity", Utils.getIntSetting("SwipeSenstivity"));
		boolean vCaseSensitive = vPreferences.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));

		// With case-insensitive search the scroll term is upper-cased to match the word loop,
		// which upper-cases each word before comparing.
		if (!vCaseSensitive && aScroll != null)
		{
			aScroll = aScroll.toUpperCase(Locale.ENGLISH);
		}

		String vLibraryDirectory = Utils.getLibraryDirectory();
		// Images named by [img:] tags are looked up under a folder named after the book id inside
		// the library directory.
		String vReferenceDir = vLibraryDirectory + File.separator + getBookId();

		StringBuilder vBuilder = new StringBuilder();

		// Only compare mode emits a complete HTML document; otherwise the result is a fragment for
		// the caller to embed.
		if (aCompareMode)
		{
			vBuilder.append("<html><head><meta name=\"viewport\" content=\"\"/><style type=\"text/css\">");
			// The selected and deselected classes give a 0.4 second background fade that
			// highlightSelection relies on.
			vBuilder.append(".selected {background: #" + String.format("%06x", vTextColour) + "; -webkit-transition: background 0.4s linear;} .deselected {background: #" + String.format("%06x", vBackgroundColour) + "; -webkit-transition: background 0.4s linear;}");

			if (vPaginationNavigationMode > 1)    //Vertical scrolling
			{
				// Font names starting with "Droid" get no @font-face rule; any other name is
				// loaded from the app's font assets, and an empty name falls back to DejaVuSans.
				if (!vFontName.startsWith("Droid"))
				{
					if (!vFontName.equals(""))
					{
						vBuilder.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
					else
					{
						vFontName = "DejaVuSans";
						vBuilder.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
				}

				// Right-to-left direction is added when the Definition table marks the module as
				// Hebrew.
				vBuilder.append("body, table {margin: 8px; padding: 0; color: #" + String.format("%06x", vTextColour) + "; background-color: #" + String.format("%06x", vBackgroundColour) + "; font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; " + (normalizeName("IsHebrew").equals("1") ? "direction: rtl" : "") + "; line-height: 1.4;}");
				vBuilder.append(" a:link {color: #" + String.format("%06x", vVerseNumberColour) + "; text-decoration: none; font-weight: bold;} a:visited {color: #" + String.format("%06x", vVerseNumberColour) + "} a.verseselector {-webkit-touch-callout: none; font-size: 1.1em;} span.searchterm {color: #" + String.format("%06x", vSearchHighlightColour) + "}");

				if (vShowWordsOfChrist)
				{
					vBuilder.append(" span.wordsofchrist {color: #" + String.format("%06x", vWordsOfChristColour) + "}");
				}

				vBuilder.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vTranslatorNoteColour) + ";}");

				switch (1)    //Link style is fixed to the dotted underline
				{
					case 1:
						vBuilder.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vTranslatorNoteColour) + ";}");
						break;
					case 2:
						vBuilder.append(" span.link {color: #" + String.format("%06x", vTranslatorNoteColour) + "; vertical-align: super; font-size: 75%}");
						break;
					default:
						break;
				}

				vBuilder.append(".contentdiv {padding-right:15px}");
				vBuilder.append("</style>");
				vBuilder.append("<script src='jquery.js'></script>");
				vBuilder.append("<script src='rangy-core.js'></script>");
				vBuilder.append("<script src='rangy-serializer.js'></script>");
				vBuilder.append("<script src='android.selection.js'></script>");
				// Page-wide script state shared by the handlers below: touch start point, top and
				// bottom flags, prefetch keys, last and current scroll offsets, and the debounce
				// timer.
				vBuilder.append("<script type=\"text/javascript\">var mTouchEndWorkAround = true; var mTouchStartX = 0; var mTouchStartY = 0; var mTouchAtTop = false; var mTouchAtBottom = false; var mLastScrollStop = -1; var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null;");
				// Debounces scrolling: each event restarts a 100 ms timer, so findTopVerse runs
				// only after scrolling pauses.
				vBuilder.append("function waitForScrollToStop(aEvent) {if (mTimeoutHandle !== null) {clearTimeout(mTimeoutHandle);} mTimeoutHandle = setTimeout(findTopVerse, 100);}");
				vBuilder.append("function findTopVerse() {mTimeoutHandle = null; window.onscroll = function(){}; try {var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].offsetTop >= document.body.scrollTop) {vTopElement = vLinkElements[i]}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); /*setTimeout(checkPrefetch, 50);*/ window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}} /*END findTopVerse*/");

				// NavMode 3 and above never prefetch; lower vertical modes request the following
				// block when its top nears the viewport or the page bottom is reached while
				// scrolling down, and the leading block when scrolling up near the top.
				if (vPaginationNavigationMode >= 3)
				{
					vBuilder.append("function checkPrefetch(){}");
				}
				else
				{
					vBuilder.append("function checkPrefetch() {try {if (true/*!mNoRefresh*/) {var vMainOffset = document.getElementById('main').getBoundingClientRect().top; var vFollowingDiv = document.getElementById('following'); var vLeadingDiv = document.getElementById('leading'); var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().top); var vFollowingBottom = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? document.body.scrollHeight : vFollowingDiv.getBoundingClientRect().bottom); /*console.log('Following Offset: ' + vFollowingOffset + '; Following Bottom: ' + vFollowingBottom + '; Scroll Bottom: ' + (window.pageYOffset + document.body.clientHeight));*/ if ((vFollowingOffset < 100 || window.pageYOffset + document.body.clientHeight >= vFollowingBottom) && window.pageYOffset > mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?following&' + mLastFollowing;} else if ((window.pageYOffset == 0 || (vMainOffset > 100 || typeof vLeadingDiv == 'undefined')) && window.pageYOffset < mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?leading&' + mLastLeading;} mLastOffset = window.pageYOffset;/*mCurrentOffset*/; if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}}} catch (err) {console.log(err.message);}} /*END checkPrefetch*/");
				}

				// Selected verse numbers are recoloured inline; deselectVerse restores the normal
				// verse-number colour.
				vBuilder.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vSelectedVerseNumberColour) + "';} /*END selectVerse*/");
				vBuilder.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerse*/");
				vBuilder.append("function snapToColumn() {/*place holder*/} /*END snapToColumn*/ ");

				// Looks up the verse-selector anchor first and then the verse span id, scrolls
				// only when the element lies outside the viewport, and reports the new top verse
				// unless aStop is true.
				vBuilder.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {/*console.log('scrollToRef: ' + aReference);*/ try {var vElement = document.getElementById(\"verseselector:\" + aReference); if (vElement == null) {vElement = document.getElementById(aReference);} /*console.log('Element is ' + vElement);*/ if (vElement != null && typeof vElement != 'undefined') {if (true/*!mNoRefresh*/) {window.onscroll = function () {};} mCurrentOffset = window.pageYOffset; var vElementTop = vElement.getBoundingClientRect().top; /*console.log('Element top: ' + vElementTop + '; ClientHeight: ' + document.body.clientHeight);*/ if (vElementTop < 0 || vElementTop > document.body.clientHeight) {mCurrentOffset += vElementTop; window.scrollTo(0, mCurrentOffset); snapToColumn();} mCurrentOffset = window.pageYOffset; if (!aStop) {window.location='internal://topreference?' + aReference;} if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}} if (aHighlight) {highlightSelection(aReference);}} catch (err) {console.log(err.message);}} /*END scrollToReference*/");
				vBuilder.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");

				// In whole-chapter mode highlightSelection blinks the verse span: it adds
				// "selected", then 400 ms later switches to "deselected", letting the CSS fades
				// run.
				if (aIsExtra)
				{
					vBuilder.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}");
				}
				else
				{
					vBuilder.append("function highlightSelection (aReference) {}");
				}

				if (vPaginationNavigationMode >= 3)
				{
					vBuilder.append("function onTouchStart(aEvent) {mTouchStartX = aEvent.changedTouches[0].screenX; mTouchStartY = aEvent.changedTouches[0].screenY; mTouchAtTop = document.body.scrollTop == 0; mTouchAtBottom = document.body.scrollHeight - document.body.scrollTop <= window.innerHeight;}");
					vBuilder.append("function onTouchEnd(aEvent) {mTouchEndWorkAround = false; var vTouchEndX = aEvent.changedTouches[0].screenX; var vTouchEndY = aEvent.changedTouches[0].screenY; respondToTouchEnd(vTouchEndX, vTouchEndY);}");

					// A move within a 96-pixel vertical band that travels more than
					// vSwipeSensitivity pixels sideways turns the page, e.g. with 80 a touch from
					// x=300 to x=200 requests pageforward; a sensitivity of 0 or less disables
					// swipe paging.
					if (vSwipeSensitivity > 0)
					{
						vBuilder.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {if (aTouchEndY > mTouchStartY - 96 && aTouchEndY < mTouchStartY + 96) {if (aTouchEndX < mTouchStartX - " + vSwipeSensitivity + ") {window.location='internal://pageforward';} else if (aTouchEndX > mTouchStartX + " + vSwipeSensitivity + ") {window.location='internal://pageback';} else {findTopVerse();}} else if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {findTopVerse();/*window.location='internal://pageback';*/} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {findTopVerse();/*window.location='internal://pageforward';*/} else {waitForScrollToStop(null); window.onscroll = waitForScrollToStop;} mTouchAtTop = false; mTouchAtBottom = false;}");
					}
					else
					{
						vBuilder.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {findTopVerse(); if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {findTopVerse();/*window.location='internal://pageback';*/} else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {findTopVerse();/*window.location='internal://pageforward';*/} else {waitForScrollToStop(null); window.onscroll = waitForScrollToStop;} mTouchAtTop = false; mTouchAtBottom = false;}");
					}

					vBuilder.append("addEventListener('touchstart', onTouchStart);");
					vBuilder.append("addEventListener('touchend', onTouchEnd);");
				}
				else
				{
					// After a touch that moved, scrolling is debounced through
					// waitForScrollToStop, and checkNoFling reports the top verse 50 ms later if
					// no scroll timer has started.
					vBuilder.append("function checkNoFling() {if (mTimeoutHandle === null) {findTopVerse();}}");
					vBuilder.append("function onTouchStart(aEvent) {mScrolledAfterTouch = false; if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}}");
					vBuilder.append("function onTouchEnd(aEvent) {if (mTouchMoved) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 50);}}");
					vBuilder.append("function onTouchMove(aEvent) {mTouchMoved = true;}");
					vBuilder.append("addEventListener('touchstart', onTouchStart);");
					vBuilder.append("addEventListener('touchend', onTouchEnd);");
					vBuilder.append("addEventListener('touchmove', onTouchMove);");
					vBuilder.append("addEventListener('touchcancel', findTopVerse);");
				}

				// On load, NavMode 3 and above jump straight to the requested verse with a
				// highlight and no top report; other modes ask the host for the leading block;
				// verse 0 does nothing on load.
				if (aVerse.getVerse() > 0)
				{
					if (vPaginationNavigationMode >= 3)
					{
						vBuilder.append("window.onload = function() {scrollToReferenceSafely('" + aVerse.getBookId() + ":" + aVerse.getDivision() + ":" + aVerse.getBook() + ":" + aVerse.getChapter() + ":" + aVerse.getVerse() + "', true, true);} </script></head><body>" + (aIsExtra ? "<div id=\"main\" class=\"contentdiv\">" : ""));
					}
					else
					{
						vBuilder.append("window.onload = function() {/*window.onscroll = scrolling; mNoRefresh = true;*/ window.location='internal://prefetch?leading';} </script></head><body>" + (aIsExtra ? "<div id=\"main\" class=\"contentdiv\">" : ""));
					}
				}
				else
				{
					vBuilder.append("window.onload = function() {/*window.onscroll = scrolling;*/} </script></head><body>" + (aIsExtra ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			}
			else    //Column pages
			{
				if (!vFontName.startsWith("Droid"))
				{
					if (!vFontName.equals(""))
					{
						vBuilder.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
					else
					{
						vFontName = "DejaVuSans";
						vBuilder.append("@font-face {font-family: '" + vFontName + "'; src: url('file:///android_asset/fonts/" + vFontName + ".png');}");
					}
				}

				// Content flows into CSS columns scrolled sideways: paginated mode uses a third of
				// the view width per column, otherwise the width minus 10 px, e.g. aWidth 900
				// gives 300 px or 890 px; leading, main and following each start a new column.
				vBuilder.append("body, table {color: #" + String.format("%06x", vTextColour) + "; background-color: #" + String.format("%06x", vBackgroundColour) + "; font: " + vFontSize + "px \"" + vFontName + "\", sans-serif; -webkit-column-width: " + (vPaginationMode ? aWidth / 3 : aWidth - 10) + "px; -webkit-column-gap: 10px; -webkit-transition: -webkit-transform 250ms; " + (normalizeName("IsHebrew").equals("1") ? "direction: rtl" : "") + "; line-height: 1.4} #leading, #main, #following {-webkit-column-break-after: always}");
				vBuilder.append(" a:link {color: #" + String.format("%06x", vVerseNumberColour) + "; text-decoration: none; font-weight: bold;} a:visited {color: #" + String.format("%06x", vVerseNumberColour) + "}  a.verseselector {-webkit-touch-callout: none} span.searchterm {color: #" + String.format("%06x", vSearchHighlightColour) + "}");

				if (vShowWordsOfChrist)
				{
					vBuilder.append(" span.wordsofchrist {color: #" + String.format("%06x", vWordsOfChristColour) + "}");
				}

				vBuilder.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vTranslatorNoteColour) + ";}");

				switch (1)    //Link style is fixed to the dotted underline
				{
					case 1:
						vBuilder.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", vTranslatorNoteColour) + ";}");
						break;
					case 2:
						vBuilder.append(" span.link {color: #" + String.format("%06x", vTranslatorNoteColour) + "; vertical-align: super; font-size: 75%}");
						break;
					default:
						break;
				}

				vBuilder.append("</style>");
				vBuilder.append("<script src='jquery.js'></script>");
				vBuilder.append("<script src='rangy-core.js'></script>");
				vBuilder.append("<script src='rangy-serializer.js'></script>");
				vBuilder.append("<script src='android.selection.js'></script>");
				vBuilder.append("<script type=\"text/javascript\">var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null;");
				vBuilder.append("function waitForScrollToStop(aEvent) {if (mTimeoutHandle !== null) {clearTimeout(mTimeoutHandle);} mTimeoutHandle = setTimeout(findTopVerse, 100);}");
				// In column mode the first verse link whose left edge is on screen is taken, but
				// if that edge lies more than 100 px in, the previous link is reported instead.
				vBuilder.append("function findTopVerse() {mTimeoutHandle = null; window.onscroll = function(){}; try{var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].getBoundingClientRect().left >= 0) {if (vLinkElements[i].getBoundingClientRect().left > 100) {vTopElement = vLinkElements[i - 1]} else {vTopElement = vLinkElements[i]}}} if (vTopElement != null) {var vHref = vTopElement.getAttribute('href'); window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} else {/*mNoRefresh = false; window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}} /*END findTopVerse*/");
				// Steps mCurrentOffset by a page width (aWidth/2 - 3 in paginated mode, aWidth - 6
				// otherwise, e.g. 447.0 for aWidth 900) until it reaches pageXOffset with 8 px
				// tolerance, then scrolls there and reports the top verse.
				vBuilder.append("function snapToColumn() {try {if (window.pageXOffset != mCurrentOffset) {if (window.pageXOffset > mCurrentOffset - 8) {while (mCurrentOffset < window.pageXOffset) {mCurrentOffset += " + (vPaginationMode ? (aWidth / 2) - 3f : aWidth - 6f) + ";}} else {while (mCurrentOffset - 8 > window.pageXOffset) {mCurrentOffset -= " + (vPaginationMode ? (aWidth / 2) - 3f : aWidth - 6f) + ";}} window.scrollTo(mCurrentOffset, 0); findTopVerse();} else {/*window.onscroll = scrolling;*/}} catch (err) {console.log(err.message);}} /*END snapToColumn*/");
				// Prefetches the following block once its left edge is within one page width while
				// moving forward, and the leading block when main has moved right or leading is
				// missing while moving back.
				vBuilder.append("function checkPrefetch() {try {if (true/*!mNoRefresh*/) {var vMainOffset = document.getElementById('main').getBoundingClientRect().left; var vFollowingDiv = document.getElementById('following'); var vLeadingDiv = document.getElementById('leading'); var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().left); if (vFollowingOffset <= " + (vPaginationMode ? (aWidth / 2) - 3f : aWidth - 6f) + " && window.pageXOffset >= mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?following&' + mLastFollowing;} else if ((vMainOffset > 100 || typeof vLeadingDiv == 'undefined') && window.pageXOffset <= mLastOffset) {/*mNoRefresh = true;*/ window.location='internal://prefetch?leading&' + mLastLeading;} mLastOffset = mCurrentOffset; if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}}} catch (err) {console.log(err.message);}} /*END checkPrefetch*/");
				vBuilder.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vSelectedVerseNumberColour) + "';} /*END selectVerse*/");
				vBuilder.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", vVerseNumberColour) + "';} /*END deselectVerrse*/");
				// Pages back while the element's left edge is under 8 px and forward while it is
				// over 100 px, stopping as soon as a step no longer moves the element, so it
				// cannot loop at either end.
				vBuilder.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {try {var vElement = document.getElementById(\"verseselector:\" + aReference); if (vElement == null) {vElement = document.getElementById(aReference);} if (vElement != null && typeof vElement != 'undefined') {window.onscroll = function () {}; var vElementLastLeft = 9; while (vElement.getBoundingClientRect().left < 8 && vElement.getBoundingClientRect().left != vElementLastLeft) {vElementLastLeft = vElement.getBoundingClientRect().left; mCurrentOffset -= " + (vPaginationMode ? (aWidth / 2) : aWidth) + "; window.scrollTo(mCurrentOffset, 0);} vElementLastLeft = 99; while (vElement.getBoundingClientRect().left > 100 && vElement.getBoundingClientRect().left != vElementLastLeft) {vElementLastLeft = vElement.getBoundingClientRect().left; mCurrentOffset += " + (vPaginationMode ? (aWidth / 2) : aWidth) + "; window.scrollTo(mCurrentOffset, 0);} /*snapToColumn();*/ mCurrentOffset = window.pageXOffset; /*window.onscroll = scrolling;*/} if (aHighlight) {highlightSelection(aReference);} if (!aStop) {window.location='internal://topreference?' + aReference;}} catch (err) {console.log(err.message);}} /*END scrollToReference*/");
				vBuilder.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");

				if (aIsExtra)
				{
					vBuilder.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference); if (typeof vElement != 'undefined' && vElement != null) {if (vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}}}");
				}
				else
				{
					vBuilder.append("function highlightSelection (aReference) {}");
				}

				vBuilder.append("function checkNoFling() {if (mTimeoutHandle === null) {findTopVerse();}}");
				vBuilder.append("function onTouchStart(aEvent) {mScrolledAfterTouch = false; if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}}");
				vBuilder.append("function onTouchEnd(aEvent) {if (mTouchMoved) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 50);}}");
				vBuilder.append("function onTouchMove(aEvent) {mTouchMoved = true;}");
				vBuilder.append("addEventListener('touchstart', onTouchStart);");
				vBuilder.append("addEventListener('touchend', onTouchEnd);");
				vBuilder.append("addEventListener('touchmove', onTouchMove);");
				vBuilder.append("addEventListener('touchcancel', findTopVerse);");

				if (aVerse.getVerse() > 0)
				{
					vBuilder.append("window.onload=function () {/*window.onscroll = scrolling;*/ window.location='internal://prefetch?leading';}</script></head><body>" + (aIsExtra ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
				else
				{
					vBuilder.append("window.onload=function () {/*window.onscroll = scrolling;*/}</script></head><body>" + (aIsExtra ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			}
		}

		// The casts require aVerse to be a CrossReference.
		int vDivision = ((CrossReference)aVerse).getDivision();
		int vBook = ((CrossReference)aVerse).getBook();
		int vChapter = ((CrossReference)aVerse).getChapter();
		int vVerse = ((CrossReference)aVerse).getVerse();
		Cursor vCursor;
		String[] vArgs;

		// In dictionary chapter mode an in-range chapter starts with a bold "Chapter N" heading,
		// or only spacing when ChapterHeadings is off.
		if (aDictionary && aIsExtra && aVerse.getChapter() > 0 && isInRange(aVerse))
		{
			if (vCompactHeadings)
			{
				vBuilder.append("<p/><span id=\"heading-" + getBookId() + ":" + vDivision + ":" + vBook + ":" + vChapter + ":1\" style=\"font-weight: bold\">Chapter " + vChapter + "</span><br/>");
			}
			else
			{
				vBuilder.append("<p/><br/>");
			}
		}

		vArgs = new String[]{"" + vDivision, "" + vBook, "" + vChapter};
		// Whole-chapter mode fetches all verses of the chapter, otherwise only vVerse; rows with
		// empty text are skipped and rows arrive in reading order.
		vCursor = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, VerseName, TRIM(VerseText) FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? " + (aIsExtra ? "" : "AND VERSE = " + vVerse) + " AND VerseText <> '' ORDER BY Division, Book, Chapter, Verse", vArgs);

		if (vCursor != null)
		{
			// One CrossReference is reused for each row's coordinates, and the icon strings
			// persist across rows and are reset only when attachments are shown.
			CrossReference vCrossReference = new CrossReference("Cross Reference", getBookId());
			String vBookmarkImage = "";
			String vNoteImage = "";
			int vLastVerse = 0;

			while (vCursor.moveToNext() && !isAllowed(aSearch))
			{
				String vVerseNumber = vCursor.getString(4);
				// Markup is normalised first: in dictionary mode "a <b> c" becomes "a {b} c" and
				// then "a <strong>b</strong> c"; in plain mode it becomes "a  b c", with braces
				// dropped and newlines turned into spaces instead of <br/>.
				String vVerseText = vCursor.getString(5).replace("<", aDictionary ? "{" : " ").replace(">", aDictionary ? "}" : "").replace("{", aDictionary ? "<strong>" : "").replace("}", aDictionary ? "</strong>" : "").replace("\n", aDictionary ? "<br/>" : " ");
				String vPreamble = "";
				String vTranslatorNote = "";
				int vPreambleStart = vVerseText.indexOf("%");

				//A heading is enclosed in %...%
				if (vPreambleStart >= 0)
				{
					// The heading spans from the first to the last %; in dictionary chapter mode
					// it becomes a bold preamble where the first | is removed and the next becomes
					// a line break, e.g. "%A|B|C%" gives "<b>AB</br>C</b><br/>". The heading is
					// stripped from the verse text in every mode.
					int vPreambleEnd = vVerseText.lastIndexOf("%");

					if (aDictionary && aIsExtra)
					{
						vPreamble = ((aVerse.getVerse() > 1 ? "<br/>" : "") + "<b>" + vVerseText.substring(vPreambleStart + 1, vPreambleEnd).trim() + "</b><br/>").replaceFirst("\\|", "").replaceFirst("\\|", "</br>");
					}

					vVerseText = vVerseText.substring(vPreambleEnd + 1).trim();
				}

				//A note is enclosed in #...#
				int vNoteStart = vVerseText.indexOf("#");
				int vNoteEnd = vVerseText.lastIndexOf("#");

				// A note needs two distinct # characters; everything up to the last # is removed
				// from the verse, and the note itself is shown only in dictionary chapter mode.
				if (vNoteStart >= 0 && vNoteEnd != vNoteStart)
				{
					if (aDictionary && aIsExtra)
					{
						vTranslatorNote = (aVerse.getVerse() > 1 ? "<br/>" : "") + vVerseText.substring(vNoteStart, vNoteEnd).trim() + "<br/>";
					}

					vVerseText = vVerseText.substring(vNoteEnd + 1).trim();
				}

				//A leading $ hides the verse number
				boolean vHideVerseNumber = vVerseText.trim().startsWith("$");

				if (vHideVerseNumber)
				{
					vVerseText = vVerseText.trim().substring(1);
				}

				StringBuilder vVerseBuilder = new StringBuilder(vVerseText);
				int vLinkStart;

				// Link tags are split on commas and the "[link:" prefix is cut from the first
				// field; with seven or more fields field 5 is the target verse and field 6 the
				// label, with six fields fields 4 and 5, and with fewer the tag is dropped. Each
				// pass rebuilds the text, so the loop ends when no tag remains.
				while ((vLinkStart = vVerseBuilder.indexOf("[link:")) >= 0)
				{
					int vLinkEnd = vVerseBuilder.indexOf("]", vLinkStart);
					String[] vFields = vVerseBuilder.substring(vLinkStart, vLinkEnd).split(",");

					if (vFields.length > 5)
					{
						String vTargetVerse = vFields.length > 6 ? vFields[5] : vFields[4];
						String vLabel = vFields.length > 6 ? vFields[6] : vFields[5];

						if (aFullPage)
						{
							// The click URL carries the span's screen position and the
							// colon-joined target key, so the host can show the reference next to
							// the tapped text.
							vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vLinkStart) + "<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vFields[0].substring(6) + ":" + vFields[1] + ":" + vFields[2] + ":" + vFields[3] + ":" + vFields[4] + ":" + vTargetVerse + "'\">" + vLabel.substring(0, vLabel.length()) + "</span>" + vVerseBuilder.substring(vLinkEnd + 1));
						}
						else
						{
							vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vLinkStart) + vLabel.substring(0, vLabel.length()) + vVerseBuilder.substring(vLinkEnd + 1));
						}
					}
					else
					{
						vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vLinkStart) + vVerseBuilder.substring(vLinkEnd + 1));
					}
				}

				// Note links use field 5, minus its last character, as the label; the prefix
				// "[notelink:" is ten characters, hence substring(10).
				while ((vLinkStart = vVerseBuilder.indexOf("[notelink:")) >= 0)
				{
					int vLinkEnd = vVerseBuilder.indexOf("]", vLinkStart);
					String[] vFields = vVerseBuilder.substring(vLinkStart, vLinkEnd).split(",");

					if (vFields.length > 0)
					{
						if (aFullPage)
						{
							vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vLinkStart) + "<span class=\"link\" onclick=\"window.location='internal://studynoteclick?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vFields[0].substring(10) + ":" + vFields[1] + ":" + vFields[2] + ":" + vFields[3] + ":" + vFields[4] + ":" + vFields[4] + "'\">" + vFields[5].substring(0, vFields[5].length() - 1) + "</span>" + vVerseBuilder.substring(vLinkEnd + 1));
						}
						else
						{
							vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vLinkStart) + vFields[5].substring(0, vFields[5].length() - 1) + vVerseBuilder.substring(vLinkEnd + 1));
						}
					}
				}

				// Summary links are always rendered as clickable spans, even when aFullPage is
				// false, using fields 1 and 2 as division and book and field 6 minus its last
				// character as label.
				while ((vLinkStart = vVerseBuilder.indexOf("[summarylink:")) >= 0)
				{
					int vLinkEnd = vVerseBuilder.indexOf("]", vLinkStart);
					String[] vFields = vVerseBuilder.substring(vLinkStart, vLinkEnd).split(",");

					if (vFields.length > 0)
					{
						vVerseBuilder = new StringBuilder(vVerseBuilder.substring(0, vLinkStart) + "<span class=\"link\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vFields[1] + ":" + vFields[2] + ":1'\">" + vFields[6].substring(0, vFields[6].length() - 1) + "</span>" + vVerseBuilder.substring(vLinkEnd + 1));
					}
				}

				vVerseText = vVerseBuilder.toString();
				vVerseBuilder.setLength(0);

				// Dictionary mode alone builds word-level markup; plain mode keeps the text as is.
				if (aDictionary)
				{
					vCrossReference.setDivision(vCursor.getInt(0));
					vCrossReference.setBook(vCursor.getInt(1));
					vCrossReference.setChapter(vCursor.getInt(2));
					vCrossReference.setVerse(vCursor.getInt(3));

					// Icon colour follows the background's HSV brightness: below 0.5, as on a
					// black background with value 0, the white bookmark and note images are used.
					if (vShowAttachments)
					{
						float vHSV[] = new float[3];

						Color.colorToHSV(vBackgroundColour, vHSV);

						if (PersonalDataStore.getInstance().getBookmarksByReference(vCrossReference).length > 0)
						{
							if (vHSV[2] < 0.5f)
							{
								// The click key combines this book id, aVerse's division, book and
								// chapter, and the row's own verse number.
								vBookmarkImage = "<img src=\"bookmark_white.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aVerse.getDivision() + ":" + aVerse.getBook() + ":" + aVerse.getChapter() + ":" + vCrossReference.getVerse() + "'\"/>";
							}
							else
							{
								vBookmarkImage = "<img src=\"bookmark.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aVerse.getDivision() + ":" + aVerse.getBook() + ":" + aVerse.getChapter() + ":" + vCrossReference.getVerse() + "'\"/>";
							}
						}
						else
						{
							vBookmarkImage = "";
						}

						if (PersonalDataStore.getInstance().getMarginNotesByReference(vCrossReference).length > 0)
						{
							if (vHSV[2] < 0.5f)
							{
								vNoteImage = "<img src=\"note_white.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aVerse.getDivision() + ":" + aVerse.getBook() + ":" + aVerse.getChapter() + ":" + vCrossReference.getVerse() + "'\"/>";
							}
							else
							{
								vNoteImage = "<img src=\"note.png\" style=\"height: " + vFontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aVerse.getDivision() + ":" + aVerse.getBook() + ":" + aVerse.getChapter() + ":" + vCrossReference.getVerse() + "'\"/>";
							}
						}
						else
						{
							vNoteImage = "";
						}
					}

					Category vCategory = null;
					SparseArray<Underline> vUnderlineArray;
					SparseArray<Highlight> vHighlightArray;

					// Highlights and underlines are read as SparseArrays: key 0 styles the whole
					// verse and key n styles the nth word.
					if (vShowHighlightsUnderlines)
					{
						vHighlightArray = PersonalDataStore.getInstance().getHighlights(vCrossReference);
						vUnderlineArray = PersonalDataStore.getInstance().getUnderlines(vCrossReference);
						vCategory = PersonalDataStore.getInstance().getCategoryForReference(vCrossReference);
					}
					else
					{
						vUnderlineArray = null;
						vHighlightArray = null;
					}

					// The concordance map is keyed by the 1-based word number as a string, which
					// lines up with splitting the text on single spaces below.
					Map<String, ArrayList<BookmarkData>> vConcordanceMap = loadConcordance(vCrossReference);
					ArrayList<String> vVerseWords = new ArrayList<String>();
					vVerseWords.addAll(Arrays.asList(vVerseText.split(" ")));
					String vVerseStyleStart;
					String vVerseStyleEnd;

					if (vShowHighlightsUnderlines)
					{
						// A category colour outside 0 to 0xffffff has 0xff000000 subtracted, so
						// 0xff336699 becomes 0x336699 before its RGB parts are written with 0.6
						// opacity.
						if (vCategory != null)
						{
							int vOriginalColour = vCategory.getColour();
							int vColour = vCategory.getColour();

							if (vOriginalColour >  0xffffff || vOriginalColour < 0)
							{
								vColour -= 0xff000000;
							}

							vVerseStyleStart = "<span style=\"background-color: rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
							vVerseStyleEnd = "</span>";
						}
						else
						{
							vVerseStyleStart = "";
							vVerseStyleEnd = "";
						}

						// A whole-verse highlight replaces the category colour, using its
						// getVerse() value as the colour; a whole-verse underline is nested inside
						// whichever background span applies.
						Highlight vHighlight = vHighlightArray.get(0);

						if (vHighlight != null)
						{
							int vColour = vHighlight.getVerse();
							vVerseStyleStart = "<span style=\"background-color: rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
							vVerseStyleEnd = "</span>";
						}

						Underline vUnderline = vUnderlineArray.get(0);

						if (vUnderline != null)
						{
							int vColour = vUnderline.getVerse();
							vVerseStyleStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
							vVerseStyleEnd += "</span>";
						}
					}
					else
					{
						vVerseStyleEnd = "";
						vVerseStyleStart = "";
					}

					//Set while a word sits inside markup that was split on spaces
					boolean vInSpan = false;

					switch (1)    //Concordance links are fixed to the multi-link style
					{
						// Multi-link style: each word gets words-of-Christ, highlight, search and
						// italic or bold markup, then one clickable span listing all of its
						// concordance entries.
						case 1:
						{
							boolean vInWordsOfChrist = false;

							for (int vIndex = 0; vIndex < vVerseWords.size() && !isAllowed(aSearch); vIndex++)
							{
								vVerseWords.set(vIndex, vVerseWords.get(vIndex).trim());
								String vWordsOfChristStart = "";
								String vWordsOfChristEnd = "";

								// Once a word ends with "<span", meaning the space split cut
								// inserted markup apart, words pass through untouched until one
								// carries the closing "</span>".
								if (!vInSpan)
								{
									vInSpan = vVerseWords.get(vIndex).endsWith("<span");
								}

								if (!vInSpan)
								{
									// A word starting with | opens a words-of-Christ span and one
									// ending with | closes it; the markers are removed, and a lone
									// "|" becomes an empty word.
									if (vVerseWords.get(vIndex).startsWith("|") && !vInWordsOfChrist)
									{
										if (vVerseWords.get(vIndex).length() > 1)
										{
											vVerseWords.set(vIndex, vVerseWords.get(vIndex).substring(1));
										}
										else
										{
											vVerseWords.set(vIndex, "");
										}

										vInWordsOfChrist = true;
										vWordsOfChristStart = "<span class=\"wordsofchrist\">";
									}

									if (vVerseWords.get(vIndex).endsWith("|") && vInWordsOfChrist)
									{
										vWordsOfChristEnd = "</span>";
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).substring(0, vVerseWords.get(vIndex).length() - 1));
										vInWordsOfChrist = false;
									}

									String vMarkStart = "";
									String vMarkEnd = "";

									if (vShowHighlightsUnderlines)
									{
										// Per-word styling uses key vIndex + 1; an underline span
										// is placed inside the highlight span so the two close in
										// the right order.
										Highlight vHighlight = vHighlightArray.get(vIndex + 1);

										if (vHighlight != null)
										{
											int vColour = vHighlight.getVerse();
											vMarkStart = "<span style=\"background-color: rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
											vMarkEnd = "</span>";
										}

										Underline vUnderline = vUnderlineArray.get(vIndex + 1);

										if (vUnderline != null)
										{
											int vColour = vUnderline.getVerse();
											vMarkStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
											vMarkEnd = "</span>" + vMarkEnd;
										}
									}

									String vWord = vVerseWords.get(vIndex).trim();

									if (!vCaseSensitive)
									{
										vWord = vWord.toUpperCase(Locale.ENGLISH);
									}

									// A word is marked when it equals the scroll term or appears
									// in it as a whole space-separated word, e.g. aScroll "LIVING
									// WATER" marks both "living" and "water".
									if (aScroll != null && (aScroll.equals(vWord) || aScroll.startsWith(vWord + " ") || aScroll.indexOf(" " + vWord + " ") >= 0 || aScroll.endsWith(" " + vWord)))
									{
										vMarkStart = "<span class=\"searchterm\">" + vMarkStart;
										vMarkEnd += "</span>";
									}

									StringBuilder vLinks = new StringBuilder();
									// Each concordance entry adds "conlink=" with start, label and
									// book id, followed by "&", e.g. "conlink=1:abc:" plus the
									// book id plus "&"; a word with any entries becomes one
									// multilink span.
									ArrayList<BookmarkData> vEntries = vConcordanceMap.get("" + (vIndex + 1));

									if (vEntries != null)
									{
										for (BookmarkData vEntry : vEntries)
										{
											// A word is also marked when one of its entries'
											// labels equals aScroll, which highlights hits of a
											// label search.
											if (aScroll != null && vEntry.getLabel().equals(aScroll))
											{
												vMarkStart = "<span class=\"searchterm\">" + vMarkStart;
												vMarkEnd += "</span>";
											}

											vLinks.append("conlink=");
											vLinks.append(vEntry.getStart());
											vLinks.append(":");
											vLinks.append(vEntry.getLabel());
											vLinks.append(":");
											vLinks.append(getBookId());
											vLinks.append("&");
										}
									}

									if (vLinks.length() > 0)
									{
										vVerseWords.set(vIndex, "<span class=\"link\" onclick=\"window.location='internal://multilink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vLinks + "'\">" + vMarkStart + vVerseWords.get(vIndex) + vMarkEnd + "</span>");
									}
									else if (vMarkStart.length() > 0)
									{
										vVerseWords.set(vIndex, vMarkStart + vVerseWords.get(vIndex) + vMarkEnd);
									}

									String vItalicsStart;

									// Brace and strong markers are removed from the word and
									// re-added outside its span so the tags stay balanced.
									if (vVerseWords.get(vIndex).indexOf("{") >= 0)
									{
										vItalicsStart = "<i>";
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).replaceAll("[{]", ""));
									}
									else
									{
										vItalicsStart = "";
									}

									String vItalicsEnd;

									if (vVerseWords.get(vIndex).indexOf("}") >= 0)
									{
										vItalicsEnd = "</i>";
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).replaceAll("[}]", ""));
									}
									else
									{
										vItalicsEnd = "";
									}

									String vBoldStart;

									if (vVerseWords.get(vIndex).startsWith("<strong>"))
									{
										vBoldStart = "<strong>";
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).substring(8));
									}
									else
									{
										vBoldStart = "";
									}

									String vBoldEnd;

									if (vVerseWords.get(vIndex).indexOf("</strong>") >= 0)
									{
										vBoldEnd = "</strong>";
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).replace("</strong>", ""));
									}
									else
									{
										vBoldEnd = "";
									}

									// Each word is wrapped in a span with id "word" plus its
									// 1-based index, the same numbering used by highlights and the
									// concordance.
									vVerseWords.set(vIndex, vWordsOfChristStart + vItalicsStart + vBoldStart + "<span id=\"word" + (vIndex + 1) + "\">" + vVerseWords.get(vIndex).trim() + "</span>" + vBoldEnd + vItalicsEnd + vWordsOfChristEnd);
								}

								// The pass-through state ends after a word containing "</span>"
								// unless that word itself opens a new span.
								vInSpan = vInSpan && vVerseWords.get(vIndex).indexOf("</span>") >= 0 && !vVerseWords.get(vIndex).endsWith("<span") ? false : vInSpan;
							}
							break;
						}
						// Separate-link style: each concordance entry becomes its own conlink span
						// whose label follows the word, instead of one multilink span.
						case 2:
						{
							boolean vInWordsOfChrist = false;

							for (int vIndex = 0; vIndex < vVerseWords.size() && !isAllowed(aSearch); vIndex++)
							{
								vVerseWords.set(vIndex, vVerseWords.get(vIndex).trim());
								String vWordsOfChristStart = "";
								String vItalicsStart = "";
								String vItalicsEnd = "";
								String vBoldStart = "";
								String vBoldEnd = "";

								if (!vInSpan)
								{
									vInSpan = vVerseWords.get(vIndex).endsWith("<span");
								}

								if (!vInSpan)
								{
									if (vVerseWords.get(vIndex).startsWith("|") && !vInWordsOfChrist)
									{
										vInWordsOfChrist = true;

										if (vVerseWords.get(vIndex).length() > 1)
										{
											vVerseWords.set(vIndex, vVerseWords.get(vIndex).substring(1));
											vWordsOfChristStart = "<span class=\"wordsofchrist\">";
										}
										else
										{
											vVerseWords.set(vIndex, "");
											vWordsOfChristStart = "<span class=\"wordsofchrist\">";
										}
									}

									String vWordsOfChristEnd;

									if (vVerseWords.get(vIndex).endsWith("|") && vInWordsOfChrist)
									{
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).substring(0, vVerseWords.get(vIndex).length() - 1));
										vInWordsOfChrist = false;
										vWordsOfChristEnd = "</span>";
									}
									else
									{
										vWordsOfChristEnd = "";
									}

									String vMarkStart = "";
									String vMarkEnd = "";

									if (vShowHighlightsUnderlines)
									{
										Highlight vHighlight = vHighlightArray.get(vIndex + 1);

										if (vHighlight != null)
										{
											int vColour = vHighlight.getVerse();
											vMarkStart = "<span style=\"background-color: rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
											vMarkEnd = "</span>";
										}

										Underline vUnderline = vUnderlineArray.get(vIndex + 1);

										if (vUnderline != null)
										{
											int vColour = vUnderline.getVerse();
											vMarkStart += "<span style=\"text-decoration: none; border-bottom: 2px solid rgba(" + Color.red(vColour) + "," + Color.green(vColour) + "," + Color.blue(vColour) + ",0.6);\">";
											vMarkEnd = "</span>" + vMarkEnd;
										}
									}

									// One punctuation character is removed from each end before
									// comparing with the scroll term, e.g. "(water," becomes
									// "water".
									String vWord = vVerseWords.get(vIndex).replaceAll("^[!\"%'(),-./:;?[\\\\]{}]", "").replaceAll("[!\"%'(),-./:;?[\\\\]{}]$", "");

									if (!vCaseSensitive)
									{
										vWord = vWord.toUpperCase(Locale.ENGLISH);
									}

									if (aScroll != null && (aScroll.equals(vWord) || aScroll.startsWith(vWord + " ") || aScroll.indexOf(" " + vWord + " ") >= 0 || aScroll.endsWith(" " + vWord)))
									{
										vMarkStart = "<span class=\"searchterm\">" + vMarkStart;
										vMarkEnd += "</span>";
									}

									StringBuilder vLinks = new StringBuilder();
									ArrayList<BookmarkData> vEntries = vConcordanceMap.get("" + (vIndex + 1));

									if (vEntries != null)
									{
										for (BookmarkData vEntry : vEntries)
										{
											if (aScroll != null && vEntry.getLabel().equals(aScroll))
											{
												vMarkStart = "<span class=\"searchterm\">" + vMarkStart;
												vMarkEnd += "</span>";
											}

											vLinks.append("<span class=\"link\" onclick=\"window.location='internal://conlink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
											vLinks.append(vEntry.getStart());
											vLinks.append(":");
											vLinks.append(vEntry.getLabel());
											vLinks.append(":");
											vLinks.append(getBookId());
											vLinks.append("'\">");
											vLinks.append(vEntry.getLabel());
											vLinks.append("</span> ");
										}
									}

									if (vVerseWords.get(vIndex).indexOf("{") >= 0)
									{
										vItalicsStart = "<i>";
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).replaceAll("[{]", ""));
									}

									if (vVerseWords.get(vIndex).indexOf("}") >= 0)
									{
										vItalicsEnd = "</i>";
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).replaceAll("[}]", ""));
									}

									if (vVerseWords.get(vIndex).startsWith("<strong>"))
									{
										vBoldStart = "<strong>";
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).substring(8));
									}

									if (vVerseWords.get(vIndex).indexOf("</strong>") >= 0)
									{
										vBoldEnd = "</strong>";
										vVerseWords.set(vIndex, vVerseWords.get(vIndex).replace("</strong>", ""));
									}

									vVerseWords.set(vIndex, vWordsOfChristStart + vItalicsStart + vBoldStart + "<span id=\"word" + (vIndex + 1) + "\">" + vBoldEnd + vMarkStart + vVerseWords.get(vIndex).trim() + vMarkEnd + vLinks + "</span>" + vItalicsEnd + vWordsOfChristEnd);
								}

								vInSpan = vInSpan && vVerseWords.get(vIndex).indexOf("</span>") >= 0 && !vVerseWords.get(vIndex).endsWith("<span") ? false : vInSpan;
							}
							break;
						}
						default:
							break;
					}

					// Words are joined with single spaces and wrapped in a versespan whose id is
					// bookId:division:book:chapter:verse, the id looked up by highlightSelection
					// and scrollToReference.
					StringBuilder vWordBuilder = new StringBuilder();

					for (String vWord : vVerseWords)
					{
						vWordBuilder.append(vWord);
						vWordBuilder.append(" ");
					}

					vVerseText = "<span class=\"versespan\" id=\"" + getBookId() + ":" + vCrossReference.getDivision() + ":" + vCrossReference.getBook() + ":" + vCrossReference.getChapter() + ":" + vCrossReference.getVerse() + "\">" + vVerseStyleStart + vWordBuilder.toString() + vVerseStyleEnd + "</span>";
				}

				// Leftover | markers are removed, and the underscore forms <tr_ and <td_ become
				// real tags; the underscore keeps each tag one word through the space split above.
				vVerseText = vVerseText.replaceAll("[|]", "").replaceAll("<tr_", "<tr ").replaceAll("<td_", "<td ");

				int vImageStart;

				// Each [img:] tag is replaced by a centred image that opens imageview on click;
				// the path first drops the name's final five characters, and if that file is
				// missing it uses the full name prefixed with a dot.
				while ((vImageStart = vVerseText.indexOf("[img:")) >= 0)
				{
					int vImageEnd = vVerseText.indexOf("]", vImageStart);
					String vImageUrl = vReferenceDir + File.separator + vVerseText.substring(vImageStart + 5, vImageEnd - 5);

					if (!new File(vImageUrl).exists())
					{
						vImageUrl = vReferenceDir + File.separator + "." + vVerseText.substring(vImageStart + 5, vImageEnd);
					}

					vVerseText = vVerseText.substring(0, vImageStart) + "<center><img src=\"file://" + vImageUrl + "\"/ style=\"max-width: 80%%; max-height: 80%%; -webkit-column-break-inside: avoid\" onclick=\"window.location='internal://imageview?" + vImageUrl + "'\"></center><br/>" + vVerseText.substring(vImageEnd + 1);
				}

				// On verse 1 in compare mode, summary links appear when the book (chapter 0, verse
				// 0) or the chapter (verse 0) has text in range.
				if (vCrossReference.getVerse() == 1 && aCompareMode)
				{
					boolean vBookSummary;
					boolean vChapterSummary;
					CrossReference vSummaryReference = (CrossReference)vCrossReference.copy();

					vSummaryReference.setChapter(0);
					vSummaryReference.setVerse(0);

					vBookSummary = isInRange(vSummaryReference);

					vSummaryReference.setChapter(aVerse.getChapter());
					vChapterSummary = isInRange(vSummaryReference);

					if (vBookSummary)
					{
						vBuilder.append("<span class=\"summarylink\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vSummaryReference.getDivision() + ":" + vSummaryReference.getBook() + "'\">Book Summary</span>");

						if (vChapterSummary)
						{
							vBuilder.append("&nbsp;&nbsp;");
						}
						else
						{
							vBuilder.append("<p/>");
						}
					}

					if (vChapterSummary)
					{
						vBuilder.append("<span class=\"summarylink\" onclick=\"window.location='internal://chaptersummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + vSummaryReference.getDivision() + ":" + vSummaryReference.getBook() + ":" + vSummaryReference.getChapter() + "'\">Chapter Summary</span></p>");
					}
				}

				// Empty spans with ids division:book:chapter:n are emitted for verses 1 up to one
				// before aVerse's verse; vLastVerse is then set to that verse, so after the first
				// row nothing more is added, e.g. verse 5 gives spans for 1 to 4.
				if (aIsExtra)
				{
					for (int vIndex = vLastVerse + 1; vIndex < aVerse.getVerse(); vIndex++)
					{
						vBuilder.append("<span id=\"");
						vBuilder.append(aVerse.getDivision());
						vBuilder.append(":");
						vBuilder.append(aVerse.getBook());
						vBuilder.append(":");
						vBuilder.append(aVerse.getChapter());
						vBuilder.append(":");
						vBuilder.append(vIndex);
						vBuilder.append("\"/>");
					}
				}

				vBuilder.append(vPreamble);
				vBuilder.append(vTranslatorNote);

				if (aDictionary)
				{
					vBuilder.append("<a name=\"");
					vBuilder.append(getBookId());
					vBuilder.append(":");
					vBuilder.append(vCrossReference.getDivision());
					vBuilder.append(":");
					vBuilder.append(vCrossReference.getBook());
					vBuilder.append(":");
					vBuilder.append(vCrossReference.getChapter());
					vBuilder.append(":");
					vBuilder.append(vCrossReference.getVerse());
					vBuilder.append("\"/>");
					vBuilder.append(vBookmarkImage);
					vBuilder.append(vNoteImage);
					vBuilder.append("<a id=\"verseselector:" + getBookId() + ":" + vCrossReference.getDivision() + ":" + vCrossReference.getBook() + ":" + vCrossReference.getChapter() + ":" + vCrossReference.getVerse() + "\" class=\"verseselector\" href=\"internal://verseclick?" + getBookId() + ":" + vCrossReference.getDivision() + ":" + vCrossReference.getBook() + ":" + vCrossReference.getChapter() + ":" + vCrossReference.getVerse() + "\">");

					if (vCrossReference.getVerse() > 0 && !vHideVerseNumber)
					{
						vBuilder.append(vVerseNumber);
					}
					else
					{
						vBuilder.append("&nbsp;");
					}

					vBuilder.append(" </a>");
				}

				vBuilder.append(vVerseText);

				if (aDictionary)
				{
					// Paragraph mode keeps verses on one running line; otherwise each verse ends
					// with a line break.
					if (vParagraphMode)
					{
						vBuilder.append("&nbsp;");
					}
					else
					{
						vBuilder.append("<br/>");
					}
				}

				vLastVerse = aVerse.getVerse();
			}

			vCursor.close();
		}

		// Closes the main div opened in whole-chapter compare mode and ends the document started
		// in the head.
		if (aCompareMode)
		{
			if (aIsExtra)
			{
				vBuilder.append("</div>");
			}

			vBuilder.append("<hr/></body></html>");
		}

		String vResult = vBuilder.toString();

		//Small capitals are written out as plain letters or as a smaller font
		vResult = !aDictionary ? vResult.replaceAll("[{]", "").replaceAll("[}]", "").replaceAll("\u1d0f\u0280\u1d05", "ORD").replaceAll("\u1d0f\u1d05", "OD").replaceAll("\u0299.\u1d04.", "B.C.").replaceAll("\u1d00.\u1d05.", "A.D.") : vResult.replaceAll("\u1d0f\u0280\u1d05", "<span style=\"font-size: smaller;\">ORD</span>").replaceAll("\u1d0f\u1d05", "<span style=\"font-size: smaller;\">OD</span>").replaceAll("\u0299.\u1d04.", "<span style=\"font-size: smaller;\">B.C.</span>").replaceAll("\u1d00.\u1d05.", "<span style=\"font-size: smaller;\">A.D.</span>").replace("<sc>", "<span style=\"font-size: smaller;\">").replace("</sc>", "</span>").replace("<th_colspan", "<th colspan").replace("<td_colspan", "<td colspan");

		// A true isAllowed result discards everything built and returns null; otherwise the filter
		// added at entry is removed.
		if (isAllowed(aSearch))
		{
			vResult = null;
		}
		else
		{
			removeFilter(aSearch);
		}

		return vResult;
	}

	/**
	 * Looks up the Dictionary definition for division aBook and label aSearch, prefixes the book's
	 * short title in bold, appends getExtraDefinition, and links every word that parses as an
	 * integer once ;, ) and , are removed. Returns "" when no row matches.
	 */
	@Override
	public String lookupVerse(String aSearch, int aBook)
	{
		String vVerseText = "";
		Cursor vCursor;
		String[] vArgs = {"" + aBook, aSearch};
		StringBuilder vBuilder = null;

		vCursor = getDatabase().rawQuery("SELECT Definition FROM Dictionary WHERE Division = ? AND Label = ?", vArgs);

		if (vCursor != null)
		{
			vBuilder = new StringBuilder();

			if (vCursor.moveToFirst())
			{
				vVerseText = vCursor.getString(0);
				vVerseText = "<strong>" + getBookInfo().getShortTitle() + "</strong><p/>" + vVerseText + getExtraDefinition(aSearch, aBook);

				for (String vWord : vVerseText.split(" "))
				{
					String vStrippedWord = vWord.replaceAll("[;),]", "");
					try     //Will be an int if cross reference
					{
						// parseInt throws for any non-integer, which routes the word to the plain
						// branch; e.g. "123;" strips to "123" and becomes a concrosslink keyed
						// aBook:123:bookId that still shows "123;".
						Integer.parseInt(vStrippedWord);
						vBuilder.append("<span class=\"link\" onclick=\"window.location='internal://concrosslink?" + aBook + ":" + vStrippedWord + ":" + getBookId() + "'\">" + vWord + "</span> ");
					}
					catch (Exception e)
					{
						vBuilder.append(vWord);
					}

					vBuilder.append(" ");
				}

				vVerseText = vBuilder.toString();
			}
			vCursor.close();
		}

		return vVerseText;
	}

	/**
	 * Reads every Concordance row of one verse into BookmarkData, reusing its fields: start holds
	 * Division, end Book, column Chapter, row Verse, size the Word position and label the trimmed
	 * Label. Rows are grouped by word position as a string key such as "3", in Word order, for
	 * lookup by formatPassageFull.
	 */
	public Map<String, ArrayList<BookmarkData>> loadConcordance(CrossReference aReference)
	{
		Map<String, ArrayList<BookmarkData>> vConcordanceMap = new HashMap<String, ArrayList<BookmarkData>>();
		Cursor vCursor;
		String[] vArgs = {"" + aReference.getDivision(), "" + aReference.getBook(), "" + aReference.getChapter(), "" + aReference.getVerse()};
		BookmarkData vBookmarkData;
		String vLabel;
		ArrayList<BookmarkData> vArray;

		vCursor = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse, Word, Label FROM Concordance WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word", vArgs);

		if (vCursor != null)
		{
			while (vCursor.moveToNext())
			{
				vBookmarkData = new BookmarkData();
				vBookmarkData.setStart(vCursor.getInt(0));
				vBookmarkData.setEnd(vCursor.getInt(1));
				vBookmarkData.setColumn(vCursor.getInt(2));
				vBookmarkData.setRow(vCursor.getInt(3));
				vBookmarkData.setSize(vCursor.getInt(4));
				vBookmarkData.setLabel(vCursor.getString(5).trim());

				vLabel = "" + vBookmarkData.getSize();
				vArray = vConcordanceMap.get(vLabel);

				if (vArray == null)
				{
					vArray = new ArrayList<BookmarkData>();
				}

				vArray.add(vBookmarkData);
				vConcordanceMap.put(vLabel, vArray);
			}

			vCursor.close();
		}

		return vConcordanceMap;
	}

	/**
	 * True when the verse's row has non-empty text. With aNearestAny an empty row makes it step
	 * back one verse at a time, writing each tried number into aVerse, down to verse 1; e.g. verse
	 * 4 empty and 3 filled leaves aVerse at 3 and returns true. A missing row returns false
	 * without stepping, and any exception yields false.
	 */
	public boolean hasVerseText(Passage aVerse, boolean aNearestAny)
	{
		Cursor vCursor;
		String[] vArgs;
		boolean vExists = false;
		int vVerse;

		ensureOpen();
		try
		{
			if (isDatabaseOpen())
			{
				vArgs = new String[]{"" + aVerse.getDivision(), "" + aVerse.getBook(), "" + aVerse.getChapter(), "" + aVerse.getVerse()};
				vCursor = getDatabase().rawQuery("SELECT VerseText FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?", vArgs);

				if (vCursor != null)
				{
					if (vCursor.moveToFirst())
					{
						if (!vCursor.getString(0).equals(""))
						{
							vExists = true;
						}
						else if (aNearestAny)
						{
							vVerse = aVerse.getVerse();

							while (!vExists && --vVerse > 0)
							{
								aVerse.setVerse(vVerse);

								vExists = hasVerseText(aVerse, false);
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

		return vExists;
	}

	/**
	 * aSection is the 1-based position in SectionNames order, as search passes it; names return in
	 * query order, and an unknown section gives an empty array.
	 */
	@Override
	public String[] getBookNamesInSection(int aSection)
	{
		ArrayList<String> vBookNames = new ArrayList<String>();
		Cursor vCursor;
		String[] vArgs = {"" + aSection};

		vCursor = getDatabase().rawQuery("SELECT bn.Name FROM BookNames bn INNER JOIN SectionBooks sb ON sb.Division = bn.Division AND sb.Book = bn.Book WHERE Section = ?", vArgs);

		if (vCursor != null)
		{
			while (vCursor.moveToNext())
			{
				vBookNames.add(vCursor.getString(0));
			}
			vCursor.close();
		}

		return vBookNames.toArray(new String[0]);
	}

	/**
	 * Returns the division's Name, or null when DivisionNames has no row for it.
	 */
	@Override
	public String getDivisionName(int aTestament)
	{
		String vDivisionTitle = null;
		Cursor vCursor;
		String[] vArgs = {"" + aTestament};

		vCursor = getDatabase().rawQuery("SELECT Name FROM DivisionNames WHERE Division = ?", vArgs);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vDivisionTitle = vCursor.getString(0);
			}
			vCursor.close();
		}

		return vDivisionTitle;
	}

	/**
	 * Returns the ShortName used by formatReference, or null when BookNames has no such row.
	 */
	@Override
	public String getBookShortName(int aTestament, int aBook)
	{
		String vShortName = null;
		Cursor vCursor;
		String[] vArgs = {"" + aTestament, "" + aBook};

		vCursor = getDatabase().rawQuery("SELECT ShortName FROM BookNames WHERE Division = ? AND Book = ?", vArgs);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vShortName = vCursor.getString(0);
			}
			vCursor.close();
		}

		return vShortName;
	}

	/**
	 * Always returns an empty string here; lookupVerse appends the result after the definition
	 * text, so an override can add to every entry.
	 */
	public String getExtraDefinition(String aSearch, int aBook)
	{
		return "";
	}

	/**
	 * Uses nearest-any mode, so a call with an empty verse can move aVerse back to the closest
	 * earlier verse that has text.
	 */
	@Override
	public boolean isInRange(Passage aVerse)
	{
		return hasVerseText(aVerse, true);
	}

	/**
	 * Takes the highest Book number stored for the division as the count, as verseCount does for
	 * verses.
	 */
	@Override
	public int getBookCount(int aTestament)
	{
		int vBookCount = 0;
		Cursor vCursor;
		String[] vArgs = {"" + aTestament};

		vCursor = getDatabase().rawQuery("SELECT MAX(Book) FROM Content WHERE Division = ?", vArgs);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vBookCount = vCursor.getInt(0);
			}
			vCursor.close();
		}

		return vBookCount;
	}

	/**
	 * Takes the highest Chapter number stored for the book as the count.
	 */
	@Override
	public int getChapterCount(int aTestament, int aBook)
	{
		int vChapterCount = 0;
		Cursor vCursor;
		String[] vArgs = {"" + aTestament, "" + aBook};

		vCursor = getDatabase().rawQuery("SELECT MAX(Chapter) FROM Content WHERE Division = ? AND Book = ?", vArgs);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vChapterCount = vCursor.getInt(0);
			}
			vCursor.close();
		}

		return vChapterCount;
	}

	/**
	 * Labels chapter 0 as "Book Summary", verse 0 as "Chapter Summary" and others as "ShortName
	 * chapter:verse"; isInRange runs first and may already have moved aVerse to an earlier verse
	 * with text.
	 */
	@Override
	public String formatReference(Passage aVerse)
	{
		String vReference;

		if (isInRange(aVerse))
		{
			int vDivision = ((CrossReference)aVerse).getDivision();
			int vBook = ((CrossReference)aVerse).getBook();
			int vChapter = ((CrossReference)aVerse).getChapter();
			int vVerse = ((CrossReference)aVerse).getVerse();
			String vBookTitle = getBookShortName(vDivision, vBook);

			if (vChapter == 0)
			{
				vReference = vBookTitle + " Book Summary";
			}
			else if (vVerse != 0)
			{
				vReference = vBookTitle + " " + vChapter + ":" + vVerse;
			}
			else
			{
				vReference = vBookTitle + " Chapter Summary";
			}
		}
		else
		{
			vReference = getBookInfo().getShortTitle() + " No passage for selected reference";
		}

		return vReference;
	}

	/**
	 * Maps a module coordinate to its base coordinate through Mapping, where 0 in Book, Chapter or
	 * Verse matches any value; the first row by descending order wins and its zero fields are
	 * filled from aVerse. With no row, or no cursor, aVerse's values are copied; an exception
	 * returns the copy of the current passage as it stood.
	 */
	@Override
	public Passage resolvePassage(Passage aVerse)
	{
		Cursor vCursor;
		String[] vArgs;
		CrossReference vCrossReference;

		ensureOpen();
		vCrossReference = (CrossReference)getCurrentPassage().copy();

		try
		{
			vArgs = new String[]{"" + aVerse.getDivision(), "" + aVerse.getBook(), "" + aVerse.getChapter(), "" + aVerse.getVerse()};
			vCursor = getDatabase().rawQuery("SELECT BaseDivision, BaseBook, BaseChapter, BaseVerse FROM Mapping WHERE Division = ? AND Book IN (0, ?) AND Chapter IN (0, ?) AND Verse IN (0, ?) ORDER BY BaseDivision DESC, BaseBook DESC, BaseVerse DESC", vArgs);

			if (vCursor != null)
			{
				if (vCursor.moveToFirst())
				{
					vCrossReference.setDivision(vCursor.getInt(0));
					vCrossReference.setBook(vCursor.getInt(1));
					vCrossReference.setChapter(vCursor.getInt(2));
					vCrossReference.setVerse(vCursor.getInt(3));

					if (vCrossReference.getBook() == 0)
					{
						vCrossReference.setBook(aVerse.getBook());
					}

					if (vCrossReference.getChapter() == 0)
					{
						vCrossReference.setChapter(aVerse.getChapter());
					}

					if (vCrossReference.getVerse() == 0)
					{
						vCrossReference.setVerse(aVerse.getVerse());
					}
				}
				else
				{
					vCrossReference.setDivision(aVerse.getDivision());
					vCrossReference.setBook(aVerse.getBook());
					vCrossReference.setChapter(aVerse.getChapter());
					vCrossReference.setVerse(aVerse.getVerse());
				}

				vCursor.close();
			}
			else
			{
				vCrossReference.setDivision(aVerse.getDivision());
				vCrossReference.setBook(aVerse.getBook());
				vCrossReference.setChapter(aVerse.getChapter());
				vCrossReference.setVerse(aVerse.getVerse());
			}
		}
		catch (Exception e)
		{

		}

		aVerse = vCrossReference;
		return aVerse;
	}

	/**
	 * Returns the Value of the named Definition property, or null when the property is absent.
	 */
	@Override
	public String normalizeName(String aName)
	{
		String vDefinitionValue = null;
		Cursor vCursor;
		String[] vArgs = {aName};

		vCursor = getDatabase().rawQuery("SELECT Value FROM Definition WHERE Property = ?", vArgs);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vDefinitionValue = vCursor.getString(0);
			}

			vCursor.close();
		}

		return vDefinitionValue;
	}

	/**
	 * Reverse of resolvePassage: maps a base coordinate to this module's own coordinate, writing
	 * into the current passage object itself. A result not in range is reset to 0:0:0:0, and a
	 * passage without a book id is first tagged with this book's id and type.
	 */
	@Override
	public Passage getLastPassage(Passage aVerse)
	{
		Cursor vCursor;
		String[] vArgs;
		CrossReference vCrossReference;

		ensureOpen();
		vCrossReference = (CrossReference)getCurrentPassage();

		try
		{
			if (vCrossReference.getBookId() == null)
			{
				vCrossReference.setBookId(getBookId());
				vCrossReference.setType("Cross Reference");
			}

			vArgs = new String[]{"" + aVerse.getDivision(), "" + aVerse.getBook(), "" + aVerse.getChapter(), "" + aVerse.getVerse()};
			vCursor = getDatabase().rawQuery("SELECT Division, Book, Chapter, Verse FROM Mapping WHERE BaseDivision = ? AND BaseBook IN (0, ?) AND BaseChapter IN (0, ?) AND BaseVerse IN (0, ?)  ORDER BY Division DESC, Book DESC, Verse DESC", vArgs);

			if (vCursor != null)
			{
				if (vCursor.moveToFirst())
				{
					vCrossReference.setDivision(vCursor.getInt(0));
					vCrossReference.setBook(vCursor.getInt(1));
					vCrossReference.setChapter(vCursor.getInt(2));
					vCrossReference.setVerse(vCursor.getInt(3));

					if (vCrossReference.getBook() == 0)
					{
						vCrossReference.setBook(aVerse.getBook());
					}

					if (vCrossReference.getChapter() == 0)
					{
						vCrossReference.setChapter(aVerse.getChapter());
					}

					if (vCrossReference.getVerse() == 0)
					{
						vCrossReference.setVerse(aVerse.getVerse());
					}
				}
				else
				{
					vCrossReference.setDivision(aVerse.getDivision());
					vCrossReference.setBook(aVerse.getBook());
					vCrossReference.setChapter(aVerse.getChapter());
					vCrossReference.setVerse(aVerse.getVerse());
				}

				vCursor.close();
			}
			else
			{
				vCrossReference.setDivision(aVerse.getDivision());
				vCrossReference.setBook(aVerse.getBook());
				vCrossReference.setChapter(aVerse.getChapter());
				vCrossReference.setVerse(aVerse.getVerse());
			}

			if (!isInRange(vCrossReference))
			{
				vCrossReference.setDivision(0);
				vCrossReference.setBook(0);
				vCrossReference.setChapter(0);
				vCrossReference.setVerse(0);
			}
		}
		catch (Exception e)
		{

		}

		aVerse = vCrossReference;
		return aVerse;
	}

	/**
	 * Matches the whole reference exactly against Name or ShortName and sets chapter 1, verse 1 on
	 * the current passage object; returns null when no book matches.
	 */
	@Override
	public Passage parsePassage(String aReference)
	{
		Passage vParsedVerse = getCurrentPassage();
		Cursor vCursor;
		String[] vArgs = {aReference.replaceAll("[']", "''"), aReference.replaceAll("[']", "''")};

		vCursor = getDatabase().rawQuery("SELECT Division, Book FROM BookNames WHERE Name = ? OR ShortName = ?", vArgs);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vParsedVerse.setDivision(vCursor.getInt(0));
				vParsedVerse.setBook(vCursor.getInt(1));
				vParsedVerse.setChapter(1);
				vParsedVerse.setVerse(1);
			}
			else
			{
				vParsedVerse = null;
			}

			vCursor.close();
		}
		else
		{
			vParsedVerse = null;
		}

		return vParsedVerse;
	}

	/**
	 * Returns the Division numbers of DivisionNames rows with BibleTestament = 1, in query order,
	 * in an array sized by a count of the same rows.
	 */
	@Override
	public int[] getVerseCounts()
	{
		int[] vVerseCounts;
		Cursor vCursor;
		int vIndex = 0;

		vCursor = getDatabase().rawQuery("SELECT COUNT(Division) FROM DivisionNames WHERE BibleTestament = 1", null);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vVerseCounts = new int[vCursor.getInt(0)];
			}
			else
			{
				vVerseCounts = null;
			}

			vCursor.close();

			vCursor = getDatabase().rawQuery("SELECT Division FROM DivisionNames WHERE BibleTestament = 1", null);

			if (vCursor != null)
			{
				while (vCursor.moveToNext())
				{
					vVerseCounts[vIndex++] = vCursor.getInt(0);
				}

				vCursor.close();
			}
		}
		else
		{
			vVerseCounts = new int[0];
		}

		return vVerseCounts;
	}

	/**
	 * Order matters: search maps a section name to its position plus one to choose the
	 * SectionBooks rows.
	 */
	@Override
	public String[] getSectionNames()
	{
		ArrayList<String> vSectionNames = new ArrayList<String>();
		Cursor vCursor;

		vCursor = getDatabase().rawQuery("SELECT Name FROM SectionNames", null);

		if (vCursor != null)
		{
			while (vCursor.moveToNext())
			{
				vSectionNames.add(vCursor.getString(0));
			}
			vCursor.close();
		}

		return vSectionNames.toArray(new String[0]);
	}

	/**
	 * search uses a title's position plus one as its Division value, so this order must follow the
	 * division numbering.
	 */
	@Override
	public String[] getTitles()
	{
		ArrayList<String> vDivisionNames = new ArrayList<String>();
		Cursor vCursor;

		vCursor = getDatabase().rawQuery("SELECT Name FROM DivisionNames", null);

		if (vCursor != null)
		{
			while (vCursor.moveToNext())
			{
				vDivisionNames.add(vCursor.getString(0));
			}
			vCursor.close();
		}

		return vDivisionNames.toArray(new String[0]);
	}

	/**
	 * Uses the highest Division number in Content as the count.
	 */
	@Override
	public int getDivisionCount()
	{
		int vDivision = 0;
		Cursor vCursor;

		vCursor = getDatabase().rawQuery("SELECT MAX(Division) FROM Content", null);

		if (vCursor != null)
		{
			if (vCursor.moveToFirst())
			{
				vDivision = vCursor.getInt(0);
			}
			vCursor.close();
		}

		return vDivision;
	}
}
