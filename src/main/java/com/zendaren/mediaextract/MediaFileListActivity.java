package com.zendaren.mediaextract;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zendaren.media.MediaInfo;
import com.zendaren.mediaextract.loader.DeleteTask;
import com.zendaren.mediaextract.loader.FileItemData;
import com.zendaren.mediaextract.loader.MediaFilesLoader;
import com.zendaren.mediaextract.loader.MediaInfoLoader;
import com.zendaren.mediaextract.loader.OperationCallback;
import com.zendaren.mediaextract.loader.ThumbnailLoader;
import com.zendaren.mediaextract.ui.FileUtil;
import com.zendaren.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Main UI controller.
 * 
 * Display a list of videos stored locally and display them in ListView.
 * 
 */
public class MediaFileListActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MediaFileListActivity";
	private static final int MSG_UPDATE_LIST = 1;
	protected static final int MSG_MEDIA_INFO_RESULT = 4;
	static final int MENU_REFRESH = 1;
	static final int MENU_CHOICE_MODE = 2;
	static final int MENU_DELETE_ALL = 3;
	static final int MENU_UNSELECT_ALL = 4;
	static final int MENU_SETTINGS = 5;
	static final int MENU_EXIT = 6;

	private Button mRefreshBtn;
	private RelativeLayout mNavigationBar;

	private List<FileItemData> mFileLists;
	private ListView mListView;
	private TextView mLoadingText;
	private FileItemAdapter mFileAdapter;
	/**
	 * Maps an item id to its file path. Entries are added or removed only by row clicks in
	 * multi-choice mode.
	 */
	private HashMap<Long, String> mCheckedItems;
	private ThumbnailLoader mThumbnailLoader = null;

	// ////////////////////////////////////////////////
	// Message processor.
	// ////////////////////////////////////////////////
	private Handler mHandler;

	private MediaFilesLoader mLoader;
	private Observer mLoaderObserver;
	private MediaInfoLoader mMediaInfoLoader;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_file_list);
		mFileLists = new ArrayList<FileItemData>();
		mFileAdapter = new FileItemAdapter(this, mFileLists);
		mCheckedItems = new HashMap<Long, String>();
		initListView(mFileAdapter);

		mLoadingText = ((TextView) findViewById(R.id.loading));

		// navigation and operation bar
		mNavigationBar = (RelativeLayout) findViewById(R.id.navigationBar);
		mRefreshBtn = (Button) mNavigationBar.findViewById(R.id.btn_refresh);
		mRefreshBtn.setOnClickListener(this);

		// Created on the UI thread. The shared list is refilled only here, so the adapter never
		// sees its data change off the main thread.
		mHandler = new Handler() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_UPDATE_LIST:
					// The adapter holds this same list instance, so it is refilled in place rather
					// than replaced.
					mFileLists.clear();
					mFileLists.addAll(mLoader.getFileList());
					mFileAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		if (mThumbnailLoader == null) {
			mThumbnailLoader = new ThumbnailLoader(this);
		}

		mLoader = MediaFilesLoader.getInstance();
		mLoader.registerObserver(mLoaderObserver = new Observer() {

			public void update(Observable observable, Object data) {
				// Dropping any pending update first collapses a burst of loader notifications into
				// a single list refresh.
				mHandler.removeMessages(MSG_UPDATE_LIST);
				mHandler.obtainMessage(MSG_UPDATE_LIST).sendToTarget();
			}
		});
		// Fills the list with whatever the shared loader already holds, before any notification
		// arrives.
		mFileLists.clear();
		mFileLists.addAll(mLoader.getFileList());

		mMediaInfoLoader = MediaInfoLoader.getInstance();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader outlives this activity, so it lets go of the observer.
		mLoader.unregisterObserver(mLoaderObserver);
		if (mListView != null) {
			mListView.setAdapter(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_more:
		// Both buttons trigger a reload. The new list arrives through the registered observer.
		case R.id.btn_refresh:
			mLoader.refresh();
			break;
		}
	}

	/**
	 * Rebuilt each time the menu opens, so the selection mode item names the other mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, MENU_REFRESH, 0, R.string.string_menu_txt_refresh);
		menu.add(0, MENU_CHOICE_MODE, 0, isMultiChoiceMode() ? R.string.string_menu_txt_single_mode
				: R.string.string_menu_txt_multi_mode);
		menu.add(0, MENU_DELETE_ALL, 0, R.string.string_menu_txt_delete_all);
		menu.add(0, MENU_UNSELECT_ALL, 0, R.string.string_menu_txt_unselect_all);
		menu.add(0, MENU_SETTINGS, 0, R.string.string_menu_txt_settings);
		menu.add(0, MENU_EXIT, 0, R.string.string_menu_txt_exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			mLoader.refresh();
			break;
		case MENU_CHOICE_MODE:
			mListView.setChoiceMode(isMultiChoiceMode() ? ListView.CHOICE_MODE_SINGLE
					: ListView.CHOICE_MODE_MULTIPLE);
			mFileAdapter.notifyDataSetChanged();
			break;
		case MENU_DELETE_ALL:
			deleteAll();
			break;
		case MENU_UNSELECT_ALL:
			unselectAll();
			break;
		case MENU_SETTINGS:
			startSettingsActivity();
			break;
		case MENU_EXIT:
			showConfirmDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back asks before quitting, as on the task list.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showConfirmDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both the plain and the modal multiple-choice modes count as multi-choice.
	 */
	private boolean isMultiChoiceMode() {
		final int mode = mListView.getChoiceMode();
		return mode == ListView.CHOICE_MODE_MULTIPLE
				|| mode == ListView.CHOICE_MODE_MULTIPLE_MODAL;
	}

	/**
	 * Initialize the list view and bind the data set.
	 */
	private void initListView(FileItemAdapter adapter) {
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * 
			 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
			 *      android.view.View, int, long)
			 */
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (isMultiChoiceMode()) {
					// toggle select state of items.
					final ViewHolder vh = (ViewHolder) view.getTag();
					vh.checkBox.toggle();
					if (vh.checkBox.isChecked()) {
						FileItemData fid = (FileItemData) mListView
								.getAdapter().getItem(position);
						// Keyed by row id, the same key getView checks, so check marks survive
						// view recycling.
						mCheckedItems.put(id, fid.filePath);
					} else {
						mCheckedItems.remove(id);
					}
				} else {
					FileItemData item = (FileItemData) parent
							.getItemAtPosition(position);
					startEdit(item.filePath);
				}

			}
		});
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(adapter);
		registerForContextMenu(mListView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.file_list_context_menu, menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo mcmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// getItem returns null for an out-of-range position.
		final FileItemData fid = mFileAdapter.getItem(mcmi.position);
		switch (item.getItemId()) {
		case R.id.menu_item_open:
			openFile(fid);
			break;
		case R.id.menu_item_edit:
			startEdit(fid.filePath);
			break;
		case R.id.menu_item_delete:
			deleteFile(fid);
			break;
		case R.id.menu_item_media_info:
			showMediaInformation(fid);
			break;
		default:
			break;
		}
		// Returns super's result even when an item was handled here.
		return super.onContextItemSelected(item);
	}

	/**
	 * Show a dialog with the media information of the file, loaded
	 * asynchronously.
	 */
	private void showMediaInformation(FileItemData fid) {
		View v = getLayoutInflater().inflate(R.layout.media_information_list,
				null);
		// loading progress bar by default;
		final ProgressBar pb = (ProgressBar) v
				.findViewById(R.id.loading_bar);
		pb.setVisibility(View.VISIBLE);
		final ListView list = (ListView) v.findViewById(R.id.info_list);
		list.setVisibility(View.GONE);
		final Dialog infoDialog = new Dialog(this);
		infoDialog.setContentView(v);
		infoDialog.setCancelable(true);
		infoDialog.setCanceledOnTouchOutside(true);
		// One handler per dialog, so a result can only reach the dialog that requested it.
		final Handler handler = new Handler() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_MEDIA_INFO_RESULT:
					// A result that arrives after the dialog has closed is dropped. The dismiss
					// listener also removes any result still queued.
					if (infoDialog != null && infoDialog.isShowing()) {
						final MediaInfo info = (MediaInfo) msg.obj;
						// With a null result the list is shown empty.
						if (info != null) bindMetadata(info, list);
						pb.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		};
		infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			/**
			 * {@inheritDoc}
			 */
			public void onDismiss(DialogInterface dialog) {
				if (handler != null) handler.removeMessages(MSG_MEDIA_INFO_RESULT);
			}
		});
		infoDialog.show();
		// Clears any stale result before the new request is posted.
		handler.removeMessages(MSG_MEDIA_INFO_RESULT);
		final Message result = Message.obtain(handler, MSG_MEDIA_INFO_RESULT);
		mMediaInfoLoader.getMediaInfoAsync(fid.filePath, true, result);
	}

	private void bindMetadata(MediaInfo info, ListView listView) {
		ArrayList<HashMap<String, CharSequence>> data = new ArrayList<HashMap<String, CharSequence>>();
		// Each row is a two-entry map whose "name" and "value" keys match the from-array of the
		// SimpleAdapter.
		HashMap<String, CharSequence> m1 = new HashMap<String, CharSequence>(2);
		m1.put("name", getText(R.string.txt_duration));
		m1.put("value", Utils.getFormattedTimeString(info.duration));
		data.add(m1);
		HashMap<String, CharSequence> m2 = new HashMap<String, CharSequence>(2);
		m2.put("name", getText(R.string.txt_video_size));
		// For example, width 1280 and height 720 give "1280x720".
		m2.put("value", new StringBuilder().append(info.videoInfo.width)
				.append("x").append(info.videoInfo.height).toString());
		data.add(m2);
		HashMap<String, CharSequence> m3 = new HashMap<String, CharSequence>(2);
		m3.put("name", getText(R.string.txt_video_codec));
		m3.put("value", info.videoInfo.codec);
		data.add(m3);
		HashMap<String, CharSequence> m4 = new HashMap<String, CharSequence>(2);
		m4.put("name", getText(R.string.txt_video_frame_rate));
		m4.put("value", String.valueOf(info.videoInfo.frameRate));
		data.add(m4);
		HashMap<String, CharSequence> m5 = new HashMap<String, CharSequence>(2);
		m5.put("name", getText(R.string.txt_audio_codec));
		m5.put("value", info.audioInfo.codec);
		data.add(m5);
		HashMap<String, CharSequence> m6 = new HashMap<String, CharSequence>(2);
		m6.put("name", getText(R.string.txt_audio_sample_rate));
		m6.put("value", String.valueOf(info.audioInfo.sampleRate));
		data.add(m6);
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, data,
				R.layout.media_information_item,
				new String[] { "name", "value" },
				new int[] { R.id.name, R.id.value });
		listView.setAdapter(listItemAdapter);
		listItemAdapter.notifyDataSetChanged();
		listView.invalidate();
	}

	/**
	 * 
	 * @param fid
	 */
	private void openFile(FileItemData fid) {
		Intent intent = new Intent();
		/* 调用系统Action为android.intent.action.VIEW的Activity,以便资料开启 */
		intent.setAction(android.content.Intent.ACTION_VIEW);
		/* 设置Uri与档名 */
		Uri uri = Uri.fromFile(new File(fid.filePath));
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
		if (type == null) type = "*/*";
		intent.setDataAndType(uri, type);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.error_txt_unable_to_open_file,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void deleteFile(final FileItemData fid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		// The later setCancelable(false) overrides the earlier true, so only the buttons close
		// this dialog.
		builder.setMessage(getString(R.string.confirm_delete, fid.fileName))
				.setCancelable(false).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								final ProgressDialog pd = new ProgressDialog(
										MediaFileListActivity.this);
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								// The spinner cannot be cancelled by the user. Only the runnable
								// below dismisses it.
								pd.setCancelable(false);
								pd.show();
								// The handler is created on the UI thread, so the runnable runs
								// there when the message is delivered. It closes the spinner and
								// refreshes the list.
								Message result = Message.obtain(new Handler(),
										new Runnable() {

											public void run() {
												pd.dismiss();
												mFileAdapter
														.notifyDataSetChanged();
											}
										});
								MediaFilesLoader.getInstance().deleteItem(
										fid.filePath, result);
							}
						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setTitle(R.string.confirm);
		AlertDialog confirm = builder.create();
		confirm.show();
	}

	private void startEdit(CharSequence filePath) {
		Intent intent = new Intent();
		intent.setClass(this, MovieActivity.class);
		// The extra key is read from a string resource, so MovieActivity must look up the same
		// resource to find the path.
		intent.putExtra(getResources().getString(R.string.input_file), filePath);
		startActivity(intent);
	}

	private void deleteAll() {
		// With nothing selected, only a toast is shown and no dialog opens.
		if (mCheckedItems.isEmpty()) {
			Toast.makeText(this, R.string.toast_txt_no_files_selected,
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder
					.setMessage(
							getString(R.string.confirm_delete_multiple,
									mCheckedItems.size())).setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									final Collection<String> values = mCheckedItems
											.values();
									final ArrayList<File> files = new ArrayList<File>(
											values.size());
									for (String path : values) {
										files.add(new File(path));
									}
									// DeleteTask reloads only a FileListActivity, so the media
									// list is reloaded and the selection cleared here.
									new DeleteTask(MediaFileListActivity.this,
											new OperationCallback<Void>() {
												public Void onSuccess() {
													mLoader.refresh();
													unselectAll();
													return null;
												}

												public void onFailure(Throwable error) {
													Log.e(TAG, "Delete failed", error);
												}
											}).execute(files);
								}
							}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).setTitle(R.string.confirm);
			AlertDialog confirm = builder.create();
			confirm.show();
		}
	}

	private void unselectAll() {
		// Clears both the id map and the list's own choices. The notify redraws every checkbox as
		// unchecked.
		mCheckedItems.clear();
		mListView.clearChoices();
		mFileAdapter.notifyDataSetChanged();
	}

	private void showConfirmDialog() {
		new AlertDialog.Builder(this).setMessage(
				R.string.string_dialog_quit_confirm_msg).setPositiveButton(
				R.string.string_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(R.string.string_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	private void startSettingsActivity() {
		Intent intent = new Intent();
		intent.setClass(this, SettingsActivity.class);
		startActivity(intent);
	}

	private class FileItemAdapter extends BaseAdapter {
		private List<FileItemData> mData;
		private LayoutInflater mInflater;

		public FileItemAdapter(Context context, List<FileItemData> data) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mData = data;
		}

		/**
		 * {@inheritDoc}
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder vh = null;
			// New row views get a holder as their tag. Recycled ones reuse the holder they already
			// carry.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.media_file_list_item,
						parent, false);
				// initialize the view holder and bind it to the item view.
				vh = new ViewHolder();
				vh.thumbNail = (ImageView) convertView
						.findViewById(R.id.img_icon);
				vh.checkBox = (CheckBox) convertView.findViewById(R.id.check);
				vh.fileName = (TextView) convertView
						.findViewById(R.id.txt_filename);
				vh.fileSize = (TextView) convertView
						.findViewById(R.id.txt_filesize);
				vh.duration = (TextView) convertView
						.findViewById(R.id.txt_duration);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			FileItemData idata = mData.get(position);
			vh.fileName.setText(idata.fileName);
			vh.fileSize.setText(FileUtil.getSizeStr(idata.length));

			// Put the data into the holder.
			vh.duration.setVisibility(View.GONE);
			// The placeholder is set first, so a recycled row never shows the previous file's
			// thumbnail.
			vh.thumbNail.setImageResource(R.drawable.ic_menu_gallery);
			String path = idata.filePath;
			// The path travels in the image view's tag, so the thumbnail loader knows which file
			// to fetch for this view.
			vh.thumbNail.setTag(path);
			bindPhoto(vh.thumbNail);

			// Check state is taken from mCheckedItems by item id, never from the recycled view.
			vh.checkBox.setChecked(mCheckedItems.containsKey(idata.getId()));
			if (isMultiChoiceMode()) {
				vh.checkBox.setVisibility(View.VISIBLE);
			} else {
				vh.checkBox.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * {@inheritDoc}
		 * 
		 */
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		/**
		 * {@inheritDoc}
		 * 
		 */
		public FileItemData getItem(final int position) {
			// Out-of-range positions give null here and -1 from getItemId.
			return (mData == null || position < 0 || position >= mData.size()) ? null
					: mData.get(position);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * Get the id of the item at the position.
		 */
		public long getItemId(final int position) {
			return (mData == null || position < 0 || position >= mData.size()) ? -1
					: mData.get(position).getId();
		}

		private void bindPhoto(ImageView targetView) {
			mThumbnailLoader.sendFetchImageMessage(targetView);
		}
	}

	// caches the view states of list item.
	private class ViewHolder {
		ImageView thumbNail;
		CheckBox checkBox;
		TextView fileName;
		TextView fileSize;
		TextView duration;
	}

}
