/*
 * Builds a trip measurement from JSON by first building the Trip reading and then handing it to
 * the shared base parsing.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import nl.lanbetec.movesmarter.measurement.domain.enumeration.DataQuality;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trip measurement: the reading is a Trip, the validity its duration.
 */
public class ClientMeasurement extends BaseMeasurement {
	private final String clientId;

	public ClientMeasurement(long localId, long timestamp, long timezone, Long id, Long validity,
			DataQuality quality, Trip trip, String clientId) {
		super(localId, timestamp, timezone, id, validity, quality, trip);
		this.clientId = clientId;
	}

	/**
	 * Reads the form ClientMeasurementProducer writes (plus "locations" for trip details).
	 */
	public ClientMeasurement(JSONObject o) throws JSONException {
		// "reading" must be an object, or getJSONObject throws. The whole measurement is passed as
		// well, so Trip can take "locations" from it when the reading has none.
		super(o, new Trip(o.getJSONObject("reading"), o));
		// The client id is null when the key is absent.
		this.clientId = optString(o, "clientId");
	}

	public String getClientId() {
		return clientId;
	}
}
