/*
 * The two modes the note editor switches between; ModeToggleListener flips currentMode from one to
 * the other.
 */
package com.obtevio.cadrebible.bookmark;

public enum PanelMode {
	NOTE, SETTINGS;
}
