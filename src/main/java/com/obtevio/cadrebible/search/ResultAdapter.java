/*
 * Backs the search result list with searchView.results, which is read on every call rather than
 * copied, so the adapter always shows the array currently held there. The text colour is resolved
 * once, in the constructor, from the selected theme's settings. getView reuses a TextView when one
 * is offered, fills it, tags it with its item and attaches a new ResultClickListener carrying that
 * colour.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

/**
 * Lists the current page of search results. Each row is a TextView tagged with its result: a
 * passage shows its reference in bold followed by its verse text, a margin note its name. Results
 * already opened are shown dimmed, as ResultClickListener marks them.
 */
class ResultAdapter extends BaseAdapter {

    final SearchView searchView;
    private final int textColour;

    ResultAdapter(final SearchView searchView) {
        this.searchView = searchView;
        final SharedPreferences prefs = Utils.getPreferences();
        // The theme name comes from preferences, falling back to Utils.getStringSetting for the
        // same key. The theme's own entry uses the same fallback, and Utils.getSettings turns that
        // string into a map.
        final String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        final Map<String, Object> skin = Utils.getSettings(prefs.getString("Themes_" + theme,
                Utils.getStringSetting("Themes_" + theme)));
        this.textColour = Utils.parseColour(skin, "TextColour");
    }

    @Override
    public int getCount() {
        // A null results array counts as empty, so the list shows no rows before any search.
        return searchView.results == null ? 0 : searchView.results.length;
    }

    @Override
    public Object getItem(final int position) {
        // Only reached for positions below getCount, so results is non-null here.
        return searchView.results[position];
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled view that is not a TextView is ignored and a new row made.
        final TextView row = convertView instanceof TextView ? (TextView) convertView
                : new TextView(searchView.context);
        final Object item = getItem(position);
        final int padding = Utils.dpToPx(8);
        row.setPadding(padding, padding, padding, padding);
        if (item instanceof Passage) {
            final Passage passage = (Passage) item;
            final BaseBook book = BookFactory.getInstance().getBookOfType(passage.getBookId(), passage.getType());
            // When the book of the passage cannot be found, the row shows only the bold reference.
            String text = book == null ? null
                    : book.formatPassageFull(passage, "Main", 0, 0, false, false, null, false, false, null);
            // The reference is escaped before it goes into the HTML string, while the formatted
            // verse text is appended as it is.
            row.setText(Html.fromHtml("<b>" + Html.escapeHtml(passage.toString()) + "</b> "
                    + (text == null ? "" : text)));
        } else {
            row.setText(((MarginNote) item).getName());
        }
        row.setTag(item);
        // Items in the object cache are drawn dimmed. For an opaque colour such as 0xFF202020 the
        // subtraction gives 0x80202020, about half opacity.
        row.setTextColor(Utils.getObjectCache().contains(item) ? textColour - 0x7F000000 : textColour);
        // A new listener is made on every bind, even for a recycled row.
        row.setOnClickListener(new ResultClickListener(searchView, textColour));
        return row;
    }
}
