package com.obtevio.cadrebible.browser;

/** Listener for panel-related events. */
public interface PanelListener {
    /**
     * page is the newly shown page.
     */
    void onPageChanged(int page);
    /**
     * Called when a panel window closes.
     */
    void onWindowClosed();
}
