/*
 * Supplies the views for a passage-picking panel: a clear button, a save button and a checkable
 * list. Each passage becomes an unchecked SelectableItem in items, which the list adapter, the
 * clear flow and the save button all read. list is set only when getMainView runs, so the clear
 * flow's invalidateViews needs that call first. Colours come from the theme whose name is stored
 * in preferences; its settings string yields the text colour and the toolbar tint.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.browser.ItemsListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.ArrayList;

public class ToolbarPanel implements PanelProvider {

	final Context context;
	final ItemsListener callback;
	/**
	 * Reassigned rather than edited when checked items are cleared; ItemAdapter and
	 * SaveSelectionListener read it through this field each time.
	 */
	ArrayList<SelectableItem> items;
	ListView list;
	/**
	 * Fixed at construction, so later theme changes don't reach rows built from this panel.
	 */
	final int textColour;

	public ToolbarPanel(final Context context, final Passage[] array, final ItemsListener callback) {
		this.context = context;
		this.callback = callback;
		this.items = new ArrayList<SelectableItem>();
		final Passage[] array2 = array;
		// Passages keep the array's order; a null array throws here on length.
		for (int length = array2.length, i = 0; i < length; ++i) {
			final Passage passage = array2[i];
			this.items.add(new SelectableItem(this, passage));
		}

		// The theme name, and then that theme's settings string, fall back to the app's stored
		// default when missing from preferences. TextColour is parsed from the resulting string.
		final SharedPreferences preferences = Utils.getPreferences();
		final String mainSelectedTheme = preferences
				.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		this.textColour = Utils.parseColour(Utils.getSettings(preferences
				.getString("Themes_" + mainSelectedTheme, Utils.getStringSetting("Themes_" + mainSelectedTheme))),
				"TextColour");
	}

	@Override
	public View[] getPrimaryViews() {
		final SharedPreferences preferences = Utils.getPreferences();
		final String mainSelectedTheme = preferences
				.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		final int colour = Utils.parseColour(Utils.getSettings(preferences
				.getString("Themes_" + mainSelectedTheme, Utils.getStringSetting("Themes_" + mainSelectedTheme))),
				"ToolbarTint");
		// colorToHSV fills hue, saturation and value. A value under 0.5 counts as a dark tint, so
		// a tint of value 0.2 picks the first icon.
		final float[] array = new float[3];
		Color.colorToHSV(colour, array);
		final ImageButton imageButton = new ImageButton(this.context);
		imageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		if (array[2] < 0.5f) {
			imageButton.setImageResource(2130837760);
		} else {
			imageButton.setImageResource(2130837759);
		}

		imageButton.setBackgroundResource(2130837749);
		// The click only opens a confirmation; items change only if it is accepted.
		imageButton.setOnClickListener(new ClearAllListener(this));
		return new View[] { imageButton };
	}

	@Override
	public View[] getSecondaryViews() {
		// No secondary views; callers get null rather than an empty array.
		return null;
	}

	@Override
	public View[] getTertiaryViews() {
		// The tint is re-read from preferences on each call, unlike textColour, which is cached.
		final SharedPreferences preferences = Utils.getPreferences();
		final String mainSelectedTheme = preferences
				.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
		final int colour = Utils.parseColour(Utils.getSettings(preferences
				.getString("Themes_" + mainSelectedTheme, Utils.getStringSetting("Themes_" + mainSelectedTheme))),
				"ToolbarTint");
		final float[] array = new float[3];
		Color.colorToHSV(colour, array);
		final ImageButton imageButton = new ImageButton(this.context);
		imageButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		if (array[2] < 0.5f) {
			imageButton.setImageResource(2130837536);
		} else {
			imageButton.setImageResource(2130837535);
		}

		imageButton.setBackgroundResource(2130837749);
		// Saving passes all items to the callback, not just the checked ones.
		imageButton.setOnClickListener(new SaveSelectionListener(this));
		return new View[] { imageButton };
	}

	@Override
	public View getMainView() {
		final RelativeLayout relativeLayout = (RelativeLayout) ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2130903085, null);
		// Kept in a field so ClearCheckedConfirmListener can redraw the list after clearing.
		this.list = (ListView) relativeLayout.findViewById(2131558608);
		this.list.setAdapter(new ItemAdapter(this));
		final TextView textView = (TextView) relativeLayout.findViewById(16908292);
		textView.setTextColor(this.textColour);
		textView.setText(2131165395);
		// The empty view shows whenever the adapter's count, which is items.size(), is zero,
		// including after all items are cleared.
		this.list.setEmptyView(textView);
		return relativeLayout;
	}
}
