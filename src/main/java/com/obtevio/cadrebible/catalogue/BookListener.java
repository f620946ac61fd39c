/*
 * Callback through which list adapters report the book a user tapped; the argument may be null.
 */
package com.obtevio.cadrebible.catalogue;

public interface BookListener {

	void onBookSelected(Book book);
}
