/*
 * Gives callers one player type that wraps either an android.media.MediaPlayer or a
 * FakeMediaPlayer, chosen by the constructor. Most calls, and every platform listener setter,
 * reach only the platform player and do nothing for the fake one; setDataSource,
 * getCurrentPosition, getDuration and reset fall back to the fake player. The On-prefixed helpers
 * let callers raise prepared, completion and error callbacks against the wrapped platform player,
 * and errors are also reported to an OnPlayerErrorListener.
 */
package com.zendaren.media;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public class MediaPlayerBase {
    
    public interface OnPlayerErrorListener {
        public void OnPlayerError(MediaPlayerBase player);
    }
    
    private OnPlayerErrorListener mPlayerErrorListener;
    
    private MediaPlayer mMyPlayer;
    
    private android.media.MediaPlayer mPlayer;
    
    private FakeMediaPlayer mFakePlayer;
    
    /**
     * Each constructor sets one wrapped player and leaves the other null, so the null checks below
     * decide which one receives a call.
     */
    public MediaPlayerBase(android.media.MediaPlayer player) {
        this.mPlayer = player;
    }
    
    public MediaPlayerBase(FakeMediaPlayer fakePlayer) {
        this.mFakePlayer = fakePlayer;
    }
    
    public void setOnPlayerErrorListener(OnPlayerErrorListener listener) {
        mPlayerErrorListener = listener;
    }
    
    public void setDisplay(SurfaceHolder sh) {
        if (mPlayer != null) {
            mPlayer.setDisplay(sh);
        }
    }
    
    public void prepare() throws IOException, IllegalStateException {
        if (mPlayer != null) {
            mPlayer.prepare();
        }
    }
    
    public void start() throws IllegalStateException {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }
    
    public void stop() throws IllegalStateException {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }
    
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mPlayer != null) {
            mPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }
    
    public void pause() throws IllegalStateException {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }
    
    /**
     * Tries the platform player first; the fake one is used only when no platform player is
     * wrapped.
     */
    public void setDataSource(Context context, Uri uri,
            Map<String, String> headers) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        if (mPlayer != null) {
            mPlayer.setDataSource(context, uri, headers);
        } else if (mFakePlayer != null) {
            mFakePlayer.setDataSource(context, uri, headers);
        }
        
    }
    
    public void setAudioStreamType(int streamtype) {
        if (mPlayer != null) {
            mPlayer.setAudioStreamType(streamtype);
        }
    }
    
    public void prepareAsync() throws IllegalStateException {
        if (mPlayer != null) {
            mPlayer.prepareAsync();
        }
        
    }
    
    /**
     * Nulling the field after release turns every later platform call into a no-op and makes
     * isPlaying false, instead of calling a released player. The fake player is not released here.
     */
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
    
    public void setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener listener) {
        if (mPlayer != null) {
            mPlayer.setOnPreparedListener(listener);
        }
    }
    
    public void setOnCompletionListener(
            android.media.MediaPlayer.OnCompletionListener listener) {
        if (mPlayer != null) {
            mPlayer.setOnCompletionListener(listener);
        }
    }
    
    public void setOnBufferingUpdateListener(android.media.MediaPlayer.OnBufferingUpdateListener listener) {
        if (mPlayer != null) {
            mPlayer.setOnBufferingUpdateListener(listener);
        }
    }
    
    public void setOnVideoSizeChangedListener(
            android.media.MediaPlayer.OnVideoSizeChangedListener listener) {
        if (mPlayer != null) {
            mPlayer.setOnVideoSizeChangedListener(listener);
        }
    }
    
    public void setOnErrorListener(android.media.MediaPlayer.OnErrorListener listener) {
        if (mPlayer != null) {
            mPlayer.setOnErrorListener(listener);
        }
        
    }
    
    /**
     * Returns false once the platform player is released, and whenever the fake player is wrapped,
     * even if the fake player's own flag says it is playing.
     */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }
    
    /**
     * The player error listener is told first, then the given listener decides the result.
     * Example: with a null onErrorListener, nothing is notified and false is returned, just as
     * after release.
     */
    public boolean OnError(
            android.media.MediaPlayer.OnErrorListener onErrorListener,
            int what, int extra) {
        boolean error = false;
        if (onErrorListener != null && mPlayer != null) {
            if (mPlayerErrorListener != null) {
                mPlayerErrorListener.OnPlayerError(this);
            }
            error = onErrorListener.onError(mPlayer, what, extra);
        }
        return error;
    }
    
    /**
     * Does nothing for the fake player or after release, since the callback needs the platform
     * player as its argument.
     */
    public void onPrepared(android.media.MediaPlayer.OnPreparedListener onPreparedListener) {
        if (onPreparedListener != null && mPlayer != null) {
            onPreparedListener.onPrepared(mPlayer);
        }
    }
    
    public void onCompletion(android.media.MediaPlayer.OnCompletionListener onCompletionListener) {
        if (onCompletionListener != null && mPlayer != null) {
            onCompletionListener.onCompletion(mPlayer);
        }
    }
    
    public void seekTo(int msec) throws IllegalStateException {
        if (mPlayer != null) {
            mPlayer.seekTo(msec);
        }
    }
    
    /**
     * Checks the platform player, then the fake player, and returns 0 when neither is set; a
     * wrapped fake player always reports position 0.
     */
    public int getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : (mFakePlayer != null ? mFakePlayer.getCurrentPosition() : 0);
    }
    
    /**
     * Example: a fake player whose prepareAsync loaded a MediaInfo reports that file's duration
     * here, and 0 before then.
     */
    public int getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : (mFakePlayer != null ? mFakePlayer.getDuration() : 0);
    }
    
    public void reset() {
        if (mPlayer != null) {
            mPlayer.reset();
        } else if (mFakePlayer != null) {
            mFakePlayer.reset();
        }
    }
    
}
