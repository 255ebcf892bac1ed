/*
 * Runs MediaEngine against clips made on the fly. It reads metadata, executes ffmpeg command lines
 * and maps them to MediaErrors codes, reports duration and position to a listener, and cancels
 * from another thread. JUnit builds a new instance for each test, so every test gets its own
 * engine and empty durations and positions lists. The cancel test depends on the first position
 * callback: it counts down the latch that the canceller thread waits on.
 */
package com.zendaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendaren.mediaextract.TestMedia;
import com.zendaren.mediaextract.worker.task.TrimTask;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MediaEngine through the replacement in stubs/, which runs Debian's ffmpeg and ffprobe. */
@RunWith(RobolectricTestRunner.class)
public class MediaEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test gets a new engine. Listener state therefore never carries over between tests.
	 */
	private final MediaEngine engine = new MediaEngine();
	/**
	 * Copy-on-write lists can be appended by the engine's callbacks on whatever thread they run,
	 * and read by the test afterwards.
	 */
	private final List<Long> durations = new CopyOnWriteArrayList<>();
	private final List<Long> positions = new CopyOnWriteArrayList<>();

	/**
	 * Records every reported position and the kDuration of every metadata report. The first
	 * position drops the latch to zero, which tells a waiter the command is producing output.
	 * Later countDown calls on a zero latch do nothing.
	 */
	private void listen(final CountDownLatch started) {
		engine.setListener(new MediaEngine.OnInfoListener() {
			public void onPosition(long position) {
				positions.add(position);
				started.countDown();
			}

			public void onMediaInfo(HashMap metadata) {
				// The map entry is cast to Long. A report without kDuration adds null to the list.
				durations.add((Long) metadata.get(MediaEngine.MetaData.kDuration));
			}
		});
	}

	@Test
	public void retrieveMetadataReadsTheClip() throws Exception {
		File clip = TestMedia.clip(tmp.getRoot(), "clip.mp4", 3);
		HashMap meta = engine.retrieveMetadata(clip.getPath());

		long duration = (Long) meta.get(MediaEngine.MetaData.kDuration);
		// A delta of 100 accepts 2900 to 3100 ms for the 3-second clip.
		assertEquals(3000, duration, 100);
		// These checks go through assertEquals(Object, Object). They pass only if the map holds
		// Integer values, such as a boxed 176, while kDuration holds a Long.
		assertEquals(176, meta.get(MediaEngine.MetaData.kVideoWidth));
		assertEquals(144, meta.get(MediaEngine.MetaData.kVideoHeight));
		assertEquals(10, meta.get(MediaEngine.MetaData.kVideoframeRate));
		assertEquals("h264", meta.get(MediaEngine.MetaData.kVideoCodec));
		assertEquals("aac", meta.get(MediaEngine.MetaData.kAudioCodec));
	}

	@Test
	public void retrieveMetadataIsNullForAFileThatIsNotMedia() throws Exception {
		File text = tmp.newFile("notes.mp4");
		Files.writeString(text.toPath(), "not a video\n");

		// A file that is not media yields null even though it has a .mp4 name.
		assertNull(engine.retrieveMetadata(text.getPath()));
	}

	@Test
	public void trimTaskWritesTheOutputAndReportsProgress() throws Exception {
		File clip = TestMedia.clip(tmp.getRoot(), "trimmed.mp4", 3);
		// The command is built exactly as the app would queue a trim. Its output lands under
		// OUTPUT_FOLDER_PREFIX/trim with the source's file name.
		String cmd = new TrimTask(clip.getPath(), "trim", 1, 1).getTaskJobCommand();
		// Nothing awaits this latch. listen is called only to collect the callbacks.
		listen(new CountDownLatch(1));

		assertEquals(MediaErrors.RESULT_OK, engine.execute(cmd));

		File out = new File(Config.OUTPUT_FOLDER_PREFIX + "/trim/trimmed.mp4");
		assertTrue(out.length() > 0);
		// Exactly one metadata report comes in, and it carries the source's 3000 ms duration. The
		// last position comes out near 1000 ms, within 200.
		assertEquals(1, durations.size());
		assertEquals(3000, durations.get(0), 100);
		assertFalse(positions.isEmpty());
		assertEquals(1000, positions.get(positions.size() - 1), 200);
	}

	/**
	 * Class.forName also initializes the class, so any static setup in MediaPlayer runs here. The
	 * test passes as long as that does not throw.
	 */
	@Test
	public void playerClassLoadsThoughItsLibrariesAreMissing() throws Exception {
		// only the engine's libraries are built here, none of the player's
		Class.forName("com.zendaren.media.MediaPlayer");
	}

	@Test
	public void missingInputIsAnUnknownError() {
		String missing = new File(tmp.getRoot(), "missing.mp4").getPath();
		String out = new File(tmp.getRoot(), "out.mp4").getPath();

		// An input file that does not exist gives ERR_UNKNOWN, not a more specific code.
		assertEquals(MediaErrors.ERR_UNKNOWN, engine.execute("ffmpeg -i " + missing + " -y " + out));
	}

	@Test
	public void cancelCurrentInterruptsALongCommand() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		listen(started);
		Thread canceller = new Thread(() -> {
			try {
				// If no position arrives within 20 s, await returns false and the cancel still
				// happens. Only an interrupt skips the cancel.
				started.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			// This is a static call, so it reaches whichever command is running at that moment.
			MediaEngine.cancelCurrent();
		});
		canceller.start();
		String out = new File(tmp.getRoot(), "long.mp4").getPath();

		// A 600-second generated source keeps the command busy long enough to be cancelled
		// partway.
		int result = engine.execute("ffmpeg -f lavfi -i testsrc=size=640x480:rate=25:duration=600 -y " + out);

		// The join makes sure the canceller has finished before the result is checked.
		canceller.join();
		assertEquals(MediaErrors.ERR_INTERRUPTED, result);
	}
}
