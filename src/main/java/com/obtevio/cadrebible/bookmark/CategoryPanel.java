/*
 * Builds the category screen for the app's panel host: a themed list of stored categories, an add
 * button and a browser button. The constructor reads the active theme once to fix the text colour,
 * background colour and edit icon, and CategoryRowAdapter reads these for every row. getMainView
 * binds the shared adapter and loads it. Edit dialogs opened from the add button or from rows
 * report back through the CategoryDialogListener methods, where save and delete reload the list
 * from PersonalDataStore and cancel does nothing.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.browser.BibleBrowser;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

public class CategoryPanel implements CategoryDialogListener, PanelProvider {
	final Context context;
	final BibleBrowser browser;
	/**
	 * One adapter is reused by every main view this panel inflates, so a refresh shows in
	 * whichever list is attached.
	 */
	private final CategoryRowAdapter adapter;
	final int textColour;
	final int backgroundColour;
	final Drawable icon;
	
	public CategoryPanel(Context context, BibleBrowser browser) {
		this.context = context;
		this.browser = browser;
		adapter = new CategoryRowAdapter(this);
		
		//Choose the edit icon by the darkness of the background
		SharedPreferences prefs = Utils.getPreferences();
		// The selected theme's index forms a second preference key, e.g. index "2" reads
		// "Themes_2"; if either preference is missing, it falls back to Utils.getStringSetting.
		String index = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> theme = Utils.getSettings(prefs.getString("Themes_" + index, 
						   								  			  Utils.getStringSetting("Themes_" + index)));
		textColour = Utils.parseColour(theme, "TextColour");
		backgroundColour = Utils.parseColour(theme, "BackgroundColour");
		
		
		float[] hsv = new float[3];
		Color.colorToHSV(backgroundColour, hsv);
		// hsv[2] is the brightness from 0 to 1, so a background below half brightness takes the
		// edit drawable and a lighter one takes edit_dark.
		if (hsv[2] < 0.5) {
			icon = this.context.getResources().getDrawable(R.drawable.edit);
		} else {
			icon = this.context.getResources().getDrawable(R.drawable.edit_dark);
		}
	}
	
	/**
	 * Runs a query to get all the categories to 
	 * show as a clickable list
	 */
	private void refreshCategories() {
		// Clearing first keeps categories from being listed twice when the list reloads after a
		// save or delete.
		adapter.clear();
		for (Category cat : PersonalDataStore.getInstance().getAllCategories()) {
			adapter.add(cat);
		}
	}
	
	@Override
	public void onCategorySaved(Category category) {
		refreshCategories();
	}
	
	@Override
	public View[] getPrimaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
		String index = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> theme = Utils.getSettings(prefs.getString("Themes_" + index, 
						   								  			  Utils.getStringSetting("Themes_" + index)));
		int toolbarTint = Utils.parseColour(theme, "ToolbarTint");
		float[] hsv = new float[3];
		Color.colorToHSV(toolbarTint, hsv);
		
		ImageButton addCategory = new ImageButton(context);
		addCategory.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// Same brightness rule as the constructor, but judged on the toolbar tint, which is read
		// again here so the button follows the theme in force when it is built.
		if (hsv[2] < 0.5f) {
			addCategory.setImageResource(R.drawable.add_category);
		} else {
			addCategory.setImageResource(R.drawable.add_category_dark);
		}
		addCategory.setBackgroundResource(R.drawable.button_background);
		addCategory.setOnClickListener(new AddCategoryClickListener(this));
		
		return new View[] {addCategory};
	}

	@Override
	public View[] getSecondaryViews() {
		// No secondary views are offered; null is returned instead of an empty array.
		return null;
	}

	@Override
	public View[] getTertiaryViews() {
		SharedPreferences prefs = Utils.getPreferences();
		String index = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> theme = Utils.getSettings(prefs.getString("Themes_" + index, 
						   								  			  Utils.getStringSetting("Themes_" + index)));
		int toolbarTint = Utils.parseColour(theme, "ToolbarTint");
		float[] hsv = new float[3];
		Color.colorToHSV(toolbarTint, hsv);
		ImageButton browser = new ImageButton(context);
		
		browser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		if (hsv[2] < 0.5f) {
			browser.setImageResource(R.drawable.browser);
		} else {
			browser.setImageResource(R.drawable.browser_dark);
		}
		browser.setBackgroundResource(R.drawable.button_background);
		browser.setOnClickListener(new BrowserClickListener(this));
		
		return new View[] {browser};
	}

	@Override
	public View getMainView() {
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = factory.inflate(R.layout.categorymainpanel, null);
		
		ListView list = (ListView)content.findViewById(R.id.category_panel);
		list.setAdapter(adapter);
		
		TextView empty = (TextView)content.findViewById(android.R.id.empty);
		empty.setTextColor(textColour);
		empty.setText(R.string.category_none);
		list.setEmptyView(empty);
		// Loads the categories each time the main view is built; until then the adapter stays
		// empty, and an empty store shows the category_none text.
		refreshCategories();
		
		return content;
	}
	
	@Override
	public void onCategoryDeleted(Category category) {
		refreshCategories();
	}

	/**
	 * Nothing changed on cancel, so the list is not reloaded.
	 */
	@Override
	public void onCancelled() {

	};
	
	
}
