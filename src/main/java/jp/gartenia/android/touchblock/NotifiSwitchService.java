/*
 * Toggles the app's edge-touch filtering on or off each time the service is started, using the
 * "dousatyuu" flag in the "app" preferences as the current state. A start flips both run flags and
 * starts or stops the left and right filter services. It also adjusts the notification service by
 * the "notifi_pattern" setting and starts the widget and layer services again in both directions.
 * The service then stops itself, so one start makes one toggle.
 */
package jp.gartenia.android.touchblock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class NotifiSwitchService extends Service {
    public SharedPreferences sharedPrefs = null; //設定情報の保存先

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    //サービスが終了する際に実行
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The close-dialogs broadcast goes out first, so a notification shade the toggle was
        // tapped from is dismissed; a failure here is caught so the toggle still runs.
        try {
            sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        } catch (Exception e) {
            e.getStackTrace();
        }
        sharedPrefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        try {
            // A missing flag reads as false, so on a fresh install the first start turns filtering
            // on.
            if (!sharedPrefs.getBoolean("dousatyuu", false)) {

                //動作フラグON
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Both flags are written before any service is started; apply() updates this
                // process's in-memory copy at once, so readers in this process see the new state
                // even though the disk write is asynchronous.
                editor.putBoolean("syudou_jikkoutyuu", true);
                editor.putBoolean("dousatyuu", true);
                editor.apply();

                //左端フィルター開始
                startService(new Intent(getApplicationContext(), FilterLeftService.class));

                //右端フィルター開始
                startService(new Intent(getApplicationContext(), FilterRightService.class));

                //通知サービス開始
                if (sharedPrefs.getInt("notifi_pattern", 1) == 1 || sharedPrefs.getInt("notifi_pattern", 1) == 2) {
                    // Pattern 1 is assumed when none is saved, so the notification service starts
                    // unless a pattern other than 1 or 2 was stored.
                    startService(new Intent(getApplicationContext(), NotifiService.class));
                }
                try {
                    // The widget and layer services are started in both branches, each in its own
                    // try, so a failure in one does not skip the other.
                    startService(new Intent(getApplicationContext(), WidgetService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }


                try {
                    startService(new Intent(getApplicationContext(), LayerService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }

            } else {
                //動作フラグOFF
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("syudou_jikkoutyuu", false);
                editor.putBoolean("dousatyuu", false);
                editor.apply();

                //左端フィルター停止
                stopService(new Intent(getApplicationContext(), FilterLeftService.class));

                //右端フィルター停止
                stopService(new Intent(getApplicationContext(), FilterRightService.class));

                // When turning off, pattern 2 stops the notification service, pattern 1 starts it
                // again so it stays running, and any other pattern leaves it untouched.
                if (sharedPrefs.getInt("notifi_pattern", 1) == 2) {
                    stopService(new Intent(getApplicationContext(), NotifiService.class));
                } else if (sharedPrefs.getInt("notifi_pattern", 1) == 1) {
                    startService(new Intent(getApplicationContext(), NotifiService.class));
                }
                try {
                    startService(new Intent(getApplicationContext(), WidgetService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    startService(new Intent(getApplicationContext(), LayerService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }
            // NEW_TASK is required because a service has no activity task of its own to launch
            // into.
            if (sharedPrefs.getBoolean("first_hyoujityuu", false)) {
                Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent2);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // START_NOT_STICKY keeps the system from restarting the service, so a toggle is not
        // replayed after the process is killed.
        stopSelf();
        return START_NOT_STICKY;
    }
}
