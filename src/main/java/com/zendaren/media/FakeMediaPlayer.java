/*
 * Mimics the android.media.MediaPlayer call surface without decoding or rendering anything. It
 * records a file path, flips a playing flag on start, pause and stop, and on prepareAsync reads
 * the file's MediaInfo through MediaInfoLoader. Duration and video width come from that MediaInfo,
 * so they stay 0 until a path has been set and prepareAsync has run. Listener setters other than
 * setOnPreparedListener keep nothing, so only the prepared callback can ever fire.
 */
package com.zendaren.media;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.zendaren.mediaextract.loader.MediaInfoLoader;

import java.io.IOException;
import java.util.Map;

public class FakeMediaPlayer {
    
    private String mDataSource = null;
    
    private MediaInfoLoader mLoader;
    
    /**
     * Null until prepareAsync loads it; getDuration and getVideoWidth return 0 while it is null.
     */
    private MediaInfo mMediaInfo = null;
    
    private boolean isPlaying = false;
    
    private OnPreparedListener mOnPreparedListener;
    
    public void setSurface(Surface surface) {
        
    }
    
    public void setDisplay(SurfaceHolder sh) {
        
    }
    
    public void prepare() throws IOException, IllegalStateException {
        
    }
    
    public void start() throws IllegalStateException {
        isPlaying = true;
    }
    
    public void stop() throws IllegalStateException {
        isPlaying = false;
    }
    
    public void setScreenOnWhilePlaying(boolean screenOn) {
        
    }
    
    public void pause() throws IllegalStateException {
        isPlaying = false;
    }
    
    public void setDataSource(String path) {
        this.mDataSource = path;
    }
    
    /**
     * Only uris with no scheme or the file scheme are taken, and only their path is kept. Content,
     * http and any other scheme are ignored and leave the previous data source in place. The
     * context and headers are not used.
     */
    public void setDataSource(Context context, Uri uri,
            Map<String, String> headers) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            setDataSource(uri.getPath());
        }
    }
    
    public void setAudioStreamType(int streamtype) {
        
    }
    
    /**
     * Despite the name, the loader is called synchronously, and onPrepared runs on the caller's
     * thread before this returns. With no data source set, nothing loads and the listener is not
     * called.
     */
    public void prepareAsync() throws IllegalStateException {
        if (mDataSource != null) {
            mLoader = MediaInfoLoader.getInstance();
            mMediaInfo = mLoader.getMediaInfoSync(mDataSource);
            
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(this);
            }
        }
    }
    
    /**
     * Clears only the path; the loaded MediaInfo stays, so getDuration keeps reporting the last
     * file.
     */
    public void release() {
        this.mDataSource = null;
    }
    
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.mOnPreparedListener = listener;
    }
    
    public void setOnCompletionListener(OnCompletionListener listener) {
        
    }
    
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        
    }
    
    public void setOnVideoSizeChangedListener(
            OnVideoSizeChangedListener listener) {
        
    }
    
    public void setOnErrorListener(OnErrorListener listener) {
        
    }
    
    public boolean isPlaying() {
        return isPlaying;
    }
    
    public void seekTo(int msec) throws IllegalStateException {
        
    }
    
    public int getCurrentPosition() {
        return 0;
    }
    
    public int getDuration() {
        return mMediaInfo != null ? (int) mMediaInfo.duration : 0;
    }
    
    public void reset() {
        
    }
    
    public int getVideoWidth() {
        return mMediaInfo != null && mMediaInfo.videoInfo != null ? mMediaInfo.videoInfo.width : 0;
    }
    
    public int getVideoHeight() {
        return 0;
    }
    
    public interface OnPreparedListener {
        void onPrepared(FakeMediaPlayer mp);
    }
    
    public interface OnCompletionListener {
        void onCompletion(FakeMediaPlayer mp);
    }
    
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(FakeMediaPlayer mp, int percent);
    }
    
    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(FakeMediaPlayer mp, int width, int height);
    }
    
    public interface OnErrorListener {
        boolean onError(FakeMediaPlayer mp, int what, int extra);
    }
    
}
