/*
 * Pairs an Android Location with the collector's own timestamp and forwards position, accuracy and
 * provider to the wrapped Location. Distances between fixes, or between raw coordinates, come from
 * Location.distanceBetween.
 */
package nl.lanbetec;

import android.location.Location;

/**
 * A location fix as the collector sees it: an Android location and the collector's time for it.
 */
public class GpsLocation {
	/**
	 * Kept apart from the wrapped Location; getTime returns this value, not the Location's own
	 * time.
	 */
	private final long time;
	private final Location location;

	public GpsLocation(long time, Location location) {
		this.time = time;
		this.location = location;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public float getAccuracy() {
		return location.getAccuracy();
	}

	/**
	 * The fix's own time (ms), or the time it came in where that is less than 30 s later.
	 */
	public long getTime() {
		return time;
	}

	public String getProvider() {
		return location.getProvider();
	}

	/**
	 * Distance in metres.
	 */
	public double distanceTo(GpsLocation other) {
		return distance(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
	}

	/**
	 * Geodesic distance in metres between two points.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		// distanceBetween writes the distance in metres into element 0, so a one-element array is
		// enough; the float result is widened to double.
		float[] result = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, result);
		return result[0];
	}
}
