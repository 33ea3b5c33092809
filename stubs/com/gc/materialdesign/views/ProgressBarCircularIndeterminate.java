// Stand-in for the material-design library's ProgressBarCircularIndeterminate: the platform's
// indeterminate (spinner) ProgressBar.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarCircularIndeterminate extends ProgressBar {

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
