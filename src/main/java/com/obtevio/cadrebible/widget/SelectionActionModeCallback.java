/*
 * Runs the contextual action mode shown while text is selected in a BTWebView. onCreateActionMode
 * replaces the default bar with an inflated custom view and fills its button list with five themed
 * image buttons, each wired to a listener that reads the selection and then finishes the mode.
 * onActionItemClicked handles menu-item ids, sending words or text to the web view's
 * actionListener, a define navigation, or the clipboard. onDestroyActionMode clears the view's
 * stored mode and reports the end of the selection.
 */
package com.obtevio.cadrebible.widget;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

/**
 * ActionMode.Callback and setCustomView need API level 11, and the annotation tells lint this
 * class targets that level.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class SelectionActionModeCallback implements ActionMode.Callback {

    final BTWebView webView;

    SelectionActionModeCallback(BTWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Ids not listed match no case; the mode is still finished below.
        switch (item.getItemId()) {
            case R.id.paste_browser_start_selection_mode:
                this.webView.actionListener
                        .onWordsHighlighted(this.webView, this.webView.getSelectedWords());
                break;
            case R.id.paste_browser_share:
                this.webView.actionListener.onTextAction(this.webView, this.webView.getSelectedText());
                break;
            case R.id.paste_browser_notes:
                this.webView.actionListener.onWordsAction(this.webView, this.webView.getSelectedWords());
                break;
            case R.id.paste_browser_define:
                // Uses the same quote and backslash escaping as DefineButtonListener, because the
                // text sits inside a single-quoted JavaScript string.
                this.webView.loadUrl("javascript:window.location='internal://define?0&0&" + this.webView
                        .getSelectedText().replace("\\", "\\\\").replace("'", "\\'") + "'");
                break;
            case R.id.paste_browser_copy_text:
                ClipboardManager cm =
                        (ClipboardManager) this.webView.getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip2 = ClipData.newPlainText("cadrebible", this.webView.getSelectedText());
                cm.setPrimaryClip(clip2);
                break;
        }
        // Every handled or unmatched click closes the selection toolbar.
        this.webView.finishActionMode();
        // Returning true reports the click as consumed for every id.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        LayoutInflater inflater = (LayoutInflater) this.webView.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; setCustomView below makes it the action mode's content in place
        // of menu items.
        View layout = inflater.inflate(R.layout.pastreader_space_mode, null);
        ViewGroup buttons = (ViewGroup) layout.findViewById(R.id.ButtonList);
        mode.setCustomView(layout);
        // The theme name comes from the preferences and falls back to the app setting of the same
        // key.
        SharedPreferences preferences = Utils.getPreferences();
        String themeName = preferences.getString("MainSelectedTheme",
                Utils.getStringSetting("MainSelectedTheme"));
        // The theme definition lives under a key prefixed with Themes_, so a theme named Night is
        // read from Themes_Night.
        String themeKey = "Themes_" + themeName;
        String themeDefinition = preferences.getString(themeKey, Utils.getStringSetting(themeKey));
        Map<String, Object> theme = Utils.getSettings(themeDefinition);
        int backgroundColour = Utils.parseColour(theme, "BackgroundColour");
        float[] hsv = new float[3];
        Color.colorToHSV(backgroundColour, hsv);
        // The HSV value component (brightness, 0 to 1) decides between icon sets: a black
        // background has value 0 and gets the _dark icons, while white has value 1 and gets the
        // normal ones.
        boolean dark = hsv[2] < 0.5f;
        // The order of addView calls fixes the toolbar's button order, left to right.
        ImageButton buttonSlideSwitch = new ImageButton(this.webView.getContext());
        buttonSlideSwitch.setImageResource(dark ? R.drawable.slideswitch_dark : R.drawable
                .slideswitch);
        buttonSlideSwitch.setBackgroundResource(R.drawable.button_selector_background);
        // Each button listener keeps this callback so it can reach the web view through the
        // owner's webView field.
        buttonSlideSwitch.setOnClickListener(new FirstWordsButtonListener(this));
        buttons.addView(buttonSlideSwitch);
        ImageButton buttonHighlightSwitch = new ImageButton(this.webView.getContext());
        buttonHighlightSwitch.setImageResource(dark ? R.drawable.highlightswitch_dark : R.drawable
                .highlightswitch);
        buttonHighlightSwitch.setBackgroundResource(R.drawable.button_selector_background);
        buttonHighlightSwitch.setOnClickListener(new SecondWordsButtonListener(this));
        buttons.addView(buttonHighlightSwitch);
        ImageButton buttonDefine = new ImageButton(this.webView.getContext());
        buttonDefine.setImageResource(dark ? R.drawable.button_define_icon_dark : R.drawable
                .button_define_icon);
        buttonDefine.setBackgroundResource(R.drawable.button_selector_background);
        buttonDefine.setOnClickListener(new DefineButtonListener(this));
        buttons.addView(buttonDefine);
        ImageButton buttonShare = new ImageButton(this.webView.getContext());
        buttonShare.setImageResource(dark ? R.drawable.share_dark : R.drawable.share);
        buttonShare.setBackgroundResource(R.drawable.button_selector_background);
        buttonShare.setOnClickListener(new ShareTextButtonListener(this));
        buttons.addView(buttonShare);
        ImageButton buttonCopy = new ImageButton(this.webView.getContext());
        buttonCopy.setImageResource(dark ? R.drawable.copy_dark : R.drawable.copy);
        buttonCopy.setBackgroundResource(R.drawable.button_selector_background);
        buttonCopy.setOnClickListener(new CopyTextButtonListener(this));
        buttons.addView(buttonCopy);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        this.webView.clearFocus();
        // Only the mode the view is tracking triggers cleanup. Setting the field to null stops a
        // later destroy of the same mode from repeating the listener call.
        if (this.webView.actionMode != null && mode.equals(this.webView.actionMode)) {
            this.webView.actionMode.finish();
            this.webView.actionMode = null;
            this.webView.actionListener.onSelectionEnded(this.webView);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed, since the buttons live in
        // the custom view.
        return false;
    }
}
