package com.obtevio.cadrebible.readingplan.editor;

import android.view.View;
import android.widget.AdapterView;

class DurationSelectedListener implements AdapterView.OnItemSelectedListener {
    final ReadingPlanEditor editor;

    /**
     * Basic constructor.
     *
     * @param editor
     *            the instance to which we are attached
     */
    DurationSelectedListener(ReadingPlanEditor editor) {
        this.editor = editor;
    }

    /**
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView,
     *      android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is stored directly as the duration unit code used by the plan.
        editor.durationUnit = position;
    }

    /**
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
