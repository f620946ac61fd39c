/*
 * Switches the picker to chapter choice with a five-column grid, clearing the grid's cells before
 * refresh so they are rebuilt under the new mode.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ChooseChapterListener implements View.OnClickListener {
  final ReferencePicker p;

  ChooseChapterListener(ReferencePicker referencePicker) {
    this.p = referencePicker;
  }

  @Override
  public void onClick(final View view) {
    p.mode = ReferenceMode.CHOOSE_CHAPTER;
    final GridView grid = (GridView) p.view.findViewById(R.id.referenceGrid);
    grid.setNumColumns(5);
    grid.removeAllViewsInLayout();
    p.refresh();
  }
}
