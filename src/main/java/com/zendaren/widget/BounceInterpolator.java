/*
 * Android interpolator giving a bounce easing chosen by an EasingType.Type; a type matching none
 * of the three yields 0.
 */
package com.zendaren.widget;

import android.view.animation.Interpolator;

public class BounceInterpolator implements Interpolator {
	
	private EasingType.Type type;
	
	public BounceInterpolator(EasingType.Type type){
		this.type = type;
	}
	
	public float getInterpolation(float input) {
		return type == EasingType.Type.IN ? in(input) : type == EasingType.Type.OUT ? out(input) : type == EasingType.Type.INOUT ? inout(input) : 0.0F;
	}
	
	/**
	 * Four parabola arcs split at 4/11, 8/11 and 10/11; out(4/11) = 7.5625*16/121 = 1 and out(1) =
	 * 0.015625 + 0.984375 = 1, so each arc touches 1.
	 */
	private float out(float t) {
		return t < 4 / 11.0 ? 7.5625f * t * t
                : t < 8 / 11.0 ? 7.5625f * (t -= 6 / 11.0) * t + .75f
                : t < 10 / 11.0 ? 7.5625f * (t -= 9 / 11.0) * t + .9375f
                : 7.5625f * (t -= 21 / 22.0) * t + .984375f;
	}
	
	private float in(float t){
		return 1 - out(1-t);
	}
	
	private float inout(float t) {
		return t < 0.5f ? in(t * 2) * .5f : out(t * 2 - 1) * .5f + .5f;
    }
}
