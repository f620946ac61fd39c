/*
 * Makes the search field's right-hand compound drawable act as a search button. A touch-down
 * inside that icon's area runs the field's editor action, which reaches SearchEditorActionListener
 * and refreshes the results from page 1.
 */
package com.obtevio.cadrebible.dictionary.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

class SearchClearTouchListener implements View.OnTouchListener {
	final DictionaryListPanel panel;
	
	SearchClearTouchListener(DictionaryListPanel panel) {
		this.panel = panel;
	}

	@Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Drawable[] drawables = ((TextView)v).getCompoundDrawables();
			// Compound drawables come in left, top, right, bottom order, so index 2 is the
			// right-hand icon; with no icon there, the touch passes through unchanged.
			if (drawables != null && drawables.length > 2 && drawables[2] != null) {
				Rect bounds = drawables[2].getBounds();
				// a tap on the right-hand drawable runs the search
	            boolean tappedX = (int)event.getX() >= (v.getWidth() - bounds.width() - v.getPaddingRight())
	                    && (int)event.getX() <= (v.getWidth() - v.getPaddingRight()) 
						&& (int)event.getY() >= v.getPaddingTop()
						&& (int)event.getY() <= v.getHeight() - v.getPaddingBottom();
	            if (tappedX) {
	                // Triggers the registered OnEditorActionListener as if the keyboard action key
	                // had been pressed.
	                this.panel.queryField.onEditorAction(0);
	                return true;
	            }
			}
        }
        // Returning false leaves every other touch, such as placing the cursor, to the EditText's
        // normal handling.
        return false;
    }
}
