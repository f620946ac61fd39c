/*
 * Toggles pause and resume of the shared media player and keeps the activity's scheduled
 * end-of-clip callback in step with playback, then queues a control refresh.
 */
package com.obtevio.cadrebible;

import android.view.View;

class AudioPlayClickListener implements View.OnClickListener {
    final MainActivity activity;

    AudioPlayClickListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // With no player loaded, the click does nothing, not even a refresh.
        if (MainActivity.mediaPlayer == null) {
            return;
        }
        if (MainActivity.mediaPlayer.isPlaying()) {
            MainActivity.mediaPlayer.pause();
            // Cancels the pending advance so it cannot fire while paused.
            activity.handler.removeCallbacks(activity.audioRunnable);
            // The stored delay is audioOffset (where the clip ends) minus the current position,
            // the time until the advance once playback resumes.
            activity.audioDelay = activity.audioOffset
                    - MainActivity.mediaPlayer
                    .getCurrentPosition();
        } else {
            MainActivity.mediaPlayer.start();
            // Resuming schedules a fresh advance after the remaining time saved at pause, e.g.
            // offset 30000 and position 12000 leave 18000 ms.
            activity.audioRunnable = new AudioStartRunner(this);
            activity.handler.postDelayed(activity.audioRunnable,
                    activity.audioDelay);
        }
        // Posted after both branches, so the controls refresh after a pause and after a resume.
        activity.handler.post(new AudioPostRunner(this));
    }
}
