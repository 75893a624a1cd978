/*
 * Holds one accelerometer reading and never changes it: the constructor sets all four fields once,
 * and the getters only read them back.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * One accelerometer reading (m/s^2 per axis) and the sensor's accuracy status.
 */
public class AccelerometerSample {
	private final float rawX;
	private final float rawY;
	private final float rawZ;
	/**
	 * The accuracy status is stored as the raw int the caller passes, with no range check.
	 */
	private final int accuracy;

	public AccelerometerSample(float rawX, float rawY, float rawZ, int accuracy) {
		this.rawX = rawX;
		this.rawY = rawY;
		this.rawZ = rawZ;
		this.accuracy = accuracy;
	}

	public float getRawX() {
		return rawX;
	}

	public float getRawY() {
		return rawY;
	}

	public float getRawZ() {
		return rawZ;
	}

	public int getAccuracy() {
		return accuracy;
	}
}
