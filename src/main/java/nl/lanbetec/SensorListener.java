package nl.lanbetec;

/**
 * Receives the values of a sensor.
 */
public interface SensorListener {

	/**
	 * @param time wall-clock time of the measurement in ms
	 * @param value the sensor's value
	 */
	void onMeasurement(long time, Object value);
}
