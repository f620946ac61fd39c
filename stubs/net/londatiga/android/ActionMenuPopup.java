/*
 * Stand-in for the net.londatiga QuickAction popup menu, written for this
 * project (the library is not served). The project only names the type (MainMenuListener); the
 * few members here are what building and showing the tools menu needs.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu shown under an anchor view: a column of items, each with a title, an optional icon
 * and an action id. Picking an item closes the menu and tells the listener its position and
 * action id.
 */
public class ActionMenuPopup {

	private final Context context;

	private final LinearLayout items;

	private final PopupWindow window;

	private ActionItemClickListener listener;

	public ActionMenuPopup(Context context) {
		this.context = context;
		this.items = new LinearLayout(context);
		this.items.setOrientation(LinearLayout.VERTICAL);
		this.items.setBackgroundColor(0xFF303030);
		this.window = new PopupWindow(this.items, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the menu close it.
		this.window.setBackgroundDrawable(new ColorDrawable(0));
		this.window.setOutsideTouchable(true);
	}

	/** Adds an item at the end of the menu; icon may be null. */
	public void addActionItem(final int actionId, String title, Drawable icon) {
		final int pos = this.items.getChildCount();
		int pad = (int) (12 * this.context.getResources().getDisplayMetrics().density);
		TextView item = new TextView(this.context);
		item.setText(title);
		item.setTextColor(0xFFFFFFFF);
		item.setPadding(pad, pad, pad, pad);
		item.setGravity(Gravity.CENTER_VERTICAL);
		if (icon != null) {
			item.setCompoundDrawablePadding(pad);
			item.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (ActionMenuPopup.this.listener != null) {
					ActionMenuPopup.this.listener.onActionItemClick(ActionMenuPopup.this, pos, actionId);
				}
			}
		});
		this.items.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setOnActionItemClickListener(ActionItemClickListener listener) {
		this.listener = listener;
	}

	/** Shows the menu just below the anchor. */
	public void show(View anchor) {
		this.window.showAsDropDown(anchor);
	}

	public void dismiss() {
		this.window.dismiss();
	}
}
