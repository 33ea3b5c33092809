/*
 * Keeps an overlay strip drawn over other apps from a foreground service. Its size comes from
 * right_width and metrics_height2 and its color from block_color and intensity. Each start posts
 * the notification, checks the overlay permission, reads the preferences and the animation and
 * intensity extras, then either updates only the alpha or rebuilds the strip for the current
 * orientation; rotations rebuild it too. When companion services are launched, the start passes on
 * a subset of those extras. onDestroy stops the companion strip service at once, while this strip
 * is removed 400 ms later, after its slide-out.
 */
package jp.gartenia.android.touchblock;

import android.app.ActivityManager;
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

import java.util.Iterator;
import java.util.List;

import androidx.core.app.NotificationCompat;

/**
 * Counterpart of FilterLeftService for the opposite edge. It shows a strip along the bottom in
 * landscape and on the right in portrait. When jyouge is set, it also starts ScreenSizeService and
 * FilterRightService2.
 */
public class FilterRightService extends Service {

    /**
     * Same channel id and notification id as FilterLeftService2, so both services share one
     * channel and one notification slot.
     */
    public String channelId = "my_channel_id_0111111";
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public Intent settingsIntent;
    /**
     * Null until onStartCommand runs with the permission granted; every show and color method
     * reads it.
     */
    public SharedPreferences preferences = null;
    public WindowManager windowManager = null;
    public View overlayView = null;
    public WindowManager.LayoutParams layoutParams = null;
    public LayoutInflater inflater = null;
    /**
     * Only checkOverlayPermission changes this, and only from M on.
     */
    public boolean canDrawOverlays = true;
    public int alpha = 0;
    /**
     * Taken from the start intent's animation extra; it also decides which extras reach
     * FilterRightService2.
     */
    public boolean animationEnabled = true;
    /**
     * Taken from the start intent's intensity extra; when true and an overlay already exists, a
     * start only updates the alpha.
     */
    public boolean intensityMode = false;
    public LinearLayout filterView;
    /**
     * Set only when the delayed slide-in begins.
     */
    public boolean shown;

    //フィルターの色を設定する
    public void updateBackgroundColor() {
        // block_color 1 to 5 picks an opaque color, and other values leave the background
        // unchanged; updateBackgroundAlpha runs right after it and sets the final translucent
        // color.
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
        // intensity times 2.55, truncated: 100 gives 255, 40 gives 102, and no stored value gives
        // 0, which hides the strip visually.
        alpha = (int) (preferences.getInt("intensity",0) * 2.55f);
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
    public void showDownFilter() {
        // LayoutInflater.from does not return null, so the removal below is tried on every call.
        inflater = LayoutInflater.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Landscape strip: metrics_height2 wide and right_width tall (default 50), anchored
            // bottom-start, so it lies along the bottom edge.
            layoutParams = new WindowManager.LayoutParams(
                    preferences.getInt("metrics_height2",0),
                    preferences.getInt("right_width",50),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    preferences.getInt("metrics_height2",0),
                    preferences.getInt("right_width",50),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }
        //レイアウトの位置を指定します
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        if (inflater != null) {
            //既存のオーバーレイを削除します
            try {
                // On the first rebuild windowManager and overlayView are null, and the resulting
                // exception is caught; afterwards this detaches the previous strip so only one is
                // on screen.
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = inflater.inflate(R.layout.left_filter, null);
        windowManager.addView(overlayView, layoutParams);
        // Must be assigned before the color methods and animations below, which all act on it.
        filterView = (LinearLayout) overlayView.findViewById(R.id.main);

        updateBackgroundColor();
        updateBackgroundAlpha();

        try {
            if (animationEnabled && !intensityMode) {
                // Hidden below the screen instantly, then 100 ms later it slides up over 400 ms.
                YoYo.with(Techniques.SlideOutDown).duration(0).playOn(filterView);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.SlideInUp).duration(400).playOn(filterView);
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
        // From M on the permission can be revoked at any time, so it is rechecked on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        }
    }
    
    public void startNotification() {
        // Runs first on each start, before the permission check and any window work.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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
            // Recreating an existing channel on later starts only refreshes its name and
            // description.
            notificationManager.createNotificationChannel(channel);
        }
        try {
            notificationBuilder = null;
            settingsIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0L);
        notificationBuilder.setSmallIcon(R.drawable.detect_notifi_icon);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentText(getString(R.string.ff4));
            notificationBuilder.setContentTitle(getString(R.string.ff5));
            settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
            // Tapping opens NotifiSettingActivity100; below O the notification has no text and no
            // tap action.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        // Id 111111 is shared with FilterLeftService2, so their notifications replace each other.
        startForeground(111111, notificationBuilder.build());
    }

    //縦画面でフィルターを出す
    public void showRightFilter() {
        inflater = LayoutInflater.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Portrait strip: right_width wide and metrics_height2 tall, anchored top-end, so it
            // runs down the right edge.
            layoutParams = new WindowManager.LayoutParams(
                    preferences.getInt("right_width",50),
                    preferences.getInt("metrics_height2",0),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(
                    preferences.getInt("right_width",50),
                    preferences.getInt("metrics_height2",0),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        }
        //レイアウトの位置を指定します
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        if (inflater != null) {
            //既存のオーバーレイを削除します
            try {
                // Removes whichever strip the last show method added, landscape or portrait.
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
                // Hidden off the right edge, then it slides back in from the right after 100 ms.
                YoYo.with(Techniques.SlideOutRight).duration(0).playOn(filterView);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.SlideInRight).duration(400).playOn(filterView);
                        shown = true;
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
       super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The rebuild uses the flags from the last start and needs preferences from
        // onStartCommand.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横向きの処理
            // Rebuilds with the preferences and flags from the last start; preferences must
            // already be set.
            showDownFilter();
        } else {//縦向きの処理
            showRightFilter();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The slide-out direction matches the entrance for the current orientation.
        int orientation = getResources().getConfiguration().orientation;
        //アニメーションをつけて解除
        try {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (filterView != null)
                YoYo.with(Techniques.SlideOutDown).duration(400).playOn(filterView);
            } else {
                if (filterView != null)
                YoYo.with(Techniques.SlideOutRight).duration(400).playOn(filterView);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The strip is detached only after the 400 ms slide-out; failures are caught.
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
        try {
            // FilterRightService2 is stopped at once, without waiting for this strip's slide-out;
            // any exception is caught.
            stopService(new Intent(getApplicationContext(), FilterRightService2.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is posted before the permission check, even on starts that
        // end in stopSelf.
        startNotification();
        //オーバーレイ許可があるか確認する
        checkOverlayPermission();
        // Without overlay permission the service stops itself and launches no companions.
        if (canDrawOverlays) {
            //プリファレンス取得
            preferences = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            // A sticky restart may pass a null intent; the flags then keep their current values.
            if (intent != null) {
                animationEnabled = intent.getBooleanExtra("animation", true);
                intensityMode = intent.getBooleanExtra("intensity",false);
            }
            // inflater is non-null only after a show method ran in this instance; an intensity
            // start before that builds the strip instead.
            if (intensityMode && inflater != null) {//強度を設定してたら濃さだけを即時反映する
                updateBackgroundAlpha();
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//横向きの処理
                    showDownFilter();
                } else {//縦向きの処理
                    showRightFilter();
                }
            }

            //ScreenSizeServiceがすでに起動しているかを確認してからFilterRightService2を起動する
            if (preferences.getBoolean("jyouge",false)) {
            // This block also runs on intensity-only starts, so FilterRightService2 receives every
            // change. From O on, both services are launched with startForegroundService, which
            // requires them to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // ScreenSizeService is launched only when the running-service scan does not find
                // it, so repeated starts don't send it another start command.
                if (!isScreenSizeServiceRunning()) startForegroundService(new Intent(getApplicationContext(), ScreenSizeService.class));
                Intent intent2;
                // Extra forwarding: with animation off, only animation=false is sent, even in
                // intensity mode; with animation on and no intensity, no extras are sent; with
                // animation on and intensity on, intensity=true is sent.
                if (!animationEnabled) {
                    intent2 = new Intent(getApplicationContext(), FilterRightService2.class);
                    intent2.putExtra("animation", false);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (!intensityMode) {
                    intent2 = new Intent(getApplicationContext(), FilterRightService2.class);
                } else {
                    intent2 = new Intent(getApplicationContext(), FilterRightService2.class);
                    intent2.putExtra("intensity", true);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // FilterRightService2 gets a new start command on every start of this service.
                startForegroundService(intent2);
            } else {
                // Below O the same checks and extras are used, with plain startService.
                if (!isScreenSizeServiceRunning()) startService(new Intent(getApplicationContext(), ScreenSizeService.class));
                Intent intent2;
                if (!animationEnabled) {
                    intent2 = new Intent(getApplicationContext(), FilterRightService2.class);
                    intent2.putExtra("animation", false);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (!intensityMode) {
                    intent2 = new Intent(getApplicationContext(), FilterRightService2.class);
                } else {
                    intent2 = new Intent(getApplicationContext(), FilterRightService2.class);
                    intent2.putExtra("intensity", true);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startService(intent2);
            }
                    }
            } else {
           	// Reached only when the overlay permission is missing.
           	stopSelf();
            }
        //強制的に落とされた時に再起動するようにする
        return START_STICKY;
    }
    
    //ScreenSizeServiceが実行されているかどうかを確認する
    public final boolean isScreenSizeServiceRunning() {
        // A match needs the class name to equal the package name plus .ScreenSizeService exactly.
        String fullServiceName = this.getPackageName() + ".ScreenSizeService";
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        try {
            // Integer.MAX_VALUE asks for every entry; from O on, the list holds only the caller's
            // own services, which include ScreenSizeService.
            List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
            Iterator<ActivityManager.RunningServiceInfo> iterator = serviceList.iterator();
            while(iterator.hasNext()) {
                ActivityManager.RunningServiceInfo serviceInfo = iterator.next();
                String serviceName = serviceInfo.service.getClassName();
                // Returns on the first matching entry.
                if(serviceName.equals(fullServiceName)) return true;
            }
        } catch (Exception e) {e.getStackTrace();}
        // No match, or a failed query, counts as not running, so the caller starts
        // ScreenSizeService.
        return false;
    }
    
}
