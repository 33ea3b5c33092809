/*
 * Shows a settings screen for a notification pattern (1 to 3), a priority (1 to 5) and an on/off
 * toast flag, all kept in the SharedPreferences file "app". onCreateView loads that file into the
 * static preferences field, binds the views and calls refreshSettings, which copies the stored
 * values into the labels and wires the row clicks. Two of those rows open the nested dialogs. The
 * dialogs read and write the same static preferences, set the outer static labels, and stop or
 * restart NotifiService depending on the chosen value and on whether FilterLeftService is running.
 * The fragment's view must therefore exist before either dialog is built.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ui.ScrollHelper;
import jp.gartenia.android.touchblock.NotifiService;
import jp.gartenia.android.touchblock.R;

public class SettingsFragment extends Fragment {

    /**
     * Handed to ScrollHelper.setUp right after lookup; nothing else in this class touches it.
     */
    public ScrollView scrollView;

    /**
     * Row that opens NotifiPatternDialog; its listener is installed by refreshSettings, not here.
     */
    public LinearLayout notifiPatternLayout;
    /**
     * Shows the toast state text; refreshSettings and the toast row listener always set its text
     * and its color together, one pair per state.
     */
    public TextView messageText;
    /**
     * Static so the static nested dialogs can update the label. It refers to the view from the
     * most recent onCreateView call.
     */
    public static TextView notificationText;

    /**
     * Row that opens PriorityDialog; like the other rows it only becomes clickable once
     * refreshSettings has run.
     */
    public LinearLayout priorityLayout;
    /**
     * Static for the same reason as notificationText: PriorityDialog writes the chosen priority's
     * text into it after a pick.
     */
    public static TextView priorityText;

    /**
     * The whole row takes the click that flips the toast flag, not only the switch inside it.
     */
    public LinearLayout toastLayout;
    /**
     * Set only from code; the stored flag, not this switch's own checked state, decides what the
     * next toggle does.
     */
    public Switch toastSwitch;

    /**
     * Each holds the Dialog from the most recent onCreateDialog of its nested class; building a
     * new dialog replaces the previous reference.
     */
    public static Dialog notifiPatternDialog;
    public static Dialog priorityDialog;

    /**
     * Shared with the nested dialogs through getPreferences(). It is assigned in onCreateView, so code that
     * reads it earlier gets whatever value it held before.
     */
    public static SharedPreferences preferences;

    /**
     * Returns a fragment with no argument bundle; all of its state comes from the shared
     * preferences loaded in onCreateView.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Every dialog and listener below reads settings through this accessor rather than through a
     * reference of its own.
     */
    public static SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = layoutInflater.inflate(R.layout.fragment_third, viewGroup, false);

        // Must be assigned before refreshSettings, which reads it at once; MODE_MULTI_PROCESS asks
        // the platform to reload the file if another process has changed it.
        preferences = getContext().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        ScrollHelper.setUp(scrollView);

        // Every view must be looked up before refreshSettings, which dereferences each of them and
        // would throw on one left unset.
        notifiPatternLayout = (LinearLayout) rootView.findViewById(R.id.layout0);
        notificationText = (TextView) rootView.findViewById(R.id.notification_text);
        priorityLayout = (LinearLayout) rootView.findViewById(R.id.layout1);
        priorityText = (TextView) rootView.findViewById(R.id.priority_text);
        toastLayout = (LinearLayout) rootView.findViewById(R.id.layout3);
        toastSwitch = (Switch) rootView.findViewById(R.id.onoff3);
        messageText = (TextView) rootView.findViewById(R.id.message_text);

        refreshSettings();

        return rootView;
    }

    @SuppressLint("ValidFragment")
    public static class NotifiPatternDialog extends DialogFragment {

        public LinearLayout select1Layout;
        public LinearLayout select2Layout;
        public LinearLayout select3Layout;
        public RadioButton select1Image;
        public RadioButton select2Image;
        public RadioButton select3Image;
        public LinearLayout okLayout;

        /**
         * Builds a plain Dialog rather than the default one, so the window setup below applies,
         * and keeps it in the outer static notifiPatternDialog. It depends on getPreferences()
         * being non-null, so SettingsFragment.onCreateView must already have run.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            notifiPatternDialog = new Dialog(getActivity());
            // requestFeature has to come before setContentView; the platform rejects a feature
            // request once content has been added.
            notifiPatternDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // FLAG_FULLSCREEN hides the status bar while this dialog window is shown.
            notifiPatternDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            notifiPatternDialog.setContentView(R.layout.dialog_notifi_pattern_select);
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            notifiPatternDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Each select row pairs with one radio button: the rows carry the click listeners, and
            // the buttons only display the choice.
            select1Layout = (LinearLayout) notifiPatternDialog.findViewById(R.id.select1);
            select2Layout = (LinearLayout) notifiPatternDialog.findViewById(R.id.select2);
            select3Layout = (LinearLayout) notifiPatternDialog.findViewById(R.id.select3);
            select1Image = (RadioButton) notifiPatternDialog.findViewById(R.id.select1_img);
            select2Image = (RadioButton) notifiPatternDialog.findViewById(R.id.select2_img);
            select3Image = (RadioButton) notifiPatternDialog.findViewById(R.id.select3_img);
            okLayout = (LinearLayout) notifiPatternDialog.findViewById(R.id.ok_button);

            // Checks the button for the stored pattern, with 1 when nothing is saved; a stored
            // value outside 1 to 3 matches no branch and leaves the buttons as the layout declares
            // them.
            if (getPreferences().getInt("notifi_pattern", 1) == 1) {
                select1Image.setChecked(true);
                select2Image.setChecked(false);
                select3Image.setChecked(false);
            }else if (getPreferences().getInt("notifi_pattern", 1) == 2) {
                select1Image.setChecked(false);
                select2Image.setChecked(true);
                select3Image.setChecked(false);
            }else if (getPreferences().getInt("notifi_pattern", 1) == 3) {
                select1Image.setChecked(false);
                select2Image.setChecked(false);
                select3Image.setChecked(true);
            }

            // Every select handler follows the same order: set the three radio buttons, store the
            // pattern, update the fragment's label, adjust NotifiService, then dismiss.
            select1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        select1Image.setChecked(true);
                        select2Image.setChecked(false);
                        select3Image.setChecked(false);

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putInt("notifi_pattern", 1);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so later reads in this process already see the new
                        // value.
                        editor.apply();

                        // notificationText is the outer static view, so the settings row shows the
                        // new choice without refreshSettings running again.
                        notificationText.setText(getString(R.string.te62));

                        // Stopping before starting makes the service be created anew instead of
                        // only getting another start request while still running; pattern 1 always
                        // ends with it started.
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));

                    }catch (Exception e) {
                        // Any exception in the steps above is caught here, so the dismiss call
                        // below still runs and the dialog closes.
                        e.getStackTrace();
                    }

                    dismiss();
                }
            });

            select2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        select1Image.setChecked(false);
                        select2Image.setChecked(true);
                        select3Image.setChecked(false);

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putInt("notifi_pattern", 2);
                        editor.apply();

                        // te63 is the same label refreshSettings shows for a stored pattern of 2,
                        // so both paths agree.
                        notificationText.setText(getString(R.string.te63));

                        // Pattern 2 always stops NotifiService and starts it again only while
                        // FilterLeftService is running; for example, picking this row with that
                        // service not running leaves NotifiService stopped.
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        if (checkFilterServiceRunning()) {
                            getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        }

                    }catch (Exception e) {
                        e.getStackTrace();
                    }

                    dismiss();
                }
            });

            select3Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        select1Image.setChecked(false);
                        select2Image.setChecked(false);
                        select3Image.setChecked(true);

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putInt("notifi_pattern", 3);
                        editor.apply();

                        notificationText.setText(getString(R.string.te64));

                        // Pattern 3 only stops the service and never starts it again here.
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));

                    }catch (Exception e) {
                        e.getStackTrace();
                    }

                    dismiss();
                }
            });

            // The OK row closes the dialog without changing anything, since each select row has
            // already saved its choice.
            okLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        dismiss();
                    }catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            });

            return notifiPatternDialog;
        }

        // True when the app's FilterLeftService is currently running
        public final boolean checkFilterServiceRunning(){

            // Stays false unless a matching running service is found, which is also the result
            // when the lookup fails.
            boolean bRet = false;

            try {
                ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                // Integer.MAX_VALUE asks for the running-service list without a size cap; the loop
                // breaks at the first match.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    // With package name p, only a service whose class name is exactly p +
                    // ".FilterLeftService" counts; services with any other class name never match.
                    if ((getActivity().getPackageName() + ".FilterLeftService").equals(service.service.getClassName())) {
                        bRet = true;
                        break;
                    }
                }
            }catch (Exception e){
                // On any exception, including getActivity() returning null after the dialog is
                // detached, the result stays false, so callers then skip the restart of
                // NotifiService.
                e.getStackTrace();
            }

            return bRet;
        }

    }

    @SuppressLint("ValidFragment")
    public static class PriorityDialog extends DialogFragment {

        public LinearLayout select1Layout;
        public LinearLayout select2Layout;
        public LinearLayout select3Layout;
        public LinearLayout select4Layout;
        public LinearLayout select5Layout;
        public RadioButton select1Image;
        public RadioButton select2Image;
        public RadioButton select3Image;
        public RadioButton select4Image;
        public RadioButton select5Image;
        public LinearLayout okLayout;

        /**
         * Same window setup as NotifiPatternDialog, with five priority choices; the result is also
         * stored in the outer static priorityDialog, and getPreferences() must already be set.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            priorityDialog = new Dialog(getActivity());
            priorityDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            priorityDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            priorityDialog.setContentView(R.layout.dialog_priority_select);
            priorityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            select1Layout = (LinearLayout) priorityDialog.findViewById(R.id.select1);
            select2Layout = (LinearLayout) priorityDialog.findViewById(R.id.select2);
            select3Layout = (LinearLayout) priorityDialog.findViewById(R.id.select3);
            select4Layout = (LinearLayout) priorityDialog.findViewById(R.id.select4);
            select5Layout = (LinearLayout) priorityDialog.findViewById(R.id.select5);
            select1Image = (RadioButton) priorityDialog.findViewById(R.id.select1_img);
            select2Image = (RadioButton) priorityDialog.findViewById(R.id.select2_img);
            select3Image = (RadioButton) priorityDialog.findViewById(R.id.select3_img);
            select4Image = (RadioButton) priorityDialog.findViewById(R.id.select4_img);
            select5Image = (RadioButton) priorityDialog.findViewById(R.id.select5_img);
            okLayout = (LinearLayout) priorityDialog.findViewById(R.id.ok_button);

            // Checks the button for the stored priority, with 5 when nothing is saved; a value
            // outside 1 to 5 matches no branch and checks none of them from here.
            if (getPreferences().getInt("priority", 5) == 1) {
                select1Image.setChecked(true);
                select2Image.setChecked(false);
                select3Image.setChecked(false);
                select4Image.setChecked(false);
                select5Image.setChecked(false);
            }else if (getPreferences().getInt("priority", 5) == 2) {
                select1Image.setChecked(false);
                select2Image.setChecked(true);
                select3Image.setChecked(false);
                select4Image.setChecked(false);
                select5Image.setChecked(false);
            }else if (getPreferences().getInt("priority", 5) == 3) {
                select1Image.setChecked(false);
                select2Image.setChecked(false);
                select3Image.setChecked(true);
                select4Image.setChecked(false);
                select5Image.setChecked(false);
            }else if (getPreferences().getInt("priority", 5) == 4) {
                select1Image.setChecked(false);
                select2Image.setChecked(false);
                select3Image.setChecked(false);
                select4Image.setChecked(true);
                select5Image.setChecked(false);
            }else if (getPreferences().getInt("priority", 5) == 5) {
                select1Image.setChecked(false);
                select2Image.setChecked(false);
                select3Image.setChecked(false);
                select4Image.setChecked(false);
                select5Image.setChecked(true);
            }

            // Each priority handler stores its number, sets the fragment's priority label, then
            // restarts NotifiService according to the stored pattern: always for pattern 1, only
            // while FilterLeftService is running for pattern 2, and not at all for pattern 3 or
            // any other value.
            select1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        select1Image.setChecked(true);
                        select2Image.setChecked(false);
                        select3Image.setChecked(false);
                        select4Image.setChecked(false);
                        select5Image.setChecked(false);

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putInt("priority", 1);
                        editor.apply();

                        priorityText.setText(getString(R.string.te66));

                        // The pattern is read after the apply above, so it comes from the
                        // in-memory preferences. Example: stored pattern 2 and this row picked:
                        // priority 1 is saved and the label set, then NotifiService is restarted
                        // only if checkFilterServiceRunning returns true.
                        if (getPreferences().getInt("notifi_pattern", 1) == 1) {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        }else if (getPreferences().getInt("notifi_pattern", 1) == 2) {
                            // Unlike the pattern dialog, the stop is also inside this check, so
                            // with FilterLeftService not running NotifiService keeps whatever
                            // state it had.
                            if (checkFilterServiceRunning()) {
                                getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                                getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            }
                        }

                    }catch (Exception e) {
                        e.getStackTrace();
                    }

                    // Runs after the try block whatever happened inside it, so a failed restart
                    // still closes the dialog.
                    dismiss();
                }
            });

            select2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        select1Image.setChecked(false);
                        select2Image.setChecked(true);
                        select3Image.setChecked(false);
                        select4Image.setChecked(false);
                        select5Image.setChecked(false);

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putInt("priority", 2);
                        editor.apply();

                        priorityText.setText(getString(R.string.te67));

                        if (getPreferences().getInt("notifi_pattern", 1) == 1) {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        }else if (getPreferences().getInt("notifi_pattern", 1) == 2) {
                            if (checkFilterServiceRunning()) {
                                getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                                getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            }
                        }

                    }catch (Exception e) {
                        e.getStackTrace();
                    }

                    dismiss();
                }
            });

            select3Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        select1Image.setChecked(false);
                        select2Image.setChecked(false);
                        select3Image.setChecked(true);
                        select4Image.setChecked(false);
                        select5Image.setChecked(false);

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putInt("priority", 3);
                        editor.apply();

                        priorityText.setText(getString(R.string.te68));

                        if (getPreferences().getInt("notifi_pattern", 1) == 1) {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        }else if (getPreferences().getInt("notifi_pattern", 1) == 2) {
                            if (checkFilterServiceRunning()) {
                                getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                                getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            }
                        }

                    }catch (Exception e) {
                        e.getStackTrace();
                    }

                    dismiss();
                }
            });

            select4Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        select1Image.setChecked(false);
                        select2Image.setChecked(false);
                        select3Image.setChecked(false);
                        select4Image.setChecked(true);
                        select5Image.setChecked(false);

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putInt("priority", 4);
                        editor.apply();

                        // te69 is the same text refreshSettings uses for a stored priority of 4.
                        priorityText.setText(getString(R.string.te69));

                        if (getPreferences().getInt("notifi_pattern", 1) == 1) {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        }else if (getPreferences().getInt("notifi_pattern", 1) == 2) {
                            if (checkFilterServiceRunning()) {
                                getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                                getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            }
                        }

                    }catch (Exception e) {
                        e.getStackTrace();
                    }

                    dismiss();
                }
            });

            // Priority 5 is also the value assumed when none is stored, so picking it the first
            // time writes the default explicitly and may still restart the service.
            select5Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        select1Image.setChecked(false);
                        select2Image.setChecked(false);
                        select3Image.setChecked(false);
                        select4Image.setChecked(false);
                        select5Image.setChecked(true);

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putInt("priority", 5);
                        editor.apply();

                        priorityText.setText(getString(R.string.te70));

                        if (getPreferences().getInt("notifi_pattern", 1) == 1) {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                        }else if (getPreferences().getInt("notifi_pattern", 1) == 2) {
                            if (checkFilterServiceRunning()) {
                                getActivity().stopService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                                getActivity().startService(new Intent(getActivity().getApplicationContext(), NotifiService.class));
                            }
                        }

                    }catch (Exception e) {
                        e.getStackTrace();
                    }

                    dismiss();
                }
            });

            // The OK row only closes the dialog; the priority is already saved by the row
            // handlers.
            okLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        dismiss();
                    }catch (Exception e) {
                        e.getStackTrace();
                    }

                }
            });

            return priorityDialog;
        }

        // True when the app's FilterLeftService is currently running
        public final boolean checkFilterServiceRunning(){

            // Same check as the copy in NotifiPatternDialog, so a change to the expected service
            // name has to be made in both classes.
            boolean bRet = false;

            try {
                ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if ((getActivity().getPackageName() + ".FilterLeftService").equals(service.service.getClassName())) {
                        bRet = true;
                        break;
                    }
                }
            }catch (Exception e){
                e.getStackTrace();
            }

            return bRet;
        }

    }

    /**
     * Copies the stored values into the views and installs the row listeners. It needs preferences
     * and every view set by onCreateView. Calling it again replaces the listeners rather than
     * adding more, since setOnClickListener keeps only one per view.
     */
    public void refreshSettings() {

        // Pattern defaults to 1 and priority to 5, the same defaults the dialogs use, so the
        // labels and the preselected radio buttons agree when nothing is stored.
        if (getPreferences().getInt("notifi_pattern", 1) == 1) {
            notificationText.setText(getString(R.string.te62));
        }else if (getPreferences().getInt("notifi_pattern", 1) == 2) {
            notificationText.setText(getString(R.string.te63));
        }else if (getPreferences().getInt("notifi_pattern", 1) == 3) {
            notificationText.setText(getString(R.string.te64));
        }

        if (getPreferences().getInt("priority", 5) == 1) {
            priorityText.setText(getString(R.string.te66));
        }else if (getPreferences().getInt("priority", 5) == 2) {
            priorityText.setText(getString(R.string.te67));
        }else if (getPreferences().getInt("priority", 5) == 3) {
            priorityText.setText(getString(R.string.te68));
        }else if (getPreferences().getInt("priority", 5) == 4) {
            priorityText.setText(getString(R.string.te69));
        }else if (getPreferences().getInt("priority", 5) == 5) {
            priorityText.setText(getString(R.string.te70));
        }

        // The toast flag defaults to true; each state sets the switch, a text and a text color
        // together, and the toggle listener below applies the same pairs.
        if (getPreferences().getBoolean("toast_message", true)) {
            toastSwitch.setChecked(true);
            messageText.setText(getString(R.string.te0013));
            messageText.setTextColor(Color.parseColor("#fee902"));
        }else {
            toastSwitch.setChecked(false);
            messageText.setText(getString(R.string.te0014));
            messageText.setTextColor(Color.parseColor("#c1def5"));
        }

        notifiPatternLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog fragment is created on each click; both dialogs are shown with the
                // tag "dialog" through the activity's fragment manager, not this fragment's child
                // manager.
                NotifiPatternDialog dialogFragment = new NotifiPatternDialog();
                dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        priorityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PriorityDialog dialogFragment = new PriorityDialog();
                dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        toastLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Decides from the stored flag rather than toastSwitch.isChecked(), so each press
                // flips whatever was saved: stored true becomes false with the off text and color,
                // and stored false becomes true with the on pair.
                if (getPreferences().getBoolean("toast_message", true)) {
                    toastSwitch.setChecked(false);
                    messageText.setText(getString(R.string.te0014));
                    messageText.setTextColor(Color.parseColor("#c1def5"));
                    SharedPreferences.Editor editor = getPreferences().edit();
                    editor.putBoolean("toast_message", false);
                    // The views are updated before the write, and apply makes the new flag visible
                    // to the next press at once.
                    editor.apply();
                }else {
                    toastSwitch.setChecked(true);
                    messageText.setText(getString(R.string.te0013));
                    messageText.setTextColor(Color.parseColor("#fee902"));
                    SharedPreferences.Editor editor = getPreferences().edit();
                    editor.putBoolean("toast_message", true);
                    editor.apply();
                }
            }
        });
    }

}
