/*
 * Runs the shared TaskManager as a started, non-bindable service and mirrors its tasks in a single
 * foreground notification. onStartCommand starts the manager, and onDestroy unregisters the
 * observer and stops it. Each observer update posts MSG_USER_MSG to mHandler, which calls
 * refreshNotifications to walk the task list. An Ongoing task creates the notification on first
 * need, enters the foreground and shows its file name and progress. A Canceled or Completed task
 * that matches the tracked mTask gets a last progress update, after which the notification state
 * is cleared and the service leaves the foreground.
 */
package com.zendaren.mediaextract.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.zendaren.mediaextract.MainActivity;
import com.zendaren.mediaextract.R;
import com.zendaren.mediaextract.loader.TaskManager;
import com.zendaren.mediaextract.ui.FileUtil;
import com.zendaren.mediaextract.worker.task.Task;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TaskManagerService extends Service {

    /**
     * handleMessage acts only on this code; any other code goes straight to the default handler.
     */
    private static final int MSG_USER_MSG = 0x1000;
    
    /**
     * startForeground and both notify calls use this one id, so each update replaces the same
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Values from t.getProgress() are drawn against this maximum.
     */
    private static final int NOTIFICATION_MAX_PROGRESS = 100;

    private TaskManager mTaskManager;
    
    private Handler mHandler;
    
    private Notification mNotification;

    /**
     * Task the notification currently shows; it is set with mNotification for an Ongoing task and
     * cleared with it on Canceled or Completed.
     */
    private Task mTask;

    private NotificationManager mNotificationManager;

    private TaskObserver mTaskObserver = new TaskObserver();

    @Override
    public void onCreate() {
        super.onCreate();
        
        mTaskManager = TaskManager.getInstance();
        
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_USER_MSG:
                        refreshNotifications();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Observer callbacks may come from any thread. Posting to mHandler, set above, moves the
        // refresh onto the thread that ran onCreate.
        mTaskManager.registerObserver(mTaskObserver);
    }
    
    private Notification createNotification() {
        // mNotificationManager is only assigned here, so it exists only after the first Ongoing
        // task has built a notification; every notify call comes after that.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        RemoteViews rv = new RemoteViews(getPackageName(),
                 R.layout.notification_bar);
        
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra(MainActivity.EXTRA_KEY_REQUEST_VIEW, MainActivity.EXTRA_TASK_LIST_VIEW);
        // Tapping the notification opens MainActivity with the extra that asks for the task list
        // view.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Notification n = new Notification();
        
        n.icon = R.drawable.ic_launcher;
        n.contentView = rv;
        n.contentIntent = contentIntent;
        n.flags = Notification.FLAG_AUTO_CANCEL;
        
        return n;
    }
    
    private void refreshNotifications() {
        List<Task> tasks = mTaskManager.getTasks();
        // With several Ongoing tasks, each one overwrites the text and progress in turn, so the
        // last one in list order ends up shown and held in mTask.
        for (int i = 0; i < tasks.size(); i++) {
            Task t = tasks.get(i);
            switch (t.getStatus()) {
                case Ongoing:
                    // Only the first Ongoing pass builds the notification and moves the service to
                    // the foreground; later passes reuse it.
                    if (mNotification == null) {
                        mNotification = createNotification();
                        startForeground(NOTIFICATION_ID, mNotification);
                    }

                    mNotification.contentView.setTextViewText(R.id.notification_text, FileUtil.getFileName(t.srcFilePath, true));
                    mNotification.contentView.setProgressBar(R.id.notification_progress_bar, NOTIFICATION_MAX_PROGRESS, t.getProgress(), false);

                    mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                    
                    mTask = t;
                    break;
                case Canceled:
                case Completed:
                    // mNotification and mTask are set together, so checking the first keeps mTask
                    // from being null here.
                    if (mNotification != null && mTask.equals(t)) {
                        mNotification.contentView.setProgressBar(R.id.notification_progress_bar, NOTIFICATION_MAX_PROGRESS, t.getProgress(), false);

                        mNotificationManager.notify(NOTIFICATION_ID, mNotification);

                        mNotification = null;
                        mTask = null;

                        // Passing false keeps the finished notification on screen; the next
                        // Ongoing task builds a new one.
                        stopForeground(false);
                    }
                    break;
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mTaskManager.unregisterObserver(mTaskObserver);
        mTaskManager.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // start again.
        mTaskManager.start();
        return START_STICKY;
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        return null; // not support bind
    }

    class TaskObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // A bare message is sent; refreshNotifications rereads every task and does not use
            // observable or data.
            mHandler.sendEmptyMessage(MSG_USER_MSG);
        }
    }
}
