/*
 * Opens search through MainActivity.showSearch, ignoring which view was clicked.
 */
package com.obtevio.cadrebible;

import android.view.View;

class ShowSearchListener implements View.OnClickListener {
    final MainActivity activity;

    ShowSearchListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View v) {
        activity.showSearch();
    }
}
