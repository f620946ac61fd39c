/*
 * Handles taps on BookListAdapter rows by reading the row tag. A Book or null tag goes to the
 * adapter's callback; any other tag queues catalogue updates and refreshes the list.
 */
package com.obtevio.cadrebible.catalogue;

import android.view.View;

class BookClickListener implements View.OnClickListener
{
	final BookListAdapter adapter;
	BookClickListener (BookListAdapter a)
	{
		adapter = a;
	}
	@Override
	public void onClick (View v)
	{
		if (adapter.callback != null)
		{
			Object tag = v.getTag ();
			if (tag == null || tag instanceof Book)
			{
				Book book = (Book) v.getTag ();
				adapter.callback.onBookSelected (book);
			}
			else
			{
				BookCatalogue.getInstance ().queueUpdates ();
				adapter.notifyDataSetChanged ();
			}
		}
	}
}
