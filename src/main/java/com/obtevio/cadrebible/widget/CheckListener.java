package com.obtevio.cadrebible.widget;

/**
 * A listener for receiving the results of the checkbox popup.
 */
public interface CheckListener {

    /**
     * All items were set to the given state.
     */
    void onAllToggled(boolean allSelected);

    /**
     * The checked states of the items were confirmed.
     */
    void onItemsChosen(boolean[] checked);

    /**
     * The popup was closed.
     */
    void onPopupDismissed();
}
