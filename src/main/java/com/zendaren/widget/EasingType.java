/*
 * Names the three easing directions that BounceInterpolator can apply.
 */
package com.zendaren.widget;

public class EasingType {
    public enum Type {
        IN,
        OUT,
        INOUT
    }
}
