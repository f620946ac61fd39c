package com.obtevio.cadrebible;

import android.view.View;

/**
 * Supplies the views a panel layout arranges: one main view plus three groups of views.
 */
public interface PanelProvider {
	
	View getMainView();
	
	View[] getPrimaryViews();
	
	View[] getSecondaryViews();
	
	View[] getTertiaryViews();
	
	/** Called when the panel is closed; panels that keep nothing open need not override it. */
	default void onClose() {
	}

}
