/*
 * Hosts the app's settings screens in a bottom-navigation container and, on each resume, gets the
 * screen-overlay permission or starts the background services chosen in the "app" preferences.
 * onCreate writes default preference values and measures display, status-bar and navigation-bar
 * sizes into the same preferences for other code to read. onResume then gates everything else on
 * overlay permission: without it, it shows OverlayPermissionDialog and starts nothing. With it, it
 * starts each enabled service not already running and may show one rate or promotion dialog. The
 * options menu offers sharing, feedback mail, review and policy links.
 */
package jp.gartenia.android.touchblock;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import app.settings.AppSettingsFragment;
import app.settings.FilterSettingsFragment;
import app.settings.SettingsFragment;
import app.settings.ShortcutFragment;

import promotion.AppPromotion;

import java.lang.reflect.Method;
import java.util.List;

public class MainActivity extends AppCompatActivity {
	/**
	 * Opened in onCreate; onAttachedToWindow, the layout listeners and onResume all read it and
	 * rely on that having happened first.
	 */
	public SharedPreferences prefs = null;
	/**
	 * Cache shared across instances; loadAppVersionName overwrites it and falls back to it when
	 * the package lookup fails.
	 */
	public static String appVersionName;
	/**
	 * Static so onResume can dismiss whatever dialog OverlayPermissionDialog last built, even
	 * after returning from the system settings screen.
	 */
	@SuppressLint("StaticFieldLeak")
	public static Dialog overlayDialog;
	public String mailBody = null;
	/**
	 * 0 while the overlay permission is held or not needed, 1 once onResume has found it missing;
	 * only 0 lets onResume start services and prompts.
	 */
	public int overlayState = 0;
	public BottomNavigationViewEx bottomNavigation;
	public Point realSize;//getRealDisplaySizeを使用するときに利用
	public Display display;//getRealDisplaySizeを使用するときに利用
	/**
	 * Handed to RateRequestDialog so it writes to the same preferences file this activity opens.
	 */
	public String prefName = "app";

	/**
	 * Static accessor so the anonymous layout listeners can reach the preferences through
	 * MainActivity.this.
	 */
	public static SharedPreferences getPrefs(MainActivity activity) {
		return activity.prefs;
	}

	public static Point getDisplaySizeOf(MainActivity activity) {
		return activity.getRealDisplaySize();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
		    //ノッチ情報取得
			try {
				// A non-null cutout records "notch" true; any failure, such as insets not yet
				// available, records false, so the key is always written on API 28 and up.
				if (getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() == null) {
					SharedPreferences.Editor sharedPreferences = prefs.edit();
					sharedPreferences.putBoolean("notch",false);
					sharedPreferences.apply();
				} else {
					SharedPreferences.Editor sharedPreferences = prefs.edit();
					sharedPreferences.putBoolean("notch",true);
					sharedPreferences.apply();
				}
			}catch(Exception e){
				SharedPreferences.Editor sharedPreferences = prefs.edit();
				sharedPreferences.putBoolean("notch",false);
				sharedPreferences.apply();
				e.getStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Each default below is written only when its key is absent, so a value changed later by
		// the user is never reset on a later launch. apply() updates the in-memory preferences at
		// once, so onResume sees these defaults on first launch.
		prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
		Configuration config = getResources().getConfiguration();
		SharedPreferences.Editor sharedPreferences = prefs.edit();
		if (!prefs.contains("rate_start_flag_count")){
			sharedPreferences.putInt("rate_start_flag_count", 0);
		}
		if (!prefs.contains("rate_request_count")){
			sharedPreferences.putInt("rate_request_count", 0);
		}
		if (!prefs.contains("rate_zumi")){
			sharedPreferences.putBoolean("rate_zumi", false);
		}
		if (!prefs.contains("rate_time")){
			// Seeding the timestamps with first-launch time makes the rate and promotion delays in
			// onResume count from installation rather than from epoch 0.
			sharedPreferences.putLong("rate_time",System.currentTimeMillis());
		}
		if (!prefs.contains("hdm_apps_zumi")){
			sharedPreferences.putBoolean("hdm_apps_zumi", false);
		}
		if (!prefs.contains("hdm_apps_time")){
			sharedPreferences.putLong("hdm_apps_time",System.currentTimeMillis());
		}
		if (!prefs.contains("reviewtime2")){
			sharedPreferences.putLong("reviewtime2",System.currentTimeMillis());
		}
		if (!prefs.contains("left_width")){
			sharedPreferences.putInt("left_width", 50);
		}
		if (!prefs.contains("right_width")){
			sharedPreferences.putInt("right_width", 50);
		}
		if (!prefs.contains("intensity")){
			sharedPreferences.putInt("intensity",0);
		}
		if (!prefs.contains("block_color")){
			sharedPreferences.putInt("block_color",1);
		}
		if (!prefs.contains("dousatyuu")){
			sharedPreferences.putBoolean("dousatyuu", false);
		}
		if (!prefs.contains("detect_by_accessibility")){
			sharedPreferences.putBoolean("detect_by_accessibility", false);
		}
		if (!prefs.contains("app_betsu")){
			sharedPreferences.putBoolean("app_betsu", false);
		}
		if (!prefs.contains("intro_hyoujizumi")){
			sharedPreferences.putBoolean("intro_hyoujizumi", true);
		}
		if (!prefs.contains("notifi_pattern")){
			sharedPreferences.putInt("notifi_pattern",1);
		}
		if (!prefs.contains("priority")){
			sharedPreferences.putInt("priority",5);
		}
		if (!prefs.contains("floating_icon")){
			sharedPreferences.putBoolean("floating_icon", false);
		}
		if (!prefs.contains("syudou_jikkoutyuu")){
			sharedPreferences.putBoolean("syudou_jikkoutyuu", false);
		}
		if (!prefs.contains("selected_app")){
			sharedPreferences.putInt("selected_app", 0);
		}
		if (!prefs.contains("toast_message")){
			sharedPreferences.putBoolean("toast_message", true);
		}
		if (!prefs.contains("same_value")){
			sharedPreferences.putBoolean("same_value", true);
		}
		if (!prefs.contains("jyouge")){
			sharedPreferences.putBoolean("jyouge", false);
		}
		sharedPreferences.apply();
		try {
			//画面の縦方向の長さを保存
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			SharedPreferences.Editor sharedPreferences2 = prefs.edit();
			// Stores the portrait-orientation height whatever the current orientation: a 1080x1920
			// screen held in landscape reports 1920x1080 metrics, and widthPixels gives 1920.
			sharedPreferences2.putInt("metrics_height", config.orientation == Configuration.ORIENTATION_LANDSCAPE ? metrics.widthPixels : metrics.heightPixels);
			sharedPreferences2.apply();
		}catch(Exception e){
			e.getStackTrace();
		}
		try {
			//実際の画面の縦方向の長さを保存
			DisplayMetrics metrics2 = new DisplayMetrics();
			// getRealMetrics exists only from API 17, so API 16 and below fall back to usable-area
			// metrics; on newer levels the value includes system bars.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ) {
				getWindowManager().getDefaultDisplay().getMetrics(metrics2);
			}else {
				getWindowManager().getDefaultDisplay().getRealMetrics(metrics2);
			}

			SharedPreferences.Editor sharedPreferences2 = prefs.edit();
			sharedPreferences2.putInt("metrics_height2", config.orientation == Configuration.ORIENTATION_LANDSCAPE ? metrics2.widthPixels : metrics2.heightPixels);
			sharedPreferences2.apply();
		}catch(Exception e){
			e.getStackTrace();
		}
		//ナビゲーションバーの高さを取得
		try {
			getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Runs on every layout pass. From API 28 the platform's
							// navigation_bar_height dimension is used (0 if the resource is not
							// found); below that the value is the real width minus the usable
							// width.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
								Resources resources = getApplicationContext().getResources();
								int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
								int realHeight = 0;
								if (resourceId > 0) {
									realHeight = resources.getDimensionPixelSize(resourceId);
								}
								SharedPreferences.Editor sharedPreferences = getPrefs(MainActivity.this).edit();
								sharedPreferences.putInt("navigation_size2",realHeight);
								sharedPreferences.apply();
							}else{
								Display display = getWindowManager().getDefaultDisplay();
								Point size = new Point();
								display.getSize(size);
								Point real = getDisplaySizeOf(MainActivity.this);
								SharedPreferences.Editor sharedPreferences = getPrefs(MainActivity.this).edit();
								sharedPreferences.putInt("navigation_size2", real.x - size.x);
								sharedPreferences.apply();
							}
						}
					}
			);
		}catch(Exception e){
    	e.getStackTrace();
		}
		//ステータスバーの高さを取得
		try {
			getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							Rect rect = new Rect();
							getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
							int statusBarHeightTmp = rect.top;
							// A zero top edge is skipped, so a layout pass without a status bar
							// does not overwrite a height stored earlier.
							if (statusBarHeightTmp != 0) {
								SharedPreferences.Editor sharedPreferences = getPrefs(MainActivity.this).edit();
								sharedPreferences.putInt("status_bar_size", rect.top);
								sharedPreferences.apply();
							}
						}
					}
			);
		}catch(Exception e){
			e.getStackTrace();
		}
		//フィルター設定フラグメント
		bottomNavigation = findViewById(R.id.bottom_navigation);
		// The selection is made before the item listener is registered, so the listener does not
		// run for it and the first fragment is added directly below.
		bottomNavigation.enableAnimation(true);
		bottomNavigation.enableItemShiftingMode(false);
		bottomNavigation.enableShiftingMode(true);
		bottomNavigation.setSelectedItemId(R.id.navigation1);
		FilterSettingsFragment filterSettingsCircleFragment = FilterSettingsFragment.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.container, filterSettingsCircleFragment).commit();
		//項目の色
		bottomNavigation.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
		// Tint indices 0 to 3 follow navigation1 to navigation4; each branch below gives the
		// selected colour to its own index and the unselected colour to the other three.
		bottomNavigation.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
		bottomNavigation.setIconTintList(3, getResources().getColorStateList(R.color.colorNavAccentUnselected));
		bottomNavigation.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
		bottomNavigation.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
		bottomNavigation.setTextTintList(3, getResources().getColorStateList(R.color.colorNavAccentUnselected));
		//クリックリスンー
		bottomNavigation.setOnNavigationItemSelectedListener(
				new BottomNavigationView.OnNavigationItemSelectedListener() {
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						switch (menuItem.getItemId()) {
							case R.id.navigation1:
								//フィルター設定フラグメント
								FilterSettingsFragment filterSettingsCircleFragment = FilterSettingsFragment.newInstance();
								getSupportFragmentManager().beginTransaction().replace(R.id.container, filterSettingsCircleFragment).commit();
								//項目の色
								bottomNavigation.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentSelected));
								bottomNavigation.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setIconTintList(3, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentSelected));
								bottomNavigation.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(3, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								return true;
							case R.id.navigation2:
								//アプリ設定フラグメント
								AppSettingsFragment appSettingsCircleFragment = AppSettingsFragment.newInstance();
								getSupportFragmentManager().beginTransaction().replace(R.id.container, appSettingsCircleFragment).commit();
								//項目の色
								bottomNavigation.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentSelected));
								bottomNavigation.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setIconTintList(3, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentSelected));
								bottomNavigation.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(3, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								return true;
							case R.id.navigation3:
								//設定フラグメント
								SettingsFragment settingsCircleFragment = SettingsFragment.newInstance();
								getSupportFragmentManager().beginTransaction().replace(R.id.container, settingsCircleFragment).commit();
								//項目の色
								bottomNavigation.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentSelected));
								bottomNavigation.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setIconTintList(3, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentSelected));
								bottomNavigation.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(3, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								return true;
							case R.id.navigation4:
								//ショートカットフラグメント
								ShortcutFragment shortcutSettingsCircleFragment = ShortcutFragment.newInstance();
								getSupportFragmentManager().beginTransaction().replace(R.id.container, shortcutSettingsCircleFragment).commit();
								//項目の色
								bottomNavigation.setIconTintList(3, getResources().getColorStateList(R.color.colorNavAccentSelected));
								bottomNavigation.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(3, getResources().getColorStateList(R.color.colorNavAccentSelected));
								bottomNavigation.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								bottomNavigation.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
								return true;
						}
						// Returning false for an unknown id leaves the item unselected; each known
						// branch returns true to select it.
						return false;
					}
				}
		);
		try {
			// Recomputes "navigation_size" after every layout, so rotation or bar changes refresh
			// the stored value.
			getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							saveNavigationSize();
						}
					}
			);
		}catch(Exception e){
			e.getStackTrace();
		}

	}

	/**
	 * Full-screen dialog with a transparent background whose single button, like cancelling it,
	 * restarts PermissionAutobackService with an "overlay" extra and opens this package's
	 * overlay-permission settings screen. The dialog it builds is also stored in the static
	 * overlayDialog so that onResume can dismiss it.
	 */
	@SuppressLint("ValidFragment")
	public static class OverlayPermissionDialog extends DialogFragment {
		public TextView dialogButton;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			getActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
			overlayDialog = new Dialog(getActivity());
			overlayDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			overlayDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			overlayDialog.setContentView(R.layout.dialog_overlay_permission2);
			overlayDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			try {
				// A failure while wiring the button is swallowed and the dialog is still returned,
				// only without a working button.
				dialogButton = overlayDialog.findViewById(R.id.dialog_button2);
				dialogButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Stopping first ends any running instance before the new start with
							// the "overlay" extra; each step has its own try so a failure in one
							// still lets the next run.
							getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
						}catch(Exception e){
							e.getStackTrace();
						}
						try {
							Intent serviceIntent = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
							serviceIntent.putExtra("overlay", true);
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startService(serviceIntent);
						}catch(Exception e){
							e.getStackTrace();
						}
						try{
							Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + getActivity().getPackageName()));
							// Request code 1 is sent but the result is not read here; onResume
							// does the recheck when the user comes back.
							startActivityForResult(overlayIntent, 1);
						}catch(Exception e){
							e.getStackTrace();
						}
						try{
							// Dismissing after launching settings means a return to the activity
							// does not find the stale dialog still showing.
							dismiss();
						}catch(Exception e){
							e.getStackTrace();
						}

					}
				});
			}catch(Exception e){
				e.getStackTrace();
			}
			return overlayDialog;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			try {
				getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
			}catch(Exception e){
				e.getStackTrace();
			}
			try {
				Intent serviceIntent = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
				serviceIntent.putExtra("overlay", true);
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startService(serviceIntent);
			}catch(Exception e){
				e.getStackTrace();
			}
			try{
				Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getActivity().getPackageName()));
				startActivityForResult(overlayIntent, 1);
			}catch(Exception e){
				e.getStackTrace();
			}
		}
	}

	/**
	 * Below API 23 the permission is granted at install, so the answer is always true. From API 27
	 * the settings check alone decides. For API 23 to 26 a false from the settings check is not
	 * taken as final: a 0x0 window that can neither take focus nor touches is added and removed at
	 * once, and success counts as permission while any exception returns false.
	 */
	public static boolean canDrawOverlays(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			return Settings.canDrawOverlays(context);
		}
		if (Settings.canDrawOverlays(context)) return true;
		try {
			WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (mgr == null) return false;
			View viewToAdd = new View(context);
			WindowManager.LayoutParams params;
			// API 26 requires TYPE_APPLICATION_OVERLAY for app overlays; earlier levels use
			// TYPE_SYSTEM_ALERT.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				params = new WindowManager.LayoutParams(0,0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
			} else {
				params = new WindowManager.LayoutParams(0,0, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
			}
			viewToAdd.setLayoutParams(params);
			mgr.addView(viewToAdd, params);
			mgr.removeView(viewToAdd);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_share) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				// Plain-text share of the app name and its store page, shown through a chooser.
				intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.app_name) + "\n" + "https://play.google.com/store/apps/details?id=jp.gartenia.android.touchblock");
				intent.setType("text/plain");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(Intent.createChooser(intent, getResources().getText(R.string.te85)));
			} catch (Exception e) {
				e.getStackTrace();
			}
			return true;
		}else if (id == R.id.action_apps) {
			try {
				Uri uri = Uri.parse("market://search?q=pub:" + "Sample Publisher");
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(goToMarket);
			} catch (Exception e) {
				e.getStackTrace();
			}
			return true;
		}else if (id == R.id.action_mail) {
			try {
				// When the lookup fails and no version was cached, the body omits the version
				// line; otherwise it carries model, API level and version name.
				appVersionName = loadAppVersionName(getApplicationContext());
				if (appVersionName != null) {
					mailBody = getString(R.string.te90) + Build.MODEL + "\n" + "API: " + Build.VERSION.SDK_INT + "\n" + "App Version: " + appVersionName + "\n";
				}
				if (appVersionName == null) {
					mailBody = getString(R.string.te90) + Build.MODEL + "\n" + "API: " + Build.VERSION.SDK_INT + "\n";
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, mailBody + "\n\n");
				intent.setType("message/rfc822");
				startActivity(Intent.createChooser(intent, getResources().getText(R.string.te91)));
			} catch (Exception e) {
				e.getStackTrace();
			}
			return true;
		}else if (id == R.id.action_review) {
			try {
				//レビューダイアログ
				AppPromotion.ReviewDialog d = new AppPromotion.ReviewDialog();
				Bundle bundle = new Bundle();
				bundle.putString("app_name", getString(R.string.app_name));
				d.setArguments(bundle);
				d.show(getSupportFragmentManager(), "dialog");

			}catch(Exception e){
				e.getStackTrace();
			}
			return true;
		}else if (id == R.id.privacy) {
				// The page opens only if some activity can resolve the intent, so no browser means
				// no crash and nothing happens.
				Uri uri = Uri.parse("https://www.app-privacy.example/policy");
				Intent privacyIntent = new Intent(Intent.ACTION_VIEW, uri);
				if (privacyIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(privacyIntent);
			}
			return true;
		}

		// Items not handled above fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

	public static String loadAppVersionName(Context context) {
		// Writes the static appVersionName as a side effect; on exception the previously cached
		// value is returned, null if none.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			appVersionName = pi.versionName;
		} catch (Exception e) {
			e.getStackTrace();
		}
		return appVersionName;
	}

	//ナビゲーションバーのサイズを保存
	public void saveNavigationSize(){
		// Stores "navigation_size" and refreshes the display and realSize fields. From API 28
		// every branch uses the platform dimension. Below that, landscape compares usable height
		// with real height: if shorter, real height minus usable height is stored; otherwise real
		// width minus usable width. For a 2280x1080 panel with a 2148x1080 usable area the heights
		// match, so 2280 - 2148 = 132 is stored. Portrait always uses the height difference.
		try {
			DisplayMetrics met = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(met);
			display = getWindowManager().getDefaultDisplay();
			realSize = new Point(0, 0);
			display.getRealSize(realSize);
			SharedPreferences.Editor sharedPreferences = prefs.edit();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (met.heightPixels < realSize.y) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						Display display = getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						sharedPreferences.putInt("navigation_size", getRealDisplaySize().y - size.y);
					}else{
						Resources resources = getApplicationContext().getResources();
						int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
						int realHeight = 0;
						if (resourceId > 0) {
							realHeight = resources.getDimensionPixelSize(resourceId);
						}
						sharedPreferences.putInt("navigation_size", realHeight);
					}
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						Display display = getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						sharedPreferences.putInt("navigation_size", getRealDisplaySize().x - size.x);
					}else{
						Resources resources = getApplicationContext().getResources();
						int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
						int realHeight = 0;
						if (resourceId > 0) {
							realHeight = resources.getDimensionPixelSize(resourceId);
						}
						sharedPreferences.putInt("navigation_size", realHeight);
					}
				}
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					sharedPreferences.putInt("navigation_size", getRealDisplaySize().y - size.y);
				}else{
					Resources resources = getApplicationContext().getResources();
					int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
					int realHeight = 0;
					if (resourceId > 0) {
						realHeight = resources.getDimensionPixelSize(resourceId);
					}
					sharedPreferences.putInt("navigation_size", realHeight);
				}
			}
			sharedPreferences.apply();

		}catch(Exception e){
			e.getStackTrace();
		}
	}


	//getRealDisplaySize()を使うと正確なディスプレイサイズが取得できる
	@SuppressLint("NewApi")
	public final Point getRealDisplaySize() {
		// WindowManager から Display を取得
		Display display = getWindowManager().getDefaultDisplay();
		// A local that shadows the field, so calling this never changes the realSize field. It
		// stays (0,0) on API 12 and below or when reflection fails, which makes callers'
		// differences negative or zero.
		Point realSize = new Point(0, 0);

		// Android 4.2 (API 17) 以上の場合
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// メソッドで画面サイズを取得
			display.getRealSize(realSize);
		}
		// Android 3.2 (API 13) 以上の場合
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// API 13 to 16 expose the raw size only through getRawWidth and getRawHeight, reached
			// here by reflection.
			try {
				// Display のメソッドから画面サイズを取得
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				Method mGetRawH = Display.class.getMethod("getRawHeight");

				int realWidth = (Integer) mGetRawW.invoke(display);
				int realHeight = (Integer) mGetRawH.invoke(display);
				realSize.set(realWidth, realHeight);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return realSize;
	}
	//サービスが動作しているかを返す
	public final boolean isLeftServiceRunning() {
		// Returns true on the first running service whose class name equals this package name plus
		// ".FilterLeftService"; an empty list or any exception gives false. The three checks below
		// differ only in the class-name suffix.
		ActivityManager am;
		List<ActivityManager.RunningServiceInfo> list;
		ActivityManager.RunningServiceInfo info;

		try {
			am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			list = am.getRunningServices(Integer.MAX_VALUE); // 引数＝取得するサービス数の上限

			for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {
				info = runningServiceInfo;

				if (info.service.getClassName().equals(getPackageName() + ".FilterLeftService")) {
					return true;
				}
			}
		}catch(Exception e){
			e.getStackTrace();
		}
		return false;
	}
	public final boolean isDetectServiceRunning() {
		ActivityManager am;
		List<ActivityManager.RunningServiceInfo> list;
		ActivityManager.RunningServiceInfo info;
		try {
			am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			list = am.getRunningServices(Integer.MAX_VALUE); // 引数＝取得するサービス数の上限

			for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {
				info = runningServiceInfo;

				if(info.service.getClassName().equals(getPackageName()+".DetectService")) {
					return true;
				}
			}
		}catch(Exception e){
			e.getStackTrace();
		}
		return false;
	}
	public final boolean isNotifiServiceRunning() {
		ActivityManager am;
		List<ActivityManager.RunningServiceInfo> list;
		ActivityManager.RunningServiceInfo info;
		try {
			am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			list = am.getRunningServices(Integer.MAX_VALUE); // 引数＝取得するサービス数の上限

			for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {
				info = runningServiceInfo;

				if(info.service.getClassName().equals(getPackageName()+".NotifiService")) {
					return true;
				}
			}
		}catch(Exception e){
			e.getStackTrace();
		}
		return false;
	}
	public final boolean isScreenSizeServiceRunning() {
		ActivityManager am;
		List<ActivityManager.RunningServiceInfo> list;
		ActivityManager.RunningServiceInfo info;
		try {
			am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			list = am.getRunningServices(Integer.MAX_VALUE); // 引数＝取得するサービス数の上限

			for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {
				info = runningServiceInfo;

				if(info.service.getClassName().equals(getPackageName()+".ScreenSizeService")) {
					return true;
				}
			}
		}catch(Exception e){
			e.getStackTrace();
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		//自動戻るサービスを終了
		try {
			// The auto-back service is only wanted while the user is in the permission settings,
			// so returning here stops it.
			stopService(new Intent(getApplicationContext(), PermissionAutobackService.class));
		}catch(Exception e){
			e.getStackTrace();
		}
		// When no overlay dialog has been built yet, the call on null throws and is caught, so
		// this is harmless on first resume.
		try {
			overlayDialog.dismiss();
		}catch(Exception e){
			e.getStackTrace();
		}
		// "intro_hyoujizumi" defaults to true in onCreate, so this block runs unless something
		// else has set it false.
		if (prefs.getBoolean("intro_hyoujizumi", false)) {
			overlayState = 0;
			//マシュマロ以降の場合、権限が強化されていて、権限を確認する必要あり
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				//マシュマロ(API23)以降の場合の画面オーバーレイのチェック
				if (!canDrawOverlays(this)) {
					// Showing the dialog instead of starting services means none start until the
					// permission is granted and the activity resumes again.
					overlayState = 1;
					//権限してへのボタンを表示
					MainActivity.OverlayPermissionDialog d = new MainActivity.OverlayPermissionDialog();
					d.show(getSupportFragmentManager(), "dialog");
				}
			}
			if (overlayState == 0) {
				// Each service is started only when its preference asks for it and the matching
				// running-check is false, so repeated resumes do not start duplicates.
				if (prefs.getBoolean("app_betsu", false)) {
					if(!isDetectServiceRunning()) {
						startService(new Intent(getApplicationContext(), DetectService.class));
					}
				}
				//通知
				if (prefs.getInt("notifi_pattern", 1) == 1) {
					// Pattern 1 always shows the notification service; pattern 2 shows it only
					// while "dousatyuu" is true; other values start nothing.
					if (!isNotifiServiceRunning()) {
						//通知を表示するサービスを起動
						startService(new Intent(getApplicationContext(), NotifiService.class));
					}
				}
				if (prefs.getInt("notifi_pattern", 1) == 2) {
					if (prefs.getBoolean("dousatyuu", false)) {
						if (!isNotifiServiceRunning()) {
							//通知を表示するサービスを起動
							startService(new Intent(getApplicationContext(), NotifiService.class));
						}
					}
				}
				//サービス起動
				if (prefs.getBoolean("dousatyuu", false)) {
					// Only the left service is checked, and both left and right are started
					// together when it is not running.
					if(!isLeftServiceRunning()) {
						startService(new Intent(getApplicationContext(), FilterLeftService.class));
						startService(new Intent(getApplicationContext(), FilterRightService.class));
					}
				}
				if (prefs.getBoolean("jyouge", false)) {
					if(!isScreenSizeServiceRunning()) {
						startService(new Intent(getApplicationContext(), ScreenSizeService.class));
					}
				}
				// Keeps the promotion dialog below from appearing in the same resume as the rate
				// prompt.
				boolean rate_dialog_visible = false;
				//表示回数が2回未満で、前回から6時間以上経っていたら表示する
				if (prefs.getInt("rate_request_count",0) < 2 && !prefs.getBoolean("rate_zumi", false) && prefs.getLong("rate_time", 0) < System.currentTimeMillis() - 21600000) {
					// Fires when fewer than two prompts have been shown, "rate_zumi" is false and
					// over 21600000 ms (6 h) have passed. The count and time are saved before
					// showing, so a launch with count 0 shows it and stores 1, the next qualifying
					// launch stores 2, and none follow.
					SharedPreferences.Editor sharedPreferences = prefs.edit();
					//カウンタ回数を増やし、その時間を記録する
					sharedPreferences.putInt("rate_request_count", prefs.getInt("rate_request_count", 0) + 1);
					sharedPreferences.putLong("rate_time", System.currentTimeMillis());
					sharedPreferences.apply();
					try {
						//レビューダイアログ
						AppPromotion.RateRequestDialog d = new AppPromotion.RateRequestDialog();
						Bundle bundle = new Bundle();
						bundle.putString("app_name", getString(R.string.app_name));
						bundle.putString("pref_name", prefName);
						d.setArguments(bundle);
						d.show(getSupportFragmentManager(), "dialog");
					}catch(Exception e){
						e.getStackTrace();
					}
					rate_dialog_visible = true;
				}
				try {
					// Offered only from API 24, when none of the three promoted apps is installed,
					// no rate prompt showed this time, it has not been shown before, and over
					// 600000 ms (10 min) have passed since "hdm_apps_time".
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						PackageManager pm = getPackageManager();
						boolean installed = AppPromotion.isFirstAppInstalled(pm) || AppPromotion.isSecondAppInstalled(pm) || AppPromotion.isThirdAppInstalled(pm);
						if (!installed) {
							if (!rate_dialog_visible) {
								if (!prefs.getBoolean("hdm_apps_zumi", false)) {
									if (prefs.getLong("hdm_apps_time", 0) < System.currentTimeMillis() - 600000) {
										//ほかアプリ紹介ダイアログ
										SharedPreferences.Editor sharedPreferences3 = prefs.edit();
										// The flag is saved before showing, so the dialog is
										// offered at most once even if showing it throws.
										sharedPreferences3.putBoolean("hdm_apps_zumi", true);
										sharedPreferences3.apply();
										try {
											AppPromotion.OtherAppsDialog d = new AppPromotion.OtherAppsDialog();
											d.show(getSupportFragmentManager(), "dialog");
										} catch (Exception e) {
											e.getStackTrace();
										}
									}
								}
							}
						}
					}
				}catch(Exception e){
					e.getStackTrace();
				}
			}
		}
	}
}
