/*
 * Stand-in for the com.blahti.drag drag-and-drop library's drag listener,
 * written for this project (the library is not served). Only the members the project calls are
 * here.
 */
package com.blahti.drag;

/**
 * Told when a drag starts, onDragStart(source, info, action), and when it ends, onDragEnd().
 */
public interface DragControllerListener {

	void onDragStart(DragSource source, Object info, int action);

	void onDragEnd();
}
