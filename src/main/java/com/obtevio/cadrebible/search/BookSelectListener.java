/*
 * Turns a checkbox-panel choice of installed books into the "SearchBooks" preference, a
 * comma-separated list of book ids, and then refreshes the search view. Each index of the boolean
 * array follows one fixed order: the installed books of the categories Bible, Commentary,
 * Dictionary, Cross Reference and Devotional, in that order and in catalogue order within each.
 * Both callbacks walk this same order. After saving, each callback turns off useLastBook, so
 * SearchTask and SectionSelectListener read "SearchBooks" instead of "MainLastBook". Whenever more
 * than one book is stored, "SearchSections" is emptied as well.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;

import com.obtevio.cadrebible.catalogue.Book;
import com.obtevio.cadrebible.catalogue.BookCatalogue;
import com.obtevio.cadrebible.util.Utils;
import com.obtevio.cadrebible.widget.CheckListener;

class BookSelectListener implements CheckListener {

    final SearchView searchView;

    BookSelectListener(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onItemsChosen(final boolean[] panelResult) {
        StringBuilder bookNames = new StringBuilder();
        // i runs across all five categories without resetting, so the nth checkbox maps to the nth
        // book of the combined list. For example, two Bibles A and B and one commentary C, with
        // panelResult {true,false,true}, build "A,C," before trimming.
        int i = 0;
        for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                "Bible", true)) {
            if (panelResult[i++])
                bookNames.append(b.getId()).append(",");
        }
        for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                "Commentary", true)) {
            if (panelResult[i++])
                bookNames.append(b.getId()).append(",");
        }
        for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                "Dictionary", true)) {
            if (panelResult[i++])
                bookNames.append(b.getId()).append(",");
        }
        for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                "Cross Reference", true)) {
            if (panelResult[i++])
                bookNames.append(b.getId()).append(",");
        }
        for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                "Devotional", true)) {
            if (panelResult[i++])
                bookNames.append(b.getId()).append(",");
        }

        // Any non-empty list ends in a comma, which is cut here. With nothing ticked, the first
        // installed Bible becomes the only search book, so this path never stores an empty list.
        if (bookNames.length() > 1) {
            bookNames.setLength(bookNames.length() - 1);
        } else {
            bookNames.append(BookCatalogue.getInstance().getInstalledBooks(
                    "Bible", true)[0].getId());
        }

        final SharedPreferences.Editor edit = Utils
                .getPreferences().edit();
        edit.putString("SearchBooks", bookNames.toString());
        // A comma means at least two books are chosen, and the section filter only describes a
        // single book, so it is reset to empty.
        if (bookNames.indexOf(",") >= 0) {
            edit.putString("SearchSections", "");
        }
        edit.commit();
        // From now on, searches and the section picker use the "SearchBooks" list rather than the
        // last book read in the main view.
        searchView.useLastBook = false;

        searchView.refresh();
    }

    @Override
    public void onAllToggled(final boolean selectAll) {
        final StringBuilder bookNames = new StringBuilder();
        // When deselecting, the builder stays empty, so an empty string is stored and no section
        // reset happens.
        if (selectAll) {
            for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                    "Bible", true)) {
                bookNames.append(b.getId()).append(",");
            }
            for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                    "Commentary", true)) {
                bookNames.append(b.getId()).append(",");
            }
            for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                    "Dictionary", true)) {
                bookNames.append(b.getId()).append(",");
            }
            for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                    "Cross Reference", true)) {
                bookNames.append(b.getId()).append(",");
            }
            for (final Book b : BookCatalogue.getInstance().getInstalledBooks(
                    "Devotional", true)) {
                bookNames.append(b.getId()).append(",");
            }
            // Every id was appended with a comma, so the last character is always a trailing comma
            // here.
            bookNames.setLength(bookNames.length() - 1);
        }

        final SharedPreferences.Editor edit = Utils
                .getPreferences().edit();
        edit.putString("SearchBooks", bookNames.toString());
        if (bookNames.indexOf(",") >= 0) {
            edit.putString("SearchSections", "");
        }
        edit.commit();
        searchView.useLastBook = false;

        searchView.refresh();
    }

    @Override
    public void onPopupDismissed() {
        //Not used
    }

}
