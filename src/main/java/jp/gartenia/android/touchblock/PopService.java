/*
 * Shows a small image popup in a system overlay window at the bottom-end corner of the screen,
 * sliding it in when started and out when destroyed. The window is built only on the first start
 * that has overlay permission, with inflater serving as the "already built" marker, so repeated
 * starts while the service lives add no extra windows. onDestroy plays a 300 ms slide-out and
 * removes the window after the same delay.
 */
package jp.gartenia.android.touchblock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class PopService extends Service {
    public View popView = null;
    public WindowManager windowManager = null;
    public LayoutParams layoutParams = null;
    public LayoutInflater inflater = null;
    public Point screenSize = null; //画面サイズ
    public boolean animationDone;
    /**
     * Starts true, so below Android 6.0, where updateOverlayPermission leaves it unchanged, the
     * popup is always allowed.
     */
    public boolean overlayAllowed = true;
    public ImageView popImage;
    public PopService() {
    }
    public void updateOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayAllowed = Settings.canDrawOverlays(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * Slides the image out over 200 ms and calls stopSelf after the same 200 ms, so onDestroy runs
     * once the image is off screen.
     */
    private Runnable runnable = new Runnable(){
        public void run(){
            //アニメーション処理

            YoYo.with(Techniques.SlideOutRight).duration(200).playOn(popImage);
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    stopSelf();
                }
            }, 200);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (popImage != null) {
                // popImage is still null when the window was never built, for example when
                // permission was missing, so the slide-out is skipped.
                YoYo.with(Techniques.SlideOutRight).duration(300).playOn(popImage);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The removal waits for the 300 ms slide-out to finish; if no window was ever added,
        // removeView fails and the error is caught.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            windowManager.removeView(popView);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
                , 300);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateOverlayPermission();
        if (overlayAllowed) {
            final SharedPreferences sharedPrefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

            // inflater is set only inside this block, so this part runs once per service instance.
            if (inflater == null) {

                try {
                    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    screenSize = new Point();
                    display.getSize(screenSize);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                inflater = LayoutInflater.from(this);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // TYPE_APPLICATION_OVERLAY is the overlay type from 8.0 and TYPE_SYSTEM_ALERT
                    // is used before it; the not-focusable and not-touchable flags let touches and
                    // keys pass through to whatever is underneath.
                    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                } else {
                    layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                }


                layoutParams.gravity = Gravity.BOTTOM | Gravity.END;


                // Fetched again outside the try above, so addView has a window manager even if the
                // display-size query threw.
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                popView = inflater.inflate(R.layout.quick_search, null);
                windowManager.addView(popView, layoutParams);

                popImage = (ImageView)popView.findViewById(R.id.quick_img);

                try {

                    // A zero-length slide-out moves the image off screen at once; 100 ms later it
                    // slides in over 400 ms, and animationDone is set when the slide-in starts,
                    // not when it ends.
                    YoYo.with(Techniques.SlideOutRight).duration(0).playOn(popImage);
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            YoYo.with(Techniques.SlideInRight).duration(400).playOn(popImage);
                            animationDone=true;
                        }
                    }, 100);

                } catch (Exception e) {
                    e.getStackTrace();
                }

            }
        } else {
            // Without permission the service stops itself without adding a window.
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
