/*
 * Keeps a colored strip drawn over other apps along one screen edge, running as a foreground
 * service. Each start posts the foreground notification and checks the overlay permission. It then
 * either only changes the existing strip's transparency (intensity mode) or rebuilds the strip:
 * showRightEdgeFilter in landscape, showBottomFilter in portrait. onConfigurationChanged repeats
 * that choice on rotation. Both show methods share the window fields, remove the previous overlay
 * before adding a new one, read sizes and colors from the "app" preferences, and end with
 * applyBlockColor then applyIntensity. onDestroy slides the strip out and removes it 400 ms later.
 */
package jp.gartenia.android.touchblock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

public class FilterRightService2 extends Service {
    public SharedPreferences prefs = null;
    public WindowManager windowManager = null;
    public View overlayView = null;
    public WindowManager.LayoutParams layoutParams = null;

    public LayoutInflater inflater = null;

    public NotificationCompat.Builder notificationBuilder;

    public NotificationManager notificationManager;
    public Intent settingsIntent;
    /**
     * Must equal the id that NotifiSettingActivity100 passes to the channel settings screen, so a
     * tap on this service's notification opens this channel's settings.
     */
    public String channelId = "my_channel_id_0111111";
    public LinearLayout blockLayout;
    /**
     * Starts true, so below Android M, where checkOverlayPermission leaves it untouched, the strip
     * is always attempted.
     */
    public boolean overlayAllowed = true;
    /**
     * Alpha from 0 to 255, derived in applyIntensity from the intensity preference.
     */
    public int blockAlpha = 0;

    public boolean animationEnabled = true;
    public boolean slideInDone;
    /**
     * When true, a start with an existing strip only updates its transparency, and the slide-in
     * animation is skipped.
     */
    public boolean intensityEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * The foreground notification is posted before anything else. If the overlay permission is
     * missing, the service stops itself right after going foreground.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        checkOverlayPermission();

        if (overlayAllowed) {

            // prefs must be assigned here before either show method or applyIntensity runs,
            // because all of them read it without a null check.
            prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
            // A sticky restart delivers a null intent; the animation and intensity flags then keep
            // their current values.
            if (intent != null) {
                animationEnabled = intent.getBooleanExtra("animation", true);

                intensityEnabled = intent.getBooleanExtra("intensity", false);
            }
            // Only the show methods set inflater, so a non-null value means a strip already exists
            // and only its alpha needs changing. On the first start the strip is built even in
            // intensity mode.
            if (intensityEnabled && inflater != null) {
                applyIntensity();
            } else {

                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showRightEdgeFilter();
                } else {
                    showBottomFilter();
                }
            }
        } else {
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which re-enters
        // here with a null intent.
        return START_STICKY;
    }

    /**
     * Below Android M the permission is granted at install time, so the check is skipped.
     */
    public void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayAllowed = Settings.canDrawOverlays(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showRightEdgeFilter();
        } else {
            showBottomFilter();
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sizes the window right_width pixels wide (default 50) and metrics_height2 pixels tall
     * (default 0), and pins it to the vertical center of the right edge.
     */
    public void showRightEdgeFilter() {
        inflater = LayoutInflater.from(this);

        // The single | evaluates both preference reads. A window_status of 2 or 3 places the strip
        // with no offset; any other value shifts it by navigation_size.
        if (prefs.getInt("window_status", 0) == 2 | prefs.getInt("window_status", 0) == 3) {
            // Android O and later require TYPE_APPLICATION_OVERLAY for windows drawn over other
            // apps; older versions use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // FLAG_NOT_FOCUSABLE keeps key input with the app beneath. FLAG_NOT_TOUCH_MODAL
                // lets touches outside the strip reach the windows behind, while touches on the
                // strip go to this window.
                layoutParams = new WindowManager.LayoutParams(
                        prefs.getInt("right_width", 50),
                        prefs.getInt("metrics_height2", 0),
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        prefs.getInt("right_width", 50),
                        prefs.getInt("metrics_height2", 0),
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The x offset is minus navigation_size. With END gravity, x counts inward from
                // the right edge, so a navigation_size of 48 gives x = -48 and pushes the strip 48
                // pixels past that edge, which FLAG_LAYOUT_NO_LIMITS permits.
                layoutParams = new WindowManager.LayoutParams(
                        prefs.getInt("right_width", 50),
                        prefs.getInt("metrics_height2", 0),
                        (prefs.getInt("navigation_size", 0) * -1),
                        0,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        prefs.getInt("right_width", 50),
                        prefs.getInt("metrics_height2", 0),
                        (prefs.getInt("navigation_size", 0) * -1),
                        0,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
            }
        }

        // Gravity is set after construction because every branch above builds a fresh
        // LayoutParams.
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        if (inflater != null) {
            try {
                // On the first call windowManager and overlayView are still null, so this removal
                // throws and is caught. Later calls take down the previous strip before the new
                // one is added.
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Both orientations inflate the same left_filter layout; only the window size, offset and
        // gravity differ.
        overlayView = inflater.inflate(R.layout.left_filter, null);
        windowManager.addView(overlayView, layoutParams);
        blockLayout = overlayView.findViewById(R.id.main);

        // applyIntensity runs second and overwrites the opaque color with the same RGB at
        // blockAlpha, so the strip ends up with the intensity transparency.
        applyBlockColor();
        applyIntensity();

        try {
            // SlideOutDown with zero duration moves the strip out of view at once. After 100 ms,
            // SlideInUp brings it back over 400 ms. Starts in intensity mode show the strip
            // without this motion.
            if (animationEnabled && !intensityEnabled) {
                YoYo.with(Techniques.SlideOutDown)
                        .duration(0)
                        .playOn(blockLayout);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.SlideInUp)
                                .duration(400)
                                .playOn(blockLayout);
                        slideInDone = true;
                    }
                }, 100);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Creates the minimum-importance channel on Android O and later and puts the service in the
     * foreground under id 111111, which differs from the id 111 used by NotifiService.
     */
    public void startForegroundNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);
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

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0L);
        notificationBuilder.setSmallIcon(R.drawable.detect_notifi_icon);

        // The priority matters before Android O; from O on, the channel's IMPORTANCE_MIN governs.
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);

        // Title, text and tap action are set only on Android O and later. The tap opens
        // NotifiSettingActivity100, which shows this channel's settings.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentText(getString(R.string.ff4));
            notificationBuilder.setContentTitle(getString(R.string.ff5));

            settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        startForeground(111111, notificationBuilder.build());
    }

    /**
     * Mirrors showRightEdgeFilter with width and height swapped. The strip is metrics_height2
     * pixels wide and right_width pixels tall (default 50), centered along the bottom edge.
     */
    public void showBottomFilter() {
        inflater = LayoutInflater.from(this);

        if (prefs.getInt("window_status", 0) == 2 | prefs.getInt("window_status", 0) == 3) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(
                        prefs.getInt("metrics_height2", 0),

                        prefs.getInt("right_width", 50),
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        prefs.getInt("metrics_height2", 0),

                        prefs.getInt("right_width", 50),
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Here the y offset carries minus navigation_size. With BOTTOM gravity, y counts
                // upward from the bottom edge, so a negative value moves the strip down past that
                // edge.
                layoutParams = new WindowManager.LayoutParams(
                        prefs.getInt("metrics_height2", 0),

                        prefs.getInt("right_width", 50),
                        0,
                        (prefs.getInt("navigation_size", 0) * -1),
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        prefs.getInt("metrics_height2", 0),

                        prefs.getInt("right_width", 50),
                        0,
                        (prefs.getInt("navigation_size", 0) * -1),
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
            }
        }

        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        if (inflater != null) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = inflater.inflate(R.layout.left_filter, null);
        windowManager.addView(overlayView, layoutParams);
        blockLayout = overlayView.findViewById(R.id.main);

        applyBlockColor();
        applyIntensity();

        try {
            // The bottom strip enters from the side instead: SlideOutRight hides it instantly,
            // then after 100 ms SlideInRight brings it in over 400 ms.
            if (animationEnabled && !intensityEnabled) {
                YoYo.with(Techniques.SlideOutRight)
                        .duration(0)
                        .playOn(blockLayout);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YoYo.with(Techniques.SlideInRight)
                                .duration(400)
                                .playOn(blockLayout);
                        slideInDone = true;
                    }
                }, 100);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The exit animation follows the current orientation and matches each show method's entry:
        // landscape slides down, portrait slides right.
        final int orientation = getResources().getConfiguration().orientation;
        try {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (blockLayout != null) {
                    YoYo.with(Techniques.SlideOutDown)
                            .duration(400)
                            .playOn(blockLayout);
                }

            } else {
                if (blockLayout != null) {
                    YoYo.with(Techniques.SlideOutRight)
                            .duration(400)
                            .playOn(blockLayout);
                }

            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Removal waits 400 ms, the length of the exit animation, so the slide stays visible. If
        // no strip was ever added, the removal throws and is caught.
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

    /**
     * Sets an opaque background for block_color values 1 to 5 (default 1); any other value leaves
     * the layout's own background in place.
     */
    public void applyBlockColor() {

        if (prefs.getInt("block_color", 1) == 1) {
            blockLayout.setBackgroundColor(Color.parseColor("#e3e3e3"));
        } else if (prefs.getInt("block_color", 1) == 2) {
            blockLayout.setBackgroundColor(Color.parseColor("#e8c350"));
        } else if (prefs.getInt("block_color", 1) == 3) {
            blockLayout.setBackgroundColor(Color.parseColor("#4e4e4e"));
        } else if (prefs.getInt("block_color", 1) == 4) {
            blockLayout.setBackgroundColor(Color.parseColor("#cc00a3"));
        } else if (prefs.getInt("block_color", 1) == 5) {
            blockLayout.setBackgroundColor(Color.parseColor("#1ba0fb"));
        }
    }

    public void applyIntensity() {

        // Multiplies the intensity preference by 2.55 and truncates: 100 gives 255, 50 gives 127
        // (127.5 truncated), and the default 0 makes the strip fully transparent.
        blockAlpha = (int) (prefs.getInt("intensity", 0) * 2.55f);
        // The RGB triples equal the hex colors in applyBlockColor. As there, a block_color outside
        // 1 to 5 leaves the background unchanged.
        if (prefs.getInt("block_color", 1) == 1) {
            blockLayout.setBackgroundColor(Color.argb(blockAlpha, 227, 227, 227));
        } else if (prefs.getInt("block_color", 1) == 2) {
            blockLayout.setBackgroundColor(Color.argb(blockAlpha, 232, 195, 80));
        } else if (prefs.getInt("block_color", 1) == 3) {
            blockLayout.setBackgroundColor(Color.argb(blockAlpha, 78, 78, 78));
        } else if (prefs.getInt("block_color", 1) == 4) {
            blockLayout.setBackgroundColor(Color.argb(blockAlpha, 204, 0, 163));
        } else if (prefs.getInt("block_color", 1) == 5) {
            blockLayout.setBackgroundColor(Color.argb(blockAlpha, 27, 160, 251));
        }
    }
}
