/*
 * Settings page that turns three layout rows into buttons, each opening a full-screen dialog with
 * a transparent background: one dialog creates home-screen shortcuts and the other two show help.
 * onCreateView finds the rows, then setupClickListeners wires them and stores the hosting activity
 * in the static appContext, which the static intent builders need for their icon resources.
 * Shortcuts go through ShortcutManager pin requests on API 26 and later, and through the
 * launcher's INSTALL_SHORTCUT broadcast below that. The quick panel row is looked up and wired
 * only on API 25 and later.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ui.ScrollHelper;
import jp.gartenia.android.touchblock.App_short;
import jp.gartenia.android.touchblock.Block_short;
import jp.gartenia.android.touchblock.R;

public class ShortcutFragment extends Fragment {

    public ScrollView scrollView;
    /**
     * Static so the static builders can resolve icon resources; it is assigned in
     * setupClickListeners, so neither builder should run before a view has been created.
     */
    public static Context appContext;
    /**
     * quickPanelHelpLayout stays null below API 25 because onCreateView looks it up only from that
     * level.
     */
    public LinearLayout swipeShortcutLayout, widgetHelpLayout, quickPanelHelpLayout;

    /**
     * Builds the install broadcast: the extras use the string values of the Intent shortcut keys
     * and carry the launch intent, the label and an icon resolved against appContext's package;
     * the block and app variants differ only in icon.
     */
    public static Intent createBlockShortcutIntent(String name, Intent launchIntent) {
        Intent installIntent = new Intent();
        installIntent.putExtra("android.intent.extra.shortcut.INTENT", launchIntent);
        installIntent.putExtra("android.intent.extra.shortcut.NAME", name);
        installIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.ic_launcher_block_app));
        installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        return installIntent;
    }
    /**
     * Same broadcast with the app icon; only the app button sends it, and only below API 26.
     */
    public static Intent createAppShortcutIntent(String name, Intent launchIntent) {
        Intent installIntent = new Intent();
        installIntent.putExtra("android.intent.extra.shortcut.INTENT", launchIntent);
        installIntent.putExtra("android.intent.extra.shortcut.NAME", name);
        installIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.ic_launcher_app));
        installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        return installIntent;
    }

    /**
     * Plain constructor call with no arguments bundle.
     */
    public static ShortcutFragment newInstance(){
        return new ShortcutFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = layoutInflater.inflate(R.layout.fragment_fourth, viewGroup, false);
        getContext().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollview);
        ScrollHelper.setUp(scrollView);
        swipeShortcutLayout = (LinearLayout) rootView.findViewById(R.id.layout1);
        widgetHelpLayout = (LinearLayout) rootView.findViewById(R.id.layout2);
        // Must match the version check in setupClickListeners, which dereferences this layout
        // under the same condition.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            quickPanelHelpLayout = (LinearLayout) rootView.findViewById(R.id.layout3);
        }
        // Runs last because it dereferences the layouts found above.
        setupClickListeners();
        return rootView;
    }

    public void setupClickListeners(){
        // Set again on every view creation, so appContext holds the activity of the instance
        // created most recently.
        appContext = getActivity();
        // Each click builds a fresh dialog shown under the tag "dialog"; any exception is caught
        // and only getStackTrace is called on it, so a failed click leaves the screen unchanged.
        swipeShortcutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    SwipeShortcutDialog dialog = new SwipeShortcutDialog();
                    dialog.show(getActivity().getSupportFragmentManager(),"dialog");
                }
                catch(Exception e) {
                    e.getStackTrace();
                }
            }
        });
        widgetHelpLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    WidgetHelpDialog dialog = new WidgetHelpDialog();
                    dialog.show(getActivity().getSupportFragmentManager(),"dialog");
                }
                catch(Exception e) {
                    e.getStackTrace();
                }
            }
        });
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            quickPanelHelpLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        QuickPanelHelpDialog dialog = new QuickPanelHelpDialog();
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Offers two shortcut buttons and an OK button; each shortcut button builds an intent aimed at
     * its own class, labels it with a string resource, and places it on the home screen by the
     * path that suits the running API level.
     */
    @SuppressLint("ValidFragment")
    public static class SwipeShortcutDialog extends DialogFragment {

        public LinearLayout blockShortcutButton, appShortcutButton, okButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            getActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            Dialog dialog = new Dialog(getActivity());
            // requestFeature has to come before setContentView because the platform rejects window
            // features once content is set; FLAG_FULLSCREEN hides the status bar while the dialog
            // is up, and the transparent background lets the layout's own shape show.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_swipe_shortcut);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            blockShortcutButton = (LinearLayout) dialog.findViewById(R.id.button1);
            appShortcutButton = (LinearLayout) dialog.findViewById(R.id.button2);
            okButton = (LinearLayout) dialog.findViewById(R.id.ok_button);
            blockShortcutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // ShortcutManager exists from API 25, so it stays null below that; on API
                        // 25 it is fetched, but the broadcast branch still handles the click
                        // because pin requests need API 26.
                        int SDK_INT = Build.VERSION.SDK_INT;
                        ShortcutManager shortcutManager = null;
                        if(SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            shortcutManager = getContext().getSystemService(ShortcutManager.class);
                        }

                        if(SDK_INT >= Build.VERSION_CODES.O) {
                            // A null manager on API 26 or later ends the click with no shortcut
                            // and no toast.
                            if (shortcutManager != null) {
                                if (shortcutManager.isRequestPinShortcutSupported()) {
                                    Intent pinShortcutIntent = new Intent(getActivity().getApplicationContext(), Block_short.class);
                                    // setFlags replaces any existing flags rather than adding to
                                    // them.
                                    pinShortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    // ShortcutInfo requires its intent to carry an action, so this
                                    // must be set before build.
                                    pinShortcutIntent.setAction(Intent.ACTION_VIEW);
                                    // The fixed id "block_shortcut" identifies this shortcut to
                                    // ShortcutManager; with a null callback, no result is
                                    // delivered when the user accepts.
                                    ShortcutInfo pinShortcutInfo =
                                            new ShortcutInfo.Builder(getContext(), "block_shortcut")
                                                    .setShortLabel(getString(R.string.te154))
                                                    .setLongLabel(getString(R.string.te154))
                                                    .setIcon(Icon.createWithResource(getContext(), R.mipmap.ic_launcher_block_app))
                                                    .setIntent(pinShortcutIntent)
                                                    .build();
                                    shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                                } else {
                                    Toast.makeText(getContext(), "Pinned shortcuts are not supported!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        else {
                            // legacy launcher shortcut broadcast
                            try {
                                // For API levels below 26, the launch intent names its class by
                                // string and is wrapped by createBlockShortcutIntent, which needs
                                // appContext; the toast appears at once because the broadcast
                                // reports no result.
                                Intent shortcutIntent = new Intent("android.intent.action.VIEW");
                                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                shortcutIntent.setClassName(getActivity().getApplicationContext(), Block_short.class.getName());
                                getActivity().sendBroadcast(createBlockShortcutIntent(getString(R.string.te154), shortcutIntent));
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te35), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                // This inner catch covers only the broadcast path; the outer one
                                // catches failures in the service lookup and the pin request.
                                ex.getStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // Same flow as the block button, with App_short as the target, the id "app_shortcut",
            // label te156 and the app icon.
            appShortcutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        int SDK_INT = Build.VERSION.SDK_INT;
                        ShortcutManager shortcutManager = null;
                        if(SDK_INT >= Build.VERSION_CODES.N_MR1) {
                           shortcutManager = getContext().getSystemService(ShortcutManager.class);
                        }

                        if(SDK_INT >= Build.VERSION_CODES.O) {
                            if (shortcutManager != null) {
                                if (shortcutManager.isRequestPinShortcutSupported()) {
                                    Intent pinShortcutIntent = new Intent(getActivity().getApplicationContext(), App_short.class);
                                    pinShortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    pinShortcutIntent.setAction(Intent.ACTION_VIEW);
                                    ShortcutInfo pinShortcutInfo =
                                            new ShortcutInfo.Builder(getContext(), "app_shortcut")
                                                    .setShortLabel(getString(R.string.te156))
                                                    .setLongLabel(getString(R.string.te156))
                                                    .setIcon(Icon.createWithResource(getContext(), R.mipmap.ic_launcher_app))
                                                    .setIntent(pinShortcutIntent)
                                                    .build();
                                    shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                                } else {
                                    Toast.makeText(getContext(), "Pinned shortcuts are not supported!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        else {
                            // legacy launcher shortcut broadcast
                            try {
                                Intent shortcutIntent = new Intent("android.intent.action.VIEW");
                                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                shortcutIntent.setClassName(getActivity().getApplicationContext(), App_short.class.getName());
                                getActivity().sendBroadcast(createAppShortcutIntent(getString(R.string.te156), shortcutIntent));
                                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te35), Toast.LENGTH_LONG).show();
                            } catch (Exception ex) {
                                ex.getStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            // Exceptions from dismiss are caught in the same way as the shortcut buttons'
            // exceptions.
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Help dialog with a single button that calls dismiss.
     */
    @SuppressLint("ValidFragment")
    public static class WidgetHelpDialog extends DialogFragment {

        /**
         * Reassigned on every onCreateDialog, so it refers to the button of the dialog currently
         * shown.
         */
        public LinearLayout dismissButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_widget_setsumei);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Looked up in this dialog's own content, so sharing the id dialog_button2 with the
            // quick panel dialog causes no clash.
            dismissButton = (LinearLayout) dialog.findViewById(R.id.dialog_button2);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
            return dialog;
        }
    }

    /**
     * Same window setup and dismiss button as the widget help dialog but with the quick panel
     * layout; it opens only from the row wired on API 25 and later.
     */
    @SuppressLint("ValidFragment")
    public static class QuickPanelHelpDialog extends DialogFragment {

        public LinearLayout dismissButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_quick_panel_setsumei);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dismissButton = (LinearLayout) dialog.findViewById(R.id.dialog_button2);
            dismissButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
            return dialog;
        }
    }
}
