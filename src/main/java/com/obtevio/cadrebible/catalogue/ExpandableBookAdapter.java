/*
 * Feeds an ExpandableListView with catalogue sections as groups and their title-sorted books as
 * children. Every call reads live from the BookCatalogue singleton. The constructor seeds the
 * catalogue from a bundled asset when the Bible section is empty, and takes text colour and
 * background brightness from the current theme. Row clicks go through ChildClickListener to the
 * BookListener given at construction. The Reading Plan section gets one extra leading row that
 * shows a no-source placeholder instead of a book.
 */
package com.obtevio.cadrebible.catalogue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.RequestCallback;
import com.obtevio.cadrebible.util.Utils;

import java.util.Map;

/**
 * Book adapter for ExpandableListView, grouping the books by catalogue section.
 */

public class ExpandableBookAdapter implements ExpandableListAdapter {

	/**
	 * Theme text colour, applied only when a group or child view is first built.
	 */
	private final int textColour;
	/**
	 * HSV of the theme background; a value component hsv[2] below 0.5 counts as dark and selects
	 * the light icon variants.
	 */
	private final float[] hsv;
	/**
	 * Passed to the catalogue so each section's books come back ordered by title.
	 */
	private final TitleComparator comparator;
	/**
	 * Receives row clicks; may be null, which ChildClickListener checks before calling it.
	 */
	final BookListener listener;

	@SuppressWarnings("unchecked")
	protected ExpandableBookAdapter(BookListener listener) {

		// If the local catalogue is empty, automatically load the default list
		Book[] localBooks = BookCatalogue.getInstance().getBooksFor("Bible");
		if (localBooks.length == 0) {
			// Copies the bundled catalogue XML to storage with no callback, so no completion is
			// reported to this constructor.
			Utils.copyAssetToStorage("CadreBibleCatalogue.xml",(RequestCallback)null);
		}

		SharedPreferences prefs = Utils.getPreferences();
		// The theme name falls back to the app default, and its settings string is then looked up
		// under a key built from it, e.g. theme Dark reads Themes_Dark.
		String theme = prefs.getString("MainSelectedTheme",Utils.getStringSetting("MainSelectedTheme"));
		String themeSettings = prefs.getString("Themes_" + theme,Utils.getStringSetting("Themes_" + theme));
		Map<String,Object> themeParams = Utils.getSettings(themeSettings);

		textColour = Utils.parseColour(themeParams, "TextColour");
		int backColour = Utils.parseColour(themeParams, "BackgroundColour");
		hsv = new float[3];
		// Converting to HSV lets getChildView test brightness through the value component alone.
		Color.colorToHSV(backColour,hsv);

		this.listener = listener;
		comparator = new TitleComparator(this);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Object getChild(int section, int row) {
		// A section index past the catalogue's sections falls back to the Bible section.
		String sectionTitle = section < BookCatalogue.getInstance().getSections().length ? BookCatalogue.getInstance().getSections()[section] : "Bible";
		Book[] books = BookCatalogue.getInstance().getBooksFor(sectionTitle, comparator);
		// A row index past the end yields the section's first book.
		return row < books.length ? books[row] : books[0];
    }

	@Override
	public long getChildId(int section, int row) {
		// Every child reports the same id 0.
		return 0;
	}

	@Override
	public View getChildView(int section, int row, boolean arg2, View convertView, ViewGroup parent) {

		Book song = null;
		// In Reading Plan, row 0 is the placeholder and row n shows book n-1, which matches the
		// extra count in getChildrenCount; e.g. row 3 shows book 2.
		if ("Reading Plan".equals((String)getGroup(section))) {
			if (row > 0)
				song = (Book)getChild(section, row - 1);
		}
		else
			song = (Book)getChild(section, row);
		TextView labelView;
		TextView textView;

		// Reuse the TextView if possible
		if (convertView != null && convertView instanceof LinearLayout) {
			labelView = (TextView)convertView.findViewById(R.id.book_title);
			// A recycled row may still show the update or installed icon of its previous book, so
			// the icon is cleared before rebinding.
			labelView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			textView = (TextView)convertView.findViewById(R.id.book_description);
		}
		else {
			// Inflate if required
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.book_item_detail,null);
			labelView = (TextView)convertView.findViewById(R.id.book_title);
			textView = (TextView)convertView.findViewById(R.id.book_description);
			labelView.setTextColor(textColour);
			textView.setTextColor(textColour);
			// The click listener is attached only at inflation; recycled rows keep theirs, and it
			// reads the book from the tag set below.
			convertView.setOnClickListener(new ChildClickListener(this));
		}

		// A null book, as on the Reading Plan placeholder row, shows the no-source help and clears
		// the tag, so a click forwards null.
		if (song == null) {
			labelView.setText(R.string.no_source);
			labelView.setCompoundDrawables(null,null,null,null);
			textView.setText(R.string.no_source_help);
			convertView.setTag(null);
		}
		else {
			// The short title goes in the label and the full title below it. For the right-hand
			// icon, an available update takes precedence over the installed mark, and dark
			// backgrounds use the light variants.
			labelView.setText(song.getShortTitle());

			// Mark books that have an update or are already installed
			if (BookCatalogue.getInstance().hasUpdate(song.getId()))
				labelView.setCompoundDrawablesWithIntrinsicBounds(0,0,hsv[2]<0.5f?R.drawable.reload_light:R.drawable.reload,0);
			else if (BookCatalogue.getInstance().isInstalled(song.getId()))
				labelView.setCompoundDrawablesWithIntrinsicBounds(0,0,hsv[2]<0.5f?R.drawable.checked_light:R.drawable.checked,0);
			else
				song.isRemote();
			textView.setText(song.getTitle());
			// The tag carries the book to ChildClickListener.
			convertView.setTag(song);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int section) {
		// Unavailable sections report zero children. Reading Plan adds one row for its
		// placeholder, e.g. 4 books give 5 rows.
		String sectionTitle = BookCatalogue.getInstance().getSections()[section];
		return BookCatalogue.getInstance().isAvailable(sectionTitle)
				? (
					"Reading Plan".equals(sectionTitle)
							? BookCatalogue.getInstance().getBooksFor(sectionTitle).length + 1
							: BookCatalogue.getInstance().getBooksFor(sectionTitle).length
				)
				: 0;
	}

	@Override
	public long getCombinedChildId(long arg0, long arg1) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long id) {
		return 0;
	}

	@Override
    public Object getGroup(int section) {
		// Groups are the catalogue's section titles, in the catalogue's order.
		return BookCatalogue.getInstance().getSections()[section];
	}

	@Override
	public int getGroupCount() {
		// Returns 0 when either the catalogue or its section array is missing.
		return BookCatalogue.getInstance() != null && BookCatalogue.getInstance().getSections() != null ? BookCatalogue.getInstance().getSections().length : 0;
	}

	@Override
    public long getGroupId(int arg0) {
		// A group's id is its position.
		return arg0;
	}

	@Override
    public View getGroupView(int section, boolean arg1, View convertView, ViewGroup parent) {
		
		// Reuse the TextView if possible
		TextView textView;
		if (convertView != null && convertView instanceof TextView)
			textView = (TextView)convertView;
		else {
			// Or create one if needed
			textView = new TextView(parent.getContext());
			textView.setTextColor(textColour);
			textView.setTextSize(22);
			textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.MATCH_PARENT));
			// The 50dp left padding is converted to pixels; the other paddings are raw pixel
			// values.
			textView.setPadding(Utils.dpToPx(50),10,5,10);
			textView.setGravity(Gravity.CENTER_VERTICAL);
		}

		String group = (String)getGroup(section);
		// Unavailable sections are still listed, with a Coming soon suffix and no children.
		if (BookCatalogue.getInstance().isAvailable(group))
			textView.setText(group);
		else
			textView.setText(group + " (Coming soon)");
		return textView;
	}

	@Override
    public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	@Override
    public boolean isEmpty() {
		// Empty only when the catalogue singleton is missing, not when it holds no books.
		return BookCatalogue.getInstance() == null;
	}

	@Override
    public void onGroupCollapsed(int arg0) {
	}

	@Override
	public void onGroupExpanded(int arg0) {
	}

	/**
	 * Observers are not kept, so this adapter sends no change notifications; LibraryView refreshes
	 * the store list by replacing the adapter.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver arg0) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver arg0) {
	}
}
