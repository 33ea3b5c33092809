/*
 * Watches for one special permission that the user is granting in system settings, and reopens the
 * app's main screen once it is granted. onStartCommand reads from boolean extras which permission
 * to watch, shows a minimal foreground notification on Android 8.0 and later, cancels any earlier
 * watch and starts one poller. Each poller runs a Timer every 700 ms whose task posts the check to
 * a Handler, so the check and the activity launch run on the handler's thread, not the Timer
 * thread. When the check passes, the poller cancels and clears the shared pollTimer; the usage and
 * accessibility pollers also stop the service.
 */
package jp.gartenia.android.touchblock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

import androidx.core.app.NotificationCompat;

@SuppressWarnings("ALL")
public class PermissionAutobackService extends Service {

    /**
     * Always opened on the "app" file, on create, on each start and again just before a poller
     * saves flags.
     */
    public SharedPreferences prefs = null;
    /**
     * Set from the "overlay" extra on each start; this flag and the system, usage and
     * accessibility flags choose the poller, while saveRequested only decides whether the usage
     * and accessibility pollers write completion flags.
     */
    public boolean overlayRequested = false;
    public boolean saveRequested = false;
    public boolean systemRequested = false;

    public boolean usageRequested = false;

    /**
     * Static, so it is shared across instances; each poller sets it to false when its permission
     * is found granted.
     */
    public static boolean waitingForPermission = false;
    /**
     * The same id is used to create the channel and to build the notification, so the notification
     * lands in that channel.
     */
    public String channelId = "my_channel_id_0111111";
    // 通知を生成するためのビルダー
    public NotificationCompat.Builder notificationBuilder;
    // 通知を管理するオブジェクト
    public NotificationManager notificationManager;
    // 通知タップ時に開く設定画面
    public Intent settingsIntent;

    public boolean accessibilityRequested = false;

    /**
     * Replaced by each poller; created on the thread that calls the poller, which is the main
     * thread when reached from onStartCommand.
     */
    public Handler handler;
    /**
     * Only one Timer reference is kept, and a new poller overwrites it, which is why
     * onStartCommand cancels the old one first.
     */
    public Timer pollTimer;

    public PermissionAutobackService() {

    }

    /**
     * Static wrapper that the pollSystemWrite runnable calls with the outer instance; it returns
     * hasWriteSettings.
     */
    public static boolean checkSystemWrite(PermissionAutobackService service) {
        return service.hasWriteSettings();
    }
    /**
     * Static result of the latest canDrawOverlay call, shared by all instances.
     */
    public static boolean overlayPermitted = true;
    /**
     * Before Android 6.0 overlays need no runtime grant, so it reports true; from 6.0 it asks
     * Settings.canDrawOverlays and stores the answer in the static field.
     */
    public boolean canDrawOverlay() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                overlayPermitted = false;
            } else {
                overlayPermitted = true;
            }
        } else {
            overlayPermitted = true;
        }
        return overlayPermitted;
    }
    /**
     * Same version rule as canDrawOverlay: before 6.0 writing system settings needs no runtime
     * grant, so it returns true.
     */
    public final boolean hasWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks AppOpsManager for the usage-stats op mode of this app's uid and package; only
     * MODE_ALLOWED counts, so MODE_DEFAULT or MODE_IGNORED both give false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean hasUsageStatsPermission() {
        @SuppressLint("WrongConstant") AppOpsManager appOps = (AppOpsManager) getSystemService("appops");
        int mode = appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // このサービスはバインドされない
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Builds a minimal notification and makes this a foreground service with notification id
     * 111111 while it polls.
     */
    public void startForegroundNotification() {
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Minimum importance, and lights, vibration and badge are switched off, so the
            // notification stays as quiet as the platform allows.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.ff2),
                    NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(getString(R.string.ff3));
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            // Creating a channel whose id already exists does not change its importance, so
            // repeated calls keep any changes the user made to the channel.
            notificationManager.createNotificationChannel(channel);
        }
        // 通知生成，Android8.0以降はNotificationChannelが必要
        try {
            notificationBuilder = null;
            settingsIntent = null;
        } catch (Exception e)
        {
            e.getStackTrace();
        }
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0L);
        notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);

        // Text, title and the tap action are only set on 8.0 and later; tapping the notification
        // there opens NotifiSettingActivity100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentText(getString(R.string.ff4));
            notificationBuilder.setContentTitle(getString(R.string.ff5));
            settingsIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
            PendingIntent p = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);
            notificationBuilder.setContentIntent(p);
        }
        // Foregroundでサービスを開始
        startForeground(111111, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // On 8.0 and later, if no notification was built during this instance's life, one is
            // built and posted here before the Timer is cancelled.
            if (notificationBuilder == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundNotification();
            }
        } catch (Exception e)
        {
            e.getStackTrace();
        }
        try {
            // Cancelling stops further ticks; a check already posted to the handler can still run
            // once after this.
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        // Missing extras read as false; if none is set, no poller starts and the service stays up
        // with only its notification.
        overlayRequested = intent.getBooleanExtra("overlay", false);
        saveRequested    = intent.getBooleanExtra("save",    false);
        systemRequested  = intent.getBooleanExtra("system",  false);
        usageRequested   = intent.getBooleanExtra("usage",   false);
        accessibilityRequested = intent.getBooleanExtra("accessibility",   false);

        // Only one permission is polled per start, in the order system write, overlay, usage,
        // accessibility. A poll left from an earlier start is cancelled first.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        if (systemRequested) {
            pollSystemWrite();
        } else if (overlayRequested) {
            pollOverlay();
        } else if (usageRequested) {
            pollUsageStats();
        } else if (accessibilityRequested) {
            pollAccessibility();
        }
        return START_NOT_STICKY;
    }

    /**
     * The first tick comes at once (delay 0), then one every 700 ms, until isAccessibilityEnabled
     * returns true; on success it saves flags when saveRequested, opens MainActivity in a new task
     * and stops the service.
     */
    public void pollAccessibility() {
        try {
            handler = new Handler();
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // isAccessibilityEnabled catches its own errors and returns false,
                                // so a failed read just waits for the next tick.
                                if (isAccessibilityEnabled()) {
                                    waitingForPermission = false;
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer = null;
                                    }
                                    if (saveRequested) {
                                        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // These two flags are written only when the starting
                                        // intent asked for a save.
                                        editor.putBoolean("app_betsu", true);
                                        editor.putBoolean("syokai_permission_ok_zumi", true);
                                        editor.apply();
                                    }
                                    Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent2);
                                    stopSelf();
                                }
                            } catch (Exception e)
                            {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    /**
     * Same flow as pollAccessibility, with hasUsageStatsPermission as the check.
     */
    public void pollUsageStats() {
        try {
            handler = new Handler();
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (hasUsageStatsPermission()) {
                                    waitingForPermission = false;
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer = null;
                                    }
                                    if (saveRequested) {
                                        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("app_betsu", true);
                                        editor.putBoolean("syokai_permission_ok_zumi", true);
                                        editor.apply();
                                    }
                                    Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent2);
                                    stopSelf();
                                }
                            } catch (Exception e)
                            {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    /**
     * The overlay and system-write pollers only reopen the main screen; they write no flags and do
     * not stop the service.
     */
    public void pollOverlay() {
        try {
            handler = new Handler();
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (canDrawOverlay()) {
                                    waitingForPermission = false;
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer = null;
                                    }
                                    Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent2);
                                }
                            } catch (Exception e)
                            {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    public void pollSystemWrite() {
        try {
            handler = new Handler();
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Goes through the static checkSystemWrite with the outer service
                                // instance.
                                if (checkSystemWrite(PermissionAutobackService.this)) {
                                    waitingForPermission = false;
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer = null;
                                    }
                                    Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent2);
                                }
                            } catch (Exception e)
                            {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }
    /**
     * Reset to false at the start of each check, so a service that has been turned off is not
     * reported as still enabled.
     */
    public static boolean accessibilityEnabled = false;

    /**
     * Two steps: the global accessibility switch must read 1, then the colon-separated list of
     * enabled services must have an entry containing this package name. Example:
     * "other.app/.A:<package>/.B" splits into "other.app/.A" and "<package>/.B", and the second
     * entry matches, giving true.
     */
    public boolean isAccessibilityEnabled() {
        accessibilityEnabled = false;
        try {
            ContentResolver contentResolver = getContentResolver();
            if (Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1) {
                String settingValue = Settings.Secure.getString(
                        contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
                // A null setting is split as an empty string, which yields no entries and leaves
                // the result false.
                mStringColonSplitter.setString(settingValue == null ? "" : settingValue);
                // 有効なサービスの中にこのアプリが含まれているか確認
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.contains(getPackageName())) {
                        accessibilityEnabled = true;
                    }
                }
            }
        } catch (Exception e)
        {
            e.getStackTrace();
        }
        return accessibilityEnabled;
    }
}
