package com.zendaren.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendaren.mediaextract.R;
import com.zendaren.util.Utils;

/**
 * The editor's controls, shown in their own window over the bottom of the anchor view: play/pause,
 * the current time and the duration, a seek bar, and a range bar with a time scale under it to
 * select a part of the clip. Positions on the seek bar and the range bar are on a 0 to 1000 scale
 * of the clip.
 */
public class MediaController extends FrameLayout {

	private static final int SCALE = 1000;

	private android.widget.MediaController.MediaPlayerControl mPlayer;

	private View mAnchor;

	private PopupWindow mWindow;

	private ImageButton mPauseButton;

	private SeekBar mProgress;

	private TextView mCurrentTime;

	private TextView mEndTime;

	private RangeSeekBar mRanger;

	private ScaleMarker mScaleMarker;

	// while the user drags the seek bar, the progress updates leave it alone
	private boolean mDragging;

	public MediaController(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.media_controller, this);

		mPauseButton = (ImageButton) findViewById(R.id.pause);
		mPauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				updatePausePlay();
				removeCallbacks(mShowProgress);
				post(mShowProgress);
			}
		});

		mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		mProgress.setMax(SCALE);
		mProgress.setOnSeekBarChangeListener(mSeekListener);

		mCurrentTime = (TextView) findViewById(R.id.time_current);
		mEndTime = (TextView) findViewById(R.id.time);
		mRanger = (RangeSeekBar) findViewById(R.id.mediacontroller_ranger);

		mScaleMarker = (ScaleMarker) findViewById(R.id.scaleMark);
		mScaleMarker.setScaleLength(SCALE);
		mScaleMarker.setScaleSize(SCALE / 5);
		mScaleMarker.setTextGetter(new ScaleMarker.TextGetter() {
			public String getText(float scale) {
				long duration = mPlayer != null ? mPlayer.getDuration() : 0;
				return Utils.getFormattedTimeString((long) (duration * scale / SCALE));
			}
		});

		mWindow = new PopupWindow(this, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
	}

	public void setAnchorView(View view) {
		mAnchor = view;
	}

	@Override
	public void setEnabled(boolean enabled) {
		mPauseButton.setEnabled(enabled);
		mProgress.setEnabled(enabled);
		mRanger.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public boolean isShowing() {
		return mWindow.isShowing();
	}

	/**
	 * Shows the controls at the bottom of the anchor's window; the times update every second while
	 * they show.
	 */
	public void show() {
		if (!isShowing() && mAnchor != null) {
			mWindow.showAtLocation(mAnchor, Gravity.BOTTOM, 0, 0);
		}
		updatePausePlay();
		removeCallbacks(mShowProgress);
		post(mShowProgress);
	}

	public void hide() {
		removeCallbacks(mShowProgress);
		if (isShowing()) {
			mWindow.dismiss();
		}
	}

	/**
	 * The left end of the selected range, on a 0 to 1000 scale of the clip.
	 */
	public float getRangeLeft() {
		return mRanger.getSelectedMinValue();
	}

	/**
	 * The right end of the selected range, on a 0 to 1000 scale of the clip.
	 */
	public float getRangeRight() {
		return mRanger.getSelectedMaxValue();
	}

	private Runnable mShowProgress = new Runnable() {
		public void run() {
			if (!mDragging) {
				setProgress();
			}
			if (isShowing() && mPlayer.isPlaying()) {
				postDelayed(this, 1000);
			}
		}
	};

	private void setProgress() {
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (duration > 0) {
			mProgress.setProgress((int) ((long) SCALE * position / duration));
		}
		mCurrentTime.setText(Utils.getFormattedTimeString(position));
		mEndTime.setText(Utils.getFormattedTimeString(duration));
		// the scale's labels are times of the clip, known once the duration is
		mScaleMarker.invalidate();
	}

	private void updatePausePlay() {
		mPauseButton.setImageResource(mPlayer != null && mPlayer.isPlaying()
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			mDragging = true;
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (fromUser) {
				int position = (int) ((long) mPlayer.getDuration() * progress / SCALE);
				mPlayer.seekTo(position);
				mCurrentTime.setText(Utils.getFormattedTimeString(position));
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			setProgress();
		}
	};
}
