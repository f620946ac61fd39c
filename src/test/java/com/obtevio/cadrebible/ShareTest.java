/*
 * Checks what each sharing route receives for the first verses of Genesis 1: the clipboard text
 * and its toast, the mail and SMS intents that are started, the Facebook status posted, and the
 * tweets a local Twitter server records. selectionBar taps verses to open the selection action
 * mode, shareBar goes from its more button to the share action mode, and confirmTweet accepts the
 * Twitter dialog. The Twitter test points the app at the server through a preference and always
 * stops the server in finally.
 */
package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.obtevio.cadrebible.server.TwitterServer;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Two verses are tapped in the main window and shared from the selection bar: copied, or through
 * the share bar by e-mail, SMS, Facebook (its stand-in) and Twitter (TwitterServer, signed in
 * through the browser and the oauth callback).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends MainActivityTestCase {

	/**
	 * Each verse is prefixed with its reference, one per line, and the hashtag line is appended;
	 * the Twitter text is this string with the hashtag line removed.
	 */
	private static final String TWO_VERSES = "Gen 1:1 At first the valley was quiet and the river ran clear.\n"
			+ "Gen 1:2 The morning light came over the hills and warmed the stones.\n#ScriptureReader";

	@Test
	public void copiesTheReferencesAndText() throws Exception {
		// Child 4 of the selection bar is the button whose click fills the clipboard.
		selectionBar(2).getChildAt(4).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(TWO_VERSES, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// The looper is run so the queued toast is shown before its text is read.
		pump(100);
		assertEquals(activity.getString(R.string.alert_copy), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesByMailSmsAndFacebook() throws Exception {
		shareBar(2).getChildAt(0).performClick();
		// The mail button starts a chooser, so the mail intent itself is read from the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(TWO_VERSES, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Bible passage", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shareBar(2).getChildAt(1).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		// The SMS intent carries only the scheme in its data and the text in the sms_body extra.
		assertEquals("sms:", sms.getDataString());
		assertEquals(TWO_VERSES, sms.getStringExtra("sms_body"));

		shareBar(2).getChildAt(2).performClick();
		pump(100);
		// The last entry of the recorded posts is read, so posts made earlier in the same run do
		// not matter.
		assertEquals(TWO_VERSES, com.facebook.StatusPostRequest.posted.get(com.facebook.StatusPostRequest.posted.size() - 1));
		assertEquals(activity.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tweetsAfterSigningInAndSplitsALongText() throws Exception {
		TwitterServer server = TwitterServer.start(0);
		try {
			// Writing the server's URL to TwitterServerUrl makes the app's Twitter calls reach
			// this server.
			Utils.getPreferences().edit().putString("TwitterServerUrl", server.url()).commit();
			// The list is read again after each wait below, so statuses posted later show up in
			// it.
			List<String> statuses = server.statuses();
			String two = TWO_VERSES.replace("\n#ScriptureReader", "");
			confirmTweet(shareBar(2), two);
			// Not signed in yet: the browser opens Twitter's sign-in, which returns to the app.
			assertTrue(pumpUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
			// The sign-in URL the browser would open is fetched directly; with redirects off, the
			// Location header of the reply is the callback URL that leads back to the app.
			HttpURLConnection signIn = (HttpURLConnection) new URL(
					shadowOf(activity).getNextStartedActivity().getDataString()).openConnection();
			signIn.setInstanceFollowRedirects(false);
			// The activity's Instrumentation is read by reflection so the callback arrives with
			// the lifecycle a return from the browser gives: pause, then new intent, then resume.
			Instrumentation framework = ReflectionHelpers.getField(activity, "mInstrumentation");
			framework.callActivityOnPause(activity);
			framework.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW,
					Uri.parse(signIn.getHeaderField("Location"))));
			framework.callActivityOnResume(activity);
			// Once the callback completes sign-in, the tweet confirmed before it is posted as the
			// first status.
			assertTrue(pumpUntil(() -> statuses.size() == 1, 10000));
			assertEquals(two, statuses.get(0));
			pump(200);
			assertEquals(activity.getString(R.string.alert_twitter_success), ShadowToast.getTextOfLatestToast());

			// Three verses are over 140 characters: they go out as two statuses, split between words.
			String three = confirmTweet(shareBar(3), null);
			// A status holds at most 140 characters, so this text has to be split.
			assertTrue(three.length() > 140);
			assertTrue(pumpUntil(() -> statuses.size() == 3, 10000));
			assertTrue(statuses.toString(), statuses.get(1).length() <= 140 && statuses.get(2).length() <= 140);
			// Joining the two statuses with one space gives back the whole text, so the split only
			// drops the space at the break.
			assertEquals(three, statuses.get(1) + " " + statuses.get(2));
		} finally {
			server.stop();
		}
	}

	/** Taps verses 1 to count of Genesis 1 and returns the buttons of the selection bar. */
	private ViewGroup selectionBar(int count) throws Exception {
		for (int verse = 1; verse <= count; verse++) {
			// The last field of the link is the verse number, so verses 1 to count are selected in
			// turn.
			tapLink("internal://verseclick?kjv:1:1:1:" + verse);
		}
		// The selection action mode is read from MainActivity's static field; the text container
		// of its custom view holds the bar's buttons.
		return (ViewGroup) MainActivity.selectionActionMode.getCustomView().findViewById(R.id.text);
	}

	/** Opens the share bar through the selection bar's more button and its share item. */
	private ViewGroup shareBar(int count) throws Exception {
		// Child 5 is the more button; it opens a popup window that holds the share item.
		selectionBar(count).getChildAt(5).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_share).performClick();
		return (ViewGroup) MainActivity.actionMode.getCustomView().findViewById(R.id.buttonContainer);
	}

	/** Taps the Twitter button and confirms the text it offers, which is returned. */
	private String confirmTweet(ViewGroup shareBar, String expected) throws Exception {
		// Child 3 of the share bar is the Twitter button, after the mail, SMS and Facebook buttons
		// at children 0 to 2.
		shareBar.getChildAt(3).performClick();
		pump(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The text to be tweeted is the first child of the dialog's custom view.
		String text = ((android.widget.TextView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0))
				.getText().toString();
		// A null expected value skips the check, for texts the caller only measures.
		if (expected != null) {
			assertEquals(expected, text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return text;
	}
}
