/*
 * Runs as a foreground service whose ongoing notification shows whether blocking is on. It has two
 * tap targets: one starts NotifiSwitchService, the other opens MainActivity. Each start re-reads
 * the "app" preferences and picks a channel and priority from "priority". It then fills a custom
 * RemoteViews layout with the on or off texts and colors for "dousatyuu" and calls startForeground
 * with id 111, replacing any notification already shown under that id. onDestroy cancels that id.
 */
package jp.gartenia.android.touchblock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class NotifiService extends Service {

    public SharedPreferences prefs = null;
    //通知関連
    public NotificationCompat.Builder notificationBuilder;
    public Intent settingsIntent;
    public Intent switchIntent;
    public NotificationManager notificationManager;
    public RemoteViews remoteViews;
    //NotificationCompat.BuilderによるNotificationにつけるIDの指定。
    public String minChannelId = "my_channel_id_02";
    /**
     * Channel for every priority value except 1, created at IMPORTANCE_LOW. Priority 1 uses
     * minChannelId at IMPORTANCE_MIN instead.
     */
    public String lowChannelId = "my_channel_id_01";
    public boolean serviceEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public IBinder onBind(Intent intent) {

        return null;
    }


    public int onStartCommand(Intent intent, int flags, int startId) {

        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);

        //通知関連
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The two checks are complementary, so each start creates exactly one channel, the
            // same one the builder uses below. The default priority 5 takes the low channel.
            if (prefs.getInt("priority", 5) != 1) {
                NotificationChannel channel = new NotificationChannel(lowChannelId, "Block ON/OFF Control", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Block ON/OFF Control");
                channel.enableLights(false);
                channel.setLightColor(Color.RED);
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
            if (prefs.getInt("priority", 5) == 1) {
                NotificationChannel channel = new NotificationChannel(minChannelId, "Block ON/OFF Control", NotificationManager.IMPORTANCE_MIN);
                channel.setDescription("Block ON/OFF Control");
                channel.enableLights(false);
                channel.setLightColor(Color.RED);
                channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Priority and channel must agree here; otherwise the builder would point at a channel
        // this start did not create.
        if (prefs.getInt("priority", 5) != 1) {
            notificationBuilder = new NotificationCompat.Builder(this, lowChannelId);
        }
        if (prefs.getInt("priority", 5) == 1) {
            notificationBuilder = new NotificationCompat.Builder(this, minChannelId);
        }

        serviceEnabled = prefs.getBoolean("dousatyuu", false);

        // Maps priority 1 to 5 onto PRIORITY_MIN through PRIORITY_MAX, which matters before
        // Android O. Any other value keeps the builder's default. From O on, the channel
        // importance governs instead.
        if (prefs.getInt("priority", 5) == 1) {
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        } else if (prefs.getInt("priority", 5) == 2) {
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        } else if (prefs.getInt("priority", 5) == 3) {
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        } else if (prefs.getInt("priority", 5) == 4) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        } else if (prefs.getInt("priority", 5) == 5) {
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        notificationBuilder.setWhen(0L);
        notificationBuilder.setContentText(getString(R.string.app_name));
        notificationBuilder.setOngoing(true);//スワイプして消えないようになる
        notificationBuilder.setAutoCancel(false);

        switchIntent = new Intent(getApplicationContext(), NotifiSwitchService.class);
        // FLAG_CANCEL_CURRENT discards the previous PendingIntent for this request code, so each
        // rebuild installs a fresh one.
        PendingIntent switchServiceIntent = PendingIntent.getService(getApplicationContext(), 0, switchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        settingsIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent openAppIntent = PendingIntent.getActivity(getApplicationContext(), 0, settingsIntent, 0);

        //RemoteViewsを使用することで通知にボタンを設定することができる
        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout2);
        remoteViews.setOnClickPendingIntent(R.id.view1, switchServiceIntent);   //ボタンが押された際にサービスが呼び出されるようにする
        remoteViews.setOnClickPendingIntent(R.id.view3, openAppIntent);   //ボタンが押された際にアプリを開くようにする

        // The running state gets blue text, the te127 label and the block icon; the stopped state
        // gets grey text, te128 and the plain icon. These are the same labels LayerService's toast
        // shows.
        if (serviceEnabled) {
            remoteViews.setTextColor(R.id.text0, Color.parseColor("#3790d8"));
            remoteViews.setTextViewText(R.id.text0, getString(R.string.te127));
            remoteViews.setTextViewText(R.id.button_text, getString(R.string.te0016));
            notificationBuilder.setSmallIcon(R.drawable.notifi_block);
        } else {
            remoteViews.setTextColor(R.id.text0, Color.parseColor("#9d9d9d"));
            remoteViews.setTextViewText(R.id.text0, getString(R.string.te128));
            remoteViews.setTextViewText(R.id.button_text, getString(R.string.te0015));
            notificationBuilder.setSmallIcon(R.drawable.notifi_icon);
        }

        notificationBuilder.setCustomContentView(remoteViews);

        //通知を開始する。これを呼ぶことで通知を表示させることができる
        startForeground(111, notificationBuilder.build());

        // START_STICKY lets the system recreate the service after it is killed. The state comes
        // from preferences, so the intent is never read.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            NotificationManager cancelManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels id 111, the id passed to startForeground.
            cancelManager.cancel(111);
        } catch (Exception e) {
            e.getStackTrace();
        }

    }
}
