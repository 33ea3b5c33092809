/*
 * Tests the two ways to switch per-app blocking from outside the app: the home-screen widget
 * (WidgetProvider2 drawn by WidgetService2) and the App_short shortcut activity. Both flip
 * app_betsu only when the permission of the current detection mode is present, but always allow
 * turning it off. In usage mode they also start or stop DetectService, and WidgetService2 is
 * restarted so the widget icon follows the state. The tests run with the Host.ProviderUpdates
 * shadow.
 */
package jp.gartenia.android.touchblock;

import static jp.gartenia.android.touchblock.ScreenHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Per-app widget (WidgetProvider2, WidgetService2) and the per-app shortcut (App_short). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ProviderUpdates.class)
public class PerAppSwitchTest {
	/**
	 * The widget registers its PendingIntent with this exact action; tap() looks it up by the same
	 * string.
	 */
	private static final String TOUCH = PKG + ".intent.ACTION_WIDGET_TOUCH2";

	/**
	 * Reads the views applied to the widget from the shadow AppWidgetManager and returns the
	 * resource id its image was created from, so the on/off mipmaps can be compared.
	 */
	private static int icon(int widget) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		ImageView image = shadowOf(manager).getViewFor(widget).findViewById(R.id.ImageViewId);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** Widget tap: the launcher sends the widget's PendingIntent; the system resolves it to its service. */
	private static void tap() {
		// FLAG_NO_CREATE returns only a PendingIntent that already exists. If the widget never
		// registered one, this yields null and the next line fails.
		PendingIntent pending = PendingIntent.getService(app(), 0, new Intent(TOUCH), PendingIntent.FLAG_NO_CREATE);
		Intent intent = shadowOf(pending).getSavedIntent();
		ResolveInfo target = app().getPackageManager().resolveService(intent, 0);
		assertEquals(WidgetService2.class.getName(), target.serviceInfo.name);
		// Robolectric does not run started services by itself, so the resolved intent is delivered
		// to WidgetService2 by hand.
		Robolectric.buildService(WidgetService2.class, intent).create().startCommand(0, 1);
	}

	/** A per-app widget placed on the home screen: the provider's update starts the service that draws it. */
	private static int widget() {
		// createWidget runs the provider's update; the service that update started is then run by
		// the test so the widget gets drawn.
		int widget = shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider2.class, R.layout.widget_main2);
		Robolectric.buildService(WidgetService2.class, startedIntent(WidgetService2.class)).create().startCommand(0, 1);
		return widget;
	}

	private static Activity shortcut(Intent launch) {
		return Robolectric.buildActivity(App_short.class, launch).setup().get();
	}

	@Test
	public void widgetUpdateDrawsTheStateAndItsTapTurnsUsageDetectionOn() {
		prefs().edit().putBoolean("detect_by_accessibility", false).putBoolean("app_betsu", false).commit();
		usage(true);
		int widget = widget();
		assertEquals(R.mipmap.widget_app_off, icon(widget));

		tap();
		assertEquals("Per-app blocking on", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("app_betsu", false));
		assertEquals(Arrays.asList("DetectService"), started());
		assertEquals(R.mipmap.widget_app_on, icon(widget));
	}

	@Test
	public void widgetTapNeedsTheModesPermissionToTurnOnAndAlwaysTurnsOff() {
		prefs().edit().putBoolean("detect_by_accessibility", false).putBoolean("app_betsu", false).commit();
		int widget = widget();
		usage(false);
		tap();
		assertEquals("Per-app blocking needs a permission. Grant it in the app first.", ShadowToast.getTextOfLatestToast());
		prefs().edit().putBoolean("detect_by_accessibility", true).commit();
		accessibility(false);
		tap();
		// Two toasts show that each refused tap produced exactly one message, and app_betsu stays
		// false after both.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Per-app blocking needs a permission. Grant it in the app first.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("app_betsu", true));
		assertEquals(R.mipmap.widget_app_off, icon(widget));

		accessibility(true);
		tap();
		assertTrue(prefs().getBoolean("app_betsu", false));
		// Accessibility mode starts no DetectService; only usage mode polls.
		assertEquals(Arrays.asList(), started());

		// Turning off needs no permission check: the mode is switched to usage, and the tap still
		// turns per-app off and stops DetectService.
		prefs().edit().putBoolean("detect_by_accessibility", false).commit();
		tap();
		assertEquals("Per-app blocking off", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("app_betsu", true));
		assertEquals(Arrays.asList("DetectService"), stopped());
		assertEquals(R.mipmap.widget_app_off, icon(widget));
	}

	@Test
	public void shortcutTurnsPerAppOffAndReturnsItself() {
		prefs().edit().putBoolean("detect_by_accessibility", false).putBoolean("app_betsu", true).commit();
		// Launched as ACTION_CREATE_SHORTCUT, the activity toggles the state (here on to off) and
		// also returns the shortcut definition, whose launch intent points back at App_short.
		Activity activity = shortcut(new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app(), App_short.class));
		assertFalse(prefs().getBoolean("app_betsu", true));
		assertEquals("Per-app blocking off", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("DetectService"), stopped());
		assertEquals(Arrays.asList("WidgetService2"), started());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Per-app ON/OFF", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(App_short.class.getName(), launch.getComponent().getClassName());
	}

	@Test
	public void shortcutTurnsOnOnlyWithTheModesPermission() {
		// A plain launch rather than a create-shortcut request; each shortcut(launch) builds a new
		// activity, and every call toggles once.
		Intent launch = new Intent(app(), App_short.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		prefs().edit().putBoolean("detect_by_accessibility", true).putBoolean("app_betsu", false).commit();
		accessibility(false);
		assertTrue(shortcut(launch).isFinishing());
		assertEquals("Per-app blocking needs a permission. Grant it in the app first.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("app_betsu", true));
		// Even a refused toggle restarts WidgetService2.
		assertEquals(Arrays.asList("WidgetService2"), started());

		accessibility(true);
		shortcut(launch);
		assertEquals("Per-app blocking on", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("app_betsu", false));
		assertEquals(Arrays.asList("WidgetService2"), started());

		prefs().edit().putBoolean("detect_by_accessibility", false).putBoolean("app_betsu", false).commit();
		usage(false);
		shortcut(launch);
		assertFalse(prefs().getBoolean("app_betsu", true));
		usage(true);
		shortcut(launch);
		assertTrue(prefs().getBoolean("app_betsu", false));
		// Accumulated since the last read: the refused usage-mode launch starts WidgetService2,
		// and the accepted one starts DetectService and then WidgetService2.
		assertEquals(Arrays.asList("WidgetService2", "DetectService", "WidgetService2"), started());
	}
}
