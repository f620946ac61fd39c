/*
 * Reacts to a row checkbox toggle by rebuilding parallelBooks from the panel's books array in
 * display order, adding or dropping the tagged book. It then saves the string, enables or dims the
 * panel's parallel button, and refreshes the list.
 */
package com.obtevio.cadrebible.b.parallel;

import android.content.SharedPreferences;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.util.Utils;

class ParallelCheckListener implements CompoundButton.OnCheckedChangeListener {
	
	final BookListAdapter adapter;

	ParallelCheckListener(BookListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Book book = (Book) buttonView.getTag();

		// A null tag marks a recycled row being reset by BookListAdapter, which is ignored.
		if (book != null) {

			String books = "";

			// With books A, B, C and parallelBooks "A,", checking C gives "A,C,". Unchecking A
			// afterwards gives "C,".
			if (isChecked && !adapter.panel.isParallel(book.getId())) {
				for (Book current : adapter.panel.books) {
					if (adapter.panel.isParallel(current.getId())) {
						books += current.getId() + ",";
					} else if (current.getId().equals(book.getId())) {
						books += current.getId() + ",";
					}
				}

				adapter.panel.parallelBooks = books;
			} else if (!isChecked && adapter.panel.isParallel(book.getId())) {
				for (Book current : adapter.panel.books) {
					if (adapter.panel.isParallel(current.getId()) && !current.getId().equals(book.getId())) {
						books += current.getId() + ",";
					}
				}

				adapter.panel.parallelBooks = books;
			}

			// The string is saved even when neither branch ran, which leaves it unchanged.
			SharedPreferences sp = Utils.getPreferences();
			SharedPreferences.Editor editor = sp.edit();

			editor.putString("ParallelBooks", adapter.panel.parallelBooks);
			editor.commit();

			// A string with no ids, such as "" or ",,", dims the button to half alpha and disables
			// it.
			if (adapter.panel.parallelBooks == null
					|| "".equals(adapter.panel.parallelBooks.replaceAll("[,]", "").trim())) {
				adapter.panel.parallelButton.setAlpha(127);
				adapter.panel.parallelButton.setEnabled(false);
			} else {
				adapter.panel.parallelButton.setAlpha(255);
				adapter.panel.parallelButton.setEnabled(true);
			}

			((BaseAdapter) adapter.panel.listView.getAdapter()).notifyDataSetChanged();
		}
	}	
	

}
