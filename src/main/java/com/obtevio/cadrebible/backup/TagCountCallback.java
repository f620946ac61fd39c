/*
 * Handles the integer result of a tag-related Evernote call made during the sync; failures are
 * logged and added to the agent's errors list.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.evernote.client.android.OnClientCallback;

import java.util.List;

class TagCountCallback extends OnClientCallback<Integer> {

	final EvernoteSync agent;
	private final int index;
	private final List pendingItems;
	
	TagCountCallback(EvernoteSync agent, int tagIndex, List cache) {
		this.agent = agent;
		index = tagIndex;
		pendingItems = cache;
	}
	
	public void onCountReceived(Integer count) {
		pendingItems.size();
	}

	@Override
	public void onException(Exception exception) {
		Log.e("EvernoteAgent", "Error while sending tags", exception);
		agent.errors.add(exception);
	}

	@Override
	public void onSuccess(Integer data) {
		onCountReceived(data);
	}
}
