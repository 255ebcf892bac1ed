package com.zendaren.mediaextract;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;

import com.zendaren.mediaextract.service.TaskManagerService;
import com.zendaren.widget.ScrollLayout;

/**
 * Main container activity that handles the tabs.
 * <p>
 * A {@link ActivityGroup} is an util which builds and manages views from
 * several activities. It can be seen as a container for a set of activities
 * (sharing the same lifetime as the group).
 * </p>
 * 
 */
public class MainActivity extends ActivityGroup implements
		ScrollLayout.ScrollListener {

	/**
	 * Screen indices follow the order in which onCreate adds the views to the root: media list at
	 * 0, file list at 1, task list at 2.
	 */
	public static final int EXTRA_MEDIA_LIST_VIEW = 0;
	public static final int EXTRA_FILE_LIST_VIEW = 1;
	public static final int EXTRA_TASK_LIST_VIEW = 2;

	public static final String EXTRA_KEY_REQUEST_VIEW = "request_view";

	private static final String TAG = "MainActivity";

	public static final CharSequence FILE_LIST_INTENT_TAG = "file_list";
	public static final CharSequence TASK_LIST_INTENT_TAG = "task_list";
	public static final CharSequence MEDIA_LIST_INTENT_TAG = "media_list";

	private ScrollLayout mRoot;
	private RadioGroup mOperations;

	private View mFileListView;
	private View mTaskListView;
	private View mMediaListView;

	private LocalActivityManager mLocalActivityManager;

	public MainActivity() {
		this(true);
	}

	/**
	 * onCreate replaces the manager built here with the group's own getLocalActivityManager(), so
	 * child activities are always started through that one.
	 */
	public MainActivity(boolean singleActivityMode) {
		mLocalActivityManager = new LocalActivityManager(this, singleActivityMode);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super keeps the child activities' and the views' states.
		super.onSaveInstanceState(outState);
		// Of the current screen only a CharSequence tag is saved. onCreate gives each screen one of
		// the three tag constants, so onRestoreInstanceState can map it back to a screen index.
		final Object tag = mRoot.getCurScreen().getTag();
		if(tag!=null&&tag instanceof CharSequence)
			outState.putCharSequence(EXTRA_KEY_REQUEST_VIEW, (CharSequence) tag);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A missing or unknown value leaves the root on the screen it already shows.
		final CharSequence focusedActivityName = savedInstanceState.getCharSequence(EXTRA_KEY_REQUEST_VIEW);
		if (FILE_LIST_INTENT_TAG.equals(focusedActivityName)) {
			mRoot.snapToScreen(EXTRA_FILE_LIST_VIEW);
		} else if (TASK_LIST_INTENT_TAG.equals(focusedActivityName)) {
			mRoot.snapToScreen(EXTRA_TASK_LIST_VIEW);
		} else if (MEDIA_LIST_INTENT_TAG.equals(focusedActivityName)) {
			mRoot.snapToScreen(EXTRA_MEDIA_LIST_VIEW);
		}
	}
	
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing extra defaults to the file list index. Values outside the three indices snap
		// to the media list.
		switch (intent.getIntExtra(EXTRA_KEY_REQUEST_VIEW, EXTRA_FILE_LIST_VIEW)) {
		case EXTRA_MEDIA_LIST_VIEW:
			mRoot.snapToScreen(EXTRA_MEDIA_LIST_VIEW);
		default:
			mRoot.snapToScreen(EXTRA_MEDIA_LIST_VIEW);
			break;
		case EXTRA_FILE_LIST_VIEW:
			mRoot.snapToScreen(EXTRA_FILE_LIST_VIEW);
			break;
		case EXTRA_TASK_LIST_VIEW:
			mRoot.snapToScreen(EXTRA_TASK_LIST_VIEW);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must run before activityToView, which starts the children through this manager.
		mLocalActivityManager = getLocalActivityManager();
		setContentView(R.layout.main);
		mRoot = ((ScrollLayout) findViewById(R.id.root_container));
		// clear default contents added in xml
		mRoot.removeAllViews();
		Intent i1 = new Intent(this, MediaFileListActivity.class);
		// Each child is started under its tag string as id. onActivityResult fetches the file list
		// by that same id.
		mMediaListView = activityToView(this, i1, MEDIA_LIST_INTENT_TAG.toString());
		// Replaces the String tag set in activityToView with the CharSequence constant.
		// onSaveInstanceState and onScrollTo compare against these constants.
		mMediaListView.setTag(MEDIA_LIST_INTENT_TAG);
		mRoot.addView(mMediaListView);

		final Intent i = new Intent(this, FileListActivity.class);
		mFileListView = activityToView(this, i, FILE_LIST_INTENT_TAG.toString());
		mFileListView.setTag(FILE_LIST_INTENT_TAG);
		mRoot.addView(mFileListView);

		Intent task = new Intent(this, TaskListActivity.class);
		mTaskListView = activityToView(this, task, TASK_LIST_INTENT_TAG.toString());
		mTaskListView.setTag(TASK_LIST_INTENT_TAG);
		mRoot.addView(mTaskListView);

		mRoot.setListener(this);

		mOperations = ((RadioGroup) findViewById(R.id.list_footer));
		mOperations
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					/**
					 * {@inheritDoc}
					 */
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.tab_medias:
							mRoot.snapToScreen(EXTRA_MEDIA_LIST_VIEW);
							break;
						case R.id.tab_browse:
							mRoot.snapToScreen(EXTRA_FILE_LIST_VIEW);
							break;
						case R.id.tab_tasks:
							mRoot.snapToScreen(EXTRA_TASK_LIST_VIEW);
							break;
						default:
							break;
						}
					}

				});
		// Checking the media tab fires the listener above, which snaps the root to screen 0.
		mOperations.check(R.id.tab_medias);
		Intent intent = new Intent();
		intent.setClass(this, TaskManagerService.class);
		startService(intent);
	}

	/**
	 * Turn an activity (from the context) into a View that can be added to a
	 * view group
	 * 
	 * @param parent
	 *            (The parent context, unused)
	 * @param intent
	 *            (The Intent used to create the activity)
	 * @param id
	 *            (A String that identifies the activity)
	 * @return the decor view of the started activity, or null
	 */
	private View activityToView(Context parent, Intent intent, String id) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Window window = mLocalActivityManager.startActivity(id, intent);
		View view = null;
		if (window != null) view = window.getDecorView();
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			// FOCUS_AFTER_DESCENDANTS lets views inside the embedded activity take focus before
			// the decor view itself.
			view.setFocusableInTouchMode(true);
			((ViewGroup) view)
					.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			view.setTag(id);
		}
		return view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back and Menu go only to the visible screen and are always reported as handled, so the
		// group itself never acts on them.
		boolean processed = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			mRoot.getCurScreen().dispatchKeyEvent(event);
			break;
		default:
			processed = super.dispatchKeyEvent(event);
			break;
		}
		return processed;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * set the correct operation button of main view.
	 */
	public void onScrollTo(int whichScreen) {
		// Uses the current screen's tag rather than whichScreen. The cast assumes every screen
		// carries a CharSequence tag.
		final CharSequence tag = (CharSequence) mRoot.getCurScreen().getTag();
		if (MEDIA_LIST_INTENT_TAG.equals(tag)) {
			mOperations.check(R.id.tab_medias);
		} else if (FILE_LIST_INTENT_TAG.equals(tag)) {
			mOperations.check(R.id.tab_browse);
		} else if (TASK_LIST_INTENT_TAG.equals(tag)) {
			mOperations.check(R.id.tab_tasks);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// results for this request code belong to the file list
		case 24576:
			// The result is handed to the file list child and then also passed on to super.
			FileListActivity fl = (FileListActivity) (mLocalActivityManager
					.getActivity(FILE_LIST_INTENT_TAG.toString()));
			fl.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
