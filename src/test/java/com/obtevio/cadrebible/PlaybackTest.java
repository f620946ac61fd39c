/*
 * Drives audio, reading aloud and auto-scroll from the main window's controls and checks their
 * effect on the current passage and the page. Audio plays through ShadowMediaPlayer, whose clip
 * length is registered before the book opens. Reading aloud uses the shadow speech engine, whose
 * spoken list the tests read. Auto-scroll is measured as the main window's scroll offset over
 * looper time. The looper field is advanced directly where timing matters, and pump is used where
 * posted work only needs to settle.
 */
package com.obtevio.cadrebible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtevio.cadrebible.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/**
 * Audio, reading aloud and auto-scroll, started from the main window's controls. Robolectric's
 * clock is run in fixed steps where the timing matters, and the speech engine's start and
 * completion are played the way the framework plays them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends MainActivityTestCase {

	/**
	 * Media timers and scroll steps run on this looper, so idleFor sets exactly how much playback
	 * time passes.
	 */
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

	@Test
	public void playsAStoryPausesAndStops() throws Exception {
		openStories();
		View bar = activity.findViewById(R.id.audioToolbar);
		// After opening, the player exists but is not playing.
		assertFalse(MainActivity.mediaPlayer.isPlaying());

		// Play; a pause halfway through the first clip (0-160 ms) holds the story on verse 1.
		activity.findViewById(R.id.audioPlay).performClick();
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		// 100 ms in, still inside the first clip, which runs 0 to 160 ms.
		looper.idleFor(Duration.ofMillis(100));
		activity.findViewById(R.id.audioPlay).performClick();
		// A whole second while paused moves neither the clip nor the verse.
		looper.idleFor(Duration.ofSeconds(1));
		assertEquals(1, MainActivity.mainBook.getCurrentPassage().getVerse());
		// Resumed, the clip plays its last 60 ms before the story moves on and plays verse 2.
		activity.findViewById(R.id.audioPlay).performClick();
		looper.idleFor(Duration.ofMillis(30));
		// 100 + 30 = 130 ms played, which is short of the clip's 160 ms end.
		assertEquals(1, MainActivity.mainBook.getCurrentPassage().getVerse());
		looper.idleFor(Duration.ofMillis(50));
		// 100 + 80 = 180 ms has passed the end at 160, so verse 2's clip has started.
		assertEquals(2, MainActivity.mainBook.getCurrentPassage().getVerse());
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		int position = MainActivity.mediaPlayer.getCurrentPosition();
		// Playback position counts across clips, so a position from 160 to 320 lies in verse 2's
		// clip.
		assertTrue("at " + position, position >= 160 && position < 320);

		activity.findViewById(R.id.audioStop).performClick();
		// Stop releases the player and leaves the static field null.
		assertNull(MainActivity.mediaPlayer);
		assertEquals(View.GONE, bar.getVisibility());
		looper.idleFor(Duration.ofSeconds(1));
		// After stop, no clip ends to move the story on.
		assertEquals(2, MainActivity.mainBook.getCurrentPassage().getVerse());
	}

	@Test
	public void opensTheStoryPickedFromTheTrackList() throws Exception {
		openStories();
		activity.findViewById(R.id.play_label).performClick();
		ShadowAlertDialog tracks = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The track list names the book's stories in order, and item 1 opens the second.
		assertEquals("[Boat, Tree]", Arrays.toString(tracks.getItems()));
		tracks.clickOnItem(1);
		assertTrue(pumpUntil(() -> page(MainActivity.mainWebView).contains("<b>The Tall Tree</b>"), 10000));
		// The second story is book 2 of the children's book.
		assertEquals(2, MainActivity.mainBook.getCurrentPassage().getBook());
	}

	@Test
	public void readsVerseAfterVerseUntilStopped() throws Exception {
		// Tools item 7 turns on reading aloud and shows its bar.
		pickTool(7);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ttsToolbar).getVisibility());
		// The framework runs the started service, and the engine reports it is ready.
		Intent started = shadowOf(app).getNextStartedService();
		MainActivity.ttsService.onStartCommand(started, 0, 1);
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

		activity.findViewById(R.id.ttsToggle).performClick();
		ShadowTextToSpeech speech = shadowOf(engine);
		// The first utterance comes from a reading thread, so this waits in real time instead of
		// running the looper.
		for (long end = System.currentTimeMillis() + 5000; speech.getSpokenTextList().isEmpty()
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		assertEquals("[At first the valley was quiet and the river ran clear.]", speech.getSpokenTextList().toString());
		// The engine's start and completion of the utterance are the next tasks of the main thread.
		for (int i = 0; i < 50 && speech.getSpokenTextList().size() < 2; i++) {
			// At most 50 tasks, so a completion that never comes ends the loop instead of hanging.
			looper.runOneTask();
		}
		assertEquals("The morning light came over the hills and warmed the stones.", speech.getSpokenTextList().get(1));

		activity.findViewById(R.id.ttsToggle).performClick();
		pump(300);
		assertFalse(MainActivity.speaking);
		// After the toggle, nothing beyond the two utterances is spoken.
		assertEquals(2, speech.getSpokenTextList().size());

		// Resumed, reading goes on after the last verse read, and past the chapter's end.
		activity.findViewById(R.id.ttsToggle).performClick();
		// Six utterances in all; index 2 is the verse after index 1's.
		speakUntil(speech, 6);
		assertEquals("Birds gathered in the tall trees beside the water.", speech.getSpokenTextList().get(2));
		assertEquals("A gardener planted seeds in long straight rows.", speech.getSpokenTextList().get(5));
		activity.findViewById(R.id.ttsToggle).performClick();
		pump(300);

		// A jump after reading, whose page reports its top verse: the verse stays whole, and
		// reading starts again there.
		tapLink("internal://jump?kjv:1:2:1:1");
		// The page's report of its top verse; afterwards the reference label shows Exod 1:1 and
		// MainLastReference saves verse 1.
		tapLink("internal://topreference?kjv:1:2:1:1");
		assertTrue(pumpUntil(() -> page(MainActivity.mainWebView).contains("The town had four gates")
				&& "Exod 1:1".equals(((TextView) activity.findViewById(R.id.svMain)).getText().toString()), 5000));
		assertTrue(Utils.getPreferences().getString("MainLastReference", "").contains("Verse=1"));
		// Counted before resuming, so the next utterance's index is known.
		int spoken = speech.getSpokenTextList().size();
		activity.findViewById(R.id.ttsToggle).performClick();
		speakUntil(speech, spoken + 1);
		assertEquals("The town had four gates and a market in the middle.", speech.getSpokenTextList().get(spoken));
		activity.findViewById(R.id.ttsToggle).performClick();
		pump(300);

		// A commentary read aloud goes on from its chapter's last note to the next chapter's.
		tapLink("internal://jump?mhcc:1:1:1:1:Main");
		assertTrue(pumpUntil(() -> page(MainActivity.mainWebView).contains("sums up the opening"), 5000));
		spoken = speech.getSpokenTextList().size();
		activity.findViewById(R.id.ttsToggle).performClick();
		// Six notes: the first starts with its range Gen 1:1-2, and the sixth comes from chapter
		// 2.
		speakUntil(speech, spoken + 6);
		assertTrue(speech.getSpokenTextList().get(spoken).startsWith("Gen 1:1-2"));
		assertTrue(speech.getSpokenTextList().get(spoken + 5).startsWith("Gen 2:1-2"));
		activity.findViewById(R.id.ttsToggle).performClick();
	}

	/**
	 * Waits until the engine has spoken count utterances: the reading thread's first one comes in
	 * its own time, and each completion after it is one of the main thread's next tasks.
	 */
	private void speakUntil(ShadowTextToSpeech speech, int count) throws InterruptedException {
		// Up to 5 seconds of real time. Pending looper work is run one task at a time so
		// completions are handled in order; an idle looper means a sleep while the reading thread
		// works.
		for (long end = System.currentTimeMillis() + 5000; speech.getSpokenTextList().size() < count
				&& System.currentTimeMillis() < end; ) {
			if (looper.isIdle()) Thread.sleep(20); else looper.runOneTask();
		}
	}

	@Test
	public void autoScrollsFasterAfterASpeedChangeAndStops() throws Exception {
		pickTool(8);
		View bar = activity.findViewById(R.id.scroll_toolbar_container);
		assertEquals(View.VISIBLE, bar.getVisibility());
		activity.findViewById(R.id.autoScrollToggle).performClick();
		// One second of looper time at the starting speed, which the comment below gives as 5.
		int slow = scrolledIn(Duration.ofSeconds(1));
		// Speed 5 waits 48 ms between pixels; the user drags the bar to 20, 12 ms.
		SeekBar speed = (SeekBar) activity.findViewById(R.id.autoScrollSpeed);
		// The listener is called as a drag would call it, with fromUser true.
		shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 20, true);
		int fast = scrolledIn(Duration.ofSeconds(1));
		// At 48 ms a second holds about 20 steps and at 12 ms about 83; asking only for more than
		// double leaves room for timing.
		assertTrue(slow + " then " + fast, slow > 0 && fast > 2 * slow);
		// The new speed is saved to preferences as the drag lands.
		assertEquals(20, Utils.getPreferences().getInt("AutoScrollSpeed", 0));

		activity.findViewById(R.id.autoScrollStop).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		// A step already queued may still move the last pixel.
		assertTrue(scrolledIn(Duration.ofSeconds(1)) <= 1);
	}

	/** Installs the children's book as a download is and opens it from the library, its audio bar up. */
	private void openStories() throws Exception {
		unpackServerBook("kids1");
		// Registers a 500 ms clip with no preparation delay, which the shadow player needs before
		// the book opens and loads the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getLibraryDirectory() + "/kids1/tone.wav"),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		activity.findViewById(R.id.libraryButton).performClick();
		// The library panel appears after posted work.
		assertTrue(pumpUntil(() -> activity.findViewById(R.id.book_list) != null, 10000));
		tapBook((ListView) activity.findViewById(R.id.book_list), "kids1");
		View bar = activity.findViewById(R.id.audioToolbar);
		// The audio bar shows only once the book has opened.
		assertTrue(pumpUntil(() -> bar.getVisibility() == View.VISIBLE, 10000));
	}

	/**
	 * Pixels scrolled during the given looper time; only looper tasks run, and no wall-clock time
	 * passes.
	 */
	private int scrolledIn(Duration time) {
		int y = MainActivity.mainWebView.getScrollY();
		looper.idleFor(time);
		return MainActivity.mainWebView.getScrollY() - y;
	}
}
