package com.obtevio.cadrebible;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtevio.cadrebible.book.BaseBook;
import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.calendar.DevotionalDatabase;
import com.obtevio.cadrebible.calendar.DevotionalReference;
import com.obtevio.cadrebible.readingplan.ReadingPlanModule;
import com.obtevio.cadrebible.browser.ReferenceHistoryItem;
import com.obtevio.cadrebible.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class loads and displays a reference on a window.
 */
class ReferenceLoadTask extends AsyncTask {
    /**
     * Background task that parses a reference, updates passage state and then shows it in a
     * window.
     */
    final MainActivity activity;

    // The text of the reference
    private String reference;

    // The destination WebView and TextView for the reference
    private TextView textView;
    private WebView webView;

    // Passage objects for the reference
    // If the reference is a parallel passage these will be different
    Passage firstReference;
    Passage secondReference;

    // The name of the window and the object of the book the reference is from
    private String windowName;
    private BaseBook book;

    ReferenceLoadTask(MainActivity a) {
        activity = a;
    }

    // Works out the reference text and (potentially) parallel references
    protected Boolean loadReference(Object... params) {
        Thread.currentThread().setName("TopReferenceTask");
        Boolean success = false;
        windowName = (String) params[0];
        reference = (String) params[1];
        Log.d("TopReferenceTask", reference);
        book = (BaseBook) params[2];
        textView = (TextView) params[3];
        webView = (WebView) params[4];
        // If the window displays a ReadingPlanModule, stop here
        if ((windowName.equals("Main") && MainActivity.mainBook instanceof ReadingPlanModule) || (windowName.equals("Split") && MainActivity.splitBook instanceof ReadingPlanModule)) {
            // Reading-plan windows are not loaded here; false makes displayReference do nothing.
            return success;
        }
        // The reference is colon-separated, e.g. "KJV:1:43:3:16" gives database "KJV" and four
        // numeric parts.
        String tokens[] = reference.split("[:]");
        String[] keys;
        // References with six parts carry an extra reading value
        if (tokens.length == 6) {
            keys = new String[]{"Database", "Division", "Book", "Chapter", "Verse", "Reading"};
        } else {
            keys = new String[]{"Database", "Division", "Book", "Chapter", "Verse"};
        }
        // Create a Map object for the reference
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(keys[0], tokens[0]);
        // Every part after the first must be an integer or parseInt throws; more than six parts
        // overruns keys.
        for (int i = 1; i < tokens.length; i++) {
            map.put(keys[i], Integer.parseInt(tokens[i]));
        }
        // Create the correct book object for this reference
        if (!book.getBookId().equals(tokens[0]) && !book.getBookInfo().getKind().equals("ParallelBook")) {
            book = BookFactory.getInstance().getBook(tokens[0]);
        }
        // Check if the reference is in a parallel book
        if (book.getBookInfo().getKind().equals("ParallelBook")) {
            BaseBook drillToBook = BookFactory.getInstance().getBook(tokens[0]);
            firstReference = drillToBook.getCurrentPassage();
            firstReference.fromMap(map, true);
            // For a parallel book, the first passage comes from the target database and the second
            // is its resolved counterpart.
            secondReference = drillToBook.resolvePassage(firstReference);
        } else {
            firstReference = book.getCurrentPassage();
            firstReference.fromMap(map, true);
            // If the reference isn't in a parallel book, secondReference stays the same
            secondReference = firstReference;
        }

        // Set the current passage and mark it as read
        if (!book.getBookInfo().getKind().equals("ParallelBook")) {
            // Parallel books skip this block, so their current passage and reading progress stay
            // unchanged.
            book.setCurrentPassage(firstReference);
            if (activity.currentPassage != null && windowName.equals("Main")) {
                activity.currentPassage = firstReference.copy();
                // The reading passage is moved back one verse, so speech that is running goes on
                // at the loaded verse once its current utterance completes.
                activity.currentPassage.setVerse(activity.currentPassage.getVerse() - 1);
            }
            if (book instanceof ReadingPlanModule) {
                ((ReadingPlanModule) book).markProgressRead(firstReference.getDivision(), firstReference.getBook(), 1);
            } else if (book instanceof DevotionalDatabase) {
                ((DevotionalDatabase) book).markReadingVisited(((DevotionalReference) firstReference).getReading(), firstReference.getChapter(), firstReference.getBook(), firstReference.getDivision());
            }
        }
        success = true;
        return success;
    }

    // Displays the reference text
    public void displayReference(Boolean result) {
        // Runs on the UI thread; a false result leaves the views and preferences untouched.
        if (result) {
            // Present the short reference text
            textView.setText(book.formatReference(secondReference));
            // Only apply the passage when nothing is playing
            if (MainActivity.mediaPlayer == null || !MainActivity.mediaPlayer.isPlaying()) MainActivity.applyPassage(activity, book, firstReference);
            // Store the reference text in preferences
            SharedPreferences.Editor editor;
            SharedPreferences preferences = Utils.getPreferences();
            editor = preferences.edit();
            // If the same reference is already stored for this window, the stored value is cleared
            // instead of saved again, so a repeat load toggles it.
            if ((windowName.equals("Main") && activity.mainReference != null && reference.equals(activity.mainReference)) || (windowName.equals("Split") && activity.splitReference != null && reference.equals(activity.splitReference))) {
                if (windowName.equals("Main")) {
                    activity.mainReference = null;
                } else {
                    activity.splitReference = null;
                }
            } else {
                String lr = Utils.mapToString(secondReference.toMap());
                editor.putString(windowName + "LastReference", lr);
                if (windowName.equals("Main")) {
                    activity.mainReference = reference;
                } else {
                    activity.splitReference = reference;
                }
                // Window syncing applies only from the main window when WindowsSync is 1.
                if (preferences.getInt("WindowsSync", Utils.getIntSetting("WindowsSync")) == 1) {
                    if (windowName.equals("Main")) MainActivity.syncWindows(activity, webView, firstReference);
                }
            }
            // commit writes synchronously; the history is recorded whatever branch ran above.
            editor.commit();
            // Record the reference in the history
            ReferenceHistoryItem hi = new ReferenceHistoryItem(firstReference);
            MainActivity.recordHistory(activity, windowName, hi);
        }
    }

    @Override
    protected Object doInBackground(Object... arg0) {
        return loadReference(arg0);
    }

    @Override
    public void onPostExecute(Object result) {
        displayReference((Boolean) result);
    }
}
