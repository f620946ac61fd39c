/*
 * Handles the result of uploading a local tag to Evernote. On success, the local item at the
 * stored index of the shared list is linked in PersonalDataStore to the GUID Evernote returned. On
 * failure, the exception is logged and added to the agent's errors list.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.type.Tag;

import java.util.List;

class TagUploadCallback extends OnClientCallback<Tag> {

	final EvernoteSync agent;
	private final List items;
	private final int index;
	
	TagUploadCallback(EvernoteSync agent, List cache, int tagIndex) {
		this.agent = agent;
		items = cache;
		index = tagIndex;
	}
	
	public void onTagUploaded(Tag tag) {
		PersonalDataStore.getInstance().insertEvernoteItem(items.get(index), tag.getGuid());
		items.size();
	}

	@Override
	public void onException(Exception exception) {
		Log.e("EvernoteAgent", "Error while sending tags", exception);
		agent.errors.add(exception);
	}

	@Override
	public void onSuccess(Tag data) {
		onTagUploaded(data);
	}
}
