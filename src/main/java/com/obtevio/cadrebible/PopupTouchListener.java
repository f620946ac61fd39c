/*
 * Touch interceptor for the selection popup that closes the popup when a touch falls outside its
 * content.
 */
package com.obtevio.cadrebible;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

class PopupTouchListener implements View.OnTouchListener
{
    final SelectionActionModeCallback selection;

    PopupTouchListener(SelectionActionModeCallback s)
    {
        this.selection = s;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean isConsumed = false;
        Rect r = new Rect();
        selection.popup.getContentView().getHitRect(r);
        // A touch outside the content's hit rectangle dismisses the popup and nulls the reference,
        // so the next togglePopup builds a fresh one; true consumes that touch, while touches
        // inside are passed on.
        if (!r.contains((int) event.getX(), (int) event.getY()))
        {
            selection.popup.dismiss();
            selection.popup = null;
            isConsumed = true;
        }
        return isConsumed;
    }
}
