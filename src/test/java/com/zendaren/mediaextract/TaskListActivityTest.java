package com.zendaren.mediaextract;

import static com.zendaren.mediaextract.FileListActivityTest.clickOk;
import static com.zendaren.mediaextract.FileListActivityTest.startApp;
import static com.zendaren.mediaextract.FileListActivityTest.longPress;
import static com.zendaren.mediaextract.loader.TaskManager.TaskStatus.Canceled;
import static com.zendaren.mediaextract.loader.TaskManager.TaskStatus.Completed;
import static com.zendaren.mediaextract.loader.TaskManager.TaskStatus.Ongoing;
import static com.zendaren.mediaextract.loader.TaskManager.TaskStatus.ReadyToStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;

import com.zendaren.mediaextract.loader.TaskManager;
import com.zendaren.mediaextract.worker.task.ConvertTask;
import com.zendaren.mediaextract.worker.task.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

	private final TaskManager mManager = TaskManager.getInstance();
	private TaskListActivity mTasks;

	@Before
	public void setUp() throws Exception {
		TestMedia.useCard();
		for (Task t : new ArrayList<Task>(mManager.getTasks())) {
			mManager.removeTask(t);
		}
		MainActivity main = startApp();
		mTasks = (TaskListActivity) main.getLocalActivityManager().getActivity("task_list");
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
		longPress(mTasks, mTasks.getListView(), shown().indexOf(t), itemId);
	}

	@Test
	public void cancelStopsAnOngoingTask() {
		Task t = add(Ongoing);
		choose(t, R.id.menu_item_cancel);
		assertEquals(Canceled, t.getStatus());
	}

	@Test
	public void restartAndStartQueueACompletedAndACanceledTaskAgain() {
		Task done = add(Completed);
		Task canceled = add(Canceled);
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
		shadowOf(mTasks).clickMenuItem(R.id.menu_item_clear_all);
		assertTrue(shown().contains(done));
		clickOk();
		List<Object> shown = shown();
		assertFalse(shown.contains(done));
		assertFalse(shown.contains(canceled));
		assertTrue(shown.contains(ongoing));
	}
}
