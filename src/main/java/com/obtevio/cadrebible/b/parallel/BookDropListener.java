/*
 * Handles a drop in the parallel book list. It shifts the panel's book array to move the dragged
 * entry, refreshes the list, and rebuilds the saved ParallelBooks string in the new display order.
 */
package com.obtevio.cadrebible.b.parallel;

import android.content.SharedPreferences;
import android.widget.BaseAdapter;

import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.util.Utils;
import com.obtevio.cadrebible.widget.DropListener;

class BookDropListener implements DropListener {
	
	final ParallelPanel panel;

	BookDropListener(ParallelPanel panel) {
		this.panel = panel;
	}

	/**
	 * Moves the dropped book to its new position and stores the new order of
	 * the parallel books.
	 */
	@Override
	public void moveBook(int from, int to) {
		int sign = from < to ? 1 : -1;

		Book master = panel.books[from];
		// With from = 1 and to = 3, books[1] takes books[2] and books[2] takes books[3]. The moved
		// book then lands in books[3].
		for (int idx = from; idx != to; idx += sign) {
			panel.books[idx] = panel.books[idx + sign];
		}

		panel.books[to] = master;

		((BaseAdapter) panel.listView.getAdapter()).notifyDataSetChanged();

		String books = "";

		for (int i = 0; i < panel.books.length; i++) {
			// Only ids already present in the current string are kept, so the rebuilt string
			// follows the new array order and leaves out unchecked books.
			if (panel.parallelBooks.indexOf(panel.books[i].getId()) >= 0) {
				books += panel.books[i].getId() + ",";
			}
		}

		panel.parallelBooks = books;

		SharedPreferences sp = Utils.getPreferences();
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("ParallelBooks", panel.parallelBooks);
		editor.commit();
	}
	
}
