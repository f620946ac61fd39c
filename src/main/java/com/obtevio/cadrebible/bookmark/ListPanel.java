/*
 * Provides the tag management panel: a list of all stored tags, plus an add button and a dismiss
 * button for the host's toolbar. The constructor reads theme colours once for the list text and
 * the row icon. The toolbar builders re-read the toolbar tint on each call. getMainView binds the
 * single TagRowAdapter to a freshly inflated list and calls reload, which refills the adapter from
 * the personal data store. The add, rename and delete callbacks call reload again after they
 * change the store.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.browser.BrowserListener;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

/**
 * Panel listing the stored tags, with buttons to add and edit them.
 */
public class ListPanel implements PanelProvider {

    /**
     * Used to build views and fetch resources. The add and delete dialogs also reach it through
     * this field.
     */
    final Context context;

    /**
     * May be null, in which case the dismiss button does nothing.
     */
    final BrowserListener callback;

    /**
     * Created once and reused by every getMainView call. reload clears and refills it in place.
     */
    private final TagRowAdapter adapter;

    /**
     * Set once from the theme at construction, so a later theme change is not reflected until a
     * new panel is built.
     */
    final int textColour;
    /**
     * Chosen once, based on how bright the theme background is.
     */
    final Drawable icon;

    /**
     * Constructor
     * @param context the context
     * @param callback the callback listener
     */
    public ListPanel(Context context, BrowserListener callback) {
        super();

        this.context = context;
        this.callback = callback;

        // The adapter is built before textColour and icon are assigned, so its constructor must
        // not read them.
        this.adapter = new TagRowAdapter(this);


        // Retrieve the current settings to determine some necessary colours for the display
        SharedPreferences prefs = Utils.getPreferences();
        // The theme name selects a second preference, Themes_<name>, whose string is parsed into a
        // key-value map. Each lookup falls back to the app default when the preference is unset.
        String currTheme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        Map<String, Object> theme = Utils.getSettings(prefs.getString("Themes_" + currTheme, Utils
                .getStringSetting("Themes_" + currTheme)));

        textColour = Utils.parseColour(theme, "TextColour");
        int bgColour = Utils.parseColour(theme, "BackgroundColour");
        float[] hsv = new float[3];

        // colorToHSV fills hsv with hue, saturation and value. Brightness hsv[2] runs from 0 to 1;
        // below 0.5 counts as dark and selects the first of the two icons.
        Color.colorToHSV(bgColour, hsv);

        // We need two separate icon, so as to reflect whether the background is
        // dark or light
        if (hsv[2] < 0.5) {
            icon = this.context.getResources().getDrawable(2130837610);
        } else {
            icon = this.context.getResources().getDrawable(2130837609);
        }

    }

    /**
     * Reloads the tag list from the data store.
     */
    final void reload() {
        // Clearing first stops tags from earlier loads being duplicated.
        adapter.clear();
        Tag[] tags = PersonalDataStore.getInstance().getAllTags();
        // The adapter ends up holding the tags in the order getAllTags returns them. An empty
        // array leaves it empty, so the list shows its empty-message view.
        for (Tag e : tags) {
            adapter.add(e);
        }
    }

    // Interface overrides

    @Override
    public View[] getPrimaryViews() {
        // The theme is read fresh on each call, so buttons built later follow the current theme.
        SharedPreferences prefs = Utils.getPreferences();
        String currTheme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        Map<String, Object> theme = Utils.getSettings(prefs.getString("Themes_" + currTheme, Utils
                .getStringSetting("Themes_" + currTheme)));

        int tint = Utils.parseColour(theme, "ToolbarTint");
        float[] hsv = new float[3];

        Color.colorToHSV(tint, hsv);

        ImageButton btn = new ImageButton(context);
        btn.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // Uses the same brightness rule as the constructor, but applied to the toolbar tint.
        if (hsv[2] < 0.5f) {
            btn.setImageResource(2130837517);
        } else {
            btn.setImageResource(2130837516);
        }
        btn.setBackgroundResource(2130837749);
        // Clicking opens the new-tag input dialog.
        btn.setOnClickListener(new AddClickListener(this));

        return new View[]{btn};
    }

    /**
     * Returns null rather than an empty array, so callers must handle null.
     */
    @Override
    public View[] getSecondaryViews() {
        // No secondary views
        return null;
    }

    @Override
    public View[] getTertiaryViews() {
        SharedPreferences prefs = Utils.getPreferences();
        String currTheme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        Map<String, Object> theme = Utils.getSettings(prefs.getString("Themes_" + currTheme, Utils
                .getStringSetting("Themes_" + currTheme)));

        int tint = Utils.parseColour(theme, "ToolbarTint");
        float[] hsv = new float[3];

        Color.colorToHSV(tint, hsv);

        ImageButton btn = new ImageButton(context);
        // Unlike the add button, this one also fills the available width.
        btn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (hsv[2] < 0.5f) {
            btn.setImageResource(2130837536);
        } else {
            btn.setImageResource(2130837535);
        }
        btn.setBackgroundResource(2130837749);
        // Clicking asks the browser listener to dismiss the panel.
        btn.setOnClickListener(new CallbackClickListener(this));

        return new View[]{btn};
    }

    @Override
    public View getMainView() {
        // Inflate the panel view and pass through the colours
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(2130903085, null);

        ListView listView = v.findViewById(R.id.notes);

        listView.setAdapter(adapter);

        // The layout's android.R.id.empty view gets the theme text colour and a fixed message.
        TextView emptyMessage = v.findViewById(android.R.id.empty);

        emptyMessage.setTextColor(textColour);
        emptyMessage.setText(2131165393);

        // Because it is registered as the empty view, the message shows whenever reload leaves no
        // tags.
        listView.setEmptyView(emptyMessage);

        // Update list
        reload();
        // Every call inflates a new view but binds the same adapter. The reload just before it
        // makes the data current.
        return v;
    }

}
