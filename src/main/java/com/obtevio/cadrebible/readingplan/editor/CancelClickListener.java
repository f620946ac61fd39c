package com.obtevio.cadrebible.readingplan.editor;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final ReadingPlanEditor editor;

    /**
     * Basic constructor.
     *
     * @param editor
     *            the instance to which we are attached
     */
    CancelClickListener(ReadingPlanEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        // Leaves without saving and lets the listener refresh.
        if (editor.callback != null) {
            editor.callback.onDataRefreshed();
        }
    }
}
