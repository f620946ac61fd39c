/*
 * When run, passes its stored position to the activity's showPosition as both arguments, so 5
 * becomes showPosition(5, 5).
 */
package com.obtevio.cadrebible;

class ShowPositionRunner implements Runnable {
    final MainActivity activity;
    private final int position;

    ShowPositionRunner(final MainActivity activity, final int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        activity.showPosition(position, position);
    }
}
