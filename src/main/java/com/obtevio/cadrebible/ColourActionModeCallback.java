/*
 * Builds and runs the colour-highlighting action mode for MainActivity. onCreateActionMode
 * inflates a custom bar and adds four slot buttons tinted from the "HighlightPreferredColours"
 * preference, then a picker button, then an optional reset button. Each button's listener, and
 * onActionItemClicked for menu items, hands the work to a click class bound to the activity and
 * then finishes activity.colourActionMode. That activity field is the shared state:
 * onDestroyActionMode clears it when the ending mode is the one it holds. The picker and reset
 * icons switch to their dark variants when the main theme's background is dark.
 */
package com.obtevio.cadrebible;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

@TargetApi(11)
class ColourActionModeCallback implements ActionMode.Callback {
	
	/**
	 * showExtraButton_ decides whether the reset button is added as the last item of the bar.
	 */
	protected ColourActionModeCallback(MainActivity activity_, boolean showExtraButton_) {
		activity = activity_;
		showExtraButton = showExtraButton_;
	}
	/**
	 * Package-visible so the button listeners can reach the activity through parent.activity.
	 */
	final MainActivity activity;
	private final boolean showExtraButton;
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	  	// The click classes used here ignore the view they receive, so a null action view does no
	  	// harm; an unmatched id skips straight to closing the mode.
	  	switch (item.getItemId()) {				  		
	  		case R.id.button_colour_slot0:
	  			new ColourSlot0Click(activity).onClick(item.getActionView());
	  			break;
	  		case R.id.button_colour_slot1:
	  			new ColourSlot1Click(activity).onClick(item.getActionView());
	  			break;
	  		case R.id.button_colour_slot2:
	  			new ColourSlot2Click(activity).onClick(item.getActionView());
	  			break;
	  		case R.id.button_colour_slot3:
	  			new ColourSlot3Click(activity).onClick(item.getActionView());
	  			break;
	  		case R.id.button_colour_picker:
	  			new ColourPickerClick(activity).onClick(item.getActionView());
	  			break;
	  		case R.id.button_colour_reset:
	  			new ResetHighlightsClick(activity).onClick(item.getActionView());
	  			break;
	  	}
	  	// Any click closes the bar, and the null check covers a mode that onDestroyActionMode has
	  	// already cleared.
	  	if (activity.colourActionMode != null) {
	  		activity.colourActionMode.finish();
	  	}
	  	return true;
	  }

	  // Called when the action mode is created; startActionMode() was called
	  @Override
	  @SuppressLint("InflateParams")
	  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		  Log.d("MainActivity.ColourActionModeCallback", "onCreateActionMode");
	      // The view is inflated with no parent, hence the lint suppression; the buttons go into
	      // its action_bar_container child.
	      View customNav = activity.getLayoutInflater().inflate(R.layout.action_bar_colours, null);
	      ViewGroup container = (ViewGroup) customNav.findViewById(R.id.action_bar_container);
	      mode.setCustomView(customNav);
	        // The theme name falls back to the Utils default, and that name selects the
	        // "Themes_"+name settings map that holds the background colour.
	        String sThemeName = Utils.getPreferences().getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
	        Map<String, Object> sColours = Utils.getSettings(Utils.getPreferences().getString("Themes_" + sThemeName, Utils.getStringSetting("Themes_" + sThemeName)));
	        int sBackgroundColour = Utils.parseColour(sColours, "BackgroundColour");
	      float[] hsv = new float[3];
	      // hsv[2] is brightness from 0 to 1, and below 0.5 picks the dark icons; for example,
	      // background 0x202020 gives 32/255, about 0.13, so the dark icons are used.
	      Color.colorToHSV(sBackgroundColour, hsv);
	      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
			// The comma-separated list needs at least four hex RGB entries without alpha; fewer
			// entries or non-hex text throw on the parse lines below.
			String coloursDef = sharedPrefs.getString("HighlightPreferredColours", Utils.getStringSetting("HighlightPreferredColours"));
			String[] colours = coloursDef.split("[,]");
			// mutate() gives this button its own drawable state, so the colour filter does not
			// tint other users of the same resource.
			final Drawable d0 = activity.getResources().getDrawable(R.drawable.colour_button).mutate();
			// Adding 0xff000000 makes the colour opaque: "ffff00" gives 0xFFFF00 plus 0xFF000000,
			// which is 0xFFFFFF00. SRC_ATOP tints only the shape's own pixels.
			d0.setColorFilter(Integer.parseInt(colours[0], 16) + 0xff000000, PorterDuff.Mode.SRC_ATOP);
			ImageButton ib0 = new ImageButton(activity);
			ib0.setImageDrawable(d0);
			ib0.setBackgroundResource(R.drawable.ic_action_new);
			ib0.setOnClickListener(new ColourSlot0ButtonListener(this));
			// The order of the addView calls sets the on-screen order: slots 0 to 3, then the
			// picker, then reset.
			container.addView(ib0);
			final Drawable d1 = activity.getResources().getDrawable(R.drawable.colour_button).mutate();
			d1.setColorFilter(Integer.parseInt(colours[1], 16) + 0xff000000, PorterDuff.Mode.SRC_ATOP);
			ImageButton ib1 = new ImageButton(activity);
			ib1.setImageDrawable(d1);
			ib1.setBackgroundResource(R.drawable.ic_action_new);
			ib1.setOnClickListener(new ColourSlot1ButtonListener(this));
			container.addView(ib1);
			final Drawable d2 = activity.getResources().getDrawable(R.drawable.colour_button).mutate();
			d2.setColorFilter(Integer.parseInt(colours[2], 16) + 0xff000000, PorterDuff.Mode.SRC_ATOP);
			ImageButton ib2 = new ImageButton(activity);
			ib2.setImageDrawable(d2);
			ib2.setBackgroundResource(R.drawable.ic_action_new);
			ib2.setOnClickListener(new ColourSlot2ButtonListener(this));
			container.addView(ib2);
			final Drawable d3 = activity.getResources().getDrawable(R.drawable.colour_button).mutate();
			d3.setColorFilter(Integer.parseInt(colours[3], 16) + 0xff000000, PorterDuff.Mode.SRC_ATOP);
			ImageButton ib3 = new ImageButton(activity);
			ib3.setImageDrawable(d3);
			ib3.setBackgroundResource(R.drawable.ic_action_new);
			ib3.setOnClickListener(new ColourSlot3ButtonListener(this));
			container.addView(ib3);
			ImageButton ib4 = new ImageButton(activity);
			ib4.setImageResource(hsv[2] < 0.5f ? R.drawable.ic_action_picker_dark : R.drawable.ic_action_picker);
			ib4.setBackgroundResource(R.drawable.ic_action_new);
			ib4.setOnClickListener(new PickerButtonListener(this));
			container.addView(ib4);
			if (showExtraButton) {
				ImageButton ib5 = new ImageButton(activity);
				ib5.setImageResource(hsv[2] < 0.5f ? R.drawable.ic_action_undo_dark : R.drawable.ic_action_undo);
				ib5.setBackgroundResource(R.drawable.ic_action_new);
				ib5.setOnClickListener(new ResetButtonListener(this));
				container.addView(ib5);
			}
			// Returning true lets the action mode start.
			return true;
	  }

	  // Called when user exits action mode
	  @Override
	  public void onDestroyActionMode(ActionMode mode) {
	      // Only the mode stored on the activity is cleared, so later null checks in the listeners
	      // skip finishing a mode that has already ended.
	      if (activity.colourActionMode != null && mode.equals(activity.colourActionMode)) {
	        	activity.colourActionMode.finish();
	        	activity.colourActionMode = null;
	      }
	  }

	  // Called each time the action mode is shown. Always called after onCreateActionMode, but
	  // may be called multiple times if the mode is invalidated.
	  @Override
	  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	      // Returning false signals that the menu was not changed.
	      return false; // Return false if nothing is done
	  }
}
