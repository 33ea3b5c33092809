/*
 * Checks two things in MainActivity: what each options-menu item starts, and the promotion dialogs
 * that appear on resume. Those dialogs are driven by timestamps, counters and done-flags in
 * SharedPreferences. The tests seed those values relative to System.currentTimeMillis(), resume an
 * activity and count the dialogs Robolectric's ShadowDialog records. The resulting flags are then
 * read back from prefs().
 */
package jp.gartenia.android.touchblock;

import static jp.gartenia.android.touchblock.ScreenHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import promotion.AppPromotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuAndPromotionTest {

	/**
	 * Fails unless the intent was wrapped in a chooser, and returns the intent inside it. A null
	 * argument gives a NullPointerException instead.
	 */
	private static Intent chooserOf(Intent started) {
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		return started.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void optionsMenuItems() {
		MainActivity activity = main();
		clear();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));
		Intent share = chooserOf(nextActivity());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(activity.getString(R.string.app_name)));
		assertTrue(text, text.contains("details?id=jp.gartenia.android.touchblock"));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_mail));
		Intent mail = chooserOf(nextActivity());
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The model, API and version lines must appear in exactly this order, each ending in a
		// newline.
		assertTrue(body, body.contains("Model: " + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT + "\nApp Version: 1.0\n"));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_review));
		// Lets the review dialog show before getLatestAlertDialog() reads it.
		idle();
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(review.isShowing());
		assertEquals(activity.getString(R.string.app_name), shadowOf(review).getTitle().toString());

		// The first click starts nothing because no activity resolves the policy intent yet. After
		// a resolver is registered for that exact VIEW intent, the second click starts it, so the
		// item checks whether the intent can be resolved before starting it.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.privacy));
		assertNull(nextActivity());
		Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-privacy.example/policy"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(policy, browser);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.privacy));
		assertEquals(policy.getData(), nextActivity().getData());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_apps));
		assertEquals("market://search?q=pub:Sample Publisher", nextActivity().getData().toString());
	}

	/**
	 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000, so 7 * HOUR is 25,200,000.
	 */
	private static final long HOUR = 3600000L;

	private static String store(String pkg) {
		return "market://details?id=" + pkg;
	}

	/**
	 * The seeded prefs are a rate_time seven hours old and an hdm_apps_time one hour old. On the
	 * first resume only the rate request shows; rating then stops further requests. On the second
	 * resume the other-apps list shows, and on the third nothing new appears.
	 */
	@Test
	public void resumeShowsRateRequestThenOtherAppsOnce() {
		long now = System.currentTimeMillis();
		prefs().edit().putLong("rate_time", now - 7 * HOUR).putLong("hdm_apps_time", now - HOUR).apply();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Overlay permission is granted before setup so that the overlay dialog (see
		// PerAppDetectionTest) does not add to the dialog counts below.
		ShadowSettings.setCanDrawOverlays(true);
		MainActivity activity = controller.setup().get();
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.promo_rate_request_message), shadowOf(rate).getMessage().toString());
		assertEquals(1, prefs().getInt("rate_request_count", 0));
		assertTrue(prefs().getLong("rate_time", 0) >= now);
		assertFalse(prefs().getBoolean("hdm_apps_zumi", true));
		clear();
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs().getBoolean("rate_zumi", false));
		assertEquals(store(activity.getPackageName()), nextActivity().getDataString());

		controller.pause().resume();
		idle();
		// getShownDialogs() accumulates over the test, so 2 means exactly one new dialog on this
		// resume, and rate_request_count staying at 1 shows the rate request was not shown again.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.promo_other_apps_title), shadowOf(apps).getTitle().toString());
		assertTrue(prefs().getBoolean("hdm_apps_zumi", false));
		assertEquals(1, prefs().getInt("rate_request_count", 0));
		// The second item of the list opens the store page of the stopwatch app.
		shadowOf(apps).clickOnItem(1);
		assertEquals(store("jp.gartenia.android.stopwatch"), nextActivity().getDataString());

		controller.pause().resume();
		idle();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	/** Resumes a new MainActivity on the given prefs and returns how many dialogs it showed. */
	private static int dialogsOnResume(long rateAge, int rateCount, boolean rated, long appsAge) {
		// All prefs are cleared first, so each call depends only on these four values. Ages are
		// subtracted from now: rateAge 7 * HOUR puts rate_time seven hours back, and an age of 0
		// stamps the time as now.
		long now = System.currentTimeMillis();
		prefs().edit().clear().putLong("rate_time", now - rateAge).putInt("rate_request_count", rateCount)
				.putBoolean("rate_zumi", rated).putLong("hdm_apps_time", now - appsAge).apply();
		// Resets the shadow's dialog list so the returned count covers this resume only.
		ShadowDialog.reset();
		main();
		return ShadowDialog.getShownDialogs().size();
	}

	@Test
	public void promotionDialogsHeldBackByCountTimeRatingAndInstalledApps() {
		// 300,000 ms, which is below the ten-minute delay for the other-apps list.
		long fiveMinutes = 300000L;
		// rate request: at most twice, six hours apart, never after rating; declining still counts
		assertEquals(0, dialogsOnResume(7 * HOUR, 2, false, 0));
		assertEquals(0, dialogsOnResume(5 * HOUR, 0, false, 0));
		assertEquals(0, dialogsOnResume(7 * HOUR, 0, true, 0));
		assertEquals(1, dialogsOnResume(7 * HOUR, 1, false, 0));
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		// Declining leaves rate_zumi false but still raises the count from 1 to 2, which reaches
		// the cap.
		rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(rate.isShowing());
		assertFalse(prefs().getBoolean("rate_zumi", true));
		assertEquals(2, prefs().getInt("rate_request_count", 0));
		// other apps: ten minutes after the first start, only when none of the three is installed
		assertEquals(0, dialogsOnResume(0, 0, false, fiveMinutes));
		assertFalse(prefs().getBoolean("hdm_apps_zumi", true));
		// Each listed app is installed alone and removed before the next, so every case has
		// exactly one of them present; with any one present the list is not shown even two hours
		// in.
		for (String app : AppPromotion.OTHER_APPS) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			shadowOf(app().getPackageManager()).installPackage(info);
			assertEquals(app, 0, dialogsOnResume(0, 0, false, 2 * HOUR));
			assertFalse(prefs().getBoolean("hdm_apps_zumi", true));
			shadowOf(app().getPackageManager()).removePackage(app);
		}
		assertEquals(1, dialogsOnResume(0, 0, false, 2 * HOUR));
		assertTrue(prefs().getBoolean("hdm_apps_zumi", false));
	}
}
