package com.zendaren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.zendaren.mediaextract.R;

/**
 * A panel at the top of the screen whose content (panelContent) slides down and back up with the
 * handle (panelHandle) under it; a tap on the handle opens or closes it. The layout's visibility
 * of the content tells whether it starts open.
 */
public class SlideMenu extends LinearLayout {

	private static final int ANIMATION_DURATION = 750;

	private View mContent;

	private Interpolator mInterpolator;

	private boolean mOpen;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = findViewById(R.id.panelContent);
		mOpen = mContent.getVisibility() == VISIBLE;
		findViewById(R.id.panelHandle).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setOpen(!mOpen, true);
			}
		});
	}

	/**
	 * The interpolator of the slide; without one it is linear.
	 */
	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	public boolean isOpen() {
		return mOpen;
	}

	/**
	 * With animate, the whole panel slides by the height of the content, which is read as the
	 * slide is drawn, so this works before the first layout too. The content is hidden once a
	 * closing slide ends.
	 */
	public void setOpen(final boolean open, boolean animate) {
		if (open == mOpen) {
			return;
		}
		mOpen = open;
		mContent.setVisibility(VISIBLE);
		if (!animate) {
			if (!open) {
				mContent.setVisibility(GONE);
			}
			return;
		}

		Animation slide = new Animation() {
			@Override
			protected void applyTransformation(float t, Transformation transformation) {
				transformation.getMatrix().setTranslate(0,
						(open ? t - 1 : -t) * mContent.getHeight());
			}
		};
		slide.setDuration(ANIMATION_DURATION);
		if (mInterpolator != null) {
			slide.setInterpolator(mInterpolator);
		}
		slide.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// a later setOpen may have opened it again
				if (!mOpen) {
					mContent.setVisibility(GONE);
				}
			}
		});
		startAnimation(slide);
	}
}
