/*
 * Flips the quick-pick flag, saves it to preferences, dims the button when the flag is off and
 * hides or shows the verse button to match, without refreshing the grid.
 */
package com.obtevio.cadrebible.picker;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class QuickPickToggleListener implements View.OnClickListener
{
    final ReferencePicker picker;

    QuickPickToggleListener(ReferencePicker referencePicker)
    {
        this.picker = referencePicker;
    }

    @Override
    public void onClick(View view)
    {
        Button verseButton = (Button) picker.rootView.findViewById(R.id.referenceButton3);
        picker.quickPick = !picker.quickPick;
        SharedPreferences prefs = Utils.getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("ReferencePickerQuickPick", picker.quickPick);
        edit.commit();
        if (picker.quickPick)
        {
            ((ImageButton) view).setAlpha(255);
            // INVISIBLE rather than GONE keeps the verse button's space in the layout; quick pick
            // finishes at the chapter, so no verse is chosen.
            verseButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            ((ImageButton) view).setAlpha(127);
            verseButton.setVisibility(View.VISIBLE);
        }
    }
}
