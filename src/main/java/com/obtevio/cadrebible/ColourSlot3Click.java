/*
 * Applies the fourth entry of the "HighlightPreferredColours" preference, with the Utils default
 * as fallback, as the highlight colour.
 */
package com.obtevio.cadrebible;

import android.content.SharedPreferences;
import android.view.View;

import com.obtevio.cadrebible.util.Utils;

class ColourSlot3Click implements View.OnClickListener {
	ColourSlot3Click(MainActivity activity_) {
		activity = activity_;
	}
	final MainActivity activity;
	@Override
	public void onClick(View view) {
		SharedPreferences prefs = Utils.getPreferences();
		String coloursDef = prefs.getString("HighlightPreferredColours", Utils.getStringSetting("HighlightPreferredColours"));
		String[] colours = coloursDef.split("[,]");
		// The list needs at least four entries; the value is parsed as hex with no alpha, so
		// "ff00ff" gives 0x00FF00FF.
		activity.applyHighlightColour(Integer.parseInt(colours[3], 16));
	}
}
