/*
 * Drives the verse-selection action mode. onCreateActionMode fills a custom bar with theme-tinted
 * buttons whose listeners share this callback and its activity, and onActionItemClicked handles
 * menu items directly. onDestroyActionMode tears the mode down and decides whether the selection
 * survives. Selection state lives in MainActivity's static lists: primarySelection and
 * secondarySelection are moved into selectedPassages before an action reads it. The popup field is
 * shared with PopupTouchListener, ShareClickListener and ShowSelectedVersesClickListener, which
 * dismiss it and set it back to null.
 */
package com.obtevio.cadrebible;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.bookmark.Highlight;
import com.obtevio.cadrebible.bookmark.Bookmark;
import com.obtevio.cadrebible.bookmark.MarginNote;
import com.obtevio.cadrebible.bookmark.PersonalDataStore;
import com.obtevio.cadrebible.bookmark.Underline;
import com.obtevio.cadrebible.util.Utils;

import java.util.ArrayList;
import java.util.Date;

/** Verse selection {@link android.view.ActionMode.Callback}. */
@SuppressLint("InflateParams")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class SelectionActionModeCallback implements android.view.ActionMode.Callback
{
    /**
     * Owning activity; the listeners reach the activity's editors, handler and flags through this
     * field.
     */
    final MainActivity activity;
    /** popup window. */
    PopupWindow                 popup;

    /**
     * Creates the callback for the given activity.
     *
     * @param activit
     *            the owning {@link MainActivity}
     */
    SelectionActionModeCallback(MainActivity activit)
    {
        this.activity = activit;
        // A null popup means none is showing, and togglePopup relies on that.
        this.popup = null;
    }

    /** Moves the pending selections into the selected passages. */
    void mergeSelections()
    {
        // Primary entries are appended before secondary ones, and each source list is cleared
        // after copying, so a second call adds nothing. Example: primary [A, B], secondary [C] and
        // an empty selectedPassages give [A, B, C], with both sources left empty.
        if (MainActivity.primarySelection != null && MainActivity.primarySelection.size() > 0)
        {
            if (MainActivity.selectedPassages == null)
                MainActivity.selectedPassages = new ArrayList<Passage>();
            MainActivity.selectedPassages.addAll(MainActivity.primarySelection);
            MainActivity.primarySelection.clear();
        }
        if (MainActivity.secondarySelection != null && MainActivity.secondarySelection.size() > 0)
        {
            if (MainActivity.selectedPassages == null)
                MainActivity.selectedPassages = new ArrayList<Passage>();
            MainActivity.selectedPassages.addAll(MainActivity.secondarySelection);
            MainActivity.secondarySelection.clear();
        }
    }

    /**
     * Shows or dismisses the actions popup.
     *
     * @param v
     *            the {@link View} to use as an anchor
     */
    void togglePopup(View v)
    {
        // The first call builds and shows the popup, and the next call closes it, because a null
        // popup stands for closed.
        if (this.popup == null)
        {
            View popupView = activity.getLayoutInflater().inflate(R.layout.selection_popup, null);
            // The popup size is fixed at 160 by 110 dp, converted to pixels.
            this.popup = new PopupWindow(popupView, Utils.dpToPx(160), Utils.dpToPx(110));
            // The background is taken from the action mode's custom view, so selectionActionMode
            // must already be set when this runs.
            this.popup.setBackgroundDrawable(MainActivity.selectionActionMode.getCustomView().getBackground());
            // Outside touches reach the interceptor, which dismisses the popup on touches outside
            // its content.
            this.popup.setOutsideTouchable(true);
            this.popup.setTouchInterceptor(new PopupTouchListener(this));
            this.popup.showAsDropDown(v);
            // Both popup actions dismiss this popup and null the field themselves.
            popupView.findViewById(R.id.popup_share).setOnClickListener(new ShareClickListener(this));
            popupView.findViewById(R.id.popup_show).setOnClickListener(new ShowSelectedVersesClickListener(this));
        }
        else
        {
            this.popup.dismiss();
            this.popup = null;
        }
    }

    /** Marks the selection to be cleared automatically. */
    void setPendingRefresh()
    {
        // Sets the flag that onDestroyActionMode also sets when the selection is not kept.
        activity.autoClearSelection = true;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.ActionMode.Callback#onActionItemClicked(android.view.ActionMode
     * , android.view.MenuItem)
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // As in mergeSelections, the pending lists are cleared after the copy, so a second click
        // does not copy the same passages into selectedPassages again.
        if (MainActivity.primarySelection != null && MainActivity.primarySelection.size() > 0)
        {
            if (MainActivity.selectedPassages == null)
                MainActivity.selectedPassages = new ArrayList<Passage>();
            MainActivity.selectedPassages.addAll(MainActivity.primarySelection);
            MainActivity.primarySelection.clear();
        }
        if (MainActivity.secondarySelection != null && MainActivity.secondarySelection.size() > 0)
        {
            if (MainActivity.selectedPassages == null)
                MainActivity.selectedPassages = new ArrayList<Passage>();
            MainActivity.selectedPassages.addAll(MainActivity.secondarySelection);
            MainActivity.secondarySelection.clear();
        }
        // Every branch reads selectedPassages after the merge above.
        switch (item.getItemId())
        {
        case R.id.action_bookmark:
            // One bookmark per selected passage, dated now with id -1. Unlike
            // BookmarkClickListener, this path opens the editor directly without finishing
            // selection mode or queuing.
            Bookmark[] bookmarks = new Bookmark[MainActivity.selectedPassages.size()];
            for (int i = 0; i < bookmarks.length; i++)
            {
                Bookmark book = new Bookmark();
                book.setReference(MainActivity.selectedPassages.get(i));
                book.setDate(new Date());
                book.setBookmarkId(-1);
                bookmarks[i] = book;
            }
            activity.showBookmarkEditor(bookmarks, null);
            break;
        case R.id.action_note:
            MarginNote note = new MarginNote();
            note.setDate(new Date());
            // The note spans every selected passage.
            note.setVerses(MainActivity.selectedPassages.toArray(new Passage[0]));
            activity.showNoteEditor(note, null);
            break;
        // For each passage, the stored highlight is reused if present, otherwise a new one gets
        // chapter 0 and verse value 16777113. It is appended to pendingHighlights, and the toolbar
        // learns whether any stored one was found.
        case R.id.action_highlight:
            boolean existing = false;
            for (Passage ref : MainActivity.selectedPassages)
            {
                Highlight bible = PersonalDataStore.getInstance().getHighlight(ref, 0);
                if (bible == null)
                {
                    bible = new Highlight();
                    bible.setBook(ref);
                    bible.setChapter(0);
                    bible.setVerse(16777113);
                }
                else
                    existing = true;
                MainActivity.pendingHighlights.add(bible);
            }
            activity.showColourPickerToolbar(existing);
            break;
        case R.id.action_underline:
            // existing was declared in the highlight case and shares the switch's scope, so this
            // case only resets it before the same reuse-or-build loop for underlines.
            existing = false;
            for (Passage ref : MainActivity.selectedPassages)
            {
                Underline bible = PersonalDataStore.getInstance().getUnderline(ref, 0);
                if (bible == null)
                {
                    bible = new Underline();
                    bible.setBook(ref);
                    bible.setChapter(0);
                    bible.setVerse(16777113);
                }
                else
                    existing = true;
                MainActivity.pendingUnderlines.add(bible);
            }
            activity.showColourPickerToolbar(existing);
            break;
        case R.id.action_copy:
            try
            {
                // This path uses the clipboard's setText, while CopyClickListener sets a ClipData;
                // both take the text from buildShareText(true).
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                String verses = activity.buildShareText(true);
                clipboard.setText(verses);
                // The toast is posted through the activity handler, not shown inline.
                activity.handler.post(new CopiedToastRunnable(this));
                activity.clearjustSelected(true);
            }
            catch (Exception ex)
            {
                //Do Nothing..
            }
            break;
        case R.id.action_more:
            // The more item shows the selected verses directly, without the popup that the bar's
            // more button opens.
            activity.showSelectedVerses();
            break;
        }
        // Share has no case in the switch, so only this check handles it, after the merge.
        if (item.getItemId() == R.id.action_share)
        {
            String shareBody = activity.buildShareText(true);
            activity.showShareMenu(shareBody);
            activity.clearjustSelected(true);
        }
        // Returns true for every item, including ids that match no branch.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.ActionMode.Callback#onCreateActionMode(android.view.ActionMode
     * , android.view.Menu)
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // The bar is an inflated custom view, and the buttons are added to its R.id.text group.
        View customView = this.activity.getLayoutInflater().inflate(R.layout.selection_actionbar, null);
        ViewGroup layout = (ViewGroup) customView.findViewById(R.id.text);
        mode.setCustomView(customView);
        SharedPreferences prefs = Utils.getPreferences();
        String selectedTheme = prefs.getString("MainSelectedTheme", Utils.getStringSetting("MainSelectedTheme"));
        // Theme settings are read from preferences under Themes_ plus the selected theme name,
        // with Utils.getStringSetting giving the default.
        final String settings = prefs.getString("Themes_" + selectedTheme, Utils.getStringSetting("Themes_" + selectedTheme));
        int bgColour = Utils.parseColour(Utils.getSettings(settings), "BackgroundColour");
        float[] hsv = new float[3];
        // The HSV value (brightness) of the background picks the icons: below 0.5 selects the _wh
        // variants. Example: #202020 has value 32/255 ≈ 0.13, so it gets _wh icons; #F0F0F0 has ≈
        // 0.94, so it gets the plain ones.
        Color.colorToHSV(bgColour, hsv);
        // While a note is being edited, the bar holds only an edit button wired to
        // NoteEditorClickListener; otherwise it gets bookmark, note, highlight, underline, copy
        // and more buttons in that order.
        if (this.activity.editingNote != null)
        {
            ImageButton button = new ImageButton(this.activity);
            button.setImageResource(hsv[2] < 0.5f ? R.drawable.ic_action_edit_wh : R.drawable.ic_action_edit);
            button.setBackgroundResource(R.drawable.border);
            button.setOnClickListener(new NoteEditorClickListener(this));
            layout.addView(button);
        }
        else
        {
            ImageButton button = new ImageButton(this.activity);
            button.setImageResource(hsv[2] < 0.5f ? R.drawable.ic_action_important_wh : R.drawable.ic_action_important);
            button.setBackgroundResource(R.drawable.border);
            button.setOnClickListener(new BookmarkClickListener(this));
            layout.addView(button);
            button = new ImageButton(this.activity);
            button.setImageResource(hsv[2] < 0.5f ? R.drawable.ic_action_edit_wh : R.drawable.ic_action_edit);
            button.setBackgroundResource(R.drawable.border);
            button.setOnClickListener(new NoteClickListener(this));
            layout.addView(button);
            button = new ImageButton(this.activity);
            button.setImageResource(hsv[2] < 0.5f ? R.drawable.ic_action_flag_wh : R.drawable.ic_action_flag);
            button.setBackgroundResource(R.drawable.border);
            button.setOnClickListener(new HighlightClickListener(this));
            layout.addView(button);
            button = new ImageButton(this.activity);
            button.setImageResource(hsv[2] < 0.5f ? R.drawable.ic_action_line_wh : R.drawable.ic_action_line);
            button.setBackgroundResource(R.drawable.border);
            button.setOnClickListener(new UnderlineClickListener(this));
            layout.addView(button);
            button = new ImageButton(this.activity);
            button.setImageResource(hsv[2] < 0.5f ? R.drawable.ic_action_copy_wh : R.drawable.ic_action_copy);
            button.setBackgroundResource(R.drawable.border);
            button.setOnClickListener(new CopyClickListener(this));
            layout.addView(button);
            button = new ImageButton(this.activity);
            // The more button uses the platform menu icon whatever the background brightness.
            button.setImageResource(android.R.drawable.ic_menu_more);
            button.setBackgroundResource(R.drawable.border);
            button.setOnClickListener(new MoreMenuClickListener(this));
            layout.addView(button);
            // Only the normal selection bar marks the selection for auto-clear on creation; the
            // note-editing bar does not.
            setPendingRefresh();
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.ActionMode.Callback#onDestroyActionMode(android.view.
     * ActionMode)
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Only the mode stored in MainActivity.selectionActionMode is torn down; destroy calls for
        // any other mode do nothing.
        if (MainActivity.selectionActionMode != null && mode.equals(MainActivity.selectionActionMode))
        {
            MainActivity.selectionActionMode.finish();
            // The static reference is cleared right after finish, so later code sees no active
            // mode.
            MainActivity.selectionActionMode = null;
            // keepSelectionOnClose, which ShowSelectedVersesClickListener sets, skips the clearing
            // and is then reset, so it affects only this close.
            if (!MainActivity.keepSelectionOnClose)
            {
                activity.autoClearSelection = true;
                activity.clearjustSelected(true);
            }
            MainActivity.keepSelectionOnClose = false;
            // editingNote is dropped only when no picker wheel view exists; with the wheel
            // present, queued actions such as NoteEditorPendingAction still read it.
            if (activity.findViewById(R.id.picker_wheel) == null)
            {
                if (activity.editingNote != null)
                {
                    activity.editingNote = null;
                }
            }
            // Runs last, after the flags and the editing note have been settled.
            activity.onSelectionModeDestroyed();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.ActionMode.Callback#onPrepareActionMode(android.view.
     * ActionMode, android.view.Menu)
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Returning false tells the platform the menu was not changed.
        return false;
    }
}
