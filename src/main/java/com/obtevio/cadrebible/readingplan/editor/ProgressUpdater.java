package com.obtevio.cadrebible.readingplan.editor;

class ProgressUpdater implements Runnable {
    final ReadingPlanEditor editor;

    private final float progress;

    /**
     * Basic constructor.
     *
     * @param editor
     *            the instance to which we are attached
     * @param progress
     *            the updated progress
     */
    ProgressUpdater(ReadingPlanEditor editor, float progress) {
        this.editor = editor;
        this.progress = progress;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Each callback counts one reading, so the day is the number of readings done divided by
        // readings per day, plus 1. For example, the fifth callback with two readings per day
        // shows Day 3.
        int d = ++editor.dayCount / (editor.readingSpinner.getSelectedItemPosition() + 1) + 1;
        editor.progressBar.setProgress((int) progress);
        editor.dayLabel.setText("Day " + d);
    }
}
