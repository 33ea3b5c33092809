/*
 * Shows a checklist of the home launcher and every app with a launcher activity, where each row's
 * checkbox mirrors a boolean preference keyed by package name in the shared "app" preferences.
 * onCreate starts LoadAppsTask, which builds appList on a background thread, stores false for
 * packages not yet known, puts checked apps at the top and counts them. onPostExecute then saves
 * that count as "selected_app" and attaches the static adapter. On a tap, AppAdapter flips the
 * package's preference, moves "selected_app" by one and redraws. A CLOSE_SYSTEM_DIALOGS broadcast
 * closes the screen.
 */
package jp.gartenia.android.touchblock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import model.AppItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListActivity extends AppCompatActivity {

    public SharedPreferences prefs = null;

    public CloseDialogReceiver closeReceiver = null;

    public List<AppItem> appList = null;
    public ListView listView = null;
    public Drawable icon = null;

    public ProgressBarCircularIndeterminate progressBar = null;
    public TextView messageText ;
    /**
     * Static so the row click listeners can reach it through getAdapter(); each LoadAppsTask run
     * replaces it.
     */
    public static AppAdapter adapter;
    /**
     * Counted while loading and then saved as "selected_app"; taps afterwards change the stored
     * value, not this field.
     */
    public int selectedCount = 0;

    public List<ResolveInfo> launcherApps;

    public ImageView backButton;
    public PackageManager packageManager;
    public ApplicationInfo homeAppInfo;

    public static SharedPreferences prefsOf(AppListActivity activity) {
        return activity.prefs;
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_list_activity);
        prefs = getSharedPreferences("app", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        backButton = (ImageView) findViewById(R.id.back_img);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.listView);

        progressBar = (ProgressBarCircularIndeterminate) findViewById(R.id.progressBar1);
        messageText = (TextView) findViewById(R.id.text1);

        packageManager = getPackageManager();

        // start loading
        new LoadAppsTask(AppListActivity.this).execute("Test");


        // Registered after loading has started, so the list still loads if registration fails;
        // onDestroy unregisters it.
        try {
            this.closeReceiver = new CloseDialogReceiver();
            IntentFilter filter1 = new IntentFilter();
            filter1.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            registerReceiver(this.closeReceiver, filter1);
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    public void onStop() {
        super.onStop();

    }

    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    public class CloseDialogReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // This broadcast asks system dialogs to close, and the list screen finishes along with
            // them.
            AppListActivity.this.finish();
        }
    }

    public void onResume(){
        super.onResume();

        try {
            SharedPreferences.Editor editor = prefs.edit();
            // Clears "main_activity_hyoujityuu" each time this screen comes to the front.
            editor.putBoolean("main_activity_hyoujityuu", false);
            editor.apply();
        }catch (Exception e){
            e.getStackTrace();
        }

    }

    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because unregistering a receiver that was never registered throws.
            unregisterReceiver(this.closeReceiver);
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    public class LoadAppsTask extends AsyncTask<String, Integer, String> {

        // メイン画面を渡す。
        public LoadAppsTask(AppListActivity mainActivity) {

        }

        @Override
        public void onPreExecute() {
            // Reset before loading, since doInBackground rebuilds the count from scratch.
            selectedCount = 0;

        }

        @Override
        public String doInBackground(String... args) {
            // A fresh list is built on each run; the adapter created at the end is given this same
            // list, and the click listener later reads and updates entries by position.
            appList = new ArrayList<AppItem>();

            try {
                PackageManager localPackageManager = getPackageManager();
                Intent localIntent = new Intent("android.intent.action.MAIN");
                localIntent.addCategory("android.intent.category.HOME");
                // The launcher is found as the default handler of the HOME intent. If nothing
                // resolves, or its icon cannot be loaded, the exception skips the home entry and
                // loading goes on with the other apps.
                String homeAppPackageName = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;

                try {
                    homeAppInfo = packageManager.getApplicationInfo(homeAppPackageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    homeAppInfo = null;
                }

                String homeAppName = homeAppInfo != null ? packageManager.getApplicationLabel(homeAppInfo).toString() : "(unknown)";
                icon = null;
                icon = getPackageManager().getApplicationIcon(homeAppPackageName);

                // A package seen for the first time is stored as false and listed unchecked.
                if(!prefs.contains(homeAppPackageName)) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(homeAppPackageName, false);
                    editor.apply();
                    appList.add(new AppItem(icon, homeAppName, false, homeAppPackageName));
                }else{
                    if(prefs.getBoolean(homeAppPackageName,false) == true){
                        selectedCount++;
                        // Checked entries are inserted at index 0, so they come before unchecked
                        // ones, in reverse order of discovery. Example: home H unchecked, then
                        // sorted apps A checked, B unchecked, C checked gives C, A, H, B.
                        appList.add(0,new AppItem(icon, homeAppName, true, homeAppPackageName));
                    }else {
                        appList.add(new AppItem(icon, homeAppName, false, homeAppPackageName));
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Returns every activity with a launcher entry; a package with two such activities
            // gets two rows.
            launcherApps = packageManager.queryIntentActivities(intent, 0);

            try {
                // Sorted by display label before the loop, so unchecked rows keep alphabetical
                // order after the home entry.
                Collections.sort(launcherApps, new ResolveInfo.DisplayNameComparator(packageManager));
            }catch (Exception e){
                e.getStackTrace();
            }

            if (launcherApps != null){

                for (ResolveInfo app : launcherApps) {
                    try {
                        String packageName = app.activityInfo.packageName;

                        icon = null;
                        // The shared icon field is reloaded for each app, so each AppItem receives
                        // the drawable loaded for its own app.
                        icon = app.loadIcon(packageManager);

                        if(!prefs.contains(packageName)) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(packageName, false);
                            editor.apply();
                            // The label is taken as plain text, so a styled label is listed too.
                            appList.add(new AppItem(icon, app.loadLabel(packageManager).toString(), false, packageName));
                        }else{
                            if(prefs.getBoolean(packageName,false) == true){
                                selectedCount++;
                                appList.add(0,new AppItem(icon, app.loadLabel(packageManager).toString(), prefs.getBoolean(packageName, false), packageName));
                            }else {
                                appList.add(new AppItem(icon, app.loadLabel(packageManager).toString(), prefs.getBoolean(packageName, false), packageName));
                            }
                        }
                    }catch (OutOfMemoryError o){
                        // An app whose icon runs out of memory is left out of the list, and the
                        // loop continues with the next one.
                        System.gc();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }

            }

            // The adapter is built off the main thread and is attached to the ListView only in
            // onPostExecute.
            adapter = new AppAdapter(getApplicationContext(), appList);

            return "";
        }



        @Override
        public void onPostExecute(String result) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                // Saves the count of checked apps so the taps in AppAdapter adjust it from a
                // matching starting value.
                editor.putInt("selected_app", selectedCount);
                editor.apply();

                // Progress Barとテキストを非表示にする。
                progressBar.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);

                listView.setAdapter(adapter);
            }catch(Exception e){
                e.getStackTrace();
            }
        }

    }

    public class AppAdapter extends ArrayAdapter<AppItem> {

        public LayoutInflater inflater = null;
        public ViewHolder holder;
        public Context context;
        public SharedPreferences prefs = null;
        public AppAdapter(Context context, List<AppItem> users) {
            super(context, 0, users);
            this.context = context;

            // Reads the same "app" preferences file that the activity and the accessibility
            // service use.
            prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            try {
                inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            }catch (Exception e){
                e.getStackTrace();
            }

        }

        public class ViewHolder {
            public CheckBox checkBox;
            public ImageView icon;
            public TextView label;
            public RelativeLayout container;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try {
                // Rows are recycled: a row is inflated only when convertView is null; otherwise
                // the holder cached in its tag is reused, so every field is set again below.
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.custom_layout2, parent, false);

                    holder = new ViewHolder();
                    holder.container = (RelativeLayout) convertView.findViewById(R.id.set);
                    holder.icon = (ImageView) convertView.findViewById(R.id.image);
                    holder.label = (TextView) convertView.findViewById(R.id.text10);
                    holder.checkBox = (CheckBox) convertView.findViewById(R.id.image_mute);
                    convertView.setTag(holder);
                } else {

                    holder = (ViewHolder) convertView.getTag();
                }

                final AppItem item = getItem(position);

                holder.icon.setImageDrawable(item.icon);
                holder.label.setText(item.name);

                // The checkbox is set in both cases because a recycled row may still show the
                // previous item's state.
                if(item.selected == false){
                    holder.checkBox.setChecked(false);
                }else{
                    holder.checkBox.setChecked(true);
                }

                //リストボタンのイベントリスナ
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SharedPreferences.Editor editor;
                        // The stored flag is changed from the captured item's current state. An
                        // unchecked item becomes true and the count goes up, for example from 2 to
                        // 3; a checked one becomes false and the count goes down.
                        if(item.selected==false) {
                            editor = getPrefs(AppAdapter.this).edit();
                            editor.putBoolean(item.packageName, true);

                            int app_count = getPrefs(AppAdapter.this).getInt("selected_app", 0);

                            app_count++;

                            editor.putInt("selected_app", app_count);
                            editor.apply();

                        }else{
                            editor = getPrefs(AppAdapter.this).edit();
                            editor.putBoolean(item.packageName, false);

                            int app_count = getPrefs(AppAdapter.this).getInt("selected_app", 0);
                            app_count--;
                            editor.putInt("selected_app", app_count);
                            editor.apply();
                        }
                        // Then the entry at the same position in appList is asked to toggle, and
                        // the list is redrawn through the static adapter.
                        AppItem item2 = appList.get(position);
                        item2.toggle();
                        appList.set(position, item2);
                        getAdapter().notifyDataSetChanged();
                    }
                });

            }catch (Exception e){
                e.getStackTrace();
            }
            return convertView;
        }

        public SharedPreferences getPrefs(AppAdapter appAdapter
        ){
            return appAdapter.prefs;
        }
    }

    /**
     * Returns whatever adapter the last load built, or null before the first load finishes.
     */
    public static AppListActivity.AppAdapter getAdapter(){
        return adapter;
    }

    public static AppListActivity.AppAdapter setAdapter(AppListActivity.AppAdapter appAdapter){
        AppListActivity.adapter = appAdapter;
        return appAdapter;
    }
}
