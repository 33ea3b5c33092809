// Stand-in for Material's BottomNavigationView: a LinearLayout holding the item-selected listener
// (c_2 stands in for OnNavigationItemSelectedListener).
package com.google.android.material.bottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.LinearLayout;

public class BottomNavigationView extends LinearLayout {

    public interface c_2 {
        boolean a(MenuItem item);
    }

    protected c_2 listener;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnNavigationItemSelectedListener(c_2 listener) {
        this.listener = listener;
    }
}
