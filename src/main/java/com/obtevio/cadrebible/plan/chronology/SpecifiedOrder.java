/*
 * Reads verses in the order of a named chronology from ChronologyDatabase, falling back to the
 * inherited canonical order when the book cannot be resolved or the database gives no new
 * position. getFirstVerse turns the inherited book sequence into quoted division:book pairs for
 * the start lookup. getNextStep and getLastVerse treat a null result, or one equal to the input,
 * as no match. findStep and findEndReference resolve the selection through ChronologyDatabase's
 * own getBookSequence, which, unlike the inherited one, has no single-book case.
 */
package com.obtevio.cadrebible.plan.chronology;

import android.util.Log;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;

import java.util.Arrays;
import java.util.List;

public class SpecifiedOrder extends StandardOrder {

    /**
     * Matched against ChronologyName.Name in every database query.
     */
    private final String name;

    public SpecifiedOrder(String name) {
        this.name = name;
    }

    @Override
    public Passage getFirstVerse(final Passage startReference, final String bookList) {
        Passage result = startReference;
        // A null book skips all lookups and returns startReference itself.
        final BaseBook book = BookFactory.getInstance().getBookOfType(startReference.getBookId(), startReference.getType());

        if (book != null) {
            final List<String> plan = Arrays.asList(getBookSequence(book, bookList));

            StringBuilder sb = new StringBuilder();

            for(String entry : plan) {
                Passage reference = book.parsePassage(entry);

                if(reference != null) {
                    // An entry parsing to division 1, book 3 appends '1:3', so two entries build
                    // "'1:1','1:3'," before the last comma is cut.
                    sb.append("'").append(reference.getDivision()).append(":").append(reference.getBook()).append("',");
                } else {
                    Log.w("SpecifiedChronologicalOrder", "Unable to find reference for book with name " + entry + " in book " + book.getBookId());
                }
            }

            // Drops the trailing comma. If every entry failed to parse, the builder is empty and
            // canonical order is used instead.
            if (sb.length() == 0) {
                result = super.getFirstVerse(startReference, bookList);
            } else {
                sb.setLength(sb.length() - 1);

                // result is still startReference here; findStartReference copies it before
                // changing any field.
                result = ChronologyDatabase.getInstance().findStartReference(name, result, sb.toString());
            }
        }

        return result;
    }

    @Override
    public ChronologyStep getNextStep(final long chronologyId, final Passage startReference, final String bookList) {
        ChronologyStep result = null;

        final BaseBook book = BookFactory.getInstance().getBookOfType(startReference.getBookId(), startReference.getType());
        if (book != null) {
            result = ChronologyDatabase.getInstance().findStep(name, book, bookList, chronologyId, startReference);
            // A step equal to the start means findStep could not move, for example at the end of
            // the selection, so canonical order takes the next verse instead.
            if(result == null || result.getReference() == null || result.getReference().equals(startReference)) {
                result = super.getNextStep(chronologyId, startReference, bookList);
            }
        } else {
            result = super.getNextStep(chronologyId, startReference, bookList);
        }

        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Passage getLastVerse(Passage startReference, String selectedBooks) {
        Passage result = startReference.copy();

        final BaseBook book = BookFactory.getInstance().getBookOfType(result.getBookId(), result.getType());
        if (book != null) {
            result = ChronologyDatabase.getInstance().findEndReference(name, book, selectedBooks, result);
            // findEndReference hands back an unchanged copy when no step ends in the last selected
            // book, so a result equal to the start is treated as no match.
            if(result.equals(startReference)) {
                result = super.getLastVerse(startReference, selectedBooks);
            }
        } else {
            result = super.getLastVerse(startReference, selectedBooks);
        }

        return result;
    }
}
