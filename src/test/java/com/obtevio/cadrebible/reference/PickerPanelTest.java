/*
 * Installs the kids1 book and checks two ways of reaching a story in it. The first is the story
 * list, shown in utilityFrame after the main window's reference button is tapped; the second is a
 * reference search held to the chosen section. The list is found by walking fixed child positions
 * inside utilityFrame, so any change to that panel's layout breaks the first test before its
 * assertions run.
 */
package com.obtevio.cadrebible.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.StoreTestCase;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** A children's book from the server opened at another story through its story list. */
@RunWith(RobolectricTestRunner.class)
public class PickerPanelTest extends StoreTestCase {
	@Test
	public void storyListOpensTheChosenStory() throws Exception {
		install("kids1");
		// The host's media player is told what the narration file holds, as a device would find.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getLibraryDirectory() + "/kids1/tone.wav"),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// Opens the library, chooses kids1, then taps the reference button to open the story list.
		activity.findViewById(R.id.libraryButton).performClick();
		pump(500);
		tapBook((ListView) activity.findViewById(R.id.book_list), "kids1");
		activity.findViewById(R.id.svMain).performClick();
		pump(500);
		// The list is the first child of the second child of the frame's first child.
		ListView stories = (ListView) ((ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.utilityFrame)).getChildAt(0)).getChildAt(1)).getChildAt(0);
		// Row 1 is the second story in the list.
		View tree = stories.getChildAt(1);
		assertTrue(((TextView) tree.findViewById(android.R.id.text1)).getText().toString().equals("The Tall Tree"));
		stories.performItemClick(tree, 1, 0);
		TextView reference = activity.findViewById(R.id.svMain);
		// Once the story loads, the reference button shows its short name, Tree, and the page
		// wraps each word in its own numbered span.
		assertTrue(pumpUntil(() -> "Tree".equals(reference.getText().toString()), 10000));
		assertTrue(mainPage().contains("<span id=\"word3\">tall</span> <span id=\"word4\">tree</span>"));
	}

	@Test
	public void referenceSearchKeepsToTheChosenSection() throws Exception {
		install("kids1");
		BaseBook stories = BookFactory.getInstance().getBook("kids1");
		Utils.getPreferences().edit().putString("SearchSections", "Stories").commit();
		// Tree 1:2 is read as a reference within the Stories section and returns the Tree passage.
		assertEquals("[KIDS Tree]", Arrays.toString(stories.search("Tree 1:2", 100, 1).getPassages()));
		// A section the book does not have (the Bible's, left in the setting) limits nothing.
		Utils.getPreferences().edit().putString("SearchSections", "Gospels").commit();
		assertEquals("[KIDS Tree]", Arrays.toString(stories.search("Tree 1:2", 100, 1).getPassages()));
	}
}
