/*
 * Mutable holder for a highlight's label, note, color and integer positions; setters store values
 * unchecked, so unset ints stay 0 and unset strings null.
 */
package com.obtevio.cadrebible.a;

public class HighlightData {
	private String note;
	/**
	 * No ordering between start and end is enforced.
	 */
	private int start;
	private int color;
	private int row;
	private String label;
	private int end;
	private int size;
	
	public int getSize() {
		return size;
	}
	
	public void setStart(int start) {
		this.start = start;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setEnd(int end) {
		this.end = end;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public String getNote() {
		return note;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public void setRow(int row) {
		this.row = row;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
}
