/*
 * On click, calls the picker listener's onNavigate; with no listener the click does nothing.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.view.View;

class ShowSectionsListener implements View.OnClickListener {
  final ReferencePicker p;

  ShowSectionsListener(ReferencePicker referencePicker) {
    this.p = referencePicker;
  }

  @Override
  public void onClick(final View view) {
    if (p.listener != null) {
      p.listener.onNavigate();
    }
  }
}
