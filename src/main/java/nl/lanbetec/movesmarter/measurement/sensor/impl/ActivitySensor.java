/*
 * Turns activity broadcasts into Reading values published through AbstractSensor. start registers
 * one BroadcastReceiver for ACTION and stop unregisters it, both guarded by the registered flag
 * under the object lock, so repeated calls are harmless. Each broadcast becomes one Reading whose
 * time is the broadcast's own, while the published time is the receipt time.
 */
package nl.lanbetec.movesmarter.measurement.sensor.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;

/**
 * Activity recognition results, as Play Services broadcasts them to the app: action
 * {@link #ACTION} with int extras "modality" (a ModalityType value) and "confidence" (0..100),
 * and long extra "time" (ms). Delivers {@link Reading} values.
 */
public class ActivitySensor extends AbstractSensor {
	public static final String ACTION = "nl.lanbetec.ACTIVITY_RECOGNITION";
	private final Context context;
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to UNKNOWN's code 0; a code that no constant has makes
			// fromInt return null, which the next line turns into UNKNOWN.
			ModalityType modality = ModalityType.fromInt(
					intent.getIntExtra("modality", ModalityType.UNKNOWN.getValue()));
			// Missing confidence reads as 0 and missing time as the receipt time; publish(Object)
			// stamps the value with the receipt time, not with the Reading's own time.
			publish(new Reading(modality == null ? ModalityType.UNKNOWN : modality,
					intent.getIntExtra("confidence", 0), intent.getLongExtra("time", System.currentTimeMillis())));
		}
	};

	public ActivitySensor(Context context) {
		this.context = context;
	}

	@Override
	public synchronized void start(Object... params) {
		// The flag keeps a second start from registering again and lets stop unregister only a
		// registered receiver, since unregisterReceiver throws IllegalArgumentException for an
		// unknown one.
		if (!registered) {
			// The broadcasts come from another app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// The overload with export flags exists from API 33; RECEIVER_EXPORTED lets
				// broadcasts sent by other apps reach the receiver.
				context.registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
			} else {
				context.registerReceiver(receiver, new IntentFilter(ACTION));
			}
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

	/**
	 * One recognised activity.
	 */
	public static class Reading {
		private final ModalityType modality;
		private final int confidence;
		private final long time;

		public Reading(ModalityType modality, int confidence, long time) {
			this.modality = modality;
			this.confidence = confidence;
			this.time = time;
		}

		public ModalityType getModality() {
			return modality;
		}

		public int getConfidence() {
			return confidence;
		}

		public long getTime() {
			return time;
		}
	}
}
