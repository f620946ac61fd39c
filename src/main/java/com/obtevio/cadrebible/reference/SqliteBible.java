package com.obtevio.cadrebible.reference;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.obtevio.cadrebible.book.AudioClip;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.book.QueryResult;
import com.obtevio.cadrebible.dictionary.ui.SqliteBibleDatabase;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;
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
 * Every query goes through getDatabase(); formatPassageFull, hasVerseText, resolvePassage and
 * getLastPassage open the database themselves, while the other lookups expect it to be open
 * already.
 */
public class SqliteBible extends BaseBook {

	/**
	 * Starts true and is cleared for good on the first failure of the StudyNote query or of
	 * closing its cursor, after which hasStudyNotes answers false without querying; the flag lasts
	 * as long as this instance.
	 */
	private boolean studyNotesAvailable = true;
	
	/**
	 * The current passage is seeded as a ChildrenPassage for this book because search casts the
	 * result of parsePassage, which is the current passage, and resolvePassage and getLastPassage
	 * cast it directly.
	 */
	public SqliteBible(String resourceId) throws InstantiationException {
		super(resourceId);
		setCurrentPassage(new ChildrenPassage("Children", resourceId));
	}

	/**
	 * Reads the Footnote rows of one verse and groups them by word number. Columns are copied
	 * positionally into HighlightData: Division to start, Book to end, Chapter to color, Verse to
	 * row, Word to size, Label to label and Footnote to note, so size holds the word number and
	 * note the footnote text. The key is that number as a decimal string, matching the index + 1
	 * lookups in formatPassageFull; two footnotes on word 3 give {"3": [a, b]}. No rows, or a null
	 * cursor, give an empty map.
	 */
	private Map<String, ArrayList<HighlightData>> loadFootnotes(ChildrenPassage aPassage) {
		Map<String, ArrayList<HighlightData>> footnotes = new HashMap<String, ArrayList<HighlightData>>();
		ArrayList<HighlightData> highlights = null;
		
		//Load any footnotes for the verse
        Cursor foot = null;
        String footQuery = "SELECT Division, Book, Chapter, Verse, Word, Label, Footnote FROM Footnote WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word";
        // rawQuery binds only strings, so each number is turned into its decimal text by
        // concatenating it with an empty string.
        String[] footParams = {aPassage.getDivision() + "", aPassage.getBook() + "", aPassage.getChapter() + "", aPassage.getVerse() + ""};
        foot = getDatabase().rawQuery(footQuery, footParams);
        
        if (foot != null) {
        	while (foot.moveToNext()) {
        		HighlightData data = new HighlightData();
        		data.setStart(foot.getInt(0));
        		data.setEnd(foot.getInt(1));
        		data.setColor(foot.getInt(2));
        		data.setRow(foot.getInt(3));
        		data.setSize(foot.getInt(4));
        		data.setLabel(foot.getString(5));
        		data.setNote(foot.getString(6));
        		
        		// Get-or-create keeps one list per word; putting the same list back after the
        		// first row for that word changes nothing.
        		highlights = footnotes.get(data.getSize() + "");
        		if (highlights == null)
        			highlights = new ArrayList<HighlightData>();
        		
        		highlights.add(data);
        		footnotes.put(data.getSize() + "", highlights);
        	}
        	
        	foot.close();
        }
        
        return footnotes;
	}

	/**
	 * Checks for study notes against the current reference
	 * @param aPassage Current passage to check for notes against
	 * @return true if a study note covers the passage
	 */
	private boolean hasStudyNotes(ChildrenPassage aPassage) {
		boolean hasStudyNotes = false;
		// Once a failure has cleared studyNotesAvailable the method returns false at once, so a
		// book without study-note data pays for the failing query only once.
		if (studyNotesAvailable) {
			hasStudyNotes = true;
            int count = 0;
            Cursor notes = null;
            // The WHERE condition and its arguments both come from inherited members,
            // STUDY_NOTE_COVERS and studyNoteArguments, so their placeholders must stay equal in
            // number and order.
            String notesQuery = "SELECT count(*) FROM StudyNote WHERE " + STUDY_NOTE_COVERS;
            String[] notesParams = studyNoteArguments(aPassage);
            try {
                notes = getDatabase().rawQuery(notesQuery, notesParams);
                // A null cursor gives false but, unlike an exception, leaves studyNotesAvailable
                // set, so the next call queries again.
                if (notes == null)
                	return false;
                
                // count(*) yields one row; a count of zero, or no row at all, turns the optimistic
                // true set above into false.
                if (notes.moveToFirst()) {
                	count = notes.getInt(0);
                	if (count <= 0)
                		hasStudyNotes = false;
                } else
                	hasStudyNotes = false;
            } catch (Exception e) {
                // Any exception from the query, for example when the database has no StudyNote
                // table, disables the check for the rest of this instance's life.
                studyNotesAvailable = false;
                return false;
            }
            
            // Closing is guarded separately; if close throws, the flag is cleared but the result
            // already computed is still returned below.
            try {
            	notes.close();
            	return hasStudyNotes;
            } catch (Exception e) {
            	studyNotesAvailable = false;
            }
        }
		
		return hasStudyNotes;
	}
	
	/**
	 * Reads the CrossReference rows of one verse into a two-level map: the outer key is the Word
	 * column as a decimal string, the inner key the Label column. Columns are copied positionally
	 * into ReaderSettings: Division, Book, Chapter and Verse into fontSize, lineSpacing, margin
	 * and padding; Word into textColor; Label into fontName; CrossRefDb into backgroundName;
	 * CrossRefDivision through CrossRefEndVerse into pageWidth, pageHeight, topInset, bottomInset
	 * and sideInset. formatPassageFull reads the last six back as the target
	 * db:division:book:chapter:verse:endVerse.
	 */
	private Map<String, Map<String, ArrayList<ReaderSettings>>> loadCrossReferences(ChildrenPassage aPassage) {
		Map<String, ArrayList<ReaderSettings>> innerMap = null;
		Map<String, Map<String, ArrayList<ReaderSettings>>> crossRefs = new HashMap<String, Map<String, ArrayList<ReaderSettings>>>();
		ArrayList<ReaderSettings> refs = null;
		
		 //Load any cross references for the verse
        Cursor refCursor = null;
        String refQuery = "SELECT Division, Book, Chapter, Verse, Word, Label, CrossRefDb, CrossRefDivision, CrossRefBook, CrossRefChapter, CrossRefVerse, CrossRefEndVerse FROM CrossReference WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word";
        String[] refParams = {aPassage.getDivision() + "", aPassage.getBook() + "", aPassage.getChapter() + "", aPassage.getVerse()  + ""};
        
        refCursor = getDatabase().rawQuery(refQuery, refParams);
        if (refCursor != null) {
        	while (refCursor.moveToNext()) {
        		ReaderSettings ref = new ReaderSettings();
        		ref.setFontSize(refCursor.getInt(0));
        		ref.setLineSpacing(refCursor.getInt(1));
        		ref.setMargin(refCursor.getInt(2));
        		ref.setPadding(refCursor.getInt(3));
        		ref.setTextColor(refCursor.getInt(4));
        		ref.setFontName(refCursor.getString(5));
        		ref.setBackgroundName(refCursor.getString(6));
        		ref.setPageWidth(refCursor.getInt(7));
        		ref.setPageHeight(refCursor.getInt(8));
        		ref.setTopInset(refCursor.getInt(9));
        		ref.setBottomInset(refCursor.getInt(10));
        		ref.setSideInset(refCursor.getInt(11));
        		
        		// An empty CrossRefDb stands for a target in this same book, so it is replaced by
        		// getBookId() and every emitted target then names its book explicitly.
        		if (ref.getBackgroundName().equals(""))
        			ref.setBackgroundName(getBookId());
        		
        		// Example: two rows on word 4 labelled a and b give {"4": {"a": [row1], "b":
        		// [row2]}}; link mode 2 then draws one marker per label, while link mode 1
        		// flattens all of them into one multilink.
        		innerMap = crossRefs.get(ref.getTextColor() + "");
        		if (innerMap == null)
        			innerMap = new HashMap<String, ArrayList<ReaderSettings>>();
        		
        		refs = innerMap.get(ref.getFontName());
        		if (refs == null)
        			refs = new ArrayList<ReaderSettings>();
        		
        		refs.add(ref);
        		innerMap.put(ref.getFontName(), refs);
        		crossRefs.put(ref.getTextColor() + "", innerMap);
        	}
        	
        	refCursor.close();
        }
        
        return crossRefs;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#verseCount(int, int, int)
	 */
	@Override
	public int verseCount(int aDivision, int aBook, int aChapter) {
		// Returns the highest Verse number stored for the chapter rather than a count of rows, so
		// gaps in numbering are not subtracted; it stays 0 when the cursor is null or returns no
		// row.
		int result = 0;

        Cursor cursor = null;
        String query = "SELECT MAX(Verse) FROM Content WHERE Division = ? AND Book = ? AND Chapter = ?";
        String[] params = { aDivision + "", aBook + "", aChapter + "" };

        cursor = getDatabase().rawQuery(query, params);
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getInt(0);

            cursor.close();
        }

        return result;
	}
	
	/**
	 * Wraps runs of words bracketed by bars in a wordsofchrist span. The text is split on single
	 * spaces; a word starting with a bar opens the span, a word ending with a bar closes it, and
	 * the bars are stripped. "said |Follow me| now" becomes "said <span
	 * class="wordsofchrist">Follow me</span> now " with a trailing space, since every word is
	 * followed by one. A bare bar word becomes empty, leaving two spaces. formatPassageFull calls
	 * this only when link mode is 0; its word loops repeat the same rules per word.
	 */
	private String markWordsOfChrist(String aHtml) {
		List<String> words = Arrays.asList(aHtml.split(" "));
		boolean markedUp = false;
		for (int index = 0; index < words.size(); index++) {
			String prefix = "";
			String suffix = "";
			
			// markedUp stops a second opening bar from nesting another span while one is open;
			// such a bar stays in the text here and is removed later by the bar stripping in
			// formatPassageFull.
			if (words.get(index).startsWith("|") && !markedUp) {
				prefix = "<span class=\"wordsofchrist\">";
				markedUp = true;
				if (words.get(index).length() > 1)
					//Strip off the markup character
					words.set(index, words.get(index).substring(1));
				else
					//Word is markup character so set to empty
					words.set(index, "");
			}
			
			// Tested after the opening check so that a single word like |Amen| opens and closes in
			// one pass: the leading bar is removed first, leaving Amen|, which then closes.
			if (words.get(index).endsWith("|") && markedUp) {
				suffix = "</span>";
				markedUp = false;
				
				//Strip off the markup character
				words.set(index, words.get(index).substring(0, words.get(index).length() - 1));
			}
			
			words.set(index, prefix + words.get(index) + suffix);
		}
		
		StringBuilder markedUpHtml = new StringBuilder();
		for (String word: words) {
			markedUpHtml.append(word);
			markedUpHtml.append(" ");
		}
		
		return markedUpHtml.toString();
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#search(java.lang.String, int, int)
	 */
	@Override
	public QueryResult search(String aSearchTerm, int aMaxResults, int aPage) {
		// Builds one SQL query returning Division, Book, Chapter and Verse in one of three ways.
		// If the term contains a chapter:verse reference it becomes a union of reference lookups;
		// otherwise, when SearchStrongs is positive, it matches Concordance labels; otherwise it
		// is a text search shaped by SearchMode, SearchCaseSensitive and SearchWholeWords. An
		// optional SearchSections filter then wraps the query. The full match count is taken
		// first, then LIMIT and OFFSET fetch page aPage of aMaxResults passages, and both go into
		// the QueryResult.
		int resultCount = 0;
		SharedPreferences settings = Utils.getPreferences();
		// Each preference falls back to the default that Utils supplies under the same key.
		boolean caseSensitive = settings.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
		boolean wholeWords = settings.getBoolean("SearchWholeWords", Utils.getBooleanSetting("SearchWholeWords"));
		int searchMode = settings.getInt("SearchMode", Utils.getIntSetting("SearchMode"));
		int strongs = settings.getInt("SearchStrongs", Utils.getIntSetting("SearchStrongs"));
		String sections = settings.getString("SearchSections", Utils.getStringSetting("SearchSections"));
		String[] sectionFilter = null;
		// SearchSections is a comma-separated list of section names or division titles; an empty
		// or missing value means no filter.
		if (sections != null && sections.length() > 0)
			sectionFilter = sections.split(",");
		Locale sessionLocale = Locale.ENGLISH;
		
		
		// A reference is a book token of at least two letters or digits 1-9, a space,
		// chapter:verse, and optionally a dash or comma with an end verse; "John 3:16-18" matches,
		// and every match in the term is collected.
		Matcher matcher = Pattern.compile("[1-9A-Za-z]{2,} [0-9]{1,}:[0-9]{1,}[-,]{0,1}[0-9]{0,}").matcher(aSearchTerm);
        ArrayList<Passage> results = new ArrayList<Passage>();
        String query = "";
        String label = "";
        
        if (matcher.find()) {
            // Each reference becomes a prefix match of its book token against the full name, the
            // short name and the short name with spaces removed, so "1Jn" can match a short name
            // written with a space. Every lookup ends in " UNION ", so several references combine
            // and duplicate rows collapse.
            do {
                String reference = aSearchTerm.substring(matcher.start(), matcher.end());
                // Splitting on space, colon, comma and dash gives "John 3:16-18" as [John, 3, 16,
                // 18]; four parts select verses 16 to 18 with BETWEEN, three parts such as "John
                // 3:16" select one verse, and "John 3:16,18" is treated like the dash range.
                String[] parts = reference.split("[ :,-]");

                //Try matching full book name or short name
                if (parts.length > 3)
                    query += "SELECT c.Division, c.Book, c.Chapter, c.Verse FROM Content c INNER JOIN BookNames bn ON bn.Division = c.Division AND bn.Book = c.Book " +
                        "WHERE (bn.Name LIKE '" + parts[0] + "%' OR bn.ShortName LIKE '" + parts[0] + "%' OR replace(bn.ShortName, ' ', '') LIKE '" + parts[0] + "%')" +
                        " AND c.Chapter = " + parts[1] + " AND c.Verse BETWEEN " + parts[2] + " AND " + parts[3] + " UNION ";
                else
                    query += "SELECT c.Division, c.Book, c.Chapter, c.Verse FROM Content c INNER JOIN BookNames bn ON bn.Division = c.Division AND bn.Book = c.Book " +
                        "WHERE (bn.Name LIKE '" + parts[0] + "%' OR bn.ShortName LIKE '" + parts[0] + "%' OR replace(bn.ShortName, ' ', '') LIKE '" + parts[0] + "%')" +
                        " AND c.Chapter = " + parts[1] + " AND c.Verse = " + parts[2] + " UNION ";
            } while (matcher.find());
            // Removes the final " UNION ", whose seven characters match the length subtracted.
            query = query.substring(0, query.length() - 7);
        } else {
        	// SearchStrongs picks the divisions searched: 1 gives division 1, 2 gives division 2,
        	// and any other positive value searches both.
        	if (strongs > 0) {
        		String div = "";
        		switch (strongs) {
        		case 1: { div = "1";
        			break;
        		}
        		case 2: { div = "2";
        			break;
        		}
        		default:
        			div = "1, 2";
        		}
        		
        		// Each space-separated term becomes one quoted SQL literal with its own quotes
        		// doubled, so the input "a b" turns into 'a','b' for the IN list compared against
        		// trimmed Concordance labels.
        		label = aSearchTerm;
        		//Escape quotes for the SQL literals
        		label = "'" + label.replaceAll("'", "''").replaceAll(" ", "','") + "'";
   			
        		query = "SELECT Division, Book, Chapter, Verse FROM Concordance WHERE Division IN (" + div + ") AND TRIM(Label) IN (" + label + ")";
        	} else {
            
            //Non-reference search
        		String operator = "";
        		String wildCard = "";
        		// Case-sensitive search uses GLOB, whose wildcard is *, and any % typed is
        		// converted to *; otherwise LIKE with % is used and * is converted to %, so either
        		// wildcard works in both modes. SQLite's LIKE ignores ASCII case by default, while
        		// GLOB does not. Quotes in the term are doubled afterwards so each term stays
        		// inside one SQL literal.
        		if (caseSensitive) {
        			operator = "GLOB";
        			wildCard = "*";
        			aSearchTerm = aSearchTerm.replaceAll("[%]", "*");
        		} else {
        			operator = "LIKE";
        			wildCard = "%";
        			aSearchTerm = aSearchTerm.replaceAll("[*]", "%");
        		}
        		
        		//Escape quotes for the SQL literals
        		aSearchTerm = aSearchTerm.replaceAll("'", "''");
            
            //Top level search clauses
            switch (searchMode) {
                // Mode 1 requires every space-separated term: each becomes a clause and the
                // clauses are joined with AND, so "love mercy" without whole words gives
                // (VerseText LIKE '%love%' ) AND (VerseText LIKE '%mercy%' ).
                case 1:
                    StringBuilder subqueryAll = new StringBuilder();
                    String[] terms = aSearchTerm.split("[ ]");
                    String wholeWordFilter = "";
                    
                    for (String term : terms) {
                    	// With whole words an extra GLOB requires a non-letter character on both
                    	// sides of the term; in case-insensitive mode both the verse text and the
                    	// term are lowercased first, because GLOB always compares case.
                    	if (wholeWords) {
            					if (caseSensitive) {
            						wholeWordFilter = "AND VerseText GLOB '*[^A-Za-z]" + term.replaceAll("[%]", "*") + "[^A-Za-z]*'";
            					} else {
            						wholeWordFilter = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + term.replaceAll("[%]", "*").toLowerCase(sessionLocale) + "[^A-Za-z]*'";
            					}
                    	}
                    	
                        subqueryAll.append("(VerseText " + operator + " '" + wildCard + term + wildCard + "' " + wholeWordFilter + ") AND ");
                    }

                    // Drops the trailing " AND ", five characters, left by the last term.
                    subqueryAll.setLength(subqueryAll.length() - 5);

                    query = "SELECT Division, Book, Chapter, Verse FROM Content WHERE " + subqueryAll;
                    break;
                // Mode 0 is built like mode 1 but joins the term clauses with OR, so any single
                // term is enough.
                case 0:
                    StringBuilder subqueryAny = new StringBuilder();
                    terms = aSearchTerm.split("[ ]");
                    wholeWordFilter = "";
                    
                    for (String term : terms) {
                    	if (wholeWords) {
            					if (caseSensitive) {
            						wholeWordFilter = "AND VerseText GLOB '*[^A-Za-z]" + term.replaceAll("[%]", "*") + "[^A-Za-z]*'";
            					} else {
            						wholeWordFilter = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + term.replaceAll("[%]", "*").toLowerCase(sessionLocale) + "[^A-Za-z]*'";
            					}
                    	}
                    	
                        subqueryAny.append("(VerseText " + operator + " '" + wildCard + term + wildCard + "' " + wholeWordFilter + ") OR ");
                    }

                    // Drops the trailing " OR ", four characters.
                    subqueryAny.setLength(subqueryAny.length() - 4);

                    query = "SELECT Division, Book, Chapter, Verse FROM Content WHERE " + subqueryAny;
                    break;
                // Mode 2 matches the whole input as one phrase. The braces that mark italic words
                // in stored text are removed from VerseText before comparing, so a phrase still
                // matches across a word written inside braces.
                case 2:
                	wholeWordFilter = "";
                	if (wholeWords) {
    					if (caseSensitive) {
    						wholeWordFilter = "AND replace(replace(VerseText, '}', ''), '{', '') GLOB '*[^A-Za-z]" + aSearchTerm.replaceAll("[%]", "*") + "[^A-Za-z]*'";
    					} else {
    						wholeWordFilter = "AND LOWER(replace(replace(VerseText, '}', ''), '{', '')) GLOB '*[^A-Za-z]" + aSearchTerm.replaceAll("[%]", "*").toLowerCase(sessionLocale) + "[^A-Za-z]*'";
    					}
                	}
                	
                    query = "SELECT Division, Book, Chapter, Verse FROM Content WHERE replace(replace(VerseText, '}', ''), '{', '') " + operator + 
                    		" '" + wildCard + aSearchTerm + wildCard + "' " + wholeWordFilter;
                    break;
                // Mode 3 reads a boolean expression: AND/And and OR/Or are normalised to lower
                // case, the input is split on " or " into groups and each group on " and ". Inside
                // a term spaces become the wildcard, so two words match with anything between
                // them. "faith and hope or charity" yields ((VerseText LIKE '%faith%' ) AND
                // (VerseText LIKE '%hope%' )) OR ((VerseText LIKE '%charity%' )).
                case 3:

                    String[] termGroups = aSearchTerm.replaceAll(" (AND|And) ", " and ").replaceAll(" (OR|Or) ", " or ").split("( or )");
                    StringBuilder subqueryOr = new StringBuilder();
                    wholeWordFilter = "";
                    
                    for (String termGroup: termGroups) {
                        subqueryOr.append("(");
                        String[] andTerms = termGroup.split("( and )");
                        for (String term: andTerms) {
                        	if (wholeWords) {
    	    					if (caseSensitive) {
    	    						wholeWordFilter = "AND VerseText GLOB '*[^A-Za-z]" + term.replaceAll("[ ]", wildCard) + "[^A-Za-z]*'";
    	    					} else {
    	    						wholeWordFilter = "AND LOWER(VerseText) GLOB '*[^A-Za-z]" + term.replaceAll("[ ]", wildCard).toLowerCase(sessionLocale) + "[^A-Za-z]*'";
    	    					}
                        	}
                        	
                            subqueryOr.append("(VerseText " + operator + " '" + wildCard + term.replaceAll(" ", wildCard) + wildCard + "' " + wholeWordFilter + ") AND ");
                        }
                        // Each group drops its own trailing " AND " before being closed and joined
                        // to the next with " OR ".
                        subqueryOr.setLength(subqueryOr.length() - 5);
                        subqueryOr.append(") OR ");
                    }

                    subqueryOr.setLength(subqueryOr.length() - 4);
                    query = "SELECT Division, Book, Chapter, Verse FROM Content WHERE " + subqueryOr;

                    break;
            }
        	}
        }
        
        // The section filter keeps only rows in the named sections or divisions by wrapping the
        // query built so far as a subquery aliased c.
        if (sectionFilter != null && sectionFilter.length > 0) {
        	StringBuilder subqueryDivs = new StringBuilder();
        	List<String> bookNames = Arrays.asList(getSectionNames());
        	List<String> titles = Arrays.asList(getTitles());
        	
        	for (String section: sectionFilter) {
        		// A section name's position in getSectionNames plus one is used as its Section
        		// number, and its books are turned into Division and Book pairs through
        		// parsePassage. parsePassage writes into and returns the current passage, so
        		// building this filter leaves the current passage at 1:1 of the last book
        		// resolved.
        		if (bookNames.contains(section)) {
        			String[] refs = getBookNamesInSection(bookNames.indexOf(section) + 1);
        			if (refs != null && refs.length > 0) {
        				for (String ref: refs) {
        					ChildrenPassage passage = (ChildrenPassage) parsePassage(ref);
        					if (passage != null) {
        						subqueryDivs.append("(Division = " + passage.getDivision() + " AND Book = " + passage.getBook() + ") OR ");
        					}
        				}
        			}
        		} else if (titles.contains(section)) {
        			// A division title's position in getTitles plus one is used as its Division
        			// number; names matching neither list add nothing.
        			subqueryDivs.append("(Division = " + (titles.indexOf(section) + 1) + ") OR ");
        		}
        	}

            if (subqueryDivs != null && subqueryDivs.length() > 4)
            	subqueryDivs.setLength(subqueryDivs.length() - 4);
            
            // If no name produced a clause, the unfiltered query is kept.
            if (subqueryDivs.length() > 0)
            	query = "SELECT Division, Book, Chapter, Verse FROM (" + query + ") c WHERE (" + subqueryDivs + ")";
        }
        
        // The count covers all matches before paging, using the inherited countQuery to derive a
        // counting query from the same SQL.
        Cursor cursor = getDatabase().rawQuery(countQuery(query), null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                resultCount = cursor.getInt(0);

            cursor.close();
        }

        // aPage counts from 1: with 20 results per page, page 1 uses OFFSET 0 and page 3 uses
        // OFFSET 40.
        query += " LIMIT " + aMaxResults + " OFFSET " + ((aPage - 1) * aMaxResults);
        cursor = getDatabase().rawQuery(query, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each hit becomes a new ChildrenPassage of this book, so results do not share
                // state with the current passage.
                ChildrenPassage passage = new ChildrenPassage("Children", getBookId());
                passage.setDivision(cursor.getInt(0));
                passage.setBook(cursor.getInt(1));
                passage.setChapter(cursor.getInt(2));
                passage.setVerse(cursor.getInt(3));

                results.add(passage);
            }

            cursor.close();
        }

        return new QueryResult(resultCount, results.toArray(new Passage[0]));
	}
	
	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getBookName(int, int)
	 */
	@Override
	public String getBookName(int aDivision, int aBook) {
		// Returns the full Name from BookNames for the division and book, or null when there is no
		// such row or the cursor is null.
		String result = null;

		Cursor cursor = null;

		String query = "SELECT Name FROM BookNames WHERE Division = ? AND Book = ?";
		String[] params = { aDivision + "", aBook + "" };

		cursor = getDatabase().rawQuery(query, params);
		if (cursor != null) {
			if (cursor.moveToFirst())
				result = cursor.getString(0);

			cursor.close();
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#formatPassage(com.obtevio.cadrebible.book.Passage, java.lang.String, int, int, boolean, boolean, java.lang.String, java.lang.String)
	 */
	@Override
	public String formatPassage(Passage aPassage, String aSettingsKey, int aWidth, int aHeight, boolean aWrapInHtml, boolean anIncludeNotes, String aHighlightTerm, String aUserStyles) {
		// Renders with verse anchors shown and references linked, by passing true for both through
		// getPassageHtml.
		return getPassageHtml(aPassage, aSettingsKey, aWidth, aHeight, aWrapInHtml, anIncludeNotes,
				aHighlightTerm, true, aUserStyles);
	}
	
	/**
	 * Fixes aLinkReferences to true and forwards everything else to formatPassageFull.
	 */
	public String getPassageHtml(Passage aPassage, String aSettingsKey, int aWidth, int aHeight, boolean aWrapInHtml, boolean anIncludeNotes,
			String aHighlightTerm, boolean aShowAnchors, String aUserStyles) {
		return formatPassageFull(aPassage, aSettingsKey, aWidth, aHeight, aWrapInHtml, anIncludeNotes, aHighlightTerm, aShowAnchors, true, aUserStyles);
	}

	/**
	 * Renders the chapter named by aPassage's division, book and chapter as HTML; the verse only
	 * steers scrolling, headings and anchors. aWrapInHtml adds the html head with CSS and
	 * scrolling script, choosing a vertical layout when NavMode is above 1 and a horizontal column
	 * layout otherwise. anIncludeNotes adds headings, verse anchors, bookmark and note icons,
	 * highlights and per-word links; aLinkReferences turns inline [link:] and [notelink:] tokens
	 * into clickable spans. Certain escaped character sequences are replaced in the finished text.
	 */
	@Override
	public String formatPassageFull(Passage aPassage, String aSettingsKey, int aWidth, int aHeight, boolean aWrapInHtml, boolean anIncludeNotes,
			String aHighlightTerm, boolean aShowAnchors, boolean aLinkReferences, String aUserStyles) {
		// Opens lazily, since every step below queries the database.
		if (!isDatabaseOpen())
			openDatabase();
		
		// When anchors are shown, a chapter or verse of 0 is moved to 1:1 on the caller's own
		// passage; if the current passage is also unset it is replaced by that same object, so
		// later changes to either are shared.
		if (aShowAnchors && (aPassage.getChapter() == 0 || aPassage.getVerse() == 0)) {
			aPassage.setChapter(1);
			aPassage.setVerse(1);
			if (getCurrentPassage().getChapter() == 0 || getCurrentPassage().getVerse() == 0)
				setCurrentPassage(aPassage);
		}
		
		SharedPreferences settings = Utils.getPreferences();
		// Display settings are read under keys prefixed with aSettingsKey, so a key of Split reads
		// SplitFontSize, SplitFontName and so on, with Utils supplying defaults.
		int fontSize = settings.getInt(aSettingsKey + "FontSize", Utils.getIntSetting(aSettingsKey + "FontSize"));
		
		String font = settings.getString(aSettingsKey + "FontName", Utils.getStringSetting(aSettingsKey + "FontName"));
		String theme = settings.getString(aSettingsKey + "SelectedTheme", Utils.getStringSetting(aSettingsKey + "SelectedTheme"));
		// The selected theme is stored as one string under Themes_ plus the theme name;
		// Utils.getSettings turns it into the map the colours below are read from.
		Map<String, Object> styles = Utils.getSettings(settings.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme)));

		// Colours are ints that the CSS writes as six hex digits with %06x, so 0x1A2B3C becomes
		// #1a2b3c.
		int background = Utils.parseColour(styles, "BackgroundColour", false);
		int foreground = Utils.parseColour(styles, "TextColour", false);
		int numberColour = Utils.parseColour(styles, "VerseNumberColour", false);
		int selectedNumberColour = Utils.parseColour(styles, "SelectedVerseNumberColour", false);
		int christColour = Utils.parseColour(styles, "WordsOfChristColour", false);
		int linkColour = Utils.parseColour(styles, "LinkColour", false);
		int highlightColour = Utils.parseColour(styles, "SearchHighlightColour", false);
		
		boolean paragraphMode = settings.getBoolean(aSettingsKey + "ParagraphMode", Utils.getBooleanSetting(aSettingsKey + "ParagraphMode"));
		// NavMode 1 selects column mode in the horizontal layout, where columns are narrower and
		// scrolling steps by about half the width; values above 1 select the vertical layout, and
		// 3 or more also select swipe paging.
		int pagingMode = settings.getInt(aSettingsKey + "NavMode", Utils.getIntSetting(aSettingsKey + "NavMode"));
		boolean columnMode = false;
		
		if (pagingMode == 1)
			columnMode = true;
		
		// LinkMode 0 turns per-word links off entirely; 1 draws links as dotted underlines and 2
		// as superscript markers.
		int linkMode = settings.getInt(aSettingsKey + "LinkMode", Utils.getIntSetting(aSettingsKey + "LinkMode"));
		boolean showAttachments = settings.getBoolean(aSettingsKey + "ShowAttachments", Utils.getBooleanSetting(aSettingsKey + "ShowAttachments"));
		boolean showWordsOfChrist = settings.getBoolean(aSettingsKey + "ShowWordsOfChrist", Utils.getBooleanSetting(aSettingsKey + "ShowWordsOfChrist"));
		boolean showHighlightsUnderlines = settings.getBoolean(aSettingsKey + "ShowHighlightsUnderlines", Utils.getBooleanSetting(aSettingsKey + "ShowHighlightsUnderlines"));
		
		// A positive swipe sensitivity is the horizontal distance in pixels a touch must travel to
		// turn a page in the swipe layout; 0 turns swipe paging off.
		int swipeSensitivity = Utils.getPreferences().getInt("SwipeSensitivity", Utils.getIntSetting("SwipeSenstivity"));
		boolean caseSensitive = settings.getBoolean("SearchCaseSensitive", Utils.getBooleanSetting("SearchCaseSensitive"));
		// In case-insensitive mode the highlight term is uppercased once here, and in the same
		// mode each word is uppercased before comparison below.
		if (!caseSensitive && aHighlightTerm != null) {
			aHighlightTerm = aHighlightTerm.toUpperCase(Locale.ENGLISH);
		}

		String libraryPath = Utils.getLibraryDirectory();
		// Images from [img:] tokens are resolved under the library directory in a folder named
		// after this book.
		String resourcePath = libraryPath + File.separator + getBookId();

		StringBuilder result = new StringBuilder();

		if (aWrapInHtml) {
			// The selected and deselected classes give highlightSelection a flash: background set
			// to the text colour, then back to the page background, each faded over 0.4 seconds.
			result.append("<html><head><meta name=\"viewport\" content=\"\"/>");
			result.append("<style type=\"text/css\">" +
						".selected {background: #" + String.format("%06x", foreground) + "; -webkit-transition: background 0.4s linear;}" +
						" .deselected {background: #" + String.format("%06x", background) + "; -webkit-transition: background 0.4s linear;}");
			// Vertical layout: the page scrolls up and down, and positions come from offsetTop,
			// scrollTop and pageYOffset.
			if (pagingMode > 1) {
				// Fonts whose names start with Droid are used as named; any other font is loaded
				// through @font-face from the app's fonts asset folder, and an empty name falls
				// back to DejaVuSans, which is then also written into the body font.
				if (!font.startsWith("Droid")) {
					if (!font.equals(""))
						result.append("@font-face {font-family: '" + font + "'; " +
								"src: url('file:///android_asset/fonts/" + font + ".png');}");
					else {
						font = "DejaVuSans";
						result.append("@font-face {font-family: '" + "DejaVuSans" + "'; " +
								"src: url('file:///android_asset/fonts/" + "DejaVuSans" + ".png');}");
					}
				}
				
				result.append("body, table {margin: 8px; padding: 0; color: #" + String.format("%06x", foreground) + 
						"; background-color: #" + String.format("%06x", background) + ";"
						+ " font: " + fontSize + "px \"" + font + "\", sans-serif; line-height: 1.4;}" +
						" a:link {color: #" + String.format("%06x", numberColour) + "; " +
						"text-decoration: none; font-weight: bold;}" +
						" a:visited {color: #" + String.format("%06x", numberColour) + "}" +
						" a.verseselector {-webkit-touch-callout: none}" +
						" span.searchterm {color: #" + String.format("%06x", highlightColour) +
						"}");
				
				if (showWordsOfChrist)
					result.append(" span.wordsofchrist {color: #" + String.format("%06x", christColour) + "}");
				
				result.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", linkColour) + ";}");
				switch (linkMode) {
				case 1:
					result.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", linkColour) + ";}");
					break;
				case 2:
					result.append(" span.link {color: #" + String.format("%06x", linkColour) + "; vertical-align: super; font-size: 75%}");
					break;
				}
				
				//Add some padding to avoid text too close to the right edge of the screen
				result.append(".contentdiv {padding-right:15px}");
				
				result.append("</style>");
				// Scripts are referenced by bare file names, so they load only when the page is
				// given a base location that provides them.
				result.append("<script src='jquery.js'></script>");
				result.append("<script src='rangy-core.js'></script>");
				result.append("<script src='rangy-serializer.js'></script>");
				result.append("<script src='android.selection.js'></script>");
				
				
				
				// Shared script state: the touch start point and whether the touch began at the
				// top or bottom, plus the last and current scroll offsets and a pending timeout
				// handle.
				result.append("<script type=\"text/javascript\">var mTouchEndWorkAround = true; var mTouchStartX = 0; var mTouchStartY = 0; var mTouchAtTop = false; var mTouchAtBottom = false;" +
						" var mLastScrollStop = -1;" +
						" var mLastFollowing = '';" +
						" var mLastLeading = '';" +
						" /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null;");
				
				result.append("function findTopVerse() {" +
						"mTimeoutHandle = null; window.onscroll = function(){};" +
						" try {" +
						"var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].offsetTop >= document.body.scrollTop) {vTopElement = vLinkElements[i]}} " +
						"if (vTopElement != null) " +
						"{var vHref = vTopElement.getAttribute('href'); /*setTimeout(checkPrefetch, 50);*/ window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} " +
						"else {/*window.onscroll = scrolling;*/}" +
						"} catch (err) {" +
						"console.log(err.message);" + 
						"}} /*END findTopVerse*/");
				
				// Prefetching is a no-op in swipe mode. Otherwise the script asks for the
				// following chapter when the following section nears the top or its bottom comes
				// into view while scrolling down, and for the leading chapter when at the top or
				// the main section has moved more than 100 pixels down while scrolling up.
				if (pagingMode >= 3) {
					result.append("function checkPrefetch(){}");
				} else {
					result.append("function checkPrefetch() {try {" +
						"if (true/*!mNoRefresh*/) {var vMainOffset = document.getElementById('main').getBoundingClientRect().top; var vFollowingDiv = document.getElementById('following'); var vLeadingDiv = document.getElementById('leading');" +
						" var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().top);" +
						" var vFollowingBottom = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? document.body.scrollHeight : vFollowingDiv.getBoundingClientRect().bottom);" +
						" /*console.log('Following Offset: ' + vFollowingOffset + '; Following Bottom: ' + vFollowingBottom + '; Scroll Bottom: ' + (window.pageYOffset + document.body.clientHeight));*/" +
						" if ((vFollowingOffset < 100 || window.pageYOffset + document.body.clientHeight >= vFollowingBottom) && window.pageYOffset > mLastOffset) " +
						"{/*mNoRefresh = true;*/ window.location='internal://prefetch?following&' + mLastFollowing;} " +
						"else if ((window.pageYOffset == 0 || (vMainOffset > 100 || typeof vLeadingDiv == 'undefined')) && window.pageYOffset < mLastOffset) " +
						"{/*mNoRefresh = true;*/ window.location='internal://prefetch?leading&' + mLastLeading;} mLastOffset = window.pageYOffset;/*mCurrentOffset*/; if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}}} catch (err) {" +
						"console.log(err.message);"
						+ "}} /*END checkPrefetch*/");
				} 
				
				// selectVerse and deselectVerse recolour a verse link by id with the selected or
				// the normal verse-number colour.
				result.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", selectedNumberColour) + "';} /*END selectVerse*/");
				result.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", numberColour) + "';} /*END deselectVerse*/");
				result.append("function snapToColumn() {/*place holder*/} /*END snapToColumn*/ ");
				// Looks up the verse link by "verseselector:" plus the reference, falling back to
				// an element whose id is the reference itself, such as a versespan. If the element
				// lies above or below the visible area the page scrolls by its offset. Unless
				// aStop is true the new top verse is reported, and aHighlight flashes the verse
				// through highlightSelection.
				result.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {" +
						"/*console.log('scrollToRef: ' + aReference);*/ try {var vElement = document.getElementById(\"verseselector:\" + aReference); " +
						"if (vElement == null) {vElement = document.getElementById(aReference);} " +
						"console.log('Element is ' + vElement); " +
						"if (vElement != null && typeof vElement != 'undefined') {" +
						"if (true/*!mNoRefresh*/) {window.onscroll = function () {};} mCurrentOffset = window.pageYOffset; " +
						"var vElementTop = vElement.getBoundingClientRect().top; " +
						"console.log('Element top: ' + vElementTop + '; ClientHeight: ' + document.body.clientHeight); " +
						"if (vElementTop < 0 || vElementTop > document.body.clientHeight) {mCurrentOffset += vElementTop; window.scrollTo(0, mCurrentOffset); snapToColumn();} " +
						"mCurrentOffset = window.pageYOffset; if (!aStop) {window.location='internal://topreference?' + aReference;} " +
						"if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}} if (aHighlight) {highlightSelection(aReference);}} " +
						"catch (err) {" +
						"console.log(err.message);" +
						"}" +
						"} /*END scrollToReference*/");
				
				// scrollToReference is the reporting form; it always passes aStop as false.
				result.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");
				// Adds selected to a plain versespan and calls itself after 400 ms, when the class
				// is versespan selected and is switched to versespan deselected, so the colour
				// fades in and back out.
				result.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference);" +
						" if (typeof vElement != 'undefined' && vElement != null) {if (" +
						"vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} " +
						"else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}" +
						"}" +
						"}");
				
				// Swipe mode records where each touch starts and whether the page was then at its
				// top or bottom.
				if (pagingMode >= 3) {
				result.append("function onTouchStart(aEvent) {" +
						"mTouchStartX = aEvent.changedTouches[0].screenX;" +
						" mTouchStartY = aEvent.changedTouches[0].screenY;" +
						" mTouchAtTop = document.body.scrollTop == 0; mTouchAtBottom = document.body.scrollHeight - document.body.scrollTop <= window.innerHeight;" +
						"}");
				
				result.append("function onTouchEnd(aEvent) {mTouchEndWorkAround = false; var vTouchEndX = aEvent.changedTouches[0].screenX;" +
						" var vTouchEndY = aEvent.changedTouches[0].screenY; respondToTouchEnd(vTouchEndX, vTouchEndY);" +
						"}");
				
				// A touch that ends within 96 pixels of its starting height counts as horizontal:
				// moving left beyond the sensitivity pages forward, right pages back, and anything
				// shorter just reports the top verse. With sensitivity 100, a touch from x 500 to
				// x 350 pages forward. Vertical drags report the top verse and, in the general
				// case, watch for scrolling to stop.
				if (swipeSensitivity > 0)
					result.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" +
							"if (aTouchEndY > mTouchStartY - 96 && aTouchEndY < mTouchStartY + 96) {" +
							"if (aTouchEndX < mTouchStartX - " + swipeSensitivity + ") {window.location='internal://pageforward';} " +
							"else if (aTouchEndX > mTouchStartX + " + swipeSensitivity + ") {window.location='internal://pageback';} else {findTopVerse();}" +
							"} " +
							"else if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {findTopVerse();/*window.location='internal://pageback';*/} " +
							"else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {" +
							"findTopVerse();/*window.location='internal://pageforward';*/} " +
							"else {findTopVerse(); window.onscroll = waitForScrollToStop;} mTouchAtTop = false; mTouchAtBottom = false;" +
							"}");
				else
					result.append("function respondToTouchEnd(aTouchEndX, aTouchEndY) {" +
							"findTopVerse(); if (document.body.scrollTop == 0 && mTouchAtTop && aTouchEndY > mTouchStartY) {" +
							"findTopVerse();/*window.location='internal://pageback';*/} " +
							"else if (document.body.scrollHeight - document.body.scrollTop <= window.innerHeight && mTouchAtBottom && aTouchEndY < mTouchStartY) {" +
							"findTopVerse();/*window.location='internal://pageforward';*/} " +
							"else {findTopVerse(); window.onscroll = waitForScrollToStop;} mTouchAtTop = false; mTouchAtBottom = false;" +
							"}");
				
				result.append("addEventListener('touchstart', onTouchStart);");
				result.append("addEventListener('touchend', onTouchEnd);");
			} else {
				// Non-swipe vertical scrolling: a touch start cancels any pending timeout, and a
				// touch end after movement hooks onscroll and, 50 ms later, reports the top verse
				// if no timeout is pending; a cancelled touch reports at once.
				result.append("function checkNoFling() {" +
						"if (mTimeoutHandle === null) {" +
						"findTopVerse();" +
						"}" +
						"}");
				
				result.append("function onTouchStart(aEvent) {" +
						"mScrolledAfterTouch = false;" +
						" if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}" +
						"}");
				
				result.append("function onTouchEnd(aEvent) {" +
						"if (mTouchMoved) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 50);}" +
						"}");
				
				result.append("function onTouchMove(aEvent) {mTouchMoved = true;}");
				
				result.append("addEventListener('touchstart', onTouchStart);");
				result.append("addEventListener('touchend', onTouchEnd);");
				result.append("addEventListener('touchmove', onTouchMove);");
				result.append("addEventListener('touchcancel', findTopVerse);");
			}
			
			// The onload handler positions the page: swipe mode scrolls to aPassage and flashes it
			// without reporting, while the other vertical mode scrolls to the current passage and
			// then asks for the leading chapter. A verse of 0 leaves the position alone. The same
			// string closes the head and, when anchors are shown, opens the main div that the
			// prefetch code measures.
			if (aPassage.getVerse() > 0) {
				if (pagingMode >= 3) {
					result.append("window.onload = function() {scrollToReferenceSafely('" + aPassage.getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + aPassage.getVerse() + "', true, true);} </script></head><body>" + (aShowAnchors ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				} else {
					result.append("window.onload = function() {scrollToReferenceSafely('" + getCurrentPassage().getBookId() + ":" + getCurrentPassage().getDivision() + ":" + getCurrentPassage().getBook() + ":" + getCurrentPassage().getChapter() + ":" + getCurrentPassage().getVerse() + "', false, true); /*window.onscroll = scrolling;*/" + " window.location='internal://prefetch?leading';} </script></head><body>" + (aShowAnchors ? "<div id=\"main\" class=\"contentdiv\">" : ""));
				}
			} else
				result.append("window.onload = function() {/*window.onscroll = scrolling;*/} </script></head><body>" + (aShowAnchors ? "<div id=\"main\" class=\"contentdiv\">" : ""));
		} else {
			if (!font.startsWith("Droid")) {
				if (!font.equals(""))
					result.append("@font-face {font-family: '" + font + "'; " +
							"src: url('file:///android_asset/fonts/" + font + ".png');}");
				else {
					font = "DejaVuSans";
					result.append("@font-face {font-family: '" + "DejaVuSans" + "'; " +
							"src: url('file:///android_asset/fonts/" + "DejaVuSans" + ".png');}");
				}
			}
			
			// Column width is a third of aWidth in column mode and aWidth minus 10 otherwise, with
			// a 10 pixel gap; for aWidth 900 that is 300 or 890 pixels. The leading, main and
			// following sections each force a column break after them, so each starts a fresh
			// column.
			result.append("body, table {color: #" + String.format("%06x", foreground) + "; background-color: #" + String.format("%06x", background) +
						"; font: " + fontSize + "px \"" + font + "\", sans-serif; -webkit-column-width: " +
						(columnMode ? (aWidth / 3) : aWidth - 10) + "px; " +
					"-webkit-column-gap: " + 10 + "px; -webkit-transition: -webkit-transform 250ms; " +
					"line-height: 1.4} #leading, #main, #following {-webkit-column-break-after: always}" +
					" a:link {color: #" + String.format("%06x", numberColour) + "; " +
					"text-decoration: none; font-weight: bold;}" +
					" a:visited {color: #" + String.format("%06x", numberColour) + "}" +
					"  a.verseselector {-webkit-touch-callout: none}" +
					" span.searchterm {color: #" + String.format("%06x", highlightColour) +
					"}");
			
			if (showWordsOfChrist)
				result.append(" span.wordsofchrist {color: #" + String.format("%06x", christColour) + "}");
			
			result.append(" span.summarylink {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", linkColour) + ";}");
			
			switch (linkMode) {
			case 1:
				result.append(" span.link {text-decoration: none; border-bottom: 1px dotted #" + String.format("%06x", linkColour) + ";}");
				break;
			case 2:
				result.append(" span.link {color: #" + String.format("%06x", linkColour) + "; vertical-align: super; font-size: 75%}");
				break;
			}
			
			result.append("</style>");
			
			result.append("<script src='jquery.js'></script>");
			result.append("<script src='rangy-core.js'></script>");
			result.append("<script src='rangy-serializer.js'></script>");
			result.append("<script src='android.selection.js'></script>");
			
			
			result.append("<script type=\"text/javascript\">" +
					"var mLastFollowing = ''; var mLastLeading = ''; /*var mNoRefresh = false;*/ var mLastOffset = 0; var mCurrentOffset = 0; var mTimeoutHandle = null;");

			// Takes the first verse link whose left edge is on screen; if that edge is more than
			// 100 pixels in, the verse before it is taken instead, because that earlier verse
			// began in a previous column and continues at the start of this one.
			result.append("function findTopVerse() {" +
					"mTimeoutHandle = null; window.onscroll = function(){}; " +
					"try{" +
					"var vTopElement = null; var vLinkElements = document.getElementsByClassName('verseselector'); " +
					"for (i = 0; i < vLinkElements.length && vTopElement == null; i++) {if (vLinkElements[i].getBoundingClientRect().left >= 0) {if (vLinkElements[i].getBoundingClientRect().left > 100) {vTopElement = vLinkElements[i - 1]} else {vTopElement = vLinkElements[i]}}} " +
					"if (vTopElement != null) " +
					"{var vHref = vTopElement.getAttribute('href'); window.location='internal://topreference?' + vHref.substring(vHref.indexOf('?') + 1);} " +
					"else {/*mNoRefresh = false; window.onscroll = scrolling;*/}" +
					"} catch (err) {" +
					"console.log(err.message);" + 
					"}} /*END findTopVerse*/");
			
			
			// Steps mCurrentOffset by one scroll unit until it reaches the current horizontal
			// position, allowing 8 pixels of slack, then scrolls exactly there and reports the top
			// verse. The unit is aWidth / 2 - 3 in column mode and aWidth - 6 otherwise, with
			// integer division first: aWidth 901 gives 447.0 or 895.0.
			result.append("function snapToColumn() {" +
					"try {" +
					"if (window.pageXOffset != mCurrentOffset) {" +
					"if (window.pageXOffset > mCurrentOffset - " + 8 + ") {while (mCurrentOffset < window.pageXOffset) {mCurrentOffset += " + (columnMode ? (aWidth / 2 - 3.0f) : (aWidth - 6.0f)) + ";}} else {while (mCurrentOffset - " + 8 + " > window.pageXOffset) {mCurrentOffset -= " + (columnMode ? (aWidth / 2 - 3.0f) : (aWidth - 6.0f)) + ";}} " +
					"window.scrollTo(mCurrentOffset, 0); findTopVerse();" +
					"} else {/*window.onscroll = scrolling;*/}" +
					"} catch (err) {" +
					"console.log(err.message);" +
					"}} /*END snapToColumn*/");
			
			// Asks for the following chapter once the following section's left edge is within one
			// scroll unit while moving forward, and for the leading chapter when the main section
			// starts more than 100 pixels in while moving back; mLastOffset then records the
			// snapped offset.
			result.append("function checkPrefetch() {" +
					"try {" +
					"if (true/*!mNoRefresh*/) {var vMainOffset = document.getElementById('main').getBoundingClientRect().left; var vFollowingDiv = document.getElementById('following'); var vLeadingDiv = document.getElementById('leading');" +
					" var vFollowingOffset = (vFollowingDiv == null || typeof vFollowingDiv == 'undefined' ? vMainOffset : vFollowingDiv.getBoundingClientRect().left);" +
					" if (vFollowingOffset <= " + (columnMode ? (aWidth / 2 - 3.0f) : (aWidth - 6.0f)) + " && window.pageXOffset >= mLastOffset) " +
					"{/*mNoRefresh = true;*/ window.location='internal://prefetch?following&' + mLastFollowing;} " +
					"else if ((vMainOffset > 100 || typeof vLeadingDiv == 'undefined') && window.pageXOffset <= mLastOffset) " +
					"{/*mNoRefresh = true;*/ window.location='internal://prefetch?leading&' + mLastLeading;} mLastOffset = mCurrentOffset; if (true/*!mNoRefresh*/) {/*window.onscroll = scrolling;*/}}} catch (err) {" +
					"console.log(err.message);"
					+ "}} /*END checkPrefetch*/");

			result.append("function selectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", selectedNumberColour) + "';} /*END selectVerse*/");
			result.append("function deselectVerse(aId) {document.getElementById(aId).style.color = '#" + String.format("%06x", numberColour) + "';} /*END deselectVerrse*/");
			// Moves one scroll unit at a time until the target's left edge lies between 8 and 100
			// pixels, so the verse sits at the start of the first visible column, then records the
			// offset, optionally flashes the verse and reports it unless aStop is true.
			result.append("function scrollToReferenceSafely(aReference, aHighlight, aStop) {try " +
					"{var vElement = document.getElementById(\"verseselector:\" + aReference); " +
					"if (vElement == null) {vElement = document.getElementById(aReference);} " +
					"if (vElement != null && typeof vElement != 'undefined') {" +
					"window.onscroll = function () {}; " +
					"while (vElement.getBoundingClientRect().left < 8) {mCurrentOffset -= " + (columnMode ? (aWidth / 2 - 3.0f) : (aWidth - 6.0f)) + "; window.scrollTo(mCurrentOffset, 0);} " +
					"while (vElement.getBoundingClientRect().left > 100) {mCurrentOffset += " + (columnMode ? (aWidth / 2 - 3.0f) : (aWidth - 6.0f)) + "; window.scrollTo(mCurrentOffset, 0);} " +
					"/*snapToColumn();*/ mCurrentOffset = window.pageXOffset; /*window.onscroll = scrolling;*/} " +
					"if (aHighlight) {highlightSelection(aReference);}" +
					" if (!aStop) {window.location='internal://topreference?' + aReference;}" +
					"} catch (err) {" +
					"console.log(err.message);" +
					"}" +
					"} /*END scrollToReference*/");
			
			result.append("function scrollToReference(aReference, aHighlight) {scrollToReferenceSafely(aReference, aHighlight, false)};");
			
			result.append("function highlightSelection (aReference) {var vElement = document.getElementById(aReference);" +
					" if (typeof vElement != 'undefined' && vElement != null) {if (" +
					"vElement.className == 'versespan') {vElement.className += ' selected'; setTimeout(function() {highlightSelection(aReference)}, 400);} " +
					"else if (vElement.className == 'versespan selected') {vElement.className = 'versespan deselected';}" +
					"}" +
					"}");
			
			result.append("function checkNoFling() {" +
					"if (mTimeoutHandle === null) {" +
					"findTopVerse();" +
					"}" +
					"}");
			
			result.append("function onTouchStart(aEvent) {" +
					"mScrolledAfterTouch = false;" +
					" if (typeof mTimeoutHandle != 'undefined' && mTimeoutHandle != null) {clearTimeout(mTimeoutHandle); mTimeoutHandle = null;}" +
					"}");
			
			result.append("function onTouchEnd(aEvent) {" +
					"if (mTouchMoved) {window.onscroll = waitForScrollToStop; setTimeout(checkNoFling, 50);}" +
					"}");
			
			result.append("function onTouchMove(aEvent) {mTouchMoved = true;}");
			
			result.append("addEventListener('touchstart', onTouchStart);");
			result.append("addEventListener('touchend', onTouchEnd);");
			result.append("addEventListener('touchmove', onTouchMove);");
			result.append("addEventListener('touchcancel', findTopVerse);");
			
			// When a verse is given, loading the page only asks for the leading chapter; this
			// layout makes no scroll call on load.
			if (aPassage.getVerse() > 0)
				result.append("window.onload=function () {/*window.onscroll = scrolling;*/ window.location='internal://prefetch?leading';}</script></head><body>" + (aShowAnchors ? "<div id=\"main\" class=\"contentdiv\">" : ""));
			else
				result.append("window.onload=function () {/*window.onscroll = scrolling;*/}</script></head><body>" + (aShowAnchors ? "<div id=\"main\" class=\"contentdiv\">" : ""));
		}
		}
        
        // aPassage must be a ChildrenPassage; any other Passage type fails these casts.
        int div = ((ChildrenPassage) aPassage).getDivision();
        int book = ((ChildrenPassage) aPassage).getBook();
        int startChapter = ((ChildrenPassage) aPassage).getChapter();
        
        //Leave space at the top when the chapter has text
        if (anIncludeNotes && aShowAnchors && aPassage.getChapter() > 0) {
        	// A blank line is left at the top only when the chapter is in range, which isInRange
        	// judges by the passage's verse or an earlier verse having text.
        	if (isInRange(aPassage)) {
        		result.append("<p/><br/>");
    		}
        }
        
        Cursor cursor = null;
        // The whole chapter is read; with no ORDER BY the verses come in the table's own order,
        // and their text is trimmed by SQLite.
        String query = "SELECT Division, Book, Chapter, Verse, VerseName, TRIM(VerseText) FROM Content WHERE Division = ? AND Book = ? AND Chapter = ?";
        String[] params = new String[] { div + "", book + "", startChapter + "" };
        cursor = getDatabase().rawQuery(query, params);
        if (cursor != null) {
            // head and subHead are reset for every verse; bookmark and marginNote are reassigned
            // per verse only while showAttachments is on, otherwise they stay empty.
            String head = "";
            String subHead = "";
            String text = "";
            StringBuilder workingText;

            String bookmark = "";
            String marginNote = "";

            
            // One mutable passage is reused for every row and describes the verse being rendered.
            ChildrenPassage data = new ChildrenPassage("Children", getBookId());
            
            // linked marks that the word loop is inside markup inserted by link expansion;
            // previousVerse drives the filler anchors written before the first verse.
            boolean linked = false;
            int previousVerse = 0;
            
            while (cursor.moveToNext()) {
            	String verse = cursor.getString(4);
            	text = cursor.getString(5);
            	workingText = new StringBuilder(text);
            	
            	// Text between the first and last % is a heading, kept only with notes and
            	// anchors, in bold, with its first bar removed and its second turned into a line
            	// break; %Creation%In the beginning gives a bold Creation heading and leaves In
            	// the beginning as the verse text. The heading starts with a break when aPassage's
            	// verse is above 1.
            	int start = workingText.indexOf("%");
            	int end = -1;
            	if (start >= 0) {
            		end = workingText.lastIndexOf("%");
            		head = "";
            		if (anIncludeNotes && aShowAnchors) {
            			head = (aPassage.getVerse() > 1 ? "<br/>" : "") + "<b>" + workingText.substring(start + 1, end).trim() + "</b><br/>";
            		
            			head = head.replaceFirst("[|]", "");
            			head = head.replaceFirst("[|]", "</br>");
            		}
            		text = workingText.substring(end + 1).trim();
            	} else
            		head = "";
            	
            	// Text between the first and last # is a plain subheading, kept under the same
            	// conditions; a lone # is left in the text.
            	start = text.indexOf("#");
            	if (start >= 0) {
            		end = text.lastIndexOf("#");
            		if (end != start) {
            			subHead = "";
            			if (anIncludeNotes && aShowAnchors)
            				subHead = (aPassage.getVerse() > 1 ? "<br/>" : "") + text.substring(start + 1, end).trim() + "<br/>";
            			text = text.substring(end + 1).trim();
            		} else
            			subHead = "";
            	} else
            		subHead = "";
            	
            	// A leading $ is dropped from the verse text.
            	if (text.trim().startsWith("$"))
            		text = text.trim().substring(1);
            	
            	workingText = new StringBuilder(text);
            	
            	// Each [link:...] token is a comma list. With more than five parts the target is
            	// parts 0 to 4 plus part 5 when there are seven or more parts, or part 4 again
            	// with six; the label is part 6 or part 5 respectively, with its final character
            	// dropped. For [link:a,b,c,d,e,fX] the target is a:b:c:d:e:e and the visible text
            	// f. Tokens with five or fewer parts are removed, and without aLinkReferences only
            	// the label text remains.
            	while (workingText.indexOf("[link:") >= 0) {
            		start = workingText.indexOf("[link:");
            		end = workingText.indexOf("]", start);
            		
            		String[] parts = workingText.substring(start, end).split(",");
            		if (parts.length > 5) {
            			String link = (parts.length > 6 ? parts[5] : parts[4]);
            			String label = (parts.length > 6 ? parts[6] : parts[5]);

            			if (aLinkReferences)
            				workingText = new StringBuilder(workingText.substring(0, start) + "<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + parts[0].substring("[link:".length()) + ":" + parts[1] + ":" + parts[2] + ":" + parts[3] + ":" + parts[4] + ":" + link + "'\">" + label.substring(0, label.length() - 1) + "</span>" + workingText.substring(end + 1));
            			else
            				workingText = new StringBuilder(workingText.substring(0, start) + label.substring(0, label.length() - 1) + workingText.substring(end + 1));
            		} else
            			workingText = new StringBuilder(workingText.substring(0, start) + workingText.substring(end + 1));
            	}
            	
            	// [notelink:...] tokens become study-note links built from parts 0 to 4, with part
            	// 4 repeated as the last field, and show part 5 minus its final character; without
            	// aLinkReferences only that text remains.
            	while (workingText.indexOf("[notelink:") >= 0) {
            		start = workingText.indexOf("[notelink:");
            		end = workingText.indexOf("]", start);
            		
            		String[] parts = workingText.substring(start, end).split(",");
            		if (parts.length > 0) {
            			if (aLinkReferences)
            				workingText = new StringBuilder(workingText.substring(0, start) + "<span class=\"link\" onclick=\"window.location='internal://studynoteclick?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + parts[0].substring("[notelink:".length()) + ":" + parts[1] + ":" + parts[2] + ":" + parts[3] + ":" + parts[4] + ":" + parts[4] + "'\">" + parts[5].substring(0, parts[5].length() - 1) + "</span>" + workingText.substring(end + 1));
            			else
            				workingText = new StringBuilder(workingText.substring(0, start) + parts[5].substring(0, parts[5].length() - 1) + workingText.substring(end + 1));
            		}
            	}
            	
            	// [summarylink:...] tokens always become links, even when aLinkReferences is
            	// false, opening the book summary for parts 1 and 2 at chapter 1, with part 6
            	// minus its final character as text.
            	while (workingText.indexOf("[summarylink:") >= 0) {
            		start = workingText.indexOf("[summarylink:");
            		end = workingText.indexOf("]", start);
            		
            		String[] parts = workingText.substring(start, end).split(",");
            		if (parts.length > 0) {
            			workingText = new StringBuilder(workingText.substring(0, start) + "<span class=\"link\" onclick=\"window.location='internal://booksummary?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" + parts[1] + ":" + parts[2] + ":1'\">" + parts[6].substring(0, parts[6].length() - 1) + "</span>" + workingText.substring(end + 1));
            		}
            	}
            	
            	text = workingText.toString();
               	workingText.setLength(0);
				
            	// Per-verse decorations need the row's own numbers, so they are copied into data
            	// first.
            	if (anIncludeNotes) {
                	data.setDivision(cursor.getInt(0));
            		data.setBook(cursor.getInt(1));
            		data.setChapter(cursor.getInt(2));
            		data.setVerse(cursor.getInt(3));

            		//Get any bookmarks for the verse
            		if (showAttachments) {
            			// The background's HSV value picks the icon set: below 0.5 counts as dark
            			// and uses the white icons, so a background of 0x202020, value about 0.13,
            			// gets bookmark_white.png. The click URLs take division, book and chapter
            			// from aPassage and the verse from the row.
            			float[] hsv = new float[3];
            			Color.colorToHSV(background, hsv);
            			if (PersonalDataStore.getInstance().getBookmarksByReference(data).length > 0) {
            				if (hsv[2] < 0.5f)
    							bookmark = "<img src=\"bookmark_white.png\" style=\"height: " + fontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + data.getVerse() + "'\"/>";
            				else
            					bookmark = "<img src=\"bookmark.png\" style=\"height: " + fontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://bookmarkclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + data.getVerse() + "'\"/>";
            			} else
            				bookmark = "";
            			
            			//Get any notes for the verse
                    	if (PersonalDataStore.getInstance().getMarginNotesByReference(data).length > 0) {
							if (hsv[2] < 0.5f)
								marginNote = "<img src=\"note_white.png\" style=\"height: " + fontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + data.getVerse() + "'\"/>";
             				else
             					marginNote = "<img src=\"note.png\" style=\"height: " + fontSize + "px; padding: 0 6px;\" onclick=\"window.location='internal://marginnoteclick?" + getBookId() + ":" + aPassage.getDivision() + ":" + aPassage.getBook() + ":" + aPassage.getChapter() + ":" + data.getVerse() + "'\"/>";
            			} else
            				marginNote = "";
                	}
            		
            		// Highlights and underlines are keyed by word position: key 0 covers the whole
            		// verse and key n the nth space-separated word, and the value's getVerse() is
            		// written out as the colour.
            		SparseArray<Highlight> highlights = null;
            		SparseArray<Underline> underlines = null;
            		String highlight = "";
            		String underline = "";
            		
            		if (showHighlightsUnderlines) {
            			highlights = PersonalDataStore.getInstance().getHighlights(data);
            			underlines = PersonalDataStore.getInstance().getUnderlines(data);
            		}
            		
            		//Lookup footnotes, cross references and concordance entries
            		if (linkMode != 0) {
            			// Three queries run per verse; each map is keyed by word number as a
            			// string, so word n is found under the key n.
            			Map<String, ArrayList<HighlightData>> footnotes = loadFootnotes(data);
            			Map<String, Map<String, ArrayList<ReaderSettings>>> crossRefs = loadCrossReferences(data);
            			Map<String, ArrayList<BookmarkData>> concordance = loadConcordance(data);
            			
						ArrayList<String> words = new ArrayList<String>();
						// Word numbers are positions in this split on single spaces, counting
						// fragments of inserted markup too, so they must agree with the Word
						// column and the highlight keys.
						words.addAll(Arrays.asList(text.split(" ")));
						
						if (showHighlightsUnderlines) {
							// The whole-verse highlight and underline wrap the full verse text at
							// the versespan; they appear only when LinkMode is not 0, since this
							// code runs only then.
							Highlight ref = highlights.get(0);
	            			if (ref != null) {
	            				highlight = "<span style=\"background-color: #" + String.format("%06x", ref.getVerse()) + "\">";
	            				underline = "</span>";
	            			}
							
	            			Underline ver = underlines.get(0);
	            			if (ver != null) {
	            				highlight += "<span style=\"text-decoration: none; border-bottom: 2px solid #" + String.format("%06x", ver.getVerse()) + "\">";
	            				underline += "</span>";
	            			}
						}
            			
            			//Format the words
						linked = false;
						// markPattern tracks an open words-of-Christ span across this verse's
						// words; in both link modes the span is added whether or not
						// showWordsOfChrist is on, and only its colour rule depends on that
						// setting.
						boolean markPattern = false;
            			switch (linkMode) {
            			// Mode 1 turns each word with any footnote, cross reference or concordance
            			// entry into a single multilink whose URL lists all of them as footnote=,
            			// crossref= and conlink= pairs.
            			case 1:
            	            for (int index = 0; index < words.size(); index++) {
            	            	words.set(index, words.get(index).trim());
            	            	String start1 = "";
                				String end1 = "";
                				
                				// A word ending in <span starts markup inserted by link expansion;
                				// while linked is true, words pass through untouched so that
                				// markup keeps its spaces and attributes.
                				if (!linked)
                					linked = words.get(index).endsWith("<span");
                            	
                            	if (!linked) {
                            		// Same bar rules as markWordsOfChrist, applied per word
                            		// through start1 and end1.
                            		if (words.get(index).startsWith("|") && !markPattern) {
                            			markPattern = true;
                            			if (words.get(index).length() > 1) {
                            				//Strip off the markup character
                            				words.set(index, words.get(index).substring(1));
                            				start1 = "<span class=\"wordsofchrist\">";
                            			} else {
                            				//Word is markup character so set to empty
                            				words.set(index, "");
                            				start1 = "<span class=\"wordsofchrist\">";
                            			}
                            		}
                            
                            		if (words.get(index).endsWith("|") && markPattern) {
                            			markPattern = false;
                            			end1 = "</span>";
                            			//Strip off the markup character
                            			words.set(index, words.get(index).substring(0, words.get(index).length() - 1));
                            		}
                            	
                            		String hlPre = "";
                            		String ulSuf = "";
            						// Highlight is the outer span and underline the inner one;
            						// ulSuf is prepended to, so the closing tags come out in
            						// reverse order of opening.
            						if (showHighlightsUnderlines) {
            							Highlight ref = highlights.get(index + 1);
            							if (ref != null) {
            								hlPre = "<span style=\"background-color: #" + String.format("%06x", ref.getVerse()) + "\">";
            								ulSuf = "</span>";
            							}

            							Underline ver = underlines.get(index + 1);
            							if (ver != null) {
            								hlPre += "<span style=\"text-decoration: none; border-bottom: 2px solid #" + String.format("%06x", ver.getVerse()) + "\">";
            								ulSuf = "</span>" + ulSuf;
            							}
            						}            				
            				
            						// Non-word characters are removed and the case matched to the
            						// highlight term, then the word counts as a hit if it is the
            						// whole term or its first, a middle or its last
            						// space-separated part; with term LOVE ONE, the word one
            						// cleans to ONE and matches the ending " ONE".
            						String trimmedTerm = words.get(index).trim();
            						if (!caseSensitive)
            							trimmedTerm = trimmedTerm.toUpperCase(Locale.ENGLISH);
                            	
            						String word = trimmedTerm.replaceAll("[\\W]", "");
            						if (aHighlightTerm != null && (aHighlightTerm.equals(word) || 
            								aHighlightTerm.startsWith(word + " ") || aHighlightTerm.indexOf(" " + word + " ") >= 0 || aHighlightTerm.endsWith(" " + word))) {
            							hlPre = "<span class=\"searchterm\">" + hlPre;
            							ulSuf = ulSuf + "</span>";
            						}
                            	
            						StringBuilder footLink = new StringBuilder();
            						StringBuilder refLink = new StringBuilder();
            						StringBuilder conLink = new StringBuilder();
            						ArrayList<HighlightData> notes = footnotes.get("" + (index + 1));
                            		if (notes != null) {
                            			for (HighlightData note: notes) {
            								// Each footnote text is URL-encoded as UTF-8, which
            								// also encodes quotes and ampersands so they cannot
            								// end the JavaScript string or split the list; an
            								// encoding failure leaves an empty value.
            								footLink.append("footnote=");
            								try {
            									footLink.append(URLEncoder.encode(note.getNote().replaceAll("'", "\\'"), "utf-8"));
            								} catch (Exception e) {}
            								footLink.append("&");
            							}
            						}
                            		
                            		Map<String, ArrayList<ReaderSettings>> references = crossRefs.get("" + (index + 1));
                            		if (references != null) {
                            			for (ArrayList<ReaderSettings> refs: references.values()) {
                        					for (ReaderSettings refr: refs) {
                        						// Each cross reference is listed as
                        						// crossref=db:division:book:chapter:verse:endVerse,
                        						// read from the fields loadCrossReferences filled.
                        						refLink.append("crossref=");
                        						refLink.append(refr.getBackgroundName());
                        						refLink.append(":");
                        						refLink.append(refr.getPageWidth());
                        						refLink.append(":");
                        						refLink.append(refr.getPageHeight());
                        						refLink.append(":");
                        						refLink.append(refr.getTopInset());
                        						refLink.append(":");
                        						refLink.append(refr.getBottomInset());
                        						refLink.append(":");
                        						refLink.append(refr.getSideInset());
                        						refLink.append("&");
                        					}
                        				}
            						}
            					
            						// A concordance label equal to the whole highlight term marks
            						// the word as a search hit; each entry adds
            						// conlink=division:label:bookId, the division being the value
            						// loadConcordance stored in start.
            						ArrayList<BookmarkData> dictionary = concordance.get("" + (index + 1));
            						if (dictionary != null) {
            							for (BookmarkData link: dictionary) {
            								if (aHighlightTerm != null && link.getLabel().equals(aHighlightTerm)) {
            									hlPre = "<span class=\"searchterm\">" + hlPre;
            									ulSuf = ulSuf + "</span>";
            								}

            								conLink.append("conlink=");
            								conLink.append(link.getStart());
            								conLink.append(":");
            								conLink.append(link.getLabel());
            								conLink.append(":");
            								conLink.append(getBookId());
            								conLink.append("&");	
            							}
            						}
                                	
            						// The click URL begins with the link's on-screen left and top,
            						// followed by the listed entries; words with only a highlight
            						// are wrapped without a link.
            						if (footLink.length() > 0 || refLink.length() > 0 || conLink.length() > 0)
            							words.set(index, "<span class=\"link\" onclick=\"window.location='internal://multilink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&" +
            									footLink + refLink + conLink + "'\">" + hlPre + words.get(index) + ulSuf + "</span>");
                            		else if (!hlPre.equals(""))
                            			words.set(index, hlPre + words.get(index) + ulSuf);
                            	
                            		// Braces mark italics: their presence puts <i> before and </i>
                            		// after the word, and the braces themselves are removed.
                            		String em1 = "";
							if (words.get(index).indexOf("{") >= 0) {
                            			em1 = "<i>";
                            			words.set(index, words.get(index).replaceAll("[{]", ""));
                            		}
							
                            		String em2 = "";
							if (words.get(index).indexOf("}") >= 0) {
                            			em2 = "</i>";
                            			words.set(index, words.get(index).replaceAll("[}]", ""));
                            		}
                            	
                            		// Every processed word gets the id wordN with N = index + 1,
                            		// the same numbering as the footnote, cross-reference,
                            		// concordance and highlight keys.
                            		words.set(index, start1 + em1 + "<span id=\"word" + (index + 1) + "\">" + words.get(index).trim() + "</span>" + em2 + end1);
                            	}
                            	
							// linked stays on until a word contains </span> without ending in a
							// new <span, so the word that closes the inserted span is still passed
							// through unchanged.
							linked = linked && (words.get(index).indexOf("</span>") < 0 || words.get(index).endsWith("<span"));
            	            }
            	            break;
            	            
            	        // Mode 2 shows the apparatus inline after each word: one marker per
            	        // footnote showing its label, one per cross-reference label listing every
            	        // target with that label, and one per concordance entry showing its label.
            	        case 2:
            	        	
            	            for (int index = 0; index < words.size(); index++) {
            	            	words.set(index, words.get(index).trim());
            	            	String start1 = "";
                                String end1 = "";
                                String hlPre = "";
                                String ulSuf = "";

                                if (!linked) 
                                	linked = words.get(index).endsWith("<span");

                            	if (!linked) {
                            		if (words.get(index).startsWith("|") && !markPattern) {
                            			markPattern = true;
                            			if (words.get(index).length() > 1) {
                            				//Strip off the markup character
                            				words.set(index, words.get(index).substring(1));
                            				start1 = "<span class=\"wordsofchrist\">";
                            			} else {
                            				//Word is markup character so set to empty
                            				words.set(index, "");
                            				start1 = "<span class=\"wordsofchrist\">";
                            			}
                            		}
                            			
                            		if (words.get(index).endsWith("|") && markPattern) {
                            			markPattern = false;
                            			end1 = "</span>";
                            			//Strip off the markup character
                            			words.set(index, words.get(index).substring(0, words.get(index).length() - 1));
                            		}
                            	
                            		if (showHighlightsUnderlines) {
                            			Highlight ref = highlights.get(index + 1);
                            			if (ref != null) {
                            				hlPre = "<span style=\"background-color: #" + String.format("%06x", ref.getVerse()) + "\">";
                            				ulSuf = "</span>";
                            			}

                            			Underline ver = underlines.get(index + 1);
                            			if (ver != null) {
                            				hlPre += "<span style=\"text-decoration: none; border-bottom: 2px solid #" + String.format("%06x", ver.getVerse()) + "\">";
                            				ulSuf = "</span>" + ulSuf;
                            			}
                            		}
                            		
                            		// One leading and one trailing punctuation character are
                            		// stripped before the remaining non-word characters are
                            		// removed.
                            		String trimmedTerm = words.get(index).replaceAll("^[!\"%'(),-./:;?[\\\\]{}]", "").replaceAll("[!\"%'(),-./:;?[\\\\]{}]$", "");
                            		if (!caseSensitive)
                            			trimmedTerm = trimmedTerm.toUpperCase(Locale.ENGLISH);
                            	
                            		final String word = trimmedTerm.replaceAll("[\\W]", "");
                            		if (aHighlightTerm != null && (aHighlightTerm.equals(word) || 
                            				aHighlightTerm.startsWith(word + " ") || aHighlightTerm.indexOf(" " + word + " ") >= 0 || aHighlightTerm.endsWith(" " + word))) {
                            			hlPre = "<span class=\"searchterm\">" + hlPre;
                            			ulSuf = ulSuf + "</span>";
                            		}
                            	
                            		StringBuilder footLink = new StringBuilder();
                            		StringBuilder refLink = new StringBuilder();
                            		StringBuilder conLink = new StringBuilder();
                            		ArrayList<HighlightData> notes = footnotes.get("" + (index + 1));
                            		if (notes != null) {
                            			for (HighlightData note: notes) {
                            				footLink.append("<span class=\"link\" onclick=\"window.location='internal://footnote?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
                            				try {
                            					footLink.append(URLEncoder.encode(note.getNote().replaceAll("[']", "\\'"), "utf-8"));
                            				} catch (Exception e) {}
                            				footLink.append("'\">");
                            				footLink.append(note.getLabel());
                            				footLink.append("</span> ");
                            			}
                            		}
                            		
                            		Map<String, ArrayList<ReaderSettings>> crossRefMap = crossRefs.get("" + (index + 1));
                            		if (crossRefMap != null) {
                            			for (ArrayList<ReaderSettings> refs: crossRefMap.values()) {
                            				// All rows sharing a label go into one link, each
                            				// target prefixed by &; the label shown is the first
                            				// row's fontName, which holds the Label column.
                            				refLink.append("<span class=\"link\" onclick=\"window.location='internal://crossreference?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '");
                            				String label = refs.get(0).getFontName();
                            				for (ReaderSettings refr: refs) {
                            					refLink.append("&");
                            					refLink.append(refr.getBackgroundName());
                            					refLink.append(":");
                            					refLink.append(refr.getPageWidth());
                            					refLink.append(":");
                            					refLink.append(refr.getPageHeight());
                            					refLink.append(":");
                            					refLink.append(refr.getTopInset());
                            					refLink.append(":");
                            					refLink.append(refr.getBottomInset());
                            					refLink.append(":");
                            					refLink.append(refr.getSideInset());
                            				}
                            				refLink.append("'\">");
                            				refLink.append(label);
                            				refLink.append("</span> ");
                            			}
                            		}
                            		
                            		ArrayList<BookmarkData> dictionary = concordance.get("" + (index + 1));
                            		if (dictionary != null) {
                            			for (BookmarkData link: dictionary) {
                            				if (aHighlightTerm != null && link.getLabel().equals(aHighlightTerm)) {
                            					hlPre = "<span class=\"searchterm\">" + hlPre;
                            					ulSuf = ulSuf + "</span>";
                            				}
                            				
                            				conLink.append("<span class=\"link\" onclick=\"window.location='internal://conlink?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
                            				conLink.append(link.getStart());
                            				conLink.append(":");
                            				conLink.append(link.getLabel());
                            				conLink.append(":");
                            				conLink.append(getBookId());
                            				conLink.append("'\">");
                            				conLink.append(link.getLabel());
                            				conLink.append("</span> ");
                            			}
                            		}
                                	
                            		String em1 = "";
							if (words.get(index).indexOf("{") >= 0) {
                            			em1 = "<i>";
                            			words.set(index, words.get(index).replaceAll("[{]", ""));
                            		}
							
                            		String em2 = "";
							if (words.get(index).indexOf("}") >= 0) {
                            			em2 = "</i>";
                            			words.set(index, words.get(index).replaceAll("[}]", ""));
                            		}		
                            	
                            		// Markers follow the highlighted word but stay inside its id
                            		// span, so the span covers the word together with its markers.
                            		words.set(index, start1 + em1 + "<span id=\"word" + (index + 1) + "\">" + hlPre + words.get(index).trim() + ulSuf + footLink + refLink + conLink + "</span>" + em2 + end1);
                            	}
                            	
                            	linked = linked && (words.get(index).indexOf("</span>") < 0 || words.get(index).endsWith("<span"));
            	            }
            	            break;
            			}
            			
            			// Words are joined back with single spaces, leaving a trailing one.
            			workingText = new StringBuilder();
            			for (String word: words) {
            				workingText.append(word);
            				workingText.append(" ");
            			}
            			
            			text = workingText.toString();
            		} else
            			if (showWordsOfChrist)
            				text = markWordsOfChrist(text);
            		
            		// The versespan id bookId:division:book:chapter:verse is what
            		// scrollToReferenceSafely and highlightSelection look up; with LinkMode 0 the
            		// text is not split into words and only words-of-Christ markup is added, when
            		// enabled.
            		text = "<span class=\"versespan\" id=\"" + getBookId() + ":" + data.getDivision() + ":" + data.getBook() + ":" + data.getChapter() + ":" + data.getVerse() + "\">"
            				+ highlight + text + underline + "</span>";
                }
            	
            	// Runs for every verse, with or without notes: leftover bars are removed, and <tr_
            	// and <td_ become <tr and <td so rows and cells in the stored text can carry
            	// attributes.
            	text = text.replaceAll("[|]", "").replaceAll("<tr_", "<tr ").replaceAll("<td_", "<td ");
            	
            	// A study-note marker is appended when link mode is on and a study note covers the
            	// verse; hasStudyNotes runs one count query per verse.
            	if (linkMode != 0 && hasStudyNotes(data)) {
            		text += "<span onclick=\"window.location='internal://studynoteclick?'  + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&"
            				+ getBookId() + ":" + data.getDivision() + ":" + data.getBook() + ":" + data.getChapter() + ":" + data.getVerse() + "'\">\u2020</span>";
            	}
            	
            	int startImage = 0;
            	int endImage = 0;
            	String imagePath = "";
            	
            	while ((startImage = text.indexOf("[img:")) >= 0) {
            		endImage = text.indexOf("]", startImage);
            		imagePath = resourcePath + File.separator +
            				text.substring(startImage + 5, endImage - 5);

            		if (!new File(imagePath).exists()) {
            			imagePath = resourcePath + File.separator + "." +
            					text.substring(startImage + 5, endImage);
            		}
            		
            		text = text.substring(0, startImage) + "<center><img src=\"file://" + imagePath + 
            				"\"/ style=\"max-width: 80%%; max-height: 80%%; -webkit-column-break-inside: avoid\" onclick=\"window.location='internal://imageview?" + 
            				imagePath + "'\"></center><br/>" + text.substring(endImage + 1);
            	}
            	
            	// Summary links appear only before verse 1 of a wrapped page. The copy is tested
            	// at chapter 0 verse 0 for a book summary and at the passage's chapter with verse
            	// 0 for a chapter summary; at verse 0 hasVerseText's fallback has no earlier
            	// verse, so an exact row with text is needed.
            	if (data.getVerse() == 1 && aWrapInHtml) {

			ChildrenPassage surrogate = (ChildrenPassage) data.copy();
                	surrogate.setChapter(0);
                	surrogate.setVerse(0);
                	boolean bookSummary = isInRange(surrogate);
                	surrogate.setChapter(aPassage.getChapter());
                	boolean chapterSummary = isInRange(surrogate);
                	if (bookSummary) {
                		result.append("<span class=\"summarylink\" onclick=\"window.location='internal://booksummary"
                    			+ "?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&"
                    			+ surrogate.getDivision() + ":" + surrogate.getBook() + "'\">Book Summary</span>");
                		// A book summary link is followed by spaces when a chapter summary link
                		// comes next, and by a line break otherwise.
                		if (chapterSummary)
                			result.append("&nbsp;&nbsp;");
                		else
                			result.append("<br/>");
                    }
                    
                    if (chapterSummary) {
                    	StringBuilder chapterLink = new StringBuilder();

                    	chapterLink.append("<span class=\"summarylink\" onclick=\"window.location='internal://chaptersummary");
                    	chapterLink.append("?' + this.getBoundingClientRect().left + '&' + this.getBoundingClientRect().top + '&");
                    	chapterLink.append(surrogate.getDivision() + ":" + surrogate.getBook() + ":" + surrogate.getChapter() + "'\">Chapter Summary</span>");
                    	chapterLink.append("</br>");
                    	result.append(chapterLink);
                    }
                }
            	
            	//Put in anchors to handle cases where there are verses with no anchor
            	if (aShowAnchors) {
	            	// On the first row previousVerse is 0, so empty spans with ids
	            	// division:book:chapter:n are written for n from 1 to aPassage's verse minus
	            	// 1; previousVerse then becomes that verse, so later rows add none. For verse
	            	// 4 this writes n = 1, 2 and 3.
	            	for (int index = previousVerse + 1; index < aPassage.getVerse(); index++) {
	            		result.append("<span id=\"");
						result.append(aPassage.getDivision());
						result.append(":");
						result.append(aPassage.getBook());
						result.append(":");
						result.append(aPassage.getChapter());
						result.append(":");
						result.append(index);
	            		result.append("\"/>");
	            	}
            	}
            	
                result.append(head);
                result.append(subHead);
            
                // Each verse gets a named anchor, its bookmark and note icons, and a verseselector
                // link whose id scrollToReferenceSafely looks up and whose href query findTopVerse
                // reports; both carry bookId:division:book:chapter:verse.
                if (anIncludeNotes) {
                	result.append("<a name=\"");
					result.append(getBookId());
                	result.append(":");
					result.append(data.getDivision());
                	result.append(":");
					result.append(data.getBook());
                	result.append(":");
					result.append(data.getChapter());
                	result.append(":");
					result.append(data.getVerse());
                	result.append("\"/>");
                	result.append(bookmark);
                	result.append(marginNote);
                	result.append("<a id=\"verseselector:");
					result.append(getBookId());
                	result.append(":");
					result.append(data.getDivision());
                	result.append(":");
					result.append(data.getBook());
                	result.append(":");
					result.append(data.getChapter());
                	result.append(":");
					result.append(data.getVerse());
                	result.append("\" class=\"verseselector\" "
                			+ "href=\"internal://verseclick?");
					result.append(getBookId());
                	result.append(":");
					result.append(data.getDivision());
                	result.append(":");
					result.append(data.getBook());
                	result.append(":");
					result.append(data.getChapter());
                	result.append(":");
					result.append(data.getVerse());
                	result.append("\">");
                	if (data.getVerse() > 0) {
                	}
                	result.append("&nbsp;");
                	result.append("</a> ");
                }
                
                result.append(text);
                
                if (anIncludeNotes) {
                	// Verses run on in one block in paragraph mode and become separate paragraphs
                	// otherwise.
                	if (paragraphMode)
                		result.append("&nbsp;");
                	else
                		result.append("<p/>");
                }
                
                previousVerse = aPassage.getVerse();
            }

            cursor.close();
        }
        
        // The main div was opened only when anchors are shown, so it is closed under the same
        // condition.
        if (aWrapInHtml) {
        	if (aShowAnchors)
        		result.append("</div>");
        	result.append("</body></html>");
        }
        String formatted = result.toString();
        	
        // Without notes, braces are stripped and the escaped sequences become the plain letters
        // ORD, OD, B.C. and A.D.; with notes the same sequences become smaller-font spans, <sc>
        // tags become smaller-font spans, and <th_colspan and <td_colspan become real attributes.
        // In the notes branch the four-character sequence is replaced first, since replacing its
        // three-character tail first would leave its leading character behind.
        if (!anIncludeNotes)
        	return formatted.replaceAll("[{]", "").replaceAll("[}]", "").replaceAll("\u1D0F\u0280\u1D05", "ORD").replaceAll("\u1D0F\u1D05", "OD").replaceAll("\u0299.\u1D04.", "B.C.").replaceAll("\u1D00.\u1D05.", "A.D.");
        else
		return	formatted.replaceAll("\u029F\u1D0F\u0280\u1D05", "L<span style=\"font-size: smaller;\">ORD</span>").
				replaceAll("\u1D0F\u0280\u1D05", "<span style=\"font-size: smaller;\">ORD</span>").
				replaceAll("\u1D0F\u1D05", "<span style=\"font-size: smaller;\">OD</span>").
				replaceAll("\u0299.\u1D04.", "<span style=\"font-size: smaller;\">B.C.</span>").
				replaceAll("\u1D00.\u1D05.", "<span style=\"font-size: smaller;\">A.D.</span>").replace("<sc>", "<span style=\"font-size: smaller;\">").replace("</sc>", "</span>").
				replace("<th_colspan", "<th colspan").replace("<td_colspan", "<td colspan");
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#lookupVerse(java.lang.String, int)
	 */
	@Override
	public String lookupVerse(String aRef, int aDivision) {
		// Looks up the Dictionary definition for a label in one division, prefixes the book title
		// and appends the auxiliary dictionary entry. The combined text is split on spaces; any
		// token that is an integer once ; ) and , are removed becomes a concrosslink to
		// division:number:bookId, so "see 1234;" links 1234 while showing 1234;. Other tokens are
		// copied as they are. Returns an empty string when there is no entry.
		String result = "";

		Cursor cursor = null;

		String query = "SELECT Definition FROM Dictionary WHERE Division = ? AND Label = ?";
		String[] params = { aDivision + "", aRef };
		cursor = getDatabase().rawQuery(query, params);
		if (cursor != null) {
			StringBuilder defBuilder = new StringBuilder();
			if (cursor.moveToFirst()) {
				String def = cursor.getString(0);
				def = "<strong>" + getBookInfo().getTitle() + "</strong><p/>" + def + getAuxiliaryDictionaryEntry(aRef, aDivision);
				for (String word: def.split(" ")) {
					try {
						// parseInt serves only as a test; its exception marks a token that is not
						// a number, including an empty one.
						Integer.parseInt(word.replaceAll("[;),]", ""));
						defBuilder.append("<span class=\"link\" onclick=\"window.location='internal://concrosslink?" + aDivision + ":" + word.replaceAll("[;),]", "") + ":" + getBookId() + "'\">" + word + "</span> ");
					} catch (Exception e) {
						defBuilder.append(word);
					}
					defBuilder.append(" ");
				}
				
				result = defBuilder.toString();
			}

			cursor.close();
		}

		return result;
	}
	
	/**
	 * Reads the Concordance rows of one verse and groups them by word number as loadFootnotes
	 * does. Columns go positionally into BookmarkData: Division to start, Book to end, Chapter to
	 * column, Verse to row, Word to size and the trimmed Label to label; formatPassageFull uses
	 * start and label to build concordance links.
	 */
	public Map<String, ArrayList<BookmarkData>> loadConcordance(ChildrenPassage aPassage) {
		Map<String, ArrayList<BookmarkData>> concordance = new HashMap<String, ArrayList<BookmarkData>>();
		ArrayList<BookmarkData> dictionaries = null;
		
		//Load any concordance entries for the verse
        Cursor dictionaryCursor = null;
        String dictionaryQuery = "SELECT Division, Book, Chapter, Verse, Word, Label FROM Concordance WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ? ORDER BY Word";
        String[] dictionaryParams = {aPassage.getDivision() + "", aPassage.getBook() + "", aPassage.getChapter() + "", aPassage.getVerse()  + ""};
        dictionaryCursor = getDatabase().rawQuery(dictionaryQuery, dictionaryParams);
        
        if (dictionaryCursor != null) {
        	while (dictionaryCursor.moveToNext()) {
        		BookmarkData dictionary = new BookmarkData();
        		dictionary.setStart(dictionaryCursor.getInt(0));
        		dictionary.setEnd(dictionaryCursor.getInt(1));
        		dictionary.setColumn(dictionaryCursor.getInt(2));
        		dictionary.setRow(dictionaryCursor.getInt(3));
        		dictionary.setSize(dictionaryCursor.getInt(4));
        		dictionary.setLabel(dictionaryCursor.getString(5).trim());
        		
        		dictionaries = concordance.get(dictionary.getSize() + "");
        		if (dictionaries == null)
        			dictionaries = new ArrayList<BookmarkData>();
        		
        		dictionaries.add(dictionary);
        		concordance.put(dictionary.getSize() + "", dictionaries);
        	}
        	
        	dictionaryCursor.close();
        }
        
        return concordance;
	}

	/**
	 * True when the verse has a row with non-empty text. With aFallBack, an empty verse checks
	 * earlier verses one at a time down to verse 1, each without fallback, so an empty verse 5
	 * tries 4, 3, 2 and 1. A missing row gives false without fallback, and any exception is
	 * swallowed and also gives false.
	 */
	public boolean hasVerseText(Passage aPassage, boolean aFallBack) {
		boolean result = false;

		ensureOpen();
		try {
			if (isDatabaseOpen()) {
				Cursor cursor = null;

				String query = "SELECT VerseText FROM Content WHERE Division = ? AND Book = ? AND Chapter = ? AND Verse = ?";
				String[] params = { aPassage.getDivision() + "", aPassage.getBook() + "", aPassage.getChapter() + "", aPassage.getVerse() + "" };

				cursor = getDatabase().rawQuery(query, params);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						String text = cursor.getString(0);
						if (!text.equals("")) {
							result = true;
						} else if (aFallBack) {
							//Check previous verses
							int verse = aPassage.getVerse();
							Passage earlier = aPassage.copy();
							// The pre-decrement stops before verse 0, so verse 1 or 0 has nothing
							// earlier to check.
							while (!result && --verse > 0) {
								earlier.setVerse(verse);
								result = hasVerseText(earlier, false);
							}
						}
					}

					cursor.close();
				}
			}
		} catch (Exception e) {
			
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getBookNamesInSection(int)
	 */
	@Override
	public String[] getBookNamesInSection(int aSection) {
		// Returns the names of the books whose Division and Book pair appears in SectionBooks for
		// the given section, in the order the join yields them; empty when none.
		ArrayList<String> result = new ArrayList<String>();

		Cursor cursor = null;

		String query = "SELECT bn.Name FROM BookNames bn INNER JOIN SectionBooks sb ON sb.Division = bn.Division AND sb.Book = bn.Book WHERE Section = ?";
		String[] params = { aSection + "" };
		cursor = getDatabase().rawQuery(query, params);
		if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }

            cursor.close();
        }

		return result.toArray(new String[] {});
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getDivisionName(int)
	 */
	@Override
	public String getDivisionName(int aDivision) {
		// Returns the Name of the division, or null when it is not listed.
		String result = null;

        Cursor cursor = null;
        String query = "SELECT Name FROM DivisionNames WHERE Division = ?";
        String[] params = { aDivision + "" };

        cursor = getDatabase().rawQuery(query, params);
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getString(0);

            cursor.close();
        }

        return result;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getBookShortName(int, int)
	 */
	@Override
	public String getBookShortName(int aDivision, int aBook) {
		// Returns the ShortName, or null when the book is not listed.
		String result = null;

		Cursor cursor = null;
		String query = "SELECT ShortName FROM BookNames WHERE Division = ? AND Book = ?";
		String[] params = { aDivision + "", aBook + "" };

		cursor = getDatabase().rawQuery(query, params);
		if (cursor != null) {
		    if (cursor.moveToFirst())
		        result = cursor.getString(0);
		
		    cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Fetches an entry from a companion book of type Dictionary through BookFactory, bdb for
	 * division 1 and tgd otherwise. The digits of aTopic become the verse number, so x1234 asks
	 * for 1234. The entry is rendered under the Split settings key at 200 by 200 without page
	 * wrapping and prefixed with a rule and that dictionary's title. Any failure, such as a topic
	 * with no digits, is logged and gives an empty string.
	 */
	public String getAuxiliaryDictionaryEntry(String aTopic, int aDivision) {
		String result = "";
		
		try {
			SqliteBibleDatabase dictionary = (SqliteBibleDatabase) BookFactory.getInstance().getBookOfType((aDivision == 1 ? "bdb" : "tgd"), "Dictionary");
			if (dictionary != null) {
				
				Passage passage = dictionary.getCurrentPassage();
				// This changes the dictionary's current passage in place.
				passage.setVerse(Integer.parseInt(aTopic.replaceAll("[^0-9]", "")));
				result = dictionary.renderPassageWithNotes(passage, "Split", 200, 200, false, true, "", false, null);
				if (result != null && result.length() > 0)
					result = "<hr/><strong>" + dictionary.getBookInfo().getTitle() + "</strong><p/>" + result;
			}
		} catch (Exception e) {
			//Just log and continue
			Log.e("Bible.getAuxiliaryDictionaryEntryForReference", "Unable to get entry", e);
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#isInRange(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public boolean isInRange(Passage aPassage) {
		// In range means this verse or an earlier verse of the same chapter has text.
		return hasVerseText(aPassage, true);
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getBookCount(int)
	 */
	@Override
	public int getBookCount(int aDivision) {
		// Highest Book number in the division's content, not a count of distinct books.
		int result = 0;

        Cursor cursor = null;
        String query = "SELECT MAX(Book) FROM Content WHERE Division = ?";
        String[] params = { aDivision + "" };
        cursor = getDatabase().rawQuery(query, params);
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getInt(0);

            cursor.close();
        }

        return result;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getChapterCount(int, int)
	 */
	@Override
	public int getChapterCount(int aDivision, int aBook) {
		// Highest Chapter number stored for the book.
		int result = 0;

		Cursor cursor = null;
		String query = "SELECT MAX(Chapter) FROM Content WHERE Division = ? AND Book = ?";
		String[] params = { aDivision + "", aBook + "" };
		cursor = getDatabase().rawQuery(query, params);
		if (cursor != null) {
		    if (cursor.moveToFirst())
		        result = cursor.getInt(0);
		
		    cursor.close();
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#formatReference(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public String formatReference(Passage aPassage) {
		// For a passage in range this returns only the book's short name, without chapter or
		// verse; otherwise the book's short title followed by a fixed message.
		String result;
		if (isInRange(aPassage)) {
			String bookLabel = getBookShortName(((ChildrenPassage) aPassage).getDivision(), ((ChildrenPassage) aPassage).getBook());
            result = bookLabel;
        } else {
        	String bookLabel = getBookInfo().getShortTitle();
            result = bookLabel + " No passage for selected reference";
        }
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#resolvePassage(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public Passage resolvePassage(Passage aPassage) {
		// Maps a passage from this book's numbering to base numbering through the Mapping table
		// and returns a copy of the current passage holding the result. Book, Chapter and Verse of
		// 0 in a mapping row match any value; the first row in sort order wins, and a 0 in its
		// result columns keeps the caller's value. A row with Division 1, the rest 0, mapping to
		// BaseDivision 2 with zeros turns 1:5:3:7 into 2:5:3:7. With no matching row the input
		// numbers are copied unchanged.
		ensureOpen();
		ChildrenPassage passage = (ChildrenPassage) getCurrentPassage().copy();

        Cursor cursor = null;
        String query = "SELECT BaseDivision, BaseBook, BaseChapter, BaseVerse FROM Mapping WHERE Division = ? AND Book IN (0, ?) AND Chapter IN (0, ?) AND Verse IN (0, ?) ORDER BY BaseDivision DESC, BaseBook DESC, BaseVerse DESC";
        String[] params = { aPassage.getDivision() + "", aPassage.getBook() + "", aPassage.getChapter() + "", aPassage.getVerse() + ""};

        cursor = getDatabase().rawQuery(query, params);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                passage.setDivision(cursor.getInt(0));
                passage.setBook(cursor.getInt(1));
                passage.setChapter(cursor.getInt(2));
                passage.setVerse(cursor.getInt(3));

                if (passage.getBook() == 0)
                    passage.setBook(aPassage.getBook());

                if (passage.getChapter() == 0)
                    passage.setChapter(aPassage.getChapter());

                if (passage.getVerse() == 0)
                    passage.setVerse(aPassage.getVerse());
            } else {
                passage.setDivision(aPassage.getDivision());
                passage.setBook(aPassage.getBook());
                passage.setChapter(aPassage.getChapter());
                passage.setVerse(aPassage.getVerse());
            }

            cursor.close();
        } else {
            passage.setDivision(aPassage.getDivision());
            passage.setBook(aPassage.getBook());
            passage.setChapter(aPassage.getChapter());
            passage.setVerse(aPassage.getVerse());
        }

        return passage;
	}
	
	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#normalizeName(java.lang.String)
	 */
	@Override
	public String normalizeName(String aName) {
		// Reads the Value stored under a Property name in the Definition table, or null when
		// absent; findCommentary uses it with Audio.
		String result = null;

		Cursor cursor = null;
		String query = "SELECT Value FROM Definition WHERE Property = ?";
		String[] params = { aName };
		cursor = getDatabase().rawQuery(query, params);
		if (cursor != null) {
		    if (cursor.moveToFirst())
		        result = cursor.getString(0);
		
		    cursor.close();
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getLastPassage(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public Passage getLastPassage(Passage aPassage) {
		// Maps in the opposite direction, from base numbering to this book's, with the same
		// wildcard and zero-fill rules, but writes into the current passage itself rather than a
		// copy, so the book's position changes and the caller receives that shared object. A
		// missing book id and type are filled in first. If the result is not in range every field
		// is set to 0.
		ensureOpen();
		ChildrenPassage passage = (ChildrenPassage) getCurrentPassage();
		if (passage.getBookId() == null) {
			passage.setBookId(getBookId());
			passage.setType("Children");
		}

        Cursor cursor = null;
        String query = "SELECT Division, Book, Chapter, Verse FROM Mapping WHERE BaseDivision = ? AND BaseBook IN (0, ?) AND BaseChapter IN (0, ?) AND BaseVerse IN (0, ?) "
        		+ " ORDER BY Division DESC, Book DESC, Verse DESC";
        String[] params = { aPassage.getDivision() + "", aPassage.getBook() + "", aPassage.getChapter() + "", aPassage.getVerse() + ""};

        cursor = getDatabase().rawQuery(query, params);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                passage.setDivision(cursor.getInt(0));
                passage.setBook(cursor.getInt(1));
                passage.setChapter(cursor.getInt(2));
                passage.setVerse(cursor.getInt(3));

                if (passage.getBook() == 0)
                    passage.setBook(aPassage.getBook());

                if (passage.getChapter() == 0)
                    passage.setChapter(aPassage.getChapter());

                if (passage.getVerse() == 0)
                    passage.setVerse(aPassage.getVerse());
            } else {
                passage.setDivision(aPassage.getDivision());
                passage.setBook(aPassage.getBook());
                passage.setChapter(aPassage.getChapter());
                passage.setVerse(aPassage.getVerse());
            }

            cursor.close();
        } else {
            passage.setDivision(aPassage.getDivision());
            passage.setBook(aPassage.getBook());
            passage.setChapter(aPassage.getChapter());
            passage.setVerse(aPassage.getVerse());
        }
        
        if (!isInRange(passage)) {
        	passage.setDivision(0);
        	passage.setBook(0);
        	passage.setChapter(0);
        	passage.setVerse(0);
        }

        return passage;
	}
	
	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#parsePassage(java.lang.String)
	 */
	@Override
	public Passage parsePassage(String aRef) {
		// Finds a book whose Name or ShortName equals aRef exactly, sets the current passage to
		// chapter 1 verse 1 of it and returns that same object, so callers share and change the
		// current passage; returns null when nothing matches.
		Passage passage = getCurrentPassage();
        
        Cursor cursor = null;
        String query = "SELECT Division, Book FROM BookNames WHERE Name = ? OR ShortName = ?";
        String[] params = { aRef.replaceAll("[']", "''"), aRef.replaceAll("[']", "''") };
        cursor = getDatabase().rawQuery(query, params);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                passage.setDivision(cursor.getInt(0));
                passage.setBook(cursor.getInt(1));
                passage.setChapter(1);
                passage.setVerse(1);
            } else
            	passage = null;
        			
            cursor.close();
        } else
        	passage = null;
        
        return passage;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#findCommentary(com.obtevio.cadrebible.book.Passage)
	 */
	@Override
	public AudioClip findCommentary(Passage aPassage) {
		// Returns the audio clip for a verse only when the Definition property Audio is "1": the
		// file name and start and end indexes from the first Audio row; otherwise null.
		AudioClip clip = null;
		if ("1".equals(normalizeName("Audio"))) {
			Cursor cursor = null;
			String query = "SELECT AudioFile, StartIndex, EndIndex FROM Audio WHERE Division = ? AND Book = ? AND CHAPTER = ? AND Verse = ?";
			String[] params = { aPassage.getDivision() + "", aPassage.getBook() + "", aPassage.getChapter() + "", aPassage.getVerse() + "" };
			cursor = getDatabase().rawQuery(query, params);
			if (cursor != null) {
				if (cursor.moveToFirst())
					clip = new AudioClip(cursor.getString(0), cursor.getInt(1), cursor.getInt(2));
			
				cursor.close();
			}
		}
		
		return clip;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getVerseCounts()
	 */
	@Override
	public int[] getVerseCounts() {
		// Returns the Division numbers of the DivisionNames rows with BibleTestament = 1, in an
		// array sized by their count, so divisions 1 and 2 flagged give [1, 2]. A null count
		// cursor gives an empty array.
		int[] count;
		Cursor count_cursor = getDatabase().rawQuery("SELECT COUNT(Division) FROM DivisionNames WHERE BibleTestament = 1", null);
        if (count_cursor != null) {
        	if (count_cursor.moveToFirst())
        		count = new int[count_cursor.getInt(0)];
        	else
        		count = null;
        	
        	count_cursor.close();
        	
            Cursor cursor = getDatabase().rawQuery("SELECT Division FROM DivisionNames WHERE BibleTestament = 1", null);
            if (cursor != null) {
            	int index = 0;
                while (cursor.moveToNext()) {
                	count[index++] = cursor.getInt(0);
                }
            	
                cursor.close();
            }        	
        } else
        	count = new int[0];
        
        return count;
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getSectionNames()
	 */
	@Override
	public String[] getSectionNames() {
		// Section names in query order; search takes a name's position plus one as its Section
		// number.
		ArrayList<String> results = new ArrayList<String>();

        Cursor cursor = null;
        cursor = getDatabase().rawQuery("SELECT Name FROM SectionNames", null);
        if (cursor != null) {
            while (cursor.moveToNext())
                results.add(cursor.getString(0));

            cursor.close();
        }

        return results.toArray(new String[0]);
	}

	/* (non-Javadoc)
	 * @see com.obtevio.cadrebible.book.BaseBook#getTitles()
	 */
	@Override
    public String[] getTitles() {
        // Division names in query order; search takes a title's position plus one as its Division
        // number.
        ArrayList<String> results = new ArrayList<String>();

        Cursor cursor = null;
        cursor = getDatabase().rawQuery("SELECT Name FROM DivisionNames", null);
        if (cursor != null) {
            while (cursor.moveToNext())
                results.add(cursor.getString(0));

            cursor.close();
        }

        return results.toArray(new String[0]);
    }
	
	/**
	 * Highest Division number present in Content, not a count of distinct divisions.
	 */
	@Override
	public int getDivisionCount() {
		int result = 0;
		
		Cursor cursor = null;
		
        String query = "SELECT MAX(Division) FROM Content";
        cursor = getDatabase().rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                result = cursor.getInt(0);

            cursor.close();
        }
		
		return result;
	}
}
