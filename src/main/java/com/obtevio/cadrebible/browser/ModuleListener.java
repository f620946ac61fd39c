package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.catalogue.Book;

/** Interface for module events. */
public interface ModuleListener {
    /**
     * Events about books being selected, changed or refreshed.
     */
    void onBookSelected(Book win);
    void onBookChanged(int bookType, Book book);
    /**
     * Chapter display for one window was switched on or off.
     */
    void onChapterToggled(int windowNum, boolean enabled);
    void onRefresh();
}
