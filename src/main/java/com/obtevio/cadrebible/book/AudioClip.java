/*
 * An immutable value that is set once in the constructor and read through getters; the constructor
 * does not check that startIndex comes before endIndex.
 */
package com.obtevio.cadrebible.book;

/**
 * A stretch of narration for a passage: the audio file named in the book's Audio table and the
 * start and end offsets within it, as returned by findCommentary.
 */
public class AudioClip {
    private final String audioFile;
    private final int startIndex;
    private final int endIndex;

    public AudioClip(String audioFile, int startIndex, int endIndex) {
        this.audioFile = audioFile;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
