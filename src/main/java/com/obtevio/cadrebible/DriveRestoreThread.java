/*
 * Clears the pending DoDriveRestore flag. When a Google Drive account name is stored, it waits in
 * doubling steps while MainActivity.driveClient is non-null, then posts a GoogleDriveStarter to
 * the activity's handler.
 */
package com.obtevio.cadrebible;

import android.content.SharedPreferences;

import com.obtevio.cadrebible.util.Utils;

class DriveRestoreThread extends Thread {
    final MainActivity activity;

    DriveRestoreThread(MainActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        // Clear the pending restore flag
        SharedPreferences.Editor editor = Utils.getPreferences().edit();
        editor.remove("DoDriveRestore");
        editor.commit();
        // Is Google Drive linked?
        if (!Utils.getPreferences().getString("GoogleDriveAccountName", "").equals("")) {
            int waitTime = 100;
            // Sleeps 200, 400, … 51200 ms. The loop stops once driveClient is null or waitTime
            // reaches 30000 or more, so it waits at most 102200 ms.
            while (MainActivity.driveClient != null && waitTime < 30000) {
                waitTime *= 2;
                try {
                    sleep(waitTime);
                } catch (Exception ignored) {
                }
            }
            // This is posted whether the wait ended early or ran out.
            activity.handler.post(new GoogleDriveStarter(this));
        }
    }
}
