package com.zendaren.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zendaren.media.MediaPlayerBase;

import java.io.IOException;

/**
 * Plays a video file on a surface through MediaPlayerBase, which wraps the platform
 * android.media.MediaPlayer here. The player is opened as soon as the path is set, and the surface
 * is handed to it whenever it exists. A tap shows or hides the media controller once the player is
 * prepared.
 */
public class VideoView extends SurfaceView implements android.widget.MediaController.MediaPlayerControl {

	private MediaPlayerBase mMediaPlayer;

	private boolean mIsPrepared;

	private boolean mStartWhenPrepared;

	private SurfaceHolder mSurfaceHolder;

	private MediaController mMediaController;

	private MediaPlayer.OnErrorListener mOnErrorListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(mSHCallback);
		// needed by the platform player before Android 3.0, ignored after
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * The player this view plays through; the fallback view gives its own.
	 */
	protected MediaPlayerBase createPlayer() {
		return new MediaPlayerBase(new MediaPlayer());
	}

	/**
	 * Opens the file and starts preparing it. A data source the player refuses is reported to the
	 * error listener after this returns, as the player reports its own errors, so the caller's
	 * setup is complete before the listener runs.
	 */
	public void setVideoPath(String path) {
		release();
		mMediaPlayer = createPlayer();
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		try {
			mMediaPlayer.setDataSource(getContext(), Uri.parse(path), null);
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepareAsync();
		} catch (IOException e) {
			postError();
		} catch (IllegalArgumentException e) {
			postError();
		}
	}

	private void postError() {
		final MediaPlayerBase player = mMediaPlayer;
		post(new Runnable() {
			public void run() {
				player.OnError(mOnErrorListener, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		});
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	/**
	 * The controller a tap shows or hides; its player and anchor are set by the caller.
	 */
	public void setMediaController(MediaController controller) {
		mMediaController = controller;
	}

	/**
	 * Marks the player prepared and starts it if start was asked for before.
	 */
	protected void onPlayerPrepared() {
		mIsPrepared = true;
		if (mStartWhenPrepared) {
			start();
		}
	}

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			onPlayerPrepared();
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mIsPrepared = false;
			return mMediaPlayer.OnError(mOnErrorListener, what, extra);
		}
	};

	private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			mSurfaceHolder = holder;
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(holder);
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			mSurfaceHolder = null;
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(null);
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mIsPrepared && mMediaController != null) {
			if (mMediaController.isShowing()) {
				mMediaController.hide();
			} else {
				mMediaController.show();
			}
		}
		return false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			mIsPrepared = false;
		}
	}

	public void start() {
		if (mIsPrepared) {
			mMediaPlayer.start();
			mStartWhenPrepared = false;
		} else {
			mStartWhenPrepared = true;
		}
	}

	public void pause() {
		if (mIsPrepared && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		mStartWhenPrepared = false;
	}

	/**
	 * Plays on after pause, as when the activity comes back to the front.
	 */
	public void resume() {
		start();
	}

	public int getDuration() {
		return mIsPrepared ? mMediaPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mIsPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int msec) {
		if (mIsPrepared) {
			mMediaPlayer.seekTo(msec);
		}
	}

	public boolean isPlaying() {
		return mIsPrepared && mMediaPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		return 0;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return 0;
	}
}
