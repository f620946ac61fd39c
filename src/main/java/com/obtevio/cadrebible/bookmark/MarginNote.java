/*
 * Holds one note record: id, name, description, enabled and hidden flags, a date, a position, a
 * summary, a source, the passages it covers and its tags. Setters store exactly what they receive
 * and getters return the same references. Changing a returned array therefore changes the note.
 * NoteTagSelectionListener replaces the tag array through setNotes rather than editing it.
 */
package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.book.Passage;

import java.util.Date;

/*
 * A lesson groups a set of passages and tags
 * under a name and a description.
 * 
 */
public class MarginNote {
	/**
	 * Defaults to 0 until setId is called.
	 */
	private int id;
	private String name;
	private String description;
	private boolean enabled;
	private Date date;
	/**
	 * Null until setVerses is called, so callers of getVerses must handle null.
	 */
	private Passage[] verses;
	/**
	 * Replaced as a whole on each tag check change; it can be an empty array or null.
	 */
	private Tag[] notes;
	private boolean hidden;
	/**
	 * Stored as given; nothing here keeps positions unique or ordered.
	 */
	private int position;
	private String summary;
	private String source;

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}
	
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * @param verses the verses to set
	 */
	public void setVerses(Passage[] verses) {
		this.verses = verses;
	}
	
	/**
	 * @param notes the notes to set
	 */
	public void setNotes(Tag[] notes) {
		this.notes = notes;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param summary the summary to set
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return the enabled
	 */
	public boolean getEnabled() {
		// Defaults to false.
		return enabled;
	}
	
	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality uses only the id; new lessons all have id 0 and compare equal. hashCode is not
		// overridden.
		boolean result = obj instanceof MarginNote;
		if (result) {
			// Example: notes with id 7 and 7 are equal even if names and verses differ.
			if (((MarginNote)obj).getId() == this.getId()) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}

	/**
	 * @return the verses
	 */
	public Passage[] getVerses() {
		return verses;
	}

	/**
	 * @return the notes
	 */
	public Tag[] getNotes() {
		return notes;
	}

	/**
	 * @return the hidden
	 */
	public boolean getHidden() {
		return hidden;
	}

	/**
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		// Returns null when no name is set.
		return name;
	}

}
