package com.obtevio.cadrebible;

import java.util.Iterator;

/**
 * Runs every queued reload once, then empties the shared queue.
 */
class PendingTaskRunner implements Runnable {
    final MainActivity activity;

    PendingTaskRunner(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final Iterator<Reloadable> it = MainActivity.pendingActions.iterator();
        while (it.hasNext()) {
            final Reloadable reloadable = it.next();
            // A reload that adds to pendingActions while iterating makes the iterator fail.
            reloadable.reload();
        }
        // Cleared after the loop, so anything queued during it is dropped too.
        MainActivity.pendingActions.clear();
    }
}
