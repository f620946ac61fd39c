/*
 * Interface with a single no-argument reload method.
 */
package com.obtevio.cadrebible;

interface Reloadable {
	void reload();
}
