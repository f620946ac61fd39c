/*
 * Keeps one shared cache of opened books so each book file is opened once and reused. Entries are
 * grouped by kind in an LruCache of maps from id to book. getBook finds the kind through the
 * catalogue, treating the id "_parallel_" as the parallel kind. getBookOfType returns a cached
 * instance, or else builds the class that matches the kind and caches it. BaseBook.close calls
 * removeBook so a closed book is rebuilt on its next lookup.
 */
package com.obtevio.cadrebible.book;

import android.util.Log;
import android.util.LruCache;

import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.b.parallel.ParallelBook;
import com.obtevio.cadrebible.crossref.CrossReferenceDatabase;
import com.obtevio.cadrebible.calendar.DevotionalDatabase;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;

import java.util.HashMap;
import java.util.Map;

public class BookFactory extends LruCache<String, Map<String, BaseBook>> {

    private static BookFactory instance = null;

    private BookFactory() {
        // sizeOf is not overridden, so each kind's map counts as one entry toward the limit of
        // 1024.
        super(1024);
    }

    public static BookFactory getInstance() {
        if (instance == null) {
            synchronized (BookFactory.class) {
                if (instance == null)
                    instance = new BookFactory();
            }
        }

        return instance;
    }

    /**
     * Returns null for a null id or an id the catalogue does not know.
     */
    public BaseBook getBook(String id) {
        BaseBook book = null;

        if (id != null) {
            if (id.equals("_parallel_")) {
                book = this.getBookOfType(id, "ParallelBook");
            } else {
                Book b = BookCatalogue.getInstance().getBook(id);

                if (b != null) {
                    book = this.getBookOfType(id, b.getKind());
                }
            }
        }

        return book;
    }

    /**
     * A null type, or a constructor that throws (for example when the book file cannot be opened),
     * gives null and nothing is cached for it. An unrecognised type also yields null.
     */
    public BaseBook getBookOfType(String id, String type) {
        BaseBook book = null;

        if (type != null) {
            Map<String, BaseBook> bookCache = this.get(type);

            if (bookCache != null)
                book = bookCache.get(id);

            if (book == null) {
                try {
                    if (type.equals("Bible"))
                        book = new com.obtevio.cadrebible.picker.SqliteBible(id);
                    else if (type.equals("Commentary"))
                        book = new com.obtevio.cadrebible.bible.sqlite.SqliteBibleDatabase(id);
                    else if (type.equals("Dictionary"))
                        book = new com.obtevio.cadrebible.dictionary.ui.SqliteBibleDatabase(id);
                    else if (type.equals("Cross Reference"))
                        book = new CrossReferenceDatabase(id);
                    else if (type.equals("Devotional"))
                        book = new DevotionalDatabase(id);
                    else if (type.equals("Reading Plan"))
                        book = new ReadingPlanModule(id);
                    else if (type.equals("Other"))
                        book = new com.obtevio.cadrebible.api.sqlite.SqliteBible(id);
                    else if (type.equals("Children"))
                        book = new com.obtevio.cadrebible.reference.SqliteBible(id);
                    else if (type.equals("ParallelBook"))
                        book = new ParallelBook("");

                    // The kind's map is created on the first successful lookup of that kind and
                    // reused after that.
                    if (bookCache == null) {
                        bookCache = new HashMap<>();

                        this.put(type, bookCache);
                    }

                    bookCache.put(id, book);
                } catch (Exception e) {
                    Log.e("BookFactory", "Unable to instantiate book", e);

                    book = null;
                }
            }
        }

        return book;
    }

    /**
     * If books of this kind are already cached, one of them is returned; HashMap order decides
     * which. Otherwise the first installed book of that kind in the catalogue is opened and
     * cached. Returns null if there is none.
     */
    public BaseBook getDefaultBook(String type) {
        BaseBook book = null;
        Map<String, BaseBook> bookCache = this.get(type);

        if (bookCache != null && bookCache.size() > 0) {
            String[] keys = bookCache.keySet().toArray(new String[0]);

            book = bookCache.get(keys[0]);
        } else {
            Book[] books = BookCatalogue.getInstance().getInstalledBooks(type, true);

            if (books != null && books.length > 0)
                book = this.getBookOfType(books[0].getId(), books[0].getKind());
        }

        return book;
    }

    /**
     * Only the id's entry is removed; the kind's map stays in the cache even when it becomes
     * empty.
     */
    public void removeBook(String id, String type) {
        Map<String, BaseBook> bookCache = this.get(type);

        if (bookCache != null)
            bookCache.remove(id);
    }
}
