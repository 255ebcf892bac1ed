/*
 * Runs MovieActivity under Robolectric on a real ten-second clip made by TestMedia, and checks the
 * video views, the tool list, the tool tasks, range trimming, the wake lock and the slide menu.
 * setUp clears TaskManager and starts the activity through startMovie, which passes the clip's
 * path as the extra keyed by the input_file string. Tests that need another clip or a playable
 * platform player call startMovie again, which replaces both mController and mMovie. The tool
 * tasks finish outside the test's own calls, so the helpers poll with short sleeps and main-looper
 * idles until a dialog button or a list shows. Config and TaskManager are singletons shared by all
 * tests, so a test that changes them restores or clears them.
 */
package com.zendaren.mediaextract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendaren.media.Config;
import com.zendaren.media.MediaConfig;
import com.zendaren.media.MediaInfo;
import com.zendaren.mediaextract.loader.MediaInfoLoader;
import com.zendaren.mediaextract.loader.TaskManager;
import com.zendaren.mediaextract.worker.task.Task;
import com.zendaren.mediaextract.worker.task.TrimTask;
import com.zendaren.widget.MediaController;
import com.zendaren.widget.SlideMenu;
import com.zendaren.widget.VideoView;
import com.zendaren.widget.VideoViewFallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {

	/**
	 * Length of the test clip. TestMedia makes it at 10 frames per second with a key frame every
	 * 10 frames, so it has 100 frames and one key frame per second.
	 */
	private static final int SECONDS = 10;

	/**
	 * Kept so the wake-lock test can drive the lifecycle; startMovie reassigns it.
	 */
	private ActivityController<MovieActivity> mController;

	private MovieActivity mMovie;

	private File mClip;

	@Before
	public void setUp() throws Exception {
		// A fresh clip is written under the card's movies folder before each test.
		mClip = TestMedia.clip(new File(TestMedia.useCard(), "movies"), "movie.mp4", SECONDS);
		// a task left living by another test class would make MediaWorker refuse the tools
		TaskManager.getInstance().clearAllTasks();
		mMovie = startMovie();
	}

	private MovieActivity startMovie() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieActivity.class);
		intent.putExtra(RuntimeEnvironment.getApplication().getString(R.string.input_file), mClip.getPath());
		// setup() takes the activity through create, start and resume; the idle that follows runs
		// the work it posted.
		mController = Robolectric.buildActivity(MovieActivity.class, intent).setup();
		MovieActivity movie = mController.get();
		idle();
		return movie;
	}

	private static void idle() {
		// Runs every message now queued on the main looper, which Robolectric does not run on its
		// own.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Index is the row's position in toolsList, in the order checked by the tool-box test: trim,
	 * grab picture, extract music, export, media info.
	 */
	private View tool(int index) {
		return ((ViewGroup) mMovie.findViewById(R.id.toolsList)).getChildAt(index);
	}

	/** A tap on the fallback view shows its controller, which is the content of its window. */
	private MediaController showController() {
		View video = mMovie.findViewById(R.id.videoViewFallBack);
		// A single down event at (10, 10) is enough to bring up the controller.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle();
		return (MediaController) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView();
	}

	/** Drags on the range bar from one fraction of its width to another. */
	private static void drag(MediaController controller, float from, float to) {
		View bar = controller.findViewById(R.id.mediacontroller_ranger);
		// Positions are fractions of the bar's width. With a bar 400 px wide, drag(c, 0, 0.25f)
		// sends x = 0, 50, 100 and then an up at 100, with events 10 ms apart.
		float w = bar.getWidth();
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2 * w, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to * w, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to * w, 5, 0));
	}

	@Test
	public void platformErrorShowsMessageAndFallBackWithTheClipDuration() {
		// No media info was registered with ShadowMediaPlayer, so the platform player fails. The
		// activity then shows the message and the fallback view, whose duration must be within 100
		// ms of 10000.
		assertEquals(View.VISIBLE, mMovie.findViewById(R.id.videoMsg).getVisibility());
		assertEquals(View.GONE, mMovie.findViewById(R.id.videoView).getVisibility());
		VideoViewFallBack fallBack = (VideoViewFallBack) mMovie.findViewById(R.id.videoViewFallBack);
		assertEquals(View.VISIBLE, fallBack.getVisibility());
		assertEquals(SECONDS * 1000, fallBack.getDuration(), 100);
	}

	@Test
	public void controllerPlaysPausesAndSeeksThePlatformPlayer() {
		// a clip the platform player can play
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mClip.getPath()),
				new ShadowMediaPlayer.MediaInfo(SECONDS * 1000, 0));
		// Restarted after the media info is registered, so the new activity's VideoView can play;
		// the activity built by setUp is dropped.
		mMovie = startMovie();
		VideoView video = (VideoView) mMovie.findViewById(R.id.videoView);
		assertTrue(video.isPlaying());

		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		View controller = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		controller.findViewById(R.id.pause).performClick();
		assertFalse(video.isPlaying());

		SeekBar progress = (SeekBar) controller.findViewById(R.id.mediacontroller_progress);
		// Calls the listener directly as a user change. The assertion expects progress 500 to land
		// in the middle of the clip, at 5000 ms.
		shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 500, true);
		idle();
		assertEquals(SECONDS * 1000 / 2, video.getCurrentPosition());
	}

	@Test
	public void toolBoxListsFiveToolsAndMediaInfoShowsTheInformation() throws Exception {
		int[] names = { R.string.tool_txt_trim, R.string.tool_txt_grab_picture,
				R.string.tool_txt_extract_music, R.string.tool_txt_export, R.string.tool_txt_media_info };
		assertEquals(names.length, ((ViewGroup) mMovie.findViewById(R.id.toolsList)).getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(mMovie.getString(names[i]), ((TextView) tool(i).findViewById(R.id.text)).getText().toString());
		}

		// Tool 4 opens the media-info dialog. Its info_list turns visible once the information has
		// loaded, which is polled for up to 100 × 50 ms.
		tool(4).performClick();
		ListView info = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.info_list);
		for (int i = 0; i < 100 && info.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			idle();
		}
		// Six rows: row 0 holds the ten-second duration and row 1 the 176x144 size that TestMedia
		// encodes.
		assertEquals(6, info.getAdapter().getCount());
		assertEquals("00:10", rowValue(info, 0));
		assertEquals("176x144", rowValue(info, 1));
	}

	private static String rowValue(ListView list, int position) {
		// A null convert view makes the adapter build a fresh row to read.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.value)).getText().toString();
	}

	/** Taps a tool; waitForResult waits until the worker's dialog tells that the task went well. */
	private void runTool(int index) throws Exception {
		tool(index).performClick();
		waitForResult();
	}

	private void waitForResult() throws Exception {
		waitForResult(R.string.msg_task_result_ok);
	}

	private void waitForResult(int message) throws Exception {
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waits up to 400 × 50 ms, about 20 s, for the positive button to appear, which marks the
		// end of the task; only then is the message compared.
		for (int i = 0; i < 400 && dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(mMovie.getString(message), shadowOf(dialog).getMessage().toString());
	}

	/** The folder ExtractTask writes the clip's pictures and music to. */
	private File extractFolder() {
		// Any files left in the folder by an earlier run are deleted, so counts and checks see
		// only this run's output.
		File folder = new File(Config.OUTPUT_FOLDER_PREFIX + "/" + Config.getInstance(mMovie).getOutputLocation(), "movie");
		File[] old = folder.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		return folder;
	}

	@Test
	public void grabPicturesWritesEveryFrameOrOnlyTheKeyFrames() throws Exception {
		File folder = extractFolder();
		runTool(1);
		int frames = folder.list().length;
		// 10 seconds at 10 frames per second is 100 frames, with a tolerance of 2.
		assertEquals(SECONDS * 10, frames, 2);

		Config.getInstance(mMovie).setExportKeyFramesOnly(true);
		try {
			// Emptied again, so the count below covers only the key-frames-only run.
			extractFolder();
			runTool(1);
		} finally {
			// Restored in finally because Config is shared with every later test.
			Config.getInstance(mMovie).setExportKeyFramesOnly(false);
		}
		// the clip has a key frame every second
		assertEquals(SECONDS, folder.list().length, 1);
		assertTrue(new File(folder, "movie_1.jpg").length() > 0);
	}

	@Test
	public void extractMusicWritesTheMp3() throws Exception {
		File mp3 = new File(extractFolder(), "movie.mp3");
		runTool(2);
		// The written file is read back and must hold mp3 audio.
		assertEquals("mp3", MediaInfoLoader.getInstance().getMediaInfoSync(mp3.getPath()).audioInfo.codec);
	}

	@Test
	public void exportWritesTheChosenFormatAndSize() throws Exception {
		File out = new File(Config.OUTPUT_FOLDER_PREFIX + "/" + Config.getInstance(mMovie).getOutputLocation(),
				"movie.3gp");
		// Removing an older output makes the checks read only what this export writes.
		out.delete();
		tool(3).performClick();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) settings.findViewById(R.id.file_fmt)).setSelection(1);
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitForResult();
		MediaInfo info = MediaInfoLoader.getInstance().getMediaInfoSync(out.getPath());
		assertEquals("h263", info.videoInfo.codec);
		// The width of 176 matches the source clip.
		assertEquals(176, info.videoInfo.width);
	}

	@Test
	public void aLivingTaskRefusesTheToolsAndCancelStopsTheRunningOne() throws Exception {
		TaskManager manager = TaskManager.getInstance();
		// Any task left registered and Ongoing makes a tool tap show the one-task toast instead of
		// starting work.
		Task living = new TrimTask(mClip.getPath(), "", 0, 1);
		synchronized (manager) { // keeps a running TaskManager thread off it
			manager.addTask(living);
			living.setStatus(TaskManager.TaskStatus.Ongoing);
		}
		tool(1).performClick();
		// Removed right after the tap, so the export further down is allowed to run.
		manager.removeTask(living);
		assertEquals(mMovie.getString(R.string.toast_only_one_task_permitted, 1), ShadowToast.getTextOfLatestToast());

		// a minute exported at the largest size runs long enough to be cancelled
		mClip = TestMedia.clip(mClip.getParentFile(), "long.mp4", 60);
		mMovie = startMovie();
		tool(3).performClick();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) settings.findViewById(R.id.video_size)).setSelection(MediaConfig.supportedVideoSize.length - 1);
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waits until progress moves off 0, up to about 20 s, so the cancel reaches a task that is
		// already running.
		for (int i = 0; i < 400 && dialog.getProgress() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		// The cancel toast appears at once. The dialog reports the interrupted result only after
		// the task stops, which waitForResult polls for.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(mMovie.getString(R.string.toast_operation_canceled), ShadowToast.getTextOfLatestToast());
		waitForResult(R.string.msg_task_result_interrupted);
	}

	@Test
	public void draggedRangeIsTrimmed() throws Exception {
		MediaController controller = showController();
		// The left handle is dragged from the start to a quarter, then the right handle from the
		// end to 65%. The range is read back in thousandths of the bar.
		drag(controller, 0, 0.25f);
		drag(controller, 1, 0.65f);
		float left = controller.getRangeLeft();
		float right = controller.getRangeRight();
		assertEquals(250, left, 30);
		assertEquals(650, right, 30);

		File out = new File(Config.OUTPUT_FOLDER_PREFIX + "/" + Config.getInstance(mMovie).getOutputLocation(),
				"movie.mp4");
		out.delete();
		runTool(0);

		// the task cut whole seconds, from left to right of the clip as MovieActivity counts them;
		// a stream copy may keep a little more than it was asked for, never a whole second
		int length = (int) (SECONDS * 1000 * right / 1000f) / 1000 - (int) (SECONDS * 1000 * left / 1000f) / 1000;
		long trimmed = MediaInfoLoader.getInstance().getMediaInfoSync(out.getPath()).duration;
		assertTrue(trimmed + " ms for " + length + " s", trimmed >= length * 1000 && trimmed < (length + 1) * 1000);
	}

	@Test
	public void wholeRangeIsRefused() {
		// With no drag, the range covers the whole clip, so the trim is refused.
		tool(0).performClick();
		assertEquals(mMovie.getString(R.string.toast_target_duration_same_as_original),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rangeShorterThanASecondIsRefused() {
		MediaController controller = showController();
		// Only the right handle is dragged, to 5%, which leaves half a second of a ten-second
		// clip.
		drag(controller, 1, 0.05f);
		tool(0).performClick();
		assertEquals(mMovie.getString(R.string.toast_target_duration_too_short),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theScreenIsKeptOnOnlyWhileTheEditorIsInFront() {
		// The activity holds this lock while it is resumed.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		mController.pause().stop();
		assertFalse(lock.isHeld());
		mController.restart().resume();
		assertTrue(lock.isHeld());
		mController.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void slideMenuOpensAndCloses() {
		SlideMenu menu = (SlideMenu) mMovie.findViewById(R.id.topPanel);
		View content = mMovie.findViewById(R.id.panelContent);
		assertTrue(menu.isOpen());
		assertEquals(View.VISIBLE, content.getVisibility());

		mMovie.findViewById(R.id.panelHandle).performClick();
		// Advances the looper clock by 2 s so the menu's delayed animation steps run to the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(menu.isOpen());
		assertEquals(View.GONE, content.getVisibility());

		mMovie.findViewById(R.id.panelHandle).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(menu.isOpen());
		assertEquals(View.VISIBLE, content.getVisibility());
	}
}
