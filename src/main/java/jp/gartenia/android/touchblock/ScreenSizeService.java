/*
 * Keeps a zero-width, full-height overlay view on screen and turns its size reports into the
 * shared "window_status" preference. onStartCommand opens the "app" preferences and resets the
 * status to 0. It then replaces any earlier overlay with a new ScreenSizeView registered to this
 * service, and on Android O and later posts a foreground notification. The view then calls the
 * four listener methods. Each one writes its status code and restarts FilterRightService2 when a
 * FilterRightService is found running. preferences must be set by onStartCommand before a callback
 * can store anything, and onDestroy removes the overlay again.
 */
package jp.gartenia.android.touchblock;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

import app.settings.ScreenSizeListener;
import app.settings.ScreenSizeView;

import androidx.core.app.NotificationCompat;

public class ScreenSizeService extends Service implements ScreenSizeListener {

    public SharedPreferences preferences = null;
    /**
     * Static, so every instance of this class shares it; each start replaces it before adding the
     * new overlay.
     */
    public static WindowManager.LayoutParams layoutParams;
    public ScreenSizeView overlayView;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * WidgetService and WidgetService2 use this same channel id and the same notification id
     * 111111.
     */
    public String channelId = "my_channel_id_0111111";
    public Intent settingsIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * "window_status" values: 0 status bar visible, 1 navigation bar visible, 2 size settled, 3
     * full screen. Each callback also restarts the filter service.
     */
    @Override
    public void onStatusBarVisible() {
        // If onStartCommand has not yet set preferences, the edit throws and the write is lost,
        // but the filter service is still restarted below.
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("window_status", 0);
            editor.apply();
        } catch (Exception e) {
            // getStackTrace only returns the trace and nothing is logged, so every failure caught
            // in this class passes silently.
            e.getStackTrace();
        }
        restartFilterService();
    }

    @Override
    public void onSizeSettled() {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("window_status", 2);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
        restartFilterService();
    }

    @Override
    public void onFullScreen() {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("window_status", 3);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
        restartFilterService();
    }

    @Override
    public void onNavigationBarVisible() {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("window_status", 1);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
        restartFilterService();
    }


    /**
     * Compares each running service's class name with the package name plus ".FilterRightService".
     * The loop keeps going after a match, and any exception gives false.
     */
    public final boolean isFilterServiceRunning() {
        boolean isRunning = false;

        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

                if (service.service.getClassName().equals(getPackageName() + ".FilterRightService")) {
                    isRunning = true;
                }
            }
            return isRunning;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return false;
    }

    /**
     * Creates the minimum-importance channel and puts the service in the foreground with a
     * minimum-priority notification that opens NotifiSettingActivity100 when tapped;
     * onStartCommand calls it only on Android O and later.
     */
    public void createForegroundNotification(){
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O, hence the guard; before that the
        // builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,getString(R.string.ff2),NotificationManager.IMPORTANCE_MIN );
            channel.setDescription(getString(R.string.ff3));
            channel.enableLights(false);
            channel.setLightColor( Color.RED);
            channel.setVibrationPattern(new long[]{ 0, 1000, 500, 1000});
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

        notificationBuilder = new NotificationCompat.Builder(this,channelId);
        notificationBuilder.setWhen(0L);
        notificationBuilder.setSmallIcon(R.drawable.detect_notifi_icon);
        // minimum priority
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentText(getString(R.string.ff4));
            notificationBuilder.setContentTitle(getString(R.string.ff5));
            settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(),0, settingsIntent,0 );
            notificationBuilder.setContentIntent(resultPendingIntent);
        }
        Notification notification = notificationBuilder.build();

        startForeground(111111, notification );
    }

    /**
     * Acts only when isFilterServiceRunning finds FilterRightService running. Otherwise a status
     * change starts nothing.
     */
    public void restartFilterService() {
        if (isFilterServiceRunning()) {
            // Stopping first makes the following start reach a new instance instead of only
            // delivering another onStartCommand to the running one.
            stopService(new Intent(getApplicationContext(),FilterRightService2.class));
            startService(new Intent(getApplicationContext(), FilterRightService2.class));
        }
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Removes the overlay so its window does not outlive the service; if no view was ever added,
     * removeView throws and that is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(overlayView);
            overlayView = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        preferences = getSharedPreferences("app", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        try {
            SharedPreferences.Editor editor = preferences.edit();
            // Resets to 0 before the new overlay is laid out, so a value left by an earlier run is
            // not read as current.
            editor.putInt("window_status", 0);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // A repeated start removes the earlier start's overlay before adding a new one.
            if (overlayView != null) {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // TYPE_APPLICATION_OVERLAY is the overlay type apps use from Android O; older versions
            // use TYPE_SYSTEM_OVERLAY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Width 0 and full height; NOT_FOCUSABLE and NOT_TOUCHABLE let all key and touch
                // input pass to the windows beneath.
                layoutParams = new WindowManager.LayoutParams(
                        0,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        0,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
            }


            overlayView = new ScreenSizeView(this);
            overlayView.setOnScreenSizeChangedListener(this);

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // If addView throws, for example without overlay permission, overlayView still holds
            // the unadded view, and the next start's removeView on it fails and is ignored.
            windowManager.addView(overlayView, layoutParams);

        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createForegroundNotification();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // START_REDELIVER_INTENT restarts the service with its last intent if the process is
        // killed, which reruns this whole setup.
        return Service.START_REDELIVER_INTENT;
    }
}
