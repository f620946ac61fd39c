package com.obtevio.cadrebible.catalogue;

/**
 * Enum for library source display modes.
 */

enum LibrarySource {
	/**
	 * Installed books on the device.
	 */
	LOCAL,
	/**
	 * Remote catalogue available for download.
	 */
	STORE
}
