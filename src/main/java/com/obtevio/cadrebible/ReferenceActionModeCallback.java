/*
 * Drives the share action mode for a verse text. onCreateActionMode fills a custom bar with four
 * theme-tinted buttons (email, SMS, Facebook, clipboard), each with its own listener class, and
 * onActionItemClicked serves the same four actions from menu items. Each listener receives this
 * callback and reads its activity and text fields. Both paths end by finishing
 * MainActivity.actionMode, and onDestroyActionMode clears that static field only when the mode
 * being destroyed is the one it holds.
 */
package com.obtevio.cadrebible;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.obtevio.cadrebible.util.Utils;

/**
 * Callback class for the reference share options action mode
 */
@TargetApi(11)
class ReferenceActionModeCallback implements ActionMode.Callback {
    final MainActivity activity;

    /**
     * The text to share. The clipboard path removes "\n#ScriptureReader" from it, while the SMS,
     * email and Facebook paths send it unchanged.
     */
    final String text;

    protected ReferenceActionModeCallback(MainActivity a, String t) {
        activity = a;
        text = t;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (MainActivity.actionMode != null) {
            // If a different mode is being destroyed, the stored one is left as it is.
            if (mode.equals(MainActivity.actionMode)) {
                MainActivity.actionMode.finish();
                MainActivity.actionMode = null;
            }
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.pmShareSMS: {
                // Open a share SMS screen
                try {
                    Uri smsUri = Uri.parse("sms:");
                    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                    intent.putExtra("sms_body", text);
                    activity.startActivity(intent);
                } catch (Exception e) {
                }
            }
            break;
            case R.id.pmShareEmail: {
                // Display a share email chooser
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.share_text_info));
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser lets the user pick which app sends the message.
                activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
            break;
            // The post happens later, in FacebookAppCallback, once the session opens; the mode
            // finishes right away below.
            case R.id.pmShareFacebook: {
                // Share on Facebook
                com.facebook.Session.openActive(activity, true, new FacebookAppCallback(this));
            }
            break;
            case R.id.pmShareClipboard: {
                // The length is measured after stripping: 141 characters go to postLongText, 140
                // go to postText.
                String out = text.replace("\n#ScriptureReader", "");

                // Texts longer than 140 characters are posted differently
                if (out.length() > 140) {
                    MainActivity.postLongText(activity, out);
                } else {
                    MainActivity.postText(activity, out);
                }
            }
            break;
        }
        // This runs for every item id, including ids not matched above, and returning true tells
        // the framework the click was handled.
        if (MainActivity.actionMode != null) MainActivity.actionMode.finish();
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Set the view to our custom layout
        View view = activity.getLayoutInflater().inflate(R.layout.action_mode_buttons, null);
        // The buttons below are added to this container in order: email, SMS, Facebook, clipboard.
        ViewGroup vg = (ViewGroup) view.findViewById(R.id.buttonContainer);
        mode.setCustomView(view);

        // Check if the current theme is dark or light
        String combinedTheme = "Themes_" + Utils.getPreferences().getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        // The theme name comes from the MainSelectedTheme preference, falling back to its default
        // setting. The settings string stored under "Themes_" plus that name supplies
        // BackgroundColour.
        String fakeXML = Utils.getPreferences().getString(combinedTheme, Utils.getStringSetting(combinedTheme));
        int bg = Utils.parseColour(Utils.getSettings(fakeXML), "BackgroundColour");
        float[] hsv = new float[3];
        // hsv[2] is brightness from 0 to 1. A black background (0) is below 0.5 and selects the
        // dark_green icons; a white one (1) selects light_green.
        Color.colorToHSV(bg, hsv);

        // Email Icon
        ImageButton button = new ImageButton(activity);
        button.setImageResource((hsv[2] < 0.5f) ? R.drawable.new_email_dark_green : R.drawable.new_email_light_green);
        button.setBackgroundResource(R.drawable.selectable_background_holo);
        button.setOnClickListener(new EmailShareListener(this));
        vg.addView(button);

        // SMS Icon
        button = new ImageButton(activity);
        button.setImageResource((hsv[2] < 0.5f) ? R.drawable.new_sms_dark_green : R.drawable.new_sms_light_green);
        button.setBackgroundResource(R.drawable.selectable_background_holo);
        button.setOnClickListener(new SmsShareListener(this));
        vg.addView(button);

        // Facebook Icon
        button = new ImageButton(activity);
        button.setImageResource((hsv[2] < 0.5f) ? R.drawable.new_facebook_dark_green : R.drawable.new_facebook_light_green);
        button.setBackgroundResource(R.drawable.selectable_background_holo);
        button.setOnClickListener(new FacebookShareListener(this));
        vg.addView(button);

        // Clipboard Icon
        button = new ImageButton(activity);
        button.setImageResource((hsv[2] < 0.5f) ? R.drawable.new_paste_dark_green : R.drawable.new_paste_light_green);
        button.setBackgroundResource(R.drawable.selectable_background_holo);
        button.setOnClickListener(new ClipboardShareListener(this));
        vg.addView(button);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports the menu unchanged; the custom view is set only once, in
        // onCreateActionMode.
        return false;
    }
}
