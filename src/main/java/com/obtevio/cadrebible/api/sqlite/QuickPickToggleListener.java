/*
 * Toggles quick pick for the picker, saves it to shared preferences and dims the button when off.
 * With quick pick on, the verse button is hidden, because a chapter click then completes the
 * choice at verse 1.
 */
package com.obtevio.cadrebible.api.sqlite;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class QuickPickToggleListener implements View.OnClickListener {
  final ReferencePicker p;

  QuickPickToggleListener(ReferencePicker referencePicker) {
    this.p = referencePicker;
  }

  @Override
  public void onClick(View view) {
    final Button verseButton = (Button) p.view.findViewById(R.id.verseButton);
    p.quickPick = !p.quickPick;
    final SharedPreferences.Editor editor = Utils.getPreferences().edit();
    editor.putBoolean("ReferencePickerQuickPick", p.quickPick);
    editor.commit();
    if (p.quickPick) {
      ((ImageButton) view).setAlpha(0xff);
      // INVISIBLE keeps the button's space in the layout, so the other buttons do not shift.
      verseButton.setVisibility(View.INVISIBLE);
    } else {
      ((ImageButton) view).setAlpha(0x7f);
      verseButton.setVisibility(View.VISIBLE);
    }
  }
}
