package com.obtevio.cadrebible.bookmark;

/**
 * A category with a name, a description and a colour.
 */
public class Category {
	private int id;
	private String name;
	private String description;
	private int colour;
	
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
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param colour the colour to set
	 */
	public void setColour(int colour) {
		this.colour = colour;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @return the colour
	 */
	public int getColour() {
		return colour;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality is by id alone, so two new categories that both still have id 0 compare equal.
		// hashCode is not overridden.
		boolean result = obj instanceof Category;
		if (result) {
			if (((Category)obj).getId() == this.id) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
