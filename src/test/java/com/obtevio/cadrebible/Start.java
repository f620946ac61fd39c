/*
 * Prints the main window's reference and the first 200 characters of its page as plain text, after
 * StoreTestCase has started the app with the local server. It also saves the whole window, drawn
 * into a bitmap, as a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.obtevio.cadrebible;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (mvn -q test -Dtest=Start; its name keeps it out of the default test run): starts
 * MainActivity as the device would, prints the reference and the start of the text that the main
 * window shows, and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends StoreTestCase {
	@Test
	public void start() throws Exception {
		String html = page(MainActivity.mainWebView);
		// Only the body is converted, so head content such as styles stays out of the text; runs
		// of whitespace become a single space.
		String text = Html.fromHtml(html.substring(html.indexOf("<body"))).toString().replaceAll("\\s+", " ").trim();
		System.out.println(((TextView) activity.findViewById(R.id.svMain)).getText() + ": "
				+ text.substring(0, Math.min(text.length(), 200)));
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and try-with-resources closes the stream
		// even if compressing fails.
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to target/screen.png");
	}
}
