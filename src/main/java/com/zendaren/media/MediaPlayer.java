/*
 * Thin Java front for a native ffplay-based player: each public control method calls one native
 * method, and per-instance native state is reached through mNativeContext. The static block loads
 * the libraries when the class is first used, and nativeInit runs only if every library loaded.
 * The constructor calls nativeSetup immediately, so native setup happens as each instance is
 * created.
 */
package com.zendaren.media;

import android.os.Build;
import android.util.Log;
import android.view.Surface;

public class MediaPlayer {
    
    private static final String TAG = "MediaPlayer";
    
    /**
     * LIBS15 and LIBS10 list the same five libraries in the same order, so loadLibs loads the same
     * set whichever array it picks.
     */
    public static final String[] LIBS15 = new String[] { "jniaudio",
            "jnivideo", "ffmpeg", "ffplay", "ffplay-jni" };
    
    public static final String[] LIBS10 = new String[] { "jniaudio",
            "jnivideo", "ffmpeg", "ffplay", "ffplay-jni" };
    
    private static boolean sLoaded = false;
    
    /**
     * Parses the string Build.VERSION.SDK and returns 0 when it is not a number.
     */
    public static int getAndroidOSVersion() {
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            // nothing
        }
        return version;
    }
    
    private static boolean loadLibs() {
        if (sLoaded)
            return true;
        boolean err = false;
        String[] libs;
        
        // Version 15 picks LIBS15, and every other version falls to LIBS10, whether it is 8, 10 to
        // 14, or anything else including 0; for example, 9 reaches the last else.
        int osVersion = getAndroidOSVersion();
        if (osVersion == 8) {
            libs = LIBS10;
        } else if (osVersion >= 10 && osVersion < 15) {
            libs = LIBS10;
        } else if (osVersion == 15) {
            libs = LIBS15;
        } else {
            libs = LIBS10;
        }
        
        // Every library is tried even after a failure, so the log lists all the missing ones. Any
        // failure leaves sLoaded false, so the next call retries.
        for (int i = 0; i < libs.length; i++) {
            try {
                System.loadLibrary(libs[i]);
            } catch (UnsatisfiedLinkError e) {
                Log.d("FFMpeg", "Couldn't load lib: " + libs[i] + " - "
                        + e.getMessage());
                err = true;
            }
        }
        // nativeInit binds only once every library is in, and runs once per load.
        if (!err) {
            sLoaded = true;
            nativeInit();
        }
        return sLoaded;
    }
    
    static {
        loadLibs();
    }
    
    private static native void nativeInit();
    
    /*
     * JNI entry
     */
    private native void nativeSetup();

    private native void nativeRelease();
    
    private native void nativeStop();

    private native void nativeSetDataSource(String file);

    private native void nativeSetSurface(Surface surface);

    private native void nativePrepare();

    private native void nativePlay();
    
    private native void nativeInitAudio();
    
    private native void nativeInitMultiAudio();
    
    private native void nativeInitVideo();
    
    private native boolean isDecodingAudio();
    
    private native void nativeDecodeAudio(boolean isDecodingAudio);
    
    private native int nativeGetTrackNum(boolean isVideo);
    
    private native void nativeInitAudioWithTrackNum(int trackNum);
    
    private native void nativeEnableErrorCallback();
    
    private int mNativeContext; // accessed by native methods
    
    /*
     * JNI Methods
     */
    public MediaPlayer() {
        nativeSetup();
    }

    public void release() {
        nativeRelease();
    }
    
    public void stop() {
        nativeStop();
    }
    
    public void setDataSource(String file) {
        nativeSetDataSource(file);
    }
    
    public void setSurface(Surface surface) {
        nativeSetSurface(surface);
    }
    
    public void prepare() {
        nativePrepare();
    }
    
    public void play() {
        nativePlay();
    }
    
    public void seekTo(int msec) {
        nativeSeek(msec);
    }
    
    /**
     * pause and resume share nativePause and differ only in the flag they pass.
     */
    public void pause() {
        nativePause(true);
    }
    
    public void resume() {
        nativePause(false);
    }
    
    private native void nativePause(boolean isPause);
    
    private native void nativeSeek(int msec);
    
    private native int nativeGetDuration();
    
    private native int nativeGetPosition();
    
    public int getDuration() {
        return nativeGetDuration();
    }
    
    public int getCurrentPosition() {
        return nativeGetPosition();
    }
    
    /**
     * start keeps the platform player's method name and only calls play.
     */
    public void start() {
        play();
    }
    
    private native boolean nativeIsPlaying();
    
    public boolean isPlaying() {
        return nativeIsPlaying();
    }
    
    /**
     * These return fixed values instead of asking the native player.
     */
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
    
}
