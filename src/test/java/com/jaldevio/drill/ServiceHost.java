/*
 * Takes the system's part in starting, binding and stopping the app's services under Robolectric,
 * as the class comment describes. Constructing a host makes it current, and from then on
 * BindShadow routes the app's bind and unbind calls to it, while AsyncTask work goes into its
 * queue. Services are created on first use and kept by class name. started and connections record
 * why each service is still alive, and a service is destroyed only when a stop, stopSelf or unbind
 * leaves it neither started nor bound, except that an unbind keeps a service that is still
 * started. idle repeats rounds of work until one round finds nothing left to do.
 */
package com.jaldevio.drill;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Plays the OS's part for the app's own services under Robolectric: creates the service an intent
 * names, hands bound clients its onBind binder, delivers started intents to onStartCommand, runs
 * IntentService and AsyncTask work, and idles the loopers until nothing is left to do.
 */
public final class ServiceHost {
	/**
	 * The most recently constructed host, which the shadow reaches statically. A newer host
	 * replaces it, and while it is null every bind fails.
	 */
	private static ServiceHost current;

	private final Map<String, Service> services = new HashMap<>();
	private final Set<String> started = new HashSet<>();
	/**
	 * Maps each client connection to the class name of the service it bound, so that a service
	 * still bound by another client is kept alive.
	 */
	private final Map<ServiceConnection, String> connections = new HashMap<>();
	private final Queue<Runnable> background = new ConcurrentLinkedQueue<>();
	private int startId;

	public ServiceHost() {
		current = this;
		// AsyncTask work is queued here instead of running on a thread pool, and idle runs it on
		// the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	/** Routes the app's bindService and unbindService calls to the current host. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class BindShadow extends ShadowContextImpl {
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			return current != null && current.bind(intent, connection);
		}

		@Implementation
		protected void unbindService(ServiceConnection connection) {
			if (current != null)
				current.unbind(connection);
		}
	}

	/** The running instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T get(Class<T> serviceClass) {
		return (T) services.get(serviceClass.getName());
	}

	/**
	 * Looks the service up by the class name in the intent's component, or builds and creates it
	 * on first use, so later binds and starts reach the same instance.
	 */
	private Service service(Intent intent) {
		String name = intent.getComponent().getClassName();
		Service service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			services.put(name, service);
		}
		return service;
	}

	private boolean bind(Intent intent, ServiceConnection connection) {
		Service service = service(intent);
		// The connection is recorded before the callback is posted, so an unbind that comes first
		// can remove it and block the callback.
		connections.put(connection, service.getClass().getName());
		IBinder binder = service.onBind(intent);
		ComponentName component = intent.getComponent();
		// onServiceConnected is posted to the main looper rather than called here, so a client
		// sees it only on a later idle, and only if it is still bound then.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (connections.containsKey(connection))
				connection.onServiceConnected(component, binder);
		});
		return true;
	}

	private void unbind(ServiceConnection connection) {
		String name = connections.remove(connection);
		// Destroys the service only if it was not started and no other connection still points to
		// the same class.
		if (name != null && !started.contains(name) && !connections.containsValue(name))
			destroy(name, true);
	}

	private void destroy(String name, boolean unbind) {
		Service service = services.remove(name);
		started.remove(name);
		// onUnbind runs only on the path taken when the last client unbinds; stop paths go
		// straight to onDestroy.
		if (unbind)
			service.onUnbind(null);
		service.onDestroy();
	}

	/** Runs everything that is due: started intents, service workers, background tasks, the main looper. */
	public void idle() {
		// Each round idles the main looper, delivers started intents with a rising startId,
		// handles stop requests, runs IntentService loopers and queued tasks, and destroys
		// self-stopped services. A round that delivered nothing while the main looper stays idle
		// ends the loop, and after 100 rounds it throws.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean worked = false;
			// The loop's update step runs only after a body has run, so worked is set only when at
			// least one intent was delivered.
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; worked = true) {
				Service service = service(intent);
				started.add(service.getClass().getName());
				service.onStartCommand(intent, 0, ++startId);
			}
			for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; worked = true) {
				String name = intent.getComponent().getClassName();
				if (services.containsKey(name) && !connections.containsValue(name))
					destroy(name, false);
			}
			// The services are copied to an array first, because work run here, and the destroy
			// calls in the later loop, can change the map during iteration.
			for (Service service : services.values().toArray(new Service[0])) {
				if (service instanceof IntentService)
					shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
			for (Runnable task; (task = background.poll()) != null; worked = true)
				task.run();
			for (Service service : services.values().toArray(new Service[0])) {
				String name = service.getClass().getName();
				if (shadowOf(service).isStoppedBySelf() && !connections.containsValue(name))
					destroy(name, false);
			}
			if (!worked && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
		throw new IllegalStateException("The app kept working after 100 rounds");
	}
}
