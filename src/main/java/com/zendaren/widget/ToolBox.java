package com.zendaren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendaren.mediaextract.R;

import java.util.ArrayList;

/**
 * A row of tools, each an icon with its text; a tap on a tool tells the listeners the tool's text
 * resource id.
 */
public class ToolBox extends HorizontalScrollView {

	public interface ToolChangeListener {
		void onItemChanged(int resId);
	}

	private ArrayList<ToolChangeListener> mListeners = new ArrayList<ToolChangeListener>();

	private LinearLayout mToolsList;

	public ToolBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.toolbox, this);
		mToolsList = (LinearLayout) findViewById(R.id.toolsList);
	}

	/**
	 * Makes one item per tool; icons and texts are matched by index.
	 */
	public void initialize(int[] icons, int[] texts) {
		mToolsList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < texts.length; i++) {
			View item = inflater.inflate(R.layout.toolbox_item, mToolsList, false);
			((ImageView) item.findViewById(R.id.icon)).setImageResource(icons[i]);
			((TextView) item.findViewById(R.id.text)).setText(texts[i]);
			final int resId = texts[i];
			item.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					for (ToolChangeListener listener : mListeners) {
						listener.onItemChanged(resId);
					}
				}
			});
			mToolsList.addView(item);
		}
	}

	public void addOnToolChangeListener(ToolChangeListener listener) {
		mListeners.add(listener);
	}
}
