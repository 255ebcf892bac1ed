/*
 * Tests TaskListActivity as the task_list child of the MainActivity that
 * FileListActivityTest.startApp launches, against the shared TaskManager singleton. setUp and
 * tearDown empty the manager so each test sees only its own tasks. Most tasks come from add, which
 * points at a missing file and sets the state under the manager's lock. Two tests instead let
 * TaskManagerService really run a conversion on a clip from TestMedia. shown idles the main looper
 * and reads the list's adapter, and choose long-presses a task's row to pick a context-menu item.
 */
package com.zendaren.mediaextract;

import static com.zendaren.mediaextract.FileListActivityTest.clickOk;
import static com.zendaren.mediaextract.FileListActivityTest.countChanges;
import static com.zendaren.mediaextract.FileListActivityTest.startApp;
import static com.zendaren.mediaextract.FileListActivityTest.waitFor;
import static com.zendaren.mediaextract.FileListActivityTest.longPress;
import static com.zendaren.mediaextract.loader.TaskManager.TaskStatus.Canceled;
import static com.zendaren.mediaextract.loader.TaskManager.TaskStatus.Completed;
import static com.zendaren.mediaextract.loader.TaskManager.TaskStatus.Ongoing;
import static com.zendaren.mediaextract.loader.TaskManager.TaskStatus.ReadyToStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zendaren.media.MediaErrors;
import com.zendaren.media.VideoSize;
import com.zendaren.mediaextract.loader.TaskManager;
import com.zendaren.mediaextract.service.TaskManagerService;
import com.zendaren.mediaextract.worker.task.ConvertTask;
import com.zendaren.mediaextract.worker.task.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tasks are given their state under TaskManager's lock, so a TaskManager thread left running by
 * another test never takes one of them as ReadyToStart while a test looks at it.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {

	/**
	 * The same singleton that service threads started by any test class work on.
	 */
	private final TaskManager mManager = TaskManager.getInstance();
	private MainActivity mMain;
	private TaskListActivity mTasks;

	@Before
	public void setUp() throws Exception {
		TestMedia.useCard();
		// Iterates over a copy, so removing tasks does not change the list being walked.
		for (Task t : new ArrayList<Task>(mManager.getTasks())) {
			mManager.removeTask(t);
		}
		mMain = startApp();
		// The child activity registered under the id task_list.
		mTasks = (TaskListActivity) mMain.getLocalActivityManager().getActivity("task_list");
	}

	@After
	public void tearDown() {
		for (Task t : new ArrayList<Task>(mManager.getTasks())) {
			mManager.removeTask(t);
		}
	}

	/** A task in the given state; should it ever run, it fails at once on a missing file. */
	private Task add(TaskManager.TaskStatus status) {
		Task t = new ConvertTask(new File(TestMedia.CARD, "no_such_clip.mp4").getPath(), "", 0, 0, null, "mp4");
		synchronized (mManager) {
			mManager.addTask(t);
			t.setStatus(status);
		}
		return t;
	}

	private List<Object> shown() {
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = mTasks.getListView().getAdapter();
		List<Object> shown = new ArrayList<Object>();
		for (int p = 0; p < adapter.getCount(); p++) {
			shown.add(adapter.getItem(p));
		}
		return shown;
	}

	private void choose(Task t, int itemId) {
		// The row position is the task's index among the items the adapter shows.
		longPress(mTasks, mTasks.getListView(), shown().indexOf(t), itemId);
	}

	@Test
	public void cancelStopsTheRunningTaskWhichStaysCanceledAndTheNotificationFollowsIt() throws Exception {
		// a minute of video made large runs long enough to be cancelled
		File clip = TestMedia.clip(new File(TestMedia.CARD, "tasks"), "long_clip.mkv", 60);
		// Encoding a 176x144 clip at 1920x1080 keeps the task running long enough to cancel it.
		Task t = new ConvertTask(clip.getPath(), "", 0, 0, new VideoSize(1920, 1080), "mp4");
		// A created and started service is what picks up tasks queued in the manager.
		TaskManagerService service = Robolectric.buildService(TaskManagerService.class).create()
				.startCommand(0, 1).get();
		mManager.addTask(t);
		// Waits until the task is Ongoing and has moved past position 0, so the cancel below hits
		// real work.
		waitFor("the task to run", 60, () -> t.getStatus() == Ongoing && t.currentPosition > 0);
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		NotificationManager nm = (NotificationManager) mTasks.getSystemService(Context.NOTIFICATION_SERVICE);
		// Inflates the notification's remote views to read its text, which names the clip file.
		View bar = shadowOf(nm).getNotification(1).contentView.apply(mTasks, null);
		assertEquals("long_clip.mkv", ((TextView) bar.findViewById(R.id.notification_text)).getText().toString());

		choose(t, R.id.menu_item_cancel);
		// The interrupted result code shows that the engine itself stopped, not only the status.
		waitFor("the engine to stop", 20, () -> t.getResultCode() == MediaErrors.ERR_INTERRUPTED);
		assertEquals(Canceled, t.getStatus());
		// A canceled task shows the same neutral icon as a waiting one.
		assertEquals(R.drawable.status_none, statusIcon(t));
		// the service leaves the foreground, as for a completed task
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aServiceStartedAgainAfterItWasDestroyedStillRunsTasks() throws Exception {
		// The first service is created, started and destroyed; the second must still pick up the
		// task added after it.
		Robolectric.buildService(TaskManagerService.class).create().startCommand(0, 1).destroy();
		Robolectric.buildService(TaskManagerService.class).create().startCommand(0, 1);
		// A one-second clip keeps the conversion short.
		File clip = TestMedia.clip(new File(TestMedia.CARD, "tasks"), "after_restart.mp4", 1);
		Task t = new ConvertTask(clip.getPath(), "", 0, 0, null, "mp4");
		mManager.addTask(t);
		waitFor("the task to complete", 60, () -> t.getStatus() == Completed);
		assertEquals(MediaErrors.RESULT_OK, t.getResultCode());
	}

	@Test
	public void aClosedTaskListIsNoLongerRefreshed() {
		ListAdapter adapter = mTasks.getListView().getAdapter();
		// The adapter is captured before the child is destroyed, so changes to it can still be
		// counted.
		mMain.getLocalActivityManager().destroyActivity("task_list", true);
		int[] refreshes = countChanges(adapter);
		add(Completed);
		shadowOf(Looper.getMainLooper()).idle();
		// Adding a task after the list is closed must not notify the old adapter even once.
		assertEquals(0, refreshes[0]);
	}

	private int statusIcon(Task t) {
		// Builds a fresh row and reads which drawable resource its status icon was created from.
		View row = mTasks.getListView().getAdapter().getView(shown().indexOf(t), null, null);
		return shadowOf(((ImageView) row.findViewById(R.id.status_indicator)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void statusIconsTellWaitingSucceededAndFailedTasksApart() {
		// Ongoing maps to status_none; for Completed tasks the result code picks the ok or error
		// icon.
		Task waiting = add(Ongoing);
		Task ok = add(Completed);
		ok.setResultCode(MediaErrors.RESULT_OK);
		Task failed = add(Completed);
		failed.setResultCode(MediaErrors.ERR_UNKNOWN);
		assertEquals(R.drawable.status_none, statusIcon(waiting));
		assertEquals(R.drawable.status_ok, statusIcon(ok));
		assertEquals(R.drawable.status_error, statusIcon(failed));
	}

	@Test
	public void restartAndStartQueueACompletedAndACanceledTaskAgain() {
		Task done = add(Completed);
		Task canceled = add(Canceled);
		// Held through both menu choices and the asserts, so a service thread cannot take the
		// tasks that turn ReadyToStart and change them before they are checked.
		synchronized (mManager) {
			choose(done, R.id.menu_item_restart);
			choose(canceled, R.id.menu_item_start);
			assertEquals(ReadyToStart, done.getStatus());
			assertEquals(ReadyToStart, canceled.getStatus());
		}
	}

	@Test
	public void deleteRemovesTheTask() {
		Task done = add(Completed);
		Task other = add(Canceled);
		choose(done, R.id.menu_item_delete);
		assertFalse(mManager.getTasks().contains(done));
		assertFalse(shown().contains(done));
		assertTrue(shown().contains(other));
	}

	@Test
	public void clearFinishedRemovesOnlyCompletedTasks() {
		Task done = add(Completed);
		Task canceled = add(Canceled);
		Task ongoing = add(Ongoing);
		// Only Completed counts as finished: the Canceled and Ongoing tasks stay.
		shadowOf(mTasks).clickMenuItem(R.id.menu_item_clear_all_finished);
		List<Object> shown = shown();
		assertFalse(shown.contains(done));
		assertTrue(shown.contains(canceled));
		assertTrue(shown.contains(ongoing));
	}

	@Test
	public void clearAllAsksThenRemovesAllButTheOngoingTask() {
		Task done = add(Completed);
		Task canceled = add(Canceled);
		Task ongoing = add(Ongoing);
		// Nothing is removed until the confirmation is accepted with clickOk.
		shadowOf(mTasks).clickMenuItem(R.id.menu_item_clear_all);
		assertTrue(shown().contains(done));
		clickOk();
		List<Object> shown = shown();
		assertFalse(shown.contains(done));
		assertFalse(shown.contains(canceled));
		assertTrue(shown.contains(ongoing));
	}
}
