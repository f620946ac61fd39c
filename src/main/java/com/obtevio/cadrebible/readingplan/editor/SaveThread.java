/*
 * Runs plan generation on its own thread and stores the resulting plan in the editor.
 */
package com.obtevio.cadrebible.readingplan.editor;

import com.obtevio.cadrebible.plan.chronology.ChronologyOrder;

class SaveThread extends Thread {
    final SaveClickListener clickListener;

    private final ChronologyOrder planBuilder;

    /**
     * Basic constructor.
     *
     * @param clickListener
     *            the instance to which we are attached
     * @param planBuilder
     *            the builder being used
     */
    SaveThread(SaveClickListener clickListener, ChronologyOrder planBuilder) {
        super();
        this.clickListener = clickListener;
        this.planBuilder = planBuilder;
    }

    /**
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // Duration is the spinner position plus one, the unit is the DurationUnit at index
        // editor.durationUnit, and the editor itself, a RequestCallback, is passed last. The
        // returned plan replaces editor.original, which is what RetrySaveListener later hands to
        // the callback.
        clickListener.editor.original = ReadingPlanGenerator.getInstance()
                        .generatePlan(clickListener.editor.selectedVersion,
                                        clickListener.editor.titleField.getText().toString(),
                                        clickListener.editor.durationSpinner.getSelectedItemPosition() + 1,
                                        DurationUnit.values()[clickListener.editor.durationUnit],
                                        clickListener.editor.readings.toArray(new String[0]),
                                        planBuilder, clickListener.editor);
    }
}
