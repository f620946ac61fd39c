/*
 * Runs the first half of the Twitter sign-in on a background thread. It builds a twitter4j client
 * from the activity's consumer key and secret and the server settings, then keeps the client and
 * the request token in static MainActivity fields for the callback step to use. Finally it sends
 * the browser to the sign-in page, and reports any TwitterException on the UI thread.
 */
package com.obtevio.cadrebible;

import android.content.Intent;
import android.net.Uri;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Starts the Twitter login off the UI thread: gets a request token from the Twitter server and
 * opens its sign-in page in the browser, which returns to the oauth://reader.example callback that
 * TwitterOAuthThread finishes.
 */
class TwitterLoginThread extends Thread {
    final MainActivity activity;

    TwitterLoginThread(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            final ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(activity.twitterConsumerKey);
            builder.setOAuthConsumerSecret(activity.twitterConsumerSecret);
            // Must run before build(), since the built Configuration cannot be changed afterwards.
            MainActivity.setTwitterServer(builder);
            final Configuration configuration = builder.build();
            MainActivity.twitter = new TwitterFactory(configuration).getInstance();
            // Kept in a static field because the token has to outlive this thread until the
            // browser returns.
            MainActivity.twitterRequestToken = MainActivity.twitter
                    .getOAuthRequestToken("oauth://reader.example");
            // The token's own getAuthenticationURL reads twitter4j's global settings, not these.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(configuration.getOAuthAuthenticationURL() + "?oauth_token="
                            + MainActivity.twitterRequestToken.getToken())));
        } catch (final TwitterException ex) {
            // Shown through the activity's handler because this runs off the UI thread, where
            // dialogs cannot be created.
            activity.handler.post(new ErrorDialogRunner(activity, ex));
        }
    }
}
