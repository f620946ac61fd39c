/*
 * Plain data holder for one bookmark, read and filled by the bookmark editor's listeners. Setters
 * store what they are given, with no checks or copies. BookmarkSaveClickListener uses the id to
 * choose between insert and update, and uses the passage key to link categories and tags. Equality
 * compares ids only, and the text form is the passage's.
 */
package com.obtevio.cadrebible.bookmark;

import com.obtevio.cadrebible.book.Passage;

import java.util.Date;

/**
 * A bookmark: its passage, a store key, an id, labels, a checked flag and a date.
 */
public class Bookmark
{
    /**
     * Key under which categories and tags are attached, together with the type string "Bookmark".
     */
    private String passageKey;
    /**
     * Defaults to 0, so a bookmark whose id was never set is inserted on save rather than updated.
     */
    private int bookmarkId;
    private Passage reference;
    /**
     * May stay null; the save loop checks for null before adding tag links.
     */
    private Tag[] labels;
    private boolean checked;
    private Date date;
    
    /**
     * @return the bookmarkId
     */
    public int getBookmarkId()
    {
        return bookmarkId;
    }
    
    /**
     * @param bookmarkId the bookmarkId to set
     */
    public void setBookmarkId(int bookmarkId)
    {
        this.bookmarkId = bookmarkId;
    }
    
    /**
     * @param reference the reference to set
     */
    public void setReference(Passage reference)
    {
        this.reference = reference;
    }
    
    /**
     * @param passageKey the passageKey to set
     */
    public void setPassageKey(String passageKey)
    {
        this.passageKey = passageKey;
    }
    
    /**
     * @param date the date to set
     */
    public void setDate(Date date)
    {
        this.date = date;
    }
    
    /**
     * @param isChecked the isChecked to set
     */
    public void setChecked(boolean isChecked)
    {
        this.checked = isChecked;
    }
    
    /**
     * @param labels the labels to set
     */
    public void setLabels(Tag[] labels)
    {
        this.labels = labels;
    }    
    
    /**
     * @return the reference
     */
    public Passage getReference()
    {
        return reference;
    }
    
    /**
     * @return the date
     */
    public Date getDate()
    {
        return date;
    }
    
    /**
     * @return the labels
     */
    public Tag[] getLabels()
    {
        return labels;
    }
    
    /**
     * @return the isChecked
     */
    public boolean isChecked()
    {
        return checked;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object arg0)
    {
        boolean rv = (arg0 instanceof Bookmark);
        if (rv)
        {
            // Example: two unsaved bookmarks both have id 0 and so compare equal, whatever their
            // passages.
            rv &= ((Bookmark) arg0).getBookmarkId() == this.getBookmarkId();
        }
        return rv;
    }
    
    
    /**
     * @return the passageKey
     */
    public String getPassageKey()
    {
        return passageKey;
    }
    
    @Override
    public String toString()
    {
        // The reference must be set first; a null reference throws NullPointerException here.
        return reference.toString();
    }
    
    
}
