/*
 * Refreshes the second home-screen widget, whose image shows the "app_betsu" flag, and handles
 * taps on it. Each start builds RemoteViews with a click PendingIntent that starts this service
 * again with touchAction2. When that action arrives, toggleAppBlock flips "app_betsu", shows a
 * toast and sets the matching image. The views then go to every WidgetProvider2 widget before the
 * service stops. Turning the flag on needs a way to detect: usage-stats access when
 * "detect_by_accessibility" is false, otherwise this app's accessibility service enabled.
 */
package jp.gartenia.android.touchblock;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class WidgetService2 extends Service {

    public SharedPreferences preferences = null;
    /**
     * Set in onCreate, which runs before the first onStartCommand, so the comparison there sees
     * the full action string.
     */
    public static String touchAction2 = "";
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public String channelId = "my_channel_id_0111111";
    public Intent settingsIntent;
    /**
     * Written only by checkAccessibilityEnabled, which clears it first, so it holds the latest
     * check and never an older true.
     */
    public boolean accessibilityEnabled = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        touchAction2 = getPackageName() + ".intent.ACTION_WIDGET_TOUCH2";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void createForegroundNotification(){
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotification();
        }
        try {
            if (intent != null) {

                preferences = getSharedPreferences("app",Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_main2);
                // The default true shows the on image when the flag was never stored, matching the
                // default toggleAppBlock reads.
                if (preferences.getBoolean("app_betsu", true)) {
                    remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_app_on);
                } else {
                    remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_app_off);
                }

                Intent touchIntent = new Intent();
                touchIntent.setAction(touchAction2);
                // Request code 0 and flags 0 on every update, so the existing PendingIntent for
                // this action is returned.
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, touchIntent,0);
                remoteViews.setOnClickPendingIntent(R.id.widgetview, pendingIntent);

                if (touchAction2.equals(intent.getAction())) {
                    toggleAppBlock(remoteViews);
                }

                // Updates all WidgetProvider2 instances. A null start intent, as after a sticky
                // restart, skips the update and only stops the service.
                ComponentName componentName = new ComponentName(getPackageName(), WidgetProvider2.class.getName());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                appWidgetManager.updateAppWidget(componentName, remoteViews);
            }
            stopSelf();

        } catch (Exception e) {
            e.getStackTrace();
        }
        return START_STICKY;
    }

    /**
     * Turning off always succeeds. It stores false, shows the off image and stops DetectService on
     * the usage-stats path. Turning on stores true and shows the on image only when the check for
     * the chosen detection method passes, and only the usage-stats path also starts DetectService.
     * When the check fails, only the te200000 toast appears and the flag and image stay off.
     */
    public final void toggleAppBlock(RemoteViews remoteViews) {

        try {

            preferences = getSharedPreferences("app",Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            // Called for its effect on accessibilityEnabled; the returned value is not used.
            checkAccessibilityEnabled();

            // A never-stored flag reads as true, so the first tap turns it off.
            if (!preferences.getBoolean("app_betsu", true)) {
                if (!preferences.getBoolean("detect_by_accessibility", true)) {
                    if (isUsageStatsGranted()) {
                        try {
                            Toast.makeText(getApplicationContext(), getString(R.string.te200001), Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("app_betsu", true);
                            editor.apply();
                            remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_app_on);
                            startService(new Intent(getApplicationContext(), DetectService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.te200000), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (accessibilityEnabled) {
                        try {
                            Toast.makeText(getApplicationContext(), getString(R.string.te200001), Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("app_betsu", true);
                            editor.apply();
                            remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_app_on);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.te200000), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                try {
                    Toast.makeText(getApplicationContext(), getString(R.string.te200002), Toast.LENGTH_LONG).show();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("app_betsu", false);
                    editor.apply();
                    remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_app_off);

                    // Stops DetectService only on the usage-stats path, matching where it is
                    // started; the accessibility path stops nothing.
                    if (!preferences.getBoolean("detect_by_accessibility", true)) {
                        stopService(new Intent(getApplicationContext(), DetectService.class));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            stopSelf();
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    /**
     * checkOpNoThrow returns this app's usage-stats mode instead of throwing; only MODE_ALLOWED
     * counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isUsageStatsGranted() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Sets accessibilityEnabled when the global accessibility switch is on and some entry in the
     * enabled-services list contains this package name. On an exception it returns whatever was
     * found so far.
     */
    public boolean checkAccessibilityEnabled() {

        accessibilityEnabled = false;

        try {
            ContentResolver resolver = getContentResolver();
            // The default 0 makes a missing setting count as disabled.
            if(Settings.Secure.getInt(resolver,Settings.Secure.ACCESSIBILITY_ENABLED,0) == 1){
                String service = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

                TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

                // A null list becomes empty, so the splitter yields no entries and the result
                // stays false.
                if (service == null) {
                    service = "";
                }

                colonSplitter.setString(service);


                // Entries are colon-separated component names. For example, "p.one/.A:p.two/.B"
                // with package "p.two" gives two entries, and the second sets the flag; later
                // entries cannot clear it.
                for (String str : colonSplitter) {
                    if(str.contains(getPackageName())){
                        accessibilityEnabled = true;

                    }
                }
            }

            return accessibilityEnabled;
        } catch (Exception e) {
            e.getStackTrace();
        }

        return accessibilityEnabled;
    }

}
