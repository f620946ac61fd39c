/*
 * Adapter for Tag rows in a ListPanel. Each row shows a tag name that reports a selection when
 * tapped, and a button that opens the tag edit dialog. Rows are recycled, and the click listeners
 * find their Tag through the view tag rather than the row position. The panel supplies the
 * context, text colour, button icon and selection callback.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevio.cadrebible.R;

class TagRowAdapter extends ArrayAdapter<Tag> {

    /**
     * Read by both row listeners to reach the context and the callback.
     */
    final ListPanel panel;

    public TagRowAdapter(ListPanel panel) {
        super(panel.context, android.R.layout.simple_list_item_1);
        this.panel = panel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout item;
        TextView tv;
        ImageButton btn;

        // A recycled row keeps its listeners, colour and icon from when it was first inflated, so
        // only text and tags are reset below.
        if (convertView != null && convertView instanceof LinearLayout) {
            // A null convertView, or one that is not a LinearLayout, gets a freshly inflated row
            // instead.
            item = (LinearLayout) convertView;
            tv = item.findViewById(R.id.noteName);
            btn = item.findViewById(R.id.delNote);
        } else {
            LayoutInflater vi = (LayoutInflater) panel.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = (LinearLayout) vi.inflate(2130903099, null);

            // Register an OnClickListener
            tv = item.findViewById(R.id.noteName);
            tv.setTextColor(panel.textColour);
            // Listeners read the Tag from the view's tag, so one listener serves every row
            // position.
            tv.setOnClickListener(new TagSelectClickListener(this));

            btn = item.findViewById(R.id.delNote);
            btn.setImageDrawable(panel.icon);
            btn.setOnClickListener(new EditTagClickListener(this));
        }

        // The item at position must not be null, or getName throws here.
        tv.setText(getItem(position).getName());
        // The tag must be reset on every bind; a recycled row would otherwise act on the tag it
        // showed before.
        tv.setTag(getItem(position));

        // The button gets the same Tag, so EditTagClickListener edits the row that was tapped.
        btn.setTag(getItem(position));
        return item;
    }

}
