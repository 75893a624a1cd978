/*
 * Holds a battery level and its power source. Both values stay as the caller passes them.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * The reading of a power measurement.
 */
public class BatteryStatus {
	/**
	 * The percentage is not range-checked.
	 */
	private final int batteryPercentage;
	private final int source;

	/**
	 * @param source
	 *            1 battery, 2 AC, 3 USB
	 */
	public BatteryStatus(int batteryPercentage, int source) {
		this.batteryPercentage = batteryPercentage;
		this.source = source;
	}

	public int getBatteryPercentage() {
		return batteryPercentage;
	}

	public int getSource() {
		return source;
	}
}
