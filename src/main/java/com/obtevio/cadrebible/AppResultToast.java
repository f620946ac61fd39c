package com.obtevio.cadrebible;

import android.widget.Toast;

class AppResultToast implements Runnable {
    final AppResultHandler owner;

    private final com.facebook.StatusPostResponse response;

    AppResultToast(AppResultHandler appResultHandler,
                   com.facebook.StatusPostResponse response) {
        owner = appResultHandler;
        this.response = response;
    }

    // Posted to the activity's handler to display a notification of the result
    @Override
    public void run() {
        // If there is no error, display a confirmation message
        if (response.getError() == null) {
            Toast.makeText(owner.owner.owner.activity,
                    R.string.share_success, Toast.LENGTH_LONG).show();
        }
    }
}
