/*
 * Builds the panel used to save, label, categorise or delete one or more bookmarks, and supplies
 * its toolbar buttons to the panel host. The constructor chooses the starting category from the
 * first bookmark and reads the theme's text colour. getMainView then inflates the layout, keeps it
 * in rootView, fills the reference heading, passage text, checked box, category spinner and label
 * spinner, and wires their listeners. populateLabels and onCategorySaved find widgets through
 * rootView, so getMainView must have run first. Helper classes take this editor and read its
 * package-visible fields; the delete and toast classes use bookmarks, callbacks, handler and
 * context.
 */
package com.obtevio.cadrebible.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevio.cadrebible.R;
import com.obtevio.cadrebible.PanelProvider;
import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.browser.PanelContent;
import com.obtevio.cadrebible.util.Utils;
import com.obtevio.cadrebible.widget.MultiChoiceSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BookmarkEditor implements CategoryDialogListener, PanelProvider
{
    /**
     * Created in the constructor with no Looper argument, so it is bound to the thread that builds
     * the editor; the delete path posts its toast through it so the toast runs on that thread.
     */
    final Handler handler;
    final Bookmark[] bookmarks;
    /**
     * May be null; after a delete, each entry is told which bookmarks changed.
     */
    final PanelContent[] callbacks;
    final Context context;
    private final int textColour;
    /**
     * Null until getMainView runs; populateLabels and onCategorySaved dereference it.
     */
    private View rootView;
    /**
     * Category preselected in the spinner; null means none chosen. onCategorySaved replaces it.
     */
    Category category;
    boolean modified = true;
    
    public BookmarkEditor(Context context, Bookmark[] bookmarks, PanelContent[] callbacks)
    {
        this.context = context;
        this.callbacks = callbacks;
        this.bookmarks = bookmarks;
        
        // Only the first bookmark decides the category. An existing bookmark, meaning one with a
        // passage key and an id above zero, uses the category already attached to that key.
        if (this.bookmarks != null && this.bookmarks.length > 0 &&
                this.bookmarks[0].getPassageKey() != null && this.bookmarks[0].getBookmarkId() > 0)
        {
            category = PersonalDataStore.getInstance().getCategoryForAttachment(this.bookmarks[0].getPassageKey(), "Bookmark");
        }
        else if (this.bookmarks != null && this.bookmarks.length > 0 &&
                this.bookmarks[0].getBookmarkId() == -1) 
        {
            // An id of -1 is treated as a new bookmark. It starts in the default category named in
            // preferences, and the built-in setting is used when no preference is stored.
            category = null;
            SharedPreferences prefs = Utils.getPreferences();
            String name = prefs.getString("DefaultBookmarkCategory", Utils.getStringSetting("DefaultBookmarkCategory"));
            // An empty name leaves category null. Otherwise the first category whose name matches
            // exactly is taken, and the loop stops as soon as category is set. No match also
            // leaves it null.
            if (!"".equals(name))
            {
                Category[] cats = PersonalDataStore.getInstance().getAllCategories();
                for (int k = 0; cats != null && k < cats.length && category == null; k++)
                {
                    if (cats[k].getName().equals(name)) 
                    {
                        category = cats[k];
                    }
                }
            }
        }
        else
        {
            // Any other case, including a null or empty bookmarks array, starts with no category.
            category = null;
        }
        
        
        // The selected theme name picks a settings string keyed "Themes_" plus that name. Its
        // TextColour entry colours the text views of the main view.
        SharedPreferences prefs = Utils.getPreferences();
        String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme")); 
        Map<String, Object> props = Utils.getSettings(prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme)));
        textColour = Utils.parseColour(props, "TextColour");

        handler = new Handler();
    }
    
    /**
     * Fills the label spinner with every tag name and ticks those attached to the first bookmark;
     * labels on later bookmarks are not consulted. rootView must already be set.
     */
    final void populateLabels()
    {
        MultiChoiceSpinner sp = (MultiChoiceSpinner) rootView.findViewById(R.id.bookmarkeditor_labels);
        
        Tag[] tags = PersonalDataStore.getInstance().getAllTags();
        Tag[] selected = null;
        if (this.bookmarks != null && this.bookmarks.length > 0)
        {
            selected = this.bookmarks[0].getLabels();
            
        }
        // A null label array becomes an empty list, so every tag starts unticked. indexOf below
        // matches tags through equals.
        List<Tag> selectedList = Arrays.asList(selected == null ? new Tag[0] : selected); 
        
        ArrayList<String> choices = new ArrayList<String>();
        // selections runs parallel to choices, so index i ticks the tag at index i. Example: tags
        // A, B and C with the bookmark labelled C give false, false, true.
        boolean[] selections = new boolean[tags.length];
        for (int i = 0; i < tags.length; i++)
        {
            choices.add(tags[i].getName());
            if (selectedList.indexOf(tags[i]) >= 0)
            {
                selections[i] = true;
            }
            else
            {
                selections[i] = false;
            }
        }
        
        sp.setItems(choices.toArray(new String[0]), selections, new BookmarkTagSelectionListener(this)); 

        
    }

    /* (non-Javadoc)
     * @see com.obtevio.cadrebible.bookmark.CategoryDialogListener#onCategorySaved(com.obtevio.cadrebible.bookmark.Category)
     */
    @Override
    public void onCategorySaved(Category category)
    {
        // Builds a new adapter so a newly saved category appears in the list, then selects it.
        // This needs rootView from getMainView.
        this.category = category;
        
        Spinner spinner = (Spinner) rootView.findViewById(R.id.bookmarkeditor_categories);
        CategoryAdapter adapter = new CategoryAdapter(context, true);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(this.category));
    }

    /* (non-Javadoc)
     * @see com.obtevio.cadrebible.bookmark.CategoryDialogListener#onCancelled()
     */
    @Override
    public void onCancelled()
    {
    }

    /* (non-Javadoc)
     * @see com.obtevio.cadrebible.bookmark.CategoryDialogListener#onCategoryDeleted(com.obtevio.cadrebible.bookmark.Category)
     */
    @Override
    public void onCategoryDeleted(Category category)
    {
    }
    
    /* (non-Javadoc)
     * @see com.obtevio.cadrebible.PanelProvider#getPrimaryViews()
     */
    @Override
    public View[] getPrimaryViews()
    {
        // The toolbar tint is converted to HSV, and the third component is its value (brightness).
        // Below 0.5 the plain icons are used, otherwise the inverse ones. Example: a black tint
        // has value 0 and gets the plain icons.
        SharedPreferences prefs = Utils.getPreferences();
        String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme")); 
        Map<String, Object> props = Utils.getSettings(prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme)));
        int toolbarTint = Utils.parseColour(props, "ToolbarTint");
        float[] hsl = new float[3];
        android.graphics.Color.colorToHSV(toolbarTint, hsl);
        
        ImageButton but = new ImageButton(context);
        // One LayoutParams object, wrap width and fill height, is shared by both buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        but.setLayoutParams(params);
        if (hsl[2] < .5)
        {
            but.setImageResource(R.drawable.ic_action_save);
        }
        else
        {
            but.setImageResource(R.drawable.ic_action_save_inverse);
        }
        but.setBackgroundResource(R.drawable.socializr_bg_toolbar_button);
        but.setOnClickListener(new BookmarkSaveClickListener(this));

        ImageButton but2 = new ImageButton(context);
        but2.setLayoutParams(params);
        if (hsl[2] < .5)
        {
            but2.setImageResource(R.drawable.ic_action_delete);
        }
        else
        {
            but2.setImageResource(R.drawable.ic_action_delete_inverse);
        }
        but2.setBackgroundResource(R.drawable.socializr_bg_toolbar_button);
        but2.setOnClickListener(new BookmarkDeleteClickListener(this));
        
        // Save comes first and delete second.
        return new View[] {but, but2};
    }

    /* (non-Javadoc)
     * @see com.obtevio.cadrebible.PanelProvider#getSecondaryViews()
     */
    @Override
    public View[] getSecondaryViews()
    {
        // There are no secondary views, so callers receive null rather than an empty array.
        return null;
    }

    /* (non-Javadoc)
     * @see com.obtevio.cadrebible.PanelProvider#getTertiaryViews()
     */
    @Override
    public View[] getTertiaryViews()
    {
        // Same brightness rule as getPrimaryViews, but here it picks the close icon.
        SharedPreferences prefs = Utils.getPreferences();
        String theme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme")); 
        Map<String, Object> props = Utils.getSettings(prefs.getString("Themes_" + theme, Utils.getStringSetting("Themes_" + theme)));
        int toolbarTint = Utils.parseColour(props, "ToolbarTint");
        float[] hsl = new float[3];
        android.graphics.Color.colorToHSV(toolbarTint, hsl);
        
        ImageButton but = new ImageButton(context);
        // The single close button fills both width and height.
        but.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        if (hsl[2] < .5)
        {
            but.setImageResource(R.drawable.ic_content_remove);
        }
        else
        {
            but.setImageResource(R.drawable.ic_content_remove_inverse);
        }
        but.setBackgroundResource(R.drawable.socializr_bg_toolbar_button);
        but.setOnClickListener(new BookmarkCloseClickListener(this));

        return new View[] {but};
    }
    
    /* (non-Javadoc)
     * @see com.obtevio.cadrebible.PanelProvider#getMainView()
     */
    @Override
    public View getMainView()
    {
        // Each call inflates a fresh layout and replaces rootView, which populateLabels and
        // onCategorySaved then use.
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.bookmarksave, null);
        rootView = v;
        v.setKeepScreenOn(true);
        
        StringBuilder data = new StringBuilder();
        StringBuilder heading = new StringBuilder();
        
        TextView txt = (TextView) v.findViewById(R.id.bookmarkeditor_reference);
        Passage sp;
        // bookmarks must be non-null here. Each reference adds its text and a comma to heading
        // and, when its book is loaded, its full formatted passage and a newline to data. A
        // bookmark without a reference adds placeholder text to the heading only.
        for (Bookmark bookmark : this.bookmarks)
        {
            sp = bookmark.getReference();
            if (sp != null)
            {
                heading.append(sp.toString());
                heading.append(",");
                BaseBook book = BookFactory.getInstance().getBookOfType(sp.getBookId(), sp.getType());
                if (book != null)
                {
                    data.append(book.formatPassageFull(sp, "Main", 0, 0, false, false, null, false, false, null));
                    data.append("\n");
                }
            }
            else
            {
                heading.append("No reference supplied,");
            }
        }
        // Drops the final newline. Example: "A\n" and "B\n" become "A\nB".
        if (data.length() > 1)
        {
            data.setLength(data.length() - 1);
        }
        
        TextView body = (TextView) v.findViewById(R.id.bookmarkeditor_referencetext);
        body.setTextColor(textColour);
        // The formatted passage carries markup. Rules become blank lines, and breaks and opening
        // div tags become newlines before the catch-all pattern strips every other tag. Doing it
        // in the other order would remove them without leaving line breaks. Example:
        // "<strong>1</strong> In<br/>the" becomes "1 In\nthe".
        String text = data.toString().replaceAll("<hr/>", "\n\n");
        text = text.replaceAll("<br/>", "\n");
        text = text.replaceAll("<div .*?>", "\n");
        text = text.replaceAll("<.*?>", "");
        body.setText(text);
        
        // Drops the trailing comma, except when the heading is two characters or fewer.
        if (heading.length() > 2)
        {
            heading.setLength(heading.length() - 1);
        }
        txt.setText(heading);
        txt.setTextColor(textColour);

        // The box starts ticked only when every bookmark is checked, and the loop stops at the
        // first unchecked one. An empty array leaves it ticked.
        boolean flag = true;
        for (int i = 0; i < bookmarks.length && flag; i++)
        {
            flag = bookmarks[i].isChecked();
        }
        CheckBox checkbox = (CheckBox) v.findViewById(R.id.bookmarkeditor_save_checked);
        checkbox.setChecked(flag);
        checkbox.setTextColor(textColour);
        checkbox.setOnCheckedChangeListener(new CategoryCheckListener(this));
        
        CategoryAdapter adapter = new CategoryAdapter(context, true);
        Spinner spinner = (Spinner) v.findViewById(R.id.bookmarkeditor_categories);
        spinner.setAdapter(adapter);
        // Preselects the category chosen in the constructor.
        spinner.setSelection(adapter.getPosition(category));
        spinner.setOnItemSelectedListener(new BookmarkCategorySelectListener(this));
        
        // Runs after rootView is assigned, which populateLabels needs.
        populateLabels();
        
        TextView colourText = (TextView) v.findViewById(R.id.bookmarkeditor_textcolour);
        colourText.setTextColor(textColour);

        colourText = (TextView) v.findViewById(R.id.bookmarkeditor_highlight);
        colourText.setTextColor(textColour);

        
        ImageButton addbutton = (ImageButton) v.findViewById(R.id.bookmarkeditor_addtag);
        addbutton.setOnClickListener(new NewCategoryListener(this));

        ImageButton save = (ImageButton) v.findViewById(R.id.bookmarkeditor_save);
        save.setOnClickListener(new ConfirmActionListener(this));
        
        
        return v;
    }
    


}
