/*
 * Runs the library screen against a server folder built for each test. The folder holds the stub
 * catalogue with the handbook renamed, and its books folder links to the stub books so that
 * downloads still work. One test refreshes the store, installs a free book and opens it. Another
 * signs in with an account that has not bought the premium book and expects a toast rather than an
 * install dialog. The third uses the page's reinstall link to download the open Bible again.
 */
package com.obtevio.cadrebible.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.StoreTestCase;
import com.obtevio.cadrebible.server.LibraryServer;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The library: the store refreshed from the server stand-in, a free book installed and
 * opened, a premium one refused, and a window's book reinstalled through its link.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewTest extends StoreTestCase {
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so the edited
	 * catalogue never outlives a test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The server's catalogue has a new edition of the handbook, so a refreshed store shows it. */
	@Override
	protected File serverFolder() throws Exception {
		File folder = temp.newFolder();
		// The file is read and written as UTF-8 so that the name replacement leaves the rest of
		// the text unchanged.
		String catalogue = new String(Files.readAllBytes(new File("stubs/server/CadreBibleCatalogue.xml").toPath()), StandardCharsets.UTF_8);
		Files.write(new File(folder, "CadreBibleCatalogue.xml").toPath(),
				catalogue.replace("<name>Sample Handbook</name>", "<name>Sample Handbook, 2nd edition</name>").getBytes(StandardCharsets.UTF_8));
		// A symbolic link gives the server the stub books without copying them, so the file system
		// must support links.
		Files.createSymbolicLink(new File(folder, "books").toPath(), new File("stubs/server/books").getAbsoluteFile().toPath());
		return folder;
	}

	/** Opens the library, switches it to the store (which refreshes the catalogue) and opens a section. */
	private ExpandableListView openStoreSection(int section) throws InterruptedException {
		activity.findViewById(R.id.libraryButton).performClick();
		pump(500);
		// The second toolbar button switches to the store and starts a refresh that finishes
		// later, so the list is polled until it is shown.
		toolbarButton(1).performClick();
		ExpandableListView store = activity.findViewById(R.id.producer_list);
		pumpUntil(() -> store.isShown(), 10000);
		// Sections are expanded by position, in the catalogue's section order: 0 is Bible and 6 is
		// Other.
		store.expandGroup(section);
		return store;
	}

	@Test
	public void refreshedStoreInstallsAFreeBookThatOpensInTheWindow() throws Exception {
		ExpandableListView store = openStoreSection(6);
		tapBook(store, "oth1");
		// The new title exists only in the edited catalogue, which proves the store was refreshed
		// from the server.
		assertEquals("Sample Handbook, 2nd edition", ((TextView) activity.findViewById(R.id.book_title)).getText().toString());

		// The first button installs the book. The wait needs the install recorded and the button
		// enabled again before the same button is pressed to open the book.
		toolbarButton(0).performClick();
		assertTrue(pumpUntil(() -> BookCatalogue.getInstance().isInstalled("oth1") && toolbarButton(0).isEnabled(), 20000));
		toolbarButton(0).performClick();
		// The handbook's first entry, word by word.
		assertTrue(pumpUntil(() -> mainPage().contains("id=\"oth1:1:1:1:1\"><span id=\"word1\">Most</span>"), 10000));
		// The opened book is saved as the main window's last book.
		assertEquals("oth1", Utils.getPreferences().getString("MainLastBook", null));
	}

	@Test
	public void premiumBookIsRefusedToAnAccountThatHasNotBoughtIt() throws Exception {
		// The account exists on the server but has bought nothing.
		LibraryServer.addAccount("reader", "secret");
		Utils.getPreferences().edit().putString("CadreBibleUserName", "reader").putString("CadreBiblePassword", "secret").commit();
		// A library left by the Back key no longer hears the catalogue, so it shows no install error.
		activity.findViewById(R.id.libraryButton).performClick();
		pump(500);
		activity.onBackPressed();
		tapBook(openStoreSection(0), "prem");
		assertTrue(pumpUntil(() -> toolbarButton(0).isEnabled(), 10000));

		toolbarButton(0).performClick();
		// The failure arrives as a toast, with the app's prefix before the server's message.
		pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals("Error downloading book This book has not been purchased by this account.", ShadowToast.getTextOfLatestToast());
		// No alert with the install-error title may appear, so the toast is the only report of the
		// failure.
		assertEquals(0, ShadowAlertDialog.getShownDialogs().stream().filter(dialog -> app.getString(R.string.error_installing)
				.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))).count());
		// The refused download leaves no file in the library directory.
		assertFalse(new File(Utils.getLibraryDirectory(), "prem.cdb").exists());
	}

	@Test
	public void reinstallLinkDownloadsTheWindowsBookAgain() throws Exception {
		File bible = new File(Utils.getLibraryDirectory(), "kjv.cdb");
		long installed = bible.lastModified();
		// The wait of over a second lets the new file's modification time differ, even where a
		// file system keeps times in whole seconds.
		Thread.sleep(1100);
		// The link names no book, so the book open in the window, kjv, is downloaded again.
		tapLink("internal://reinstall");
		assertTrue(pumpUntil(() -> app.getString(R.string.item_installed).equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(bible.lastModified() > installed);
		// The window shows the new copy and says so.
		assertEquals(app.getString(R.string.install_module).replace("%s", "KJV"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
