/*
 * Stores the seek bar's progress as the TtsPitch preference on every change the user makes; touch
 * start and stop do nothing.
 */
package com.obtevio.cadrebible;

import android.content.SharedPreferences;
import android.widget.SeekBar;

import com.obtevio.cadrebible.util.Utils;

/**
 * Saves a new pitch when the text-to-speech pitch seek bar is altered
 */
class TtsPitchSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    TtsPitchSeekListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by code, where fromUser is false, such as setting the bar from the saved
        // value, are not written back.
        if (fromUser) {
            SharedPreferences.Editor editor = Utils.getPreferences().edit();
            editor.putInt("TtsPitch", progress);
            // commit writes synchronously, once for each step of a drag.
            editor.commit();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
