package com.zendaren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Holds its children side by side, each as large as itself, and shows one of them at a time.
 */
public class ScrollLayout extends ViewGroup {

	public interface ScrollListener {
		void onScrollTo(int whichScreen);
	}

	private Scroller mScroller;
	private ScrollListener mListener;
	private int mCurScreen = 0;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void setListener(ScrollListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(mCurScreen * width, 0);
	}

	/**
	 * Scrolls to the child at whichScreen, makes it the current screen and tells the listener.
	 */
	public void snapToScreen(int whichScreen) {
		mCurScreen = whichScreen;
		final int delta = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		if (mListener != null) {
			mListener.onScrollTo(whichScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	public View getCurScreen() {
		return getChildAt(mCurScreen);
	}
}
