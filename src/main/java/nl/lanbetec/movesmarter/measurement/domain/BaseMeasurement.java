/*
 * Holds the fields every measurement shares and gives them two ways in: the plain constructor
 * copies values that are already in ms, and the JSON constructor converts seconds to ms.
 * Subclasses pass in their reading, which they build first from the same JSON object. The static
 * opt helpers treat a missing key and a JSON null the same way, and the other domain classes use
 * them for their nullable fields.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import nl.lanbetec.movesmarter.measurement.domain.enumeration.DataQuality;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A measurement; also holds the JSON helpers the domain constructors share.
 */
public class BaseMeasurement implements SLMeasurement {
	private final long localId;
	private final long timestamp;
	private final long timezone;
	private final Long id;
	private final Long validity;
	private final DataQuality quality;
	private final Object reading;

	public BaseMeasurement(long localId, long timestamp, long timezone, Long id, Long validity,
			DataQuality quality, Object reading) {
		this.localId = localId;
		this.timestamp = timestamp;
		this.timezone = timezone;
		this.id = id;
		this.validity = validity;
		this.quality = quality;
		this.reading = reading;
	}

	/**
	 * Reads the fields JsonSerializer writes for a measurement; times in seconds become ms.
	 */
	protected BaseMeasurement(JSONObject o, Object reading) throws JSONException {
		// A measurement read from JSON is not in the local store, so its local id is 0.
		localId = 0;
		// "time" is required, and getLong throws JSONException when it is missing; 1500000000 s
		// becomes 1500000000000 ms.
		timestamp = o.getLong("time") * 1000;
		// A missing "timezone" reads as 0, so the offset is 0 ms.
		timezone = o.optLong("timezone") * 1000;
		id = optLong(o, "id");
		Long validitySeconds = optLong(o, "validity");
		// An absent validity stays null rather than 0; 3600 s becomes 3600000 ms.
		validity = validitySeconds == null ? null : validitySeconds * 1000;
		Integer qualityValue = optInt(o, "quality");
		// The value goes to DataQuality.fromInt only when "quality" is present.
		quality = qualityValue == null ? null : DataQuality.fromInt(qualityValue);
		this.reading = reading;
	}

	public long getLocalId() {
		return localId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Object getReading() {
		return reading;
	}

	public long getTimezone() {
		return timezone;
	}

	public Long getId() {
		return id;
	}

	public Long getValidity() {
		return validity;
	}

	public DataQuality getQuality() {
		return quality;
	}

	/** @return the value, or null when o is null or the key is absent or null */
	static Long optLong(JSONObject o, String key) throws JSONException {
		// JSONObject.isNull is true both for an absent key and for JSON null, so both give null; a
		// value that is not a number still throws from getLong.
		return o == null || o.isNull(key) ? null : o.getLong(key);
	}

	static Integer optInt(JSONObject o, String key) throws JSONException {
		return o == null || o.isNull(key) ? null : o.getInt(key);
	}

	static Double optDouble(JSONObject o, String key) throws JSONException {
		return o == null || o.isNull(key) ? null : o.getDouble(key);
	}

	static String optString(JSONObject o, String key) throws JSONException {
		return o == null || o.isNull(key) ? null : o.getString(key);
	}
}
