package jp.gartenia.android.touchblock;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** The host's part shared by the tests: prefs, MainActivity, looper, dialogs, started intents. */
final class ScreenHost {
	private ScreenHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
	}

	/** MainActivity started by its user with the overlay permission granted, resumed and idle. */
	static MainActivity main() {
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Taps bottom bar item index (0..3). */
	static void tab(MainActivity activity, int index) {
		activity.bottomNavigation.getChildAt(index).performClick();
		idle();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	static Intent nextActivity() {
		return shadowOf(app()).getNextStartedActivity();
	}

	static Intent nextService() {
		return shadowOf(app()).getNextStartedService();
	}

	static Intent nextStopped() {
		return shadowOf(app()).getNextStoppedService();
	}

	/** Forgets every start and stop recorded so far. */
	static void clear() {
		shadowOf(app()).clearStartedServices();
		while (nextActivity() != null) ;
		while (nextStopped() != null) ;
	}

	/** The platform's list of running services: these classes, by their full names. */
	static void running(String... classNames) {
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (String name : classNames) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app().getPackageName(), name);
			list.add(info);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}
}
