/*
 * Cycles the stored attachment list display setting through three values (0, 1 and 2) and saves
 * it. It then swaps the owner's display button icon to match and repopulates the owner's list.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.SharedPreferences;
import android.view.View;

import com.obtevio.cadrebible.util.Utils;

class DisplayToggleListener implements View.OnClickListener {

    private final float[] hsv;
    final ResultsPanel owner;

    DisplayToggleListener(final ResultsPanel owner, final float[] hsv) {
        this.owner = owner;
        this.hsv = hsv;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences pref = Utils.getPreferences();
        // If the key has never been written, the app's default setting is used.
        int option = pref.getInt("AttachmentListDisplay", Utils
                .getIntSetting("AttachmentListDisplay"));

        // Cycle through the three display modes
        option = (option >= 2) ? 0 : option + 1;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("AttachmentListDisplay", option);
        editor.commit();

        // A brightness (HSV value) below 0.5 picks the first icon set, and anything else picks the
        // second. Each set has one icon per display mode.
        if (hsv[2] < 0.5f) {
            this.owner.displayButton.setImageResource((option == 0 ? 2130837712 : (option == 1 ? 2130837708
                    : 2130837710)));
        } else {
            this.owner.displayButton.setImageResource((option == 0 ? 2130837711 : (option == 1 ? 2130837707
                    : 2130837709)));
        }
        this.owner.populateList();
    }
}
