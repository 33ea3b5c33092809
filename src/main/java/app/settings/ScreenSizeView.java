/*
 * Classifies each height change of this view against display metrics and reports it to one
 * listener. onSizeChanged compares the new height with three values: the usable display height
 * minus the status bar, the real display height, and the usable height itself. A match fires the
 * matching callback at once; otherwise onSizeSettled follows 500 ms later on the handler. A
 * "notch" flag in the "app" preferences loosens the status-bar test to a 10 px window and, in
 * portrait, shifts the heights by the status bar.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class ScreenSizeView extends View {
    /**
     * Bound to the looper of the constructing thread, which must have one; the delayed
     * onSizeSettled calls run on that thread.
     */
    public final Handler handler;
    public ScreenSizeListener listener;
    /**
     * Null until getSize first runs.
     */
    public SharedPreferences preferences = null;
    public Context context;

    public ScreenSizeView(Context context) {
        super(context);
        handler = new Handler();
        this.context = context;
    }

    /**
     * Full physical display size including bar areas: getRealSize on API 17+, the getRawWidth and
     * getRawHeight methods via reflection on API 13 to 16, and the plain getters before that; a
     * reflection failure returns (0, 0).
     */
    @SuppressLint("NewApi")
    private Point getRealSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point(0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realSize);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            try {
                Method getRawW = Display.class.getMethod("getRawWidth");
                Method getRawH = Display.class.getMethod("getRawHeight");
                realSize.set((int) getRawW.invoke(display), (int) getRawH.invoke(display));
            } catch (Exception e) {
                // keep the size set so far
            }
        } else {
            realSize.set(display.getWidth(), display.getHeight());
        }
        return realSize;
    }

    /**
     * Also assigns preferences, which onSizeChanged reads right after calling this; below API 13
     * the width and height come from the older getters.
     */
    @SuppressLint("NewApi")
    private Point getSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point size = new Point();
        preferences = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            size.x = d.getWidth();
            size.y = d.getHeight();
        }else {
            d.getSize(size);
        }
        return size;
    }

    /**
     * Looks the platform dimension up by name; getIdentifier yields 0 when it is absent, so such
     * devices count a 0 px status bar.
     */
    private int getStatusBarHeight() {
        int resourceId = getContext().getResources().getIdentifier("status_bar_height",
                "dimen",
                "android");
        if (resourceId > 0) {
            return getContext().getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @Override
    public void onSizeChanged(final int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // no previous height yet
        if (oldh == 0) {
            return;
        }
        if (listener == null) {
            return;
        }

        handler.removeCallbacksAndMessages(null); // cancel any pending delayed notification

        Point size = getSize();
        if(preferences.getBoolean("notch", false) == true ) {
            int size_h;
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                size_h = size.y;
            }
            else {
                // Portrait example with a 24 px bar and size.y 1920: size_h becomes 1968 and the
                // first test compares 1944 with h + 24, so raw heights 1910 to 1930 fire
                // onStatusBarVisible; the full-screen and navigation tests also use h + 24.
                h += getStatusBarHeight();
                size_h = size.y + getStatusBarHeight() + getStatusBarHeight();
            }

            // In landscape, h is unadjusted and size_h is size.y, so this holds when h is within
            // 10 px of size.y minus the bar; the later branches still need exact equality.
            if (h - 10 <= (size_h - getStatusBarHeight()) && (size_h - getStatusBarHeight()) <= h + 10) {
                listener.onStatusBarVisible();
            } else if (h == getRealSize().y) {
                listener.onFullScreen();
            } else if (h == size_h) {
                listener.onNavigationBarVisible();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the listener when the runnable runs, not when it was posted; a
                        // listener cleared in the meantime gets nothing.
                        ScreenSizeListener settled = getListener(ScreenSizeView.this);
                        if (settled != null) {
                            settled.onSizeSettled();
                        }
                    }
                }, 500); // didn't match to a standard so wait a while before determining
            }
        }else {
            // Without the flag every test is exact, e.g. with size.y 1920 and a 24 px bar only h
            // == 1896 means the status bar is visible.
            if (h == size.y - getStatusBarHeight()) {
                listener.onStatusBarVisible();
            } else if (h == getRealSize().y) {
                listener.onFullScreen();
            } else if (h == size.y) {
                listener.onNavigationBarVisible();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScreenSizeListener settled = getListener(ScreenSizeView.this);
                        if (settled != null) {
                            settled.onSizeSettled();
                        }
                    }
                }, 500); // didn't match to a standard so wait a while before determining
            }
        }
    }

    public static ScreenSizeListener getListener(ScreenSizeView view) {
        return view.listener;
    }

    /**
     * Replaces any previous listener; with null, later size changes return early, and a runnable
     * already posted still runs but finds no listener.
     */
    public void setOnScreenSizeChangedListener(ScreenSizeListener listener) {
        this.listener = listener;
    }
}
