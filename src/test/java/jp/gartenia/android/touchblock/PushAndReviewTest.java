/*
 * Robolectric tests for the push-message service, the trampoline activity MainActivity0, the
 * Review prompt and the tap path of the filter notification. Each test feeds an intent to a built
 * component, then pops what the shadow application recorded through ScreenHost's nextActivity and
 * nextService, so the order of those recorded starts matters. deliver dresses a plain intent as a
 * push delivery, and the tests then read the posted notification from the NotificationManager
 * shadow. Preferences persist within a test, so the review test clears them between its two
 * halves.
 */
package jp.gartenia.android.touchblock;

import static jp.gartenia.android.touchblock.ScreenHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushAndReviewTest {

	/**
	 * Looked up from the current test application on each call, so a test only sees notifications
	 * posted during that test.
	 */
	private static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The push server's delivery: the messaging event intent, run through to the service's stop. */
	private static void deliver(Intent message) {
		// The action and the explicit class name together make the intent the one the service
		// receives on delivery; buildService hands this exact intent to onStartCommand.
		message.setAction("com.google.firebase.MESSAGING_EVENT");
		message.setClassName(app(), MyFirebaseMessagingService.class.getName());
		ServiceController<MyFirebaseMessagingService> controller = Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
		// Destroy runs only when the service called stopSelf, so a service still working after
		// startCommand is left created.
		if (shadowOf(controller.get()).isStoppedBySelf()) controller.destroy();
	}

	@Test
	public void pushMessageNotificationTapOpensMainActivity0ThenMain() throws Exception {
		// Data ("kind") plus the notification title and body is the shape that posts; the next
		// test shows that dropping either part posts nothing.
		deliver(new Intent().putExtra("kind", "news")
				.putExtra("gcm.notification.title", "New app").putExtra("gcm.notification.body", "Try it"));
		// getNotification returns null for an id never posted, so a missing post shows up as a
		// NullPointerException on the next line.
		Notification notification = shadowOf(notifications()).getNotification(6521);
		assertEquals("my_channel_id_03", notification.getChannelId());
		assertEquals("New app", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Try it", notification.extras.getString(Notification.EXTRA_TEXT));
		// Robolectric records the started activity instead of launching it, and nextActivity pops
		// that record.
		notification.contentIntent.send();
		Intent tap = nextActivity();
		assertEquals(MainActivity0.class.getName(), tap.getComponent().getClassName());
		// Built from the tapped intent itself so the activity sees its extras; by the end of setup
		// it has finished and queued MainActivity.
		Activity opened = Robolectric.buildActivity(MainActivity0.class, tap).setup().get();
		assertTrue(opened.isFinishing());
		assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void messageWithoutDataPostsNothingAndClickActionOpensStorePage() {
		// Three deliveries: a notification part without data, an empty intent, and data without a
		// notification part; none of them may post.
		deliver(new Intent().putExtra("from", "server")
				.putExtra("gcm.notification.title", "New app").putExtra("gcm.notification.body", "Try it"));
		deliver(new Intent());
		deliver(new Intent().putExtra("kind", "news")); // data without a notification part
		assertEquals(0, shadowOf(notifications()).size());

		// A launch carrying click_action must open the store page for that package and start
		// nothing else.
		Intent launch = new Intent(app(), MainActivity0.class).putExtra("click_action", "com.example.x");
		Activity opened = Robolectric.buildActivity(MainActivity0.class, launch).setup().get();
		assertTrue(opened.isFinishing());
		Intent store = nextActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.x", store.getDataString());
		assertNull(nextActivity());
	}

	@Test
	public void reviewButtonsMarkReviewedAndBackIsIgnored() {
		// Back does not finish Review, while button1 finishes it and stores the flag without
		// starting any activity.
		ActivityController<Review> later = Robolectric.buildActivity(Review.class).setup();
		later.get().onBackPressed();
		assertFalse(later.get().isFinishing());
		later.get().findViewById(R.id.button1).performClick();
		assertTrue(later.get().isFinishing());
		assertTrue(prefs().getBoolean("reviewzumi", false));
		assertNull(nextActivity());

		// Cleared so that the second half proves button2 stores the flag itself, not the value
		// left by button1.
		prefs().edit().clear().apply();
		Review rate = Robolectric.buildActivity(Review.class).setup().get();
		rate.findViewById(R.id.button2).performClick();
		assertTrue(rate.isFinishing());
		assertTrue(prefs().getBoolean("reviewzumi", false));
		Intent store = nextActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
	}

	@Test
	public void filterNotificationTapOpensChannelSettings() throws Exception {
		// Set before main() so the launch starts the filter services; the loop drains every
		// started service and keeps the last FilterLeftService intent.
		prefs().edit().putBoolean("dousatyuu", true).apply();
		main();
		Intent filter = null;
		for (Intent intent; (intent = nextService()) != null; ) {
			if (intent.getComponent().getClassName().equals(FilterLeftService.class.getName())) filter = intent;
		}
		// Running the service posts notification 111111; clear() then drops the starts recorded so
		// far, so the next nextActivity is the tap.
		Robolectric.buildService(FilterLeftService.class, filter).create().startCommand(0, 1);
		clear();
		shadowOf(notifications()).getNotification(111111).contentIntent.send();
		Intent tap = nextActivity();
		Activity settings = Robolectric.buildActivity(NotifiSettingActivity100.class, tap).setup().get();
		assertTrue(settings.isFinishing());
		Intent channel = nextActivity();
		assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
		assertEquals("my_channel_id_0111111", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
		assertEquals(app().getPackageName(), channel.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}
}
