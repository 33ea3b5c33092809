/*
 * Restarts the app's services after the app itself is updated, by the same preference rules.
 * DetectService starts when "app_betsu" is true and "detect_by_accessibility" is false, and both
 * filter services when "dousatyuu" and "syudou_jikkoutyuu" are true. ScreenSizeService starts when
 * "jyouge" is true, and NotifiService for "notifi_pattern" 1, or for 2 while "dousatyuu" is true.
 */
package jp.gartenia.android.touchblock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    public SharedPreferences preferences = null;
    public Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // ACTION_MY_PACKAGE_REPLACED reaches this app only after a new version of it is installed;
        // any other action does nothing.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            try {
                this.context = context;

                preferences = context.getSharedPreferences("app",Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

                if (preferences.getBoolean("app_betsu", true) && !preferences.getBoolean("detect_by_accessibility", true)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android O, startForegroundService is needed for a start that may
                        // come from the background.
                        this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));
                    } else {
                        this.context.startService(new Intent(this.context.getApplicationContext(), DetectService.class));
                    }
                }

                if (preferences.getBoolean("dousatyuu", false) && preferences.getBoolean("syudou_jikkoutyuu", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.context.startForegroundService(new Intent(this.context.getApplicationContext(), FilterLeftService.class));
                        this.context.startForegroundService(new Intent(this.context.getApplicationContext(), FilterRightService.class));
                    } else {
                        this.context.startService(new Intent(this.context.getApplicationContext(), FilterLeftService.class));
                        this.context.startService(new Intent(this.context.getApplicationContext(), FilterRightService.class));
                    }
                }

                // Each check is independent, so any combination of services can start. An
                // exception skips all later checks, except that the NotifiService start catches
                // its own.
                if (preferences.getBoolean("jyouge", false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.context.startForegroundService(new Intent(this.context.getApplicationContext(), ScreenSizeService.class));
                    } else {
                        this.context.startService(new Intent(this.context.getApplicationContext(), ScreenSizeService.class));
                    }
                }

                // An unset "notifi_pattern" reads as 3 and starts nothing. Likewise, pattern 2
                // with "dousatyuu" false starts nothing.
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
}
