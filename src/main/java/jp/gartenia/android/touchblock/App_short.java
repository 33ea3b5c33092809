/*
 * Toggles per-app blocking from a single tap and finishes at once without showing a layout.
 * onCreate hands back a shortcut intent as its result and then checks the "app_betsu" preference.
 * When it is on or unset, disableDetection turns it off. When it is off, enableDetection turns it
 * on only if the chosen detection method has its permission: the accessibility service in
 * accessibility mode, usage access otherwise. WidgetService2 is started before finishing.
 */
package jp.gartenia.android.touchblock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

public class App_short extends Activity {

    public SharedPreferences prefs = null;
    public boolean accessibilityEnabled = false;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean hasUsagePermission() {
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats",
                Process.myUid(), getPackageName());
        // Only MODE_ALLOWED counts; a default or ignored mode for the usage-stats operation
        // reports no permission.
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Turning per-app mode on also starts DetectService when accessibility detection is off; in
     * accessibility mode, the accessibility service reads "app_betsu" itself on each event.
     */
    public void enableDetection(){
        try {
            Toast.makeText(getApplicationContext(), getString(R.string.te200001), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_betsu", true);
            editor.apply();
            try {
                if(prefs.getBoolean("detect_by_accessibility", true) != true) {
                    Intent i2 = new Intent(getApplicationContext(), DetectService.class);
                    startService(i2);
                }
            }catch (Exception e){
                e.getStackTrace();
            }

        }catch (Exception e){
            e.getStackTrace();
        }
    }

    /**
     * Mirrors enableDetection: stores false and stops DetectService only when accessibility
     * detection is off.
     */
    public void disableDetection(){
        try {
            Toast.makeText(getApplicationContext(), getString(R.string.te200002), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_betsu", false);
            editor.apply();
            try {
                if(prefs.getBoolean("detect_by_accessibility", true) != true) {
                    Intent i2 = new Intent(getApplicationContext(), DetectService.class);
                    stopService(i2);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    /**
     * Needs both the global accessibility switch and this app's entry in the enabled-services
     * list. That list is colon-separated, so for "com.x/.A:other/.B" each of the two entries is
     * checked for containing this app's package name.
     */
    public boolean checkAccessibilityEnabled() {
        accessibilityEnabled = false;
        try {
            ContentResolver contentResolver = getContentResolver();
            int accessEnabled = Settings.Secure.getInt(contentResolver,
                    Settings.Secure.ACCESSIBILITY_ENABLED, 0);

            if (accessEnabled == 1) {
                String settingValue = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');

                splitter.setString(settingValue == null ? "" : settingValue);

                for (String str : splitter) {
                    if (str.contains(getPackageName())) {
                        accessibilityEnabled = true;
                    }
                }

            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return accessibilityEnabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Run first; the result is kept in accessibilityEnabled for the branch below.
        checkAccessibilityEnabled();

        try {
            Intent shortcutIntent = new Intent(getApplicationContext(), App_short.class);
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(),R.mipmap.ic_launcher_app));
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.te156));
            // The shortcut's target intent, icon and name go back as the activity result for a
            // launcher that started this activity to create a shortcut.
            setResult(RESULT_OK, intent);


            prefs = getSharedPreferences("app", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            // An absent key defaults to true, so the first tap runs disableDetection and stores
            // false, and the next tap turns the mode on.
            boolean appbet_flag = prefs.getBoolean("app_betsu",true);
            if(appbet_flag != true){
                if(prefs.getBoolean("detect_by_accessibility", true) == true) { // ユーザー補助
                    if (accessibilityEnabled) {
                        enableDetection();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.te200000), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }else { // UsageStatsManager
                    if (hasUsagePermission()) {
                        enableDetection();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.te200000), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }else{
                disableDetection();
            }

            try {

                Intent intent2 = new Intent(getApplicationContext(), WidgetService2.class);
                startService(intent2);
            }catch (Exception e){
                e.getStackTrace();
            }

            // Reached only if no step above threw.
            finish();
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    public void onDestroy(){
        super.onDestroy();

    }
}
