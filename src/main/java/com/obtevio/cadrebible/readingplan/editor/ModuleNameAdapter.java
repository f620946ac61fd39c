/*
 * Supplies the names of reading orders to a spinner: the standard order always comes first,
 * followed by every chronology name the database reports. The list is filled once in the
 * constructor. Both the closed view and the dropdown rows show the same string for a given
 * position.
 */
package com.obtevio.cadrebible.readingplan.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.plan.chronology.ChronologyDatabase;
import com.obtevio.cadrebible.plan.chronology.StandardOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ModuleNameAdapter extends ArrayAdapter<String> {

	final ReadingPlanEditor dialog;
	/**
	 * Position 0 is always the standard order, so chronology names start at position 1.
	 */
	private final List<String> items;
	
	protected ModuleNameAdapter(ReadingPlanEditor dialog) {
		super(dialog.context, android.R.layout.simple_spinner_item);
		this.dialog = dialog;
        setDropDownViewResource(R.layout.spinner_text_item);
        items = new ArrayList<String>();
        items.add(new StandardOrder().getName());
        items.addAll(Arrays.asList(ChronologyDatabase.getInstance().getChronologyNames()));
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
	    TextView view;
	    // A recycled row is kept only if it is a TextView; otherwise the dropdown layout is
	    // inflated.
	    if (convertView != null && convertView instanceof TextView)
	    	view = (TextView)convertView;
	    else {
        	LayoutInflater mInflater = (LayoutInflater) dialog.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (TextView) mInflater.inflate(R.layout.spinner_text_item, null);
	    }
        view.setText(items.get(position));
        return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    TextView view;
	    // The closed spinner shows a plain TextView built in code, not an inflated layout.
	    if (convertView != null && convertView instanceof TextView)
	    	view = (TextView)convertView;
	    else {
            view = new TextView(dialog.context);
	    }
	    view.setText(items.get(position));
	    return view;
	}


}
