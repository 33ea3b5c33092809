/*
 * Static helpers shared by the Robolectric tests through import static: they reach the application
 * and its preferences, launch MainActivity, drain the main looper, and read the shadow
 * application's queues of started activities and of started and stopped services. Reading those
 * queues pops them, so each next, started or stopped call removes what it returns, and tests call
 * clear() before an action to see only that action's effects. Other helpers shape what the app
 * reads from the platform: the running-service list, the usage-stats app op, the accessibility
 * settings and the installed launcher apps. await and pass bridge to wall-clock time for work
 * posted from a Timer thread.
 */
package jp.gartenia.android.touchblock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part shared by the tests: prefs, MainActivity, looper, dialogs, started intents,
 * permissions, installed apps and the app's real-time pollers.
 */
final class ScreenHost {
	/**
	 * Never instantiated; every member is static.
	 */
	private ScreenHost() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// All tests seed and check preferences through this one file name and mode.
		return app().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
	}

	/** MainActivity started by its user with the overlay permission granted, resumed and idle. */
	static MainActivity main() {
		// Overlay permission is set before the build so the activity's create path already sees
		// it; idle afterwards runs the work posted during setup.
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Taps bottom bar item index (0..3). */
	static void tab(MainActivity activity, int index) {
		// index is a child position in bottomNavigation; getChildAt gives null for an index out of
		// range, and the click then throws.
		activity.bottomNavigation.getChildAt(index).performClick();
		idle();
	}

	static void idle() {
		// Runs the main-looper tasks due at the current clock time; tasks delayed past it stay
		// queued.
		ShadowLooper.idleMainLooper();
	}

	static Dialog dialog() {
		// Only the most recently shown dialog is returned, so earlier dialogs must be kept by the
		// caller.
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int id) {
		// Idling after the click lets the handler's posted work (dismiss, preference writes) land
		// before the caller asserts.
		dialog.findViewById(id).performClick();
		idle();
	}

	static Intent nextActivity() {
		// Each call pops the oldest recorded start, or returns null when none is left.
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
		// Started services have a clear method; started activities and stopped services are
		// dropped by popping until null.
		shadowOf(app()).clearStartedServices();
		while (nextActivity() != null) ;
		while (nextStopped() != null) ;
	}

	/** The platform's list of running services: these classes, by their full names. */
	static void running(String... classNames) {
		// Replaces any list set before, so a call with no names leaves the platform reporting no
		// running services.
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
		for (String name : classNames) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			// The package is always this app's, so entries such as "other.FilterLeftService"
			// differ only in the class-name string.
			info.service = new ComponentName(app().getPackageName(), name);
			list.add(info);
		}
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
	}

	/**
	 * Written out rather than read from the app, for the app-op and accessibility-setting strings
	 * below.
	 */
	static final String PKG = "jp.gartenia.android.touchblock";

	/** Usage access (app op) allowed or at its default (not granted). */
	static void usage(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
		// Not granted is MODE_DEFAULT, not MODE_IGNORED.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), PKG,
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
	}

	/** This app's accessibility service listed in the secure settings, or none. */
	static void accessibility(boolean enabled) {
		Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, enabled ? 1 : 0);
		// Both states leave a non-empty list holding another app's reader; only the
		// colon-separated PKG/PKG.Access entry tells them apart.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				enabled ? "com.other/.Reader:" + PKG + "/" + PKG + ".Access" : "com.other/.Reader");
	}

	/** Installs a package with one launcher activity NAME.Main labelled LABEL. */
	static void install(String name, String label) {
		// One ActivityInfo is shared by the package and the resolve info, so a launcher query and
		// a package lookup describe the same activity; nonLocalizedLabel gives the label without
		// any resource.
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = name;
		activity.name = name + ".Main";
		activity.nonLocalizedLabel = label;
		activity.applicationInfo = new ApplicationInfo();
		activity.applicationInfo.packageName = name;
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = activity.applicationInfo;
		info.activities = new ActivityInfo[] {activity};
		shadowOf(app().getPackageManager()).installPackage(info);
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = activity;
		resolve.nonLocalizedLabel = label;
		// Each install adds another match for the launcher query, so repeated calls list several
		// apps.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
	}

	/** Simple names of the services started (or stopped) since the last call, in order. */
	static List<String> started() {
		List<String> names = new ArrayList<>();
		// getShortClassName gives ".Name" for a class inside the app's package and substring(1)
		// drops that dot; for a class outside the package there is no leading dot and the first
		// letter is lost.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) names.add(i.getComponent().getShortClassName().substring(1));
		return names;
	}

	static List<String> stopped() {
		List<String> names = new ArrayList<>();
		for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; ) names.add(i.getComponent().getShortClassName().substring(1));
		return names;
	}

	/** The next started service intent for the class, dropping others before it. */
	static Intent startedIntent(Class<?> type) {
		// Intents for other classes met on the way are popped and lost.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(type.getName())) return i;
		}
		throw new AssertionError("not started: " + type.getSimpleName());
	}

	/** Lets the app's real-time pollers tick (Timer thread posting to the main looper) until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 4000 ms of real time in rounds 10 ms apart, idling each round so work posted by
		// the Timer thread runs.
		for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return;
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// passes.
		assertTrue("poller never got there", condition.getAsBoolean());
	}

	/** Lets real time pass with the looper idled, for checks that nothing happens. */
	static void pass(long millis) throws InterruptedException {
		// Sleep first, then idle, so anything posted during the wait runs before the caller checks
		// that nothing changed.
		Thread.sleep(millis);
		ShadowLooper.idleMainLooper();
	}

	/** Launches MainActivity (overlays allowed) and opens the per-app tab from the bottom bar. */
	static ActivityController<MainActivity> openTab() {
		ShadowSettings.setCanDrawOverlays(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewGroup) controller.get().findViewById(R.id.bottom_navigation)).getChildAt(1).performClick();
		// Commits the fragment change from the tab click before idling, so the tab's own start
		// work runs now.
		controller.get().getSupportFragmentManager().executePendingTransactions();
		ShadowLooper.idleMainLooper();
		// Drained so a test sees only the services its own actions start and stop.
		started();
		stopped();
		return controller;
	}

	static Fragment fragment(ActivityController<MainActivity> controller, String tag) {
		controller.get().getSupportFragmentManager().executePendingTransactions();
		// A null tag means the fragment in R.id.container.
		return tag == null ? controller.get().getSupportFragmentManager().findFragmentById(R.id.container)
				: controller.get().getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The dialog fragment shown under the tag "dialog", of the given type. */
	static Dialog dialog(ActivityController<MainActivity> controller, Class<?> type) {
		// With no "dialog" fragment the cast gives null and the isInstance check fails; a fragment
		// of another type throws ClassCastException.
		DialogFragment shown = (DialogFragment) fragment(controller, "dialog");
		assertTrue(type.isInstance(shown));
		assertTrue(shown.getDialog().isShowing());
		return shown.getDialog();
	}
}
