package com.obtevio.cadrebible;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.server.LibraryServer;
import com.obtevio.cadrebible.tts.TtsService;
import com.obtevio.cadrebible.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the program as a user does: MainActivity is built and shown, its first start installs the
 * sample library, and the test waits until the main window shows its passage. Robolectric's host
 * gives the bound speech service no binder and lays no WebView out, so the test registers the
 * service's binder and gives both reading windows a screen-sized frame, as a device would.
 */
public abstract class MainActivityTestCase {
	protected Application app;
	protected MainActivity activity;
	protected LibraryServer server;

	@Before
	public void startProgram() throws Exception {
		InstalledAppTestCase.newStorage(BookCatalogue.class, BookFactory.class, PersonalDataStore.class);
		// A new process starts with no verses selected.
		MainActivity.mainSelectedVerses.clear();
		MainActivity.selectedPassages = null;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TtsService.class),
				new TtsService.LocalBinder(Robolectric.setupService(TtsService.class)));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (View window : new View[] {MainActivity.mainWebView, MainActivity.splitWebView}) {
			ReflectionHelpers.setField(View.class, window, "mRight", 480);
			ReflectionHelpers.setField(View.class, window, "mBottom", 640);
		}
		pumpUntil(() -> page(MainActivity.mainWebView) != null, 20000);
	}

	/**
	 * Lets the program's own threads and tasks end, and the main looper run what they posted, before
	 * the next step or test, so that none of them reaches the next test's library or singletons.
	 */
	@After
	public void finishBackgroundWork() throws InterruptedException {
		// Reading aloud left on by a failed step would queue its next verse for ever.
		MainActivity.speaking = false;
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		pumpUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.obtevio"))
				&& shadowOf(Looper.getMainLooper()).isIdle(), 10000);
	}

	/** Runs the main looper (and lets background tasks finish) for about the given time. */
	protected void pump(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	protected boolean pumpUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			pump(50);
		}
		return condition.getAsBoolean();
	}

	/** The HTML that a reading window shows last, or null. */
	protected static String page(View webView) {
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((android.webkit.WebView) webView).getLastLoadDataWithBaseURL();
		return loaded == null ? null : loaded.data;
	}

	/** The page that the shown popover holds. */
	protected String popover() {
		PopupWindow shown = shadowOf(app).getLatestPopupWindow();
		assertTrue(shown.isShowing());
		return page(shown.getContentView());
	}

	/** Follows an internal:// link in the main window as a tap on it would. */
	protected void tapLink(String url) throws InterruptedException {
		activity.webViewClient.shouldOverrideUrlLoading(MainActivity.mainWebView, url);
		pump(300);
	}

	/** Starts the server stand-in on a free port and points the ServerUrl setting at it. */
	protected LibraryServer startServer(File folder) throws Exception {
		server = LibraryServer.start(0, folder);
		Utils.getPreferences().edit().putString("ServerUrl", server.url()).commit();
		return server;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Unpacks a book of the server stand-in into the library, as the library installs a download. */
	protected static void unpackServerBook(String id) {
		Utils.extractZip("stubs/server/books/" + id + ".zip", Utils.getLibraryDirectory(), null, false);
	}

	/** Picks item i of the tools menu as a tap on it does. */
	protected void pickTool(int i) {
		activity.findViewById(R.id.toolsButton).performClick();
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(i).performClick();
	}

	/** A button of the open panel's toolbar: bar 0 left, 1 middle, 2 right. */
	protected View panelButton(int bar, int index) {
		ViewGroup panel = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.utilityFrame)).getChildAt(0);
		return ((ViewGroup) ((ViewGroup) panel.getChildAt(0)).getChildAt(bar)).getChildAt(index);
	}

	/** Scrolls the list to the row that shows the book and taps it. */
	protected void tapBook(AbsListView list, String id) throws InterruptedException {
		for (int position = 0; position < list.getCount(); position++) {
			list.setSelection(position);
			pump(100);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				if (row.getTag() instanceof Book && ((Book) row.getTag()).getId().equals(id)) {
					row.performClick();
					pump(500);
					return;
				}
			}
		}
		throw new AssertionError("No row shows " + id);
	}
}
