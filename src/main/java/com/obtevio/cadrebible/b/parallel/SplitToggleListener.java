/*
 * Switches the panel's mode between 1 and 2 and swaps the button icon for the dark or light tint.
 * It then reloads selectedBook from SplitLastBook in mode 1 or MainLastBook in mode 2, and redraws
 * the book list so the matching row is marked.
 */
package com.obtevio.cadrebible.b.parallel;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class SplitToggleListener implements View.OnClickListener {
	
	final ParallelPanel panel;
	
	SplitToggleListener(ParallelPanel panel, float[] hsv) {
		this.panel = panel;
		this.hsv = hsv;
	}

	private final float[] hsv;

	@Override
	public void onClick(View view) {
		if (panel.mode == 1) {
			panel.mode = 2;
		} else {
			panel.mode = 1;
		}
		
		if (hsv[2] < 0.5) {
			((ImageButton) view).setImageResource(panel.mode == 2 ? R.drawable.image_timer_auto_dark
					: R.drawable.icon_open_24dp_dark);
		} else {
			((ImageButton) view).setImageResource(panel.mode == 2 ? R.drawable.image_timer_auto
					: R.drawable.icon_open_24dp);
		}
					
			
		SharedPreferences sp = Utils.getPreferences();
		
		if (panel.mode == 1) {
			panel.selectedBook = sp.getString("SplitLastBook", Utils.getStringSetting("SplitLastBook"));
		} else {
			panel.selectedBook = sp.getString("MainLastBook", Utils.getStringSetting("MainLastBook"));
		}

		// panel.adapter is set in getMainView, so the list must have been built before this button
		// is clicked.
		panel.adapter.notifyDataSetChanged();
	}
	
}
