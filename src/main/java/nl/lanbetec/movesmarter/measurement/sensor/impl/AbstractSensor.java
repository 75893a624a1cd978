/*
 * Holds a sensor's listeners and its last value, and fans each published value out to every
 * listener with a time. Subclasses call publish from their platform callbacks; the one-argument
 * form stamps the value with the current wall clock, the two-argument form with a time the
 * subclass supplies. register can replay the stored value and time so a listener that joins late
 * gets the current state at once.
 */
package nl.lanbetec.movesmarter.measurement.sensor.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.lanbetec.SensorListener;

/**
 * Base of all sensors: keeps the listeners and hands each value to them with a wall-clock time,
 * the value's own where it has one (a location fix's), else the time it came in.
 */
public abstract class AbstractSensor {
	/**
	 * Copy-on-write: publish iterates a snapshot, so a listener may register or unregister, even
	 * from inside onMeasurement, without a ConcurrentModificationException.
	 */
	private final List<SensorListener> listeners = new CopyOnWriteArrayList<>();
	private Object lastValue = null;
	private long lastTime;

	/**
	 * @param replayLast <code>true</code> to hand the last value, if any, to the new listener
	 */
	public void register(SensorListener listener, boolean replayLast) {
		// Registering the same listener twice keeps one entry, so each value is still delivered
		// once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		Object value = lastValue;
		if (replayLast && value != null) {
			listener.onMeasurement(lastTime, value);
		}
	}

	public void unregister(SensorListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Starts (or restarts) the sensor; the parameters depend on the sensor.
	 */
	public abstract void start(Object... params);

	public abstract void stop();

	protected void publish(Object value) {
		publish(System.currentTimeMillis(), value);
	}

	/**
	 * @param time the value's own wall-clock time (ms)
	 */
	protected void publish(long time, Object value) {
		// Time and value are stored before the fan-out so a listener registering during it can
		// replay this value.
		lastTime = time;
		lastValue = value;
		for (SensorListener listener : listeners) {
			listener.onMeasurement(time, value);
		}
	}
}
