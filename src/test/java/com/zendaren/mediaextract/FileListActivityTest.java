/*
 * UI tests for the Browse screen, driven through the whole MainActivity. Each test writes files
 * under a browse folder on the card, starts the app, waits until the files' rows appear, and then
 * acts through taps, the Convert button, long-press menus and the OK button of dialogs. The other
 * activity tests import the static helpers here (startApp, waitFor, row, waitForRow, tap,
 * longPress, countChanges, clickOk), so any change to them affects those suites too. Loads and
 * tasks deliver their results on the main looper, which is why every wait idles that looper
 * instead of only sleeping.
 */
package com.zendaren.mediaextract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zendaren.media.Config;
import com.zendaren.mediaextract.loader.FileItemData;
import com.zendaren.mediaextract.loader.MediaFilesLoader;
import com.zendaren.mediaextract.loader.TaskManager;
import com.zendaren.mediaextract.service.TaskManagerService;
import com.zendaren.mediaextract.worker.task.ConvertTask;
import com.zendaren.mediaextract.worker.task.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

	private File mDir;
	private MainActivity mMain;
	private FileListActivity mBrowse;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		// This is only a path. Each test must create its files under it before calling start, so
		// the first listing can see them.
		mDir = new File(TestMedia.useCard(), "browse");
	}

	/** Starts the app as the launcher does, once the test's files are on the card. */
	private void start() throws Exception {
		mMain = startApp();
		// The Browse screen is the embedded activity registered as "file_list", and its rows live
		// in R.id.list.
		mBrowse = (FileListActivity) mMain.getLocalActivityManager().getActivity("file_list");
		mList = (ListView) mBrowse.findViewById(R.id.list);
	}

	/**
	 * Starts the app as the launcher does and waits for the Medias and Browse loads to end, so no
	 * load is left halfway (MediaFilesLoader ends a load on the main looper) when a test ends.
	 */
	static MainActivity startApp() throws Exception {
		// setup() takes the activity through create, start and resume, so the embedded tab
		// activities exist once it returns.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View loading = main.getLocalActivityManager().getActivity("file_list").findViewById(R.id.loading);
		// Both conditions are needed. The shared MediaFilesLoader flag covers the Medias scan, and
		// the loading view's visibility covers Browse's own listing.
		waitFor("the first loads", 20, () -> !MediaFilesLoader.getInstance().isLoading()
				&& loading.getVisibility() != View.VISIBLE);
		return main;
	}

	/** Idles the main looper until cond holds, for at most seconds. */
	static void waitFor(String what, int seconds, BooleanSupplier cond) throws Exception {
		// The deadline is wall-clock time. Each pass idles the main looper first so that posted
		// results are applied, then tests cond, then sleeps 50 ms to let background threads move
		// on. Twenty seconds allows about 400 passes.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		// Reached only once the deadline has passed without cond ever holding.
		fail("timed out waiting for " + what);
	}

	/** The list position of the file (its FileItemData), or -1. */
	static int row(ListView list, File file) {
		// A linear scan that matches filePath against file.getPath() exactly. A path spelled
		// differently does not match. Any item that is not a FileItemData throws
		// ClassCastException.
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			if (file.getPath().equals(((FileItemData) list.getAdapter().getItem(p)).filePath)) {
				return p;
			}
		}
		return -1;
	}

	static int waitForRow(ListView list, File file) throws Exception {
		waitFor("row " + file.getName(), 20, () -> row(list, file) >= 0);
		// The lookup is repeated because the wait condition only yields a boolean, not the
		// position.
		return row(list, file);
	}

	static void tap(ListView list, int position) {
		// A fresh row view (null convertView) and the adapter's id go to performItemClick, so the
		// list's click listener fires as it would on a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	/**
	 * A long-press on the row at position: the activity builds its context menu, which must offer
	 * itemId, and is handed that item with the row's AdapterContextMenuInfo.
	 */
	static boolean longPress(Activity activity, ListView list, int position, int itemId) {
		// The handlers receive no target view and an id of 0. Only the position carries meaning.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, info);
		// Fails here, before selecting, if the built menu does not offer itemId.
		assertNotNull(menu.findItem(itemId));
		// A plain RoboMenuItem has no menu info. The override hands back the same info the menu
		// was built with. The return value is what onContextItemSelected reports.
		return activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/** Counts the adapter's data set changes from now on, in the one slot of the array. */
	static int[] countChanges(ListAdapter adapter) {
		// A one-slot array lets the anonymous observer bump a count that the caller still holds.
		// The observer is never unregistered.
		final int[] changes = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		return changes;
	}

	static void clickOk() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Demands a showing dialog. Pressing OK on one that is already dismissed would prove
		// nothing.
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the OK handler posted to the main looper before the caller checks the
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browseListsVideosMusicAndPictures() throws Exception {
		File video = TestMedia.clip(mDir, "list_video.mp4", 1);
		File music = TestMedia.clip(mDir, "list_music.mp3", 1);
		File picture = TestMedia.picture(mDir, "list_picture.jpg");
		start();
		// icons[i] belongs to files[i]. getCreatedFromResId reports which drawable resource the
		// row's icon was loaded from.
		int[] icons = { R.drawable.filetype_video, R.drawable.filetype_music, R.drawable.filetype_image };
		File[] files = { video, music, picture };
		for (int i = 0; i < files.length; i++) {
			View v = mList.getAdapter().getView(waitForRow(mList, files[i]), null, mList);
			assertEquals(files[i].getName(), ((TextView) v.findViewById(R.id.explorer_resName)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) v.findViewById(R.id.explorer_resIcon))
					.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void convertWithNothingSelectedToasts() throws Exception {
		start();
		mBrowse.findViewById(R.id.btn_convert).performClick();
		assertEquals(mBrowse.getString(R.string.toast_txt_no_files_selected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void convertingTwoSelectedFilesQueuesAndRunsTwoConvertTasks() throws Exception {
		File a = TestMedia.clip(mDir, "convert_a.mp4", 1);
		File b = TestMedia.clip(mDir, "convert b.mkv", 1); // a space in a name, as media folders have
		start();
		waitForRow(mList, a);
		// Two taps on two different rows select both. The button's label then carries the count 2.
		tap(mList, waitForRow(mList, b));
		tap(mList, row(mList, a));
		assertEquals(mBrowse.getString(R.string.btn_txt_convert_with_number, 2),
				((TextView) mBrowse.findViewById(R.id.btn_convert)).getText().toString());
		mBrowse.findViewById(R.id.btn_convert).performClick();
		clickOk(); // the spinners' defaults: mp4 at 176x144
		assertEquals(mBrowse.getString(R.string.toast_txt_tasks_added), ShadowToast.getTextOfLatestToast());

		List<Task> mine = new ArrayList<Task>();
		// Iterates over a copy of the singleton's list. Filtering by source path leaves out tasks
		// that other tests queued.
		for (Task t : new ArrayList<Task>(TaskManager.getInstance().getTasks())) {
			if (t.srcFilePath.equals(a.getPath()) || t.srcFilePath.equals(b.getPath())) {
				assertTrue(t instanceof ConvertTask);
				mine.add(t);
			}
		}
		assertEquals(2, mine.size());
		TaskListActivity tasksTab = (TaskListActivity) mMain.getLocalActivityManager().getActivity("task_list");
		// Lets the Tasks tab's adapter pick up the new tasks before its rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Object> shown = new ArrayList<Object>();
		for (int p = 0; p < tasksTab.getListView().getAdapter().getCount(); p++) {
			shown.add(tasksTab.getListView().getAdapter().getItem(p));
		}
		assertTrue(shown.containsAll(mine));

		// Robolectric only records a started service. Creating and starting it here is what runs
		// the queue.
		Robolectric.buildService(TaskManagerService.class).create().startCommand(0, 1);
		try {
			waitFor("both tasks completed", 120, () -> mine.get(0).getStatus() == TaskManager.TaskStatus.Completed
					&& mine.get(1).getStatus() == TaskManager.TaskStatus.Completed);
			// The output folder is the prefix plus the configured location. Outputs keep the base
			// name and take .mp4, so the .mkv source becomes "convert b.mp4".
			File out = new File(Config.OUTPUT_FOLDER_PREFIX, Config.getInstance(mBrowse).getOutputLocation());
			shadowOf(Looper.getMainLooper()).idle();
			for (Task t : mine) {
				assertEquals(6, t.getResultCode());
				// the Tasks tab shows it done, with the full bar and the ok icon
				View row = tasksTab.getListView().getAdapter().getView(shown.indexOf(t), null, null);
				assertEquals(100, ((ProgressBar) row.findViewById(R.id.progress_bar)).getProgress());
				assertEquals(R.drawable.status_ok, shadowOf(((ImageView) row.findViewById(R.id.status_indicator))
						.getDrawable()).getCreatedFromResId());
			}
			assertTrue(new File(out, "convert_a.mp4").length() > 0);
			assertTrue(new File(out, "convert b.mp4").length() > 0);
		} finally {
			// Removes the tasks from the long-lived TaskManager even if an assertion failed, so
			// later tests do not see them.
			for (Task t : mine) {
				TaskManager.getInstance().removeTask(t);
			}
		}
	}

	@Test
	public void deleteFromTheLongPressMenuRemovesTheFileAndItsRow() throws Exception {
		File doomed = TestMedia.clip(mDir, "delete_me.mp4", 1);
		start();
		assertTrue(longPress(mBrowse, mList, waitForRow(mList, doomed), R.id.menu_item_delete));
		clickOk();
		// Waits for both the row and the file to go, since the delete and the list update can
		// finish at different moments.
		waitFor("the row to go", 20, () -> row(mList, doomed) < 0 && !doomed.exists());
		assertFalse(doomed.exists());
	}
}
