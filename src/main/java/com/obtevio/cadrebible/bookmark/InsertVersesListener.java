/*
 * Appends the text of each verse ticked in the verse-selection dialog to the note description and
 * shows the result in the editor's description field. The checked array is shared with
 * VerseMultiChoiceListener, which fills it while the dialog is open.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.DialogInterface;
import android.widget.EditText;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

class InsertVersesListener implements DialogInterface.OnClickListener {
	
	private final boolean[] checked;
	final VerseSelectDialogRunnable dialog;
	private final Passage[] verses;
	
	InsertVersesListener(VerseSelectDialogRunnable d, boolean[] selected, Passage[] c) {
		dialog = d;
		checked = selected;
		verses = c;
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Starts from the description stored on the note, not from the text currently typed in the
		// field.
		StringBuilder sb = new StringBuilder(dialog.clickListener.editor.note.getDescription());
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				String passage = BookFactory.getInstance().getBookOfType(verses[i].getBookId(), verses[i].getType())
						.formatPassageFull(verses[i], "Main", 0, 0, false, false, null, false, false, null); 
				// Each ticked verse adds a block of two newlines, the reference, " - " and the
				// passage text; with checked [true, false, true], blocks for verses 0 and 2 are
				// appended.
				sb.append("\n\n");
				sb.append(verses[i].toString());
				sb.append(" - ");
				sb.append(passage);
			}
			EditText description = (EditText) dialog.clickListener.editor.view.findViewById(R.id.noteEditor_description);
			description.setText(sb.toString());
		}
	}
}
