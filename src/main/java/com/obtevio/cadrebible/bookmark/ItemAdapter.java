/*
 * Binds the toolbar panel's SelectableItem list to rows that each hold a label and a checkbox. The
 * row count is read from the panel's items field on each call, so replacing that list takes effect
 * on the next redraw. New rows get the theme text colour and their click and check listeners once.
 * Recycled rows keep those and only get new text, tags and check state.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ItemAdapter extends ArrayAdapter<SelectableItem> {

	final ToolbarPanel owner;

	protected ItemAdapter(final ToolbarPanel owner) {
		// getView inflates its own row layout, and getCount is overridden because rows come from
		// the panel's items, not the adapter's own storage.
		super(owner.context, android.R.layout.simple_list_item_1);
		this.owner = owner;
	}

	@Override
	public int getCount() {
		return this.owner.items.size();
	}

	@Override
	public View getView(final int n, View view, final ViewGroup viewGroup) {
		final LinearLayout view2;
		TextView textView;
		CheckBox checkBox;
		// Only a LinearLayout is reused, since inflated rows are LinearLayouts; any other view
		// gets a fresh row.
		if (view != null && view instanceof LinearLayout) {
			view2 = (LinearLayout) view;
			textView = (TextView) view2.findViewById(2131558513);
			checkBox = (CheckBox) view2.findViewById(2131558514);
		} else {
			view2 = (LinearLayout) ((LayoutInflater) this.owner.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(2130903054, null);
			textView = (TextView) view2.findViewById(2131558513);
			textView.setTextColor(this.owner.textColour);
			textView.setOnClickListener(new ItemClickListener(this));
			checkBox = (CheckBox) view2.findViewById(2131558514);
			checkBox.setOnCheckedChangeListener(new ItemCheckListener(this));
		}
		// Text and tags are set on every call because a recycled row may have shown another item.
		// ItemClickListener and ItemCheckListener find the row's SelectableItem through these
		// tags.
		textView.setText(this.owner.items.get(n).toString());
		textView.setTag(this.owner.items.get(n));
		// The tag is set before setChecked, so the check listener writes to this row's item and not
		// to the item that a recycled row showed before.
		checkBox.setTag(this.owner.items.get(n));
		checkBox.setChecked(this.owner.items.get(n).isChecked());
		view = view2;
		return view;
	}
}
