/*
 * Keeps GPS at one fix per second for a bounded or open time. start cancels any pending timed
 * stop, restarts the request, and when given a positive time posts a stopper on the main looper
 * that calls stop after that many ms; stop cancels that stopper and the request.
 */
package nl.lanbetec.movesmarter.measurement.sensor.impl;

import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Handler;
import android.os.Looper;

/**
 * GPS fixes every second. <code>start(time)</code> keeps it on for time ms when positive, else
 * until {@link #stop()}.
 */
public class WakeupSensor extends ConfigurableSensor {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable stopper = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	public WakeupSensor(Context context) {
		super(context, 1000);
	}

	@Override
	public void start(Object... params) {
		// No parameter or a value of 0 or less runs the sensor until stop.
		long time = params.length > 0 ? ((Number) params[0]).longValue() : -1;
		// Drops an earlier timer so it cannot cut the new period short: start(30000) followed 10 s
		// later by start(60000) runs to 70 s, not 30 s.
		handler.removeCallbacks(stopper);
		restart();
		if (time > 0) {
			handler.postDelayed(stopper, time);
		}
	}

	@Override
	public synchronized void stop() {
		// Removing the pending stopper keeps it from firing later into a period started
		// afterwards.
		handler.removeCallbacks(stopper);
		super.stop();
	}

	@Override
	protected void request() {
		request(LocationManager.GPS_PROVIDER, LocationRequest.QUALITY_HIGH_ACCURACY);
	}
}
