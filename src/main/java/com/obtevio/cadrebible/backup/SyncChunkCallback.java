/*
 * Collects Evernote sync chunks into the agent's syncChunks list, one request at a time, then
 * signals the given SyncCallback once the last chunk is in or a request fails.
 */
package com.obtevio.cadrebible.backup;

import android.util.Log;

import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.SyncChunk;

class SyncChunkCallback extends OnClientCallback<SyncChunk> {

	final EvernoteSync agent;
	private final SyncCallback listener;
	
	SyncChunkCallback(EvernoteSync agent, SyncCallback listener) {
		this.agent = agent;
		this.listener = listener;
	}
	
	public void onSyncChunk(SyncChunk syncChunk) {
		agent.syncChunks.add(syncChunk);
		// request the next chunk while chunkHighUSN is below updateCount
		if (syncChunk.isSetChunkHighUSN() && syncChunk.getChunkHighUSN() < syncChunk.getUpdateCount())
			agent.requestSyncChunks(syncChunk.getChunkHighUSN(), listener);
		else
			listener.onDone();
	}

	@Override
	public void onException(Exception exception) {
		Log.e("EvernoteAgent.getSyncChunk", "Unable to get sync chunk", exception);
		// Chunks gathered before the error stay in syncChunks.
		listener.onError(exception);
	}

	@Override
	public void onSuccess(SyncChunk data) {
		onSyncChunk(data);
	}
}
