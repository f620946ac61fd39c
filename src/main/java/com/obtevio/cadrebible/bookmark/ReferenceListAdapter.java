/*
 * Renders rows for a results panel that can mix bookmarks, margin notes, highlights and
 * underlines, filling three text lines and a link button according to the item's type. Colour,
 * font size, typeface and icon come from the host when a row is first inflated. Recycled rows have
 * their background and top-line drawable cleared, because a highlight or underline row may have
 * set them. The AttachmentListDisplay preference decides how much passage text appears. Highlight
 * and underline rows hide the link button, pick one word of the passage from their chapter value
 * and take a colour from their verse value.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bible.sqlite.SqliteBibleDatabase;
import com.obtevio.cadrebible.util.Utils;

class ReferenceListAdapter extends ArrayAdapter<Object>
{
    /**
     * Supplies the context, the styling and the browser used by the click listeners.
     */
    final ResultsPanel host;
    
    public ReferenceListAdapter(ResultsPanel host)
    {
        super(host.context, 2130903099);
        this.host = host;
    }
    
    @Override
    public View getView(int position, View convertView, android.view.ViewGroup parent)
    {
        View v = null;
        TextView top = null;
        TextView middle = null;
        TextView bottom = null;
        ImageButton but = null;

        // A row is inflated only when there is no reusable LinearLayout. The three text views of
        // that row share one TagClickListener.
        if ((convertView == null) || !(convertView instanceof LinearLayout))
        {
            TagClickListener listener = new TagClickListener(host);
            LayoutInflater inflator = (LayoutInflater) host.context.getSystemService(host.context.LAYOUT_INFLATER_SERVICE);
            v = inflator.inflate(R.layout.referencecellview, null);
            top = (TextView) v.findViewById(R.id.referencecellview_label);
            top.setTextColor(host.textColour);
            top.setTextSize(host.fontSize + 2);
            top.setTypeface(host.typeface);
            top.setOnClickListener(listener);
            
            middle = (TextView) v.findViewById(R.id.referencecellview_subtitle);
            middle.setTextColor(host.textColour);
            middle.setTextSize(host.fontSize);
            middle.setTypeface(host.typeface);
            middle.setOnClickListener(listener);
            
            bottom = (TextView) v.findViewById(R.id.referencecellview_description);
            bottom.setTextColor(host.textColour);
            bottom.setTextSize(host.fontSize);
            bottom.setTypeface(host.typeface);
            bottom.setOnClickListener(listener);
            
            but = (ImageButton) v.findViewById(R.id.referencecellview_link);
            but.setImageDrawable(host.icon);
            but.setOnClickListener(new ReferenceClickListener(this));
        }
        else
        {
            v = (LinearLayout) convertView;
            top = (TextView) v.findViewById(R.id.referencecellview_label);
            middle = (TextView) v.findViewById(R.id.referencecellview_subtitle);
            bottom = (TextView) v.findViewById(R.id.referencecellview_description);
            but = (ImageButton) v.findViewById(R.id.referencecellview_link);
            // A reused row may still show a highlight background or an underline swatch, so both
            // are cleared before binding.
            v.setBackgroundColor(0);
            top.setCompoundDrawables(null, null, null, null);
        }
        
        // Visibility and single-line mode are restored for every row, because the branches below
        // hide or expand lines per item type.
        middle.setVisibility(View.VISIBLE);
        middle.setSingleLine(true);
        bottom.setVisibility(View.VISIBLE);
        bottom.setSingleLine(true);
        // Each text view is tagged with its item so the shared click listener knows which entry
        // was tapped.
        top.setTag(getItem(position));
        middle.setTag(getItem(position));
        bottom.setTag(getItem(position));
        but.setVisibility(View.VISIBLE);
        
        Object o = getItem(position);
        if (o instanceof Bookmark) // for bookmarks
        {
            if (((Bookmark) o).getReference() != null)
            {
                Passage ref = ((Bookmark) o).getReference();
                BaseBook book = BookFactory.getInstance().getBookOfType(ref.getBookId(), ref.getType());
                // With no loaded book, the raw reference string is the only line shown.
                if (book == null)
                {
                    top.setText(((Bookmark) o).getReference().toString());
                    middle.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                }
                else 
                {
                    top.setText(book.getBookInfo().getTitle());
                    middle.setSingleLine(false);
                    
                    SharedPreferences prefs = Utils.getPreferences();
                    // With a value of 0 only the formatted reference is shown; 1 and 2 both append
                    // the full passage text after it. Any other value sets no middle text here.
                    int type = prefs.getInt("AttachmentListDisplay", Utils.getIntSetting("AttachmentListDisplay"));
                    
                    if (type == 0)
                    {
                        middle.setText(book.formatReference(ref));
                    }
                    else if (type == 1)
                    {
                        middle.setText(book.formatReference(ref) + " " + book.formatPassageFull(ref, "Main", 0, 0, false, false, null, false, false, null));
                    }
                    else if (type == 2)
                    {
                        middle.setText(book.formatReference(ref) + " " + book.formatPassageFull(ref, "Main", 0, 0, false, false, null, false, false, null));
                    }
                
                    bottom.setVisibility(View.GONE);
                }
            }
            else
            {
                // A bookmark without a reference shows only the placeholder line.
                top.setText("No reference supplied");
                middle.setVisibility(View.GONE);
                bottom.setVisibility(View.GONE);
            }
        }
        else if (o instanceof MarginNote) // for lessons
        {
            // The note's name goes on top. Only the first verse's book is looked up, and that book
            // formats every verse in the list.
            top.setText(((MarginNote) o).getName());
            Passage[] pages = ((MarginNote) o).getVerses();
            if (pages != null && pages.length > 0)
            {
                BaseBook book = BookFactory.getInstance().getBookOfType(pages[0].getBookId(), pages[0].getType());
                if (book == null)
                {
                    middle.setText(pages[0].toString());
                    bottom.setVisibility(View.GONE);
                }
                else
                {
                    middle.setText(book.getBookInfo().getTitle());
                    bottom.setSingleLine(false);
                    bottom.setMinLines(1);
                    bottom.setMaxLines(1000);
                    
                    SharedPreferences prefs = Utils.getPreferences();
                    int type = prefs.getInt("AttachmentListDisplay", Utils.getIntSetting("AttachmentListDisplay"));

                    // Joins the references with "; " and trims the last separator. Example: two
                    // verses give "R1; R2".
                    if (type == 0)
                    {
                        StringBuffer text = new StringBuffer();
                        for (int i = 0; i < pages.length; i++)
                        {
                            text.append(book.formatReference(pages[i]));
                            text.append("; ");
                        }
                        if (text.length() > 2)
                        {
                            text.setLength(text.length() - 2);
                        }
                        bottom.setText(text.toString());
                    }
                    else if (type == 1)
                    {
                        // Each reference is followed by its passage and a blank line, and the
                        // final "\n\n" is trimmed.
                        StringBuffer text = new StringBuffer();
                        for (int i = 0; i < pages.length; i++)
                        {
                            text.append(book.formatReference(pages[i]));
                            text.append(" ");
                            text.append(book.formatPassageFull(pages[i], "Main", 0, 0, false, false, null, false, false, null));
                            text.append("\n\n");
                        }
                        if (text.length() > 2)
                        {
                            text.setLength(text.length() - 2);
                        }
                        bottom.setText(text.toString());
                    }
                    else if (type == 2)
                    {
                        // Same as type 1, but the note's description and a blank line come first.
                        StringBuffer text = new StringBuffer();
                        text.append(((MarginNote) o).getDescription());
                        text.append("\n\n");
                        for (int i = 0; i < pages.length; i++)
                        {
                            text.append(book.formatReference(pages[i]));
                            text.append(" ");
                            text.append(book.formatPassageFull(pages[i], "Main", 0, 0, false, false, null, false, false, null));
                            text.append("\n\n");
                        }
                        if (text.length() > 2)
                        {
                            text.setLength(text.length() - 2);
                        }
                        bottom.setText(text.toString());
                    }
                }
            }
            else
            {
                // A note with no verses shows only its name.
                middle.setVisibility(View.GONE);
                bottom.setVisibility(View.GONE);
            }
        }
        else if (o instanceof Highlight)
        {
            // Highlight rows have no link button.
            but.setVisibility(View.GONE);
            Passage ref = ((Highlight) o).getBook();
            BaseBook book = BookFactory.getInstance().getBookOfType(ref.getBookId(), ref.getType());
            // A chapter value above zero is used as a 1-based word position in the passage text.
            // Zero or less shows the book title and reference instead.
            if (((Highlight) o).getChapter() > 0)
            {
                if (book != null)
                {
                    String text = book.formatPassageFull(ref, "Main", 0, 0, false, false, null, false, false, null);
                    // For SQLite bibles the text may start with a bold heading, or with a leading
                    // phrase ending at ". ", "--" or ": ". skip counts the spaces in that heading
                    // so word positions start after it. Example: "<strong>Psalm 23</strong> The
                    // Lord" gives a heading that ends one character past "</strong>" and so
                    // includes the space, which makes skip 2, and chapter 1 then shows "The".
                    int skip = 0;
                    if (book instanceof SqliteBibleDatabase && text != null)
                    {
                        String a  = null;
                        if (text.startsWith("<strong>"))
                        {
                            int z = text.indexOf("</strong>");
                            if (z > 0)
                            {
                                a = text.substring(0, "</strong>".length() + z + 1);
                            }
                        }
                        else
                        {
                            int y = text.indexOf(". ");
                            if (y == -1)
                            {
                                y = text.indexOf("--");
                            }
                            if (y == -1)
                            {
                                y = text.indexOf(": ");
                            }
                            if (y != -1)
                            {
                                a = "<strong>" + text.substring(0, y + 1) + "</strong>";
                            }
                        }
                        skip = (a == null) ? 0 : a.replaceAll("[^ ]", "").length();
                    }
                    if (text != null)
                    {
                        String[] words = text.split("[ ]");
                        // This checks the chapter value plus skip against the word count, so the
                        // index below stays within the array.
                        if (words.length >= skip + ((Highlight) o).getChapter())
                        {
                            top.setText(words[skip + (((Highlight) o).getChapter() - 1)]);
                            middle.setText(book.getBookInfo().getTitle());
                            bottom.setText(book.formatReference(ref));
                        }
                        else
                        {
                            top.setText(book.getBookInfo().getTitle());
                            middle.setText(book.formatReference(ref));
                            bottom.setVisibility(View.GONE);
                        }
                    }
                    else  
                    {
                        // When the passage cannot be formatted, only the raw reference is shown.
                        top.setText(ref.toString());
                        middle.setVisibility(View.GONE);
                        bottom.setVisibility(View.GONE);
                    }
                }
                else
                {
                    top.setText(ref.toString());
                    middle.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                }
            }
            else
            {             
                if (book != null)
                {
                    top.setText(book.getBookInfo().getTitle());
                    middle.setText(book.formatReference(ref));
                    bottom.setVisibility(View.GONE);
                }
                else
                {
                    top.setText(ref.toString());
                    middle.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                }
            }
            float[] hsv = new float[3];
            // Adding 0xff000000 to the verse value makes the colour opaque. Text turns white when
            // the colour's HSV value is below 0.5 and black otherwise. Example: 0x202020 has value
            // about 0.13, so its text is white.
            Color.colorToHSV(((Highlight)o).getVerse() + 0xff000000, hsv);
            if (hsv[2] < 0.5)
            {
                top.setTextColor(0xffffffff);
                middle.setTextColor(0xffffffff);
                bottom.setTextColor(0xffffffff);
            }
            else
            {
                top.setTextColor(0xff000000);
                middle.setTextColor(0xff000000);
                bottom.setTextColor(0xff000000);
            }
            // The whole row is painted in the highlight colour.
            v.setBackgroundColor(((Highlight)o).getVerse() + 0xff000000);

        }
        else if (o instanceof Underline)
        {
            // Underline rows use the same word-picking logic as highlights. When the passage text
            // is null they fall back to the title and reference rather than the raw reference.
            but.setVisibility(View.GONE);
            Passage ref = ((Underline) o).getBook();
            BaseBook book = BookFactory.getInstance().getBookOfType(ref.getBookId(), ref.getType());
            if (((Underline) o).getChapter() > 0)
            {
                if (book != null)
                {
                    String text = book.formatPassageFull(ref, "Main", 0, 0, false, false, null, false, false, null);
                    if (text != null)
                    {
                        int skip = 0;
                        if (book instanceof SqliteBibleDatabase)
                        {
                            String a  = null;
                            if (text.startsWith("<strong>"))
                            {
                                int z = text.indexOf("</strong>");
                                if (z > 0)
                                {
                                    a = text.substring(0, "</strong>".length() + z + 1);
                                }
                            }
                            else
                            {
                                int y = text.indexOf(". ");
                                if (y == -1)
                                {
                                    y = text.indexOf("--");
                                }
                                if (y == -1)
                                {
                                    y = text.indexOf(": ");
                                }
                                if (y != -1)
                                {
                                    a = "<strong>" + text.substring(0, y + 1) + "</strong>";
                                }
                            }
                            skip = (a == null) ? 0 : a.replaceAll("[^ ]", "").length();
                        }
                        String[] words = text.split("[ ]");
                        if (words.length >= skip + ((Underline) o).getChapter())
                        {
                            top.setText(words[skip + (((Underline) o).getChapter() - 1)]);
                            middle.setText(book.getBookInfo().getTitle());
                            bottom.setText(book.formatReference(ref));
                        }
                        else
                        {
                            top.setText(book.getBookInfo().getTitle());
                            middle.setText(book.formatReference(ref));
                            bottom.setVisibility(View.GONE);
                        }                  
                    }
                    else 
                    {
                        top.setText(book.getBookInfo().getTitle());
                        middle.setText(book.formatReference(ref));
                        bottom.setVisibility(View.GONE);
                    }
                }
                else
                {
                    top.setText(ref.toString());
                    middle.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                }
            }
            else
            {             
                if (book != null)
                {
                    top.setText(book.getBookInfo().getTitle());
                    middle.setText(book.formatReference(ref));
                    bottom.setVisibility(View.GONE);
                }
                else
                {
                    top.setText(ref.toString());
                    middle.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                }
            }
            // mutate gives this row its own drawable state, so the colour filter does not tint the
            // same icon on other rows. The underline colour multiplies the icon, which is drawn
            // below the top text.
            Drawable drawable = host.context.getResources().getDrawable(R.drawable.ic_collections_sunglasses);
            drawable = drawable.mutate();
            drawable.setColorFilter(((Underline) o).getVerse() + 0xff000000, PorterDuff.Mode.MULTIPLY);
            top.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);

        }
        // The link button carries the item, which ReferenceClickListener passes to the browser.
        but.setTag(o);
        return v;
    }
    
}
