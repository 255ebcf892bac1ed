/*
 * Process-wide singleton that scans external storage for files whose extension is in
 * MediaConfig.VIDEO_FILE_FORMATS and keeps them in a map keyed by absolute path. Creating the
 * instance starts the first scan; refresh clears the map and rescans on an AsyncTask, and
 * deleteItem removes a file on its own thread. Registered observers receive an Integer argument:
 * MSG_PROGRESS_UPDATE during a scan, and MSG_LOAD_COMPLETED when a scan ends or after a delete.
 * These notifications arrive on whichever thread raised them, not necessarily the UI thread.
 */
package com.zendaren.mediaextract.loader;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Message;

import com.zendaren.media.MediaConfig;

import java.io.File;
import java.io.FileFilter;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class MediaFilesLoader {

	private static final String TAG = "MediaFilesLoader";

	private static MediaFilesLoader sInstance;
	private static Object sLock = new Object();
	/**
	 * Progress is reported when the map size is a multiple of this; with 5, after the 5th, 10th
	 * file and so on. A step of 0 makes that modulo throw ArithmeticException.
	 */
	private int mNotifyStep = 5; // number of files loading to notify update.
	private volatile boolean isLoading = false;
	private DataSource mDataSource;
	
	public static final int MSG_PROGRESS_UPDATE = 1 << 12; 
	public static final int MSG_LOAD_COMPLETED = 1 << 13;
	
	public static class DataSource extends Observable
	{
		public void notifyAllObservers(int code)
		{
			// Observable.notifyObservers does nothing unless the changed flag is set, so it is set
			// on every call.
			setChanged();
			notifyObservers(Integer.valueOf(code));
		}
	}
	
	/**
	 * Field initializers run before this body, so mMediaFiles already exists when refresh() runs,
	 * and mDataSource is set before the scan can notify.
	 */
	private MediaFilesLoader() {
		mDataSource = new DataSource();
		refresh();
	}
	
	public static MediaFilesLoader getInstance()
	{
		synchronized (sLock)
		{
			if(sInstance == null)
				sInstance = new MediaFilesLoader();
		}
		return sInstance;
	}

	/**
	 * 从SD卡中获取媒体文件列表,使用ConcurrentHashMap保存媒体文件列表。不修改List的顺序。
	 */
	private ConcurrentHashMap<String, FileItemData> mMediaFiles = new ConcurrentHashMap<String, FileItemData>();
	
	/**
	 * 刷新media list，重新从磁盘读取媒体列表
	 */
	public synchronized void refresh() {
		// While a scan is running no second one starts; observers are told the load completed at
		// once instead.
		if(isLoading) 
		{
			notifyCompleted();
			return ; 
		}
		new LoadFileTask(mMediaFiles).execute(new Void[] {null});
	}

	public Collection<FileItemData> getFileList()
	{
		return mMediaFiles.values();
	}
	
	public void deleteItem(final String path, final Message result)
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				File f = new File(path);
				// The map entry is removed and observers notified only if the delete succeeded;
				// result is sent either way.
				if(f != null && f.delete())
				{
					mMediaFiles.remove(path);
					notifyCompleted();
				}
				if(result != null)
					result.sendToTarget();
			}
		}).start();
	}
	
	public boolean isLoading() {
		return isLoading;
	}

	public void setNotifyStep(int step)
	{
		mNotifyStep = step;
	}
	
	public void registerObserver(Observer observer)
	{
		mDataSource.deleteObserver(observer);
		mDataSource.addObserver(observer);
	}
	
	public void unregisterObserver(Observer observer)
	{
		mDataSource.deleteObserver(observer);
	}
	
	private void notifyUpdate()
	{
		mDataSource.notifyAllObservers(MSG_PROGRESS_UPDATE);
	}
	
	private void notifyCompleted()
	{
		mDataSource.notifyAllObservers(MSG_LOAD_COMPLETED);
	}

	/**
	 * Load files in background asynctask
	 */
	private class LoadFileTask extends AsyncTask<Void, Void, Void> {

		private AbstractMap<String, FileItemData> mFileList;
		
		public LoadFileTask(AbstractMap<String, FileItemData> list) {
			super();
			mFileList = list;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the thread calling execute, so the map is emptied and isLoading
			// set before refresh returns.
			mFileList.clear();
			MediaFilesLoader.this.isLoading = true;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			MediaFilesLoader.this.isLoading = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			File storageRoot = Environment.getExternalStorageDirectory();
			if (null != storageRoot) {
				loadFiles(mFileList, storageRoot);
				
				notifyCompleted();
			}
			
			return null;
		}
		
		private void loadFiles(final AbstractMap<String, FileItemData> files, File fileRoot) {
			fileRoot.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					String fileName = pathname.getName();
					int index = fileName.lastIndexOf('.');
					if (-1 != index) {
						fileName = fileName.substring(index);
						for (String format : MediaConfig.VIDEO_FILE_FORMATS) {
							if (format.equalsIgnoreCase(fileName)) {
								FileItemData file = new FileItemData();
								file.fileName = pathname.getName();
								file.filePath = pathname.getAbsolutePath();
								file.length = pathname.length();
								// Keying by absolute path means a path seen twice replaces its
								// entry rather than adding a second one.
								files.put(file.filePath, file);
								
								if (files.size() % mNotifyStep == 0)
									notifyUpdate();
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

	
}
