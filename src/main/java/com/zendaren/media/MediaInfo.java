package com.zendaren.media;

/**
 * Plain data holder. audioInfo and videoInfo can be null, and FakeMediaPlayer checks videoInfo
 * before reading it.
 */
public class MediaInfo {
    /* The file's absolute path */
    public String filePath;

    /* The file name */
    public String fileName;

    /* Duration of the media */
    public long duration;

    /* Audio informations */
    public static class AudioInfo {
        public int sampleRate;

        public String codec;
        
        public String sampleFmt;
    }

    /* The Video information */
    public static class VideoInfo {
        public String codec;

        public int width;

        public int height;

        public String pictureFmt;

        public int frameRate;
    }

    /* The audio information */
    public AudioInfo audioInfo;

    /* The video information */
    public VideoInfo videoInfo;
}
