/*
 * Builds the entry-number navigator for a dictionary: a back button, a home button and a main view
 * with a number field, a 0–9 keypad, a clear key and a go button. Keypad buttons carry their key
 * code as a tag, and one shared KeypadClickListener replays that code into the number field. The
 * go button writes the typed number into the shared reference as its verse and passes the
 * reference to the ChapterListener. Icon shades come from the current theme's HSV brightness.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.browser.ChapterListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

public class DictionaryToolbar implements PanelProvider {
	
	private final Context context;
	int style;
	/**
	 * The same object handed in by the caller; the go button changes its verse in place instead of
	 * copying it.
	 */
	DictionaryReference reference;
	/**
	 * Assigned only in getMainView, so the keypad and go listeners need that call to have run
	 * first.
	 */
	EditText queryField;
	private View rootView;
	final ChapterListener listener;

	public DictionaryToolbar(Context context, int style, DictionaryReference reference, ChapterListener listener) {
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
		ImageButton prevButton = new ImageButton(this.context);

		// The toolbar tint's brightness chooses the icon set, as in DictionaryListPanel: below 0.5
		// uses the grey icons, and style 1 picks the floating variant.
		if (hsv[2] < 0.5f) {
			prevButton.setImageResource(this.style == 1 ? R.drawable.nav_back_grey_floating : R.drawable.nav_back_grey_anchor);
		} else {
			prevButton.setImageResource(this.style == 1 ? R.drawable.nav_back_floating : R.drawable.nav_back_anchor);
		}
		prevButton.setBackgroundResource(R.drawable.toolbar_selector);
		prevButton.setOnClickListener(new PrevVerseClickListener(this));
		return new View[] { prevButton };
	}

	@Override
	public View[] getSecondaryViews() {
		// No secondary views are supplied.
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
		homeButton.setOnClickListener(new HomeClickListener(this));
		return new View[] { homeButton };
	}

	@Override
	public View getMainView() {
		LayoutInflater inflator;
		Button keyButton;
		KeypadClickListener keypadListener;
		SharedPreferences preferences = Utils.getPreferences();
		String themeName = preferences.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> params = Utils.getSettings(preferences.getString("Themes_" + themeName, Utils.getStringSetting("Themes_" + themeName)));
		// The main view is shaded from the background and text colours rather than the toolbar
		// tint; TextColour is parsed with the extra true flag, as EntryListAdapter also does.
		int bg = Utils.parseColour(params, "BackgroundColour");
		int fg = Utils.parseColour(params, "TextColour", true); 
		float[] hsv = new float[3];
		// Only the background brightness is used below, to pick the clear and go icons: a dark
		// background (V < 0.5) gets the black bin and grey accept icons.
		Color.colorToHSV(bg, hsv);

		inflator = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflator.inflate(R.layout.bible_quick_nav_dictionary, null);
		this.queryField = (EditText)rootView.findViewById(R.id.dictEntryNumber);
		
		// One listener serves all eleven keys; it tells them apart only by each button's tag.
		keypadListener = new KeypadClickListener(this);
		keyButton = (Button)rootView.findViewById(R.id.btn0);
		// The tag must be an Integer key code because KeypadClickListener casts getTag to Integer;
		// a button without a tag would fail that cast.
		keyButton.setTag(KeyEvent.KEYCODE_0);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		// An alpha of 0x60 (96 of 255, about 38%) keeps the button backgrounds mostly transparent.
		keyButton.getBackground().setAlpha(0x60);
		keyButton = (Button)rootView.findViewById(R.id.btn1);
		keyButton.setTag(KeyEvent.KEYCODE_1);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		keyButton.getBackground().setAlpha(0x60);
		keyButton = (Button)rootView.findViewById(R.id.btn2);
		keyButton.setTag(KeyEvent.KEYCODE_2);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		keyButton.getBackground().setAlpha(0x60);
		keyButton = (Button)rootView.findViewById(R.id.btn3);
		keyButton.setTag(KeyEvent.KEYCODE_3);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		keyButton.getBackground().setAlpha(0x60);
		keyButton = (Button)rootView.findViewById(R.id.btn4);
		keyButton.setTag(KeyEvent.KEYCODE_4);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		keyButton.getBackground().setAlpha(0x60);
		keyButton = (Button)rootView.findViewById(R.id.btn5);
		keyButton.setTag(KeyEvent.KEYCODE_5);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		keyButton.getBackground().setAlpha(0x60);
		keyButton = (Button)rootView.findViewById(R.id.btn6);
		keyButton.setTag(KeyEvent.KEYCODE_6);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		keyButton.getBackground().setAlpha(0x60);
		keyButton = (Button)rootView.findViewById(R.id.btn7);
		keyButton.setTag(KeyEvent.KEYCODE_7);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		keyButton.getBackground().setAlpha(0x60);
		keyButton = (Button)rootView.findViewById(R.id.btn8);
		keyButton.setTag(KeyEvent.KEYCODE_8);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		keyButton.getBackground().setAlpha(0x60);
		keyButton = (Button)rootView.findViewById(R.id.btn9);
		keyButton.setTag(KeyEvent.KEYCODE_9);
		keyButton.setOnClickListener(keypadListener);
		keyButton.setTextColor(fg);
		keyButton.getBackground().setAlpha(0x60);
		ImageButton clearButton = (ImageButton)rootView.findViewById(R.id.btnClear);
		// KEYCODE_DEL sent to the EditText deletes one character before the cursor rather than
		// clearing the field.
		clearButton.setTag(KeyEvent.KEYCODE_DEL);
		clearButton.setOnClickListener(keypadListener);
		if (hsv[2] < 0.5f) {
			clearButton.setImageResource(R.drawable.glyphicons_207_bin_black);
		} else {
			clearButton.setImageResource(R.drawable.glyphicons_module_207_bin_white);
		}
		clearButton.getBackground().setAlpha(0x60);
		
		ImageButton gotoButton = (ImageButton)rootView.findViewById(R.id.and_there);
		if (hsv[2] < 0.5f) {
			gotoButton.setImageResource(R.drawable.nav_accept_grey);
		} else {
			gotoButton.setImageResource(R.drawable.nav_accept);
		}
		gotoButton.getBackground().setAlpha(0x60);
		// Without this listener, the typed number would never be applied to the reference.
		gotoButton.setOnClickListener(new GoToVerseClickListener(this));
		
		return rootView;
	}
}
