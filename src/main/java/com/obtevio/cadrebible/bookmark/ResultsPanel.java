/*
 * Builds a paged list of the user's bookmarks, margin notes, highlights and underlines from
 * PersonalDataStore and shows it in a browser panel, along with the panel's toolbar buttons. The
 * constructor reads the theme colour, font size and typeface from shared preferences.
 * getPrimaryViews creates displayButton, and getMainView inflates the layout, binds emptyText and
 * the paging buttons, then calls populateList, which dereferences both; so getPrimaryViews must
 * run before getMainView. populateList fills the shared adapter from the kinds selected by
 * itemClass and the filters, skipping the first offset items, and posts a PageControlsUpdater. The
 * page state fields are handed to the listener objects through this panel reference.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bible.sqlite.SqliteBibleDatabase;
import com.obtevio.cadrebible.browser.BrowserHost;
import com.obtevio.cadrebible.browser.ItemActionListener;
import com.obtevio.cadrebible.browser.PanelContent;
import com.obtevio.cadrebible.util.Utils;

import java.util.Locale;
import java.util.Map;

/**
 * Holding panel for the results of a query directed at the PersonalDataStore
 */
public class ResultsPanel implements PanelContent, ItemActionListener, PanelProvider {
	final Context context;
	final int textColour;
	Drawable icon;
	final int fontSize;
	final Typeface typeface;
	final BrowserHost browser;
	ImageButton displayButton;
	View filterBar;
	ImageButton prevButton;
	ImageButton nextButton;

	/**
	 * Selects the kinds listed: Bookmark, MarginNote, Highlight or Underline alone, or
	 * Object.class for all four in that order; populateList calls equals on it, so it must not be
	 * null.
	 */
	Class<?> itemClass = null;
	/**
	 * When this or categoryFilter is set, bookmarks and notes are fetched by category or tag, and
	 * highlights and underlines are left out.
	 */
	Category bookFilter = null;
	Tag categoryFilter = null;
	/**
	 * Null or empty means no text filter; otherwise matching is a case-insensitive substring test
	 * using Locale.ENGLISH.
	 */
	String searchText = null;
	boolean includeHidden = false;
	/**
	 * One-based; populateList skips (pageNumber - 1) * pageSize items before it starts adding.
	 */
	int pageNumber = 1;
	/**
	 * Recomputed only while pageNumber is 1.
	 */
	int pageCount = 1;
	/**
	 * Starts at 100; populateList sets it to 25 for notes and for the mixed list.
	 */
	private int pageSize = 100;
	private TextView emptyText;
	/**
	 * Created on the constructing thread, so posted page-control updates run on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Shared with the ListView set up in getMainView; populateList clears and refills it.
	 */
	private final ReferenceListAdapter adapter;

	public ResultsPanel(Context context, Class<?> itemClass, Category bookFilter, Tag categoryFilter, String searchText, boolean includeHidden, BrowserHost browser) {
		this.context = context;
		this.browser = browser;

		this.adapter = new ReferenceListAdapter(this);
		this.itemClass = itemClass;
		this.bookFilter = bookFilter;
		this.categoryFilter = categoryFilter;
		this.searchText = searchText;
		this.includeHidden = includeHidden;

		// The theme name comes from preferences, with a default from Utils settings; the theme is
		// stored as a settings string under "Themes_" plus that name and parsed into a map.
		SharedPreferences sp = Utils.getPreferences();
		final String themeName = sp.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		final Map<String, Object> theme = Utils.getSettings(
				sp.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName)));

		this.textColour = Utils.parseColour(theme, "TextColour");
		final int backgroundColour = Utils.parseColour(theme, "BackgroundColour");
		final float[] hsv = new float[3];

		// After conversion, hsv[2] is the brightness from 0 to 1, and values below 0.5 count as a
		// dark background when choosing the icon.
		Color.colorToHSV(backgroundColour, hsv);
		if (hsv[2] < 0.5) {
			this.icon = context.getResources().getDrawable(R.drawable.editic);
		}
		else {
			this.icon = context.getResources().getDrawable(R.drawable.editic);
		}

		this.fontSize = sp.getInt("MainFontSize", Utils.getIntSetting("MainFontSize"));

		final String fName = sp.getString("MainFontName", Utils.getStringSetting("MainFontName"));
		// Names starting with "Droid" use the system default typeface. An empty name loads the
		// DejaVuSans asset, and any other name loads "fonts/<name>.png" from the assets.
		if (!fName.startsWith("Droid")) {
			if (fName.equals("")) {
				this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DejaVuSans.png");
			}
			else {
				this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fName + ".png");
			}
		}
		else {
			this.typeface = Typeface.DEFAULT;
		}
	}

	/**
	 * Queries the PersonalDataStore and populates the list based on the search criteria and page requested.
	 */
	final void populateList() {
		// Hidden first and shown again only for bookmarks, notes and the mixed list; highlights
		// and underlines keep it hidden.
		this.displayButton.setVisibility(View.GONE);

		if (this.itemClass.equals(Bookmark.class)) {
			// Populating all bookmarks.
			this.displayButton.setVisibility(View.VISIBLE);
			this.emptyText.setText(R.string.bookmarks_none);
		}
		else if (this.itemClass.equals(MarginNote.class)) {
			// Populating all notes.
			this.displayButton.setVisibility(View.VISIBLE);
			this.pageSize = 25;
			// The empty message depends on whether hidden notes are included.
			if (this.includeHidden) {
				this.emptyText.setText(R.string.nonotes);
			}
			else {
				this.emptyText.setText(R.string.fullnonotes);
			}
		}
		else if (this.itemClass.equals(Highlight.class)) {
			// Populating all highlights.
			this.emptyText.setText(R.string.hightlights_none);
		}
		else if (this.itemClass.equals(Underline.class)) {
			// Populating all underlines.
			this.emptyText.setText(R.string.underlines_none);
		}
		else {
			// Populating all.
			this.displayButton.setVisibility(View.VISIBLE);
			this.pageSize = 25;
			// The mixed list's empty message joins all four kinds' messages with blank lines,
			// after a filter notice when any filter field is set.
			String emptyNote = new String();

			if (this.itemClass != null || this.bookFilter != null || this.categoryFilter != null || this.searchText != null) {
				emptyNote += "FILTER SET. If items appear to be missing please check the Filter settings.\n\n";
			}

			emptyNote += this.context.getResources().getString(R.string.bookmarks_none);
			emptyNote += "\n\n";
			emptyNote += this.context.getResources().getString(R.string.fullnonotes);
			emptyNote += "\n\n";
			emptyNote += this.context.getResources().getString(R.string.hightlights_none);
			emptyNote += "\n\n";
			emptyNote += this.context.getResources().getString(R.string.underlines_none);
			this.emptyText.setText(emptyNote);
		}

		// For example, page 3 with pageSize 25 gives offset 50, so the first 50 items met are
		// skipped.
		int offset = (this.pageNumber - 1) * this.pageSize;
		// recordCount counts items skipped before the window and carries across all kinds in
		// order. It counts every such item, whether or not it matches searchText.
		int recordCount = 0;
		// Counts items added to the page; once the page is full, it is increased by the unvisited
		// remainder of each array to estimate the total.
		int indexer = 0;
		// Counts items added from the current array only; it is reset before each array.
		int lesserCount = 0;

		// Cleared before querying, so a failing query leaves only the items added before the
		// failure.
		this.adapter.clear();
		try {
			// When both bookFilter and categoryFilter are set, the category block and the tag
			// block both run, one after the other, into the same page.
			if (this.itemClass.equals(Bookmark.class) || this.itemClass.equals(Object.class)) {
				// Progressively add a bookmark if it falls within the offset window.
				if (this.bookFilter != null) {
					final Bookmark[] bookmarkArray = PersonalDataStore.getInstance().getBookmarksByCategory(this.bookFilter);
					final int bmCount = bookmarkArray.length;
					lesserCount = 0;
					// The loop stops as soon as the page holds pageSize items. Once the page is
					// full, later loops run no iterations, so lesserCount stays 0 and each later
					// array's whole length is added to indexer.
					for (int i = 0; i < bmCount && indexer < this.pageSize; i++) {
						if (recordCount >= offset) {
							if (this.searchText == null || this.searchText.equals("")) {
								this.adapter.add(bookmarkArray[i]);
							}
							else {
								final Passage pass = bookmarkArray[i].getReference();
								// When searching, a bookmark is matched against the full formatted
								// text of its passage. Bookmarks whose book cannot be found are
								// skipped.
								final BaseBook btt = BookFactory.getInstance().getBookOfType(pass.getBookId(), pass.getType());
								if (btt != null) {
									final String refText = btt.formatPassageFull(pass, "Main", 0, 0, false, false, null, false, false, null);
									if (refText.toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0) {
										this.adapter.add(bookmarkArray[i]);
									}
									else {
										// continue bypasses both indexer and lesserCount, so a
										// non-matching item takes no page slot.
										continue;
									}
								}
								else {
									continue;
								}
							}
							indexer++;
						}
						else {
							recordCount++;
							continue;
						}
						lesserCount++;
					}
					// Adds the items of this array that were not added. For example, with pageSize
					// 100, offset 0 and 250 bookmarks, 100 are added, lesserCount is 100, and
					// indexer becomes 100 + 150 = 250.
					if (indexer >= this.pageSize) {
						indexer += (bmCount - lesserCount);
					}
				}
				// Progressively add a bookmark if it falls within the offset window.
				if (this.categoryFilter != null) {
					final Bookmark[] bookmarkArray = PersonalDataStore.getInstance().getBookmarksByTag(this.categoryFilter);
					final int bmCount = bookmarkArray.length;
					lesserCount = 0;
					for (int i = 0; i < bmCount && indexer < this.pageSize; i++) {
						if (recordCount >= offset) {
							if (this.searchText == null || this.searchText.equals("")) {
								this.adapter.add(bookmarkArray[i]);
							}
							else {
								final Passage pass = bookmarkArray[i].getReference();
								final BaseBook btt = BookFactory.getInstance().getBookOfType(pass.getBookId(), pass.getType());
								if (btt != null) {
									final String refText = btt.formatPassageFull(pass, "Main", 0, 0, false, false, null, false, false, null);
									if (refText.toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0) {
										this.adapter.add(bookmarkArray[i]);
									}
									else {
										continue;
									}
								}
								else {
									continue;
								}
							}
							indexer++;
						}
						else {
							recordCount++;
							continue;
						}
						lesserCount++;
					}
					if (indexer >= this.pageSize) {
						indexer += (bmCount - lesserCount);
					}
				}
				// Progressively add a bookmark if it falls within the offset window.
				if (this.bookFilter == null && this.categoryFilter == null) {
					final Bookmark[] bookmarkArray = PersonalDataStore.getInstance().getAllBookmarks();
					final int bmCount = bookmarkArray.length;
					lesserCount = 0;
					for (int i = 0; i < bmCount && indexer < this.pageSize; i++) {
						if (recordCount >= offset) {
							if (this.searchText == null || this.searchText.equals("")) {
								this.adapter.add(bookmarkArray[i]);
							}
							else {
								final Passage pass = bookmarkArray[i].getReference();
								final BaseBook btt = BookFactory.getInstance().getBookOfType(pass.getBookId(), pass.getType());
								if (btt != null) {
									final String refText = btt.formatPassageFull(pass, "Main", 0, 0, false, false, null, false, false, null);
									if (refText.toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0) {
										this.adapter.add(bookmarkArray[i]);
									}
									else {
										continue;
									}
								}
								else {
									continue;
								}
							}
							indexer++;
						}
						else {
							recordCount++;
							continue;
						}
						lesserCount++;
					}
					if (indexer >= this.pageSize) {
						indexer += (bmCount - lesserCount);
					}
				}
			}

			if (this.itemClass.equals(MarginNote.class) || this.itemClass.equals(Object.class)) {
				// Progressively add a lesson if it falls within the offset window.
				if (this.bookFilter != null) {
					final MarginNote[] noteArray = PersonalDataStore.getInstance().getMarginNotesByCategory(this.bookFilter, this.includeHidden);
					final int noCount = noteArray.length;
					lesserCount = 0;
					for (int i = 0; i < noCount && indexer < this.pageSize; i++) {
						if (recordCount >= offset) {
							if (this.searchText == null || this.searchText.equals("")) {
								this.adapter.add(noteArray[i]);
							}
							else {
								final String noteName = noteArray[i].getName();
								// Notes match when searchText appears in either the name or the
								// description.
								if (noteName.toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0 || noteArray[i].getDescription().toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0) {
									this.adapter.add(noteArray[i]);
								}
								else {
									continue;
								}
							}
							indexer++;
						}
						else {
							recordCount++;
							continue;
						}
						lesserCount++;
					}
					if (indexer >= this.pageSize) {
						indexer += (noCount - lesserCount);
					}
				}
				// Progressively add a lesson if it falls within the offset window.
				if (this.categoryFilter != null) {
					final MarginNote[] noteArray = PersonalDataStore.getInstance().getMarginNotesByTag(this.categoryFilter, this.includeHidden);
					final int noCount = noteArray.length;
					lesserCount = 0;
					for (int i = 0; i < noCount && indexer < this.pageSize; i++) {
						if (recordCount >= offset) {
							if (this.searchText == null || this.searchText.equals("")) {
								this.adapter.add(noteArray[i]);
							}
							else {
								final String noteName = noteArray[i].getName();
								if (noteName.toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0 || noteArray[i].getDescription().toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0) {
									this.adapter.add(noteArray[i]);
								}
								else {
									continue;
								}
							}
							indexer++;
						}
						else {
							recordCount++;
							continue;
						}
						lesserCount++;
					}
					if (indexer >= this.pageSize) {
						indexer += (noCount - lesserCount);
					}
				}
				// Progressively add a lesson if it falls within the offset window.
				if (this.bookFilter == null && this.categoryFilter == null) {
					final MarginNote[] noteArray = PersonalDataStore.getInstance().getAllMarginNotesFiltered(this.includeHidden);
					final int noCount = noteArray.length;
					lesserCount = 0;
					for (int i = 0; i < noCount && indexer < this.pageSize; i++) {
						if (recordCount >= offset) {
							// Only null is tested here, so an empty searchText goes to the
							// matching branch.
							if (this.searchText == null) {
								this.adapter.add(noteArray[i]);
							}
							else {
								final String noteName = noteArray[i].getName();
								if (noteName.toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0 || noteArray[i].getDescription().toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0) {
									this.adapter.add(noteArray[i]);
								}
								else {
									continue;
								}
							}
							indexer++;
						}
						else {
							recordCount++;
							continue;
						}
						lesserCount++;
					}
					if (indexer >= this.pageSize) {
						indexer += (noCount - lesserCount);
					}
				}
			}

			// Highlights and underlines have no category or tag queries, so they are listed only
			// when neither filter is set.
			if ((this.itemClass.equals(Highlight.class) || this.itemClass.equals(Object.class)) && this.bookFilter == null && this.categoryFilter == null) {
				// Progressively add a highlight if it falls within the offset window.
				final Highlight[] highlightArray = PersonalDataStore.getInstance().getAllHighlights();
				final int hlCount = highlightArray.length;
				lesserCount = 0;
				for (int i = 0; i < hlCount && indexer < this.pageSize; i++) {
					if (recordCount >= offset) {
						if (this.searchText == null || this.searchText.equals("")) {
							this.adapter.add(highlightArray[i]);
						}
						else {
							final Passage pass = highlightArray[i].getBook();
							final BaseBook btt = BookFactory.getInstance().getBookOfType(pass.getBookId(), pass.getType());
							if (btt != null) {
								String refText = btt.formatPassageFull(pass, "Main", 0, 0, false, false, null, false, false, null);
								// When the chapter value is positive, a single word of the
								// formatted text is compared instead of the whole text. The test
								// checks whether searchText contains that word, which is the
								// reverse of the full-text test.
								if (highlightArray[i].getChapter() > 0) {
									int offs = 0;
									// For SQLite bibles, the leading book name is located so that
									// its words can be skipped when indexing words.
									if (btt instanceof SqliteBibleDatabase) {
										String book = null;
										if (refText.startsWith("<strong>")) {
											final int pos = refText.indexOf("</strong>");
											if (pos > 0) {
												// 9 is the length of "</strong>"; the prefix keeps
												// the closing tag plus one following character.
												book = refText.substring(0, pos + 9 + 1);
											}
										}
										else {
											// Without a bold prefix, the book part ends at the
											// first ". ", else "--", else ": "; pos += 1 keeps the
											// '.', '-' or ':' in the prefix.
											int pos = refText.indexOf(". ");
											if (pos == -1) {
												pos = refText.indexOf("--");
											}
											if (pos == -1) {
												pos = refText.indexOf(": ");
											}
											if (pos != -1) {
												pos += 1;
												book = "<strong>" + refText.substring(0, pos) + "</strong>";
											}
										}
										// Removing every non-space character leaves only the
										// spaces, so offs is the number of spaces in the prefix;
										// for example, "<strong>Book one.</strong>" gives 1.
										offs = book == null ? 0 : book.replaceAll("[^ ]", "").length();
									}
									final String[] words = refText.split(" ");
									// The length check keeps the index in range. With offs 1 and a
									// chapter value of 2, the word compared is words[2].
									if (words.length >= highlightArray[i].getChapter() + offs
											&& this.searchText.toLowerCase(Locale.ENGLISH).indexOf(words[(highlightArray[i].getChapter() - 1) + offs].toLowerCase(Locale.ENGLISH)) >= 0) {
										this.adapter.add(highlightArray[i]);
									}
									else {
										continue;
									}
								}
								else if (refText.toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0) {
									this.adapter.add(highlightArray[i]);
								}
								else {
									continue;
								}
							}
							else {
								continue;
							}
						}
						indexer++;
					}
					else {
						recordCount++;
						continue;
					}
					lesserCount++;
				}
				if (indexer >= this.pageSize) {
					indexer += (hlCount - lesserCount);
				}
			}

			if ((this.itemClass.equals(Underline.class) || this.itemClass.equals(Object.class)) && this.bookFilter == null && this.categoryFilter == null) {
				// Progressively add an underline if it falls within the offset window.
				final Underline[] underlineArray = PersonalDataStore.getInstance().getAllUnderlines();
				final int ulCount = underlineArray.length;
				lesserCount = 0;
				for (int i = 0; i < ulCount && indexer < this.pageSize; i++) {
					if (recordCount >= offset) {
						if (this.searchText == null || this.searchText.equals("")) {
							this.adapter.add(underlineArray[i]);
						}
						else {
							final Passage pass = underlineArray[i].getBook();
							final BaseBook btt = BookFactory.getInstance().getBookOfType(pass.getBookId(), pass.getType());
							// When searching, underlines whose book cannot be found are skipped.
							if (btt == null) {
								continue;
							}
							String refText = btt.formatPassageFull(pass, "Main", 0, 0, false, false, null, false, false, null);
							if (underlineArray[i].getChapter() > 0) {
								int offs = 0;
								if (btt instanceof SqliteBibleDatabase) {
									String book = null;
									if (refText.startsWith("<strong>")) {
										final int pos = refText.indexOf("</strong>");
										if (pos > 0) {
											book = refText.substring(0, pos + 9 + 1);
										}
									}
									else {
										int pos = refText.indexOf(". ");
										if (pos == -1) {
											pos = refText.indexOf("--");
										}
										if (pos == -1) {
											pos = refText.indexOf(": ");
										}
										if (pos != -1) {
											pos += 1;
											book = "<strong>" + refText.substring(0, pos) + "</strong>";
										}
									}
									offs = book == null ? 0 : book.replaceAll("[^ ]", "").length();
								}
								// Same word-position test as for highlights: words[(chapter - 1) +
								// offs] must occur inside searchText.
								final String[] words = refText.split(" ");
								if (words.length >= underlineArray[i].getChapter() + offs
										&& this.searchText.toLowerCase(Locale.ENGLISH).indexOf(words[(underlineArray[i].getChapter() - 1) + offs].toLowerCase(Locale.ENGLISH)) >= 0) {
									this.adapter.add(underlineArray[i]);
								}
								else {
									continue;
								}
							}
							else if (refText.toLowerCase(Locale.ENGLISH).indexOf(this.searchText.toLowerCase(Locale.ENGLISH)) >= 0) {
								this.adapter.add(underlineArray[i]);
							}
							else {
								continue;
							}
						}
						indexer++;
					}
					else {
						recordCount++;
						continue;
					}
					lesserCount++;
				}
				if (indexer >= this.pageSize) {
					indexer += (ulCount - lesserCount);
				}
			}
		}
		catch (final Exception ex) {
		}

		// The total number of pages is only estimated while the first page is displayed.
		if (this.pageNumber == 1) {
			// For example, an estimate of 250 with pageSize 100 gives 250 / 100 + 1 = 3 pages;
			// later pages reuse this count.
			this.pageCount = (indexer / this.pageSize) + 1;
		}
		// Posted rather than run directly, so the page controls update on the handler's thread
		// after the list is built.
		this.handler.post(new PageControlsUpdater(this));
	}

	/**
	 * Repopulates the list.
	 *
	 * @param changedLesson the entry that has changed
	 */
	@Override
	public void onEntryChanged(MarginNote changedLesson) {
		// Rebuilds the current page from the store, keeping the same page number and filters.
		this.populateList();
	}

	/**
	 * Repopulates the list.
	 *
	 * @param changedEntry the entry that has changed
	 */
	@Override
	public void onEntriesChanged(Bookmark[] changedEntry) {
		this.populateList();
	}

	/**
	 * No implementation required.
	 *
	 * @param itemRef the entry that has been removed
	 */
	@Override
	public void onEntryRemoved(MarginNote itemRef) {
	}

	/**
	 * Returns a list of references to the View objects that should be used as the content primary actions.
	 *
	 * @return the action button, the display button and, for notes, a third button
	 */
	@Override
	public View[] getPrimaryViews() {
		// Icon choice follows the toolbar tint: brightness below 0.5 selects the icon set for dark
		// toolbars.
		final SharedPreferences sp = Utils.getPreferences();
		final String themeName = sp.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		final Map<String, Object> theme = Utils.getSettings(
				sp.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName)));
		final int toolbarTintColour = Utils.parseColour(theme, "ToolbarTint");
		final float[] hsv = new float[3];

		Color.colorToHSV(toolbarTintColour, hsv);

		ImageButton actionButton = new ImageButton(this.context);
		// Set the layout for the button.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		actionButton.setLayoutParams(lp);
		// Background image is dependent on tint, so set it according to the HSV feedback.
		if (hsv[2] < 0.5) {
			actionButton.setImageResource(R.drawable.texvwic);
		}
		else {
			actionButton.setImageResource(R.drawable.docvwic);
		}
		// Use standard background.
		actionButton.setBackgroundResource(R.drawable.toolbar_item_selector);
		// Set the click listener.
		actionButton.setOnClickListener(new FirstListener(this));

		// 0 and 1 select their own display-mode icons, and any other value selects the third pair.
		final int flags = sp.getInt("AttachmentListDisplay", Utils.getIntSetting("AttachmentListDisplay"));

		// Kept in a field so populateList can show or hide it by item kind.
		this.displayButton = new ImageButton(this.context);
		// Set the layout for the button.
		this.displayButton.setLayoutParams(lp);
		// Background image is dependent on tint, so set it according to the HSV feedback.
		if (hsv[2] < 0.5) {
			this.displayButton.setImageResource((flags == 0 ? R.drawable.shothic : (flags == 1 ? R.drawable.notsf : R.drawable.notsa)));
		}
		else {
			this.displayButton.setImageResource((flags == 0 ? R.drawable.shothi : (flags == 1 ? R.drawable.notpf : R.drawable.notpa)));
		}
		// Use standard background.
		this.displayButton.setBackgroundResource(R.drawable.toolbar_item_selector);
		// Set the click listener.
		this.displayButton.setOnClickListener(new DisplayToggleListener(this, hsv));

		// Only a notes-only panel gets a third button, which also uses FirstListener.
		if (this.itemClass == MarginNote.class) {
			ImageButton button3 = new ImageButton(this.context);
			// Set the layout for the button.
			button3.setLayoutParams(lp);
			// Background image is dependent on tint, so set it according to the HSV feedback.
			if (hsv[2] < 0.5) {
				button3.setImageResource(R.drawable.filtic);
			}
			else {
				button3.setImageResource(R.drawable.filtia);
			}
			// Use standard background.
			button3.setBackgroundResource(R.drawable.toolbar_item_selector);
			// Set the click listener.
			button3.setOnClickListener(new FirstListener(this));
			return new View[]{actionButton, this.displayButton, button3};
		}
		return new View[]{actionButton, this.displayButton};
	}

	/**
	 * Returns a list of references to the View objects that should be used as the content section specific actions in the secondary tray.
	 *
	 * @return a null pointer
	 */
	@Override
	public View[] getSecondaryViews() {
		return null;
	}

	/**
	 * Returns a list of references to the View objects that should be used as the content section specific actions in the tertiary tray.
	 *
	 * @return a View[] containing a single button
	 */
	@Override
	public View[] getTertiaryViews() {
		final SharedPreferences sp = Utils.getPreferences();
		final String themeName = sp.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		final Map<String, Object> theme = Utils.getSettings(
				sp.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName)));
		final int toolbarTintColour = Utils.parseColour(theme, "ToolbarTint");
		final float[] hsv = new float[3];

		Color.colorToHSV(toolbarTintColour, hsv);

		// The single tertiary button fills its parent and runs ActionClickListener on click.
		ImageButton button4 = new ImageButton(this.context);
		// Set the layout for the button.
		button4.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Background image is dependent on tint, so set it according to the HSV feedback.
		if (hsv[2] < 0.5) {
			button4.setImageResource(R.drawable.procic);
		}
		else {
			button4.setImageResource(R.drawable.procia);
		}
		// Use standard background.
		button4.setBackgroundResource(R.drawable.toolbar_item_selector);
		// Set the click listener.
		button4.setOnClickListener(new ActionClickListener(this));
		return new View[]{button4};
	}

	/**
	 * Returns a reference to the View object that should be used as the contents of the panel. A ReferenceListAdapter is used to populate the list.
	 *
	 * @return the references to display
	 */
	@Override
	public View getMainView() {
		final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View theView = inflater.inflate(R.layout.referencepanel, null);
		final ListView listView = (ListView) theView.findViewById(R.id.version_list);

		// The list shows emptyText whenever the adapter has no items.
		listView.setAdapter(this.adapter);
		this.emptyText = (TextView) theView.findViewById(android.R.id.empty);
		this.emptyText.setTextColor(this.textColour);
		this.emptyText.setTextSize(this.fontSize);
		this.emptyText.setTypeface(this.typeface);
		listView.setEmptyView(this.emptyText);

		this.filterBar = theView.findViewById(R.id.filterbar);
		this.prevButton = (ImageButton) theView.findViewById(R.id.prevbutton);
		this.nextButton = (ImageButton) theView.findViewById(R.id.nextbutton);
		this.prevButton.setOnClickListener(new PrevPageListener(this));
		// Disabled because the panel always opens on page 1.
		this.prevButton.setEnabled(false);
		this.nextButton.setOnClickListener(new NextPageListener(this));

		// Runs last, because populateList needs emptyText, which is bound above, and
		// displayButton, which is set by getPrimaryViews.
		this.populateList();
		return theView;
	}

	/**
	 * No implementation required.
	 */
	@Override
	public void onNotesChanged() {
	}

	/**
	 * No implementation required.
	 */
	@Override
	public void onNotesCleared() {
	}

	/**
	 * No implementation required.
	 */
	@Override
	public void onNotesSaved() {
	}

	/**
	 * Returns false
	 *
	 * @return false
	 */
	@Override
	public boolean isNotesVisible() {
		return false;
	}

	/**
	 * No implementation required.
	 */
	@Override
	public void onClose() {
	}
}
