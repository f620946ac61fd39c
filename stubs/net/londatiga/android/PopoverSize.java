/*
 * Stand-in for the net.londatiga popup size, written for this project (the
 * library is not served).
 */
package net.londatiga.android;

/**
 * The size of an HtmlPopover popup bubble.
 */
public enum PopoverSize {
	SMALL, MEDIUM, LARGE
}
