/*
 * Holds a measurement whose reading is a LocationFix. It also turns a JSON array of such
 * measurements into a list, which Trip and RegularTrip use for their paths.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import nl.lanbetec.movesmarter.measurement.domain.enumeration.DataQuality;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A measurement whose reading is a LocationFix.
 */
public class MovementSample extends BaseMeasurement {

	public MovementSample(long localId, long timestamp, long timezone, DataQuality quality, LocationFix location) {
		// Movements built locally have no server id and no validity.
		super(localId, timestamp, timezone, null, null, quality, location);
	}

	public MovementSample(JSONObject o) throws JSONException {
		// The measurement object itself is passed as the second argument, so bearing, speed,
		// modality and corridor come from the measurement level, not from the reading.
		super(o, new LocationFix(o.getJSONObject("reading"), o));
	}

	public LocationFix getLocation() {
		// The cast always holds, because both constructors store a LocationFix as the reading.
		return (LocationFix) getReading();
	}

	/**
	 * @return the movements in the array, empty when it is null
	 */
	static List<SLMeasurement> list(JSONArray array) throws JSONException {
		List<SLMeasurement> result = new ArrayList<SLMeasurement>();
		// A null array gives an empty list, so callers can pass an optJSONArray result without
		// checking it.
		for (int i = 0; array != null && i < array.length(); i++) {
			result.add(new MovementSample(array.getJSONObject(i)));
		}
		return result;
	}
}
