/*
 * Builds a dictionary browsing panel with a back button, a home button and a main view holding a
 * search field, a result list and previous/next page buttons. getMainView inflates the layout and
 * wires each widget to a small listener that reads and changes this object's package-visible
 * fields. EntryListAdapter reads the query text, page and buttons and writes totalPages back. The
 * page and search listeners change page and then ask the adapter to refresh. Entry taps and the
 * back and home buttons go to the ChapterListener when one is set.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.browser.ChapterListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

public class DictionaryListPanel implements PanelProvider {
	ImageButton prevPageButton;
	ImageButton nextPageButton;
	EditText queryField;
	ListView resultList;
	private View rootView;
	final Context context;

	int style;
	DictionaryReference reference;
	final ChapterListener listener;
	/**
	 * Current result page, starting at 1; the previous and next page listeners change it by one,
	 * and a search resets it to 1.
	 */
	int page = 1;
	/**
	 * Holds the entry count from the last query, not a page count. The next button stays enabled
	 * while it exceeds page * 100; for example, 250 entries enable it on page 2 (250 > 200) but
	 * not on page 3.
	 */
	int totalPages = 0;
	/**
	 * Used by the adapter to post the no-results toast rather than showing it during refresh.
	 */
	Handler handler = new Handler();

	public DictionaryListPanel(Context context, int style, DictionaryReference reference, ChapterListener listener) {
		this.context = context;
		this.style = style;
		this.reference = reference;
		this.listener = listener;
	}

	@Override
	public View[] getPrimaryViews() {
		SharedPreferences preferences = Utils.getPreferences();
		String themeName = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> params = Utils.getSettings(preferences.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName)));
		int tint = Utils.parseColour(params, "ToolbarTint"); 
		float[] hsv = new float[3];
		Color.colorToHSV(tint, hsv);

		ImageButton backButton = new ImageButton(this.context);
		// A toolbar tint with HSV brightness below 0.5 gets the grey icon set, and a brighter tint
		// gets the other set; style 1 picks the floating variant, any other style the anchor one.
		if (hsv[2] < 0.5f) {
			backButton.setImageResource(this.style == 1 ? R.drawable.nav_back_grey_floating : R.drawable.nav_back_grey_anchor);
		} else {
			backButton.setImageResource(this.style == 1 ? R.drawable.nav_back_floating : R.drawable.nav_back_anchor);
		}
		backButton.setBackgroundResource(R.drawable.toolbar_selector);
		backButton.setOnClickListener(new PrevEntryClickListener(this));
		return new View[] { backButton };
	}

	@Override
	public View[] getSecondaryViews() {
		// Returning null means this panel supplies no secondary views.
		return null;
	}

	@Override
	public View[] getTertiaryViews() {
		SharedPreferences preferences = Utils.getPreferences();
		String themeName = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> params = Utils.getSettings(preferences.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName)));
		int tint = Utils.parseColour(params, "ToolbarTint"); 
		float[] hsv = new float[3];
		Color.colorToHSV(tint, hsv);

		ImageButton homeButton = new ImageButton(this.context);
		if (hsv[2] < 0.5f) {
			homeButton.setImageResource(R.drawable.nav_home_grey);
		} else {
			homeButton.setImageResource(R.drawable.nav_home);
		}
		homeButton.setBackgroundResource(R.drawable.toolbar_selector);
		homeButton.setOnClickListener(new ListHomeClickListener(this));
		return new View[] { homeButton };
	}

	@Override
	public View getMainView() {
		LayoutInflater inflator;

		inflator = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a fresh layout and rebinds every widget field, so the fields always
		// point at the latest view.
		rootView = inflator.inflate(R.layout.bible_dictionary_summary, null);
		queryField = (EditText)rootView.findViewById(R.id.dictQuery);
		resultList = (ListView)rootView.findViewById(R.id.dictEntries);
		prevPageButton = (ImageButton)rootView.findViewById(R.id.dictPrev);
		nextPageButton = (ImageButton)rootView.findViewById(R.id.dictNext);

		// The adapter's constructor calls refresh at once, and refresh reads queryField,
		// prevPageButton, nextPageButton and resultList, so all four must be assigned above before
		// this line.
		resultList.setAdapter(new EntryListAdapter(this));
		resultList.setOnItemClickListener(new EntryItemClickListener(this));
		queryField.setOnEditorActionListener(new SearchEditorActionListener(this));
        queryField.setOnTouchListener(new SearchClearTouchListener(this));
		prevPageButton.setOnClickListener(new PrevPageClickListener(this));
		nextPageButton.setOnClickListener(new NextPageClickListener(this));
		
		return rootView;
	}


}
