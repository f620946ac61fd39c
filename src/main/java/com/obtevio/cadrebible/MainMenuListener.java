/*
 * Dispatches main action-menu picks by item id to MainActivity: list and picker screens, the
 * reading plan editor, the auto-scroll toolbar toggle and starting text-to-speech. Only the id is
 * used; the position is ignored, and ids outside 0 to 9 do nothing. TTS reads the service that
 * TtsServiceConnection stores in MainActivity, and failures are reported as toasts posted to the
 * activity's handler.
 */
package com.obtevio.cadrebible;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.Bookmark;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.tts.TtsService;

import net.londatiga.android.ActionMenuPopup;
import net.londatiga.android.ActionItemClickListener;

class MainMenuListener implements ActionItemClickListener {
	final MainActivity activity;
	
	MainMenuListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onActionItemClick(ActionMenuPopup source, int position, int id) {
		Intent intent;
		switch (id) {
			case 0:
				activity.showParallelBookPicker();
				break;
			case 1:
				activity.showAttachmentList(Bookmark.class, null, null);
				break;
			case 2:
				activity.showAttachmentList(MarginNote.class, null, null);
				break;
			case 3:
				activity.showAttachmentList(Highlight.class, null, null);
				break;
			case 4:
				activity.showAttachmentList(Underline.class, null, null);
				break;
			case 5:
				activity.showTagList();
				break;
			case 6:
				activity.showCategoryList();
				break;
			case 7:
				if (MainActivity.ttsService != null) {
					intent = new Intent(activity, TtsService.class);
					try {
						// A failure to start is logged and reported by toast, but the TTS toolbar
						// is still shown after it.
						MainActivity.ttsService.startService(intent);
					} catch (Exception e) {
						Log.e("MainActivity.TTS", "Unable to start TTS", e);
						activity.handler.post(new TtsStartErrorToast(this));
					}
					activity.showTtsToolbar();
				} else {
					activity.handler.post(new TtsUnboundToast(this));
				}
				break;
			case 8:
				// Toggles the auto-scroll toolbar
				ViewGroup scrollToolbarContainer =
					(ViewGroup) activity.findViewById(R.id.scroll_toolbar_container);
				// Both INVISIBLE and GONE count as hidden, so either state shows the toolbar.
				if (scrollToolbarContainer.getVisibility() == View.VISIBLE) {
					activity.hideAutoScrollToolbar();
				} else {
					activity.showAutoScrollToolbar();
				}
				break;
			case 9:
				activity.showReadingPlanEditor(null);
				break;
		}	
	}
}
