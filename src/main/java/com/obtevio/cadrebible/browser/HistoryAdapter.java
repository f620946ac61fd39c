/*
 * Builds the expandable-list model of reading history for HistoryPanel, all inside the
 * constructor, which LoadHistoryThread runs off the main thread. It parses the stored history for
 * the panel's view mode and groups the items by book id or by calendar day in a TreeMap ordered by
 * DateComparator. Each group is then sorted with ReferenceDateComparator. The view methods index
 * the map by position. Ids, getGroup and getChild return placeholders and observers are ignored,
 * so showing changes means building a new adapter, as reloadHistory does.
 */
package com.obtevio.cadrebible.browser;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class HistoryAdapter implements ExpandableListAdapter {
	/**
	 * The key type depends on groupByTitle at construction time: a book-id String or a Date for
	 * the start of a day.
	 */
	private final TreeMap<Object, ArrayList<ReferenceHistoryItem>> entriesByGroup;
	/**
	 * This Calendar is reused for every item to truncate its time.
	 */
	private final Calendar calendar;
	final HistoryPanel owner;
	private final SimpleDateFormat dateFormat;
	private final int textColour;
	private final int textSize;

	protected HistoryAdapter(HistoryPanel owner) {
		this.owner = owner;
		calendar = GregorianCalendar.getInstance();
		DateComparator comparator = new DateComparator(owner);
		entriesByGroup = new TreeMap<Object, ArrayList<ReferenceHistoryItem>>(comparator);
		SharedPreferences preferences = Utils.getPreferences();
		String prefName = null;
		if (owner.viewMode == 1) {
			prefName = "MainHistory";
		} else {
			prefName = "SplitHistory";
		}
		// When the preference is absent, for example after it has been cleared, the default from
		// Utils.getStringSetting is parsed instead.
		List<ReferenceHistoryItem> history = Utils.parseHistory(preferences.getString(prefName,
				Utils.getStringSetting(prefName)));
		for (ReferenceHistoryItem item : history) {
			// Null entries from parsing are skipped.
			if (null != item) {
				ArrayList<ReferenceHistoryItem> referencesByDate = null;
				if (owner.groupByTitle) {
					referencesByDate = entriesByGroup.get(item.getItem().getBookId());
					if (null == referencesByDate) {
						referencesByDate = new ArrayList<ReferenceHistoryItem>();
						entriesByGroup.put(item.getItem().getBookId(), referencesByDate);
					}
				} else {
					// HOUR is the 12-hour field, so a PM time truncates to noon instead of
					// midnight. DateComparator compares only year and day-of-year, so morning and
					// afternoon items still share one group.
					calendar.setTime(item.getDate());
					calendar.set(Calendar.HOUR, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					// Because the lookup goes through DateComparator, any time on the same day
					// finds the existing list.
					referencesByDate = entriesByGroup.get(calendar.getTime());
					if (null == referencesByDate) {
						referencesByDate = new ArrayList<ReferenceHistoryItem>();
					}
					// For an equal key, TreeMap keeps the first key and only replaces the value,
					// here with the same list.
					entriesByGroup.put(calendar.getTime(), referencesByDate);
				}
				referencesByDate.add(item);
			}
		}
		// Sort the entries within each group
		ReferenceDateComparator dateComparator = new ReferenceDateComparator(owner);
		// Within each group, items are ordered by ReferenceDateComparator, whichever grouping mode
		// built the map.
		for (Object key : entriesByGroup.keySet()) {
			ArrayList<ReferenceHistoryItem> bookmarks = entriesByGroup.get(key);
			Collections.sort(bookmarks, dateComparator);
		}
		String theme = preferences.getString("MainSelectedTheme",
				Utils.getStringSetting("MainSelectedTheme"));
		Map<String, Object> definition = Utils.getSettings(preferences.getString("Themes_" + theme,
				Utils.getStringSetting("Themes_" + theme)));
		textColour = Utils.parseColour(definition, "TextColour");
		// Text size is 22 in TextView.setTextSize's default unit, scaled pixels.
		textSize = 22;
		// Group labels for dates use year, abbreviated month and day, with US month names.
		dateFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.US);
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null; ItemClickListener receives the child item through the view tag set in
		// getChildView.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		TextView textView = null;
		// A recycled view is reused only when it is a TextView; otherwise a new one is styled.
		if ((null != convertView) && (convertView instanceof TextView)) {
			textView = (TextView) convertView;
		} else {
			textView = new TextView(parent.getContext());
			textView.setPadding(10, 5, 5, 5);
			textView.setTextColor(textColour);
			textView.setTextSize(textSize);
			// The click listener is attached only to new views; reused views stay correct because
			// the tag below is reset on every bind.
			textView.setOnClickListener(new ItemClickListener(owner));
		}
		// keySet().toArray() copies the keys in TreeMap order on each call, so position n is the
		// n-th group in DateComparator order.
		Object nextKey = entriesByGroup.keySet().toArray()[groupPosition];
		ArrayList<ReferenceHistoryItem> nextGroup = entriesByGroup.get(nextKey);
		textView.setText(nextGroup.get(childPosition).getItem().toString());
		// The tag carries the history item's reference so the click listener knows which entry was
		// tapped.
		textView.setTag(nextGroup.get(childPosition).getItem());
		return textView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Object nextKey = entriesByGroup.keySet().toArray()[groupPosition];
		ArrayList<ReferenceHistoryItem> nextGroup = entriesByGroup.get(nextKey);
		return nextGroup.size();
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return entriesByGroup.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView textView = null;
		if ((null != convertView) && (convertView instanceof TextView)) {
			textView = (TextView) convertView;
		} else {
			textView = new TextView(parent.getContext());
			textView.setPadding(Utils.dpToPx(50), 5, 5, 5);
			textView.setTextColor(textColour);
			textView.setTextSize(textSize);
		}
		// Title groups are labelled with the book's short title when BookFactory knows the id,
		// otherwise with the raw id.
		if (owner.groupByTitle) {
			BaseBook book = BookFactory.getInstance().getBook(
					entriesByGroup.keySet().toArray()[groupPosition].toString());
			if (null != book) {
				textView.setText(book.getBookInfo().getShortTitle());
			} else {
				textView.setText(entriesByGroup.keySet().toArray()[groupPosition].toString());
			}
		} else {
			// Date groups are labelled with dateFormat.
			textView.setText(dateFormat.format(entriesByGroup.keySet().toArray()[groupPosition]));
		}
		return textView;
	}

	@Override
	public boolean hasStableIds() {
		// Every id above is 0, so ids cannot be stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty even when no groups were built.
		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {

	}

	@Override
	public void onGroupExpanded(int groupPosition) {

	}

	/**
	 * Observers are not kept; the data never changes after construction.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}
}
