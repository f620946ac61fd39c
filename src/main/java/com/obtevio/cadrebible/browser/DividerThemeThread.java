/*
 * Worker thread that works out a SplitDivider's look from stored preferences and hands the result
 * to the UI thread. It reads the selected theme name, then that theme's settings string, falling
 * back to Utils defaults for each, and parses the background colour from it. It then builds a
 * pressed/enabled highlight drawable and picks one of the divider's drag drawables. Last, it posts
 * a DrawableUpdater on SplitDivider.handler, since views may only be changed on the UI thread.
 */
package com.obtevio.cadrebible.browser;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;

import java.util.Map;

import com.obtevio.cadrebible.util.Utils;

class DividerThemeThread extends Thread {
    final SplitDivider divider;

    DividerThemeThread(SplitDivider divider) {
        this.divider = divider;
    }

    @Override
    public void run() {
        // Load the theme information in a worker thread
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(divider.getContext());

        String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));

        String settings = prefs.getString("Themes_"+theme, Utils.getStringSetting("Themes_"+theme));

        Map<String, Object> definition = Utils.getSettings(settings);

        int bg = Utils.parseColour(definition, "BackgroundColour");

        final float[] hsv = new float[3];
        Color.colorToHSV(bg, hsv);

        divider.orientation = divider.getResources().getConfiguration().orientation;

        final StateListDrawable d = new StateListDrawable();
        final ColorDrawable pressedColour = new ColorDrawable(0x39FFFFFF); // pressed
        final ColorDrawable selectedColour = new ColorDrawable(0x29FFFFFF); // enabled
        // Order matters: StateListDrawable uses the first state set that matches, and a pressed
        // view is normally also enabled, so the pressed entry must come first or it would never
        // show.
        d.addState(new int[]{android.R.attr.state_pressed}, pressedColour);
        d.addState(new int[]{android.R.attr.state_enabled}, selectedColour);

        int syncWindows = prefs.getInt("WindowsSync", Utils.getIntSetting("WindowsSync"));
        // A WindowsSync value of 4 selects the icon drawable; any other value picks by
        // orientation, with the alternate drawable in landscape.
        final Drawable select = syncWindows == 4 ? divider.dragIconDrawable : (divider.orientation == Configuration.ORIENTATION_LANDSCAPE ? divider.dragDrawableAlt : divider.dragDrawable);

        // Apply the drawables on the UI thread
        SplitDivider.handler.post(new DrawableUpdater(this, d, select));
    }
}
