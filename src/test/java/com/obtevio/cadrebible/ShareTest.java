package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends MainActivityTestCase {

	private ViewGroup selectionBar() throws Exception {
		tapLink("internal://verseclick?kjv:1:1:1:1");
		tapLink("internal://verseclick?kjv:1:1:1:2");
		return (ViewGroup) MainActivity.selectionActionMode.getCustomView().findViewById(R.id.text);
	}

	private ViewGroup shareBar() throws Exception {
		selectionBar().getChildAt(5).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_share).performClick();
		pump(100);
		System.out.println("AM " + MainActivity.actionMode + " sel " + MainActivity.selectionActionMode);
		return (ViewGroup) MainActivity.actionMode.getCustomView().findViewById(R.id.buttonContainer);
	}

	@Test
	public void copies() throws Exception {
		selectionBar().getChildAt(4).performClick();
		pump(100);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		System.out.println("CLIP " + clipboard.getPrimaryClip().getItemAt(0).getText() + " toast " + ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mailsAndTexts() throws Exception {
		shareBar().getChildAt(0).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		System.out.println("MAIL " + mail + " " + ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras());
		shareBar().getChildAt(1).performClick();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		System.out.println("SMS " + sms + " " + sms.getExtras());
		shareBar().getChildAt(2).performClick();
		pump(100);
		System.out.println("FB " + com.facebook.bb.posted + " toast " + ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tweets() throws Exception {
		com.obtevio.cadrebible.server.TwitterServer server = com.obtevio.cadrebible.server.TwitterServer.start(0);
		try {
			com.obtevio.cadrebible.util.Utils.getPreferences().edit().putString("TwitterServerUrl", server.url()).commit();
			shareBar().getChildAt(3).performClick();
			pump(200);
			android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			android.widget.EditText field = (android.widget.EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
			System.out.println("DLG " + field.getText() + " len " + field.getText().length());
			dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			pumpUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
			Intent browser = shadowOf(activity).getNextStartedActivity();
			System.out.println("BROWSER " + browser);
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(browser.getDataString()).openConnection();
			c.setInstanceFollowRedirects(false);
			String back = c.getHeaderField("Location");
			System.out.println("BACK " + back);
			android.app.Instrumentation inst = org.robolectric.util.ReflectionHelpers.getField(activity, "mInstrumentation");
			inst.callActivityOnPause(activity);
			inst.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(back)));
			inst.callActivityOnResume(activity);
			pumpUntil(() -> !server.statuses().isEmpty(), 5000);
			pump(300);
			System.out.println("STATUSES " + server.statuses() + " toast " + ShadowToast.getTextOfLatestToast() + " dlg " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.stop();
		}
	}
}
