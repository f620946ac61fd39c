/*
 * Saves the auto-scroll speed seek bar's value to shared preferences under AutoScrollSpeed; touch
 * start and stop need no handling.
 */
package com.obtevio.cadrebible;

import android.content.SharedPreferences;
import android.widget.SeekBar;

import com.obtevio.cadrebible.util.Utils;

class AutoScrollSpeedListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    AutoScrollSpeedListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                  final boolean fromUser) {
        // Only changes made by the user are saved, so setting the progress from code does not
        // write the preference back.
        if (fromUser) {
            final SharedPreferences.Editor editor = Utils.getPreferences().edit();
            editor.putInt("AutoScrollSpeed", progress);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
