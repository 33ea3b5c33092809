/*
 * Screen that switches the "app_betsu" preference on and off, picks how detection works
 * ("detect_by_accessibility"), and opens the app list, with every value kept in the shared "app"
 * preferences file. onCreateView binds the views and stores the preferences, the power switch, the
 * mode label and the activity in static fields, so the nested dialog fragments and the static
 * hasUsageStatsPermission can only run after a view has been created. A tap on the power row
 * either turns "app_betsu" off or, when the chosen mode lacks its system permission, shows a guide
 * that restarts PermissionAutobackService with an "accessibility" or "usage" extra and opens the
 * matching system settings screen. DetectModeDialog saves the mode and raises
 * "detect_kirikaemati1" or "detect_kirikaemati2" before leaving for settings. Its onResume clears
 * that flag and keeps or reverts the choice, and the fragment's onResume skips its own permission
 * check while either flag is set.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ui.ScrollHelper;
import jp.gartenia.android.touchblock.AppListActivity;
import jp.gartenia.android.touchblock.DetectService;
import jp.gartenia.android.touchblock.PermissionAutobackService;
import jp.gartenia.android.touchblock.R;
import jp.gartenia.android.touchblock.WidgetService2;

public class AppSettingsFragment extends Fragment {


    /**
     * Static so the nested dialogs can uncheck it; it holds whichever switch the latest
     * onCreateView bound.
     */
    public static Switch powerSwitch;
    /**
     * Each dialog fragment below also stores the Dialog it builds in one of these three fields,
     * besides returning it; within this class only the builder that wrote a field reads it back.
     */
    public static Dialog usageDialog;
    public static Dialog accessibilityDialog;
    public static Dialog detectModeDialog;
    /**
     * Mode label that DetectModeDialog rewrites on OK and on cancel; that only works once
     * onCreateView has set it.
     */
    public static TextView detectText;
    /**
     * Activity captured in onCreateView. hasUsageStatsPermission and the fragment's
     * isAccessibilityServiceEnabled read it, and DetectModeDialog builds its alerts on it.
     */
    public static Context context;
    public ScrollView scrollView;
    public LinearLayout powerLayout;
    public LinearLayout appListLayout;
    public LinearLayout detectModeLayout;
    public TextView selectedAppText;
    public TextView powerText;

    public ImageView expandIcon;
    public TextView descriptionText;
    /**
     * Starts false, so the first tap on expandIcon shows the description and swaps in the up
     * arrow.
     */
    public boolean expanded = false;

    /**
     * Opened in onCreateView; the dialogs open the same "app" file into their own fields, so all
     * of them share one set of keys.
     */
    public static SharedPreferences prefs;
    /**
     * Returns the file opened by the latest onCreateView, or null before any view has been
     * created.
     */
    public static SharedPreferences getPrefs() {
        return prefs;
    }
    /**
     * Filled by the fragment's isAccessibilityServiceEnabled. The power row calls that method and
     * then reads this field, so the call has to come first.
     */
    public boolean accsessibility = false;

    /**
     * Guide shown when the power row is tapped in accessibility mode while this app's
     * accessibility service is off. Its settings button, and a cancel, record "app_betsu" as true
     * but leave the switch unchecked. They also restart PermissionAutobackService with the
     * "accessibility" extra and open the system accessibility screen. Its cancel button only
     * dismisses, which leaves the preference and the services unchanged.
     */
    @SuppressLint("ValidFragment")
    public static class AccessibilityGuideDialog extends DialogFragment
    {
        public TextView cancelButton;
        public TextView settingsButton;
        /**
         * Set in onCreateDialog; onCancel reads it, so the dialog must have been built first.
         */
        public SharedPreferences prefs;
        /**
         * Reads the given dialog's prefs; the listeners pass AccessibilityGuideDialog.this,
         * because inside them this refers to the listener.
         */
        public static SharedPreferences getPrefs(AccessibilityGuideDialog fragment) {
            return fragment.prefs;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // MODE_MULTI_PROCESS makes getSharedPreferences recheck the file on disk, so writes
            // from another process are picked up.
            prefs = getActivity().getSharedPreferences("app", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            accessibilityDialog = new Dialog(getActivity());
            // requestFeature has to run before setContentView; the platform throws if a window
            // feature is requested after content is set.
            accessibilityDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            accessibilityDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            accessibilityDialog.setContentView(R.layout.dialog_user_hojyo_setsumei);
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            accessibilityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // cancelButton only closes the guide; nothing in its handler writes a preference or
            // touches a service.
            cancelButton = accessibilityDialog.findViewById(R.id.dialog_button1);
            settingsButton = accessibilityDialog.findViewById(R.id.dialog_button2);


            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // "app_betsu" is saved as true while the visible switch goes off. On return,
                    // the fragment's onResume keeps the value only if the service now shows as
                    // enabled, and then redraws the switch from it.
                    SharedPreferences.Editor editor = getPrefs(AccessibilityGuideDialog.this).edit();
                    editor.putBoolean("app_betsu", true);
                    editor.apply();
                    powerSwitch.setChecked(false);

                    // Any running PermissionAutobackService is stopped before the start below.
                    // Each step has its own try, so a failure in one does not skip the settings
                    // screen.
                    try {
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        Intent pai = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
                        pai.putExtra("accessibility", true);
                        pai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(pai);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // NEW_TASK launches the system screen from a fragment context; the
                        // fragment's onResume runs when the user comes back.
                        startActivity(settingsIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }

                    // Runs after all three steps, whether or not any of them threw.
                    dismiss();
                }
            });

            return accessibilityDialog;
        }
        /**
         * Reads the prefs field set in onCreateDialog, so it depends on the dialog having been
         * created.
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            super.onCancel(dialog);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_betsu", true);
            editor.apply();
            // Back or an outside touch leads here. dismiss() does not call onCancel, so this
            // repeats the settings button's steps.
            powerSwitch.setChecked(false);

            try {
                getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                Intent pai = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
                pai.putExtra("accessibility", true);
                pai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startService(pai);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }


    /**
     * Picker for accessibility or usage-stats detection. Picking a mode whose permission is
     * already in place saves it at once and then stops or starts DetectService. Picking one
     * without it shows an alert; dismissing the alert saves the mode, raises a pending flag and
     * sends the user to settings, and onResume checks the flag on return.
     */
    @SuppressLint("ValidFragment")
    public static class DetectModeDialog extends DialogFragment {
        public LinearLayout accessibilityOption;
        public LinearLayout usageOption;
        public RadioButton accessibilityRadio;
        public RadioButton usageRadio;
        public LinearLayout okLayout;
        /**
         * Opened in onCreateDialog and read again by onResume and onCancel.
         */
        public SharedPreferences prefs;
        public static SharedPreferences getPrefs(DetectModeDialog fragment) {
            return fragment.prefs;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            prefs = getActivity().getSharedPreferences("app", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            detectModeDialog = new Dialog(getActivity());
            detectModeDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            detectModeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            detectModeDialog.setContentView(R.layout.dialog_detect_select);
            detectModeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            accessibilityOption = detectModeDialog.findViewById(R.id.select1);
            usageOption = detectModeDialog.findViewById(R.id.select2);
            accessibilityRadio = detectModeDialog.findViewById(R.id.select1_img);
            usageRadio = detectModeDialog.findViewById(R.id.select2_img);
            okLayout = detectModeDialog.findViewById(R.id.select4);
            // An absent mode key counts as accessibility here. The two ifs are mutually exclusive,
            // so exactly one radio ends up checked.
            if (prefs.getBoolean("detect_by_accessibility", true))
            {
                accessibilityRadio.setChecked(true);
                usageRadio.setChecked(false);
            }

            if (prefs.getBoolean("detect_by_accessibility", true) == false)
            {
                accessibilityRadio.setChecked(false);
                usageRadio.setChecked(true);
            }

            accessibilityOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Uses the dialog's own accessibility check, which reads the activity rather
                    // than the static context.
                    if (!isAccessibilityServiceEnabled())
                    {
                        // Below API 17 a tap with the service off does nothing: no alert and no
                        // save.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        {
                            // The positive button has no listener and just closes the alert. The
                            // work sits in the dismiss listener, which also runs when the alert is
                            // closed by back or an outside touch.
                            new AlertDialog.Builder(context)
                                    .setTitle(getString(R.string.te30000))
                                    .setMessage(getString(R.string.te24) + "\n\n" + getString(R.string.te25))
                                    .setPositiveButton(getString(R.string.te901), null)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            try
                                            {
                                                SharedPreferences.Editor editor = getPrefs(DetectModeDialog.this).edit();
                                                // The mode is saved before the user has enabled the
                                                // service. "detect_kirikaemati1" marks the choice as
                                                // pending, so onResume can check it on return and
                                                // fall back if the service is still off.
                                                editor.putBoolean("detect_by_accessibility", true);
                                                editor.putBoolean("detect_kirikaemati1", true);
                                                editor.apply();
                                                accessibilityRadio.setChecked(true);
                                                usageRadio.setChecked(false);

                                                try {
                                                    getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }
                                                try {
                                                    Intent pai = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
                                                    pai.putExtra("accessibility", true);
                                                    pai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    getActivity().startService(pai);
                                                } catch (Exception e) {
                                                    e.getStackTrace();
                                                }

                                                Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                // This launch is covered only by the outer try; if
                                                // it throws, the radios and preferences above have
                                                // already changed.
                                                startActivity(settingsIntent);
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }

                                        }
                                    }).create().show();
                        }

                    } else
                        {
                            // The service is already on, so the mode is saved directly and
                            // DetectService, which the usage branch starts, is stopped.
                            SharedPreferences.Editor editor = getPrefs(DetectModeDialog.this).edit();
                            editor.putBoolean("detect_by_accessibility", true);
                            editor.apply();
                            accessibilityRadio.setChecked(true);
                            usageRadio.setChecked(false);
                            try {
                                getActivity().stopService(new Intent(getActivity().getApplicationContext(), DetectService.class));
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                    }

                }
            });

            usageOption.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                @Override
                public void onClick(View view) {
                    // hasUsageStatsPermission reads the static context, so the fragment's
                    // onCreateView must already have run.
                    if (!hasUsageStatsPermission())
                    {
                        new AlertDialog.Builder(context)
                                .setTitle(getString(R.string.te30001))
                                .setMessage(getString(R.string.te24) + "\n\n" + getString(R.string.te25))
                                .setPositiveButton(getString(R.string.te901), null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        try
                                        {
                                            SharedPreferences.Editor editor = getPrefs(DetectModeDialog.this).edit();
                                            editor.putBoolean("detect_by_accessibility", false);
                                            // Marks the usage choice as pending; onResume reverts
                                            // to accessibility mode if access is still missing on
                                            // return.
                                            editor.putBoolean("detect_kirikaemati2", true);
                                            editor.apply();
                                            accessibilityRadio.setChecked(false);
                                            usageRadio.setChecked(true);

                                            try {
                                                getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }
                                            try {
                                                Intent pai = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
                                                // The "usage" extra goes with a jump to the usage
                                                // access screen, as the "accessibility" extra goes
                                                // with the accessibility screen.
                                                pai.putExtra("usage", true);
                                                pai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                getActivity().startService(pai);
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }

                                            Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(settingsIntent);
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }

                                    }
                                }).create().show();

                    } else
                    {
                        // With access granted, the mode is saved and DetectService starts, but
                        // only while "app_betsu" is on; an absent "app_betsu" counts as on.
                        SharedPreferences.Editor editor = getPrefs(DetectModeDialog.this).edit();
                        editor.putBoolean("detect_by_accessibility", false);
                        editor.apply();
                        accessibilityRadio.setChecked(false);
                        usageRadio.setChecked(true);
                        try
                        {
                            if (getPrefs(DetectModeDialog.this).getBoolean("app_betsu", true)) {
                                getActivity().startService(new Intent(getActivity().getApplicationContext(), DetectService.class));
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            });

            okLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // An absent mode key counts as usage here, so with no saved mode the label
                        // shows te30001.
                        if (getPrefs(DetectModeDialog.this).getBoolean("detect_by_accessibility", false))
                        {
                            detectText.setText(getString(R.string.te30000));
                        } else
                        {
                            detectText.setText(getString(R.string.te30001));
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.getStackTrace();
                    }
                    // OK only refreshes the label and closes the dialog; the mode was already
                    // saved when an option was tapped.
                    dismiss();
                }
            });

            return detectModeDialog;
        }
        /**
         * Also runs when the dialog first appears, when both flags are normally false. On return
         * from settings it clears the pending flag before checking, so each trip is handled once.
         */
        @Override
        public void onResume()
        {
            super.onResume();

            if (prefs.getBoolean("detect_kirikaemati1", false))
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("detect_kirikaemati1", false);
                editor.apply();
                // If the service is still off, the choice falls back to usage mode, even when
                // usage access is missing too. If the service is on, DetectService is stopped, as
                // in a direct accessibility pick.
                if (!isAccessibilityServiceEnabled()) {
                    SharedPreferences.Editor modeEditor = prefs.edit();
                    modeEditor.putBoolean("detect_by_accessibility", false);
                    modeEditor.apply();
                    accessibilityRadio.setChecked(false);
                    usageRadio.setChecked(true);
                } else {
                    getActivity().stopService(new Intent(getActivity().getApplicationContext(), DetectService.class));
                }
            }

            if (prefs.getBoolean("detect_kirikaemati2", false))
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("detect_kirikaemati2", false);
                editor.apply();
                // Still not granted: back to accessibility mode. Granted: DetectService starts as
                // in a direct usage pick, subject to "app_betsu".
                if (!hasUsageStatsPermission()) {
                    SharedPreferences.Editor modeEditor = prefs.edit();
                    modeEditor.putBoolean("detect_by_accessibility", true);
                    modeEditor.apply();
                    accessibilityRadio.setChecked(true);
                    usageRadio.setChecked(false);
                } else {
                    if (prefs.getBoolean("app_betsu", true)) {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), DetectService.class));
                    }
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            super.onCancel(dialog);
            // The catch covers the label not having been set, so cancelling still closes the
            // dialog.
            try
            {

                // On back or an outside touch, the fragment's label is refreshed from the saved
                // mode, just as the OK option does.
                if (prefs.getBoolean("detect_by_accessibility", false))
                {
                    detectText.setText(getString(R.string.te30000));
                } else
                {
                    detectText.setText(getString(R.string.te30001));
                }
            }
            catch (Exception ex)
            {
                ex.getStackTrace();
            }
        }

        /**
         * Holds the last result of the method below; each call resets it to false first.
         */
        public boolean accessibilityEnabled = false;
        /**
         * True only when the global accessibility setting reads 1 and some colon-separated entry
         * of the enabled-services list contains this package's name. For the list "p/.A:q/.B" the
         * splitter yields "p/.A" and then "q/.B". The loop keeps scanning after a match, and an
         * exception before a match leaves false.
         */
        public boolean isAccessibilityServiceEnabled() {
            try
            {
                accessibilityEnabled = false;
                ContentResolver contentResolver = getActivity().getContentResolver();
                int accessibilitySetting = Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
                if (accessibilitySetting == 1) {
                    String enabledServices = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                    // A null setting becomes an empty string, so the loop runs zero times and the
                    // result stays false.
                    splitter.setString(enabledServices == null ? "" : enabledServices);
                    while (splitter.hasNext()) {
                        String serviceName = splitter.next();
                        if (serviceName.contains(getActivity().getPackageName())) {
                            accessibilityEnabled = true;
                        }
                    }
                }

            } catch (Exception e) {
                e.getStackTrace();
            }
            return accessibilityEnabled;
        }
    }


    /**
     * Asks AppOpsManager about the usage-stats op for this uid and package. Only MODE_ALLOWED
     * counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false. checkOpNoThrow
     * reports a mode instead of throwing. The method is static but reads the static context, which
     * stays null until a fragment view has been created.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }
    /**
     * Guide shown after the power row has already saved "app_betsu" as on in usage mode. Its
     * button, and a cancel, restart PermissionAutobackService with the "usage" extra and open the
     * usage access screen; the guide writes no preferences itself.
     */
    @SuppressLint("ValidFragment")
    public static class UsageGuideDialog extends DialogFragment
    {

        public TextView usageSettingsButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            usageDialog = new Dialog(getActivity());
            usageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            usageDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            usageDialog.setContentView(R.layout.dialog_usage_setsumei);
            usageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Only this button is wired; back and outside touches reach onCancel, which repeats
            // its steps.
            usageSettingsButton = usageDialog.findViewById(R.id.dialog_button2);

            usageSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        try {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            Intent pai = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
                            pai.putExtra("usage", true);
                            pai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startService(pai);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(settingsIntent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    // dismiss() does not call onCancel, so the button's steps run only once.
                    dismiss();
                }
            });
            return usageDialog;
        }
        @Override
        public void onCancel(DialogInterface dialog)
        {
            // Same steps as the button but without dismiss, since cancelling already closes the
            // dialog.
            super.onCancel(dialog);
            try {
                getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                Intent pai = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
                pai.putExtra("usage", true);
                pai.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startService(pai);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

    }


    /**
     * Takes no arguments; all state comes from the preferences and from the views bound in
     * onCreateView.
     */
    public static AppSettingsFragment newInstance() {
        return new AppSettingsFragment();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    /**
     * Runs on first display and on every return, for example from a settings screen or
     * AppListActivity. It refreshes the labels, sets two screen flags and may turn "app_betsu" off
     * before redrawing the switch.
     */
    @Override
    public void onResume()
    {
        super.onResume();


        try
        {
            // Stopping PermissionAutobackService whenever this screen resumes ends any instance a
            // guide started before leaving for settings.
            getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
        } catch (Exception ex)
        {
            ex.getStackTrace();
        }

        try
        {
            // An int joined to a string: with "selected_app" at 3 the label is "3" followed by the
            // te0012 text, and an absent key shows 0.
            selectedAppText.setText(prefs.getInt("selected_app", 0) + getString(R.string.te0012));
            if (prefs.getBoolean("detect_by_accessibility", false))
            {
                detectText.setText(getString(R.string.te30000));
            } else
            {
                detectText.setText(getString(R.string.te30001));
            }
        }
        catch (Exception ex)
        {
            ex.getStackTrace();
        }

        try
        {
            SharedPreferences.Editor editor = prefs.edit();
            // The main-activity flag is cleared and the app-activity flag set while this screen is
            // in front.
            editor.putBoolean("main_activity_hyoujityuu", false);
            editor.putBoolean("app_activity_hyoujityuu", true);
            editor.apply();
        } catch (Exception ex) {
            ex.getStackTrace();
        }

        // Skipped while a mode change is pending, because DetectModeDialog.onResume clears that
        // flag and settles the mode itself. Otherwise, a missing permission for the saved mode
        // turns "app_betsu" off. For example, in usage mode with usage access revoked, the switch
        // is redrawn as off below.
        if (prefs.getBoolean("detect_kirikaemati1", false) == false)
        {
            if (prefs.getBoolean("detect_kirikaemati2", false) == false)
            {
                if (prefs.getBoolean("detect_by_accessibility",true))
                {
                    if (!isAccessibilityServiceEnabled()) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("app_betsu", false);
                        editor.apply();
                    }
                } else
                {
                    if (!hasUsageStatsPermission()) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("app_betsu", false);
                        editor.apply();
                    }
                }
            }
        }
        // The two ifs cover true and false, so exactly one of them redraws the switch from the
        // value the checks above may have changed.
        if (prefs.getBoolean("app_betsu", false)) {
            powerSwitch.setChecked(true);
            // te0013 with the first colour goes with the checked switch, and te0014 with the
            // second colour goes with the unchecked one; setupListeners and the power row use the
            // same pairs.
            powerText.setText(getString(R.string.te0013));
            powerText.setTextColor(Color.parseColor("#fee902"));
        }
        if (prefs.getBoolean("app_betsu", false) == false) {
            powerSwitch.setChecked(false);
            powerText.setText(getString(R.string.te0014));
            powerText.setTextColor(Color.parseColor("#c1def5"));
        }

    }

    /**
     * Has to finish before any dialog or hasUsageStatsPermission runs, since it fills the static
     * prefs, powerSwitch, detectText and context fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_second, container, false);
        prefs = getContext().getSharedPreferences("app", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        scrollView = view.findViewById(R.id.scrollview);
        ScrollHelper.setUp(scrollView);
        powerLayout = view.findViewById(R.id.layout0);
        powerSwitch = view.findViewById(R.id.onoff1);
        appListLayout = view.findViewById(R.id.layout1);
        detectModeLayout = view.findViewById(R.id.layout2);
        expandIcon = view.findViewById(R.id.expand); // 展開/折りたたみボタン用のImageViewを取得
        descriptionText = view.findViewById(R.id.setsumei); // 説明文用のTextViewを取得
        selectedAppText = view.findViewById(R.id.selected_app_text);
        powerText = view.findViewById(R.id.power_text);
        detectText = view.findViewById(R.id.detect_text);
        // context is set before setupListeners, whose listeners call code that reads it.
        context = getActivity();
        setupListeners();
        return view;
    }


    /**
     * Draws the switch and labels once from the preferences, then wires the four rows. It
     * dereferences the bound views, so it must follow the findViewById calls in onCreateView. The
     * mode label counts an absent key as usage here.
     */
    public void setupListeners()
    {
        if (prefs.getBoolean("app_betsu", false))
        {
            powerSwitch.setChecked(true);
            powerText.setText(getString(R.string.te0013));
            powerText.setTextColor(Color.parseColor("#fee902"));
        } else
            {
            powerSwitch.setChecked(false);
            powerText.setText(getString(R.string.te0014));
            powerText.setTextColor(Color.parseColor("#c1def5"));
        }
        selectedAppText.setText(prefs.getInt("selected_app", 0) + getString(R.string.te0012));
        if (prefs.getBoolean("detect_by_accessibility", false))
        {
            detectText.setText(getString(R.string.te30000));
        } else
            {
            detectText.setText(getString(R.string.te30001));
        }

        expandIcon.setOnClickListener(new View.OnClickListener() { //説明文
            @Override
            public void onClick(View v) {
                try
                {
                    if (expanded)
                    {
                        expanded = false;
                        expandIcon.setImageResource(R.drawable.down2_v); // 下向き矢印
                        descriptionText.setVisibility(View.GONE);
                    } else
                    {
                        expanded = true;
                        expandIcon.setImageResource(R.drawable.up2_v); // 上向き矢印
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e)
                {
                    e.getStackTrace();
                }
            }
        });

        powerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // An absent "app_betsu" counts as on here, so with no saved value a tap takes
                    // the turn-off branch.
                    if (!getPrefs().getBoolean("app_betsu", true))
                    {

                        if (getPrefs().getBoolean("detect_by_accessibility", true))
                        {
                            // The return value is ignored; the call fills accsessibility, which
                            // the next line reads.
                            isAccessibilityServiceEnabled();
                            if (!accsessibility)
                            {
                                // In accessibility mode the switch is not turned on here. The
                                // guide records "app_betsu" as true, and onResume keeps it only if
                                // the service has been enabled by then.
                                new AccessibilityGuideDialog().show(getActivity().getSupportFragmentManager(), "dialog");
                            } else
                            {
                                SharedPreferences.Editor editor = getPrefs().edit();
                                editor.putBoolean("app_betsu", true);
                                editor.apply();
                                powerSwitch.setChecked(true);
                                powerText.setText(getString(R.string.te0013));
                                powerText.setTextColor(Color.parseColor("#fee902"));
                            }
                        } else
                        {
                            if (!hasUsageStatsPermission()) {
                                // In usage mode the switch goes on before access exists. The guide
                                // then sends the user to grant it, and onResume clears "app_betsu"
                                // again if access is still missing. Below API 17 this tap does
                                // nothing.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                {
                                    SharedPreferences.Editor editor = getPrefs().edit();
                                    editor.putBoolean("app_betsu", true);
                                    editor.apply();
                                    powerSwitch.setChecked(true);
                                    powerText.setText(getString(R.string.te0013));
                                    powerText.setTextColor(Color.parseColor("#fee902"));
                                    try
                                    {
                                        new UsageGuideDialog().show(getActivity().getSupportFragmentManager(), "dialog");
                                    } catch (Exception ex) {
                                        ex.getStackTrace();
                                    }

                                }
                            } else {
                                SharedPreferences.Editor editor = getPrefs().edit();
                                editor.putBoolean("app_betsu", true);
                                editor.apply();
                                powerSwitch.setChecked(true);
                                powerText.setText(getString(R.string.te0013));
                                powerText.setTextColor(Color.parseColor("#fee902"));
                                // Access is present, so DetectService starts right away; the
                                // accessibility branch above starts no service.
                                getActivity().startService(new Intent(getActivity().getApplicationContext(), DetectService.class));
                            }
                        }
                    } else {
                        // Turning off stops DetectService only in usage mode; an absent mode key
                        // counts as accessibility, so nothing is stopped then.
                        SharedPreferences.Editor editor = getPrefs().edit();
                        editor.putBoolean("app_betsu", false);
                        editor.apply();
                        powerSwitch.setChecked(false);
                        powerText.setText(getString(R.string.te0014));
                        powerText.setTextColor(Color.parseColor("#c1def5"));
                        try {
                            if (!getPrefs().getBoolean("detect_by_accessibility", true)) {
                                getActivity().stopService(new Intent(getActivity().getApplicationContext(), DetectService.class));
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                } catch (Exception ex)
                {
                    ex.getStackTrace();
                }

                try
                {
                    // Started after every tap, whichever branch ran and even if that branch threw.
                    getActivity().startService(new Intent(getActivity().getApplicationContext(), WidgetService2.class));
                } catch (Exception ex)
                {
                    ex.getStackTrace();
                }
            }
        });

        appListLayout.setOnClickListener(new View.OnClickListener() { //アプリ選択画面を開く
            @Override
            public void onClick(View v) {
                try
                {
                    Intent intent = new Intent(getActivity().getApplicationContext(), AppListActivity.class);
                    // NO_ANIMATION opens the list without a transition; the count label is
                    // refreshed by onResume when the user returns.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });


        detectModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // All three dialogs in this class are shown under the same tag, "dialog".
                    new DetectModeDialog().show(getActivity().getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Same test as DetectModeDialog's version, but it goes through the static context and stores
     * its result in accsessibility. For example, with the global setting at 0 the services list is
     * never read and the result is false.
     */
    public boolean isAccessibilityServiceEnabled() {
        accsessibility = false;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            int accessibilitySetting = Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            if (accessibilitySetting == 1) {
                String enabledServices = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(enabledServices == null ? "" : enabledServices);
                while (splitter.hasNext()) {
                    String serviceName = splitter.next();
                    if (serviceName.contains(context.getPackageName())) {
                        accsessibility = true;
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return accsessibility;
    }
}
