/*
 * Turns check changes from the tag popup into label arrays on every bookmark being edited.
 * Bookmarks change only in memory here; nothing is written to the store. All edited bookmarks end
 * up with the same labels, replacing what each had.
 */
package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.widget.CheckListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies tag check states from the editor's list to every bookmark being edited.
 */
class BookmarkTagSelectionListener implements CheckListener {
	final BookmarkEditor editor;
	
	BookmarkTagSelectionListener(BookmarkEditor editor) {
		this.editor = editor;
	}
	
	@Override
	public void onPopupDismissed() {
		//Ignore
	}

	@Override
	public void onAllToggled(boolean checked) {
		for (Bookmark item : editor.bookmarks) {
			if (checked) {
				item.setLabels(PersonalDataStore.getInstance().getAllTags());
			} else {
				// Unchecking all gives an empty array rather than null.
				item.setLabels(new Tag[]{});
			}
		}
	}

	@Override
	public void onItemsChosen(boolean[] checks) {
		// Assumes checks is in the same order as getAllTags; a checks array longer than the tag
		// array would throw.
		Tag[] tags = PersonalDataStore.getInstance().getAllTags();
		List<Tag> list = new ArrayList<Tag>();
		for (int i = 0; i < checks.length; i++) {
			if (checks[i]) {
				list.add(tags[i]);
			}
		}
		
		for (Bookmark item : editor.bookmarks) {
			// Example: checks {true, false, true} against tags A, B, C gives each bookmark its own
			// new array [A, C].
			item.setLabels(list.toArray(new Tag[]{}));
		} 
	}
	
}
