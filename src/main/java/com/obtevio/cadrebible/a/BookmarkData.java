/*
 * Mutable holder for a bookmark's label and integer position values, set one by one; no value is
 * checked, so unset ints read as 0 and the label as null.
 */
package com.obtevio.cadrebible.a;

public class BookmarkData {
	private String label;
	private int start;
	private int column;
	private int row;
	private int size;
	private int end;
	
	public int getStart() {
		return start;
	}
	
	public void setStart(int start) {
		this.start = start;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public int getSize() {
		return size;
	}

	public void setEnd(int end) {
		this.end = end;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setColumn(int column) {
		this.column = column;
	}
	
	public void setRow(int row) {
		this.row = row;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
}
