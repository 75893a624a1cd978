/*
 * Requests fixes from the fused provider through the inherited ConfigurableSensor logic. setMode
 * chooses the power or accuracy quality, start may replace the interval and always restarts, and
 * request passes the provider and the current quality on each call.
 */
package nl.lanbetec;

import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;

import nl.lanbetec.movesmarter.measurement.sensor.impl.ConfigurableSensor;

/**
 * Fused provider fixes. <code>start(interval)</code>; {@link #setMode(int)} picks the power use
 * of the next request.
 */
public class CorridorService extends ConfigurableSensor {
	/**
	 * Starts at balanced power. It is read on every request, so a setMode call takes effect with
	 * the next request.
	 */
	private int quality = LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;

	public CorridorService(Context context) {
		super(context, 15000);
	}

	/**
	 * @param mode 1 balanced power, 2 high accuracy
	 */
	public void setMode(int mode) {
		// Only 2 selects high accuracy; 1, 0 or any other value falls back to balanced power.
		quality = (mode == 2) ? LocationRequest.QUALITY_HIGH_ACCURACY
				: LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
	}

	@Override
	public void start(Object... params) {
		// A first parameter must be a Number, so Integer 30000 becomes 30000L; any other type
		// makes the cast throw ClassCastException, and further parameters are ignored.
		if (params.length > 0) {
			interval = ((Number) params[0]).longValue();
		}
		// Runs whether or not a new interval was given.
		restart();
	}

	@Override
	protected void request() {
		request(LocationManager.FUSED_PROVIDER, quality);
	}
}
