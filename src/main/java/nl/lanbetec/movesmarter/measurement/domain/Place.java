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
		this(0, BaseMeasurement.optLong(o, "id"), BaseMeasurement.optString(o, "name"), BaseMeasurement.optString(o,
				"type"), BaseMeasurement.optInt(o, "level"), o.getDouble("latitude"), o.getDouble("longitude"),
				BaseMeasurement.optDouble(o, "accuracy"), o.isNull("lastChanged") ? null
						: o.getLong("lastChanged") * 1000, BaseMeasurement.optLong(o, "stayDuration"),
				BaseMeasurement.optInt(o, "defaultObjective"));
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
