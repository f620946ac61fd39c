/*
 * Switches the picker to book choice and sets the grid to one column for full names, four for
 * large buttons or five otherwise. It then clears the grid's cells and refreshes.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.view.View;
import android.widget.GridView;

import com.obtevio.cadrebible.R;

class ChooseBookListener implements View.OnClickListener {
  final ReferencePicker p;

  ChooseBookListener(ReferencePicker referencePicker) {
    this.p = referencePicker;
  }

  @Override
  public void onClick(final View view) {
    p.mode = ReferenceMode.CHOOSE_BOOK;
    final GridView grid = (GridView) p.view.findViewById(R.id.referenceGrid);
    grid.setNumColumns(p.fullNames ? 1 : (p.largeButtons ? 4 : 5));
    grid.removeAllViewsInLayout();
    p.refresh();
  }
}
