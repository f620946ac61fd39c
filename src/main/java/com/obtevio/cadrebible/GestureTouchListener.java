/*
 * Routes every touch event on a view to a GestureDetector built around a PageFlingListener, so
 * gesture callbacks come from that listener.
 */
package com.obtevio.cadrebible;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener
{
    final MainActivity activity;
    private final GestureDetector gestureDetector;

    protected GestureTouchListener(MainActivity activit, PageFlingListener gestureListener)
    {
        this.activity = activit;
        gestureDetector = new GestureDetector(this.activity, gestureListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The detector's return value tells the view whether the event was consumed.
        return gestureDetector.onTouchEvent(event);
    }
}
