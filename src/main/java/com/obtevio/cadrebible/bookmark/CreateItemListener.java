/*
 * Handles the new-tag input: it stores a tag with the typed name, then gives every bookmark in the
 * panel the first bookmark's labels plus that tag, and redraws the label selection. Cancel and
 * neutral do nothing.
 */
package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.util.InputDialogCallback;

import java.util.ArrayList;
import java.util.List;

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
		Tag tag = new Tag();
		tag.setName(value);
		PersonalDataStore.getInstance().insertTag(tag);
		
		//Refresh the selected labels
		Tag[] labels = confirm.panel.bookmarks[0].getLabels();
		List<Tag> list = new ArrayList<Tag>();
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				list.add(labels[i]);
			}
		} 
		list.add(tag);
		
		for (Bookmark item : confirm.panel.bookmarks) {
			item.setLabels(list.toArray(new Tag[]{}));
		} 
		
		//Refresh the bookmark editor selection
		confirm.panel.populateLabels();
	}

	@Override
	public void onNeutral(String value) {
		
	}	
}
