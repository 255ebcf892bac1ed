package com.zendaren.mediaextract.loader;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;

public class AThumbnailUtils {

	/**
	 * The kind argument has no effect. ThumbnailUtils returns null when no frame can be decoded.
	 */
	public static Bitmap createVideoThumbnail(String filePath, int kind) {
		// The requested kind is ignored; a micro thumbnail is always created
		return ThumbnailUtils.createVideoThumbnail(filePath, Thumbnails.MICRO_KIND);
	}

}
