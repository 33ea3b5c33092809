/*
 * Refreshes the home-screen widget for the blocking switch and handles taps on it. Each start
 * builds RemoteViews whose image shows the "dousatyuu" flag and whose click PendingIntent starts
 * this service again with the action in touchAction. When the start intent carries that action,
 * toggleBlockState starts NotifiSwitchService and shows the opposite image. The views then go to
 * every WidgetProvider widget, and the service stops itself. onCreate must fill touchAction before
 * onStartCommand compares against it.
 */
package jp.gartenia.android.touchblock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class WidgetService extends Service {

    public SharedPreferences preferences = null;
    /**
     * Static and empty until onCreate sets it, so a null action never matches it.
     */
    public static String touchAction = "";
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    public String channelId = "my_channel_id_0111111";
    public Intent settingsIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        touchAction = getPackageName() + ".intent.ACTION_WIDGET_TOUCH";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    /**
     * Creates the minimum-importance channel and enters the foreground with the shared
     * notification id 111111, whose tap opens NotifiSettingActivity100.
     */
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
        // This call sits outside the try, so an exception from it is not caught here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotification();
        }
        try {
            // A null intent, as after a sticky restart, skips the widget update but still reaches
            // stopSelf.
            if (intent != null) {
                preferences = getSharedPreferences("app",Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_main);
                if (preferences.getBoolean("dousatyuu", false)) {
                    remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_block_on);
                } else {
                    remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_block_off);
                }

                // The click intent carries only the action; with request code 0 and flags 0 the
                // same PendingIntent is returned on every update.
                Intent touchIntent = new Intent();
                touchIntent.setAction(touchAction);
                PendingIntent pendingIntent = PendingIntent.getService(this, 0, touchIntent,0);
                remoteViews.setOnClickPendingIntent(R.id.widgetview, pendingIntent);

                // Runs after the default image was set, so the toggle's image replaces it for this
                // update.
                if (touchAction.equals(intent.getAction())) {
                    toggleBlockState(remoteViews);
                }

                // Updating by ComponentName replaces the views on every placed WidgetProvider
                // widget at once.
                ComponentName componentName = new ComponentName(getPackageName(), WidgetProvider.class.getName());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                appWidgetManager.updateAppWidget(componentName, remoteViews);
            }
            // The service does not stay running between updates; each tap or refresh starts it
            // anew.
            stopSelf();

        } catch (Exception e) {
            e.getStackTrace();
        }
        return START_STICKY;
    }

    /**
     * Does not write "dousatyuu" itself. Both branches start NotifiSwitchService and differ only
     * in the image, which shows the opposite of the value read here; for example, a stored true
     * gives the off image.
     */
    public final void toggleBlockState(RemoteViews remoteViews) {
        try {

            preferences = getSharedPreferences("app",Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

            if (preferences.getBoolean("dousatyuu", false)) {
                try {
                    startService(new Intent(getApplicationContext(), NotifiSwitchService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_block_off);
            } else {
                try {
                    startService(new Intent(getApplicationContext(), NotifiSwitchService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                remoteViews.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_block_on);
            }
            // stopSelf does not end this call, so the caller still pushes the updated views
            // afterwards.
            stopSelf();
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

}
