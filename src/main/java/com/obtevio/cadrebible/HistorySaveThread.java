package com.obtevio.cadrebible;

import android.content.SharedPreferences;
import android.util.Log;

import com.obtevio.cadrebible.browser.ReferenceHistoryItem;
import com.obtevio.cadrebible.util.Utils;

import java.util.ArrayList;

/**
 * Appends a reference to the main or split history and saves it to preferences.
 */
class HistorySaveThread extends Thread {
    final MainActivity activity;
    private final ReferenceHistoryItem entry;
    private final String name;

    HistorySaveThread(final MainActivity activity, final String link,
                      final ReferenceHistoryItem referenceItem) {
        this.activity = activity;
        name = link;
        entry = referenceItem;
    }

    @Override
    public void run() {
        ArrayList<ReferenceHistoryItem> historyList;
        // Any name other than "Main" selects the split history.
        if ("Main".equals(name)) {
            historyList = MainActivity.mainHistory;
        } else {
            historyList = MainActivity.splitHistory;
        }
        // Both the page turn and the page load record a passage, each on its own thread: one at a
        // time checks the last entry and adds, so a passage is not added twice.
        synchronized (HistorySaveThread.class) {
            try {
                // The entry is added if the list is empty, the last entry or its item is null, or the
                // last item differs from this one.
                if (historyList != null
                        && (historyList.size() == 0
                        || historyList.get(historyList.size() - 1) == null
                        || historyList.get(historyList.size() - 1)
                        .getItem() == null || !historyList
                        .get(historyList.size() - 1).getItem()
                        .equals(entry.getItem()))) {
                    // Add entry to history, so long as it differs from the most
                    // recent entry
                    historyList.add(entry);
                    // Limit content to maximum number of entries
                    while (historyList.size() > 100) {
                        // Oldest entries go first, so at most 100 remain, the newest ones.
                        historyList.remove(0);
                    }
                    final String historyString = Utils
                            .historyToString(historyList);
                    final SharedPreferences.Editor editor = Utils.getPreferences().edit();
                    // The key is the name plus "History", for example "MainHistory".
                    editor.putString(name + "History", historyString);
                    editor.commit();
                }
            } catch (final Exception ex) {
                // Errors are only logged, and no save happens.
                Log.e("MainActivity", "Error updating history", ex);
            }
        }
    }
}
