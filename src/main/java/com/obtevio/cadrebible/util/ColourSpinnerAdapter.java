/*
 * Spinner adapter that offers an All entry, a None entry and one entry per colour in the
 * linkColours array, labelled from linkColourNames. Positions map to values through getValueAt, so
 * getItem returns ALL_VALUE, NONE_VALUE or a colour, and getView draws each row as a dot icon plus
 * text. The list is fixed, so observer registration does nothing and the adapter never reports
 * itself empty.
 */
package com.obtevio.cadrebible.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtevio.cadrebible.R;

public class ColourSpinnerAdapter extends ArrayAdapter {

    public static int ALL_VALUE = -1;
    public static int NONE_VALUE = -2;

    /**
     * Field initialisers run after the super constructor, so getContext() already holds the
     * context here; names is indexed in step with colours.
     */
    private final int[] colours = getContext().getResources().getIntArray(R.array.linkColours);
    private final String[] names = getContext().getResources().getStringArray(R.array.linkColourNames);

    public ColourSpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
    }

    /**
     * Positions 0 and 1 are the fixed entries and the rest are shifted by two, e.g. position 3
     * returns colours[1].
     */
    public Integer getValueAt(int position) {
        if (position == 0) {
            return ALL_VALUE;
        } else if (position == 1) {
            return NONE_VALUE;
        } else {
            return colours[position - 2];
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public int getCount() {
        // Two fixed entries come before the colour list.
        return colours.length + 2;
    }

    @Override
    public Object getItem(int position) {
        return getValueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on every call; convertView is not reused.
        TextView view = new TextView(getContext());
        view.setPadding(10, 8, 10, 8);
        view.setCompoundDrawablePadding(10);
        view.setTextSize(22f);
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(0xFF444444);
        
        if (position == 0) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.greydot).mutate();
            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            view.setText(R.string.all);
        } else if (position == 1) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.bluedot).mutate();
            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            view.setText(R.string.none);
        } else {
            // The white dot is mutated so its multiply filter tints only this copy; adding
            // 0xff000000 makes an 0xRRGGBB colour opaque, e.g. 0x808080 becomes 0xFF808080.
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.whitedot).mutate();
            drawable.setColorFilter(colours[position - 2] + 0xff000000, PorterDuff.Mode.MULTIPLY);

            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            view.setText(names[position - 2]);
        }
        return view;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
