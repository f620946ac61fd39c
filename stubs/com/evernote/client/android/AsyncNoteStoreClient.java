/*
 * Stand-in for the Evernote Android client SDK's AsyncNoteStoreClient, written for this project
 * (the SDK is not served). Only the members the project calls are here. It works on the
 * in-memory StandInNoteStore instead of the Evernote service.
 */
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;

import java.util.List;

/**
 * Each call returns at once; the work is queued on the main thread, and its callback is answered
 * there afterwards, in the order the calls were made.
 */
public class AsyncNoteStoreClient {

	/**
	 * One queued store call.
	 */
	private interface StoreCall<T> {
		T run() throws Exception;
	}

	private final StandInNoteStore store;
	private final Handler handler = new Handler(Looper.getMainLooper());

	AsyncNoteStoreClient(StandInNoteStore store) {
		this.store = store;
	}

	private <T> void enqueue(final StoreCall<T> call, final OnClientCallback<T> callback) {
		// In this stub the store call itself runs on the main thread, whereas the SDK runs it on a
		// background thread and only posts the callback to the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				T result;
				try {
					result = call.run();
				} catch (Exception e) {
					callback.onException(e);
					return;
				}
				callback.onSuccess(result);
			}
		});
	}

	public void getSyncState(OnClientCallback<SyncState> callback) {
		enqueue(new StoreCall<SyncState>() {
			public SyncState run() {
				return store.getSyncState();
			}
		}, callback);
	}

	public void getFilteredSyncChunk(final int afterUSN, final int maxEntries, final SyncChunkFilter filter,
			OnClientCallback<SyncChunk> callback) {
		enqueue(new StoreCall<SyncChunk>() {
			public SyncChunk run() {
				return store.getFilteredSyncChunk(afterUSN, maxEntries, filter);
			}
		}, callback);
	}

	public void getNoteContent(final String guid, OnClientCallback<String> callback) {
		enqueue(new StoreCall<String>() {
			public String run() throws Exception {
				return store.getNoteContent(guid);
			}
		}, callback);
	}

	public void createNote(final Note note, OnClientCallback<Note> callback) {
		enqueue(new StoreCall<Note>() {
			public Note run() {
				return store.createNote(note);
			}
		}, callback);
	}

	public void updateNote(final Note note, OnClientCallback<Note> callback) {
		enqueue(new StoreCall<Note>() {
			public Note run() throws Exception {
				return store.updateNote(note);
			}
		}, callback);
	}

	public void deleteNote(final String guid, OnClientCallback<Integer> callback) {
		enqueue(new StoreCall<Integer>() {
			public Integer run() throws Exception {
				return store.deleteNote(guid);
			}
		}, callback);
	}

	public void createTag(final Tag tag, OnClientCallback<Tag> callback) {
		enqueue(new StoreCall<Tag>() {
			public Tag run() {
				return store.createTag(tag);
			}
		}, callback);
	}

	public void updateTag(final Tag tag, OnClientCallback<Integer> callback) {
		enqueue(new StoreCall<Integer>() {
			public Integer run() throws Exception {
				return store.updateTag(tag);
			}
		}, callback);
	}

	public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
		enqueue(new StoreCall<List<Notebook>>() {
			public List<Notebook> run() {
				return store.listNotebooks();
			}
		}, callback);
	}

	public void createNotebook(final Notebook notebook, OnClientCallback<Notebook> callback) {
		enqueue(new StoreCall<Notebook>() {
			public Notebook run() {
				return store.createNotebook(notebook);
			}
		}, callback);
	}
}
