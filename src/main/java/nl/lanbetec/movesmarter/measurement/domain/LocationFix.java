/*
 * Holds one location fix together with the movement context in force at that moment. The plain
 * constructor takes all values directly. The JSON constructor reads position, accuracy and
 * altitude from the reading object, and bearing, speed, modality and corridor from the enclosing
 * measurement object.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix, with the modality and corridor that held when it was taken.
 */
public class LocationFix implements SLLocation {
	private final double latitude;
	private final double longitude;
	/**
	 * The optional values are boxed, so a value that is absent in JSON stays null instead of
	 * becoming 0.
	 */
	private final Double accuracy;
	private final Double altitude;
	private final Double bearing;
	private final Double speed;
	private final Integer modality;
	private final String corridor;

	public LocationFix(double latitude, double longitude, Double accuracy, Double altitude, Double bearing,
			Double speed, Integer modality, String corridor) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.altitude = altitude;
		this.bearing = bearing;
		this.speed = speed;
		this.modality = modality;
		this.corridor = corridor;
	}

	/**
	 * @param reading
	 *            {"latitude","longitude","accuracy"?,"altitude"?}
	 * @param measurement
	 *            the movement holding bearing, speed, modality and corridor, or null
	 */
	public LocationFix(JSONObject reading, JSONObject measurement) throws JSONException {
		// "latitude" and "longitude" are required, and getDouble throws when either is missing.
		// When measurement is null, the opt helpers return null, so the last four values are all
		// null, as they are for corridor points.
		this(reading.getDouble("latitude"), reading.getDouble("longitude"), BaseMeasurement.optDouble(reading,
				"accuracy"), BaseMeasurement.optDouble(reading, "altitude"), BaseMeasurement.optDouble(measurement,
				"bearing"), BaseMeasurement.optDouble(measurement, "speed"), BaseMeasurement.optInt(measurement,
				"modality"), BaseMeasurement.optString(measurement, "corridor"));
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public Double getAccuracy() {
		return accuracy;
	}

	public Double getAltitude() {
		return altitude;
	}

	public Double getBearing() {
		return bearing;
	}

	public Double getSpeed() {
		return speed;
	}

	/** @return the ModalityType value, or null */
	public Integer getModality() {
		return modality;
	}

	/** @return the corridor name, or null */
	public String getCorridor() {
		// The corridor is matched by name, the same value Corridor.getName returns.
		return corridor;
	}
}
