/*
 * Drives service lifecycles for the Robolectric tests. start creates a ServiceController the first
 * time a component is seen, keeps it in running by class name and sends every start command to
 * that one instance. run loops: it drains the shadow application's stop and start queues and any
 * self-stopped services, republishes running to the shadow ActivityManager and idles the main
 * looper, and stops after a pass that found no work. started and stopped log simple names for
 * take, and static helpers read window params, widget click intents and the shadow window list.
 */
package jp.gartenia.android.touchblock;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part in a run: services the app started or stopped are created, started and
 * destroyed in order (a running service gets the next start command), and the running-services
 * list is kept as ActivityManager reports it.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
	/**
	 * Keyed by fully qualified class name. LinkedHashMap keeps start order, so the
	 * running-services list reported to ActivityManager follows start order too.
	 */
	final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	/** Simple names of the services started and stopped so far (cleared by take). */
	final List<String> started = new ArrayList<>(), stopped = new ArrayList<>();

	/** Runs every pending stop and start until the app asks for nothing more. */
	Host run() {
		// The loop repeats because destroying or starting one service, or running posted work, can
		// queue further starts and stops.
		boolean busy = true;
		while (busy) {
			busy = false;
			// Stops are handled before starts, so a stop and a start of the same service in one
			// pass destroy the old instance and then create a fresh one.
			for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; busy = true) {
				// getShortClassName is relative to the package, for example .FilterLeftService, so
				// substring(1) drops the leading dot.
				stopped.add(intent.getComponent().getShortClassName().substring(1));
				ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
				// A stop for a service that is not running is logged but otherwise ignored.
				if (controller != null) controller.destroy();
			}
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
				start(intent);
			}
			for (String name : new ArrayList<>(running.keySet())) {
				// stopSelf only marks the shadow, so the destroy for a self-stopped service
				// happens here.
				if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
					running.remove(name).destroy();
					busy = true;
				}
			}
			// Rebuilt on every pass, so code that lists running services through ActivityManager
			// sees exactly the controllers alive now.
			List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
			for (String name : running.keySet()) {
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(app, name);
				list.add(info);
			}
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
			// Runs posted main-thread work, which may queue more starts for the next pass.
			ShadowLooper.idleMainLooper();
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			// An implicit intent is resolved through the manifest's intent filters.
			component = app.getPackageManager().resolveService(intent, 0).serviceInfo.getComponentName();
		}
		started.add(component.getShortClassName().substring(1));
		ServiceController<? extends Service> controller = running.get(component.getClassName());
		try {
			if (controller == null) {
				// A controller is created once, with the first intent; later starts reuse it, so a
				// running service keeps its state across commands.
				controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
				running.put(component.getClassName(), controller);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Every command uses flags 0 and startId 1; the id does not grow between starts.
		controller.withIntent(intent).startCommand(0, 1);
		// Unchecked cast: the caller's T must match the component's class, or the assignment
		// throws ClassCastException.
		return (T) controller.get();
	}

	/** Names of the services the app asked to start, taken from the queue without running them. */
	String queued() {
		List<String> names = new ArrayList<>();
		// This consumes the queue, so a later run will not start these services.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			names.add(intent.getComponent().getShortClassName().substring(1));
		}
		return names.toString();
	}

	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		// Returns null when the service was never started or has already been removed from
		// running.
		return controller == null ? null : type.cast(controller.get());
	}

	/** Names started / stopped since the last take, then forgets them. */
	String take() {
		// Produces the form "started [A, B] stopped [C]", which the tests compare as a whole
		// string.
		String result = "started " + started + " stopped " + stopped;
		started.clear();
		stopped.clear();
		return result;
	}

	List<View> windows() {
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** The PendingIntent a RemoteViews click response put on an applied view, as a launcher reads it. */
	static PendingIntent clickIntent(View view) {
		// The framework id is looked up by name at run time; the result is null when no click
		// response was set.
		return (PendingIntent) view.getTag(Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android"));
	}

	static WindowManager.LayoutParams params(View window) {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	/** The widget host's part Robolectric leaves out: an update for a provider reaches all its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		/**
		 * The real manager behind this shadow, used to call its overload that takes widget ids.
		 */
		@RealObject AppWidgetManager manager;

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Resolves every widget id of the provider and updates all of them together; with no
			// widgets the id array is empty and nothing changes.
			manager.updateAppWidget(manager.getAppWidgetIds(provider), views);
		}
	}
}
