/*
 * Stand-in for the net.londatiga QuickAction library's item listener, written
 * for this project (the library is not served). Only the member the project calls is here.
 */
package net.londatiga.android;

/**
 * Told which item of a QuickAction menu was picked: the menu, the item's position in it and the
 * action id it was added with.
 */
public interface ActionItemClickListener {

	void onActionItemClick(ActionMenuPopup source, int pos, int actionId);
}
