/*
 * Supplies a list view with the installed books of every catalogue section, merged and sorted by
 * title. An "add book" row comes first. When the catalogue has update names and updates are not
 * yet checked, an update row comes second. Theme text colour and background brightness are read
 * once in the constructor and style every row. Each row's tag is null, the catalogue or a Book,
 * and BookClickListener uses it to decide what a tap does.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class BookListAdapter extends BaseAdapter
{
	private final ArrayList<Book> books = new ArrayList<> ();
	private final BookComparator comparator;
	private final String[] names;
	private final int fg;
	/**
	 * Only the value component [2] is read: below 0.5 counts as a dark background and selects the
	 * white icon variants.
	 */
	private final float[] hsv;
	final BookListener callback;
	
	public BookListAdapter (BookListener cb)
	{
		SharedPreferences preferences = Utils.getPreferences ();
		String themeName = preferences.getString ("MainSelectedTheme", Utils.getStringSetting ("MainSelectedTheme"));
		Map<String, Object> settings = Utils.getSettings (preferences.getString ("Themes_" + themeName, Utils.getStringSetting ("Themes_" + themeName)));
		fg = Utils.parseColour (settings, "TextColour");
		int bg = Utils.parseColour (settings, "BackgroundColour");
		hsv = new float [3];
		Color.colorToHSV (bg, hsv);
		callback = cb;
		
		comparator = new BookComparator (this);
		// Captured once, so whether the update row can appear is fixed for this adapter's
		// lifetime; only isUpdatesChecked can still hide it.
		names = BookCatalogue.getInstance ().getUpdateNames ();
		reloadBooks ();
	}
	
	/**
	 * Rebuilds from scratch. Each section's books are fetched with the comparator, and then the
	 * merged list is sorted again so books from different sections interleave by title. The view
	 * sees the change only after notifyDataSetChanged.
	 */
	public void reloadBooks ()
	{
		books.clear ();
		BookCatalogue catalogue = BookCatalogue.getInstance ();
		String[] sections = catalogue.getSections ();
		// With no sections the list stays empty and only the header rows are shown.
		if (sections != null)
		{
			for (String section : sections)
			{
				Book[] bookArray = catalogue.getInstalledBooks (section, true, comparator);
				books.addAll(Arrays.asList(bookArray));
			}
		}
		Collections.sort (books, comparator);
	}

	@Override
	public int getCount() 
	{
		// With 3 books and 2 unchecked update names this gives 5 rows (add, update, 3 books); once
		// updates are checked it gives 4.
		return names.length > 0 && !BookCatalogue.getInstance ().isUpdatesChecked() ? books.size () + 2 : books.size () + 1;
	}

	@Override
	public Object getItem(int position) 
	{
		return books.get (position);
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		TextView text1;
		TextView text2;
		// A recycled row keeps the colours and click listener set when it was inflated. Its icons
		// are cleared because the previous row may have carried the add, refresh or update icon.
		if (convertView != null && convertView instanceof LinearLayout)
		{
			text1 = (TextView) convertView.findViewById (R.id.text1);
			text1.setCompoundDrawablesWithIntrinsicBounds (0, 0, 0, 0);
			text2 = (TextView) convertView.findViewById (R.id.text2);
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) parent.getContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			convertView =  inflater.inflate (R.layout.book_catalogue_list_item, null);
			text1 = (TextView) convertView.findViewById (R.id.text1);
			text2 = (TextView) convertView.findViewById (R.id.text2);
			text1.setTextColor (fg);
			text1.setCompoundDrawablePadding (Utils.dpToPx (10));
			text2.setTextColor (fg);
			convertView.setOnClickListener (new BookClickListener (this));
		}
		
		if (position == 0)
		{
			// mutate gives this row its own drawable state, so the half alpha (127) does not
			// change other users of the same resource.
			Drawable add = parent.getContext ().getResources ().getDrawable (hsv [2] < 0.5f ? R.drawable.ic_action_new_white : R.drawable.ic_action_new_inverted).mutate ();
			add.setAlpha (127);
			text1.setText (R.string.add_book);
			text1.setCompoundDrawablesWithIntrinsicBounds (add, null, null, null);
			text2.setText (R.string.add_book_description);
			// A null tag makes BookClickListener pass a null book to the callback; that is how the
			// add row is reported.
			convertView.setTag (null);
		}
		else if (position == 1 && names.length > 0 && !BookCatalogue.getInstance ().isUpdatesChecked())
		{
			Drawable add = parent.getContext ().getResources ().getDrawable (hsv [2] < 0.5f ? R.drawable.ic_action_refresh_white : R.drawable.ic_action_refresh_inverted).mutate ();
			add.setAlpha (127);
			text1.setText (R.string.update_book_updates);
			text1.setCompoundDrawablesWithIntrinsicBounds (add, null, null, null);
			// Joins the names with ", " and cuts the last separator: ["A","B"] becomes "A, B". The
			// branch condition guarantees at least one name, so the length never goes negative.
			StringBuilder sb = new StringBuilder ();
			for (String name : names)
			{
				sb.append (name).append (", ");
			}
			sb.setLength (sb.length () - 2);
			text2.setText (sb.toString ());
			// A non-Book tag makes a tap queue the catalogue updates instead of selecting a book.
			convertView.setTag (BookCatalogue.getInstance ());
		}
		else
		{
			// Skips the header rows: with the update row shown, position 3 maps to books[1];
			// without it, to books[2].
			int index = names.length > 0 && !BookCatalogue.getInstance ().isUpdatesChecked() ? position - 2 : position - 1;
			Book book = books.get (index);
			text1.setText (book.getShortTitle ());
			// Books with a pending update get a refresh icon on the right, and recycled rows clear
			// it above.
			if (BookCatalogue.getInstance ().hasUpdate (book.getId ())) text1.setCompoundDrawablesWithIntrinsicBounds (0, 0, hsv [2] < 0.5f ? R.drawable.ic_action_refresh_white : R.drawable.ic_action_refresh_inverted, 0);
			text2.setText (book.getTitle ());
			convertView.setTag (book);
		}
		
		return convertView;
	}
}
