/*
 * Moves the picker's book layout to the next of three states on each click and saves both flags to
 * shared preferences. It swaps the button image to match and rebuilds the grid unless sections are
 * shown.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class LayoutToggleListener implements View.OnClickListener {
  final ReferencePicker p;

  LayoutToggleListener(ReferencePicker referencePicker, float[] hsv) {
    this.p = referencePicker;
    this.hsv = hsv;
  }

  /**
   * HSV of the toolbar tint, computed by the picker when this button was made; index 2 is
   * brightness.
   */
  private final float[] hsv;

  @Override
  public void onClick(View view) {
    // Cycle order: neither flag (five columns), then large buttons (four), then full names (one),
    // then back to neither.
    if (p.fullNames) {
      p.fullNames = false;
      p.largeButtons = false;
    } else if (p.largeButtons) {
      p.fullNames = true;
      p.largeButtons = false;
    } else {
      p.largeButtons = true;
    }
    final SharedPreferences.Editor editor = Utils.getPreferences().edit();
    editor.putBoolean("ReferencePickerFullNames", p.fullNames);
    editor.putBoolean("ReferencePickerLargeButtons", p.largeButtons);
    editor.commit();
    // A dark toolbar (brightness below 0.5) gets the first image of each pair, a light one the
    // second.
    if (hsv[2] < 0.5f) {
      ((ImageButton) view).setImageResource(p.fullNames ? 2130837627 : (p.largeButtons ? 2130837647 : 2130837641));
    } else {
      ((ImageButton) view).setImageResource(p.fullNames ? 2130837626 : (p.largeButtons ? 2130837646 : 2130837640));
    }
    // Section mode always uses one column, so the grid is only rebuilt in the other modes.
    if (p.mode != ReferenceMode.CHOOSE_SECTION) {
      GridView grid = (GridView) p.view.findViewById(R.id.referenceGrid);
      grid.setNumColumns(p.fullNames ? 1 : (p.largeButtons ? 4 : 5));
      grid.removeAllViewsInLayout();
      p.refresh();
    }
  }
}
