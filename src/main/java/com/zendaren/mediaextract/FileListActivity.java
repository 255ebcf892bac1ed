/*
 * Lists the media files found by the shared FileLoader, lets the user tick files and queue a
 * whole-file conversion for each, or delete one file from a long-press menu. onCreate builds the
 * views and the adapter and then calls refresh, which reloads the loader on a background thread
 * and posts a copy of its list to mHandler. The handler swaps that copy into mFiles on the UI
 * thread. updateSelection keeps the convert button text, the select-all box and the row check
 * boxes in step with mSelected, and every selection change goes through it.
 */
package com.zendaren.mediaextract;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zendaren.media.Config;
import com.zendaren.media.MediaConfig;
import com.zendaren.media.VideoSize;
import com.zendaren.mediaextract.loader.DeleteTask;
import com.zendaren.mediaextract.loader.FileItemData;
import com.zendaren.mediaextract.loader.FileLoader;
import com.zendaren.mediaextract.loader.TaskManager;
import com.zendaren.mediaextract.ui.FileUtil;
import com.zendaren.mediaextract.worker.task.ConvertTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The Browse tab: every media file on the storage card, to be selected and converted as tasks
 * of the TaskManager, or deleted.
 */
public class FileListActivity extends Activity implements View.OnClickListener {
	/**
	 * The loading thread sends this message with the copied file list as its obj.
	 */
	private static final int MSG_LOAD_COMPLETED = 1;

	private FileLoader mLoader;
	/**
	 * Only replaced as a whole, in the handler, and never changed in place. It starts empty, so
	 * the adapter shows no rows before the first load ends.
	 */
	private List<FileItemData> mFiles = new ArrayList<FileItemData>();
	/** Paths of the selected files, in the order they were selected. */
	private LinkedHashSet<String> mSelected = new LinkedHashSet<String>();
	private BaseAdapter mAdapter;
	private Button mConvertBtn;
	private CheckBox mSelectAll;
	private TextView mLoadingText;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list);
		mLoader = FileLoader.getInstance();
		mConvertBtn = (Button) findViewById(R.id.btn_convert);
		mConvertBtn.setOnClickListener(this);
		mSelectAll = (CheckBox) findViewById(R.id.select_all);
		mSelectAll.setOnClickListener(this);
		mLoadingText = (TextView) findViewById(R.id.loading);

		mAdapter = new FileItemAdapter();
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = mFiles.get(position).filePath;
				// remove returns false when the path was not selected, and the path is then added,
				// so one tap toggles the row.
				if (!mSelected.remove(path)) {
					mSelected.add(path);
				}
				updateSelection();
			}
		});
		// A long press on a row opens the menu built in onCreateContextMenu, whose only entry is
		// delete.
		registerForContextMenu(list);

		// Created on the UI thread, so the loaded list is shown there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_LOAD_COMPLETED) {
					// The list is a fresh copy made by the loading thread, so later loads by the
					// shared loader leave what the adapter shows unchanged.
					mFiles = (List<FileItemData>) msg.obj;
					mLoadingText.setVisibility(View.GONE);
					updateSelection();
				}
			}
		};
		refresh();
	}

	/**
	 * Reloads the list off the UI thread. FileLoader appends, so its list is cleared first.
	 */
	public void refresh() {
		// Cleared before reloading, so no path from the old list stays selected.
		mSelected.clear();
		mLoadingText.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				List<FileItemData> files;
				// The lock keeps two overlapping refreshes, such as one started from
				// onActivityResult, from mixing their clear and load steps, and the copy is taken
				// before another refresh can clear the list.
				synchronized (mLoader) {
					mLoader.getFileLists().clear();
					mLoader.startLoading();
					files = new ArrayList<FileItemData>(mLoader.getFileLists());
				}
				mHandler.obtainMessage(MSG_LOAD_COMPLETED, files).sendToTarget();
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity causes a reload, whatever the request or result code.
		refresh();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_convert:
			convertSelected();
			break;
		case R.id.select_all:
			// Clearing first means an unchecked box leaves nothing selected, and a checked box
			// selects each listed file once.
			mSelected.clear();
			if (mSelectAll.isChecked()) {
				for (FileItemData f : mFiles) {
					mSelected.add(f.filePath);
				}
			}
			updateSelection();
			break;
		}
	}

	private void updateSelection() {
		// With a selection, its size is passed as the format argument of the numbered button text.
		mConvertBtn.setText(mSelected.isEmpty() ? getString(R.string.btn_txt_convert)
				: getString(R.string.btn_txt_convert_with_number, mSelected.size()));
		// The box is checked only when every file is selected. For example, with 3 files and 3
		// selected it is checked, and after one is untapped 2 != 3 unchecks it. An empty list
		// leaves it unchecked.
		mSelectAll.setChecked(!mFiles.isEmpty() && mSelected.size() == mFiles.size());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks for the format and size, then queues one ConvertTask of the whole file for each
	 * selected file.
	 */
	private void convertSelected() {
		if (mSelected.isEmpty()) {
			Toast.makeText(this, R.string.toast_txt_no_files_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		View settings = getLayoutInflater().inflate(R.layout.export_settings, null);
		final Spinner formats = (Spinner) settings.findViewById(R.id.file_fmt);
		formats.setAdapter(new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, MediaConfig.EXPORT_VIDEO_FORMATS));
		final Spinner sizes = (Spinner) settings.findViewById(R.id.video_size);
		sizes.setAdapter(new ArrayAdapter<VideoSize>(this,
				android.R.layout.simple_spinner_item, MediaConfig.supportedVideoSize));
		new AlertDialog.Builder(this).setView(settings)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String dest = Config.getInstance(FileListActivity.this).getOutputLocation();
						// The set keeps selection order, so the tasks are queued in the order the
						// files were tapped. Every task gets the same output folder, size and
						// format, read when OK is tapped.
						for (String path : mSelected) {
							// A length of 0 is refused as a range, so the whole file is converted.
							TaskManager.getInstance().addTask(new ConvertTask(path, dest, 0, 0,
									(VideoSize) sizes.getSelectedItem(),
									formats.getSelectedItem().toString()));
						}
						Toast.makeText(FileListActivity.this, R.string.toast_txt_tasks_added,
								Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, R.id.menu_item_delete, 0, R.string.string_menu_txt_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu position indexes mFiles directly, since the adapter's rows are mFiles in order.
		final FileItemData fid = mFiles.get(((AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo()).position);
		new AlertDialog.Builder(this).setTitle(R.string.confirm)
				.setMessage(getString(R.string.confirm_delete, fid.fileName))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// DeleteTask reloads this list through refresh() once it is done.
						new DeleteTask(FileListActivity.this, null).execute(Collections
								.singletonList(new File(fid.filePath)));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}

	private class FileItemAdapter extends BaseAdapter {

		public int getCount() {
			return mFiles.size();
		}

		public FileItemData getItem(int position) {
			return mFiles.get(position);
		}

		public long getItemId(int position) {
			return mFiles.get(position).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.file_list_item, parent, false);
			}
			FileItemData item = mFiles.get(position);
			((TextView) convertView.findViewById(R.id.explorer_resName)).setText(item.fileName);
			((TextView) convertView.findViewById(R.id.explorer_resMeta)).setText(FileUtil
					.getSizeStr(item.length));
			((CheckBox) convertView.findViewById(R.id.check)).setChecked(mSelected
					.contains(item.filePath));
			// Files matching neither list get the image icon. Video is tested first, so a name
			// matching both lists shows as video.
			int icon = R.drawable.filetype_image;
			if (hasFormat(item.fileName, MediaConfig.VIDEO_FILE_FORMATS)) {
				icon = R.drawable.filetype_video;
			} else if (hasFormat(item.fileName, MediaConfig.audio_formats)) {
				icon = R.drawable.filetype_music;
			}
			((ImageView) convertView.findViewById(R.id.explorer_resIcon)).setImageResource(icon);
			return convertView;
		}
	}

	/**
	 * endsWith fits both forms of MediaConfig's lists, with and without the leading dot.
	 */
	private static boolean hasFormat(String fileName, String[] formats) {
		for (String format : formats) {
			// Only the file name is lowercased, so the entries of the format lists must themselves
			// be lowercase to match.
			if (fileName.toLowerCase().endsWith(format)) {
				return true;
			}
		}
		// Also reached when the format array is empty.
		return false;
	}
}
