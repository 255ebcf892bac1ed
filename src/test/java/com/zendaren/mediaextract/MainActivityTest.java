/*
 * Tests the three-tab host. It checks the tab titles, that Medias is shown first with the card's
 * video listed, that TaskManagerService is started, that tabs and screens keep each other in sync,
 * that a view request arriving by intent shows Tasks, that saved state restores the shown screen,
 * and that Back asks before quitting. setUp puts a 2-second clip on the card, starts the activity,
 * presses Refresh on the Medias screen and waits for both the Medias and Browse loads. Because of
 * that, every test starts from a listing that already includes the clip.
 */
package com.zendaren.mediaextract;

import static com.zendaren.mediaextract.FileListActivityTest.waitFor;
import static com.zendaren.mediaextract.FileListActivityTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zendaren.mediaextract.loader.MediaFilesLoader;
import com.zendaren.mediaextract.service.TaskManagerService;
import com.zendaren.mediaextract.ui.FileUtil;
import com.zendaren.widget.ScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> mController;
	private MainActivity mMain;
	private File mVideo;

	@Before
	public void setUp() throws Exception {
		// The clip is written before the activity starts, so the Refresh that follows can find it.
		mVideo = TestMedia.clip(TestMedia.useCard(), "holiday.mp4", 2);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mMain = mController.get();
		// the media loader lives as long as the run: Refresh makes it read this card again
		root().getChildAt(MainActivity.EXTRA_MEDIA_LIST_VIEW).findViewById(R.id.btn_refresh).performClick();
		// Browse lists files through its own loading view, so it is waited on separately from the
		// shared loader.
		View browseLoading = root().getChildAt(MainActivity.EXTRA_FILE_LIST_VIEW).findViewById(R.id.loading);
		waitFor("the loads", 20, () -> !MediaFilesLoader.getInstance().isLoading()
				&& browseLoading.getVisibility() != View.VISIBLE);
	}

	private ScrollLayout root() {
		return (ScrollLayout) mMain.findViewById(R.id.root_container);
	}

	@Test
	public void startShowsThreeTabsAndTheVideosAndStartsTheService() throws Exception {
		RadioGroup tabs = (RadioGroup) mMain.findViewById(R.id.list_footer);
		assertEquals(3, tabs.getChildCount());
		assertEquals("Medias", ((RadioButton) tabs.getChildAt(0)).getText().toString());
		assertEquals("Browse", ((RadioButton) tabs.getChildAt(1)).getText().toString());
		assertEquals("Tasks", ((RadioButton) tabs.getChildAt(2)).getText().toString());
		assertEquals(3, root().getChildCount());
		// Medias is the first screen shown.
		assertEquals(MainActivity.MEDIA_LIST_INTENT_TAG, root().getCurScreen().getTag());

		ListView list = (ListView) root().getCurScreen().findViewById(R.id.list);
		View row = list.getAdapter().getView(waitForRow(list, mVideo), null, list);
		assertEquals("holiday.mp4", ((TextView) row.findViewById(R.id.txt_filename)).getText().toString());
		// The expected size text comes from FileUtil.getSizeStr, so the test follows whatever
		// format it produces.
		assertEquals(FileUtil.getSizeStr(mVideo.length()),
				((TextView) row.findViewById(R.id.txt_filesize)).getText().toString());

		// Robolectric records start requests instead of running them. The first one recorded must
		// target TaskManagerService.
		Intent service = shadowOf(mMain).getNextStartedService();
		assertEquals(TaskManagerService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void tabsSwitchScreensAndScreensCheckTheirTab() {
		RadioGroup tabs = (RadioGroup) mMain.findViewById(R.id.list_footer);
		// Checking a tab moves the ScrollLayout to that tab's screen.
		tabs.check(R.id.tab_tasks);
		assertEquals(MainActivity.TASK_LIST_INTENT_TAG, root().getCurScreen().getTag());
		tabs.check(R.id.tab_browse);
		assertEquals(MainActivity.FILE_LIST_INTENT_TAG, root().getCurScreen().getTag());

		// The other direction also syncs: snapping to a screen checks its tab.
		root().snapToScreen(MainActivity.EXTRA_MEDIA_LIST_VIEW);
		assertEquals(R.id.tab_medias, tabs.getCheckedRadioButtonId());
	}

	@Test
	public void notificationIntentShowsTasksAndSavedStateComesBack() {
		// newIntent delivers the extra as onNewIntent, the way a running activity receives it.
		mController.newIntent(new Intent(mMain, MainActivity.class).putExtra(
				MainActivity.EXTRA_KEY_REQUEST_VIEW, MainActivity.EXTRA_TASK_LIST_VIEW));
		assertEquals(MainActivity.TASK_LIST_INTENT_TAG, root().getCurScreen().getTag());
		assertEquals(R.id.tab_tasks,
				((RadioGroup) mMain.findViewById(R.id.list_footer)).getCheckedRadioButtonId());

		Bundle state = new Bundle();
		// The saved bundle holds each screen's own state under "android:states", keyed by the
		// screen's tag.
		mController.saveInstanceState(state);
		// the group keeps its screens' own states there, to give them back when it is made again
		assertNotNull(state.getBundle("android:states").getBundle(MainActivity.TASK_LIST_INTENT_TAG.toString()));
		// An activity rebuilt from that bundle comes back on the Tasks screen, not on Medias.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		ScrollLayout root = (ScrollLayout) again.findViewById(R.id.root_container);
		assertNotNull(root);
		assertEquals(MainActivity.TASK_LIST_INTENT_TAG, root.getCurScreen().getTag());
	}

	@Test
	public void backGoesToTheShownScreen() {
		((RadioGroup) mMain.findViewById(R.id.list_footer)).check(R.id.tab_tasks);
		// Back opens the quit confirmation instead of finishing the activity.
		mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(mMain.getString(R.string.string_dialog_quit_confirm_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!mMain.isFinishing());
	}
}
