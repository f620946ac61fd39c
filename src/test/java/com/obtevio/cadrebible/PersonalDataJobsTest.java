/*
 * Drives the personal-data features through the MainActivity that the base class starts, much as a
 * user would. Each test taps verse links, the selection bar, the colour bar, panel toolbars, the
 * tools menu and dialogs. It then checks the rendered HTML, the rows of the panel lists, the
 * clipboard, toasts and PersonalDataStore. The private helpers turn index-based taps into view
 * clicks, and most of them pump the main looper afterwards so that posted saves and redraws finish
 * before the next step. Each test starts from the storage that the base class resets before it
 * runs.
 */
package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevio.cadrebible.book.Annotation;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Bookmark;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The personal-data jobs as a user does them: verses are tapped in the main window, the selection bar's
 * buttons, the colour bar, the panels' buttons, the tools menu and the dialogs are clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalDataJobsTest extends MainActivityTestCase {

	/**
	 * A test appends a verse number to this prefix: VERSE + "2" is the link for Genesis 1:2, as
	 * the "Gen 1:2" assertions show, and tapLink on it adds that verse to the selection.
	 */
	private static final String VERSE = "internal://verseclick?kjv:1:1:1:";

	/** Taps button i of the verse selection bar (bookmark, note, highlight, underline, copy, more). */
	private void selectionBar(int i) {
		((ViewGroup) MainActivity.selectionActionMode.getCustomView().findViewById(R.id.text)).getChildAt(i).performClick();
	}

	/** Taps button i of the colour bar (four preferred colours, picker, reset). */
	private void colourBar(int i) throws InterruptedException {
		((ViewGroup) activity.colourActionMode.getCustomView().findViewById(R.id.action_bar_container)).getChildAt(i).performClick();
		// A colour tap posts its save and the page redraw to the main looper, so pumping here lets
		// the next tap or assertion see them.
		pump(300);
	}

	/** Taps toolbar button i of the panel shown (its primary views). */
	private void panelButton(int i) throws InterruptedException {
		// This passes bar 0, the left toolbar, to the base class's two-argument lookup, so a
		// test's panelButton(0) means the first button on the left bar.
		panelButton(0, i).performClick();
		pump(300);
	}

	/** Picks item i of the tools menu and waits for its panel. */
	private void toolsMenu(int i) throws InterruptedException {
		// pickTool opens the tools popup and clicks row i; the pump that follows gives the panel
		// time to build and fill its list before rows() reads it.
		pickTool(i);
		pump(600);
	}

	/** Types the text (if any) into the dialog shown last and presses its button. */
	private void answer(String text, int button) throws InterruptedException {
		// This takes the most recent AlertDialog, so it must run right after the step that opens
		// the dialog, or it presses an older one.
		answer(ShadowAlertDialog.getLatestAlertDialog(), text, button);
	}

	private void answer(AlertDialog dialog, String text, int button) throws InterruptedException {
		if (text != null) {
			// The text field is the category dialog's category_name view or else the first child
			// of the custom view. A null text skips typing, so the same helper also answers yes/no
			// questions.
			EditText field = (EditText) (dialog.findViewById(R.id.category_name) != null
					? dialog.findViewById(R.id.category_name)
					: ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0));
			field.setText(text);
		}
		// The pump lets the button's listener finish its store writes and list refresh before
		// anything is asserted.
		dialog.getButton(button).performClick();
		pump(300);
	}

	/** The rows of the list shown in the panel, each as the text of its given view. */
	private String rows(int listId, int textId) {
		ListView list = (ListView) activity.findViewById(listId);
		StringBuilder text = new StringBuilder();
		// Reading through the adapter covers every item, not only the visible children. Each
		// getView call with a null convertView builds a fresh row, so no recycled row hides an
		// item. Every text is followed by '|', so "" means an empty list and "Gen 1:2|" means one
		// row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			text.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText()).append('|');
		}
		return text.toString();
	}

	/**
	 * This builds a fresh row for item i in the same way. The row is not attached to the list, but
	 * a click on the returned view runs whatever listener the adapter set on it.
	 */
	private View row(int listId, int i, int viewId) {
		ListView list = (ListView) activity.findViewById(listId);
		return list.getAdapter().getView(i, null, list).findViewById(viewId);
	}

	@Test
	public void selectedVersesListKeepsEachTickWhenARowIsReused() throws Exception {
		tapLink(VERSE + "2");
		tapLink(VERSE + "3");
		selectionBar(5);
		// Button 5 is More, and its popup's popup_show item opens the panel that lists the
		// selected verses.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_show).performClick();
		pump(600);
		ListView list = (ListView) activity.findViewById(R.id.notes);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		((CheckBox) row.findViewById(R.id.item_check)).setChecked(true);
		// The first verse's row is reused for the second, which is not ticked; clearing the ticked
		// verses leaves the second.
		list.getAdapter().getView(1, row, list);
		// The first left-bar button clears the ticked verses once the confirmation that follows is
		// answered Yes.
		panelButton(0);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("KJV Gen 1:3|", rows(R.id.notes, R.id.item_text));
	}

	@Test
	public void bookmarkTwoVersesWithNewTagAndCategoryThenOpenItFromTheList() throws Exception {
		tapLink(VERSE + "2");
		tapLink(VERSE + "3");
		selectionBar(0);
		pump(600);
		// Both selected verses reach one editor, which shows their references with the version
		// prefix, separated by a comma.
		assertEquals("KJV Gen 1:2,KJV Gen 1:3", ((TextView) activity.findViewById(R.id.bookmarkeditor_reference)).getText().toString());
		activity.findViewById(R.id.bookmarkeditor_addtag).performClick();
		// The assertions further down show that the name given in this dialog becomes the
		// bookmark's category, and the name given when saving becomes its tag.
		answer("Promises", DialogInterface.BUTTON_POSITIVE);
		activity.findViewById(R.id.bookmarkeditor_save).performClick();
		answer("Morning", DialogInterface.BUTTON_POSITIVE);
		panelButton(0);
		pump(1000);
		// Once the editor closes, the redrawn page links verse 3 to its bookmark.
		assertTrue(page(MainActivity.mainWebView).contains("internal://bookmarkclick?kjv:1:1:1:3"));

		toolsMenu(1);
		// The bookmarks list shows one row per bookmarked verse, so a two-verse bookmark gives two
		// rows.
		assertEquals("Gen 1:2|Gen 1:3|", rows(R.id.version_list, R.id.referencecellview_subtitle));
		Bookmark first = PersonalDataStore.getInstance().getAllBookmarks()[0];
		assertEquals("Promises", PersonalDataStore.getInstance().getCategoryForAttachment(first.getPassageKey(), "Bookmark").getName());
		assertEquals("[Morning]", Arrays.toString(PersonalDataStore.getInstance().getTagsForAttachment(first.getPassageKey(), "Bookmark")));
		// Tapping the label of the first row moves the main book to Gen 1:2, which is what the
		// next line checks.
		row(R.id.version_list, 0, R.id.referencecellview_label).performClick();
		pump(1000);
		assertEquals(2, MainActivity.mainBook.getCurrentPassage().getVerse());
	}

	@Test
	public void writeAMarginNoteSeeItsLinkAndEditIt() throws Exception {
		tapLink(VERSE + "4");
		selectionBar(1);
		pump(600);
		((EditText) activity.findViewById(R.id.noteEditor_name)).setText("Shepherd");
		((EditText) activity.findViewById(R.id.noteEditor_description)).setText("None lost");
		// This first button saves the note and closes the editor, and the page then gains the
		// note's link.
		panelButton(0);
		pump(1000);
		assertTrue(page(MainActivity.mainWebView).contains("internal://marginnoteclick?kjv:1:1:1:4"));

		// Tapping the note's link reopens the stored note in the editor, with its saved body.
		tapLink("internal://marginnoteclick?kjv:1:1:1:4");
		pump(600);
		EditText body = (EditText) activity.findViewById(R.id.noteEditor_description);
		assertEquals("None lost", body.getText().toString());
		body.setText("None lost, all found");
		panelButton(0);
		// The second save updates the stored note, so exactly one note stays at the verse.
		MarginNote[] notes = PersonalDataStore.getInstance().getMarginNotesByReference(MainActivity.mainBook.getCurrentPassage());
		assertEquals(1, notes.length);
		assertEquals("None lost, all found", notes[0].getDescription());
	}

	@Test
	public void answeringNoToTheClearQuestionKeepsCopiedVersesAndShareShowsItsBar() throws Exception {
		// The first verse tap asks whether to clear the selection after an action. The dialog's
		// first custom child is a check box that is ticked here, so the No is remembered as
		// AutoClearSelection 0.
		tapLink(VERSE + "2");
		((CheckBox) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0)).setChecked(true);
		answer(null, DialogInterface.BUTTON_NEGATIVE);
		// Copy is tapped twice. Because of the remembered No, the selection survives the first
		// copy and the second copy still has the verse.
		selectionBar(4);
		selectionBar(4);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Gen 1:2 The morning light"));
		assertEquals(0, Utils.getPreferences().getInt("AutoClearSelection", -1));

		selectionBar(5);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_share).performClick();
		// Sharing ends the verse selection mode and shows the share bar, whose view is attached to
		// a parent.
		assertNull(MainActivity.selectionActionMode);
		assertNotNull(MainActivity.actionMode.getCustomView().getParent());
	}

	@Test
	public void saveAnEmptyNoteGivesTheNoteRequiredMessage() throws Exception {
		tapLink(VERSE + "5");
		selectionBar(1);
		pump(600);
		// Saving with an empty name and body only shows the note_required toast; nothing is
		// stored.
		panelButton(0);
		assertEquals(activity.getString(R.string.text_note_required), ShadowToast.getTextOfLatestToast());
		assertEquals(0, PersonalDataStore.getInstance().getMarginNotes().length);
	}

	@Test
	public void highlightInTheSecondColourAndUnderlineThenSeeThemAndResetThem() throws Exception {
		tapLink(VERSE + "2");
		selectionBar(2);
		// The verse is highlighted in the second preferred colour; the following steps underline
		// verse 3 in the first colour.
		colourBar(1);
		tapLink(VERSE + "3");
		selectionBar(3);
		colourBar(0);
		pump(1000);
		String text = page(MainActivity.mainWebView);
		// The rendered verse wraps its text in a span whose inline style carries the mark's
		// colour.
		assertTrue(text.contains("id=\"kjv:1:1:1:2\"><span style=\"background-color: rgba(102,204,51,0.6);\">"));
		assertTrue(text.contains("id=\"kjv:1:1:1:3\"><span style=\"text-decoration: none; border-bottom: 2px solid rgba(255,255,0,0.6);\">"));
		// Tools items 3 and 4 list the highlights and the underlines, each with one row here.
		toolsMenu(3);
		assertEquals("Gen 1:2|", rows(R.id.version_list, R.id.referencecellview_subtitle));
		toolsMenu(4);
		assertEquals("Gen 1:3|", rows(R.id.version_list, R.id.referencecellview_subtitle));

		// A marked verse chosen again offers the reset button, which asks first; a No leaves the
		// verse out of the next colour.
		tapLink(VERSE + "3");
		selectionBar(3);
		// Button 5 of the colour bar is reset, which asks first.
		colourBar(5);
		answer(null, DialogInterface.BUTTON_NEGATIVE);
		tapLink(VERSE + "4");
		selectionBar(3);
		colourBar(1);
		pump(1000);
		// After the No, verse 3 keeps its first underline, while verse 4 takes the new colour.
		assertTrue(page(MainActivity.mainWebView).contains("id=\"kjv:1:1:1:3\"><span style=\"text-decoration: none; border-bottom: 2px solid rgba(255,255,0,0.6);\">"));
		tapLink(VERSE + "2");
		selectionBar(2);
		colourBar(5);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		tapLink(VERSE + "3");
		tapLink(VERSE + "4");
		selectionBar(3);
		// With two underlined verses selected, reset asks under the delete_underlines title.
		colourBar(5);
		assertEquals(activity.getString(R.string.delete_underlines), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(null, DialogInterface.BUTTON_POSITIVE);
		pump(1000);
		assertEquals(0, PersonalDataStore.getInstance().getAllHighlights().length + PersonalDataStore.getInstance().getAllUnderlines().length);
		assertFalse(page(MainActivity.mainWebView).contains("rgba(102,204,51,0.6)"));
	}

	@Test
	public void highlightAWordOfACommentaryNoteThenListItAndFilterTheListByThatWord() throws Exception {
		// The sample commentary's note has no heading separator, so its words count from the first.
		tapLink("internal://jump?mhcc:1:1:1:1:Main");
		// Jumping to the commentary loads a new page, so the test waits for its note text instead
		// of pumping for a fixed time.
		assertTrue(pumpUntil(() -> page(MainActivity.mainWebView).contains("sums up the opening"), 5000));
		Passage note = MainActivity.mainBook.getCurrentPassage().copy();
		// Calling onWordsHighlighted directly stands for a word picked in the WebView: the word
		// "sample" at word index 4 of the note. The colour tap after it saves the mark.
		activity.onWordsHighlighted(MainActivity.mainWebView, new Annotation[] {new Annotation(note, 4, "sample")});
		colourBar(1);
		toolsMenu(3);
		assertEquals("sample|", rows(R.id.version_list, R.id.referencecellview_label));
		// The first button opens the filter dialog. Its saveSearch_filterName field is filled
		// directly, so answer gets a null text and only presses the button.
		panelButton(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.saveSearch_filterName)).setText("sample");
		answer(dialog, null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("sample|", rows(R.id.version_list, R.id.referencecellview_label));
	}

	@Test
	public void createRenameAndDeleteATagAndACategory() throws Exception {
		// Tools item 5 is the tags panel, and its first button asks for a new name.
		toolsMenu(5);
		panelButton(0);
		answer("Psalms", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Psalms|", rows(R.id.notes, R.id.noteName));
		// The row's delNote view opens the rename dialog. In the next round, its neutral button
		// leads to a delete confirmation, which the Yes after it accepts.
		row(R.id.notes, 0, R.id.delNote).performClick();
		answer("Songs", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Songs|", rows(R.id.notes, R.id.noteName));
		row(R.id.notes, 0, R.id.delNote).performClick();
		answer(null, DialogInterface.BUTTON_NEUTRAL);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("", rows(R.id.notes, R.id.noteName));

		// Tools item 6 is the categories panel.
		toolsMenu(6);
		panelButton(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.category_colour).performClick();
		// The colour button opens a chooser on top of the category dialog. Item 2 is picked there,
		// so the saved dialog reference is used to answer the category dialog itself.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		answer(dialog, "Prayer", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Prayer|", rows(R.id.category_panel, R.id.category_item));
		Category category = PersonalDataStore.getInstance().getAllCategories()[0];
		// A picked colour is stored as a value other than 0.
		assertTrue(category.getColour() != 0);
		row(R.id.category_panel, 0, R.id.category_edit).performClick();
		answer("Praise", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Praise|", rows(R.id.category_panel, R.id.category_item));
		row(R.id.category_panel, 0, R.id.category_edit).performClick();
		answer(null, DialogInterface.BUTTON_NEUTRAL);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("", rows(R.id.category_panel, R.id.category_item));
		assertEquals(0, PersonalDataStore.getInstance().getAllTags().length + PersonalDataStore.getInstance().getAllCategories().length);
	}
}
