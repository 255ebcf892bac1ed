/*
 * Singleton that reads a media file's metadata through MediaEngine, copies it into a MediaInfo and
 * caches the result per path behind soft references, so that memory can be reclaimed.
 * getMediaInfoSync reads on the caller's thread. getMediaInfoAsync answers from the cache when it
 * can; otherwise it queues a Fetcher on a one-thread pool or, when forced, runs it on a new
 * thread. A Fetcher delivers the result by setting it as the obj of the caller's Message and
 * sending it to that Message's target.
 */
package com.zendaren.mediaextract.loader;

import android.os.Message;
import android.util.Log;

import com.zendaren.media.MediaEngine;
import com.zendaren.media.MediaInfo;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaInfoLoader {

	private static final String TAG = "MediaInfoLoader";
	/**
	 * With one pooled thread, non-forced fetches run one at a time in the order they were queued.
	 */
	private static final int POOLED_THREADS = 1;
	
	private static volatile MediaInfoLoader sInstance;
	private static Object sLock = new Object();
	private static Object sInstanceLock = new Object();
	private static ConcurrentHashMap<String, SoftReference<MediaInfo>> sMediaInfoCache = null;
	private static ExecutorService sFetchThreadPool = null;
	
	private MediaInfoLoader()
	{
		if (sMediaInfoCache == null)
			sMediaInfoCache = new ConcurrentHashMap<String, SoftReference<MediaInfo>>();
	}
	
	public static MediaInfoLoader getInstance()
	{
		if (sInstance == null)
		{
			synchronized (sInstanceLock) 
			{
				if (sInstance == null)
					sInstance = new MediaInfoLoader();
			}
		}
		
		return sInstance;
	}
	
	private class Fetcher implements Runnable
	{
		private String mFilePath;
		
		private Message mResultMsg;
		
		public Fetcher(String filePath, Message resultMsg)
		{
			mFilePath = filePath;
			mResultMsg = resultMsg;
		}
		
		public void run() 
		{
			// Thread.interrupted also clears the flag; an interrupted worker skips the fetch and
			// sends no message.
			if(!Thread.interrupted())
			{
				if (mFilePath != null)
				{
					MediaEngine engine = new MediaEngine();
					HashMap meta = engine.retrieveMetadata(mFilePath);
					// When metadata can't be read nothing is cached and resultMsg is never sent,
					// so the caller gets no reply.
					if(meta == null)
						Log.w(TAG, "Can't get information for " + mFilePath);
					else
					{
						MediaInfo info = new MediaInfo();
						info.filePath = mFilePath;
						bindMediaInfoFromMetaData(meta, info);
						
						sMediaInfoCache.put(mFilePath, new SoftReference<MediaInfo>(info));
						
						if(mResultMsg != null)
						{
							mResultMsg.obj = info;
							mResultMsg.sendToTarget();
						}
					}
				}
			}
		}
	}
	
	private void sendFetchMediaInfoMessage(String filePath, Message resultMsg)
	{
		Fetcher fetcher = new Fetcher(filePath, resultMsg);
		
		synchronized (sLock) 
		{
			// The pool is created on first use under sLock, so concurrent callers share one pool.
			if (sFetchThreadPool == null)
			{
				sFetchThreadPool = Executors.newFixedThreadPool(POOLED_THREADS);
			}
			
			if (sFetchThreadPool != null)
			{
				sFetchThreadPool.execute(fetcher);
			}
		}
	}
	
	public MediaInfo getMediaInfoSync(String filePath)
	{
		MediaInfo result = null;
		MediaEngine engine = new MediaEngine();
		
		// retrieve meta data
		HashMap meta = engine.retrieveMetadata(filePath);
		if(meta == null)
			Log.w(TAG, "Can't get information for " + filePath);
		else
		{
			result = new MediaInfo();
			result.filePath = filePath;
			
			bindMediaInfoFromMetaData(meta, result);
			
			sMediaInfoCache.put(filePath, new SoftReference<MediaInfo>(result));
		}
		
		return result;
	}
	
	public void getMediaInfoAsync(String filePath, boolean force, final Message resultMsg)
	{
		// On a cache hit resultMsg is used without a null check, so callers must pass one; a
		// cleared soft reference counts as a miss.
		SoftReference<MediaInfo> softRef = sMediaInfoCache.get(filePath);
		if (softRef != null)
		{
			MediaInfo info = softRef.get();
			if (info != null)
			{
				resultMsg.obj = info;
				resultMsg.sendToTarget();
				return;
			}
		}
		
		if (force)
		{
			new Thread(new Fetcher(filePath, resultMsg)).start();
		}
		else
		{
			sendFetchMediaInfoMessage(filePath, resultMsg);
		}
	}
	
	@SuppressWarnings({"unchecked"})
	private boolean bindMediaInfoFromMetaData(HashMap rawMeta, MediaInfo info)
	{
		if ((rawMeta == null) || (info == null))
			return false;
		
		// Each value is cast to a fixed type: Long for duration, Integer for sizes and rates,
		// String for codecs. An absent key leaves the field at its default.
		Object dobj = rawMeta.get(MediaEngine.MetaData.kDuration);
		if (dobj != null)
		{
			info.duration = (Long)dobj;
		}
		
		// VideoInfo and AudioInfo are always created once the inputs are non-null, even when none
		// of their keys are present.
		info.videoInfo = new MediaInfo.VideoInfo();
		
		Object vw = rawMeta.get(MediaEngine.MetaData.kVideoWidth);
		if (vw != null)
		{
			info.videoInfo.width = (Integer)vw;
		}
		
		Object vh = rawMeta.get(MediaEngine.MetaData.kVideoHeight);
		if (vh != null)
		{
			info.videoInfo.height = (Integer)vh;
		}
		
		Object vCodecName = rawMeta.get(MediaEngine.MetaData.kVideoCodec);
		if (vCodecName != null)
		{
			info.videoInfo.codec = (String)vCodecName;
		}
		
		Object frameRate = rawMeta.get(MediaEngine.MetaData.kVideoframeRate);
		if (frameRate != null)
		{
			info.videoInfo.frameRate = (Integer)frameRate;
		}
		
		info.audioInfo = new MediaInfo.AudioInfo();
		
		Object aCodecName = rawMeta.get(MediaEngine.MetaData.kAudioCodec);
		if (aCodecName != null)
		{
			info.audioInfo.codec = (String)aCodecName;
		}
		
		Object aSampleRate = rawMeta.get(MediaEngine.MetaData.kAudioSampleRate);
		if (aSampleRate != null)
		{
			info.audioInfo.sampleRate = (Integer)aSampleRate;
		}
		
		return true;
	}
	
}
