/*
 * Callbacks for a finished interaction, a lesson result tagged with an action string, and a
 * passage result tagged with a dialog name.
 */
package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.MarginNote;

/** Listener for passage and lesson results. */
public interface ResultListener {
    void onDone();
    void onLessonResult(String action, MarginNote lesson);
    void onPassageResult(String dialogName, Passage ref);
}
