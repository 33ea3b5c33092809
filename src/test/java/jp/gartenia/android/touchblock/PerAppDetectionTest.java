package jp.gartenia.android.touchblock;

import static jp.gartenia.android.touchblock.ScreenHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.AppSettingsFragment;

/** Per-app detection: accessibility (Access), usage stats (DetectService), permission auto-back. */
@RunWith(RobolectricTestRunner.class)
public class PerAppDetectionTest {
	/**
	 * Simple names of the services expected to start when blocking begins. The expected list is
	 * compared with started() in full, so the order matters.
	 */
	private static final List<String> FILTERS_ON = Arrays.asList("FilterLeftService", "FilterRightService", "NotifiService", "WidgetService", "LayerService");
	/**
	 * Service controllers created by a test are kept here and destroyed after it, so polling
	 * started in one test does not continue past it.
	 */
	private final List<ServiceController<?>> running = new ArrayList<>();

	@After
	public void stopTimers() {
		for (ServiceController<?> s : running) s.destroy();
	}

	/**
	 * Feeds Access a window-state-changed event with the given package and class, the same call
	 * the system makes when a window comes to the front.
	 */
	private static void window(Access access, String pkg, String cls) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setClassName(cls);
		access.onAccessibilityEvent(event);
	}

	/**
	 * Records a move-to-foreground usage event stamped now in the shadow UsageStatsManager; the
	 * next DetectService tick picks it up.
	 */
	private static void foreground(String pkg) {
		UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usm).addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
	}

	/**
	 * Blocking counts as on only when both flags are true; a missing key reads as false.
	 */
	private static boolean blocking() {
		return prefs().getBoolean("dousatyuu", false) && prefs().getBoolean("app_betsu_jikkoutyuu", false);
	}

	@Test
	public void accessibilityEventOfACheckedAppStartsBlocking() {
		install("com.example.a", "Alpha");
		prefs().edit().putBoolean("detect_by_accessibility", true).putBoolean("app_betsu", true).putBoolean("com.example.a", true).commit();
		Access access = Robolectric.buildService(Access.class).create().get();
		window(access, "com.example.a", "com.example.a.Main");
		assertEquals(FILTERS_ON, started());
		assertTrue(blocking());
	}

	@Test
	public void accessibilityDetectionFollowsTheAppInFront() throws Exception {
		install("com.example.a", "Alpha");
		install("com.example.b", "Bravo");
		install("com.example.home", "Home");
		// com.example.a gets a real second activity, whereas the Toast class used below matches no
		// activity at all.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.a", "com.example.a.Second"));
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = app().getPackageManager().getActivityInfo(new ComponentName("com.example.home", "com.example.home.Main"), 0);
		// Registers com.example.home as the HOME resolver, which lets Access recognise the
		// launcher window.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		prefs().edit().putBoolean("detect_by_accessibility", true).putBoolean("app_betsu", true)
				.putBoolean("com.example.a", true).putBoolean("com.example.b", false).putInt("notifi_pattern", 2).commit();
		Access access = Robolectric.buildService(Access.class).create().get();
		window(access, "com.example.a", "com.example.a.Main");
		// The result is ignored here; the assertions below call started() again after the next
		// events.
		started();
		// another activity of the same app, and a window that is no activity: nothing
		window(access, "com.example.a", "com.example.a.Second");
		window(access, "com.example.b", "android.widget.Toast");
		assertEquals(Arrays.asList(), started());
		assertTrue(blocking());
		// the home screen shown right after an app is passed over
		window(access, "com.example.home", "com.example.home.Main");
		assertEquals(Arrays.asList(), stopped());
		assertTrue(blocking());
		// an unchecked app stops the filters and (pattern 2) the notification
		window(access, "com.example.b", "com.example.b.Main");
		// notifi_pattern 2 adds NotifiService to the stopped filters. Widget and layer are started
		// again, and both blocking flags are cleared.
		assertEquals(Arrays.asList("FilterLeftService", "FilterRightService", "NotifiService"), stopped());
		assertEquals(Arrays.asList("WidgetService", "LayerService"), started());
		assertFalse(prefs().getBoolean("dousatyuu", true) || prefs().getBoolean("app_betsu_jikkoutyuu", true));
		// per-app off, or usage mode: events change nothing
		prefs().edit().putBoolean("app_betsu", false).commit();
		window(access, "com.example.a", "com.example.a.Main");
		prefs().edit().putBoolean("app_betsu", true).putBoolean("detect_by_accessibility", false).commit();
		window(access, "com.example.a", "com.example.a.Main");
		assertEquals(Arrays.asList(), started());
		assertFalse(blocking());
	}

	@Test
	public void usageDetectionStartsBlockingOnTheNextTick() throws Exception {
		prefs().edit().putBoolean("detect_by_accessibility", false).putBoolean("app_betsu", true).putBoolean("com.example.a", true).commit();
		usage(true);
		ShadowSettings.setCanDrawOverlays(true);
		Robolectric.buildActivity(MainActivity.class).setup();
		// DetectService is built from the intent MainActivity started, instead of one made by the
		// test.
		ServiceController<DetectService> detect = Robolectric.buildService(DetectService.class, startedIntent(DetectService.class)).create().startCommand(0, 1);
		running.add(detect);
		started();
		foreground("com.example.a");
		await(PerAppDetectionTest::blocking);
		assertEquals(FILTERS_ON, started());
		// The polling service runs in the foreground under this notification id.
		assertEquals(111111, shadowOf(detect.get()).getLastForegroundNotificationId());
	}

	@Test
	public void usageDetectionPausesWhileTheScreenIsOffAndStopsInAccessibilityMode() throws Exception {
		// Both blocking flags start true, as if com.example.a were already being blocked.
		prefs().edit().putBoolean("detect_by_accessibility", false).putBoolean("app_betsu", true)
				.putBoolean("com.example.a", true).putBoolean("dousatyuu", true).putBoolean("app_betsu_jikkoutyuu", true).commit();
		usage(true);
		ServiceController<DetectService> detect = Robolectric.buildService(DetectService.class, new Intent(app(), DetectService.class)).create().startCommand(0, 1);
		running.add(detect);
		foreground("com.example.a");
		// Waits until one tick has seen com.example.a, so the screen-off broadcast arrives after
		// polling has begun.
		await(() -> detect.get().lastApp.equals("com.example.a"));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		foreground("com.example.b");
		// Over 1300 ms with the screen off, no tick reacts to com.example.b: blocking stays on and
		// nothing is stopped.
		pass(1300);
		assertTrue(blocking());
		assertEquals(Arrays.asList(), stopped());
		// screen on: polling resumes and the unkeyed app in front stops the filters
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		await(() -> !prefs().getBoolean("dousatyuu", true));
		assertFalse(prefs().getBoolean("app_betsu_jikkoutyuu", true));
		// Only the two filters stop here, unlike the pattern-2 case above, where the notification
		// stops as well.
		assertEquals(Arrays.asList("FilterLeftService", "FilterRightService"), stopped());
		// per-app off: the tick leaves everything alone
		prefs().edit().putBoolean("app_betsu", false).commit();
		started();
		foreground("com.example.a");
		// 1100 ms with per-app off changes nothing, even though a checked app is now in front.
		pass(1100);
		assertFalse(prefs().getBoolean("dousatyuu", true));
		assertEquals(Arrays.asList(), started());

		prefs().edit().putBoolean("detect_by_accessibility", true).commit();
		// A fresh start command in accessibility mode makes the service stop itself.
		detect.startCommand(0, 2);
		assertTrue(shadowOf(detect.get()).isStoppedBySelf());
	}

	@Test
	public void autobackFromTheUsageGuideReturnsToTheAppOnceAccessIsAllowed() throws Exception {
		prefs().edit().putBoolean("detect_by_accessibility", false).commit();
		usage(false);
		// Turning the power row on without usage access opens the usage guide; its button starts
		// the autoback service, whose intent is captured below.
		ActivityController<MainActivity> tab = openTab();
		tab.get().findViewById(R.id.layout0).performClick();
		dialog(tab, AppSettingsFragment.UsageGuideDialog.class).findViewById(R.id.dialog_button2).performClick();
		Intent intent = startedIntent(PermissionAutobackService.class);
		// Discards the settings screen started by the guide, so the reads below see only the
		// autoback service's own start.
		shadowOf(app()).clearNextStartedActivities();
		ServiceController<PermissionAutobackService> autoback = Robolectric.buildService(PermissionAutobackService.class, intent).create().startCommand(0, 1);
		running.add(autoback);
		pass(800);
		assertNull(shadowOf(app()).getNextStartedActivity());
		usage(true);
		await(() -> shadowOf(autoback.get()).isStoppedBySelf());
		Intent main = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// NEW_TASK is set on the intent because the activity is started from a service, not an
		// activity.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Without the "save" extra, nothing is written to syokai_permission_ok_zumi.
		assertFalse(prefs().contains("syokai_permission_ok_zumi"));

		// started with "save" as well, it stores the per-app flags before returning
		prefs().edit().putBoolean("app_betsu", false).commit();
		intent = new Intent(app(), PermissionAutobackService.class).putExtra("usage", true).putExtra("save", true);
		ServiceController<PermissionAutobackService> saving = Robolectric.buildService(PermissionAutobackService.class, intent).create().startCommand(0, 1);
		running.add(saving);
		await(() -> shadowOf(saving.get()).isStoppedBySelf());
		assertTrue(prefs().getBoolean("app_betsu", false) && prefs().getBoolean("syokai_permission_ok_zumi", false));
	}

	@Test
	public void autobackFromTheOverlayDialogStartsTheAppOnce() throws Exception {
		// Without overlay permission MainActivity shows a dialog; its second button starts the
		// autoback service with the "overlay" extra and opens the overlay settings screen.
		ShadowSettings.setCanDrawOverlays(false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button2).performClick();
		Intent intent = startedIntent(PermissionAutobackService.class);
		assertTrue(intent.getBooleanExtra("overlay", false));
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
		// a second start while the first poll runs still brings the app back once
		ServiceController<PermissionAutobackService> autoback = Robolectric.buildService(PermissionAutobackService.class, intent).create().startCommand(0, 1).startCommand(0, 2);
		running.add(autoback);
		pass(800);
		assertNull(shadowOf(app()).getNextStartedActivity());
		ShadowSettings.setCanDrawOverlays(true);
		// peekNextStartedActivity() does not consume the intent, so the next line can still read
		// it.
		await(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		pass(800);
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(prefs().contains("syokai_permission_ok_zumi"));
	}
}
