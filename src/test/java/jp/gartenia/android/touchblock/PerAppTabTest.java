/*
 * Drives the per-app tab of MainActivity and AppListActivity. On the tab, the power row (layout0)
 * toggles app_betsu, layout1 opens the app list and layout2 opens the detection-mode dialog. When
 * the chosen mode lacks its permission, a guide dialog leads to the system settings, and the next
 * resume undoes the setting if access is still missing. The list tests check the order of items
 * and that each per-package flag and the selected_app count are stored.
 */
package jp.gartenia.android.touchblock;

import static jp.gartenia.android.touchblock.ScreenHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.settings.AppSettingsFragment;
import model.AppItem;

/** Per-app tab (AppSettingsFragment with its dialogs) and the app list (AppListActivity). */
@RunWith(RobolectricTestRunner.class)
public class PerAppTabTest {

	/**
	 * Root view of the fragment that ScreenHost.fragment returns for this controller.
	 */
	private static View tab(ActivityController<MainActivity> c) {
		return fragment(c, null).getView();
	}

	/**
	 * The id must name a TextView; anything else throws ClassCastException.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void powerRowSwitchesUsageDetectionAndAppRowOpensTheList() {
		prefs().edit().putBoolean("detect_by_accessibility", false).commit();
		usage(true);
		ActivityController<MainActivity> c = openTab();
		View tab = tab(c);
		assertEquals("OFF", text(tab, R.id.power_text));

		tab.findViewById(R.id.layout0).performClick();
		assertTrue(prefs().getBoolean("app_betsu", false));
		assertTrue(((Switch) tab.findViewById(R.id.onoff1)).isChecked());
		assertEquals("ON", text(tab, R.id.power_text));
		// Turning on starts DetectService and then WidgetService2; turning off stops DetectService
		// but still restarts WidgetService2, so the widget redraws both times.
		assertEquals(Arrays.asList("DetectService", "WidgetService2"), started());

		tab.findViewById(R.id.layout0).performClick();
		assertFalse(prefs().getBoolean("app_betsu", true));
		assertEquals("OFF", text(tab, R.id.power_text));
		assertEquals(Arrays.asList("DetectService"), stopped());
		assertEquals(Arrays.asList("WidgetService2"), started());

		tab.findViewById(R.id.layout1).performClick();
		assertEquals(AppListActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accessibilityModeNeedsTheServiceListedInSecureSettings() {
		prefs().edit().putBoolean("detect_by_accessibility", true).putBoolean("app_betsu", false).commit();
		accessibility(false);
		ActivityController<MainActivity> c = openTab();
		View tab = tab(c);
		tab.findViewById(R.id.layout0).performClick();
		// Accessibility mode refuses before storing anything: the guide shows and app_betsu stays
		// false.
		Dialog guide = dialog(c, AppSettingsFragment.AccessibilityGuideDialog.class);
		assertFalse(prefs().getBoolean("app_betsu", true));
		// "Open settings": autoback service for accessibility, then the accessibility settings
		guide.findViewById(R.id.dialog_button2).performClick();
		Intent autoback = startedIntent(PermissionAutobackService.class);
		assertTrue(autoback.getBooleanExtra("accessibility", false));
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
		assertFalse(guide.isShowing());
		// back from the settings without enabling it: the resume undoes app_betsu
		c.pause().resume();
		assertFalse(prefs().getBoolean("app_betsu", true));
		assertEquals("OFF", text(tab, R.id.power_text));
		// The result is ignored so that the next assertion on started() covers only the second
		// click.
		started();

		accessibility(true);
		tab.findViewById(R.id.layout0).performClick();
		assertTrue(prefs().getBoolean("app_betsu", false));
		assertEquals("ON", text(tab, R.id.power_text));
		// Accessibility mode starts only WidgetService2, with no DetectService, and a later resume
		// keeps app_betsu on.
		assertEquals(Arrays.asList("WidgetService2"), started());
		c.pause().resume();
		assertTrue(prefs().getBoolean("app_betsu", false));
	}

	@Test
	public void usageModeWithoutAccessShowsTheGuideAndIsUndoneOnReturn() {
		prefs().edit().putBoolean("detect_by_accessibility", false).commit();
		usage(false);
		ActivityController<MainActivity> c = openTab();
		View tab = tab(c);
		tab.findViewById(R.id.layout0).performClick();
		// Unlike accessibility mode, usage mode stores app_betsu true before the guide is shown.
		assertTrue(prefs().getBoolean("app_betsu", false));
		assertEquals(Arrays.asList("WidgetService2"), started());
		Dialog guide = dialog(c, AppSettingsFragment.UsageGuideDialog.class);
		guide.findViewById(R.id.dialog_button2).performClick();
		assertTrue(startedIntent(PermissionAutobackService.class).getBooleanExtra("usage", false));
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());

		// The resume without usage access stops the autoback service and turns app_betsu, the
		// switch and the label back off.
		c.pause().resume();
		assertTrue(stopped().contains("PermissionAutobackService"));
		assertFalse(prefs().getBoolean("app_betsu", true));
		assertFalse(((Switch) tab.findViewById(R.id.onoff1)).isChecked());
		assertEquals("OFF", text(tab, R.id.power_text));
	}

	@Test
	public void detectModeDialogSwitchesTheDetectionMethod() {
		prefs().edit().putBoolean("detect_by_accessibility", false).putBoolean("app_betsu", true).commit();
		usage(true);
		accessibility(true);
		ActivityController<MainActivity> c = openTab();
		View tab = tab(c);
		assertEquals("Usage access", text(tab, R.id.detect_text));
		tab.findViewById(R.id.layout2).performClick();
		Dialog d = dialog(c, AppSettingsFragment.DetectModeDialog.class);
		assertTrue(((RadioButton) d.findViewById(R.id.select2_img)).isChecked());

		// With app_betsu on, choosing accessibility (select1) stops DetectService and choosing
		// usage (select2) starts it again. select4 then closes the dialog, and the label shows the
		// mode that was stored last.
		d.findViewById(R.id.select1).performClick();
		assertTrue(prefs().getBoolean("detect_by_accessibility", false));
		assertTrue(((RadioButton) d.findViewById(R.id.select1_img)).isChecked());
		assertEquals(Arrays.asList("DetectService"), stopped());

		d.findViewById(R.id.select2).performClick();
		assertFalse(prefs().getBoolean("detect_by_accessibility", true));
		assertEquals(Arrays.asList("DetectService"), started());

		d.findViewById(R.id.select1).performClick();
		d.findViewById(R.id.select4).performClick();
		assertEquals("Accessibility service", text(tab, R.id.detect_text));
		assertFalse(d.isShowing());

		// accessibility chosen while the service is off: an explanation, the settings on its
		// dismissal, and a fall back to usage when the user returns without enabling it
		prefs().edit().putBoolean("detect_by_accessibility", false).commit();
		accessibility(false);
		tab.findViewById(R.id.layout2).performClick();
		d = dialog(c, AppSettingsFragment.DetectModeDialog.class);
		// With the service off, select1 shows an explanation first; only its dismissal stores the
		// mode and opens the accessibility settings, which is why the looper is idled before the
		// checks.
		d.findViewById(R.id.select1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowLooper.idleMainLooper();
		assertTrue(prefs().getBoolean("detect_by_accessibility", false));
		assertTrue(startedIntent(PermissionAutobackService.class).getBooleanExtra("accessibility", false));
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
		// Returning without enabling the service falls back to usage: the pref goes false,
		// detect_kirikaemati1 is stored false and the usage radio is checked again.
		c.pause().resume();
		assertFalse(prefs().getBoolean("detect_by_accessibility", true));
		assertFalse(prefs().getBoolean("detect_kirikaemati1", true));
		assertTrue(((RadioButton) d.findViewById(R.id.select2_img)).isChecked());
	}

	@Test
	public void appListStoresEachCheckAndTheCount() throws Exception {
		// com.example.b is installed last but checked, and it still comes first in the list; the
		// third item is the app's own package (PKG).
		install("com.example.b", "Bravo");
		install("com.example.a", "Alpha");
		prefs().edit().putBoolean("com.example.b", true).commit();
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
		ListView view = list.findViewById(R.id.listView);
		// The adapter is set asynchronously, so the test waits for it before counting the items.
		await(() -> view.getAdapter() != null);
		assertEquals(View.GONE, list.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(3, view.getAdapter().getCount());
		assertEquals("com.example.b", ((AppItem) view.getAdapter().getItem(0)).packageName);
		assertEquals(1, prefs().getInt("selected_app", 0));
		// Unchecked packages are stored as explicit false values rather than left out.
		assertTrue(prefs().contains("com.example.a") && !prefs().getBoolean("com.example.a", true));
		assertTrue(prefs().contains(PKG) && !prefs().getBoolean(PKG, true));

		// Plain ints used as measure specs have mode UNSPECIFIED (top bits zero); measuring and
		// laying out are needed before getChildAt() returns rows.
		view.measure(1080, 1920);
		view.layout(0, 0, 1080, 1920);
		View row = view.getChildAt(1);
		assertEquals("Alpha", text(row, R.id.text10));
		row.findViewById(R.id.set).performClick();
		assertTrue(prefs().getBoolean("com.example.a", false));
		assertEquals(2, prefs().getInt("selected_app", 0));
		// A second layout rebinds the rows, so the checkbox reflects the stored true.
		view.measure(1080, 1920);
		view.layout(0, 0, 1080, 1920);
		assertTrue(((CheckBox) view.getChildAt(1).findViewById(R.id.image_mute)).isChecked());
		view.getChildAt(1).findViewById(R.id.set).performClick();
		assertFalse(prefs().getBoolean("com.example.a", true));
		assertEquals(1, prefs().getInt("selected_app", 0));

		// A close-system-dialogs broadcast makes the list activity finish.
		list.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
		ShadowLooper.idleMainLooper();
		assertTrue(list.isFinishing());
	}
}
