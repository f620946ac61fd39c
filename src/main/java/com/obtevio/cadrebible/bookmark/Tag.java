/*
 * Plain tag record with an id, a key and a name. The name is both its text form and the only field
 * equality compares.
 */
package com.obtevio.cadrebible.bookmark;

public class Tag {
	private int id;
	/**
	 * Stored as given; equality ignores it.
	 */
	private String key;
	private String name;

	public String getName() {
		return this.name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object other) {
		// Equality compares names only and fails on a null name. No matching hashCode is defined.
		if ((other instanceof Tag))
			return ((Tag) other).getName().equals(getName());
		return false;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
