/*
 * Posted after a book installs to restore the book view's controls. It hides the progress bar and
 * spinner. When both action buttons exist, it gives the primary one the play icon that suits the
 * toolbar brightness and re-enables both at full opacity. This undoes the disabled,
 * half-transparent state that DownloadToggleClickListener sets on a click.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

class ResetButtonsRunnable implements Runnable {

    final DownloadProgressListener listener;

    ResetButtonsRunnable(DownloadProgressListener listener) {
        this.listener = listener;
    }

    public void run() {

        if (listener.owner.progressBar != null) {
            listener.owner.progressBar.setVisibility(View.INVISIBLE);
        }
        if (listener.owner.spinner != null)
            listener.owner.spinner.setVisibility(View.INVISIBLE);

        // The buttons are changed only when both exist; if just one exists, it is left as it is.
        if ((listener.owner.primaryButton != null) && (listener.owner.secondaryButton != null)) {
            SharedPreferences prefs = Utils.getPreferences();
            String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
            String themeSettings = prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme));
            Map<String, Object> themeParams = Utils.getSettings(themeSettings);

            int backColour = Utils.parseColour(themeParams, "ToolbarTint");
            float[] hsv = new float[3];
            Color.colorToHSV(backColour,hsv);

            // A dark tint, with a value component below 0.5, gets the light play icon.
            if (hsv[2] < 0.5f)
                listener.owner.primaryButton.setImageResource(R.drawable.play_blue_light);
            else
                listener.owner.primaryButton.setImageResource(R.drawable.play_blue);
            listener.owner.primaryButton.setEnabled(true);
            // Alpha 255 is fully opaque and replaces the 127 set when the button was pressed.
            listener.owner.primaryButton.setAlpha(255);
            listener.owner.secondaryButton.setAlpha(255);
            listener.owner.secondaryButton.setEnabled(true);
        }
    }
}
