// Stand-in for the material-design library's LayoutRipple: a plain RelativeLayout that keeps the
// ripple speed it is given (no ripple is drawn).
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LayoutRipple extends RelativeLayout {

    public float rippleSpeed;

    public LayoutRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRippleSpeed(float rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }
}
