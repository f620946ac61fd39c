/*
 * Syncs the app's margin notes and tags with an Evernote account through the Evernote Android
 * client's asynchronous note store. The constructor gets the session and either starts sign-in or,
 * when already signed in, calls synchronize. synchronize builds a fresh note store client, clears
 * the chunk list and notebook guid, and asks for the sync state through a start callback. Chunks
 * are then requested from the last stored update count. Replies go to callback objects that take
 * this instance as owner and use its package-visible fields, as NoteDeleteCallback does with
 * errors. Outgoing notes are encoded by encodeNote as ENML plus a semicolon-separated app-data
 * string, and parseNote reads both forms back.
 */
package com.obtevio.cadrebible.backup;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Category;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.util.Utils;
import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.type.LazyMap;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Tag;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class EvernoteSync {

	SyncListener listener;
	EvernoteSession session;
	/**
	 * Replaced on every synchronize call, and null when creating it failed, in which case no sync
	 * state is requested.
	 */
	AsyncNoteStoreClient noteStoreClient;

	private static final EvernoteSession.EvernoteService evernoteService = EvernoteSession.EvernoteService.PRODUCTION;

	static boolean initialized = true;
	
	final Context context;

	/**
	 * Chunks gathered during one run; synchronize resets it to an empty list and applyExpunged
	 * walks it.
	 */
	ArrayList<SyncChunk> syncChunks;
	int updateCount;
	/**
	 * Reset to null by synchronize and set on every note that pushNote sends.
	 */
	String notebookGuid;
	/**
	 * Failures reported by the callbacks, for example a failed deletion in NoteDeleteCallback.
	 */
	final ArrayList<Exception> errors;
	
	/**
	 * A Handler built with no arguments binds to the looper of the constructing thread, so this
	 * object must be created on a thread with a looper, normally the main one, for the dialogs and
	 * toast to show.
	 */
	private Handler mainHandler = new Handler();

    public EvernoteSync(Context context, SyncListener listener) {
    	this.context = context;
    	this.listener = listener;
    	
    	// Set before authenticate, because authenticate may go straight into synchronize.
    	errors = new ArrayList<Exception>();
    	
        initSession();
        authenticate();
    }

	/**
	 * Plain text is everything before the first verselink div: br becomes a newline, an empty p
	 * becomes a blank line, other tags are dropped and entities are unescaped. For example
	 * "Hi<br/>there<div title=\"verselink\">…" gives "Hi\nthere". Verses come from the divs or
	 * from the app data, whichever applies below.
	 */
	NoteBuilder parseNote(Note note, String scrubbedContents) {
		NoteBuilder nb = new NoteBuilder(this);
		int start = scrubbedContents.indexOf("<div title=\"verselink\"");
		// A verselink at position 0 takes the else branch, so the whole content, with its tags
		// stripped, becomes the text.
		if (start > 0) {
			nb.setText(unescapeXml(scrubbedContents.substring(0, start)
					.replaceAll("\\<br/\\>", "\n")
					.replaceAll("\\<p/\\>", "\n\n")
					.replaceAll("\\<.*?\\>", "")));
		} else {
			nb.setText(unescapeXml(scrubbedContents
					.replaceAll("\\<br/\\>", "\n")
					.replaceAll("\\<p/\\>", "\n\n")
					.replaceAll("\\<.*?\\>", "")));
		}
		
		NoteAttributes attrs = note.getAttributes();
		// Divs are read only with no attributes or an empty source; a null source fails the equals
		// test and skips the loop.
		if (attrs == null || "".equals(attrs.getSource())) {
			start = 0;
			while((start = scrubbedContents.indexOf(
					"<div title=\"verselink\">", start)) >= 0) {
				int end = scrubbedContents.indexOf("</div>", start);
				// 23 is the length of the opening tag <div title="verselink">, so the title starts
				// right after it.
				String verseTitle = scrubbedContents.substring(start + 23, end);
				// Moving start to the closing tag makes the next search begin past this div.
				start = end;
				
				// The "Verses:" heading div holds no reference.
				if ("Verses:".equals(verseTitle)) continue;
				
				// Trace of "John 3:16": no parentheses, so bookStart becomes 0. verseStart is 4
				// and the colon is at 6, giving code "John", chapter 3 and verse 16. With "(KJV)
				// John 3:16", bookStart ends at 5, so the code is " John" with its leading space.
				int bookStart = verseTitle.indexOf("(");
				int bookEnd = verseTitle.indexOf(")");
				BaseBook book;
				
				if (bookStart >= 0 && bookEnd > bookStart) {
					String bookId = verseTitle.substring(bookStart + 1, bookEnd);
					book = BookFactory.getInstance().getBook(bookId);

					bookStart = bookEnd;
					if (book == null) {
						book = BookFactory.getInstance().getDefaultBook("Bible");
					}
				} else {
					bookStart = -1;
					book = BookFactory.getInstance().getDefaultBook("Bible");
				}
				
				// lastIndexOf keeps multi-word names such as "1 John" whole in the book code.
				int verseStart = verseTitle.lastIndexOf(" ");
				int colonStart = verseTitle.indexOf(":", verseStart);
				
				bookStart++;
				
				String verseCode = verseTitle.substring(bookStart, verseStart);
				String chapter = verseTitle.substring(verseStart + 1, colonStart);
				String verse = verseTitle.substring(colonStart + 1);
				
				// Chapter and verse from the title override whatever parsePassage set.
				Passage p = book.parsePassage(verseCode);
				p.setChapter(Integer.parseInt(chapter));
				p.setVerse(Integer.parseInt(verse));
				
				nb.addResource(p);
			}
		}
		
		if (attrs != null) {
			LazyMap lm = attrs.getApplicationData();
			// If the lookup throws, or no source is present, appData stays empty; if the map has
			// no such key it becomes null. Either way the block below is skipped.
			String appData = "";
			try {
				if (lm != null)
					appData = lm.getFullMap().get(context.getString(R.string.evernote_key));
				else if (attrs.getSource() != null && !"".equals(attrs.getSource()))
					appData = new String(Base64.decode(attrs.getSource(), Base64.DEFAULT));
			} catch (Exception e) {
			}
			
			if (appData != null && !"".equals(appData)) {
				// Layout as written by encodeNote:
				// bookId;division;book;chapter;verse;unused;categoryId;groupId;then one passage
				// per field. For example "KJV;0;0;0;0;0;3;1;KJV 1 43 3 16;" splits into nine
				// fields, since split drops the trailing empty one.
				String[] str = appData.split(";");
				
				// Any parse failure in this block goes to the catch below and is logged, keeping
				// whatever nb already holds.
				try {
					BaseBook book = BookFactory.getInstance().getBook(str[0]);
					if (book == null) {
						book = BookFactory.getInstance().getDefaultBook("Bible");
					}
					
					Passage p = book.getCurrentPassage();
					p.setDivision(Integer.parseInt(str[1]));
					p.setBook(Integer.parseInt(str[2]));
					p.setChapter(Integer.parseInt(str[3]));
					p.setVerse(Integer.parseInt(str[4]));
					
					long catId = Long.parseLong(str[6]);
					// Category ids are stored as longs in the string but looked up as ints.
					Category cat = PersonalDataStore.getInstance().getCategoryById((int) catId);
					
					if (cat != null) nb.setMarginNote(cat);
					
					// Stays -1 when the field is missing or not a number, so no passage entries
					// are read.
					long groupId = -1;
					if (str.length > 7) {
						try {
							groupId = Long.parseLong(str[7]);
						} catch (Exception e) {
						}
					}
					
					if (groupId > 0) {
						for (int i = 8; i < str.length; i++) {
							String[] parts = str[i].split("[ ]");
							int index = 0;

							// Entries with five parts start with a book id
							if (parts.length > 4) {
								book = BookFactory.getInstance().getBook(parts[index]);
								
								index++;
							}
							
							// A copy, so every resource is a separate passage and not the book's
							// current one changed again.
							Passage rp = book.getCurrentPassage().copy();
							rp.setDivision(Integer.parseInt(parts[index++]));
							rp.setBook(Integer.parseInt(parts[index++]));
							rp.setChapter(Integer.parseInt(parts[index++]));
							rp.setVerse(Integer.parseInt(parts[index++]));
							
							nb.addResource(rp);
						}
					}
				} catch (Exception e) {
					Log.e("EvernoteAgent", "Error processing note attributes", e);
				}
			}
		}

		return nb;
	}
	
	/**
	 * Asks for at most 100 entries after lastUpdateCount, including expunged guids and the full
	 * application data map that parseNote needs. SyncChunkCallback gets both this sync and the
	 * caller's callback.
	 */
	void requestSyncChunks(int lastUpdateCount, final SyncCallback callback) {
		SyncChunkFilter chunkFilter = new SyncChunkFilter();
		chunkFilter.setIncludeNotebooks(true);
		chunkFilter.setIncludeNotes(true);
		chunkFilter.setIncludeNoteAttributes(true);
		chunkFilter.setIncludeNoteApplicationDataFullMap(true);
		chunkFilter.setIncludeTags(true);
		chunkFilter.setIncludeExpunged(true);

	    noteStoreClient.getFilteredSyncChunk(lastUpdateCount, 100, chunkFilter, 
	    		new SyncChunkCallback(this, callback));
	}

	/**
	 * The ampersand is replaced first so the entities added after it are not escaped again;
	 * newlines become <br/>, which parseNote turns back into newlines.
	 */
	private static String escapeXml(String xml) {
		return xml
				.replaceAll("&", "&amp;")
				.replaceAll("'", "&apos;")
				.replaceAll("\"", "&quot;")
				.replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;")
				.replaceAll("\n", "<br/>");
	}

	/** The reverse of escapeXml's entities; the ampersand goes last, so no entity is read twice. */
	private static String unescapeXml(String xml) {
		return xml
				.replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">")
				.replaceAll("&quot;", "\"")
				.replaceAll("&apos;", "'")
				.replaceAll("&amp;", "&");
	}

	/**
	 * Builds and shows an alert with a single done button, so it must run on the UI thread;
	 * showMessage posts it there.
	 */
	class DialogRunnable implements Runnable {
		final EvernoteSync owner; String t, m;
		
		DialogRunnable(EvernoteSync owner, String t, String m) {
			this.owner = owner;
			this.t = t; 
			this.m = m;
		}
		
		public void run() {
			Builder b = new Builder(context);
			
			b.setTitle(t);
			b.setMessage(m);
			b.setPositiveButton(R.string.default_done, null);
			b.show();
		}
	}
	
 	/**
 	 * Safe to call from a callback thread, since the dialog is only posted to mainHandler.
 	 */
 	void showMessage(String t, String m) {
		mainHandler.post(new DialogRunnable(this, t, m));
	}

 	/**
 	 * NoteSaveCallback receives the whole list and index along with the note whose content was
 	 * requested.
 	 */
 	void fetchNoteContent(final List<Note> change, final int index) {
 		Note note = change.get(index);
    	
	    noteStoreClient.getNoteContent(note.getGuid(), new NoteSaveCallback(this, note, index, change));
 	}
 	
 	/**
 	 * Returns quietly on a null or empty array; otherwise index must lie within it.
 	 */
 	void deleteNoteAt(final String[] deletedNoteGuids, final int index) {
 		if (deletedNoteGuids == null || deletedNoteGuids.length <= 0) return;
 		
	    noteStoreClient.deleteNote(deletedNoteGuids[index], new NoteDeleteCallback(this, deletedNoteGuids, index));
 	}

 	/**
 	 * Returns {ENML content, app data}. One passage KJV, division 1, book 43, chapter 3, verse 16,
 	 * in category 3, gives app data "KJV;0;0;0;0;0;3;1;KJV 1 43 3 16;" and one div "(KJV) <book
 	 * name> 3:16", the forms parseNote reads back.
 	 */
 	private String[] encodeNote(MarginNote nd) {
 		Passage[] rs = nd.getVerses();
		
 		BaseBook book = null;
 		if (rs != null && rs.length > 0)
 			book = BookFactory.getInstance().getBookOfType(rs[0].getBookId(), rs[0].getType());
 		String bookId = book != null ? book.getBookId() : "";
 		
		// The bookId is taken from the first passage, or "" when there is none; the five zeros
		// fill the division to unused fields.
		String appData = bookId + ";" + "0;0;0;0;0;";
		
		Category cat = PersonalDataStore.getInstance().getCategoryForAttachment(nd.getSummary(), "MarginNote");
		// Category id 0 stands for no category found for the summary.
		int colorIndex = cat != null ? cat.getId() : 0;
		
		// Group id 1 is above zero, so parseNote reads the passage entries that follow.
		appData += colorIndex + ";1;";
		
		String content = "";
		// A lesson with null verses adds no passages, as the book lookup above allows for it.
		for(Passage r : rs != null ? rs : new Passage[0]) {
			BaseBook b = BookFactory.getInstance().getBookOfType(r.getBookId(), r.getType());
			
			appData += r.getBookId() + " " + r.getDivision() + " " 
					+ r.getBook() + " " + r.getChapter() + " " 
					+ r.getVerse() + ";";
			
			content += "<div title=\"verselink\">(" + r.getBookId() + ") " + (b != null ? b.getBookName(r.getDivision(), 
					r.getBook()) : "") + " " + 
					r.getChapter() + ":" + 
					r.getVerse() + "</div>";
		}
		
		// The description comes before the verse divs because parseNote takes the text only from
		// before the first verselink.
		return new String[] {("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" +
				"<en-note>" + (nd.getDescription() == null ? "" : escapeXml(nd.getDescription())) + content + "</en-note>"),
				appData};
 	}
	
	/**
	 * When queryEvernoteGuid with true gives a guid, the tag is updated under it. Otherwise, if
	 * the call with false gives no guid either, a new tag is created, and the name is sent with
	 * commas replaced by semicolons.
	 */
	final void pushTag(final List<com.obtevio.cadrebible.bookmark.Tag> change, final int index) {
		if (change == null || change.size() <= 0) return;
		
		String guid = PersonalDataStore.getInstance().queryEvernoteGuid(change.get(index), true);
		if (guid != null) {
			Tag tag = new Tag();
			tag.setName(change.get(index).getName().replaceAll(",", ";"));
			tag.setGuid(guid);

			noteStoreClient.updateTag(tag, new TagCountCallback(this, index, change));
		} else {
			guid = PersonalDataStore.getInstance().queryEvernoteGuid(change.get(index), false);
			if (guid == null) {
				Tag tag = new Tag();
				tag.setName(change.get(index).getName().replaceAll(",", ";"));

				Log.d("EvernoteAgent", "Sending tag " + tag.getName());
				noteStoreClient.createTag(tag, new TagUploadCallback(this, change, index));
			} else {
				// TODO: Push all tag changes here.
				change.size();
			}
		}
	}
 	
	/**
	 * Same branching as pushTag. Both branches build the same note in notebookGuid, and only the
	 * update also carries the existing guid.
	 */
	final void pushNote(final List<MarginNote> change, final int index) {
		if (change == null || change.size() <= 0) return;

		Note n;
		NoteAttributes na;
		LazyMap lm;
		Map<String, String> appData;

		String guid = PersonalDataStore.getInstance().queryEvernoteGuid(change.get(index), true);
		if (guid != null) {
			n = new Note();
			n.setTitle(change.get(index).getName());

			String[] attData = encodeNote(change.get(index));

			na = new NoteAttributes();
			na.setSourceApplication(context.getString(R.string.app_name));

			lm = new LazyMap();
			appData = new Hashtable<String, String>();
			// Stored under the same key that parseNote reads from the application data map.
			appData.put(context.getString(R.string.evernote_key), attData[1]);
			lm.setFullMap(appData);

			na.setApplicationData(lm);
			n.setAttributes(na);
			
			n.setNotebookGuid(notebookGuid);
			
			n.setContent(attData[0]);
			n.setGuid(guid);

			Log.d("EvernoteAgent", "Note title for update " + n.toString());

			noteStoreClient.updateNote(n, new NoteUploadCallback(this, change, index));
		} else {
			guid = PersonalDataStore.getInstance().queryEvernoteGuid(change.get(index), false);
			if (guid == null) {
				n = new Note();
				n.setTitle(change.get(index).getName());
	
				String[] attData = encodeNote(change.get(index));
	
				na = new NoteAttributes();
				na.setSourceApplication(context.getString(R.string.app_name));
	
				lm = new LazyMap();
				appData = new Hashtable<String, String>();
				appData.put(context.getString(R.string.evernote_key), attData[1]);
				lm.setFullMap(appData);
	
				na.setApplicationData(lm);
				n.setAttributes(na);
				
				n.setNotebookGuid(notebookGuid);
				
				n.setContent(attData[0]);
	
				Log.d("EvernoteAgent", "NOTE: " + n);
	
				noteStoreClient.createNote(n, new NoteChangeCallback(this, change, index));
			} else {
				// TODO: Push all note changes here.
				change.size();
			}
		}
	}

	private void initSession() {
	    String consumerKey = context.getString(R.string.evernote_key);
	    String consumerSecret = context.getString(R.string.evernote_secret);
	    
	    // The consumer key and secret come from string resources, and the service is fixed to
	    // production.
	    session = EvernoteSession.getInstance(context, consumerKey, consumerSecret, evernoteService);
	}
	
	final void authenticate() {
		// Starts sign-in when there is no login or token; otherwise synchronizes at once.
		if (!session.isLoggedIn() || session.getAuthToken() == null) {
			session.authenticate(context);
		} else {
			synchronize();
		}
	}
	
	final void fetchUpdates() {
		// The last update count comes from preferences, falling back to the Utils default setting.
		requestSyncChunks(Utils.getPreferences().getInt(
				"EvernoteLastUpdateCount", Utils.getIntSetting("EvernoteLastUpdateCount")), 
				new SyncProcessor(this));
	}
	
	/**
	 * Only guids whose local item is a margin note, or a tag, are removed, both the item and its
	 * guid record; other guids are ignored.
	 */
	final void applyExpunged() {
		for(SyncChunk sc : syncChunks) {
			List<String> expunged = sc.getExpungedNotes();
			
			if (expunged != null) {
				for(String guid : expunged) {
					Object item = PersonalDataStore.getInstance().getItemByGuid(guid);
					
					if (item != null && item instanceof MarginNote) {
						MarginNote nd = (MarginNote)item;
						
						PersonalDataStore.getInstance().deleteMarginNote(nd);
						PersonalDataStore.getInstance().deleteEvernoteItem(guid);
					}
				}
			}
			
			expunged = sc.getExpungedTags();
			if (expunged != null) {
				for(String guid : expunged) {
					Object item = PersonalDataStore.getInstance().getItemByGuid(guid);
					
					if (item != null && item instanceof com.obtevio.cadrebible.bookmark.Tag) {
						com.obtevio.cadrebible.bookmark.Tag nd = (com.obtevio.cadrebible.bookmark.Tag)item;
						
						PersonalDataStore.getInstance().deleteTag(nd);
						PersonalDataStore.getInstance().deleteEvernoteItem(guid);
					}
				}
			}
		}
	}
	
	final void finishSync() {
		try {
			// The listener is told of the finish in finally, whether or not the request was made
			// or threw.
			if (noteStoreClient != null) 
				noteStoreClient.getSyncState(new SyncFinishStateCallback(this));
		} catch (Exception ex) {
			Log.e("EvernoteAgent.finish", "Error synchronizing", ex);
		} finally {
			if (listener != null)
				listener.onSyncFinished();
		}
	}
		
	public void logout() {
		if (session != null) {
			try {
				// Errors from logging out are swallowed.
				session.logOut(context);
			} catch (Exception x) {}
		}
	}

 	public void synchronize() {
		// The toast is posted first, so it shows even if setting up the client fails.
		mainHandler.post(new ShowToastTask(this));
		
        try {
        	noteStoreClient = session.getClientFactory().createNoteStoreClient();
        } catch (Exception ex) {
        	noteStoreClient = null;
        	Log.e("EvernoteAgent.synchronize", "Error setting up session", ex);
        }
        
        syncChunks = new ArrayList<SyncChunk>();
        notebookGuid = null;
        
        try {
	        if (noteStoreClient != null)
	        	noteStoreClient.getSyncState(new SyncStartStateCallback(this));
        } catch (Exception ex) {
        	Log.e("EvernoteAgent.synchronize", "Error synchronizing", ex);
        	// Only an exception thrown by the request call itself reaches the listener here.
        	if (listener != null) listener.onSyncFailed(ex);
        }
    }
}
