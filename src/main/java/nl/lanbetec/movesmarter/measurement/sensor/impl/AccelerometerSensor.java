/*
 * Feeds accelerometer readings into the AbstractSensor fan-out: start registers this object with
 * the SensorManager at the normal delay, each SensorEvent becomes one AccelerometerSample stamped
 * with the receipt time, and stop unregisters it.
 */
package nl.lanbetec.movesmarter.measurement.sensor.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import nl.lanbetec.movesmarter.measurement.domain.AccelerometerSample;

/**
 * The device's accelerometer, as {@link AccelerometerSample} values.
 */
public class AccelerometerSensor extends AbstractSensor implements SensorEventListener {
	private final SensorManager sensorManager;

	public AccelerometerSensor(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public boolean isPresent() {
		return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	@Override
	public void start(Object... params) {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer start registers nothing and reports no error; use
		// isPresent to tell beforehand.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void stop() {
		// Removes every registration of this listener, so stop may be called even when start
		// registered nothing.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Android gives the x, y and z acceleration in values[0..2] in m/s²; the event's accuracy
		// is copied along.
		publish(new AccelerometerSample(event.values[0], event.values[1], event.values[2], event.accuracy));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
