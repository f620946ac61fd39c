/*
 * Writes the "SearchSections" preference, a comma-separated list of one book's section names, from
 * a checkbox panel or an all/none toggle, and then refreshes the view. The book is the main view's
 * last book when useLastBook is set, and otherwise the first id in "SearchBooks". Both callbacks
 * list that book's sections in the same order: titles, then section names, then the book names of
 * every division.
 */
package com.obtevio.cadrebible.search;

import android.content.SharedPreferences;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.util.Utils;
import com.obtevio.cadrebible.widget.CheckListener;

import java.util.ArrayList;

class SectionSelectListener implements CheckListener {

    final SearchView searchView;

    SectionSelectListener(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public void onItemsChosen(final boolean[] panelResult) {
        final SharedPreferences prefs = Utils
                .getPreferences();

        BaseBook bk;
        if (searchView.useLastBook) {
            bk = BookFactory.getInstance().getBook(
                    prefs.getString(
                            "MainLastBook",
                            Utils
                                    .getStringSetting("MainLastBook")));
        } else {
            final String[] bookNames = prefs
                    .getString(
                            "SearchBooks",
                            Utils
                                    .getStringSetting("SearchBooks"))
                    .split(",");
            // Only the first listed book supplies sections. BookSelectListener empties
            // "SearchSections" whenever more than one book is chosen.
            bk = BookFactory.getInstance().getBook(bookNames[0]);
        }

        // The section order here (titles, then section names, then book names per division) must
        // match the order the selection panel showed, since panelResult is matched by index.
        final ArrayList<String> sections = new ArrayList<String>();
        for (final String t : bk.getTitles()) {
            sections.add(t);
        }
        for (final String n : bk.getSectionNames()) {
            sections.add(n);
        }
        // Divisions, and the books within each division, are numbered from 1.
        for (int i = 1; i <= bk.getDivisionCount(); i++) {
            for (int j = 1; j <= bk.getBookCount(i); j++)
                sections.add(bk.getBookName(i, j));
        }

        final String[] sections2 = sections.toArray(new String[0]);

        // Example: titles {A}, section names {B} and one division with books C and D give A,B,C,D.
        // A panelResult of {false,true,true} then yields "B,C,", and D is skipped because the
        // panel is shorter.
        int i = 0;
        final StringBuilder sectionNames = new StringBuilder();
        // An empty panel result selects only the first section.
        if (panelResult.length > 0) {
            for (final String s : sections2) {
                if (panelResult.length > i) {
                    if (panelResult[i++])
                        sectionNames.append(s).append(",");
                }
            }
        } else
            sectionNames.append(sections2[0]).append(",");

        // Removes the trailing comma. With nothing ticked, the builder stays empty and an empty
        // string is stored.
        if (sectionNames.length() > 1)
            sectionNames.setLength(sectionNames.length() - 1);
        final SharedPreferences.Editor edit = Utils
                .getPreferences().edit();
        edit.putString("SearchSections", sectionNames.toString());
        edit.commit();

        searchView.refresh();
    }

    @Override
    public void onAllToggled(final boolean selectAll) {
        final SharedPreferences prefs = Utils
                .getPreferences();

        BaseBook bk;
        if (searchView.useLastBook) {
            bk = BookFactory.getInstance().getBook(
                    prefs.getString(
                            "MainLastBook",
                            Utils
                                    .getStringSetting("MainLastBook")));
        } else {
            final String[] bookNames = prefs
                    .getString(
                            "SearchBooks",
                            Utils
                                    .getStringSetting("SearchBooks"))
                    .split(",");
            bk = BookFactory.getInstance().getBook(bookNames[0]);
        }

        final ArrayList<String> sections = new ArrayList<String>();
        for (final String t : bk.getTitles()) {
            sections.add(t);
        }
        for (final String n : bk.getSectionNames()) {
            sections.add(n);
        }
        for (int i = 1; i <= bk.getDivisionCount(); i++) {
            for (int j = 1; j <= bk.getBookCount(i); j++)
                sections.add(bk.getBookName(i, j));
        }

        final String[] sections2 = sections.toArray(new String[0]);

        final StringBuilder sectionNames = new StringBuilder();
        // Selecting all joins every section. Deselecting still keeps the first section, appended
        // without a comma, so nothing needs trimming.
        if (selectAll) {
            for (final String s : sections2) {
                sectionNames.append(s).append(",");
            }
            if (sectionNames.length() > 1)
                sectionNames.setLength(sectionNames.length() - 1);
        } else
            sectionNames.append(sections2[0]);

        final SharedPreferences.Editor edit = Utils
                .getPreferences().edit();
        edit.putString("SearchSections", sectionNames.toString());
        edit.commit();

        searchView.refresh();
    }

    @Override
    public void onPopupDismissed() {
        //Not used
    }

}
