/*
 * Posts a status update to Twitter off the UI thread and reports the outcome. doInBackground
 * passes its parameters to updateStatus, which builds a twitter4j configuration from the
 * activity's consumer key and secret and the stored OAuth token and secret, then sends the first
 * string. onPostExecute hands the returned error text, or null, to showResult on the UI thread.
 */
package com.obtevio.cadrebible;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

import com.obtevio.cadrebible.util.Utils;

/**
 * The task is raw-typed, so parameters and the result travel as Object and are cast in
 * doInBackground and onPostExecute.
 */
class TwitterStatusTask extends AsyncTask
{
    final MainActivity activity;

    TwitterStatusTask(MainActivity activit)
    {
        this.activity = activit;
    }

    /**
     * Update twitter status asynchronously.
     * 
     * @param msg
     *            the message
     * @return the error message, or null on success
     */
    protected String updateStatus(String... msg)
    { 
        // Gives the worker thread a recognisable name while it runs this call.
        Thread.currentThread().setName("UpdateTwitterStatus");
        String errorMessage = null;
        // Only the first argument is sent; any further arguments are ignored.
        String status = msg[0];
        try
        {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(this.activity.twitterConsumerKey);
            builder.setOAuthConsumerSecret(this.activity.twitterConsumerSecret);
            // The builder goes through MainActivity.setTwitterServer before build(), so whatever
            // that sets is part of the configuration.
            MainActivity.setTwitterServer(builder);
            String accessToken = Utils.getPreferences().getString("TwitterOAuthToken", "");
            String accessTokenSecret = Utils.getPreferences().getString("TwitterOAuthSecret", "");
            AccessToken at = new AccessToken(accessToken, accessTokenSecret);
            TwitterFactory tf = new TwitterFactory(builder.build());
            // The client is kept in the static MainActivity.twitter, replacing any earlier
            // instance.
            MainActivity.twitter = tf.getInstance(at);
            MainActivity.twitter.updateStatus(status);
        }
        catch (TwitterException e)
        {
            // Only a TwitterException is caught; its message becomes the result, and a null result
            // means the update succeeded.
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }

    /**
     * Shows twitter result.
     * 
     * @param errorMessage
     *            the error message
     */
    protected void showResult(String errorMessage)
    {
        // A non-null message shows an alert with the localized error text, a colon and the
        // message; null shows a success toast instead.
        if (errorMessage != null)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.alert_twitter_error_title);
            dialog.setMessage(this.activity.getString(R.string.alert_twitter_error) + ":" + errorMessage);
            dialog.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener) null);
            dialog.show();
        }
        else
        {
            Toast.makeText(activity, R.string.alert_twitter_success, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Object doInBackground(Object... params)
    {
        // Runs on the background thread; the returned string or null is delivered to
        // onPostExecute.
        return this.updateStatus((String[]) params);
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Object result)
    {
        // Runs on the UI thread, so showResult can build dialogs and toasts.
        this.showResult((String) result);
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
}
