// Stand-in for Lottie's LottieAnimationView: a plain ImageView; l() (play) is callable and does
// nothing, as the animation renderer is not rebuilt.
package com.airbnb.lottie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void l() {
    }
}
