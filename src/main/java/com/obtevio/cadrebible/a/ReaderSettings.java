/*
 * Mutable bag of reader layout settings: page size, insets, margin, padding, font, line spacing,
 * text color and background name. Setters store values as given with no range checks, so zero or
 * negative sizes pass through; unset ints read as 0 and the two names as null.
 */
package com.obtevio.cadrebible.a;

public class ReaderSettings {
	private String backgroundName;
	private int topInset;
	private int sideInset;
	private int bottomInset;
	/**
	 * Text color is kept as a raw int; nothing here converts or validates it.
	 */
	private int textColor;
	/**
	 * Width and height are set separately, so a caller changing the page size must set both.
	 */
	private int pageWidth;
	private int pageHeight;
	private int fontSize;
	private int margin;
	private int padding;
	private String fontName;
	private int lineSpacing;
	
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	
	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}
	
	public void setBackgroundName(String bgName) {
		this.backgroundName = bgName;
	}
	
	public int getTextColor() {
		return textColor;
	}
	
	public int getTopInset() {
		return topInset;
	}
	
	public void setPadding(int padding) {
		this.padding = padding;
	}
	
	public String getBackgroundName() {
		return backgroundName;
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	public void setMargin(int margin) {
		this.margin = margin;
	}
	
	public int getBottomInset() {
		return bottomInset;
	}
	
	public void setTopInset(int topInset) {
		this.topInset = topInset;
	}
	
	public String getFontName() {
		return fontName;
	}
	
	public int getSideInset ()  {
		return sideInset;
	}
	
	public void setSideInset(int sideInset) {
		this.sideInset = sideInset;
	}
	
	public int getPageHeight() {
		return pageHeight;
	}
	
	public void setBottomInset(int bottomInset) {
		this.bottomInset = bottomInset;
	}
	
	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}
	
	public int getPageWidth() {
		return pageWidth;
	}
	
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}
}
