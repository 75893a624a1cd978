/*
 * Base of the location sensors: a subclass's request() calls request(provider, quality) once per
 * provider, each call adding one Request listener to the requests map. restart cancels all of them
 * and requests again, reset does so only while running, and stop cancels. Fixes reach publish with
 * the fix's own time, on the main thread on every API level. Sensors of one hub share their
 * request maps through setHubSensors, so a fix that several requests receive is published only by
 * the request for its own provider.
 */
package nl.lanbetec.movesmarter.measurement.sensor.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nl.lanbetec.Log;

/**
 * Base of the location provider sensors. Delivers {@link android.location.Location} values, with
 * the fix's own time, on the main thread; {@link #reset()} requests the updates again with the
 * current settings.
 */
public abstract class ConfigurableSensor extends AbstractSensor {
	protected final LocationManager locationManager;
	private final Context context;
	/**
	 * Provider name to its listener, filled only for requests that succeeded; cancel empties it,
	 * and other hub sensors read it to avoid double delivery.
	 */
	private final Map<String, LocationListener> requests = new ConcurrentHashMap<>();
	/**
	 * Until setHubSensors is called the sensor checks only its own requests.
	 */
	private Collection<ConfigurableSensor> hubSensors = Collections.singletonList(this);
	/**
	 * Update period in ms; subclasses set it before restart so the next request uses it.
	 */
	protected long interval;
	/**
	 * Set by restart and cleared by stop; reset re-requests only while this is true, so a settings
	 * change while stopped waits for the next start.
	 */
	private boolean running = false;

	protected ConfigurableSensor(Context context, long interval) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.context = context;
		this.interval = interval;
	}

	/**
	 * @param hubSensors the location sensors of the hub, this one included
	 */
	public void setHubSensors(Collection<ConfigurableSensor> hubSensors) {
		this.hubSensors = hubSensors;
	}

	/**
	 * Requests the updates for the current settings, through {@link #request(String, int)}.
	 */
	protected abstract void request();

	/**
	 * Requests the provider's fixes every interval ms; the quality (LocationRequest.QUALITY_*)
	 * counts from Android 12 on.
	 */
	protected void request(String provider, int quality) {
		// A fresh listener per request, so cancel can remove each one and a stale listener never
		// stays attached.
		LocationListener listener = new Request(provider);
		try {
			// API 31 and up take a LocationRequest carrying the quality and a main-thread
			// executor; older levels use the min-time form with minimum distance 0 and the main
			// looper, ignoring quality.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				locationManager.requestLocationUpdates(provider, new LocationRequest.Builder(interval)
						.setQuality(quality).build(), context.getMainExecutor(), listener);
			} else {
				locationManager.requestLocationUpdates(provider, interval, 0, listener, Looper.getMainLooper());
			}
			// Stored only on success, so cancel and the hub check never see a request that failed.
			requests.put(provider, listener);
		} catch (SecurityException | IllegalArgumentException ex) {
			Log.error("Sensor", "Could not request " + provider + " updates", ex);
		}
	}

	/**
	 * Drops any running request and requests the updates for the current settings.
	 */
	protected synchronized void restart() {
		// Cancelling first keeps one listener per provider; without it a restart would leave the
		// old listeners attached and deliver each fix twice.
		cancel();
		running = true;
		request();
	}

	public synchronized void reset() {
		if (running) {
			restart();
		}
	}

	@Override
	public synchronized void stop() {
		running = false;
		cancel();
	}

	private void cancel() {
		// All listeners are removed before the map is cleared, so none stays registered with the
		// LocationManager.
		for (LocationListener listener : requests.values()) {
			locationManager.removeUpdates(listener);
		}
		requests.clear();
	}

	/**
	 * Scans every hub sensor, this one included, for a live request on the provider.
	 */
	private boolean isRequestedByHub(String provider) {
		for (ConfigurableSensor sensor : hubSensors) {
			if (sensor.requests.containsKey(provider)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One provider's updates. A fix that comes in for another provider that this sensor or another
	 * sensor of the hub requests (the passive provider passes on every fix) is left to that
	 * provider's request, so it is delivered once.
	 */
	private class Request implements LocationListener {
		private final String provider;

		Request(String provider) {
			this.provider = provider;
		}

		@Override
		public void onLocationChanged(Location location) {
			// For example a NetworkSensor with passive on gets a network fix on both requests: the
			// network request publishes it, while the passive request drops it because "network"
			// is requested; a gps fix on the passive request is published only while no hub sensor
			// requests gps.
			if (provider.equals(location.getProvider()) || !isRequestedByHub(location.getProvider())) {
				publish(location.getTime(), location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
