/*
 * Reacts to foreground-activity changes reported by the accessibility system. When per-app mode is
 * on, it starts or stops the touch-blocking overlay services depending on whether the newly shown
 * package is stored as true in the shared "app" preferences. onServiceConnected limits delivery to
 * window-state events. onAccessibilityEvent resolves each event to an activity through
 * findActivityInfo, drops the home launcher and repeats of the same package, and then takes the
 * start path or the stop path. The "dousatyuu" and "app_betsu_jikkoutyuu" flags in those
 * preferences record whether the services are running and whether this per-app path started them.
 */
package jp.gartenia.android.touchblock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

public class Access extends AccessibilityService {
    public SharedPreferences prefs = null;
    /**
     * Starts as a placeholder that no real package name matches, so the first activity event
     * always counts as a package change.
     */
    public String previousPackage = "test";
    public String currentPackage = "test";
    public boolean active = true;
    /**
     * Keeps the last resolved launcher package between events; if a later lookup fails, it keeps
     * its previous value.
     */
    public String homePackage = "test";
    /**
     * Decided again for each activity event before it is read; true means the event's package is
     * handled as an ordinary app.
     */
    public boolean notHomeApp = false;

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window-state changes are requested, which is the one case onAccessibilityEvent
        // handles; any other event type falls through the switch untouched.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Also reports windows of views the system marks as not important; the flag is set
            // only from KitKat on, so older releases keep the default flags.
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }

        this.setServiceInfo(info);
    }

    /**
     * Returns null instead of throwing when the package manager knows no activity for the
     * component, for example when the event's class is not a declared activity, so the caller
     * ignores that event.
     */
    public final ActivityInfo findActivityInfo(ComponentName componentName) {
        ActivityInfo foundActivityInfo = null;
        try {
            foundActivityInfo = getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return foundActivityInfo;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Preferences are fetched again on every event, so each event reads the current values of
        // the flags below.
        prefs = getSharedPreferences("app", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        try {
            // Detection by accessibility counts as on unless the key is stored false; when it is
            // off, DetectService is the one started from App_short, and this service does nothing.
            if (!prefs.getBoolean("detect_by_accessibility", true))
                return;

            // Per-app blocking is off unless "app_betsu" is stored true.
            if(!prefs.getBoolean("app_betsu",false))
                return;

            switch (event.getEventType()) {
                case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                    // A null package or class name throws here, and the outer catch then drops the
                    // event.
                    ComponentName componentName = new ComponentName(
                            event.getPackageName().toString(),
                            event.getClassName().toString()
                    );

                    ActivityInfo activityInfo = findActivityInfo(componentName);
                    boolean isActivity = activityInfo != null;
                    if (isActivity) {

                        // From Android P on, the launcher is checked for only when an event
                        // arrives within 400 ms of the last recorded one. "zenkai_time" is stamped
                        // on each P+ activity event, whichever branch runs.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            long chk_time = prefs.getLong("zenkai_time", 0);

                            // Example: with a last stamp of 10,000 ms, an event at 10,300 ms gives
                            // 10,400 >= 10,300, so the home check runs; an event at 10,500 ms
                            // skips it, and the package is treated as an ordinary app.
                            if(chk_time + 400 >= System.currentTimeMillis()){
                                try {
                                    PackageManager localPackageManager = getPackageManager();
                                    Intent localIntent = new Intent("android.intent.action.MAIN");
                                    localIntent.addCategory("android.intent.category.HOME");
                                    // Resolves the default handler for the HOME intent; if nothing
                                    // resolves, the null dereference is caught and homePackage
                                    // keeps its earlier value.
                                    homePackage = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;

                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                // Guards the equals call below against a null package name from
                                // the resolved activity.
                                if (homePackage == null) {
                                    homePackage = "homeapp";
                                }
                                String curname = activityInfo.packageName;

                                // Only the home package itself counts as the home app; "com.a"
                                // is not taken for "com.a.launcher".
                                if(homePackage.equals(curname)){
                                    notHomeApp = false;
                                }else{
                                    notHomeApp = true;
                                }

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("zenkai_time", System.currentTimeMillis());
                                editor.apply();

                            }else{
                                notHomeApp = true;

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("zenkai_time", System.currentTimeMillis());
                                editor.apply();
                            }


                        }else{
                            // Before Android P there is no launcher check, so every activity event
                            // is treated as an ordinary app.
                            notHomeApp = true;
                        }


                        if(notHomeApp){
                            currentPackage = activityInfo.packageName;
                            active = true;
                        }else{
                            // A launcher event returns before previousPackage is updated. Going
                            // from an app to home and back to the same app is therefore seen as no
                            // change, and the services are left as they were.
                            return;
                        }

                        // Several activities of one package produce repeated events; only a switch
                        // to a different package goes on to start or stop anything.
                        if(previousPackage.equals(currentPackage))
                            return;

                        previousPackage = currentPackage;
                        // A package with no key of its own takes the same stop sequence as one
                        // stored false, in the else branch below.
                        if(prefs.contains(previousPackage)) {
                            if (prefs.getBoolean(currentPackage, false)) {
                                // Services are started only if "dousatyuu" says they are not
                                // already running. Both flags are set in either case, marking that
                                // this per-app path holds the running state.
                                if (prefs.getBoolean("dousatyuu",false) != true) {
                                    startService(new Intent(getApplicationContext(), FilterLeftService.class));
                                    startService(new Intent(getApplicationContext(), FilterRightService.class));

                                    // Notification patterns 1 and 2 start the notification
                                    // service, and other values leave it alone; 1 is the default
                                    // when the key is unset.
                                    int pattern = prefs.getInt("notifi_pattern",1);
                                    if(pattern == 1 || pattern == 2) {
                                        startService(new Intent(getApplicationContext(), NotifiService.class));
                                    }
                                    try{

                                        // The widget and layer services are started in separate
                                        // try blocks, so a failure in one does not skip the other
                                        // or the flag update after them.
                                        Intent intent = new Intent(getApplicationContext(), WidgetService.class);
                                        startService(intent);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }

                                    try{

                                        Intent intent = new Intent(getApplicationContext(), LayerService.class);
                                        startService(intent);
                                    }catch (Exception e){
                                        e.getStackTrace();
                                    }
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("app_betsu_jikkoutyuu",true);
                                editor.putBoolean("dousatyuu",true);
                                editor.apply();
                            } else {
                                // Stops nothing unless this per-app path recorded that it started
                                // the services; otherwise the running state and flags are left as
                                // they are.
                                if (prefs.getBoolean("app_betsu_jikkoutyuu",false) != true) {
                                    return;
                                }
                                if(prefs.getBoolean("dousatyuu",false)) {

                                    // Both overlay filters are stopped. The notification service
                                    // is stopped for pattern 2 but started for pattern 1, and the
                                    // widget and layer services are started, not stopped.
                                    stopService(new Intent(getApplicationContext(), FilterLeftService.class));
                                    stopService(new Intent(getApplicationContext(), FilterRightService.class));


                                    boolean n_p = prefs.getInt("notifi_pattern",1) == 2 ? true : false;
                                    if (n_p) {
                                        stopService(new Intent(getApplicationContext(), NotifiService.class));
                                    }else{
                                        n_p = prefs.getInt("notifi_pattern",1) == 1 ? true : false;
                                        if (n_p) {
                                            startService(new Intent(getApplicationContext(), NotifiService.class));
                                        }
                                    }

                                    try {
                                        Intent intent = new Intent(getApplicationContext(), WidgetService.class);
                                        startService(intent);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    try {
                                        Intent intent = new Intent(getApplicationContext(), LayerService.class);
                                        startService(intent);

                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                }
                                // Both flags are cleared even when "dousatyuu" was already false,
                                // so the stored state always ends as stopped on this path.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("app_betsu_jikkoutyuu",false);
                                editor.putBoolean("dousatyuu",false);
                                editor.apply();
                            }
                        }else{
                            // Same stop sequence as the stored-false case above, taken for
                            // packages without their own key.
                            if (prefs.getBoolean("app_betsu_jikkoutyuu",false) != true) {
                                return;
                            }
                            if(prefs.getBoolean("dousatyuu",false)) {

                                stopService(new Intent(getApplicationContext(), FilterLeftService.class));
                                stopService(new Intent(getApplicationContext(), FilterRightService.class));

                                boolean n_p = prefs.getInt("notifi_pattern",1) == 2 ? true : false;
                                if (n_p) {
                                    stopService(new Intent(getApplicationContext(), NotifiService.class));
                                }else{
                                    n_p = prefs.getInt("notifi_pattern",1) == 1 ? true : false;
                                    if (n_p) {
                                        startService(new Intent(getApplicationContext(), NotifiService.class));
                                    }
                                }
                                try {
                                    Intent intent = new Intent(getApplicationContext(), WidgetService.class);
                                    startService(intent);
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                                try {
                                    Intent intent = new Intent(getApplicationContext(), LayerService.class);
                                    startService(intent);

                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("app_betsu_jikkoutyuu",false);
                            editor.putBoolean("dousatyuu",false);
                            editor.apply();
                        }

                    }

                }
                break;
            }
        } catch (Exception e) {
            // Any failure while handling one event is swallowed, including a null package or class
            // name, so the service goes on receiving later events.
            e.getStackTrace();
        }
    }
}
