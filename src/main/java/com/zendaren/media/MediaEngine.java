/*
 * Wraps a native ffmpeg build reached through JNI. copy, convert and execute turn their inputs
 * into an ffmpeg argument array, hand it to native_ffmpeg and return its int result. The static
 * block loads the libraries and runs native_int when the class is initialised, before any instance
 * exists. Progress and file information come back through postEventFromNative, which forwards them
 * to the engine's OnInfoListener, while retrieveMetadata asks the native side for a metadata map
 * directly.
 */
package com.zendaren.media;

import android.util.Log;

import java.util.HashMap;

public class MediaEngine {
    
    private static final String TAG = "MediaEngine";
    
    private static boolean sLoaded = false;
    
    private OnInfoListener mListener;
    
    public interface OnInfoListener {
        public void onPosition(long position);
        
        public void onMediaInfo(HashMap metadata);
    }
    
    public static final int MSG_INFO_CURRENT_POSITION = 0x1000;
    
    public static final int MSG_INFO_INPUT_FILE_INFO = 0x1001;
    
    public static final String[] LIBS = new String[] { "ffmpeg", "ffmpeg-jni" };
    
    /**
     * Tries every library even after one fails, logging each failure. sLoaded becomes true only
     * when all of them load, so a later call retries the whole list. The order in LIBS is the load
     * order, with ffmpeg loaded before ffmpeg-jni.
     */
    private static boolean loadLibs() {
        if (sLoaded)
            return true;
        boolean err = false;
        for (int i = 0; i < LIBS.length; i++) {
            try {
                System.loadLibrary(LIBS[i]);
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "Couldn't load lib: " + LIBS[i] + " - "
                        + e.getMessage());
                err = true;
            }
        }
        if (!err)
            sLoaded = true;
        return sLoaded;
    }
    
    private native Object native_retrive_metadata(String path);
    
    static {
        loadLibs();
        native_int();
    }
    
    public void setListener(OnInfoListener listener) {
        this.mListener = listener;
    }
    
    private native int native_ffmpeg(String[] cmd);
    
    /**
     * ffmpeg's copy codecs move the streams into the new container without re-encoding, and -y
     * overwrites distFile if it already exists.
     */
    public int copy(String srcFile, String distFile) {
        String[] moveFileParam = { "ffmpeg", "-i", srcFile, "-vcodec", "copy",
                "-acodec", "copy", "-y", distFile };
        return native_ffmpeg(moveFileParam);
    }
    
    /**
     * Passes no codec options, so the output format and codecs follow ffmpeg's defaults for
     * distFile's extension; -y overwrites an existing file.
     */
    public int convert(String srcFile, String distFile) {
        String[] convertParam = { "ffmpeg", "-i", srcFile, "-y", distFile };
        return native_ffmpeg(convertParam);
    }
    
    /**
     * Splits on single spaces, and repeated spaces produce empty arguments. A '\0' stands for a
     * space inside an argument, as Task writes paths. Like copy, the string should start with the
     * program name.
     */
    public int execute(String executeCmd) {
        // Example: ffmpeg -i my'\0'clip.mp4 out.mp4 gives four arguments, the third being "my
        // clip.mp4".
        String[] convertParam = executeCmd.split(" ");
        for (int i = 0; i < convertParam.length; i++)
            convertParam[i] = convertParam[i].replace('\0', ' ');
        return native_ffmpeg(convertParam);
    }
    
    /**
     * Integer keys named for media metadata fields, numbered from 0 to 33 in declaration order.
     */
    public static class MetaData {
        
        public static int kAny = 0;
        
        public static int kPauseAvailable = 1;
        
        public static int kSeekBackwardAvailable = 2;
        
        public static int kSeekForwardAvailable = 3;
        
        public static int kSeekAvailable = 4;
        
        public static int kTitle = 5;
        
        public static int kComment = 6;
        
        public static int kCopyright = 7;
        
        public static int kAlbum = 8;
        
        public static int kArtist = 9;
        
        public static int kAuthor = 10;
        
        public static int kComposer = 11;
        
        public static int kGenre = 12;
        
        public static int kDate = 13;
        
        public static int kDuration = 14;
        
        public static int kCdTrackNum = 15;
        
        public static int kCdTrackMax = 16;
        
        public static int kRating = 17;
        
        public static int kAlbumArt = 18;
        
        public static int kVideoFrame = 19;
        
        public static int kBitRate = 20;
        
        public static int kAudioBitRate = 21;
        
        public static int kVideoBitRate = 22;
        
        public static int kAudioSampleRate = 23;
        
        public static int kVideoframeRate = 24;
        
        public static int kMimeType = 25;
        
        public static int kAudioCodec = 26;
        
        public static int kVideoCodec = 27;
        
        public static int kVideoHeight = 28;
        
        public static int kVideoWidth = 29;
        
        public static int kNumTracks = 30;
        
        public static int kDrmCrippled = 31;
        
        public static int kCurrentPosition = 32;
        
        public static int kAudioSampleFmt = 33;
        
    }
    
    private static native void native_cancel();
    
    /**
     * mediaEngine_ref must be a MediaEngine, or the cast throws. For file info, an obj that is not
     * a HashMap reaches the listener as null. For position, obj must be a non-null Long, since
     * unboxing null throws. Other what codes are dropped, and with no listener set both kinds of
     * event are discarded.
     */
    private static void postEventFromNative(Object mediaEngine_ref, int what,
            Object obj) {
        MediaEngine engine = (MediaEngine) mediaEngine_ref;
        switch (what) {
        case MSG_INFO_INPUT_FILE_INFO:
            HashMap<Integer, Object> metaData = null;
            if (obj != null && obj instanceof HashMap) {
                metaData = (HashMap<Integer, Object>) obj;
            }
            if (engine.mListener != null) {
                engine.mListener.onMediaInfo(metaData);
            }
            break;
        case MSG_INFO_CURRENT_POSITION:
            long position = (Long) obj;
            if (engine.mListener != null) {
                engine.mListener.onPosition(position);
            }
            break;
        default:
            break;
        }
    }
    
    public static void cancelCurrent() {
        native_cancel();
    }
    
    /**
     * Returns null whenever the native call yields anything other than a HashMap, including null.
     */
    public HashMap retrieveMetadata(String path) {
        Object result = native_retrive_metadata(path);
        HashMap map = null;
        if (result instanceof HashMap) {
            map = (HashMap) result;
        }
        return map;
    }
    
    public native int native_ffplay(String[] args);
    
    private static native int native_int();
    
}
