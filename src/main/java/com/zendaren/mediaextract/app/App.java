/*
 * Keeps one AsyncTask per activity class, keyed by the class's canonical name, so an instance of
 * that class can take back a task stored by an earlier instance.
 */
package com.zendaren.mediaextract.app;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.AsyncTask;

import java.util.HashMap;

public class App extends Application{

	private HashMap<String, AsyncTask<?,?,?>> mTaskMap = new HashMap<String, AsyncTask<?,?,?>>();
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void pushTask(Activity activity, AsyncTask<?, ?, ?> t) {
		// The key is the class, not the instance: pushing twice replaces the first task, and
		// popping removes the entry or returns null when none is stored.
		String key = activity.getClass().getCanonicalName();
		mTaskMap.put(key, t);
	}

	public AsyncTask<?, ?, ?> popTask(Activity activity) {
		String key = activity.getClass().getCanonicalName();
		return mTaskMap.remove(key);
	}
	
}
