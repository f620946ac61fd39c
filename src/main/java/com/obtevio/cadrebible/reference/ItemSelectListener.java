package com.obtevio.cadrebible.reference;

import android.view.View;
import android.widget.AdapterView;

class ItemSelectListener implements AdapterView.OnItemClickListener {
	final PickerPanel panel;
	
	ItemSelectListener(PickerPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Works on a copy so the bible's current passage stays unchanged until the callback
		// decides.
		ChildrenPassage p = (ChildrenPassage)panel.bible.getCurrentPassage().copy();
		// The list holds division 1's books, so position 0 is book 1 of division 1; chapter and
		// verse restart at 1.
		p.setDivision(1);
		p.setBook(position+1);
		p.setChapter(1);
		p.setVerse(1);
		if (panel.callback != null) panel.callback.onPassageSelected(p, panel.mode);
	}
}
