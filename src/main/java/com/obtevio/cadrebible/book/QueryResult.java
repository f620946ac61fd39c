package com.obtevio.cadrebible.book;

/**
 * Holds one page of search hits, which are either passages (optionally with per-hit index arrays)
 * or words. It also keeps a count that is stored as given, separately from the array length.
 * getPassages and getWords check the type of the first element, so an empty page gives empty
 * arrays from both, and the other kind gives an empty array. Indexes are null unless the
 * three-argument constructor was used.
 */
public class QueryResult {
    private final Object[] items;
    private final Integer[][] indexes;
    private final int count;

    public QueryResult(int count, Passage[] passages) {
        this.count = count;
        this.items = passages;
        this.indexes = null;
    }

    public QueryResult(int count, Passage[] passages, Integer[][] indexes) {
        this.count = count;
        this.items = passages;
        this.indexes = indexes;
    }

    public QueryResult(int count, String[] words) {
        this.count = count;
        this.items = words;
        this.indexes = null;
    }

    public Passage[] getPassages() {
        return (this.items.length > 0 && this.items[0] instanceof Passage) ? (Passage[]) this.items : new Passage[0];
    }

    public String[] getWords() {
        return (this.items.length > 0 && this.items[0] instanceof String) ? (String[]) this.items : new String[0];
    }

    public Integer[][] getIndexes() {
        return this.indexes;
    }

    public int getCount() {
        return this.count;
    }
}
