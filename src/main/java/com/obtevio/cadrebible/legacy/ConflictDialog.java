/*
 * Runnable that shows a dialog with the restore_nofile title and a message built from the restore
 * task's state. When the task's notes collection has entries, the base message is followed by a
 * conflict heading and each note's name on its own line. Otherwise only the base message is shown,
 * with a single OK button in both cases.
 */
package com.obtevio.cadrebible.legacy;

import android.app.AlertDialog;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.bookmark.MarginNote;

class ConflictDialog implements Runnable {
	final LegacyRestoreTask task;
	
	ConflictDialog(LegacyRestoreTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(task.context);
		builder.setTitle(R.string.restore_nofile_title);

		if (task.notes.size() > 0) {
			StringBuilder msg = new StringBuilder();
			msg.append(task.context.getResources().getString(R.string.restore_nofile_message));
			msg.append("\n\n");
			msg.append(task.context.getResources().getString(R.string.conflict_list));
			msg.append("\n");

			for (int i = 0; i < task.notes.size(); i++) {
				msg.append(task.notes.valueAt(i).getName());
				msg.append("\n");
			}
			builder.setMessage(msg.toString());
		} else {
			builder.setMessage(R.string.restore_nofile_message);
		}
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
}
