/*
 * Shows the editor section and hides the search section when the editor's current mode is NOTE,
 * and does the reverse for any other mode; the editor's view must already be inflated.
 */
package com.obtevio.cadrebible.bookmark;

import android.view.View;

import com.obtevio.cadrebible.R;

class ViewModeRunnable implements Runnable {
	
	final NoteEditor editor;
	
	ViewModeRunnable(NoteEditor e) {
		editor = e;
	}
	
	@Override
	public void run() {
		View searchView = editor.view.findViewById(R.id.noteEditor_search);
		View editorView = editor.view.findViewById(R.id.noteEditor_editor);
		if (editor.currentMode == PanelMode.NOTE) {
			searchView.setVisibility(View.GONE);
			editorView.setVisibility(View.VISIBLE);
		} else {
			searchView.setVisibility(View.VISIBLE);
			editorView.setVisibility(View.GONE);
		}
	}
}
