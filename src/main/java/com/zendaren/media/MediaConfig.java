/*
 * Collects fixed lists and keys used when choosing media: file extensions to accept, video sizes,
 * audio sample rates and bit rates, export containers and named export sizes. Some format lists
 * carry a leading dot and some do not, so comparisons must match the form of the list they use.
 */
package com.zendaren.media;

public class MediaConfig {
    
    /*
     * Picture format
     */
    
    public static final String[] picture_formats = { "jpg", "jpeg", "png" };
    
    /*
     * Audio Format
     */
    
    public static final String[] audio_formats = { "mp3" };
    
    /**
     * String keys for passing output settings such as path, format, codecs, resolution and bit
     * rates between components; only their text values are defined here.
     */
    public static final String KEY_OUTPUT_FILE_PATH = "key_file_path";
    
    public static final String KEY_OUTPUT_FILE_FORMAT = "key_file_format";
    
    public static final String KEY_OUTPUT_VIDEO_CODEC = "key_video_codec";
    
    public static final String KEY_OUTPUT_AUDIO_CODEC = "key_audio_codec";
    
    public static final String KEY_OUTPUT_VIDEO_RESOLUTION = "key_video_resolution";
    
    public static final String KEY_OUTPUT_VIDEO_BITRATE = "key_video_bitrate";
    
    public static final String KEY_OUTPUT_AUDIO_BITRATE = "key_audio_bitrate";
    
    public static final String KEY_OUTPUT_AUDIO_FREQUENCE = "key_audio_frequence";
    
    /**
     * Ordered from smallest to largest, with width never decreasing, so the first entry is the
     * smallest size offered.
     */
    public static final VideoSize[] supportedVideoSize = { new VideoSize(176,
            144), // QCIF
            new VideoSize(480, 360), new VideoSize(640, 360), new VideoSize(640,
                    480), // VGA
            new VideoSize(800, 600), // SVGA
            new VideoSize(960, 720),
            new VideoSize(1024, 768), // XGA
            new VideoSize(1280, 720), // HD720
            new VideoSize(1920, 1080) // HD1080
    };
    
    /**
     * Sample rates in hertz, each a multiple of 11025.
     */
    public static final Integer[] supportedAudioFrequence = { 11025, 22050,
            44100 };
    
    public static final Integer[] supportedAudioBitRate = { 24, 64, 128, 256 };
    
    /**
     * Entries include the leading dot, so they can be matched against the end of a file name, for
     * example ".mp4" for clip.mp4.
     */
    public static final String[] ACCEPT_FILE_FORMATS = { ".mp4", ".3gp",
            ".avi", ".rmvb", ".flv", ".mp3", ".mov", ".mkv", ".rm", ".rmvb",
            ".jpg", ".jpeg", ".png" };
    
    public static final String[] VIDEO_FILE_FORMATS = { ".mp4", ".3gp", ".avi",
            ".flv", ".mov", ".mkv", ".rm", ".rmvb" };
    
    /**
     * Written without a dot, unlike the accept and video lists above.
     */
    public static final String[] EXPORT_VIDEO_FORMATS = { "mp4", "3gp" };
    
    /**
     * Each pair holds a size name followed by its WIDTHxHEIGHT text, for example vga with 640x480,
     * so index 0 is the label and index 1 the dimensions.
     */
    public static final String[][] EXPORT_VIDEO_SIZES = {
            { "sqcif", "128x96" }, { "qcif", "176x144" }, { "cif", "352x288" },
            { "qvga", "320x240" }, { "vga", "640x480" }, { "svga", "800x600" },
            { "hd480", "852x480" }, { "xga", "1024x768" },
            { "hd720", "1280x720" }, { "hd1080", "1920x1080" }, };
    
}
