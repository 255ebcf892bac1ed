package com.zendaren.media;

/**
 * A frame size in pixels; toString gives the "widthxheight" form ffmpeg's -s takes.
 */
public class VideoSize {
    
    public int width;
    
    public int height;
    
    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
