package com.zendaren.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zendaren.mediaextract.R;

/**
 * This class draws a scale marker across the width of the view
 */
public class ScaleMarker extends View {

	//scale width between two marker
	private static final int DEFAULT_SCALE_SIZE = 20;
	
	//scale length
	private static final int DEFAULT_SCALE_LENGTH = 100;
	
	//scale line size
	private static final int DEFAULT_SCALE_LINE_SIZE = 33;
	
	private int mScaleSize = DEFAULT_SCALE_SIZE;
	
	private int mScaleLength = DEFAULT_SCALE_LENGTH;
	
	private int mScaleLineSize = DEFAULT_SCALE_LINE_SIZE;
	
	private Paint mLinePaint = new Paint();
	
	private Paint mTextPaint = new Paint();
	
	private float mTextSize = 24;
	
	//scale text getter interface
	private TextGetter mGetter;
	
	private int width;
	
	private int height;
	
	public interface TextGetter {
		String getText(float scale);
	}
	
	public ScaleMarker(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.ScaleMarker, 0, 0);

			a.recycle();
		}
		
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(0);
		mLinePaint.setAntiAlias(false);
		mLinePaint.setColor(Color.GRAY);
		
		mTextPaint.setStyle(Paint.Style.STROKE);
		mTextPaint.setStrokeWidth(0);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.GRAY);
		mTextPaint.setTextSize(mTextSize);
	}
	
	/**
	 * Set scale length, the total width of the view represent the scale length
	 */
	public void setScaleLength(int l) {
		mScaleLength = l;
	}
	
	/**
	 * Must be positive. With zero or a negative size, cur never exceeds width and onDraw never
	 * returns.
	 */
	public void setScaleSize(int size) {
		mScaleSize = size;
	}
	
	/**
	 * Set the text getter, you can return the text based on scale
	 */
	public void setTextGetter(TextGetter getter) {
		mGetter = getter;
	}
	
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
	}
	
	/**
	 * Based on scale length, get the exact position in the view canvas
	 */
	private float getNormalizedScale(float scale) {
		// Converts scale units to pixels, with the view width spanning mScaleLength units; with
		// width 500 and length 100, a scale of 20 gives 100 px.
		return width * scale / mScaleLength;
	}

	public void onDraw(Canvas canvas) {
		
		// Alpha 0x66 keeps the white background translucent.
		canvas.drawColor(0x66ffffff);

		float scaleWidth = getNormalizedScale(mScaleSize);

		int cur = 0;
		int count = 1;

		// The width test runs before cur advances, so the last mark may land at or past the right
		// edge. No mark is drawn at zero, since count starts at 1.
		while (cur < width) {
			cur = (int) (scaleWidth * count);
			canvas.drawLine(cur, 0, cur, mScaleLineSize, mLinePaint);
			if (mGetter != null) {
				// Labels show the scale value, mScaleSize times count, not the pixel position.
				String text = mGetter.getText(mScaleSize * count);
				canvas.drawText(text, cur - 10, mScaleLineSize, mTextPaint);
			} else {
				canvas.drawText(String.valueOf(mScaleSize * count), cur - 10,
						mScaleLineSize, mTextPaint);
			}
			count++;
		}
	}
}
