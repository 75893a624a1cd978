/*
 * Publishes battery state from ACTION_BATTERY_CHANGED. Because that broadcast is sticky,
 * registering in start delivers the current state at once, then every change; stop unregisters,
 * and the registered flag keeps start and stop idempotent.
 */
package nl.lanbetec.movesmarter.measurement.sensor.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * The sticky battery broadcasts, as {@link BatteryMeasurement} values.
 */
public class BatterySensor extends AbstractSensor {
	private final Context context;
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing level reads as -1 and is skipped, and a zero scale would divide by zero,
			// so both are filtered before publishing.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (level >= 0 && scale > 0) {
				// Integer percent: level 40 of scale 50 gives 80; level 1 of scale 3 gives 33
				// after truncation.
				publish(new BatteryMeasurement(level * 100 / scale,
						intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)));
			}
		}
	};

	public BatterySensor(Context context) {
		this.context = context;
	}

	@Override
	public synchronized void start(Object... params) {
		if (!registered) {
			context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			registered = true;
		}
	}

	@Override
	public synchronized void stop() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}
}
