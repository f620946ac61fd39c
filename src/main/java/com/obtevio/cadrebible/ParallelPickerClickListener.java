/*
 * Chooses what a click opens: the library for window 2 when the split window has no book or a book
 * other than the parallel one, otherwise the parallel book picker.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ParallelPickerClickListener implements View.OnClickListener {
    final MainActivity activity;

    ParallelPickerClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        if (MainActivity.splitBook == null
                || !"_parallel_".equals(MainActivity.splitBook.getBookId())) {
            activity.showLibrary(2, false);
        } else {
            activity.showParallelBookPicker();
        }
    }
}
