/*
 * Runs one media engine task in the background while a progress dialog on the target activity
 * shows how far it has got. onPreExecute refuses to start when TaskManager reports living tasks,
 * and the flag it sets makes doInBackground return false at once; otherwise it builds and shows
 * the dialog. doInBackground holds a partial wake lock while the engine executes the task's
 * command. The engine's onPosition and onMediaInfo callbacks update the shared Task and publish
 * progress. onPostExecute then shows the result message and swaps Cancel for OK. The target must
 * be a MovieActivity.
 */
package com.zendaren.mediaextract.worker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.Toast;

import com.zendaren.media.MediaEngine;
import com.zendaren.media.MediaErrors;
import com.zendaren.mediaextract.MovieActivity;
import com.zendaren.mediaextract.R;
import com.zendaren.mediaextract.loader.TaskManager;
import com.zendaren.mediaextract.worker.task.Task;
import com.zendaren.util.Utils;

import java.util.HashMap;

/**
 * This class deals with all async tasks related with media engine.
 */
public class MediaWorker extends AsyncTask<Task, Integer, Boolean> implements MediaEngine.OnInfoListener {

    /**
     * Also used as the wake lock tag in doInBackground.
     */
    private static final String TAG = "MediaWorker";

    private MediaEngine mEngine;
    private Activity mTarget;
    private ProgressDialog mWaitDialog;

    /**
     * Set only in doInBackground and cleared in onPostExecute, so engine callbacks and dialog
     * buttons see null outside that span.
     */
    private Task mTask;
    /**
     * Written in onPreExecute before doInBackground reads it, since AsyncTask runs the two in that
     * order.
     */
    private boolean isTaskCanceled;

    public MediaWorker(Activity target) {
        mTarget = target;
        mEngine = new MediaEngine();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // The value is a percentage, matching setMax(Task.DEFAULT_MAX_PROGRESS).
        Integer progress = values[0];
        // mWaitDialog is null when onPreExecute rejected the task or after onPostExecute cleared
        // it, so late updates are ignored.
        if (progress != null && mWaitDialog != null) {
            String message = mTarget.getResources().getString(R.string.msg_time_processed,
                    Utils.getFullFormattedTimeString(mTask.currentPosition));
            mWaitDialog.setMessage(message);
            mWaitDialog.setProgress(progress);
        }
    }

    @Override
    protected void onPreExecute() {
        TaskManager taskManager = TaskManager.getInstance();
        int livingTasksNumber = taskManager.getLivingTasksNumber();
        // For example, with one living task the toast shows the count 1, and no dialog is built.
        if (livingTasksNumber > 0) {
            //We can leave a toast or a notification to tell user why one task is not given.
            //But for now a toast will do.
            Toast.makeText(mTarget, mTarget.getString(R.string.toast_only_one_task_permitted, livingTasksNumber), Toast.LENGTH_SHORT).show();
            isTaskCanceled = true;
        } else {
            isTaskCanceled = false;
            mWaitDialog = new ProgressDialog(mTarget);
    
            mWaitDialog.setMessage(mTarget.getResources().getString(R.string.msg_time_processed, Utils.getFullFormattedTimeString(0L)));
            // OK starts hidden and is shown only by onPostExecute once the task has finished.
            mWaitDialog.setButton(DialogInterface.BUTTON_POSITIVE, mTarget.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
    
            mWaitDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mTarget.getResources().getString(R.string.btn_open), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mTask != null) {
                        MediaErrors.getMessageResId(mTask.getResultCode());
                    }
                }
            });
    
            // The mEngine check only guards the call; cancelCurrent is static and does not use
            // this instance.
            mWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mTarget.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mEngine != null) {
                        MediaEngine.cancelCurrent();
                    }
                    dialog.dismiss();
                    Toast.makeText(mTarget, R.string.toast_operation_canceled, Toast.LENGTH_SHORT).show();
                }
            });
            // And the style
            mWaitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mWaitDialog.setMax(Task.DEFAULT_MAX_PROGRESS);
            // Back and outside taps do not close the dialog; only its buttons or cancel() do.
            mWaitDialog.setCancelable(false);
    
            mWaitDialog.show();
            // The buttons are looked up after show(); while the task runs, only Cancel is visible.
            mWaitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
            mWaitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            mWaitDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
            ((MovieActivity)mTarget).addManagedDialog(mWaitDialog);
        }
    }

    /**
     * Same cancelling as the Cancel button, for callers outside the dialog; it leaves mTask and
     * AsyncTask's own cancelled state untouched.
     */
    public void cancel() {
        if (mEngine != null) {
            MediaEngine.cancelCurrent();
            Toast.makeText(mTarget, R.string.toast_operation_canceled, Toast.LENGTH_SHORT).show();
        }

        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }

    @Override
    protected Boolean doInBackground(Task... params) {
        // A rejected task returns false so that onPostExecute skips all dialog work, because no
        // dialog was created.
        if (isTaskCanceled) {
            return false;
        }
        
        PowerManager pm = (PowerManager) mTarget.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the engine works
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wl.acquire();

        // Only the first task passed is run.
        mTask = params[0];
        mEngine.setListener(this);
        // The status stays Ongoing for the whole execute call and becomes Completed when it
        // returns, whatever result code it gives.
        mTask.setStatus(TaskManager.TaskStatus.Ongoing);
        int result = mEngine.execute(mTask.getTaskJobCommand());
        mTask.setResultCode(result);
        mTask.setStatus(TaskManager.TaskStatus.Completed);
        wl.release();

        // A final full-scale update, so the bar ends at the maximum even if the last onPosition
        // reported less.
        publishProgress(Task.DEFAULT_MAX_PROGRESS);
        return true;
    }

    protected void onPostExecute(Boolean result) {
        // True means a task actually ran, so onPreExecute created mWaitDialog.
        if (result) {
            mWaitDialog.setProgress(Task.DEFAULT_MAX_PROGRESS);
            if (mTask != null) {
                int msgId = MediaErrors.getMessageResId(mTask.getResultCode());
                // -1 means there is no message for this result code, so the last time text stays.
                if (msgId != -1) {
                    mWaitDialog.setMessage(mTarget.getText(msgId));
                }
            }
    
            mWaitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
            mWaitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            // Detaching the listener and clearing mTask turns later onPosition and onMediaInfo
            // calls into no-ops.
            mEngine.setListener(null);
            // The dialog stays on screen with OK shown; only the reference is dropped, so
            // onProgressUpdate ignores stray updates.
            mWaitDialog = null;
            mTask = null;
        }
    }

    /**
     * Refer to {@link MediaEngine.OnInfoListener#onMediaInfo(HashMap)}.
     */
    @Override
    public void onMediaInfo(HashMap meta) {
        // The duration is cast to Long, so the engine has to report it as a Long; other keys are
        // ignored.
        Object obj = meta.get(MediaEngine.MetaData.kDuration);
        if (obj != null && mTask != null) {
            mTask.duration = (Long) obj;
        }
    }

    /**
     * Refer to {@link MediaEngine.OnInfoListener#onPosition(long)}.
     */
    @Override
    public void onPosition(long position) {
        // The task computes the progress from currentPosition, and publishProgress hands it to
        // onProgressUpdate on the UI thread.
        if (mTask != null) {
            mTask.currentPosition = position;
            int progress = mTask.getProgress();
            publishProgress(progress);
        }
    }

}
