/*
 * Toggles alphabetical book ordering for the picker, saves the choice to shared preferences and
 * dims its button when the ordering is off.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;

import com.obtevio.cadrebible.util.Utils;

class AlphabeticalToggleListener implements View.OnClickListener {
  final ReferencePicker p;

  AlphabeticalToggleListener(ReferencePicker referencePicker) {
    this.p = referencePicker;
  }

  @Override
  public void onClick(View view) {
    p.alphabetical = !p.alphabetical;
    final SharedPreferences.Editor editor = Utils.getPreferences().edit();
    editor.putBoolean("ReferencePickerAlphabetical", p.alphabetical);
    editor.commit();
    if (p.alphabetical) {
      ((ImageButton) view).setAlpha(0xff);
    } else {
      ((ImageButton) view).setAlpha(0x7f);
    }
    // refresh builds a new TreeMap whose comparator reads alphabetical, so the book list is
    // re-sorted by the new flag.
    p.refresh();
  }
}
