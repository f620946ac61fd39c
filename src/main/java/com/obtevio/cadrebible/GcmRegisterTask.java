/*
 * Registers the device for cloud messaging off the UI thread. The background step gets or creates
 * the activity's messaging instance, registers with the activity's sender id, stores the
 * registration id and sends it on. It returns a status text, which onPostExecute passes to an
 * empty hook.
 */
package com.obtevio.cadrebible;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Cloud messaging registration task.
 */
class GcmRegisterTask extends AsyncTask<Void, Void, String> {
    final MainActivity activity;

    GcmRegisterTask(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Register GCM in background.
     *
     * @param params the parameters
     * @return the status message
     */
    protected String registerInBackground(Void... params) {
        String msg;
        // Names the worker thread so it can be found in thread dumps and logs.
        Thread.currentThread().setName("GCMRegisterInBackground");
        try {
            if (activity.gcm == null) {
                activity.gcm = GoogleCloudMessaging.getInstance(activity);
            }
            activity.registrationId = activity.gcm.register(activity.senderId);
            msg = "Device registered, registration ID=" + activity.registrationId;
            activity.storeRegistrationId();
            activity.sendRegistrationId(activity,
                    activity.registrationId);
        } catch (IOException e) {
            // An IOException thrown anywhere in the try ends the work there and becomes the status
            // text.
            msg = "Error :" + e.getMessage();
        }
        return msg;
    }

    /**
     * Called on registered.
     *
     * @param msg the message
     */
    protected void onRegistered(String msg) {

    }

    @Override
    protected String doInBackground(Void... params) {
        return registerInBackground(params);
    }

    @Override
    protected void onPostExecute(String msg) {
        onRegistered(msg);
    }
}
