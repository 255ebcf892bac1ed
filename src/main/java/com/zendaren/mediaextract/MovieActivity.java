/*
 * Plays the video whose path comes in the launching intent and applies the tool the user picks to
 * the range selected on the media controller. Trim, picture grabbing and music extraction each
 * convert that range into a start and length through preOperations and run a task on a new
 * MediaWorker. Export asks for a format and size in a dialog first, and media info loads the
 * details into a dialog asynchronously through a Handler. If the platform player reports an error,
 * playback moves to a fallback view with its own controller, and later calls use that view. A wake
 * lock is held from onResume to onPause, and dialogs registered with addManagedDialog are
 * dismissed in onDestroy.
 */
package com.zendaren.mediaextract;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zendaren.media.Config;
import com.zendaren.media.MediaConfig;
import com.zendaren.media.MediaInfo;
import com.zendaren.media.VideoSize;
import com.zendaren.mediaextract.loader.MediaInfoLoader;
import com.zendaren.mediaextract.worker.MediaWorker;
import com.zendaren.mediaextract.worker.task.ConvertTask;
import com.zendaren.mediaextract.worker.task.ExtractTask;
import com.zendaren.mediaextract.worker.task.Task;
import com.zendaren.mediaextract.worker.task.TrimTask;
import com.zendaren.util.Utils;
import com.zendaren.widget.BounceInterpolator;
import com.zendaren.widget.EasingType;
import com.zendaren.widget.MediaController;
import com.zendaren.widget.SlideMenu;
import com.zendaren.widget.ToolBox;
import com.zendaren.widget.VideoView;
import com.zendaren.widget.VideoViewFallBack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registered as the error listener of the primary VideoView only, so onError runs at most for that
 * view.
 */
public class MovieActivity extends Activity implements MediaPlayer.OnErrorListener {
	private static final String TAG = "MovieActivity";

	/**
	 * Only this what-value is acted on by the media-info handler; any other message is ignored.
	 */
	private static final int MSG_MEDIA_INFO_RESULT = 1;
	/**
	 * onCreate reads this key with a default of false, so a bundle without it never reopens
	 * dialogs.
	 */
	private static final String KEY_BUNDLE_IS_TASK_ONGOING = "media_task_ongoing";

	// keep track of all the managed dialogs.
	private ArrayList<WeakReference<Dialog>> mManagedDialog = new ArrayList<WeakReference<Dialog>>();

	/**
	 * Path of the media to play. The activity finishes in onCreate when it is absent, and the path
	 * is passed to every task and to the info loader.
	 */
	private String mDataSource;
	private TextView mVideoErrorMsg;
	/**
	 * Non-null until onError clears it; from then on mVideoViewFallBack is used, so playback calls
	 * check both fields for null.
	 */
	private VideoView mVideoView;
	private VideoViewFallBack mVideoViewFallBack;
	/**
	 * Bound to the primary view at first and replaced in onError by a controller bound to the
	 * fallback view; preOperations reads the selected range from it.
	 */
	private MediaController mMediaController;
	private MediaInfoLoader mMediaInfoLoader;

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;

	private SlideMenu mTopMenu;

	/**
	 * Holds the worker of the latest trim, picture or music run, replaced on each run, so onStop
	 * can cancel it.
	 */
	private MediaWorker mMediaWorker;

	/**
	 * Re-inflated each time the export dialog opens, so it holds only the newest dialog's settings
	 * view.
	 */
	private View mExportSettingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.movie);

		Intent intent = getIntent();
		// The extra's key is itself the value of a string resource, so the sender must use the
		// same resource text.
		mDataSource = intent
				.getStringExtra(getResources().getString(R.string.input_file));
		if (mDataSource == null) {
			finish();
			return;
		}

		mMediaInfoLoader = MediaInfoLoader.getInstance();

		mTopMenu = (SlideMenu) findViewById(R.id.topPanel);
		mTopMenu.setInterpolator(new BounceInterpolator(EasingType.Type.OUT));
		mTopMenu.setOpen(true, true);

		// The icon and text arrays are parallel, one entry per tool. The listener below receives
		// the text resource id and uses it to pick the action.
		int[] icons = new int[] { R.drawable.tool_trim, R.drawable.tool_pictures,
				R.drawable.tool_extract_music, R.drawable.tool_export, R.drawable.tool_media_info};
		int[] texts = new int[] { R.string.tool_txt_trim, R.string.tool_txt_grab_picture,
				R.string.tool_txt_extract_music, R.string.tool_txt_export,
				R.string.tool_txt_media_info };

		ToolBox toolBox = (ToolBox) findViewById(R.id.toolBox);
		toolBox.initialize(icons, texts);
		toolBox.addOnToolChangeListener(new ToolBox.ToolChangeListener() {
			@Override
			public void onItemChanged(int resId) {
				// Ids not listed in the switch are ignored.
				switch (resId) {
				case R.string.tool_txt_trim:
					doTrim();
					break;
				case R.string.tool_txt_grab_picture:
					doGrabPictures();
					break;
				case R.string.tool_txt_extract_music:
					doExtractMusic();
					break;
				case R.string.tool_txt_export:
					doExport();
					break;
				case R.string.tool_txt_media_info:
					showMediaInformation();
					break;
				}
			}
		});

		mVideoView = (VideoView) findViewById(R.id.videoView);
		mVideoView.setOnErrorListener(this);

		mVideoErrorMsg = (TextView) findViewById(R.id.videoMsg);
		mVideoErrorMsg.setVisibility(View.GONE);

		mMediaController = new MediaController(this);
		mMediaController.setMediaPlayer(mVideoView);
		mMediaController.setAnchorView(mVideoView);
		mMediaController.setEnabled(true);
		mVideoView.setVideoPath(mDataSource);
		mVideoView.setMediaController(mMediaController);
		mVideoView.requestFocus();
		// Playback starts at once, and any player error from here on goes to onError.
		mVideoView.start();

		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// The lock is held while the screen is in front, from onResume to onPause.
		// ON_AFTER_RELEASE keeps the screen on a little longer after release.
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);

		// if the activity is restarted while a task is ongoing, show the
		// managed dialogs again
		if ((savedInstanceState != null)
				&& savedInstanceState.getBoolean(
						KEY_BUNDLE_IS_TASK_ONGOING, false)) {
			for (int i = 0; i < mManagedDialog.size(); ++i) {
				Dialog dialog = mManagedDialog.get(i).get();
				if (dialog != null) {
					dialog.show();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The primary view is null after a fallback switch, hence the check.
		if (mVideoView != null) {
			mVideoView.resume();
		}
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mVideoView != null) {
			mVideoView.pause();
		}

		if (mVideoViewFallBack != null) {
			mVideoViewFallBack.pause();
		}
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// cancel any pending media worker task.
		if (mMediaWorker != null) {
			// Cancels only the worker stored in mMediaWorker once the activity is no longer
			// visible.
			mMediaWorker.cancel();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Defers to the superclass only; no views are rebuilt here.
		return;

	}

	protected void onDestroy() {
		super.onDestroy();
		// dismiss all the managed dialogs.
		for (int i = 0; i < mManagedDialog.size(); ++i) {
			Dialog dialog = mManagedDialog.get(i).get();
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		// The lock is null when onCreate finished early, and no longer held once onPause ran. It
		// is set to null here so it cannot be released twice.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// A trackball press toggles the top menu and counts as handled. Every other trackball
		// action goes to the default handling.
		boolean isHandled = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mTopMenu != null) {
				mTopMenu.setOpen(!mTopMenu.isOpen(), true);
			}
			break;
		default:
			isHandled = super.onTrackballEvent(event);
		}
		return isHandled;
	}

	private void toggleMediaControlsVisibility() {
		// Each call flips the controller, so calling it twice in a row leaves it as it was.
		if (mMediaController.isShowing()) {
			mMediaController.hide();
		} else {
			mMediaController.show();
		}
	}

	/**
	 * Prefers the primary view and uses the fallback after onError. It returns 0 if neither view
	 * exists.
	 */
	private int getDuration() {
		int duration = 0;
		if (mVideoView != null) {
			duration = mVideoView.getDuration();
		} else if (mVideoViewFallBack != null) {
			duration = mVideoViewFallBack.getDuration();
		}
		return duration;
	}

	/**
	 * Pauses playback, flips the controller, and turns the controller's range into a start and
	 * length written to posAndLength[0] and [1]. It returns false with a toast when the length is
	 * not positive, and the array is then left untouched.
	 */
	private final boolean preOperations(int[] posAndLength) {
		if (mVideoView != null) {
			mVideoView.pause();
		}
		if (mVideoViewFallBack != null) {
			mVideoViewFallBack.pause();
		}
		toggleMediaControlsVisibility();

		int duration = getDuration();

		// The range ends are read on a 0 to 1000 scale. For example, with a 60000 ms duration and
		// a left end of 250, 60000*250/1000f gives 15000, and the integer division by 1000 gives
		// 15. A right end of 750 gives 45.
		int rangeLeft = (int) (duration * mMediaController.getRangeLeft() / 1000f)/1000;
		int rangeRight = (int) (duration * mMediaController
				.getRangeRight() / 1000f)/1000;

		// A start below 0 is clamped to 0, and a right end above the duration is capped at the
		// duration.
		if (rangeLeft < 0) {
			rangeLeft = 0;
		}
		if (rangeRight > duration) {
			rangeRight = duration;
		}

		int length = rangeRight - rangeLeft;
		// With ends of 15 and 45 the length is 30. Equal ends give 0, which shows the toast and
		// stops the operation.
		if (length <= 0) {
			Toast.makeText(this, R.string.toast_target_duration_too_short,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		posAndLength[0] = rangeLeft;
		posAndLength[1] = length;

		return true;
	}

	private void doTrim() {
		// A span of exactly 1000 means the whole clip is selected, so trimming is refused with a
		// toast before anything is paused.
		if ((mMediaController.getRangeRight() - mMediaController.getRangeLeft()) == 1000f) {
			Toast.makeText(this,
					R.string.toast_target_duration_same_as_original,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The output location is read from the shared Config before the range is computed.
		String dest = Config.getInstance(this).getOutputLocation();

		int[] posAndLength = new int[2];
		if (preOperations(posAndLength)) {
			TrimTask task = new TrimTask(mDataSource, dest, posAndLength[0],
					posAndLength[1]);
			// A fresh worker is created for each run and replaces the one held for onStop.
			mMediaWorker = new MediaWorker(this);
			mMediaWorker.execute(new Task[] { task });
		}
	}

	private void doGrabPictures() {
		String dest = Config.getInstance(this).getOutputLocation();
		boolean justKeyFrames = Config.getInstance(this)
				.isExportKeyFramesOnly();
		int[] posAndLength = new int[2];
		if (preOperations(posAndLength)) {
			// Extracts the frames in the range as jpg, limited to key frames when the Config
			// setting says so.
			ExtractTask task = new ExtractTask(mDataSource, dest,
					posAndLength[0], posAndLength[1], null, "jpg", justKeyFrames);
			mMediaWorker = new MediaWorker(this);
			mMediaWorker.execute(new Task[] { task });
		}
	}

	private void doExtractMusic() {
		String dest = Config.getInstance(this).getOutputLocation();
		int[] posAndLength = new int[2];
		if (preOperations(posAndLength)) {
			// Extracts the audio of the range as mp3.
			ExtractTask task = new ExtractTask(mDataSource, dest,
					"mp3", posAndLength[0], posAndLength[1]);
			mMediaWorker = new MediaWorker(this);
			mMediaWorker.execute(new Task[] { task });
		}
	}

	private void showMediaInformation() {
		// Pauses whichever view is active before the dialog opens, the same way preOperations
		// does.
		if (mVideoView != null) {
			mVideoView.pause();
		}
		if (mVideoViewFallBack != null) {
			mVideoViewFallBack.pause();
		}
		toggleMediaControlsVisibility();

		View customView = getLayoutInflater().inflate(
				R.layout.media_information_list, null);

		final ProgressBar pb = (ProgressBar) customView
				.findViewById(R.id.loading_bar);
		pb.setVisibility(View.VISIBLE);

		final ListView list = (ListView) customView.findViewById(R.id.info_list);
		list.setVisibility(View.GONE);

		final Dialog infoDialog = new Dialog(this);
		infoDialog.setContentView(customView);
		infoDialog.setCancelable(true);
		infoDialog.setCanceledOnTouchOutside(true);

		// The no-argument Handler binds to the looper of the creating thread, the UI thread here,
		// so handleMessage may touch the dialog's views directly.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_MEDIA_INFO_RESULT:
					// A result that arrives after the dialog closed changes nothing.
					if (infoDialog != null && infoDialog.isShowing()) {
						MediaInfo info = (MediaInfo) msg.obj;
						// A null result still hides the progress bar and shows the list, with no
						// rows bound.
						if (info != null) {
							bindMetadata(info, list);
						}
						pb.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
			}
		};

		// when the dialog is dismissed, also remove the callback if it's
		// scheduled in the handler
		infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (handler != null) {
					// Dropping a queued result when the dialog closes keeps it from being handled
					// for a dialog that is gone.
					handler.removeMessages(MSG_MEDIA_INFO_RESULT);
				}
			}
		});
		infoDialog.show();

		// Clears any leftover result before the new request is made.
		handler.removeMessages(MSG_MEDIA_INFO_RESULT);
		// Message.obtain makes handler the target, so when this message is sent it reaches
		// handleMessage with the MediaInfo expected in obj.
		final Message result = Message.obtain(handler, MSG_MEDIA_INFO_RESULT);

		mMediaInfoLoader.getMediaInfoAsync(mDataSource, true, result);
	}

	/**
	 * Builds six name/value rows for duration, video size, video codec, frame rate, audio codec
	 * and sample rate, and installs them as the list's adapter. info.videoInfo and info.audioInfo
	 * are read without null checks.
	 */
	private void bindMetadata(MediaInfo info, ListView view) {
		ArrayList<HashMap<String, CharSequence>> list = new ArrayList<HashMap<String, CharSequence>>();

		HashMap<String, CharSequence> map1 = new HashMap<String, CharSequence>(2);
		map1.put("name", getText(R.string.txt_duration));
		map1.put("value", Utils.getFormattedTimeString(info.duration));
		list.add(map1);

		HashMap<String, CharSequence> map2 = new HashMap<String, CharSequence>(2);
		map2.put("name", getText(R.string.txt_video_size));
		// Formats the size as width x height, for example 640x480.
		map2.put("value", new StringBuilder().append(info.videoInfo.width)
				.append("x").append(info.videoInfo.height).toString());
		list.add(map2);

		HashMap<String, CharSequence> map3 = new HashMap<String, CharSequence>(2);
		map3.put("name", getText(R.string.txt_video_codec));
		map3.put("value", info.videoInfo.codec);
		list.add(map3);

		HashMap<String, CharSequence> map4 = new HashMap<String, CharSequence>(2);
		map4.put("name", getText(R.string.txt_video_frame_rate));
		map4.put("value", String.valueOf(info.videoInfo.frameRate));
		list.add(map4);

		HashMap<String, CharSequence> map5 = new HashMap<String, CharSequence>(2);
		map5.put("name", getText(R.string.txt_audio_codec));
		map5.put("value", info.audioInfo.codec);
		list.add(map5);

		HashMap<String, CharSequence> map6 = new HashMap<String, CharSequence>(2);
		map6.put("name", getText(R.string.txt_audio_sample_rate));
		map6.put("value", String.valueOf(info.audioInfo.sampleRate));
		list.add(map6);

		// set up the list view item
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, list,
				R.layout.media_information_item, new String[] { "name", "value" },
				new int[] { R.id.name, R.id.value });
		view.setAdapter(listItemAdapter);
		listItemAdapter.notifyDataSetChanged();
		view.invalidate();
	}

	/**
	 * The view is paused and the controller flipped here and again inside preOperations, which
	 * this method also calls.
	 */
	private void doExport() {
		if (mVideoView != null) {
			mVideoView.pause();
		}
		if (mVideoViewFallBack != null) {
			mVideoViewFallBack.pause();
		}

		toggleMediaControlsVisibility();

		int[] posAndLength = new int[2];
		// A range that is too short shows the toast and no dialog opens.
		if (preOperations(posAndLength)) {
			showExportDialog();
		}
	}

	private void showExportDialog() {
		mExportSettingView = getLayoutInflater().inflate(
				R.layout.export_settings, null);

		final Spinner formats = (Spinner) mExportSettingView
				.findViewById(R.id.file_fmt);
		// The format choices come from MediaConfig.EXPORT_VIDEO_FORMATS, and the size choices come
		// from MediaConfig.supportedVideoSize.
		ArrayAdapter<CharSequence> formatsAdapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item,
				MediaConfig.EXPORT_VIDEO_FORMATS);
		formatsAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formats.setAdapter(formatsAdapter);

		final Spinner sizes = (Spinner) mExportSettingView
				.findViewById(R.id.video_size);
		ArrayAdapter<VideoSize> sizesAdapter = new ArrayAdapter<VideoSize>(this,
				android.R.layout.simple_spinner_item,
				MediaConfig.supportedVideoSize);
		sizesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizes.setAdapter(sizesAdapter);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setView(mExportSettingView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();

								String dest = Config.getInstance(
										MovieActivity.this)
										.getOutputLocation();
								int[] posAndLength = new int[2];
								// The range is read again when OK is pressed, so the selection at
								// that moment is used.
								if (preOperations(posAndLength)) {
									// The selected format is turned into a string and passed, with
									// the selected VideoSize, to the convert task.
									CharSequence format = (CharSequence) formats
											.getSelectedItem();
									VideoSize size = (VideoSize) sizes
											.getSelectedItem();

									ConvertTask task = new ConvertTask(
											mDataSource, dest, posAndLength[0],
											posAndLength[1], size, format
													.toString());
									// This worker stays local and is not stored in mMediaWorker.
									MediaWorker worker = new MediaWorker(
											MovieActivity.this);
									worker.execute(new Task[] { task });
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).show();

		// Registered so that onDestroy dismisses it if it is still open.
		addManagedDialog(dialog);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// in case the software codec adopted by the system fails to play the
		// video, fallback to use our own video player.

		// show the error message
		mVideoErrorMsg.setVisibility(View.VISIBLE);
		// hide the mediaplayer.
		mVideoView.setVisibility(View.GONE);
		// With this field null, getDuration, onPause and the tool actions switch to the fallback
		// view.
		mVideoView = null;

		mVideoViewFallBack = (VideoViewFallBack) findViewById(R.id.videoViewFallBack);
		mVideoViewFallBack.setVisibility(View.GONE);
		mVideoViewFallBack.setVisibility(View.VISIBLE);

		// The new controller replaces the old one, so range reads in preOperations now come from
		// the fallback's controller.
		mMediaController = new MediaController(this);
		mMediaController.setMediaPlayer(mVideoViewFallBack);
		mMediaController.setAnchorView(mVideoViewFallBack);
		mMediaController.setEnabled(true);
		mVideoViewFallBack.setVideoPath(mDataSource);
		mVideoViewFallBack.setMediaController(mMediaController);
		mVideoViewFallBack.requestFocus();
		// Returning true marks the error as handled for the MediaPlayer.
		return true;
	}

	/**
	 * Holds the dialog only through a weak reference, so registering it does not keep it in
	 * memory.
	 */
	public void addManagedDialog(Dialog dialog) {
		mManagedDialog.add(new WeakReference<Dialog>(dialog));
	}
}
