/*
 * Requests network fixes and, on demand, passive ones through ConfigurableSensor. start takes an
 * optional interval (any Number, in ms) and an optional Boolean en-route flag, then restarts so
 * both take effect at once; request() then asks for network updates at balanced power and, when
 * passive is set, passive updates at low power.
 */
package nl.lanbetec.movesmarter.measurement.sensor.impl;

import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;

/**
 * Network provider fixes. <code>start(interval, enroute)</code>: every interval ms; when enroute
 * also the fixes other apps request (passive provider).
 */
public class NetworkSensor extends ConfigurableSensor {
	private boolean passive = false;

	public NetworkSensor(Context context) {
		// 120000 ms applies until a start passes an interval.
		super(context, 120000);
	}

	@Override
	public void start(Object... params) {
		if (params.length > 0) {
			// The interval persists: a later start without parameters keeps the last value.
			interval = ((Number) params[0]).longValue();
		}
		// Recomputed on every start, so a start without a second parameter turns the passive
		// request off.
		passive = params.length > 1 && Boolean.TRUE.equals(params[1]);
		restart();
	}

	@Override
	protected void request() {
		request(LocationManager.NETWORK_PROVIDER, LocationRequest.QUALITY_BALANCED_POWER_ACCURACY);
		if (passive) {
			request(LocationManager.PASSIVE_PROVIDER, LocationRequest.QUALITY_LOW_POWER);
		}
	}
}
