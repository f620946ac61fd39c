/*
 * Base class whose @Before runs before a subclass's own setup, giving it the context and the
 * opened kjv book. Its @After closes the personal data store and that book. newStorage clears each
 * named class's private static instance field by reflection, so code in one test cannot reach a
 * singleton opened by an earlier test.
 */
package com.obtevio.cadrebible;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.plan.chronology.ChronologyDatabase;
import com.obtevio.cadrebible.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

/**
 * Starts each test as the app starts: Utils is given the context, preferences and resources, as
 * MainActivity does, and the bundled assets (catalogue, Chronology, Bible "kjv", commentary "mhcc",
 * PersonalData) are copied into the library folder with Utils.copyAssetToStorage, as
 * AssetInstallTask does. Each test gets its own mounted storage, so the singletons opened by an
 * earlier test are dropped first.
 */
public abstract class InstalledAppTestCase {
	protected Context context;
	protected BaseBook kjv;

	@Before
	public void installAssets() throws Exception {
		// Runs first, before Utils is given anything, so no singleton survives into this test's
		// install.
		newStorage(BookCatalogue.class, BookFactory.class, PersonalDataStore.class, ChronologyDatabase.class);
		context = RuntimeEnvironment.getApplication();
		Utils.setContext(context);
		Utils.setPreferences(PreferenceManager.getDefaultSharedPreferences(context));
		Utils.setResources(context.getResources());
		for (String asset : new String[] {"CadreBibleCatalogue.xml", "Chronology.zip", "kjv.zip", "mhcc.zip", "PersonalData.zip"}) {
			Utils.copyAssetToStorage(asset, null);
		}
		kjv = BookFactory.getInstance().getBook("kjv");
	}

	/** Mounts a new storage and drops the singletons an earlier test opened on its own. */
	static void newStorage(Class<?>... singletons) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (Class<?> singleton : singletons) {
			// Each class must declare a static field named instance, or getDeclaredField throws
			// NoSuchFieldException and the test fails in setup.
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			// A null receiver works here because the field is static.
			instance.set(null, null);
		}
	}

	@After
	public void closeStore() {
		PersonalDataStore.getInstance().close();
		kjv.close();
	}

	/** A verse of the sample Bible, made the way the reader copies its current passage. */
	protected Passage verse(int book, int chapter, int verse) {
		// The current passage is left untouched. Only the copy's division, book, chapter and verse
		// are set, and the division is always 1.
		Passage passage = kjv.getCurrentPassage().copy();
		passage.setDivision(1);
		passage.setBook(book);
		passage.setChapter(chapter);
		passage.setVerse(verse);
		return passage;
	}
}
