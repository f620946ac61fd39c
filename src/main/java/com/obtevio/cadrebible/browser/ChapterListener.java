/*
 * Declares callbacks for navigation: a book or a chapter number being selected, a passage being
 * selected along with a direction value, and a general navigate event.
 */
package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.catalogue.Book;

/** Listener for handling chapter and passage navigation. */
public interface ChapterListener {
    void onBookSelected(Book newBook);
    void onChapterSelected(int chapter);
    void onPassageSelected(Passage selected, int direction);
    void onNavigate();
}
