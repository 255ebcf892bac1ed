package com.zendaren.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.zendaren.media.FakeMediaPlayer;
import com.zendaren.media.MediaPlayerBase;

/**
 * The VideoView used when the platform player can't play the file: it goes through
 * MediaPlayerBase wrapping a FakeMediaPlayer, which plays nothing but reads the media information,
 * so the duration is known and the tools still work.
 */
public class VideoViewFallBack extends VideoView {

	private FakeMediaPlayer mFakePlayer;

	public VideoViewFallBack(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected MediaPlayerBase createPlayer() {
		mFakePlayer = new FakeMediaPlayer();
		mFakePlayer.setOnPreparedListener(new FakeMediaPlayer.OnPreparedListener() {
			public void onPrepared(FakeMediaPlayer mp) {
				onPlayerPrepared();
			}
		});
		return new MediaPlayerBase(mFakePlayer);
	}

	/**
	 * Also prepares the FakeMediaPlayer, which MediaPlayerBase.prepareAsync does not reach. It
	 * loads the media information on this thread.
	 */
	@Override
	public void setVideoPath(String path) {
		super.setVideoPath(path);
		mFakePlayer.prepareAsync();
	}
}
