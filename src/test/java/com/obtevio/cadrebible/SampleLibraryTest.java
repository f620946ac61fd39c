package com.obtevio.cadrebible;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevio.cadrebible.util.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Base of the book-layer tests: sets up Utils as MainActivity does, then installs the bundled
 * sample library as AssetInstallTask does (each file copied only when absent).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SampleLibraryTest {
	private static final String[][] ASSETS = {{"CadreBibleCatalogue.xml", "CadreBibleCatalogue.xml"},
			{"Chronology.zip", "Chronology.cdb"}, {"kjv.zip", "kjv.cdb"}, {"mhcc.zip", "mhcc.cdb"},
			{"PersonalData.zip", "PersonalData.cdb"}};

	@Before
	public void installSamples() {
		Context context = RuntimeEnvironment.getApplication();
		Utils.setContext(context);
		Utils.setPreferences(PreferenceManager.getDefaultSharedPreferences(context));
		Utils.setResources(context.getResources());
		for (String[] asset : ASSETS) {
			if (!new File(Utils.getLibraryDirectory(), asset[1]).exists()) {
				Utils.copyAssetToStorage(asset[0], null);
			}
		}
	}

	protected static SharedPreferences.Editor settings() {
		return Utils.getPreferences().edit();
	}
}
