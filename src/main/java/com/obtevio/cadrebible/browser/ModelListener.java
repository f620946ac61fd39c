package com.obtevio.cadrebible.browser;

import com.obtevio.cadrebible.readingplan.ReadingPlanModule;

/**
 * Receives reading plan model updates.
 */
public interface ModelListener {
    /** Tells the listener that its data has been refreshed. */
    void onDataRefreshed();

    /** Tells the listener that the reading plan module has changed. */
    void onModuleChanged(ReadingPlanModule readingPlanModule);
}
