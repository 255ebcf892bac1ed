/*
 * Shows the task list kept by the TaskManager singleton and lets the user start, cancel, restart,
 * delete or clear tasks. In onCreate the activity registers a TaskObserver with the manager. Every
 * update posts a message to MyHandler, and that handler calls refreshList on the thread that built
 * it, which is the UI thread. refreshList builds the adapter once and afterwards only notifies it.
 * Each refresh restores the scroll position saved when scrolling last stopped. The observer is
 * removed in onDestroy.
 */
package com.zendaren.mediaextract;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendaren.media.MediaErrors;
import com.zendaren.mediaextract.loader.TaskManager;
import com.zendaren.mediaextract.ui.FileUtil;
import com.zendaren.mediaextract.worker.task.Task;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TaskListActivity extends ListActivity {

	private ListView mTaskList;
	private TaskListAdapter mAdapter;
	private MyHandler mHandler;
	private TaskManager mTaskManager;
	private TaskObserver mTaskObserver;

	/**
	 * First visible row, saved when scrolling stops and restored on each refresh so the list does
	 * not jump back to the top; it starts at 0.
	 */
	private int mFirstVisiblePos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_list);
		
		// Built in onCreate, so it is bound to the UI thread's looper, and observer messages are
		// handled there.
		mHandler = new MyHandler();
		mTaskManager = TaskManager.getInstance();
		mTaskObserver = new TaskObserver();
		mTaskManager.registerObserver(mTaskObserver);
		
		mTaskList = getListView();
		// The first call creates the adapter, so mAdapter must still be null here and mTaskList
		// must already be set.
		refreshList();
		registerForContextMenu(mTaskList);
		mTaskList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state is recorded, so positions passed during a fling are not
				// saved.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mFirstVisiblePos = getListView().getFirstVisiblePosition();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	/**
	 * The adapter keeps the List object from getTasks and reads it again on notify, so later
	 * refreshes see only changes made to that same list.
	 */
	private void refreshList() {
		if (mAdapter == null) {
			List<Task> tasks = mTaskManager.getTasks();
			mAdapter = new TaskListAdapter(TaskListActivity.this, tasks);
			mTaskList.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
		
		// For example, if scrolling stopped with row 5 at the top, row 5 is put back at the top
		// after the refresh.
		mTaskList.setSelection(mFirstVisiblePos);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The manager outlives this activity, so it lets go of the observer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTaskManager.unregisterObserver(mTaskObserver);
	}
	
	@Override
	public void onBackPressed(){
		// Back never finishes the activity directly; only the dialog's Yes button calls finish.
		showConfirmDialog();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		// Back is consumed by returning true without calling super, so only the confirmation
		// dialog reacts to it; all other keys go to the default handling.
		case KeyEvent.KEYCODE_BACK:
			showConfirmDialog();
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
	private void showConfirmDialog(){
		new AlertDialog.Builder(this)
		.setMessage(R.string.string_dialog_quit_confirm_msg)
		.setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
        		TaskListActivity.this.finish();
    		}
		})
		.setNegativeButton(R.string.string_no, new DialogInterface.OnClickListener() {
    		// No does nothing, and the dialog is dismissed by the button click.
    		public void onClick(DialogInterface dialog, int whichButton) {
    		}
		})
		.show();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Entries depend on status: ReadyToStart gets delete, Ongoing gets only cancel, Completed
		// gets delete and restart, Canceled gets start and delete, and any other status gets no
		// entries.
		Task t = (Task) mAdapter.getItem(info.position);
        switch (t.getStatus()) {
        case ReadyToStart:
        	menu.add(0, R.id.menu_item_delete, 0, R.string.string_menu_txt_delete);
        	break;
        case Ongoing:
        	menu.add(0, R.id.menu_item_cancel, 0, R.string.string_menu_txt_cancel);
        	break;
        case Completed:
        	menu.add(0, R.id.menu_item_delete, 0, R.string.string_menu_txt_delete);
        	menu.add(0, R.id.menu_item_restart, 0, R.string.string_menu_txt_restart);
        	break;
        case Canceled:
        	menu.add(0, R.id.menu_item_start, 0, R.string.string_menu_txt_start);
        	menu.add(0, R.id.menu_item_delete, 0, R.string.string_menu_txt_delete);
        	break;
        	default:
        		break;
        }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The task is looked up again by its adapter position when an entry is chosen.
		Task t = (Task) mAdapter.getItem(info.position);
		TaskManager tm = TaskManager.getInstance();
	    switch (item.getItemId()) {
	    case R.id.menu_item_delete:
	    	tm.removeTask(t);
	        return true;
	    case R.id.menu_item_cancel:
	    	t.cancel();
	    	return true;
	    // Restart and start do the same thing: both call start on the task.
	    case R.id.menu_item_restart:
	    	t.start();
	    	return true;
	    case R.id.menu_item_start:
	    	t.start();
	    	return true;
	    default:
	        break;
	    }
	    // Unknown ids are also reported as handled.
	    return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.task_list_option_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_clear_all_finished:
			// Finished tasks are cleared at once, but clearing all tasks asks for confirmation
			// first.
			TaskManager.getInstance().clearAllCompletedTasks();
			break;
		case R.id.menu_item_clear_all:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			// The later setCancelable(false) is the one in effect, so the dialog closes only
			// through its buttons.
			builder.setMessage(R.string.string_dialog_clear_all_tasks_confirm_msg)
			   .setCancelable(false)
			   .setPositiveButton(android.R.string.ok,
					   new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   TaskManager.getInstance().clearAllTasks();
			           }
			       })
			   .setNegativeButton(android.R.string.cancel,
					   new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       })
			.setTitle(R.string.confirm);
			AlertDialog confirm = builder.create();
			confirm.show();
			break;
		default:
			break;
		}
		// After doing its own work, the method still returns whatever the superclass reports.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static, so it keeps no reference to the activity, only the inflater taken from it.
	 */
	private static class TaskListAdapter extends BaseAdapter {
		
		LayoutInflater mInflater;
		private List<Task> mList;
		
		public TaskListAdapter(TaskListActivity activity, List<Task> list) {
			mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = list;
		}
		
		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			// The id is just the position, so it is not stable across removals.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewHolder holder;
			// New rows cache their child views in a ViewHolder tag, and recycled rows reuse that
			// tag instead of calling findViewById again.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.task_list_item, null);
				holder = new ViewHolder();
				holder.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
				holder.textView = (TextView) v.findViewById(R.id.progress_txt);
				holder.statusIndicator = (ImageView) v.findViewById(R.id.status_indicator);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			Task t = mList.get(position);
			holder.textView.setText(FileUtil.getFileName(t.srcFilePath, true));
			switch (t.getStatus()) {
			case ReadyToStart:
				holder.statusIndicator.setImageResource(R.drawable.status_none);
				break;
			case Ongoing:
				holder.statusIndicator.setImageResource(R.drawable.status_none);
				break;
			case Completed:
				// Only completed tasks show a result, ok or error depending on the result code;
				// every other status shows the neutral icon.
				if (t.getResultCode() == MediaErrors.RESULT_OK) {
					holder.statusIndicator.setImageResource(R.drawable.status_ok);
				} else {
					holder.statusIndicator.setImageResource(R.drawable.status_error);
				}
				break;
			case Canceled:
				holder.statusIndicator.setImageResource(R.drawable.status_none);
				break;
			default:
				break;
			}
			holder.progressBar.setProgress(t.getProgress());
			return v;
		}
		
		private static class ViewHolder {
			ProgressBar progressBar;
			TextView textView;
			ImageView statusIndicator;
		}
		
	}	
	
	/**
	 * An inner class, so it can reach the activity's mHandler.
	 */
	class TaskObserver implements Observer {
		
		public void update(Observable observable, Object data) {
			// It only posts a message, so the list is never touched from whatever thread the
			// manager notifies on.
			mHandler.sendEmptyMessage(MyHandler.HANDLER_WHAT_REFRESH_LIST);
		}
	}
	
	public class MyHandler extends Handler {
		
		/**
		 * The only code handled; any other what value is ignored.
		 */
		public static final int HANDLER_WHAT_REFRESH_LIST = 0x1000;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_WHAT_REFRESH_LIST:
				refreshList();
				break;
			default:
				break;
			}
		}
		
	}
	
}
