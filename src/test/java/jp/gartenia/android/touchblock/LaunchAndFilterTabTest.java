/*
 * Robolectric tests that launch MainActivity and drive its controls with clicks and synthetic
 * touch drags. They then read back the prefs it writes, the views it shows and, through Host, the
 * services it starts and stops. launch builds a fresh activity and runs the Host until nothing is
 * left, so each assertion sees the settled result of the action. Knob and slider values are
 * reached by computing touch points from the target value rather than by setting the widgets
 * directly.
 */
package jp.gartenia.android.touchblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Launch, bottom bar and the filter tab: start/stop, colours, widths, intensity, top/bottom. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndFilterTabTest {
	private final Host host = new Host();
	private MainActivity activity;

	@Before
	public void grant() {
		// Overlay permission is granted by default; the launch test revokes it for its first part.
		ShadowSettings.setCanDrawOverlays(true);
	}

	private MainActivity launch() {
		// Each call builds a new activity and replaces the field, so view() always reads the
		// latest activity.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling first lets the activity post its service starts, and run then starts them.
		ShadowLooper.idleMainLooper();
		host.run();
		return activity;
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private String containerTab() {
		// Fragment transactions from a tab click are committed asynchronously; executing them
		// first lets the lookup find the new tab.
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName();
	}

	private static int colorOf(View window) {
		return ((ColorDrawable) window.findViewById(R.id.main).getBackground()).getColor();
	}

	/** A finger put down at (x0, y0), moved to (x, y) and lifted, in the view's coordinates. */
	private static void drag(View view, float x0, float y0, float x, float y) {
		// All three events share the down time t; the move and the up come 50 ms and 100 ms later,
		// so together they read as one gesture.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Drags the knob round to the angle of the given value (0..100 over 270 degrees from 135). */
	private static void turn(View knob, int value) {
		// Value 80, for example, gives 135 + 216 = 351 degrees. Because y points down on screen,
		// the angle grows clockwise.
		double angle = Math.toRadians(135 + value * 2.7);
		// The point lies 40 px from the centre at that angle; with down and up at the same point,
		// the knob is set without any drag path.
		float x = (float) (knob.getWidth() / 2f + 40 * Math.cos(angle)), y = (float) (knob.getHeight() / 2f + 40 * Math.sin(angle));
		drag(knob, x, y, x, y);
	}

	@Test
	public void launchSeedsDefaultsAndShowsFilterTab() {
		launch();
		// These are the values written on a launch with empty prefs.
		assertEquals(50, host.prefs.getInt("left_width", 0));
		assertEquals(50, host.prefs.getInt("right_width", 0));
		assertEquals(1, host.prefs.getInt("block_color", 0));
		assertEquals(1, host.prefs.getInt("notifi_pattern", 0));
		assertEquals(5, host.prefs.getInt("priority", 0));
		assertTrue(host.prefs.getBoolean("toast_message", false));
		assertTrue(host.prefs.getBoolean("same_value", false));
		assertFalse(host.prefs.getBoolean("dousatyuu", true));
		assertTrue(host.prefs.getInt("metrics_height2", 0) > 0);
		assertEquals("FilterSettingsFragment", containerTab());
		// Only the notification service starts, because dousatyuu is false after seeding.
		assertEquals("[NotifiService]", host.started.toString());
	}

	@Test
	public void launchChecksOverlayPermissionAndStartsWhatPrefsSay() {
		// Denied: the permission dialog shows and nothing starts.
		ShadowSettings.setCanDrawOverlays(false);
		launch();
		// The permission dialog is the most recent dialog, and finding dialog_button2 shows that
		// its own layout was inflated.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.dialog_button2));
		assertEquals("[]", host.started.toString());
		// Finished so the next launch builds a separate activity.
		activity.finish();

		// Granted while blocking: both filters and the notification; a stored width survives.
		ShadowSettings.setCanDrawOverlays(true);
		host.prefs.edit().putBoolean("dousatyuu", true).putInt("left_width", 80).commit();
		// Clears the log so the next assertion counts only this launch.
		host.take();
		launch();
		assertEquals("[NotifiService, FilterLeftService, FilterRightService]", host.started.toString());
		assertEquals(80, host.prefs.getInt("left_width", 0));
		// The running left strip's window width is 80, so the stored value, not the default,
		// reaches the service.
		assertEquals(80, Host.params(host.service(FilterLeftService.class).overlayView).width);

		// Launched again while they run: nothing is started twice.
		host.take();
		launch();
		// All three services are still in running and reported by Host, and this launch starts
		// none of them again.
		assertEquals("[]", host.started.toString());

		// Pattern 2 shows the notification only while blocking.
		host.running.remove(NotifiService.class.getName()).destroy();
		host.run().take();
		host.prefs.edit().putBoolean("dousatyuu", false).putInt("notifi_pattern", 2).commit();
		launch();
		// With pattern 2 and blocking off, nothing starts, not even the notification.
		assertEquals("[]", host.started.toString());
	}

	@Test
	public void bottomBarSwitchesTabs() {
		launch();
		ViewGroup bar = view(R.id.bottom_navigation);
		String[] tabs = {"FilterSettingsFragment", "AppSettingsFragment", "SettingsFragment", "ShortcutFragment"};
		// Visits tabs 1, 2 and 3, then returns to 0, so every click switches away from the current
		// tab.
		for (int index : new int[]{1, 2, 3, 0}) {
			assertTrue(bar.getChildAt(index).performClick());
			assertEquals(tabs[index], containerTab());
		}
	}

	@Test
	public void startStopButtonTogglesBlocking() {
		launch();
		host.take();
		// One click sets both flags and the label synchronously; the services start only when run
		// is called.
		assertTrue(view(R.id.button).performClick());
		assertTrue(host.prefs.getBoolean("dousatyuu", false));
		assertTrue(host.prefs.getBoolean("syudou_jikkoutyuu", false));
		assertEquals(activity.getString(R.string.te0016), ((TextView) view(R.id.button_text)).getText().toString());
		host.run();
		assertEquals("started [FilterLeftService, FilterRightService, NotifiService, WidgetService, LayerService] stopped []", host.take());
		assertTrue(host.windows().containsAll(Arrays.asList(host.service(FilterLeftService.class).overlayView,
				host.service(FilterRightService.class).overlayView, host.service(LayerService.class).overlayView)));
		List<View> strips = Arrays.asList(host.service(FilterLeftService.class).overlayView, host.service(FilterRightService.class).overlayView);

		// With pattern 2 the notification belongs to blocking, so the stop below also stops
		// NotifiService.
		host.prefs.edit().putInt("notifi_pattern", 2).commit();
		assertTrue(view(R.id.button).performClick());
		assertFalse(host.prefs.getBoolean("dousatyuu", true));
		assertFalse(host.prefs.getBoolean("syudou_jikkoutyuu", true));
		assertEquals(activity.getString(R.string.te0015), ((TextView) view(R.id.button_text)).getText().toString());
		host.run();
		// The second strips appear as stopped even though they never ran, because Host logs every
		// stop and ignores the ones for services that are not running.
		assertEquals("started [WidgetService, LayerService] stopped [FilterLeftService, FilterRightService, NotifiService, FilterLeftService2, FilterRightService2]", host.take());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the strips slide out, then go
		assertFalse(host.windows().contains(strips.get(0)) || host.windows().contains(strips.get(1)));
	}

	@Test
	public void colourRowsStoreColourAndRestartRunningFilters() {
		launch();
		host.take();
		// Stopped: the colour is stored and shown, nothing starts.
		assertTrue(view(R.id.filter_layout2).performClick());
		assertEquals(2, host.prefs.getInt("block_color", 0));
		assertEquals("started [] stopped []", host.run().take());

		view(R.id.button).performClick();
		host.run().take();
		// Full intensity makes the strips opaque, so the expected colour below has alpha 255.
		host.prefs.edit().putInt("intensity", 100).commit();
		assertTrue(view(R.id.filter_layout3).performClick());
		assertEquals(3, host.prefs.getInt("block_color", 0));
		int[] checks = {R.id.filter_check1, R.id.filter_check2, R.id.filter_check3, R.id.filter_check4, R.id.filter_check5};
		for (int n = 0; n < 5; n++) {
			// For colour 3 only the third check, at index 2, is visible; the others are INVISIBLE,
			// so they keep their space.
			assertEquals(n == 2 ? View.VISIBLE : View.INVISIBLE, view(checks[n]).getVisibility());
		}
		// The running strips are started again to take the new colour. No stop is logged, so the
		// same instances receive a new start command.
		assertEquals("started [FilterLeftService, FilterRightService] stopped []", host.run().take());
		assertEquals(Color.argb(255, 0x4e, 0x4e, 0x4e), colorOf(host.service(FilterLeftService.class).overlayView));
		assertEquals(Color.argb(255, 0x4e, 0x4e, 0x4e), colorOf(host.service(FilterRightService.class).overlayView));
	}

	@Test
	public void widthKnobsMoveLinesAndRestartFiltersOnRelease() {
		launch();
		view(R.id.button).performClick();
		host.run().take();
		// Density is truncated to an int; at density 1, for example, a width of 80 gives a line
		// margin of 79.
		int density = (int) activity.getResources().getDisplayMetrics().density;
		// With same_value on, this one knob sets both widths.
		turn(view(R.id.croller), 80);
		assertEquals(80, host.prefs.getInt("left_width", 0));
		assertEquals(80, host.prefs.getInt("right_width", 0));
		assertEquals(80 - density, ((ViewGroup.MarginLayoutParams) view(R.id.left_line).getLayoutParams()).leftMargin);
		assertEquals(80 - density, ((ViewGroup.MarginLayoutParams) view(R.id.right_line).getLayoutParams()).rightMargin);
		// The strips restart on release, with animation off.
		assertEquals("started [FilterLeftService, FilterRightService] stopped []", host.run().take());
		assertFalse(host.service(FilterLeftService.class).animation_enabled);
		assertFalse(host.service(FilterRightService.class).animationEnabled);
		assertEquals(80, Host.params(host.service(FilterLeftService.class).overlayView).width);
		assertEquals(80, Host.params(host.service(FilterRightService.class).overlayView).width);

		// "Same value" unticked: only the left side changes.
		assertTrue(view(R.id.checkbox1).performClick());
		assertFalse(host.prefs.getBoolean("same_value", true));
		turn(view(R.id.croller), 30);
		assertEquals(30, host.prefs.getInt("left_width", 0));
		assertEquals(80, host.prefs.getInt("right_width", 0));
		assertEquals(80 - density, ((ViewGroup.MarginLayoutParams) view(R.id.right_line).getLayoutParams()).rightMargin);
		// Only the left strip restarts, because only the left width changed.
		assertEquals("started [FilterLeftService] stopped []", host.run().take());
	}

	@Test
	public void intensitySliderRecoloursRunningStrips() {
		launch();
		view(R.id.button).performClick();
		// Colour 5 is stored before run, so the strips start with it.
		host.prefs.edit().putInt("block_color", 5).commit();
		host.run().take();
		View slider = view(R.id.intensity_slider);
		// The track width inside the padding; a drag to 40 percent of it sets the value to 40.
		int width = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
		float y = slider.getHeight() / 2f;
		drag(slider, slider.getPaddingLeft(), y, slider.getPaddingLeft() + width * 0.4f, y);
		assertEquals(40, host.prefs.getInt("intensity", 0));
		assertEquals("40", ((TextView) view(R.id.intensity_slider_suuti)).getText().toString());
		View left = host.service(FilterLeftService.class).overlayView;
		// The running strips are started again with the intensity flag; no stop is logged.
		assertEquals("started [FilterLeftService, FilterRightService] stopped []", host.run().take());
		assertTrue(host.service(FilterLeftService.class).intensity_enabled);
		assertTrue(host.service(FilterRightService.class).intensityMode);
		// The strip already shown is recoloured in place, not added again.
		assertEquals(left, host.service(FilterLeftService.class).overlayView);
		// 40 percent of 255 gives alpha 102 over the RGB of colour 5, the same colour the overlay
		// service test expects.
		assertEquals(Color.argb(102, 27, 160, 251), colorOf(left));
	}

	@Test
	public void topBottomOptionStartsAndStopsSecondStrips() {
		launch();
		host.take();
		// Stopped: only the size watcher starts.
		assertTrue(view(R.id.checkbox2).performClick());
		assertTrue(host.prefs.getBoolean("jyouge", false));
		assertEquals("started [ScreenSizeService] stopped []", host.run().take());
		view(R.id.checkbox2).performClick();
		// Unticking the option stops the watcher.
		assertEquals("started [] stopped [ScreenSizeService]", host.run().take());

		view(R.id.button).performClick();
		host.run().take();
		view(R.id.checkbox2).performClick();
		// With blocking on, the option starts the watcher first and then both second strips.
		assertEquals("started [ScreenSizeService, FilterLeftService2, FilterRightService2] stopped []", host.run().take());
		List<View> added = Arrays.asList(host.service(FilterLeftService2.class).overlayView,
				host.service(FilterRightService2.class).overlayView, host.service(ScreenSizeService.class).overlayView);
		assertTrue(host.windows().containsAll(added));
		view(R.id.checkbox2).performClick();
		assertFalse(host.prefs.getBoolean("jyouge", true));
		// The second strips are stopped first, and the watcher after them.
		assertEquals("started [] stopped [FilterLeftService2, FilterRightService2, ScreenSizeService]", host.run().take());
		// 400 ms covers the slide-out, after which all three windows are gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		for (View window : added) assertFalse(host.windows().contains(window));
	}
}
