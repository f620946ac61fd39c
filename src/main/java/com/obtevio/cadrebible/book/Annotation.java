/*
 * Holds a piece of text tied to a passage and an integer position; all three values are fixed at
 * construction and only read back through getters.
 */
package com.obtevio.cadrebible.book;

public class Annotation {
    private final Passage passage;
    private final int position;
    private final String text;

    public Annotation(Passage passage, int position, String text) {
        this.passage = passage;
        this.position = position;
        this.text = text;
    }

    public Passage getPassage() {
        return this.passage;
    }

    public int getPosition() {
        return this.position;
    }

    public String getText() {
        return this.text;
    }
}
