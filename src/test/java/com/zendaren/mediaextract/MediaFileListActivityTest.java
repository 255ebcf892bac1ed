/*
 * Tests for the Medias screen, the embedded "media_list" activity of a fully started app.
 * MediaFilesLoader is a singleton that scanned the card when the app started, so files a test
 * creates afterwards only show up after refreshFor presses Refresh and waits for their rows and
 * for the scan to end. The tests cover several areas. They check deleting from multi-choice mode
 * and from the long-press menu, the editor, open and info actions, and that a destroyed list stops
 * following the loader. They also check that a thumbnail is delivered only to the row still
 * showing its file, that Exit and Back both ask before quitting, and that settings changes reach
 * the next queued task.
 */
package com.zendaren.mediaextract;

import static com.zendaren.mediaextract.FileListActivityTest.clickOk;
import static com.zendaren.mediaextract.FileListActivityTest.countChanges;
import static com.zendaren.mediaextract.FileListActivityTest.longPress;
import static com.zendaren.mediaextract.FileListActivityTest.startApp;
import static com.zendaren.mediaextract.FileListActivityTest.row;
import static com.zendaren.mediaextract.FileListActivityTest.tap;
import static com.zendaren.mediaextract.FileListActivityTest.waitFor;
import static com.zendaren.mediaextract.FileListActivityTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendaren.media.Config;
import com.zendaren.mediaextract.loader.MediaFilesLoader;
import com.zendaren.mediaextract.loader.ThumbnailLoader;
import com.zendaren.mediaextract.loader.TaskManager;
import com.zendaren.mediaextract.worker.task.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaFileListActivityTest {

	private File mDir;
	private MainActivity mMain;
	private MediaFileListActivity mMedias;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		// Only a path. Files are created under it inside each test.
		mDir = new File(TestMedia.useCard(), "medias");
		mMain = startApp();
		mMedias = (MediaFileListActivity) mMain.getLocalActivityManager().getActivity("media_list");
		mList = (ListView) mMedias.findViewById(R.id.list);
	}

	/** Refresh from the options menu, then waits for the files' rows. */
	private void refreshFor(File... files) throws Exception {
		// Clicks the options menu item by id, as the user's Refresh would.
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_REFRESH);
		for (File f : files) {
			waitForRow(mList, f);
		}
		// Waiting for the rows alone is not enough, because the scan may still be running. It must
		// have ended so that no load is left halfway.
		waitFor("the scan to end", 20, () -> !MediaFilesLoader.getInstance().isLoading());
	}

	@Test
	public void deleteSelectedRemovesTheChosenFilesFromCardAndList() throws Exception {
		File a = TestMedia.clip(mDir, "chosen_a.mp4", 1);
		File b = TestMedia.clip(mDir, "chosen_b.mp4", 1);
		File kept = TestMedia.clip(mDir, "kept.mp4", 1);
		refreshFor(a, b, kept);
		// Multiple-choice mode makes taps toggle a row's check instead of opening the editor.
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_CHOICE_MODE);
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, mList.getChoiceMode());
		tap(mList, row(mList, a));
		tap(mList, row(mList, b));
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_DELETE_ALL);
		clickOk();
		// Also requires the kept row to remain, which shows that only the checked rows were
		// deleted, and requires the rescan to be over.
		waitFor("the chosen rows to go", 20, () -> row(mList, a) < 0 && row(mList, b) < 0 && row(mList, kept) >= 0
				&& !MediaFilesLoader.getInstance().isLoading());
		assertFalse(a.exists());
		assertFalse(b.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void tapAndEditOpenTheEditorAndOpenViewsTheFile() throws Exception {
		File clip = TestMedia.clip(mDir, "edit_me.mp4", 1);
		refreshFor(clip);
		tap(mList, row(mList, clip));
		// Outside choice mode, a tap starts MovieActivity. The path travels under the extra whose
		// key is the input_file string resource.
		Intent edit = shadowOf(mMedias).getNextStartedActivity();
		assertEquals(MovieActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(clip.getPath(), edit.getStringExtra(mMedias.getString(R.string.input_file)));

		longPress(mMedias, mList, row(mList, clip), R.id.menu_item_edit);
		assertEquals(clip.getPath(), shadowOf(mMedias).getNextStartedActivity()
				.getStringExtra(mMedias.getString(R.string.input_file)));

		longPress(mMedias, mList, row(mList, clip), R.id.menu_item_open);
		Intent open = shadowOf(mMedias).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(clip), open.getData());
		// The MIME type is set along with the file URI, here video/mp4 for the .mp4 clip.
		assertEquals("video/mp4", open.getType());

		// With activity checking on, starting an intent that no activity resolves throws. The Open
		// action must catch that and show a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no viewer is installed
		longPress(mMedias, mList, row(mList, clip), R.id.menu_item_open);
		assertEquals(mMedias.getString(R.string.error_txt_unable_to_open_file), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aClosedListNoLongerFollowsTheLoader() throws Exception {
		ListAdapter adapter = mList.getAdapter();
		// Destroys the embedded list activity. Its old adapter is kept so that later changes to it
		// can still be observed.
		mMain.getLocalActivityManager().destroyActivity("media_list", true);
		// Registered after the destroy, so only changes caused by the following refresh are
		// counted. Zero means the destroyed list no longer follows the loader.
		int[] refreshes = countChanges(adapter);
		MediaFilesLoader.getInstance().refresh();
		waitFor("the scan to end", 20, () -> !MediaFilesLoader.getInstance().isLoading());
		assertEquals(0, refreshes[0]);
	}

	@Test
	public void aThumbnailGoesOnlyToARowStillShowingItsFile() throws Exception {
		String first = new File(mDir, "first.mp4").getPath();
		// Robolectric's retriever shadow returns these values for this path: a 64x48 size, a 1000
		// duration, and a 64x48 frame at time 500000.
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaMetadataRetriever.addFrame(first, 500000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		ImageView row = new ImageView(mMedias);
		// The tag holds the path the view currently shows. The loader compares it when it delivers
		// a thumbnail.
		row.setTag(first);
		// Clears pending main-looper work so that the loop below stops only on something the
		// loader posts.
		shadowOf(Looper.getMainLooper()).idle();
		new ThumbnailLoader(mMedias).sendFetchImageMessage(row);
		// Polls for at most 200 × 50 ms, that is 10 s, until the main looper has something queued,
		// which would be the loader's posted result.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		// the row now shows another file before the first one's thumbnail arrives
		row.setTag(new File(mDir, "second.mp4").getPath());
		// Runs the posted delivery after the tag has changed. The drawable must stay unset.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(row.getDrawable());
	}

	@Test
	public void deleteFromTheLongPressMenuRemovesTheFileFromCardAndList() throws Exception {
		File doomed = TestMedia.clip(mDir, "long_press_delete.mp4", 1);
		refreshFor(doomed);
		longPress(mMedias, mList, row(mList, doomed), R.id.menu_item_delete);
		clickOk();
		waitFor("the row to go", 20, () -> row(mList, doomed) < 0);
		assertFalse(doomed.exists());
	}

	@Test
	public void mediaInfoShowsTheClipsInformation() throws Exception {
		File clip = TestMedia.clip(mDir, "info.mp4", 2);
		refreshFor(clip);
		longPress(mMedias, mList, row(mList, clip), R.id.menu_item_media_info);
		ListView info = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.info_list);
		waitFor("the information", 20, () -> info.getVisibility() == View.VISIBLE);
		// The first six rows of the info list, in this order, hold the 2-second duration as 00:02,
		// the 176x144 size, h264, 10, aac and 44100.
		String[] values = { "00:02", "176x144", "h264", "10", "aac", "44100" };
		for (int i = 0; i < values.length; i++) {
			View row = info.getAdapter().getView(i, null, info);
			assertEquals(values[i], ((TextView) row.findViewById(R.id.value)).getText().toString());
		}
	}

	@Test
	public void unselectAllClearsTheChoices() throws Exception {
		File clip = TestMedia.clip(mDir, "unselect.mp4", 1);
		refreshFor(clip);
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_CHOICE_MODE);
		tap(mList, row(mList, clip));
		// Deleting right after Unselect all reports that nothing is selected, which shows that the
		// check was cleared.
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_UNSELECT_ALL);
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_DELETE_ALL);
		assertEquals(mMedias.getString(R.string.toast_txt_no_files_selected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitAndBackAskBeforeQuitting() {
		// Exit asks for confirmation. The dialog is dismissed so the Back key can be seen to ask
		// again.
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_EXIT);
		assertEquals(mMedias.getString(R.string.string_dialog_quit_confirm_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		mMedias.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(mMedias.isFinishing());
		// Only OK makes the activity finish.
		clickOk();
		assertTrue(mMedias.isFinishing());
	}

	@Test
	public void deleteSelectedWithNoneChosenToasts() {
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_CHOICE_MODE);
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_DELETE_ALL);
		assertEquals(mMedias.getString(R.string.toast_txt_no_files_selected), ShadowToast.getTextOfLatestToast());
	}

	/** What a preference does with a value the user enters: hands it to its change listener. */
	private static void change(Preference p, Object value) {
		// Calls the preference's listener directly, since that listener is what writes the value
		// through to Config. The listener must accept the value by returning true.
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
	}

	@Test
	public void settingsChangeTheOutputFolderAndKeyFramesFlagTheNextTaskUses() throws Exception {
		shadowOf(mMedias).clickMenuItem(MediaFileListActivity.MENU_SETTINGS);
		Intent intent = shadowOf(mMedias).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		Preference folder = settings.findPreference(settings.getString(R.string.output_location_key));
		Preference keyFrames = settings.findPreference(settings.getString(R.string.only_key_frame_key));
		Config config = Config.getInstance(settings);
		// Config outlives the test, so the old values are saved and restored in finally.
		String oldFolder = config.getOutputLocation();
		boolean oldKeyFrames = config.isExportKeyFramesOnly();
		try {
			change(folder, "settings_out");
			change(keyFrames, !oldKeyFrames);
			assertEquals("settings_out", config.getOutputLocation());
			assertEquals(!oldKeyFrames, config.isExportKeyFramesOnly());

			// the next task queued from the Browse tab writes into the new folder
			File clip = TestMedia.clip(mDir, "settings_clip.mp4", 1);
			FileListActivity browse = (FileListActivity) mMain.getLocalActivityManager().getActivity("file_list");
			ListView files = (ListView) browse.findViewById(R.id.list);
			browse.refresh();
			tap(files, waitForRow(files, clip));
			browse.findViewById(R.id.btn_convert).performClick();
			Task queued;
			synchronized (TaskManager.getInstance()) { // keeps a running TaskManager thread off it
				clickOk();
				// The last task in the list is the one just queued. It is removed at once so it
				// never runs.
				queued = TaskManager.getInstance().getTasks().get(TaskManager.getInstance().getTasks().size() - 1);
				TaskManager.getInstance().removeTask(queued);
			}
			assertEquals(clip.getPath(), queued.srcFilePath);
			// The message shows the command if the check fails. The command ends with a space and
			// the output path, which is the prefix, the new settings_out folder and the source's
			// name.
			assertTrue(queued.getTaskJobCommand(), queued.getTaskJobCommand()
					.endsWith(" " + Config.OUTPUT_FOLDER_PREFIX + "/settings_out/settings_clip.mp4"));
		} finally {
			// Restores through the same listeners, so Config is written back as it was before the
			// test.
			change(folder, oldFolder);
			change(keyFrames, oldKeyFrames);
		}
		assertEquals(oldFolder, config.getOutputLocation());
		assertEquals(oldKeyFrames, config.isExportKeyFramesOnly());
	}
}
