/*
 * Finishes a Twitter OAuth login on a background thread, using the activity's launching intent.
 * When the intent's data matches the callback prefix, it trades the stored request token and the
 * verifier query parameter for an access token, then saves the token, the secret and the login
 * flag. Any message saved while the login was pending is then sent. On failure, it logs the error
 * and posts a dialog runner to the activity's handler.
 */
package com.obtevio.cadrebible;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.obtevio.cadrebible.util.Utils;

import twitter4j.auth.AccessToken;

class TwitterOAuthThread extends Thread {
    final MainActivity activity;

    TwitterOAuthThread(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final Uri uri = activity.getIntent().getData();
        // A missing or different data URI leaves the thread with nothing to do.
        if (uri != null && uri.toString().startsWith("oauth://reader.example")) {
            final String oauthVerifier = uri
                    .getQueryParameter("oauth_verifier");
            try {
                final AccessToken accessToken = MainActivity.twitter.getOAuthAccessToken(
                        MainActivity.twitterRequestToken, oauthVerifier);
                final SharedPreferences.Editor editor = Utils.getPreferences().edit();
                editor.putString("TwitterOAuthToken", accessToken.getToken());
                editor.putString("TwitterOAuthSecret",
                        accessToken.getTokenSecret());
                editor.putBoolean("TwitterLogin", true);
                editor.commit();
                final String message = Utils.getPreferences().getString(
                        "TwitterMessage", "");

                // Send a message that was waiting for the login
                if (message != null && !"".equals(message)) {
                    // Removed and committed before sending, so a later run finds no message to
                    // send again.
                    editor.remove("TwitterMessage");
                    editor.commit();
                    activity.sendTweet(message);
                }
            } catch (final Exception ex) {
                Log.e("MainActivity.onResume",
                        "Unable to login to Twitter", ex);
                activity.handler
                        .post(new TwitterLoginErrorRunner(this));
            }
        }
    }
}
