/*
 * Deletes a list of files on an AsyncTask background thread while a spinner dialog that cannot be
 * cancelled is shown on the calling activity. The background step posts the dialog to the UI
 * thread, then deletes each file in turn through FileUtil. Before each delete it clears FileUtil's
 * paste source if that has the same canonical path. onPostExecute dismisses the dialog, shows a
 * toast with the count, calls the callback's onSuccess and refreshes the list when the caller is a
 * FileListActivity.
 */
package com.zendaren.mediaextract.loader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zendaren.mediaextract.FileListActivity;
import com.zendaren.mediaextract.R;
import com.zendaren.mediaextract.ui.FileUtil;

import java.io.File;
import java.util.List;

/**
 * Task for deleting files
 */
public class DeleteTask extends AsyncTask<List<File>, Integer, Integer> {

	private static final String TAG = DeleteTask.class.getName();
	private Activity caller;
	private ProgressDialog waitDialog;
	private List<File> fileToBeDeleted;
	private OperationCallback<Void> callback;
	
	/**
	 * A null callback is replaced by one that does nothing on success and logs failures, so
	 * callback is never null afterwards.
	 */
	public DeleteTask(Activity caller, OperationCallback<Void> callback) {
		this.caller = caller;
		if(callback != null)
			this.callback = callback;
		else
			this.callback = new OperationCallback<Void>() {
				@Override
				public Void onSuccess() {
					return null;
				}
				
				@Override
				public void onFailure(Throwable error) {
					Log.e(TAG, "Error occurred", error);
				}
			};
	}


	@Override
	protected void onPostExecute(Integer result) {
		Log.i(TAG, result + " items deleted successfully");
		waitDialog.dismiss();

		String deletedInfo = caller.getString(R.string.multiple_paths_deleted, result
				.intValue());

		Toast.makeText(caller.getApplicationContext(), deletedInfo,
				Toast.LENGTH_LONG).show();
		
		/** NotifyListeners  */
		if(callback != null)
			callback.onSuccess();
		if (caller instanceof FileListActivity) {
			((FileListActivity)caller).refresh();
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Integer doInBackground(List<File>... params) {
		int filesDeletedNum = 0;
		// Only the first list passed to execute is used; any further arguments are ignored.
		fileToBeDeleted = params[0];
		
		caller.runOnUiThread(new Runnable() {
			public void run() {
		
				waitDialog = new ProgressDialog(caller);
				waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				if (fileToBeDeleted.size() == 1) {
					waitDialog.setMessage(caller.getString(R.string.deleting_path,
							fileToBeDeleted.get(0).getAbsoluteFile().getName()));
				} else {
					waitDialog.setMessage(caller.getString(
							R.string.deleting_multiple_paths, fileToBeDeleted
									.size()));
				}
				waitDialog.setCancelable(false);
				waitDialog.show();
		
			}
		});
		for (File f : fileToBeDeleted) {
			try {
				// If file to be deleted is on clipboard, clear the clipboard
				if (FileUtil.getFileToPaste() != null
						&& FileUtil.getFileToPaste().getCanonicalPath().equals(
								f.getCanonicalPath())) {
					Log.v(TAG, "File on clipboard is being deleted");
					FileUtil.setPasteSrcFile(null, FileUtil.getPasteMode());
				}

				// The count rises only after delete returns, so an exception skips the increment;
				// for example, three files with one failure return 2.
				FileUtil.delete(f);
				filesDeletedNum++;
			} catch (Exception e) {
				Log.e(TAG, "Error occured while deleting file "
						+ f.getAbsolutePath(), e);
			}
		}
		return filesDeletedNum;	
	}

}
