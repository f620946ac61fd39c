/*
 * Callback for objects that can be told to reload their content.
 */
package com.obtevio.cadrebible.book;

public interface Refreshable {
    void refresh();
}
