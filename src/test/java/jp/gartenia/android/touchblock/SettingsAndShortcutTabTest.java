/*
 * Robolectric tests of MainActivity's settings tab (index 2) and shortcut tab (index 3), driven
 * through ScreenHost. A test taps a row, picks a choice in the dialog the row opens, then checks
 * the stored preference, the row's summary text and which NotifiService starts and stops were
 * recorded. choose and assertRestart work as a pair: choose clears the recorded queues just before
 * the pick, so assertRestart sees exactly one stop and one start, or neither. The shortcut test
 * pins shortcuts through ShortcutManager and then replays a pinned intent the way a launcher
 * starts it.
 */
package jp.gartenia.android.touchblock;

import static jp.gartenia.android.touchblock.ScreenHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndShortcutTabTest {

	/**
	 * Every id passed in must be a TextView in the activity's current layout.
	 */
	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsTabPatternPriorityAndToastRows() {
		MainActivity activity = main();
		tab(activity, 2);
		// The summaries shown when nothing is stored.
		assertEquals(activity.getString(R.string.te62), text(activity, R.id.notification_text));
		assertEquals(activity.getString(R.string.te70), text(activity, R.id.priority_text));
		assertEquals(activity.getString(R.string.te0013), text(activity, R.id.message_text));

		// Priority choice 1 on row layout1 stores priority 1 and, under the default pattern,
		// restarts NotifiService.
		choose(activity, R.id.layout1, R.id.select1);
		assertEquals(1, prefs().getInt("priority", 0));
		assertEquals(activity.getString(R.string.te66), text(activity, R.id.priority_text));
		assertRestart(true);

		activity.findViewById(R.id.layout0).performClick();
		idle();
		Dialog dialog = dialog();
		assertTrue(dialog.isShowing());
		// Cleared after the dialog is shown, so only the pick's effects are recorded.
		clear();
		// With no running-service list set, pattern 2 stops NotifiService and starts nothing.
		click(dialog, R.id.select2);
		assertFalse(dialog.isShowing());
		assertEquals(2, prefs().getInt("notifi_pattern", 0));
		assertEquals(activity.getString(R.string.te63), text(activity, R.id.notification_text));
		assertEquals(NotifiService.class.getName(), nextStopped().getComponent().getClassName());
		assertNull(nextService());

		// Row layout3 toggles toast_message directly, without a dialog; the first tap from the
		// unset value stores false, the second stores true.
		activity.findViewById(R.id.layout3).performClick();
		assertFalse(prefs().getBoolean("toast_message", true));
		assertFalse(((Switch) activity.findViewById(R.id.onoff3)).isChecked());
		assertEquals(activity.getString(R.string.te0014), text(activity, R.id.message_text));
		activity.findViewById(R.id.layout3).performClick();
		assertTrue(prefs().getBoolean("toast_message", false));
		assertTrue(((Switch) activity.findViewById(R.id.onoff3)).isChecked());
		assertEquals(activity.getString(R.string.te0013), text(activity, R.id.message_text));
	}

	@Test
	public void shortcutTabPinsShortcutsAndBlockShortTogglesBlocking() throws Exception {
		MainActivity activity = main();
		tab(activity, 3);
		activity.findViewById(R.id.layout1).performClick();
		idle();
		Dialog dialog = dialog();
		// button1 and button2 each pin one shortcut and leave the dialog open until ok_button.
		click(dialog, R.id.button1);
		click(dialog, R.id.button2);
		ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
		ShortcutInfo block = null, app = null;
		// A missing id leaves its variable null, and the asserts below then throw.
		for (ShortcutInfo info : shortcuts.getPinnedShortcuts()) {
			if (info.getId().equals("block_shortcut")) block = info;
			if (info.getId().equals("app_shortcut")) app = info;
		}
		assertEquals(Block_short.class.getName(), block.getIntent().getComponent().getClassName());
		assertEquals(activity.getString(R.string.te154), block.getShortLabel().toString());
		assertEquals(App_short.class.getName(), app.getIntent().getComponent().getClassName());
		click(dialog, R.id.ok_button);
		assertFalse(dialog.isShowing());

		activity.findViewById(R.id.layout2).performClick();
		idle();
		Dialog widgetHelp = dialog();
		// Each help row opens a dialog of its own, not the one shown before.
		assertNotSame(dialog, widgetHelp);
		assertTrue(widgetHelp.isShowing());
		click(widgetHelp, R.id.dialog_button2);
		assertFalse(widgetHelp.isShowing());
		activity.findViewById(R.id.layout3).performClick();
		idle();
		Dialog quickHelp = dialog();
		assertNotSame(widgetHelp, quickHelp);
		assertTrue(quickHelp.isShowing());
		click(quickHelp, R.id.dialog_button2);
		assertFalse(quickHelp.isShowing());

		// the launcher starts the pinned shortcut's intent
		clear();
		// Blocking starts off, so the shortcut must switch it on.
		prefs().edit().putBoolean("dousatyuu", false).apply();
		// Built from the pinned intent, as a launcher would start it; it finishes at once after
		// starting NotifiSwitchService.
		Activity shortcut = Robolectric.buildActivity(Block_short.class, block.getIntent()).setup().get();
		assertTrue(shortcut.isFinishing());
		Intent toggle = nextService();
		assertEquals(NotifiSwitchService.class.getName(), toggle.getComponent().getClassName());
		// Running the switch service stores dousatyuu true and starts FilterLeftService next.
		Robolectric.buildService(NotifiSwitchService.class, toggle).create().startCommand(0, 1);
		assertTrue(prefs().getBoolean("dousatyuu", false));
		assertEquals(FilterLeftService.class.getName(), nextService().getComponent().getClassName());
	}

	private static boolean checked(Dialog dialog, int id) {
		return ((RadioButton) dialog.findViewById(id)).isChecked();
	}

	/** Opens a row's dialog and picks a choice, recording only what that choice starts and stops. */
	private static void choose(MainActivity activity, int row, int choice) {
		// Idle after the row tap so the dialog is showing before clear() and the pick.
		activity.findViewById(row).performClick();
		idle();
		clear();
		click(dialog(), choice);
	}

	private static void assertRestart(boolean restarted) {
		// Pops one entry from each queue, so a second stop or start would stay for later reads.
		Intent stopped = nextStopped(), started = nextService();
		assertEquals(restarted, stopped != null);
		assertEquals(restarted, started != null);
		if (restarted) {
			assertEquals(NotifiService.class.getName(), stopped.getComponent().getClassName());
			assertEquals(NotifiService.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void notificationRestartFollowsPatternAndRunningLeftFilter() {
		MainActivity activity = main();
		tab(activity, 2);
		String pkg = activity.getPackageName();
		// pattern 2 starts it again only while FilterLeftService itself runs
		running(pkg + ".FilterLeftService2", "other.FilterLeftService");
		// Pattern 2 with no exact match stops NotifiService and starts nothing.
		choose(activity, R.id.layout0, R.id.select2);
		assertEquals(NotifiService.class.getName(), nextStopped().getComponent().getClassName());
		assertNull(nextService());
		// A priority change then leaves NotifiService alone.
		choose(activity, R.id.layout1, R.id.select3);
		assertEquals(3, prefs().getInt("priority", 0));
		assertEquals(activity.getString(R.string.te68), text(activity, R.id.priority_text));
		assertRestart(false);
		// The exact class now listed: pattern 2 and the following priority change each restart
		// NotifiService.
		running(pkg + ".FilterLeftService");
		choose(activity, R.id.layout0, R.id.select2);
		assertRestart(true);
		choose(activity, R.id.layout1, R.id.select4);
		assertRestart(true);
		// pattern 3 only stops it, and a priority choice then leaves it alone
		choose(activity, R.id.layout0, R.id.select3);
		assertEquals(3, prefs().getInt("notifi_pattern", 0));
		assertEquals(activity.getString(R.string.te64), text(activity, R.id.notification_text));
		assertEquals(NotifiService.class.getName(), nextStopped().getComponent().getClassName());
		assertNull(nextService());
		choose(activity, R.id.layout1, R.id.select2);
		assertEquals(2, prefs().getInt("priority", 0));
		assertRestart(false);
	}

	@Test
	public void settingsTabAndDialogsShowStoredValues() {
		// Stored before the launch; each value maps to its own summary string and checked radio
		// button.
		prefs().edit().putInt("notifi_pattern", 3).putInt("priority", 2).putBoolean("toast_message", false).apply();
		MainActivity activity = main();
		tab(activity, 2);
		assertEquals(activity.getString(R.string.te64), text(activity, R.id.notification_text));
		assertEquals(activity.getString(R.string.te67), text(activity, R.id.priority_text));
		assertEquals(activity.getString(R.string.te0014), text(activity, R.id.message_text));
		assertFalse(((Switch) activity.findViewById(R.id.onoff3)).isChecked());

		activity.findViewById(R.id.layout0).performClick();
		idle();
		Dialog pattern = dialog();
		assertTrue(checked(pattern, R.id.select3_img));
		assertFalse(checked(pattern, R.id.select1_img));
		clear();
		// OK without a new choice keeps both stored values and records no start or stop, checked
		// for both dialogs at the end.
		click(pattern, R.id.ok_button);
		assertFalse(pattern.isShowing());
		activity.findViewById(R.id.layout1).performClick();
		idle();
		Dialog priority = dialog();
		assertTrue(checked(priority, R.id.select2_img));
		assertFalse(checked(priority, R.id.select5_img));
		click(priority, R.id.ok_button);
		assertFalse(priority.isShowing());
		assertEquals(3, prefs().getInt("notifi_pattern", 0));
		assertEquals(2, prefs().getInt("priority", 0));
		assertNull(nextStopped());
		assertNull(nextService());
	}

	@Test
	public void unsupportedPinningPinsNothingAndSaysSo() {
		MainActivity activity = main();
		tab(activity, 3);
		ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
		// Set before the dialog opens, so both pin buttons see pinning unsupported.
		shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
		activity.findViewById(R.id.layout1).performClick();
		idle();
		click(dialog(), R.id.button1);
		assertEquals("Pinned shortcuts are not supported!", ShadowToast.getTextOfLatestToast());
		click(dialog(), R.id.button2);
		// One toast per button and nothing pinned.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(shortcuts.getPinnedShortcuts().isEmpty());
	}
}
