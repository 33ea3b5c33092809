/*
 * Robolectric tests that start the overlay services through Host and inspect the windows those
 * services add to the shadow window manager. They check geometry, colour, overlay type and removal
 * on destroy, and they time the slide animations by idling the main looper. Each test seeds prefs
 * in setUp, drives services with start and run, and compares the start/stop log through take.
 * Rotation is simulated by setting the land qualifier and calling onConfigurationChanged; overlay
 * permission is switched through ShadowSettings.
 */
package jp.gartenia.android.touchblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import app.settings.ScreenSizeView;

/** The overlay services: the four edge strips, the screen size watcher and the pop image. */
@RunWith(RobolectricTestRunner.class)
public class EdgeFilterServicesTest {
	/**
	 * The order matters: startStrips returns windows in this order, and the geometry asserts index
	 * into that list.
	 */
	private static final List<Class<? extends Service>> STRIPS = Arrays.asList(
			FilterLeftService.class, FilterRightService.class, FilterLeftService2.class, FilterRightService2.class);
	/**
	 * JUnit builds a new instance per test, so each test gets its own Host and the running map and
	 * logs never carry over between tests.
	 */
	private final Host host = new Host();

	@Before
	public void setUp() {
		// Permission is granted by default so the services add windows; the permission test
		// revokes it itself.
		ShadowSettings.setCanDrawOverlays(true);
		// commit stores the values synchronously, before any service reads them. The 800 of
		// metrics_height2 becomes the strips' length in every geometry assert.
		host.prefs.edit().putInt("left_width", 60).putInt("right_width", 70).putInt("metrics_height2", 800)
				.putInt("block_color", 5).putInt("intensity", 40).commit();
	}

	private Intent intent(Class<?> type) {
		return new Intent(host.app, type);
	}

	/**
	 * Each start is expected to add exactly one window, so taking the last entry of windows()
	 * after each start pairs that window with its service.
	 */
	private List<View> startStrips() {
		List<View> windows = new ArrayList<>();
		for (Class<? extends Service> type : STRIPS) {
			host.start(intent(type));
			windows.add(host.windows().get(host.windows().size() - 1));
		}
		return windows;
	}

	/** Width, height, gravity, x and y of the window. */
	private static String geometry(View window) {
		WindowManager.LayoutParams p = Host.params(window);
		// Gravity is printed in hex so the expected strings can be built from Gravity constants;
		// TOP|START, for example, prints as 800033.
		return p.width + "x" + p.height + " " + Integer.toHexString(p.gravity) + " " + p.x + "," + p.y;
	}

	private static void idle(long millis) {
		// Advances the looper clock by millis and runs whatever falls due, which is how the slide
		// animations complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void edgeStripsAreSizedAndColouredFromPrefsAndGoOnStop() {
		List<View> windows = startStrips();
		// In portrait the main strips run down the left and right edges at their widths, and the
		// second strips span the top and bottom using those widths as heights.
		assertEquals("60x800 " + Integer.toHexString(Gravity.TOP | Gravity.START) + " 0,0", geometry(windows.get(0)));
		assertEquals("70x800 " + Integer.toHexString(Gravity.TOP | Gravity.END) + " 0,0", geometry(windows.get(1)));
		assertEquals("800x60 " + Integer.toHexString(Gravity.TOP | Gravity.CENTER_HORIZONTAL) + " 0,0", geometry(windows.get(2)));
		assertEquals("800x70 " + Integer.toHexString(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) + " 0,0", geometry(windows.get(3)));
		idle(600); // the slide-in runs
		for (View window : windows) {
			// Colour 5 at intensity 40 gives alpha 102, which is 40 percent of 255; the RGB part
			// comes from the colour choice.
			assertEquals(Color.argb(102, 27, 160, 251), ((ColorDrawable) window.findViewById(R.id.main).getBackground()).getColor());
			assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, Host.params(window).type);
		}
		// Each controller is destroyed directly, without run, so onDestroy is exercised; the
		// windows remain until the slide-out finishes.
		for (Class<? extends Service> type : STRIPS) host.running.remove(type.getName()).destroy();
		idle(400); // after the slide-out
		assertTrue(host.windows().isEmpty());
	}

	@Test
	public void landscapeSwapsTheEdgesAndRotationReplacesTheStrip() {
		List<View> portrait = startStrips();
		// The qualifier change only updates resources, so each service is told through an explicit
		// onConfigurationChanged.
		RuntimeEnvironment.setQualifiers("+land");
		for (Class<? extends Service> type : STRIPS) {
			host.service(type).onConfigurationChanged(host.app.getResources().getConfiguration());
		}
		List<View> windows = host.windows();
		assertEquals(4, windows.size());
		// Rotation replaces the windows rather than resizing them, so no portrait view survives.
		for (View old : portrait) assertFalse(windows.contains(old));
		// In landscape the main strips become the top and bottom bands, and the second strips
		// become the side bands.
		assertEquals("800x60 " + Integer.toHexString(Gravity.TOP | Gravity.START) + " 0,0", geometry(windows.get(0)));
		assertEquals("800x70 " + Integer.toHexString(Gravity.BOTTOM | Gravity.START) + " 0,0", geometry(windows.get(1)));
		assertEquals("60x800 " + Integer.toHexString(Gravity.START | Gravity.CENTER) + " 0,0", geometry(windows.get(2)));
		assertEquals("70x800 " + Integer.toHexString(Gravity.END | Gravity.CENTER_VERTICAL) + " 0,0", geometry(windows.get(3)));
		idle(600);
	}

	@Test
	public void secondBottomStripClearsTheNavigationBarUnlessTheBarsAreHidden() {
		// With navigation_size 96 and window_status 0, the bottom strip is offset by the
		// navigation size.
		host.prefs.edit().putInt("navigation_size", 96).putInt("window_status", 0).commit();
		host.start(intent(FilterRightService2.class));
		assertEquals(-96, Host.params(host.service(FilterRightService2.class).overlayView).y);
		// Status 3 brings the offset back to 0.
		host.prefs.edit().putInt("window_status", 3).commit();
		host.start(intent(FilterRightService2.class));
		assertEquals(0, Host.params(host.service(FilterRightService2.class).overlayView).y);
		// In landscape with status 1, the same -96 offset moves from y to x.
		RuntimeEnvironment.setQualifiers("+land");
		host.prefs.edit().putInt("window_status", 1).commit();
		host.start(intent(FilterRightService2.class));
		assertEquals(-96, Host.params(host.service(FilterRightService2.class).overlayView).x);
		// Three starts of the same service reuse one instance and leave one window, so each start
		// replaces the previous window.
		assertEquals(1, host.windows().size());
		idle(600);
	}

	@Test
	public void withoutOverlayPermissionEachOverlayServiceStopsItself() {
		// Permission is revoked before any start, so every onStartCommand sees it missing.
		ShadowSettings.setCanDrawOverlays(false);
		for (Class<? extends Service> type : STRIPS) {
			// start returns the service after its first command, and isStoppedBySelf shows that it
			// called stopSelf.
			assertTrue(shadowOf((Service) host.start(intent(type))).isStoppedBySelf());
		}
		assertTrue(shadowOf((Service) host.start(intent(PopService.class))).isStoppedBySelf());
		assertTrue(host.windows().isEmpty());
		// The strips still went to the foreground first, as a foreground start requires.
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(manager).getNotification(111111));
	}

	@Test
	public void mainStripsBringUpTheSecondStripsWithTheirFlagsWhenTopBottomIsOn() {
		// With jyouge on, each main strip also starts its second strip and the size watcher.
		host.prefs.edit().putBoolean("jyouge", true).commit();
		// Extras on a main strip's intent reach its second strip: animation false for the left
		// strip here, intensity true for the right strip below.
		host.start(intent(FilterLeftService.class).putExtra("animation", false));
		// run drains the starts the first strip queued, so ScreenSizeService and
		// FilterLeftService2 appear in the log before the next main strip.
		host.run();
		host.start(intent(FilterRightService.class).putExtra("intensity", true));
		host.run();
		assertEquals("started [FilterLeftService, ScreenSizeService, FilterLeftService2, FilterRightService, FilterRightService2] stopped []", host.take());
		assertFalse(host.service(FilterLeftService2.class).animationEnabled);
		// The left intent carried no intensity extra, so its second strip has intensityMode false.
		assertFalse(host.service(FilterLeftService2.class).intensityMode);
		assertTrue(host.service(FilterRightService2.class).animationEnabled);
		assertTrue(host.service(FilterRightService2.class).intensityEnabled);
		// With the watcher running it is not started again; the second strip takes the new flags.
		host.start(intent(FilterLeftService.class).putExtra("intensity", true));
		host.run();
		assertEquals("started [FilterLeftService, FilterLeftService2] stopped []", host.take());
		assertTrue(host.service(FilterLeftService2.class).intensityMode);
		idle(600);
	}

	@Test
	public void screenSizeWatcherTurnsWindowHeightsIntoWindowStatus() {
		// A stale status 2 is stored so the test can see the watcher overwrite it when it starts.
		host.prefs.edit().putInt("window_status", 2).commit();
		ScreenSizeService service = host.start(intent(ScreenSizeService.class));
		host.run();
		ScreenSizeView view = service.overlayView;
		assertTrue(host.windows().contains(view));
		// The window takes no width but spans the full height, so its measured height follows the
		// usable screen.
		assertEquals(0, Host.params(view).width);
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, Host.params(view).height);
		assertEquals(0, host.prefs.getInt("window_status", -1));

		// A device whose navigation bar takes 50 px: real height 520, app height 470.
		WindowManager windowManager = (WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE);
		shadowOf(windowManager.getDefaultDisplay()).setRealHeight(520);
		int statusBar = host.app.getResources().getDimensionPixelSize(
				host.app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
		int[][] cases = {{520, 3}, {470, 1}, {470 - statusBar, 0}, {300, 2}};
		for (int[] c : cases) {
			// Reset to -1 on each round so a value left from the previous case cannot pass the
			// assertion.
			host.prefs.edit().putInt("window_status", -1).commit();
			WindowManager.LayoutParams params = Host.params(view);
			params.height = c[0];
			windowManager.updateViewLayout(view, params);
			// idle(0) runs the layout pass without advancing time, so a matched height is written
			// at once.
			idle(0);
			assertEquals(c[0], view.getHeight());
			// Height 300 matches no known height, so right after layout the pref is still -1; the
			// other heights are already final.
			assertEquals(c[1] == 2 ? -1 : c[1], host.prefs.getInt("window_status", -1));
			idle(500); // an unmatched height settles after half a second
			assertEquals(c[1], host.prefs.getInt("window_status", -1));
		}
		// A listener cleared while an unmatched height waits is not called.
		WindowManager.LayoutParams unmatched = Host.params(view);
		unmatched.height = 310;
		windowManager.updateViewLayout(view, unmatched);
		idle(0);
		// Clearing the listener before the 500 ms settle ends means the delayed callback finds
		// none; the listener is restored afterwards for the next part.
		view.setOnScreenSizeChangedListener(null);
		idle(500);
		view.setOnScreenSizeChangedListener(service);
		host.run();
		// The log still holds only the watcher's own start, so neither the settled statuses nor
		// the cleared listener queued any service.
		assertEquals("started [ScreenSizeService] stopped []", host.take());

		// While the right strip runs, each new status restarts the second right strip.
		host.start(intent(FilterRightService.class));
		// Drains the right strip's start and then clears the log.
		host.run().take();
		for (int height : new int[] {520, 470}) {
			WindowManager.LayoutParams params = Host.params(view);
			params.height = height;
			windowManager.updateViewLayout(view, params);
			idle(0);
			host.run();
			assertEquals("started [FilterRightService2] stopped [FilterRightService2]", host.take());
		}
		// Destroying the watcher removes its window at once, with no slide animation.
		host.running.remove(ScreenSizeService.class.getName()).destroy();
		assertFalse(host.windows().contains(view));
		idle(600);
	}

	@Test
	public void popServiceShowsItsImageOnceAtTheBottomEnd() {
		// popView is the single pop window; the second start below must not add another.
		PopService service = host.start(intent(PopService.class));
		View window = service.popView;
		assertNotNull(window.findViewById(R.id.quick_img));
		assertEquals(Gravity.BOTTOM | Gravity.END, Host.params(window).gravity);
		host.start(intent(PopService.class));
		assertEquals(Arrays.asList(window), host.windows());
		idle(600);
		// The pop animation has finished within the 600 ms of idle time.
		assertTrue(service.animationDone);
		host.running.remove(PopService.class.getName()).destroy();
		// 300 ms lets the exit run before the window is checked.
		idle(300);
		assertTrue(host.windows().isEmpty());
		// The service was removed from running by hand, so service() now returns null.
		assertNull(host.service(PopService.class));
	}
}
