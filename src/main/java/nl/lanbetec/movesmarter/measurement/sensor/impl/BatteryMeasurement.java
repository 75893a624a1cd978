/*
 * Immutable pair built by BatterySensor: the level already scaled to 0..100 and the raw plugged
 * status, which is 0 when the broadcast has none.
 */
package nl.lanbetec.movesmarter.measurement.sensor.impl;

/**
 * Battery level in percent, and how the battery is charged (BatteryManager.EXTRA_PLUGGED).
 */
public class BatteryMeasurement {
	private final int level;
	private final int status;

	public BatteryMeasurement(int level, int status) {
		this.level = level;
		this.status = status;
	}

	public int getLevel() {
		return level;
	}

	public int getStatus() {
		return status;
	}
}
