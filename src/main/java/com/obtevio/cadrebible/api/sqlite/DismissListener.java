/*
 * On click, passes the picker's style to its listener's onChapterSelected; with no listener the
 * click does nothing.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.view.View;

class DismissListener implements View.OnClickListener {
  final ReferencePicker p;

  DismissListener(final ReferencePicker owner) {
    this.p = owner;
  }

  @Override
  public void onClick(final View view) {
    if (p.listener != null) {
      p.listener.onChapterSelected(p.style);
    }
  }
}
