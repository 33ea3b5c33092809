/*
 * Checks the notification, status-toast overlay, quick-settings tile, home-screen widget and boot
 * receivers against the blocking flag dousatyuu. Each test seeds preferences, starts or clicks a
 * surface, then compares the service names Host reports and what the surface shows. host.start
 * returns the built service, run is called after a click before reading, and take and queued give
 * the recorded names as bracketed strings, so the order in which the app starts services is part
 * of every expected value. Host.ProviderUpdates is installed as a shadow through @Config, and
 * overlay permission is granted before each test.
 */
package jp.gartenia.android.touchblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** The ways to switch blocking besides the app: notification, toast, tile, widget, boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ProviderUpdates.class)
public class SwitchSurfacesTest {
	/**
	 * JUnit builds a new test instance per test, so each test gets its own Host and no state
	 * carries over.
	 */
	private final Host host = new Host();
	private final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void grant() {
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** The ongoing notification as the status bar shows it. */
	private View notificationView() {
		// contentView is a RemoteViews; apply inflates it under a throwaway FrameLayout so its ids
		// can be found and its clicks performed.
		return shadowOf(notifications).getNotification(111).contentView.apply(host.app, new FrameLayout(host.app));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String string(int id) {
		return host.app.getString(id);
	}

	@Test
	public void notificationShowsStateAndItsButtonSwitches() {
		host.start(new Intent(host.app, NotifiService.class));
		// Drops what the service's own start recorded, so the later take lists only the click's
		// effects.
		host.take();
		assertTrue((shadowOf(notifications).getNotification(111).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		View view = notificationView();
		// Joining both texts checks the state line and the button caption in one assertion: te128
		// with te0015 while off.
		assertEquals(string(R.string.te128) + " " + string(R.string.te0015), text(view, R.id.text0) + " " + text(view, R.id.button_text));
		view.findViewById(R.id.view3).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		// view1 is the switch: after run, blocking is on and the switches, filters, notification,
		// widget and toast services start in this order.
		view.findViewById(R.id.view1).performClick();
		host.run();
		assertTrue(host.prefs.getBoolean("dousatyuu", false));
		assertEquals("started [NotifiSwitchService, FilterLeftService, FilterRightService, NotifiService, WidgetService, LayerService] stopped []", host.take());
		view = notificationView();
		assertEquals(string(R.string.te127) + " " + string(R.string.te0016), text(view, R.id.text0) + " " + text(view, R.id.button_text));

		// The second click switches off, clears both flags and stops all four filter services,
		// including the "2" pair.
		view.findViewById(R.id.view1).performClick();
		host.run();
		assertFalse(host.prefs.getBoolean("dousatyuu", true));
		assertFalse(host.prefs.getBoolean("syudou_jikkoutyuu", true));
		assertTrue(host.take().endsWith("stopped [FilterLeftService, FilterRightService, FilterLeftService2, FilterRightService2]"));
		assertEquals(string(R.string.te128), text(notificationView(), R.id.text0));
	}

	@Test
	public void notificationChannelFollowsPriorityAndTheNotificationGoesWithTheService() {
		// commit rather than apply, so the value is on disk before the start reads it; priority 1
		// gives channel my_channel_id_02 at IMPORTANCE_MIN and priority 3 gives my_channel_id_01
		// at IMPORTANCE_LOW.
		host.prefs.edit().putInt("priority", 1).commit();
		host.start(new Intent(host.app, NotifiService.class));
		Notification notification = shadowOf(notifications).getNotification(111);
		assertEquals("my_channel_id_02", notification.getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_MIN, notifications.getNotificationChannel("my_channel_id_02").getImportance());
		host.prefs.edit().putInt("priority", 3).commit();
		host.start(new Intent(host.app, NotifiService.class));
		assertEquals("my_channel_id_01", shadowOf(notifications).getNotification(111).getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("my_channel_id_01").getImportance());
		// running is keyed by class name; destroying the service must remove notification 111.
		host.running.remove(NotifiService.class.getName()).destroy();
		assertNull(shadowOf(notifications).getNotification(111));
	}

	@Test
	public void switchFollowsNotificationPatternAndReopensTheShownApp() {
		// Pattern 3 leaves the notification alone both ways; the switch always stops itself.
		host.prefs.edit().putInt("notifi_pattern", 3).commit();
		NotifiSwitchService service = host.start(new Intent(host.app, NotifiSwitchService.class));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// With dousatyuu unset the first switch turns blocking on and starts the filters; the
		// second turns it off and starts only the widget and toast services, with no notification
		// either way.
		assertEquals("[FilterLeftService, FilterRightService, WidgetService, LayerService]", host.queued());
		host.start(new Intent(host.app, NotifiSwitchService.class));
		assertEquals("[WidgetService, LayerService]", host.queued());
		assertNull(shadowOf(host.app).getNextStartedActivity());

		// Pattern 1 brings the notification back on stop; with the app on screen it is reopened.
		host.prefs.edit().putInt("notifi_pattern", 1).putBoolean("dousatyuu", true).putBoolean("first_hyoujityuu", true).commit();
		host.start(new Intent(host.app, NotifiSwitchService.class));
		assertEquals("[NotifiService, WidgetService, LayerService]", host.queued());
		Intent reopen = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
		assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void statusToastShowsStateAndGoesAfterItsTime() {
		host.prefs.edit().putBoolean("dousatyuu", true).commit();
		LayerService service = host.start(new Intent(host.app, LayerService.class));
		View toast = service.overlayView;
		assertEquals(string(R.string.te127), text(toast, R.id.text100));
		assertEquals(View.VISIBLE, toast.findViewById(R.id.thumb_toast0).getVisibility());
		// A new start replaces the toast on screen.
		host.prefs.edit().putBoolean("dousatyuu", false).commit();
		// Taken before the second start, so the deadlines below count from when the new toast
		// appeared.
		long shown = SystemClock.uptimeMillis();
		host.start(new Intent(host.app, LayerService.class));
		assertFalse(host.windows().contains(toast));
		toast = service.overlayView;
		assertEquals(string(R.string.te128), text(toast, R.id.text100));
		// Shown for 2 s, then a 450 ms fade (Robolectric's clock runs on while the fade-in plays).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown + 1990 - SystemClock.uptimeMillis()));
		assertTrue(host.windows().contains(toast));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertFalse(host.windows().contains(toast));
		assertTrue(shadowOf(service).isStoppedBySelf());

		// Emptied so the next start builds a fresh LayerService; with toast_message false it stops
		// itself without adding a window.
		host.running.clear();
		host.prefs.edit().putBoolean("toast_message", false).commit();
		service = host.start(new Intent(host.app, LayerService.class));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(host.windows().isEmpty());
	}

	@Test
	public void quickSettingsTileFollowsBlockingAndSwitchesIt() {
		// Built directly; onStartListening reads dousatyuu to set the tile's state.
		QuickSettingTileService tile = Robolectric.buildService(QuickSettingTileService.class).create().get();
		host.prefs.edit().putBoolean("dousatyuu", true).commit();
		tile.onStartListening();
		assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
		tile.onClick();
		host.run();
		// The tile click turns blocking off, so no filter service appears among the first starts.
		assertTrue(host.take().startsWith("started [NotifiSwitchService, NotifiService, WidgetService, LayerService]"));
		assertFalse(host.prefs.getBoolean("dousatyuu", true));
		tile.onStartListening();
		assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
	}

	@Test
	public void blockWidgetShowsStateAndItsTouchSwitches() {
		AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
		// Creating the widget starts WidgetService only, and the image shows off.
		int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_main);
		host.run();
		assertEquals("started [WidgetService] stopped []", host.take());
		assertEquals(R.mipmap.widget_block_off, image(widgets, id));

		// A touch sends the widget's PendingIntent. Its intent names only the touch action: the
		// system resolves it through the manifest filter (Robolectric's send refuses an implicit
		// service intent as a client call would), so the host does that part.
		PendingIntent touch = Host.clickIntent(shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetview));
		// The touch targets a service; the host starts the saved intent directly.
		assertTrue(shadowOf(touch).isService());
		host.start(shadowOf(touch).getSavedIntent());
		// The image already shows on after the touch start alone, before run, and stays on once
		// blocking is on.
		assertEquals(R.mipmap.widget_block_on, image(widgets, id));
		host.run();
		assertTrue(host.prefs.getBoolean("dousatyuu", false));
		assertTrue(host.take().startsWith("started [WidgetService, NotifiSwitchService, FilterLeftService, FilterRightService"));
		assertEquals(R.mipmap.widget_block_on, image(widgets, id));

		// The second touch is read again from the widget's current view and mirrors the first: off
		// at once, and dousatyuu false after run.
		host.start(shadowOf(Host.clickIntent(shadowOf(widgets).getViewFor(id).findViewById(R.id.widgetview))).getSavedIntent());
		assertEquals(R.mipmap.widget_block_off, image(widgets, id));
		host.run();
		assertFalse(host.prefs.getBoolean("dousatyuu", true));
		assertEquals(R.mipmap.widget_block_off, image(widgets, id));
	}

	private static int image(AppWidgetManager widgets, int id) {
		ImageView image = shadowOf(widgets).getViewFor(id).findViewById(R.id.ImageViewId);
		// The resource the drawable was created from identifies which image the widget shows.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void bootAndPackageReplacedRestartBlocking() {
		host.prefs.edit().putBoolean("dousatyuu", true).putBoolean("syudou_jikkoutyuu", true).putInt("notifi_pattern", 1).commit();
		// Sent as a real broadcast to the receivers the app registers; idling delivers it.
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		host.run();
		assertEquals("started [FilterLeftService, FilterRightService, NotifiService] stopped []", host.take());
		// Two windows are expected once the two filter services have run.
		assertEquals(2, host.windows().size());
		assertTrue(shadowOf(notifications).getNotification(111) != null);

		host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		ShadowLooper.idleMainLooper();
		assertEquals("[FilterLeftService, FilterRightService, NotifiService]", host.queued());
		// The package-replaced receiver checks the action: fed a boot intent directly, it queues
		// nothing.
		BroadcastReceiver update = shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)).get(0);
		update.onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("[]", host.queued());
	}

	@Test
	public void bootStartsOnlyWhatThePrefsAskFor() {
		// get(0) takes the first receiver registered for each action.
		BroadcastReceiver boot = shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0);
		BroadcastReceiver update = shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)).get(0);
		Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
		// Each case is a space-separated preference spec and the expected queued starts, run once
		// through each receiver.
		String[][] cases = {
				// prefs (nothing stored: no notification pattern, detection by accessibility), expected
				{"", "[]"},
				{"dousatyuu notifi_pattern=1", "[NotifiService]"},
				{"dousatyuu notifi_pattern=2", "[NotifiService]"},
				{"notifi_pattern=2", "[]"},
				{"syudou_jikkoutyuu", "[]"},
				{"jyouge app_betsu", "[ScreenSizeService]"},
				{"app_betsu detect_by_accessibility=false", "[DetectService]"},
		};
		for (String[] c : cases) {
			for (BroadcastReceiver receiver : new BroadcastReceiver[]{boot, update}) {
				// Cleared for every case and receiver, so no preference leaks between runs.
				android.content.SharedPreferences.Editor editor = host.prefs.edit().clear();
				// A bare name stores true, "=false" stores false, any other value an int:
				// "app_betsu detect_by_accessibility=false" stores app_betsu true and
				// detect_by_accessibility false; "" splits to one empty token that is skipped.
				for (String pref : c[0].split(" ")) {
					if (pref.isEmpty()) continue;
					String[] kv = pref.split("=");
					if (kv.length == 1) editor.putBoolean(kv[0], true);
					else if (kv[1].equals("false")) editor.putBoolean(kv[0], false);
					else editor.putInt(kv[0], Integer.parseInt(kv[1]));
				}
				editor.commit();
				// The package-replaced receiver gets its own action here, unlike the boot intent
				// the earlier test fed it.
				receiver.onReceive(host.app, receiver == boot ? new Intent(Intent.ACTION_BOOT_COMPLETED) : replaced);
				// The message names the spec and the receiver class, so a failure points to its
				// case.
				assertEquals(c[0] + " " + receiver.getClass().getSimpleName(), c[1], host.queued());
			}
		}
	}
}
