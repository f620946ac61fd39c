package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.util.InputDialogCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog callback that creates a new tag from the entered text and adds it to the labels of every
 * bookmark being edited.
 */
class CreateItemListener implements InputDialogCallback {

	final ConfirmActionListener confirm;
	
	CreateItemListener(ConfirmActionListener confirm) {
		this.confirm = confirm;
	}
	
	@Override
	public void onCancel() {
		
	}

	@Override
	public void onConfirm(String value) {
		//Create and store the new tag
		Tag2 tag = new Tag2();
		tag.setName(value);
		PersonalDataStore.getInstance().insertTag(tag);
		
		//Refresh the selected labels
		Tag2[] labels = confirm.panel.bookmarks[0].getLabels();
		List<Tag2> list = new ArrayList<Tag2>();
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				list.add(labels[i]);
			}
		} 
		list.add(tag);
		
		// Every bookmark gets its own fresh array from toArray.
		for (BookmarkItem item : confirm.panel.bookmarks) {
			item.setLabels(list.toArray(new Tag2[]{}));
		} 
		
		//Refresh the bookmark editor selection
		confirm.panel.populateLabels();
	}

	@Override
	public void onNeutral(String value) {
		
	}	
}
