package com.obtevio.cadrebible.search;

/**
 * Different views for the SearchView object.
 */
enum ViewMode {
    /**
     * MODE_SETTING shows the search options; MODE_RESULT shows the result list.
     */
    MODE_SETTING, MODE_RESULT;
}
