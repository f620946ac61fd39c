/*
 * Supplies the toolbar and content for choosing a Children passage. A back button is the primary
 * view, a home button is the tertiary view, there are no secondary views, and the main view is a
 * list of division 1's books. Each view method reads the selected theme from preferences and picks
 * light or dark icons from the HSV value of the theme's ToolbarTint. The listeners and the adapter
 * reach the bible, callback, mode and textColor through this panel's package-visible fields.
 */
package com.obtevio.cadrebible.reference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.browser.ChapterListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

public class PickerPanel implements PanelProvider {
	private ListView list = null;
	final SqliteBible bible;
	final ChapterListener callback;
	final Context context;
	final int mode;
	int textColor = Color.BLACK;
	
	public PickerPanel(Context context, int mode, SqliteBible bible, ChapterListener callback) {
		this.mode = mode;
		this.bible = bible;
		this.context = context;
		this.callback = callback;
	}

	@Override
	public View[] getPrimaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
		// Reads the selected theme name, falling back to the default setting. The theme's own
		// settings string is then stored under "Themes_" plus that name.
		String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		String themeStr = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
		Map<String,Object> themeMap = Utils.getSettings(themeStr);
		int toolbarColour = Utils.parseColour(themeMap, "ToolbarTint");
		float[] hsv = new float[3];
		Color.colorToHSV(toolbarColour, hsv);
		
		ImageButton back = new ImageButton(context);
		// A tint value below 0.5 counts as dark and gets light icons. Mode 1 uses a left arrow,
		// and any other mode uses a back arrow.
		if (hsv[2] < 0.5f)
			back.setImageResource(mode == 1 ? R.drawable.ic_arrow_left : R.drawable.ic_arrow_back_light);
		else
			back.setImageResource(mode == 1 ? R.drawable.ic_arrow_left_dark : R.drawable.ic_arrow_back_dark);
		back.setBackgroundResource(2130837749);
		back.setOnClickListener(new BackClickListener(this));
		return new View[] {back};
	}

	@Override
	public View[] getSecondaryViews() {
		// Callers receive null rather than an empty array.
		return null;
	}

	@Override
	public View[] getTertiaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
		String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		String themeStr = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
		Map<String,Object> themeMap = Utils.getSettings(themeStr);
		int toolbarColour = Utils.parseColour(themeMap, "ToolbarTint");
		float[] hsv = new float[3];
		Color.colorToHSV(toolbarColour, hsv);
		
		ImageButton home = new ImageButton(context);
		if (hsv[2] < 0.5f)
			home.setImageResource(R.drawable.ic_home_light);
		else
			home.setImageResource(R.drawable.ic_home_dark);
		home.setBackgroundResource(2130837749);
		home.setOnClickListener(new HomeClickListener(this));
		return new View[] {home};
	}
	
	@Override
	public View getMainView() {
		// Each call builds a new list and replaces the stored one.
		list = new ListView(this.context);
		list.setAdapter(new BookListAdapter(this));
		list.setOnItemClickListener(new ItemSelectListener(this));
		SharedPreferences prefs = Utils.getPreferences();
		String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		String themeStr = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
		Map<String,Object> themeMap = Utils.getSettings(themeStr);
		// The adapter reads textColor whenever it draws a row, so setting it after the adapter is
		// attached still applies to rows drawn from now on.
		textColor = Utils.parseColour(themeMap, "TextColour");
		return list;
	}
}
