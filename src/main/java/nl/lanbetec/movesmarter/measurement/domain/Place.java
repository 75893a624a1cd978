/*
 * Holds a personal place. It is built from stored values or from JSON, and it is both a location
 * and an item the local store can upload.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A personal place, as the backend sends it with trips.
 */
public class Place implements SLPersonalPlace, UploadableItem {
	private final long localId;
	private final Long id;
	private final String name;
	private final String type;
	private final Integer level;
	private final double latitude;
	private final double longitude;
	private final Double accuracy;
	private final Long lastChanged;
	private final Long stayDuration;
	private final Integer defaultObjective;

	/**
	 * All values are stored as passed; only the JSON constructor converts units.
	 */
	public Place(long localId, Long id, String name, String type, Integer level, double latitude, double longitude,
			Double accuracy, Long lastChanged, Long stayDuration, Integer defaultObjective) {
		this.localId = localId;
		this.id = id;
		this.name = name;
		this.type = type;
		this.level = level;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.lastChanged = lastChanged;
		this.stayDuration = stayDuration;
		this.defaultObjective = defaultObjective;
	}

	/**
	 * Reads PlaceProducer's form plus "stayDuration" and "defaultObjective"; lastChanged seconds
	 * become ms.
	 */
	public Place(JSONObject o) throws JSONException {
		// A place read from JSON is not in the local store.
		localId = 0;
		id = BaseMeasurement.optLong(o, "id");
		name = BaseMeasurement.optString(o, "name");
		type = BaseMeasurement.optString(o, "type");
		level = BaseMeasurement.optInt(o, "level");
		// The coordinates are required, and getDouble throws when either is missing.
		latitude = o.getDouble("latitude");
		longitude = o.getDouble("longitude");
		accuracy = BaseMeasurement.optDouble(o, "accuracy");
		// Only lastChanged is converted: 1600000000 s becomes 1600000000000 ms.
		lastChanged = o.isNull("lastChanged") ? null : o.getLong("lastChanged") * 1000;
		// The stay duration is kept in the seconds the server sent.
		stayDuration = BaseMeasurement.optLong(o, "stayDuration");
		defaultObjective = BaseMeasurement.optInt(o, "defaultObjective");
	}

	public long getLocalId() {
		return localId;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Integer getLevel() {
		return level;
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

	/** @return the time of the last change in ms, or null */
	public Long getLastChanged() {
		return lastChanged;
	}

	public Long getStayDuration() {
		return stayDuration;
	}

	/** @return the TravelObjectiveType value, or null */
	public Integer getDefaultObjective() {
		return defaultObjective;
	}
}
