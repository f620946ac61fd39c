/*
 * Fills the picker grid with one bold button per entry for the owner's current stage: divisions,
 * books, chapters or verses. getCount and getView both branch on owner.stage, and each button's
 * tag holds the int array that its GridItemClickListener receives when clicked. Book rows are
 * cached from owner.entries and are refreshed only in notifyDataSetChanged, so that must be called
 * after entries change or book positions will point at stale rows. When the version has verse
 * counts, the division list gains a leading header entry.
 */
package com.obtevio.cadrebible.picker;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.util.Utils;

class PassageGridAdapter extends BaseAdapter {
	final ReferencePicker owner;
	private final boolean hasHeaderRow;
	private int[][] rows;
	
	protected PassageGridAdapter(ReferencePicker owner) {
		super();
		this.owner = owner;
		// Snapshot in the iteration order of entries.values(); in the book stage, grid position N
		// shows rows[N].
		rows = this.owner.entries.values().toArray(new int[0][]);
		hasHeaderRow = owner.bibleVersion.getVerseCounts().length > 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		int retVal = 0;
		switch (owner.stage) {
		case CHOOSE_SECTION:
			retVal = owner.bibleVersion.getDivisionCount();
			// One extra slot for the header entry at position 0.
			if (hasHeaderRow) retVal++;
			break;
		case CHOOSE_BOOK:
			retVal = owner.entries.size();
			break;
		case CHOOSE_CHAPTER:
			retVal = owner.bibleVersion.getChapterCount(owner.reference.getDivision(), owner.reference.getBook());
			break;
		default:
			retVal = owner.bibleVersion.verseCount(owner.reference.getDivision(), owner.reference.getBook(), owner.reference.getChapter());
			break;
		}
		return retVal;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds and styles a new button from scratch.
		Button btn = new Button(this.owner.context);
		btn.setTextColor(owner.textColour);
		btn.setTypeface(null, Typeface.BOLD);
		btn.setPadding(Utils.dpToPx(7), 5, Utils.dpToPx(7), 5);
		if (!owner.fullNames) btn.setSingleLine();
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(new GridItemClickListener(owner));
		btn.setText("");
		btn.setTextSize(owner.fullNames || owner.largeButtons ? 18 : 16);
		if (owner.stage == PickerStage.CHOOSE_BOOK) {
			// Alternate the button shading per division, weaker on dark backgrounds
			int[] row = rows[position];
			float[] hsv = new float[3];
			Color.colorToHSV(owner.backgroundColour, hsv);
			// A value below 0.5 counts as a dark background. Division 1 (row[0]=1) gets 0*48+96 =
			// 96 there and division 2 gets 144; on light backgrounds division 2 gets 192, giving
			// stronger contrast.
			if (hsv[2] < 0.5f)
				btn.getBackground().setAlpha((row[0]-1)%2 * 48 + 96);
			else
				btn.getBackground().setAlpha((row[0]-1)%2 * 96 + 96);
		} else {
			btn.getBackground().setAlpha(96);
		}
		
		int[] row;
		switch (owner.stage) {
		case CHOOSE_SECTION:
			// The first entry is an extra header row when the version has verse counts
			if ((position == 0) && (owner.bibleVersion.getVerseCounts().length > 0)) {
				btn.setText(R.string.loading);
				btn.setTag(new int[1]);
			}
			else if (hasHeaderRow) {
				// The header occupies position 0, so position equals the 1-based division number;
				// without a header, position+1 is used instead.
				btn.setText(owner.bibleVersion.getDivisionName(position));
				btn.setTag(new int[]{position});
			}
			else {
				btn.setText(owner.bibleVersion.getDivisionName(position + 1));
				btn.setTag(new int[]{position+1});
			}
			break;
		case CHOOSE_BOOK:
			row = rows[position];
			btn.setText(owner.fullNames ? owner.bibleVersion.getBookName(row[0],row[1]) : owner.bibleVersion.getBookShortName(row[0], row[1]));
			// Overrides the text size chosen above, for book buttons only.
			btn.setTextSize(owner.fullNames ? 20 : 15);
			btn.setTag(row);
			break;
		case CHOOSE_CHAPTER:
			// Chapters and verses are 1-based, so position 0 is number 1.
			btn.setText(""+(position+1));
			btn.setTag(new int[]{position+1});
			break;
		default:
			btn.setText(""+(position+1));
			btn.setTag(new int[]{position+1});
			break;
		}
		return btn;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Rows are refreshed before the base call so that views rebuilt from the notification read
		// the new rows.
		rows = this.owner.entries.values().toArray(new int[0][]);
		super.notifyDataSetChanged();
	}
}
