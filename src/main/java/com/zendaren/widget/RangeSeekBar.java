package com.zendaren.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zendaren.mediaextract.R;

/**
 * A bar with two thumbs the user drags to select a range between min and max. The thumbs start at
 * the two ends, and the left one never passes the right one.
 */
public class RangeSeekBar extends View {

	private static final int NO_THUMB = 0;

	private static final int MIN_THUMB = 1;

	private static final int MAX_THUMB = 2;

	private float mMin;

	private float mMax;

	private float mSelectedMin;

	private float mSelectedMax;

	private int mPressedThumb = NO_THUMB;

	// thumb radius in pixels, also the margin at both ends of the bar
	private float mThumbRadius;

	private Paint mPaint = new Paint();

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
		mMin = a.getFloat(R.styleable.RangeSeekBar_min, 0);
		mMax = a.getFloat(R.styleable.RangeSeekBar_max, 100);
		a.recycle();

		mSelectedMin = mMin;
		mSelectedMax = mMax;
		mThumbRadius = 10 * getResources().getDisplayMetrics().density;
		mPaint.setAntiAlias(true);
	}

	public float getSelectedMinValue() {
		return mSelectedMin;
	}

	public float getSelectedMaxValue() {
		return mSelectedMax;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (mThumbRadius * 2), heightMeasureSpec));
	}

	private float valueToX(float value) {
		return mThumbRadius + (value - mMin) / (mMax - mMin) * (getWidth() - 2 * mThumbRadius);
	}

	private float xToValue(float x) {
		float value = mMin + (x - mThumbRadius) / (getWidth() - 2 * mThumbRadius) * (mMax - mMin);
		return Math.min(mMax, Math.max(mMin, value));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		float left = valueToX(mSelectedMin);
		float right = valueToX(mSelectedMax);

		mPaint.setStrokeWidth(mThumbRadius / 2);
		mPaint.setColor(Color.GRAY);
		canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mPaint);
		mPaint.setColor(0xff33b5e5);
		canvas.drawLine(left, y, right, y, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(left, y, mThumbRadius, mPaint);
		canvas.drawCircle(right, y, mThumbRadius, mPaint);
	}

	/**
	 * A press takes the thumb nearest to it, and the thumb follows the finger until it is lifted.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float toMin = Math.abs(x - valueToX(mSelectedMin));
			float toMax = Math.abs(x - valueToX(mSelectedMax));
			// when both thumbs are at the same place, a press on their left takes the left one
			mPressedThumb = toMin < toMax || (toMin == toMax && x < valueToX(mSelectedMin))
					? MIN_THUMB : MAX_THUMB;
			getParent().requestDisallowInterceptTouchEvent(true);
			trackTouch(x);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(x);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPressedThumb = NO_THUMB;
			break;
		}
		return true;
	}

	private void trackTouch(float x) {
		if (mPressedThumb == MIN_THUMB) {
			mSelectedMin = Math.min(xToValue(x), mSelectedMax);
		} else if (mPressedThumb == MAX_THUMB) {
			mSelectedMax = Math.max(xToValue(x), mSelectedMin);
		}
		invalidate();
	}
}
