package com.zendaren.mediaextract.loader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Intermediator for the work threads and AThumbnailUtils.
 */
public class ThumbnailLoader {
    private static final String TAG = "ThumbnailLoader";

    private static final int FETCH_IMAGE_MSG = 1;
    
    private static final int POOLED_THREADS = 1;
    
    private static Object sLock = new Object();
    /**
     * Shared by every loader instance and keyed by the path kept in each ImageView's tag. Values
     * hold soft references, so the garbage collector may reclaim bitmaps under memory pressure
     * while the keys stay.
     */
    private static ConcurrentHashMap<String, BitmapData> sBitmapCache = null;
    /**
     * One worker thread for all loaders, so thumbnails are decoded one at a time. It is created
     * lazily under sLock.
     */
    private static ExecutorService sImageFetchThreadPool = null;
    
    private final WeakReference<Activity> mActivity;
    private ImageFetchHandler mHandler;
    
    private final HashSet<ImageView> mItemsMissingImages;
    
    public ThumbnailLoader(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        
        // Only the first ThumbnailLoader create the cache.
        // Note: There's no synchronization, just assume only UI thread can access it.
        if (sBitmapCache == null) {
            sBitmapCache = new ConcurrentHashMap<String, BitmapData>();
        }
        
        mItemsMissingImages = new HashSet<ImageView>();
        mHandler = new ImageFetchHandler();
    }
    
    /**
     * Send a message to kickoff fetching image.
     * 
     * @param aImageView the thumbnail image view
     */
    public void sendFetchImageMessage(ImageView aImageView) {
        ImageFetcher imageFetcher = new ImageFetcher(aImageView);
        // The lock keeps two callers from each creating a pool when both find it null.
        synchronized (sLock) {
            if (sImageFetchThreadPool == null) {
                sImageFetchThreadPool = Executors.newFixedThreadPool(POOLED_THREADS);
            }
            if (sImageFetchThreadPool != null) {
                sImageFetchThreadPool.execute(imageFetcher);
            }
        }
    }
    
    /**
     * Inner class for bitmap data pair.
     *
     */
    static class BitmapData {
        SoftReference<Bitmap> mBitmap = null;
        boolean mToBeForceRefreshed = false;
        
        BitmapData(SoftReference<Bitmap> aBitmap) {
            mBitmap = aBitmap;
        }
    }
    
    /**
     * A Handler for UI thread to process message for the image fetcher.
     * This handler should be invoked in the UI thread if posting messages to it.
     *
     */
    private class ImageFetchHandler extends Handler {
        @Override
        public void handleMessage(Message aMessage) {
            final Activity activity = mActivity.get();
            // Once the activity is gone or finishing, results are dropped without touching any
            // view.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (aMessage.what) {
                case FETCH_IMAGE_MSG:
                    MetaData m = (MetaData) aMessage.obj;
                    // A view recycled for another path since the fetch waits for that path's own
                    // thumbnail.
                    if (m == null || !m.path.equals(m.imageView.getTag())) {
                        break;
                    }
                    SoftReference<Bitmap> photoRef = null;
                    // A path with no cache entry at all is ignored. Only a reclaimed bitmap
                    // triggers a new fetch.
                    BitmapData tmpBitmapData = sBitmapCache.get(m.path);
                    if (tmpBitmapData != null) {
                        photoRef = tmpBitmapData.mBitmap;
                    }
                    if (photoRef != null) {
                        Bitmap photo = photoRef.get();
                        if (photo != null) {
                            synchronized(m.imageView) {
                                m.imageView.setImageBitmap(photo);
                                // A view that now shows its bitmap is no longer counted as missing
                                // one.
                                mItemsMissingImages.remove(m.imageView);
                            }
                        } else {
                            // The cached bitmap was collected; drop the entry and fetch again
                            sBitmapCache.remove(m.path);
                            sendFetchImageMessage(m.imageView);
                        }
                    }
                    break;
            }
        }
        
        /**
         * This drops only results not yet delivered. Fetches already queued on the pool still run.
         */
        public void clearImageFetching() {
            removeMessages(FETCH_IMAGE_MSG);
        }
    }
    
    /**
     * A container for message body.
     *
     */
    static class MetaData {
        String path;
        ImageView imageView;
    }
    
    /**
     * A worker thread to fetch the thumbnail.
     * Please note in an unlikely chance that the underlying data has been shuffled or changed,
     * caching thumbnails may become less correct.
     *
     */
    private class ImageFetcher implements Runnable {
        /**
         * A weak reference, so a queued fetch does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> mTarget;
        
        public ImageFetcher(ImageView aImageView) {
            mTarget = new WeakReference<ImageView>(aImageView);
        }

        public void run() {
            final Activity activity = mActivity.get();
            // interrupted() also clears the flag, so the later check only sees an interrupt that
            // arrives during decoding.
            if (activity == null || activity.isFinishing() || Thread.interrupted()) {
                return;
            }
            final ImageView iv = mTarget.get();
            // The tag must hold the path String. Untagged views are skipped.
            if ((iv == null) || (iv.getTag() == null)) {
                return;
            }
            final String path = (String) iv.getTag();
            Bitmap photo = AThumbnailUtils.createVideoThumbnail(path, Thumbnails.MICRO_KIND);
            if (photo == null) {
                Log.w(TAG, "Can't get thumbnail for " + path);
                return;
            }
            // The put runs on the worker thread, which the concurrent map allows. It replaces any
            // earlier entry for the same path.
            sBitmapCache.put(path, new BitmapData(new SoftReference<Bitmap>(photo)));

            // Verify we are allowed to set. Here we need to verify we're
            // allowed to set the image. Could we have become interrupted by now?
            if (!Thread.interrupted()) {
                // Send message
                Message msg = new Message();
                msg.what = FETCH_IMAGE_MSG;
                MetaData m = new MetaData();
                m.imageView = iv;
                m.path = path;

                msg.obj = m;
                // Hands the result to the thread that constructed this loader, since the handler
                // was created there.
                mHandler.sendMessage(msg);
            }
        }
    }
}
