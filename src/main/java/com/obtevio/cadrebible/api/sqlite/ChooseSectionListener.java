/*
 * Switches the picker to section choice with a single-column grid and refreshes, but only when the
 * picker has a chapter listener; without one the click does nothing.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ChooseSectionListener implements View.OnClickListener {
  final ReferencePicker p;

  ChooseSectionListener(ReferencePicker referencePicker) {
    this.p = referencePicker;
  }

  @Override
  public void onClick(final View view) {
    if (p.listener != null) {
      p.mode = ReferenceMode.CHOOSE_SECTION;
      final GridView grid = (GridView) p.view.findViewById(R.id.referenceGrid);
      grid.setNumColumns(1);
      p.refresh();
    }
  }
}
