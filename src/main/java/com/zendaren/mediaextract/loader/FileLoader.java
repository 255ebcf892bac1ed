/*
 * Lazily created singleton that walks external storage recursively and collects files whose
 * extension matches MediaConfig.ACCEPT_FILE_FORMATS into one shared list. startLoading scans
 * synchronously on the calling thread, tells the listener it finished, then starts a FileObserver
 * on the storage root. A listener set beforehand also gets a progress call every PAGE_SIZE files.
 */
package com.zendaren.mediaextract.loader;

import android.os.Environment;
import android.os.FileObserver;

import com.zendaren.media.MediaConfig;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class FileLoader {
	private static final int PAGE_SIZE = 10;
	private List<FileItemData> mFileLists = new ArrayList<FileItemData>();
	private static FileLoader sInstance;
	private OnFileLoadProgressListener mListener;
	private SDCardObserver mObserver;

	private FileLoader() {
		
	}

	public void startLoading() {
		File storageRoot = Environment.getExternalStorageDirectory();
		if (null != storageRoot) {
			loadFiles(mFileLists, storageRoot);
			if (null != mListener) {
				mListener.onLoadCompleted();
			}
			mObserver = new SDCardObserver(storageRoot.getAbsolutePath());
			mObserver.startWatching();
		}
		
	}

	@Override
	protected void finalize() throws Throwable {
		if (null != mObserver) {
			mObserver.stopWatching();
		}
		super.finalize();
	}

	public List<FileItemData> getFileLists() {
		return mFileLists;
	}

	private static class SDCardObserver extends FileObserver {
		
		public SDCardObserver(String path) {
			super(path);
		}

		@Override
		public void onEvent(int event, String path) {
			switch (event) {
			case FileObserver.DELETE_SELF:
				break;
			case FileObserver.CREATE:
				break;
			case FileObserver.DELETE:
				break;
				
			default:
				break;
			}
		}
		
	} 
	
	public static FileLoader getInstance() {
		if (null == sInstance)
			sInstance = new FileLoader();
		return sInstance;
	}

	public void setListener(OnFileLoadProgressListener l) {
		mListener = l;
	}

	public interface OnFileLoadProgressListener {
		public void onLoadCompleted();
		public void OnProgress(int size);
	}

	/**
	 * listFiles is used as a visitor: matching files are appended to files from inside accept, and
	 * the returned array is discarded. Names are checked by extension first, so only names with no
	 * dot are descended into as directories.
	 */
	public void loadFiles(final List<FileItemData> files, File fileRoot) {
		fileRoot.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				String fileName = pathname.getName();
				int index = fileName.lastIndexOf('.');
				if (-1 != index) {
					fileName = fileName.substring(index);
					for (String format : MediaConfig.ACCEPT_FILE_FORMATS) {
						if (format.equalsIgnoreCase(fileName)) {
							FileItemData file = new FileItemData();
							file.fileName = pathname.getName();
							file.filePath = pathname.getAbsolutePath();
							file.length = pathname.length();
							files.add(file);
							
							// With PAGE_SIZE 10, progress fires at sizes 10, 20, 30; a final
							// partial page, say 7 more files, is reported only through
							// onLoadCompleted.
							if (files.size() % PAGE_SIZE == 0 && null != mListener)
								mListener.OnProgress(files.size());
							return true;
						}
					}
				}
				else if (pathname.isDirectory()) {
					loadFiles(files, pathname);
					return false;
				}

				return false;
			}

		});
	}
	
}
