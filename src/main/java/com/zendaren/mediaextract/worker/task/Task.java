/*
 * Base for the ffmpeg jobs: subclasses build the command in their constructors and return it from
 * getTaskJobCommand. This class holds progress, result code and status for whoever runs the
 * command. Status changes made through start and cancel are reported to the listener given to
 * setListener, while setStatus changes status silently.
 */
package com.zendaren.mediaextract.worker.task;

import com.zendaren.media.MediaEngine;
import com.zendaren.mediaextract.loader.TaskManager;

import java.util.HashMap;
import java.util.Observable;

public abstract class Task{	
	public interface TaskListener {
		public void onTaskStatusChanged(TaskManager.TaskStatus oldStatus, TaskManager.TaskStatus newStatus);
	}

	private int resultCode;
	private long id;

	public String srcFilePath;
	public String taskJob;

	public long duration;
	public long currentPosition;// current converting position
	public HashMap<String, Object> params;

	public static final int DEFAULT_MAX_PROGRESS = 100;

	private TaskManager.TaskStatus status;

	public TaskListener listener;
	private TaskListener mListener;

	public Task(){
		id = System.currentTimeMillis();
	}
	
	public long getId() {
		return id;
	}

	/**
	 * A completed task reports 100; otherwise progress is currentPosition scaled by duration, so
	 * 30 of 120 gives 30*100/120 = 25, and a duration of 0 gives 0 instead of dividing by zero.
	 */
	public int getProgress() {				
		if(status == TaskManager.TaskStatus.Completed){			
			return DEFAULT_MAX_PROGRESS;
		}
		
		return duration != 0 ?
				(int) (currentPosition * DEFAULT_MAX_PROGRESS / duration) : 0;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int r) {
		resultCode = r;
	}

	/**
	 * Stops whatever MediaEngine is running now, then marks this task Canceled.
	 */
	public void cancel() {	
		MediaEngine.cancelCurrent();
		changeStatus(status, TaskManager.TaskStatus.Canceled);
	}

	public void start() {	
		currentPosition = 0;
		changeStatus(status, TaskManager.TaskStatus.ReadyToStart);
	}

	/**
	 * The listener receives the status held before the change, which is null if none was ever set.
	 */
	private void changeStatus(TaskManager.TaskStatus oldStatus, TaskManager.TaskStatus newStatus) {
		status = newStatus;
		if (mListener != null) {
			mListener.onTaskStatusChanged(oldStatus, newStatus);
		}
	}

	public void setStatus(TaskManager.TaskStatus st) {
		status = st;
	}

	public TaskManager.TaskStatus getStatus() {
		return status;
	}

	public void setListener(TaskListener listener) {
		this.mListener = listener;
	}

	public static class TaskListDataSource extends Observable {
		public void notifyAllObservers() {
			setChanged();
			notifyObservers();
		}
	}

	
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public abstract String getTaskJobCommand();	
	/**
	 * MediaEngine.execute splits the command on spaces, so a space in a path is written as '\0',
	 * which no file name holds, and execute turns it back.
	 */
	protected static String asArgument(CharSequence path) {
		return path.toString().replace(' ', '\0');
	}

	/**
	 * Every subclass uses this to decide whether to clip; start 0 with duration 0 fails the check,
	 * so the whole input is processed.
	 */
	protected boolean isRightTimeRange(int startTimeInSeconds, int durationInSeconds){
		return startTimeInSeconds >= 0 && durationInSeconds > 0;
	}
}
