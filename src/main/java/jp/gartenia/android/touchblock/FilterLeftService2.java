/*
 * Keeps a colored, translucent strip drawn over other apps from a foreground service, and rebuilds
 * it for the current orientation. onStartCommand posts the notification, checks the overlay
 * permission, loads the shared preferences and the intent's animation and intensity flags, then
 * either updates only the strip's alpha or rebuilds it. onConfigurationChanged rebuilds it on each
 * rotation. The preferences field is set only in onStartCommand, and the show and color methods
 * read it, so a start must come first. Each rebuild removes the previous overlay view before
 * adding a new one, and onDestroy slides the strip away and removes it 400 ms later.
 */
package jp.gartenia.android.touchblock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import androidx.core.app.NotificationCompat;

public class FilterLeftService2 extends Service {

    /**
     * Used both to create the notification channel and to build the foreground notification;
     * FilterRightService holds the same literal, so both services post into one channel.
     */
    public String channelId = "my_channel_id_0111111";
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public Intent settingsIntent;
    /**
     * Read by every show and color method; stays null until onStartCommand runs with the overlay
     * permission granted.
     */
    public SharedPreferences preferences = null;
    public WindowManager windowManager = null;
    public View overlayView = null;
    public WindowManager.LayoutParams layoutParams = null;
    public LayoutInflater inflater = null;
    /**
     * Starts true and stays true below M, where checkOverlayPermission does not query the system
     * setting.
     */
    public boolean canDrawOverlays = true;
    /**
     * Last alpha computed by updateBackgroundAlpha from the intensity preference.
     */
    public int alpha = 0;
    /**
     * Copied from the start intent's animation extra; when false, the strip appears in place
     * without sliding in.
     */
    public boolean animationEnabled = true;
    /**
     * Copied from the start intent's intensity extra; when true and an overlay already exists, a
     * start only updates the alpha, and a rebuild skips the slide-in animation.
     */
    public boolean intensityMode = false;
    public LinearLayout filterView;
    /**
     * Set to true only inside the delayed slide-in runnable, so it stays unchanged when animation
     * is off or intensity mode is on.
     */
    public boolean shown;

    //フィルターの色を設定する
    public void updateBackgroundColor() {
        // Chooses one of five opaque colors by block_color (default 1); any other stored value
        // leaves the background as it was.
        if (preferences.getInt("block_color",1) == 1) {
            filterView.setBackgroundColor(Color.parseColor("#e3e3e3"));
        } else if (preferences.getInt("block_color",1) == 2) {
            filterView.setBackgroundColor(Color.parseColor("#e8c350"));
        } else if (preferences.getInt("block_color",1) == 3) {
            filterView.setBackgroundColor(Color.parseColor("#4e4e4e"));
        } else if (preferences.getInt("block_color",1) == 4) {
            filterView.setBackgroundColor(Color.parseColor("#cc00a3"));
        } else if (preferences.getInt("block_color",1) == 5) {
            filterView.setBackgroundColor(Color.parseColor("#1ba0fb"));
        }
    }

    public void updateBackgroundAlpha() {
        // Scales the intensity preference by 2.55 and truncates: intensity 100 gives 255, and 50
        // gives 127.5, which becomes 127; with no stored intensity the alpha is 0, a fully
        // transparent strip.
        alpha = (int) (preferences.getInt("intensity",0) * 2.55f);
        // Uses the same RGB values as updateBackgroundColor but with the computed alpha, so
        // calling this after it replaces the opaque color with a translucent one; an unknown
        // block_color again changes nothing.
        if (preferences.getInt("block_color",1) == 1) {
            filterView.setBackgroundColor(Color.argb(alpha, 227, 227, 227));
        } else if (preferences.getInt("block_color",1) == 2) {
            filterView.setBackgroundColor(Color.argb(alpha, 232, 195, 80));
        } else if (preferences.getInt("block_color",1) == 3) {
            filterView.setBackgroundColor(Color.argb(alpha, 78, 78, 78));
        } else if (preferences.getInt("block_color",1) == 4) {
            filterView.setBackgroundColor(Color.argb(alpha, 204, 0, 163));
        } else if (preferences.getInt("block_color",1) == 5) {
            filterView.setBackgroundColor(Color.argb(alpha, 27, 160, 251));
        }
    }

    //横画面でフィルターを出す
    public void showUpFilter() {
        // LayoutInflater.from never returns null, so the null check below always passes and a
        // removal of the previous overlay is tried on every rebuild.
        inflater = LayoutInflater.from(this);
        // From O on, overlays use TYPE_APPLICATION_OVERLAY and older versions use
        // TYPE_SYSTEM_ALERT. The flags keep the strip from taking focus, let touches outside it
        // reach the windows behind, and let it extend past the screen limits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // In landscape the strip is left_width wide (default 50) and metrics_height2 tall
            // (default 0).
            layoutParams = new WindowManager.LayoutParams(
                    preferences.getInt("left_width",50),
                    preferences.getInt("metrics_height2",0),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    preferences.getInt("left_width",50),
                    preferences.getInt("metrics_height2",0),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }
        //レイアウトの位置を指定します
        layoutParams.gravity = Gravity.START | Gravity.CENTER;
        if (inflater != null) {
            //既存のオーバーレイを削除します
            try {
                // On the first call both windowManager and overlayView are still null, so this
                // throws and the exception is caught; on later calls it detaches the strip added
                // by the previous rebuild.
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = inflater.inflate(R.layout.left_filter, null);
        windowManager.addView(overlayView, layoutParams);
        // filterView is the target of the color methods and animations, so it must be assigned
        // before they run below.
        filterView = (LinearLayout) overlayView.findViewById(R.id.main);

        updateBackgroundColor();
        updateBackgroundAlpha();

        try {
            // Without animation, or in intensity mode, the strip just appears where it was added.
            if (animationEnabled && !intensityMode) {
                // A zero-length slide-out first moves the strip off-screen; 100 ms later it slides
                // back in over 400 ms.
                YoYo.with(Techniques.SlideOutUp).duration(0).playOn(filterView);
                // A Handler created without a looper binds to the calling thread's looper, which
                // for service callbacks is the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.SlideInDown).duration(400).playOn(filterView);
                        shown = true;
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    
    /**
     * Called first in onStartCommand so the service is in the foreground before any overlay work.
     */
    public void startNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from O on; creating a channel whose id already exists on a later
        // start only refreshes its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.ff2),
                    NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(getString(R.string.ff3));
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        try {
            notificationBuilder = null;
            settingsIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Below O only the icon and minimum priority are set, so the notification there has no
        // text and no tap action.
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0L);
        notificationBuilder.setSmallIcon(R.drawable.detect_notifi_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentText(getString(R.string.ff4));
            notificationBuilder.setContentTitle(getString(R.string.ff5));
            settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
            // Tapping the notification opens NotifiSettingActivity100, with request code 0 and no
            // PendingIntent flags.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        // The fixed id 111111 makes each start replace the same notification.
        startForeground(111111, notificationBuilder.build());
    }

    //縦画面でフィルターを出す
    public void showLeftFilter() {
        inflater = LayoutInflater.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // In portrait the dimensions are swapped: metrics_height2 wide and left_width tall,
            // pinned top-center, so the strip runs along the top edge.
            layoutParams = new WindowManager.LayoutParams(
                    preferences.getInt("metrics_height2",0),
                    preferences.getInt("left_width",50),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    preferences.getInt("metrics_height2",0),
                    preferences.getInt("left_width",50),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }
        //レイアウトの位置を指定します
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        if (inflater != null) {
            //既存のオーバーレイを削除します
            try {
                // Same removal as the landscape path; whichever show method ran last owns
                // overlayView.
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = inflater.inflate(R.layout.left_filter, null);
        windowManager.addView(overlayView, layoutParams);
        filterView = (LinearLayout) overlayView.findViewById(R.id.main);

        updateBackgroundColor();
        updateBackgroundAlpha();

        try {
            if (animationEnabled && !intensityMode) {
                // In portrait the strip slides in from the left instead of from above.
                YoYo.with(Techniques.SlideOutLeft).duration(0).playOn(filterView);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.SlideInLeft).duration(400).playOn(filterView);
                        shown = true;
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    //オーバーレイの許可があるかを確認
    public void checkOverlayPermission(){
        // Before M the overlay permission comes from the manifest alone, so the default true is
        // kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
       super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This relies on preferences having been set by an earlier onStartCommand.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横向きの処理
            // Each rotation fully rebuilds the overlay, using the animation and intensity flags
            // from the last start.
            showUpFilter();
        } else {//縦向きの処理
            showLeftFilter();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The exit direction follows the current orientation, so the strip leaves the way it came
        // in.
        int orientation = getResources().getConfiguration().orientation;
        //アニメーションをつけて解除
        try {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (filterView != null)
                YoYo.with(Techniques.SlideOutUp).duration(400).playOn(filterView);
            } else {
                if (filterView != null)
                YoYo.with(Techniques.SlideOutLeft).duration(400).playOn(filterView);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Removal waits 400 ms, the slide-out length, so the animation can finish before the view
        // is detached; if no overlay was ever added, the exception is caught.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    windowManager.removeView(overlayView);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }, 400);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted before the permission check, so even a start that ends in
        // stopSelf first enters the foreground.
        startNotification();
        //オーバーレイ許可があるか確認する
        checkOverlayPermission();
        // Without the permission the service stops itself instead of adding a window.
        if (canDrawOverlays) {
            //プリファレンス取得
            preferences = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            // A sticky restart can deliver a null intent; then both flags keep their current field
            // values.
            if (intent != null) {
                animationEnabled = intent.getBooleanExtra("animation", true);
                intensityMode = intent.getBooleanExtra("intensity",false);
            }
            // inflater is set only once a show method has run in this instance, so an intensity
            // start before any overlay exists builds the strip instead of only recoloring it.
            if (intensityMode && inflater != null) {//強度を設定してたら濃さだけを即時反映する
                updateBackgroundAlpha();
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横向きの処理
                    showUpFilter();
                } else {//縦向きの処理
                    showLeftFilter();
                }
            }
        } else {
            stopSelf();
        }
        //強制的に落とされた時に再起動するようにする
        return START_STICKY;
    }
}
