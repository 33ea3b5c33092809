/*
 * Restarts the app's background services from flags in the "app" preferences: DetectService, both
 * filter services, ScreenSizeService and NotifiService. It reacts to every intent delivered to it,
 * without checking the action.
 */
package jp.gartenia.android.touchblock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class StartupReceiver extends BroadcastReceiver {
    public Context context = null;
    public SharedPreferences preferences = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An exception in any block skips every later block; only the NotifiService start has its
        // own catch.
        try {
            this.context = context;

            preferences = context.getSharedPreferences("app",Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

            // Both defaults are true, so DetectService starts only once "detect_by_accessibility"
            // has been stored as false and "app_betsu" has not.
            if (preferences.getBoolean("app_betsu", true) && !preferences.getBoolean("detect_by_accessibility", true)) {
                // From Android O a start that may come from the background must use
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));
                } else {
                    this.context.startService(new Intent(this.context.getApplicationContext(), DetectService.class));
                }

            }

            // Both filter services start together, and only when both flags are stored as true.
            if (preferences.getBoolean("dousatyuu", false) && preferences.getBoolean("syudou_jikkoutyuu", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), FilterLeftService.class));
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), FilterRightService.class));
                } else {
                    this.context.startService(new Intent(this.context.getApplicationContext(), FilterLeftService.class));
                    this.context.startService(new Intent(this.context.getApplicationContext(), FilterRightService.class));
                }
            }

            if (preferences.getBoolean("jyouge", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.context.startForegroundService(new Intent(this.context.getApplicationContext(), ScreenSizeService.class));
                } else {
                    this.context.startService(new Intent(this.context.getApplicationContext(), ScreenSizeService.class));
                }
            }

            // The default 3 matches neither case, so with no stored value nothing starts. Pattern
            // 1 always starts NotifiService, and pattern 2 starts it only while "dousatyuu" is
            // true.
            if (preferences.getInt("notifi_pattern",3) == 1 || (preferences.getInt("notifi_pattern", 3) == 2 && preferences.getBoolean("dousatyuu", false))) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.context.startForegroundService(new Intent(this.context.getApplicationContext(), NotifiService.class));
                    } else {
                        this.context.startService(new Intent(this.context.getApplicationContext(), NotifiService.class));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }

        } catch (Exception e) {
            e.getStackTrace();
        }



    }
}
