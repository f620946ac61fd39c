/*
 * Holds what the Evernote agent's parseNote pulls from one note: its text, an optional margin-note
 * category, and the passages it refers to.
 */
package com.obtevio.cadrebible.backup;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Category;

import java.util.ArrayList;

class NoteBuilder {
	final EvernoteSync agent;
	private Category marginNote = null;
	private String text = null;
	/**
	 * Starts empty and never becomes null; passages are kept in the order they were added.
	 */
	private ArrayList<Passage> resources;
	
	protected NoteBuilder(EvernoteSync agent) {
		this.agent = agent;
		resources = new ArrayList<Passage>();
	}
	
	/**
	 * @return the text
	 */
	protected String getText() {
		return text;
	}
	
	protected void addResource(Passage resource) {
		resources.add(resource);
	}
	
	protected void setMarginNote(Category note) {
		marginNote = note;
	}
	
	/**
	 * @param value the text to set
	 */
	protected void setText(String value) {
		text = value;
	}
	
	protected Category getMarginNote() {
		return marginNote;
	}
	
	/**
	 * Returns a new array on each call, so changing the result does not change the internal list.
	 */
	protected Passage[] getResources() {
		return resources.toArray(new Passage[] {});
	}
}
