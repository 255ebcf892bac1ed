package com.zendaren.mediaextract.loader;

import com.zendaren.media.MediaEngine;
import com.zendaren.mediaextract.worker.task.Task;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

public class TaskManager {

	public static enum TaskStatus
	{
		ReadyToStart,
		Ongoing,
		Completed,
		Canceled
	}

	private static TaskManager sInstance;
	
	private boolean mRunning = false;
	
	private MediaEngine mEngine = new MediaEngine();
	
	private Task.TaskListDataSource mDataSource = new Task.TaskListDataSource();
	
	private LinkedList<Task> mTasks = new LinkedList<Task>();
	
	/**
	 * A single thread runs one task at a time, taking the first ReadyToStart task in list order.
	 * It polls every 500 ms while the list is empty.
	 */
	private Thread mExecutor = new Thread()
	{
		
		@Override
		public void run() {
			while (isRunning(this))
			{
				if (!mTasks.isEmpty())
				{
					final Task t = getTaskToExecute();
					if (t != null)
					{
						// The listener is replaced for each task so that position and duration
						// updates go to the current task.
						mEngine.setListener(new MediaEngine.OnInfoListener() 
						{
							@Override
							public void onPosition(long millis) 
							{
								t.currentPosition = millis;
								mDataSource.notifyAllObservers();
							}
							
							@Override
							public void onMediaInfo(HashMap info) {
								Object durationObj = info.get(MediaEngine.MetaData.kDuration);
								if (durationObj != null)
								{
									t.duration = (Long) durationObj;
								}
								mDataSource.notifyAllObservers();
							}
						});
						
						int resultCode = mEngine.execute(t.taskJob);
						t.setResultCode(resultCode);
						// A task cancelled while it ran stays Canceled, so the list offers Start.
						t.setStatus(t.getStatus() == TaskStatus.Canceled ? TaskStatus.Canceled : TaskStatus.Completed);
						mDataSource.notifyAllObservers();
					}
				}
				else
				{
					try 
					{
						Thread.sleep(500l);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		
	};
	
	private TaskManager()
	{
		
	}
	
	/**
	 * The task is marked Ongoing under the same lock that picks it. That keeps clearAllTasks from
	 * removing it before or while it runs.
	 */
	private synchronized Task getTaskToExecute()
	{
		Task r = null;
		
		for (int i = 0; i < mTasks.size(); i++)
		{
			Task t = mTasks.get(i);
			if (t.getStatus() == TaskStatus.ReadyToStart)
			{
				r = t;
				r.setStatus(TaskStatus.Ongoing);
				break;
			}
		}
		
		return r;
	}
	
	public synchronized void start() 
	{
		if (mExecutor != null && !mRunning) 
		{
			mRunning = true;
			// A stopped executor still in its loop just goes on; one that left it was replaced
			// with a new Thread, which is started here.
			if (mExecutor.getState() == Thread.State.NEW)
				mExecutor.start();
		}
	}
	
	/**
	 * Read under the lock, so the executor sees stop() and start() at once. A Thread runs only
	 * once, so one that leaves its loop puts a new Thread running the same loop in its place.
	 */
	private synchronized boolean isRunning(Runnable loop)
	{
		if (!mRunning)
			mExecutor = new Thread(loop);
		return mRunning;
	}

	/**
	 * This does not interrupt the thread. The loop ends after the current task returns.
	 */
	public synchronized void stop() 
	{
		if (mExecutor != null) 
		{
			mRunning = false;
		}
	}

	public static TaskManager getInstance()
	{
		if (sInstance == null)
			sInstance = new TaskManager();
		return sInstance;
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
	
	/**
	 * The list returned is live, not a copy.
	 */
	public List<Task> getTasks()
	{
		return mTasks;
	}
	
	public int getLivingTasksNumber()
	{
		int r = 0;
		
		for (int i = 0; i < mTasks.size(); i++)
		{
			switch (mTasks.get(i).getStatus())
			{
				case ReadyToStart:
				case Ongoing:
					r++;
					break;
				default:
					break;
			}
		}
		
		return r;
	}
	
	public synchronized void removeTask(Task t)
	{	
		mTasks.remove(t);
		mDataSource.notifyAllObservers();
	}
	
	/**
	 * The status is reset to ReadyToStart, so adding a task again makes it run again.
	 */
	public synchronized void addTask(Task t)
	{
		t.setStatus(TaskStatus.ReadyToStart);
		mTasks.addLast(t);	
		mDataSource.notifyAllObservers();
	}
	
	public synchronized void clearAllCompletedTasks()
	{
		// Iterating backwards keeps index removal from skipping the next element.
		for (int i = mTasks.size() - 1; i > -1; i--)
		{
			Task t = mTasks.get(i);
			if (t.getStatus() == TaskStatus.Completed)
			{
				mTasks.remove(i);
			}
		}
		mDataSource.notifyAllObservers();
	}
	
	public synchronized void clearAllTasks()
	{
		for (int i = mTasks.size() - 1; i > -1; i--)
		{
			Task t = mTasks.get(i);
			if (t.getStatus() != TaskStatus.Ongoing)
			{
				mTasks.remove(i);
			}
		}
		mDataSource.notifyAllObservers();
	}
	
}
