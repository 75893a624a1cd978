package nl.lanbetec.movesmarter.measurement.sensor.impl;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import nl.lanbetec.Log;

/**
 * Base of the location provider sensors. Delivers {@link android.location.Location} values on
 * the main thread; {@link #reset()} requests the updates again with the current settings.
 */
public abstract class ConfigurableSensor extends AbstractSensor {
	protected final LocationManager locationManager;
	private final Executor executor;
	private final Map<String, LocationListener> requests = new ConcurrentHashMap<>();
	protected long interval;
	private boolean running = false;

	protected ConfigurableSensor(Context context, long interval) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.executor = context.getMainExecutor();
		this.interval = interval;
	}

	/**
	 * Requests the updates for the current settings, through {@link #request(String, int)}.
	 */
	protected abstract void request();

	/**
	 * A fix that comes in for another provider this sensor requests (the passive provider passes
	 * on every fix) is left to that provider's request, so it is delivered once.
	 */
	protected void request(String provider, int quality) {
		LocationListener listener = location -> {
			if (provider.equals(location.getProvider()) || !requests.containsKey(location.getProvider())) {
				publish(location);
			}
		};
		try {
			locationManager.requestLocationUpdates(provider,
					new LocationRequest.Builder(interval).setQuality(quality).build(), executor, listener);
			requests.put(provider, listener);
		} catch (SecurityException | IllegalArgumentException ex) {
			Log.error("Sensor", "Could not request " + provider + " updates", ex);
		}
	}

	/**
	 * Drops any running request and requests the updates for the current settings.
	 */
	protected synchronized void restart() {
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
		for (LocationListener listener : requests.values()) {
			locationManager.removeUpdates(listener);
		}
		requests.clear();
	}
}
