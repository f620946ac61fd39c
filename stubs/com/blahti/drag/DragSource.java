/*
 * Stand-in for the com.blahti.drag drag-and-drop library's drag source,
 * written for this project (the library is not served). Only what the project uses is here.
 */
package com.blahti.drag;

/**
 * A view a drag starts from; the project passes its DragLayer as the source and calls no member.
 */
public interface DragSource {
}
