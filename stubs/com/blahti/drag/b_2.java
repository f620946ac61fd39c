/*
 * Stand-in for the com.blahti.drag drag-and-drop library's drag listener (obfuscated name b_2),
 * written for this project (the library is not served). Only the members the project calls are
 * here.
 */
package com.blahti.drag;

/**
 * Told when a drag starts, a(source, info, action), and when it ends, a().
 */
public interface b_2 {

	void a(c source, Object info, int action);

	void a();
}
