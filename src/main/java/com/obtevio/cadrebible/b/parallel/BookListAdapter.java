/*
 * Builds the rows of the parallel book list from the panel's books array. Each row has a short and
 * a long title, a checkbox tagged with its Book, and an arrow shown for books in parallel.
 * Recycled rows are reset first, while new rows are inflated and get a ParallelCheckListener once.
 * The panel's selected book gets an unchecked, disabled box and a bold label, in mode 1 only when
 * SplitShowWindow is on.
 */
package com.obtevio.cadrebible.b.parallel;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.util.Utils;

class BookListAdapter extends ArrayAdapter<Book> {
	
	final ParallelPanel panel;
	
	protected BookListAdapter(ParallelPanel panel) {
		super(panel.context,
				R.layout.com_obtevio_cadrebible_b_parallel_parallel_item);

		this.panel = panel;
	}

	@Override
	public int getCount() {
		// Rows follow the panel's array. The ArrayAdapter's own list is never filled here.
		return panel.books.length;
	}

	@Override
	public View getView(int position, View view, ViewGroup container) {
		LinearLayout v = null;

		TextView shortTitle = null;
		TextView longTitle = null;

		CheckBox check = null;

		ImageView arrow = null;

		if (view != null && view instanceof LinearLayout) {
			v = (LinearLayout) view;

			shortTitle = (TextView) v
					.findViewById(R.id.com_obtevio_cadrebible_b_parallel_parallel_item_shortTitle);
			longTitle = (TextView) v
					.findViewById(R.id.com_obtevio_cadrebible_b_parallel_parallel_item_title);

			check = (CheckBox) v
					.findViewById(R.id.com_obtevio_cadrebible_b_parallel_parallel_item_check);

			// The tag is cleared before unchecking so that the listener sees a null Book and
			// ignores the reset instead of rewriting the preference.
			check.setTag(null);
			check.setChecked(false);

			arrow = (ImageView) v
					.findViewById(R.id.com_obtevio_cadrebible_b_parallel_parallel_item_arrow);
			arrow.setVisibility(View.INVISIBLE);
		} else {
			LayoutInflater inflater =
					(LayoutInflater) panel.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = (LinearLayout) inflater.inflate(
					R.layout.com_obtevio_cadrebible_b_parallel_parallel_item,
					null);

			shortTitle = (TextView) v
					.findViewById(R.id.com_obtevio_cadrebible_b_parallel_parallel_item_shortTitle);
			shortTitle.setTextColor(panel.textColour);
			longTitle = (TextView) v
					.findViewById(R.id.com_obtevio_cadrebible_b_parallel_parallel_item_title);
			longTitle.setTextColor(panel.textColour);

			check = (CheckBox) v
					.findViewById(R.id.com_obtevio_cadrebible_b_parallel_parallel_item_check);

			check.setCompoundDrawablePadding(Utils.dpToPx(35));
			// The listener is attached only when a row is inflated, and recycled rows keep it.
			check.setOnCheckedChangeListener(new ParallelCheckListener(this));

			arrow = (ImageView) v
					.findViewById(R.id.com_obtevio_cadrebible_b_parallel_parallel_item_arrow);
			arrow.setVisibility(View.INVISIBLE);
		}

		shortTitle.setText(panel.books[position].getShortTitle());
		longTitle.setText(panel.books[position].getTitle());
		// The tag is set before the checks below so that any checked change reaches
		// ParallelCheckListener with this row's Book.
		check.setTag(panel.books[position]);

		if (panel.isParallel(panel.books[position].getId())) {
			arrow.setVisibility(View.VISIBLE);
			check.setChecked(true);
		}
		
		// In mode 2 the selected book is always marked. In mode 1 it is marked only when the
		// SplitShowWindow preference is true.
		if (panel.books[position].getId().equals(panel.selectedBook)
				&& (panel.mode != 1 || Utils.getPreferences().getBoolean("SplitShowWindow",
						Utils.getBooleanSetting("SplitShowWindow")))) {
			
			// The tag is already set, so if this changes the box, the listener runs. If the
			// selected book was in parallel, the listener removes it from parallelBooks.
			check.setChecked(false);
			check.setEnabled(false);

			if (panel.mode == 1) {
				longTitle.setText(R.string.module_current);
			} else {
				longTitle.setText(R.string.module_link);
			}
			longTitle.setTypeface(null, Typeface.BOLD);
		} else {
			// The typeface is reset because a recycled row may still be bold from an earlier
			// selected book.
			check.setEnabled(true);
			longTitle.setTypeface(null, Typeface.NORMAL);
		}

		return v;
	}

}
