/*
 * Drives the app's services and main looper from static state that every call shares. services
 * maps each service class to its controller, lastStartIds holds the id of each class's latest
 * start, and held marks classes once a connection binds them. launch calls reset, makes both app
 * services bindable before the activity is built, then settles. settle and waitFor poll in a loop
 * that idles the looper, delivers started intents and destroys finished services. reset must run
 * first in each test so that no earlier services, receivers or media info remain.
 */
package com.dalmerix.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the app under Robolectric, which records startService and
 * bindService calls but runs no service by itself: it creates the real service for each intent
 * the app sends, hands the real services' binders to the app's connections, ends a service that
 * nothing holds any more, registers what the sample tracks hold with the media player (the
 * device's part), and runs the main looper.
 */
public final class Host {
	/**
	 * The length that every non-live source reports to the media player; it is public so callers
	 * can use the same length.
	 */
	public static final int TRACK_MILLIS = 2000;

	public static ActivityController<Audio294168> controller;
	/**
	 * Keyed by service class, with at most one instance per class until deliver, endUnheldServices
	 * or reapIntentServices removes and destroys it.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Only started services have an entry. A missing entry lets endUnheldServices end a service
	 * that was only bound.
	 */
	private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/** Services that a connection has held since they were made. */
	private static final Set<Class<?>> held = new HashSet<>();
	/**
	 * Compared by identity in deliver to spot the repeat of the same intent object that a bind
	 * produces.
	 */
	private static Intent lastDelivered;
	private static int nextStartId;

	private Host() {
	}

	/** A new device: no receiver of an earlier run's screens or services is left. */
	public static void reset() {
		// After this, the next LocalBroadcastManager.getInstance builds a manager with no
		// receivers; cacheMaps is nulled in the same way.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Audio294168_PlaylistManager.setCurrentPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services.clear();
		lastStartIds.clear();
		held.clear();
		lastDelivered = null;
		registerMedia();
	}

	/** Starts the launcher activity as the launcher would, then lets it settle. */
	public static Audio294168 launch() {
		reset();
		// Registered before the activity is built, so any bind it makes while starting up finds a
		// binder.
		for (Class<? extends Service> cls : new Class[] { AudioService.class, AudioCacheService.class }) {
			bindable(cls);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Audio294168.class);
		controller = Robolectric.buildActivity(Audio294168.class, intent).setup();
		settle();
		return controller.get();
	}

	/**
	 * Rotates the screen: the activity is destroyed and made again from its saved state, and the
	 * dialogs it was showing come back, as Android's managed dialogs do.
	 */
	public static Audio294168 recreate() {
		// dialogForId is the shadow activity's private map of managed dialogs by id, read by
		// reflection.
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
		List<Integer> showing = new ArrayList<>();
		for (Map.Entry<Integer, Dialog> entry : dialogs.entrySet()) {
			if (entry.getValue().isShowing()) {
				showing.add(entry.getKey());
				// Dismissed before recreate, so no dialog of the destroyed activity stays open
				// beside the reshown one.
				entry.getValue().dismiss();
			}
		}
		controller.recreate();
		for (int id : showing) {
			// Reshown by id on the new instance, which has to build each dialog again.
			controller.get().showDialog(id);
		}
		settle();
		return controller.get();
	}

	/** The sample tracks last two seconds; the live stream has no duration and never ends. */
	static void registerMedia() {
		ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
		// Clearing the default events and scheduling only a no-op at Integer.MAX_VALUE leaves the
		// live source with no completion event.
		live.events.clear();
		live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
		// Sources are compared as DataSource values, so only this exact URL is live. Every other
		// source gets a fresh TRACK_MILLIS info with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://localhost:8765/stream"))
				? live : new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
	}

	/** Makes the service the app binds, as BIND_AUTO_CREATE would, and offers its binder for every bind intent. */
	private static void bindable(Class<? extends Service> cls) {
		// Created through service, so that deliver later starts this same instance and
		// endUnheldServices can end it.
		Service service = service(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
		ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), cls);
		for (String action : new String[] { "com.dalmerix.songs.audio.action.START", "com.dalmerix.songs.audio.action.PLAY",
				"com.dalmerix.songs.AudioCache.action.START" }) {
			Intent bind = new Intent(action, null, RuntimeEnvironment.getApplication(), cls);
			// Each listed action aimed at cls is given this service's binder and component name.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, name,
					service.onBind(bind));
		}
	}

	/** The running instance of a service, made (created) when there is none. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls, Intent intent) {
		ServiceController<? extends Service> running = services.get(cls);
		if (running == null) {
			// create runs onCreate only; in this class, onStartCommand is reached only through
			// deliver.
			running = Robolectric.buildService(cls, intent).create();
			services.put(cls, running);
		}
		return (T) running.get();
	}

	/** The running instance of a service, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T running(Class<T> cls) {
		ServiceController<? extends Service> running = services.get(cls);
		return running == null ? null : (T) running.get();
	}

	/** Runs the system's part until nothing is left to do for a while (at most ten seconds). */
	public static void settle() {
		// The condition never holds, so the only exits are 300 ms without work or the 10-second
		// limit.
		waitFor(() -> false, 300);
	}

	/** Runs the system's part until the condition holds; false when it did not within ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		// The quiet time equals the limit, so only the condition or the 10-second end stops the
		// wait.
		return waitFor(condition, 10000);
	}

	private static boolean waitFor(BooleanSupplier condition, long quietMillis) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + 10000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			// isIdle is read before idle runs, so work the looper had queued counts as activity.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// Ending a service runs the main looper, which may start another: delivered below.
			busy |= reapIntentServices() | endUnheldServices();
			for (Intent intent; (intent = app.getNextStartedService()) != null; busy = true) {
				deliver(intent);
			}
			if (condition.getAsBoolean()) {
				return true;
			}
			// Example: with quietMillis 300, work found at 1.2 s restarts the quiet clock, and the
			// call returns false at 1.5 s if nothing else happens.
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= quietMillis) {
				return false;
			}
			try {
				// The short sleep gives other threads, such as an IntentService's worker, time to
				// run between passes.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/**
	 * bindService records its intent as started too: the same intent twice is a start then a bind,
	 * and a START action on its own is a bind.
	 */
	private static void deliver(Intent intent) {
		// The current intent has already been taken from the queue, so peekNextStartedService sees
		// the one after it. A START intent followed by itself is a start whose bind comes next; a
		// lone START is only a bind.
		boolean bind = intent == lastDelivered || intent.getAction() != null && intent.getAction().endsWith(".action.START")
				&& shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != intent;
		lastDelivered = intent;
		// Binds and intents without a component start nothing here; bound services got their
		// binder in bindable.
		if (bind || intent.getComponent() == null) {
			return;
		}
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ShadowService shadow = shadowOf(service(cls, intent));
			// Clearing the stop flags first means the isStoppedBySelf check below reflects only
			// this start command.
			ReflectionHelpers.setField(shadow, "selfStopped", false);
			ReflectionHelpers.setField(shadow, "stopSelfId", 0);
			// Start ids count up across the whole run, for example 3 for the third delivered
			// intent; lastStartIds keeps the latest id for reapIntentServices.
			services.get(cls).withIntent(intent).startCommand(0, ++nextStartId);
			lastStartIds.put(cls, nextStartId);
			// stopSelf() with no id during onStartCommand ends an IntentService at once: what it
			// had queued is dropped.
			if (services.get(cls).get() instanceof IntentService && shadow.isStoppedBySelf() && shadow.getStopSelfId() == 0) {
				services.remove(cls).destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A service that a connection held is destroyed once none holds it, unless it was started and
	 * has not stopped itself, as the system does. The next launch binds a new one.
	 */
	private static boolean endUnheldServices() {
		// Robolectric's private fields map each bound ServiceConnection to the component it bound;
		// they are read by reflection.
		Map<ServiceConnection, Object> connected = ReflectionHelpers.getField(
				Shadow.extract(InstrumentationRegistry.getInstrumentation()), "serviceConnectionDataForServiceConnection");
		Set<String> holding = new HashSet<>();
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			ComponentName name = connected.containsKey(connection)
					? ReflectionHelpers.getField(connected.get(connection), "componentNameForBindService") : null;
			holding.add(name == null ? null : name.getClassName());
		}
		boolean ended = false;
		// Iterates over a copy because ending a service removes it from services.
		for (Class<?> cls : new ArrayList<>(services.keySet())) {
			if (holding.contains(cls.getName())) {
				held.add(cls);
			} else if (held.contains(cls) && (!lastStartIds.containsKey(cls) || shadowOf(services.get(cls).get()).isStoppedBySelf())) {
				services.remove(cls).destroy();
				held.remove(cls);
				lastStartIds.remove(cls);
				ended = true;
			}
		}
		return ended;
	}

	/** An IntentService that stopped itself after its last intent is destroyed, as the system does. */
	private static boolean reapIntentServices() {
		boolean running = false;
		for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new HashMap<>(services).entrySet()) {
			Service service = entry.getValue().get();
			if (service instanceof IntentService) {
				ShadowService shadow = shadowOf(service);
				// Works like stopSelf(startId): if ids 3 and 4 were delivered, stopSelf(3) keeps
				// the service and only stopSelf(4) ends it.
				if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey())) {
					entry.getValue().destroy();
					services.remove(entry.getKey());
				} else {
					// A living IntentService counts as work, so settle keeps waiting until it
					// stops itself.
					running = true;
				}
			}
		}
		return running;
	}
}
