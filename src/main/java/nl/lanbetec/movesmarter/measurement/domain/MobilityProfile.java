/*
 * Reads one period's trip summary from JSON, turns times from seconds into ms, and builds a map of
 * trip counts per modality.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The user's trips over one period: count, distance and trips per modality.
 */
public class MobilityProfile {
	private final long start;
	private final long duration;
	private final int tripCount;
	private final double distance;
	/**
	 * A TreeMap keeps the modality keys in ascending order when the map is iterated.
	 */
	private final Map<Integer, Integer> modalities = new TreeMap<Integer, Integer>();

	/**
	 * Reads {"start","duration","tripCount","distance","modalities":{"modality": count}}; seconds
	 * become ms.
	 */
	public MobilityProfile(JSONObject o) throws JSONException {
		// A missing "start" or "duration" reads as 0; a start of 86400 s becomes 86400000 ms.
		start = o.optLong("start") * 1000;
		duration = o.optLong("duration") * 1000;
		tripCount = o.optInt("tripCount");
		// A missing distance reads as 0.
		distance = o.optDouble("distance", 0);
		JSONObject m = o.optJSONObject("modalities");
		// When "modalities" is absent, the iterator is null and the loop does not run, which
		// leaves the map empty.
		for (Iterator<String> keys = m == null ? null : m.keys(); keys != null && keys.hasNext();) {
			String key = keys.next();
			// JSON keys are strings, so they are parsed: {"1":3,"4":2} gives {1=3, 4=2}. A key
			// that is not numeric throws NumberFormatException.
			modalities.put(Integer.valueOf(key), m.getInt(key));
		}
	}

	/** @return the start of the period in ms */
	public long getStart() {
		return start;
	}

	/** @return the length of the period in ms */
	public long getDuration() {
		return duration;
	}

	public int getTripCount() {
		return tripCount;
	}

	/** @return the distance in metres */
	public double getDistance() {
		return distance;
	}

	/** @return trips per ModalityType value */
	public Map<Integer, Integer> getModalities() {
		return modalities;
	}
}
