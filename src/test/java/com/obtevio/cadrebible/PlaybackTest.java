package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.obtevio.cadrebible.book.BookFactory;
import com.obtevio.cadrebible.book.Passage;
import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends MainActivityTestCase {

	@Test
	public void playsAStoryAndStops() throws Exception {
		Utils.extractZip(new File("stubs/server/books/kids1.zip").getAbsolutePath(), Utils.getLibraryDirectory(), null, false);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getLibraryDirectory() + "/kids1/tone.wav"),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		Passage story = BookFactory.getInstance().getBook("kids1").getCurrentPassage();
		activity.openPassage(story, 1);
		pumpUntil(() -> activity.findViewById(R.id.audioToolbar).getVisibility() == View.VISIBLE, 10000);
		System.out.println("PAGE " + page(MainActivity.mainWebView));
		System.out.println("MP " + MainActivity.mediaPlayer + " bar " + activity.findViewById(R.id.audioToolbar).getVisibility());
		activity.findViewById(R.id.audioPlay).performClick();
		System.out.println("playing " + MainActivity.mediaPlayer.isPlaying() + " pos " + MainActivity.mediaPlayer.getCurrentPosition());
		pump(400);
		System.out.println("now " + MainActivity.mainBook.getCurrentPassage().getVerse() + " playing " + (MainActivity.mediaPlayer != null && MainActivity.mediaPlayer.isPlaying()) + " pos " + MainActivity.mediaPlayer.getCurrentPosition());
		activity.findViewById(R.id.audioStop).performClick();
		System.out.println("MP " + MainActivity.mediaPlayer + " bar " + activity.findViewById(R.id.audioToolbar).getVisibility());
	}

	private void tools(int item) {
		activity.findViewById(R.id.toolsButton).performClick();
		((android.view.ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(item).performClick();
	}

	@Test
	public void readsAloud() throws Exception {
		tools(7);
		android.content.Intent started = shadowOf(app).getNextStartedService();
		System.out.println("STARTED " + started + " bar " + activity.findViewById(R.id.ttsToolbar).getVisibility());
		MainActivity.ttsService.onStartCommand(started, 0, 1);
		android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		activity.findViewById(R.id.ttsToggle).performClick();
		pump(300);
		System.out.println("SPOKEN " + shadowOf(tts).getSpokenTextList());
		activity.findViewById(R.id.ttsToggle).performClick();
		pump(300);
		System.out.println("SPOKEN " + shadowOf(tts).getSpokenTextList().size() + " " + MainActivity.speaking);
	}

	@Test
	public void autoScrolls() throws Exception {
		tools(8);
		System.out.println("BAR " + activity.findViewById(R.id.scroll_toolbar_container).getVisibility());
		activity.findViewById(R.id.autoScrollToggle).performClick();
		pump(1000);
		System.out.println("Y " + MainActivity.mainWebView.getScrollY());
		android.widget.SeekBar speed = (android.widget.SeekBar) activity.findViewById(R.id.autoScrollSpeed);
		shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 20, true);
		int y = MainActivity.mainWebView.getScrollY();
		pump(1000);
		System.out.println("Y " + (MainActivity.mainWebView.getScrollY() - y));
		activity.findViewById(R.id.autoScrollStop).performClick();
		y = MainActivity.mainWebView.getScrollY();
		pump(500);
		System.out.println("Y " + (MainActivity.mainWebView.getScrollY() - y) + " BAR " + activity.findViewById(R.id.scroll_toolbar_container).getVisibility());
	}
}
