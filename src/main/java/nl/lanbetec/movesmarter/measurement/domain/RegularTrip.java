/*
 * Holds a regular trip between two optional places, with the ids of the trips it groups and the
 * fixes of its path. It can be built from stored values or from JSON. The JSON constructor builds
 * its Places and movements through those classes' own constructors, so their required fields apply
 * here as well.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A regular trip, with the default objective and role the user gave it.
 */
public class RegularTrip implements SLRegularTrip, UploadableItem {
	private final long localId;
	/**
	 * The id is a primitive, because it is required: getLong throws when "id" is missing.
	 */
	private final long id;
	private final Integer defaultObjective;
	private final Integer defaultRole;
	private final String name;
	private final Place from;
	private final Place to;
	private final List<Long> trips;
	private final List<SLMeasurement> locations;

	public RegularTrip(long localId, long id, Integer defaultObjective, Integer defaultRole, String name, Place from,
			Place to, List<Long> trips, List<SLMeasurement> locations) {
		this.localId = localId;
		this.id = id;
		this.defaultObjective = defaultObjective;
		this.defaultRole = defaultRole;
		this.name = name;
		this.from = from;
		this.to = to;
		this.trips = trips;
		this.locations = locations;
	}

	/**
	 * Reads {"id","defaultObjective"?,"defaultRole"?,"name"?,"from"?,"to"?,"trips","locations"}.
	 */
	public RegularTrip(JSONObject o) throws JSONException {
		// A regular trip read from JSON is not in the local store.
		localId = 0;
		id = o.getLong("id");
		defaultObjective = BaseMeasurement.optInt(o, "defaultObjective");
		defaultRole = BaseMeasurement.optInt(o, "defaultRole");
		name = BaseMeasurement.optString(o, "name");
		// "from" and "to" are null when they are absent or JSON null. When one is present, it must
		// have coordinates, or Place throws.
		from = o.isNull("from") ? null : new Place(o.getJSONObject("from"));
		to = o.isNull("to") ? null : new Place(o.getJSONObject("to"));
		// The trip ids and locations become empty lists, never null, when their arrays are
		// missing.
		trips = ids(o.optJSONArray("trips"));
		locations = MovementSample.list(o.optJSONArray("locations"));
	}

	/**
	 * Each element must be a number, or getLong throws; a null array gives an empty list.
	 */
	private static List<Long> ids(JSONArray array) throws JSONException {
		List<Long> result = new ArrayList<Long>();
		for (int i = 0; array != null && i < array.length(); i++) {
			result.add(array.getLong(i));
		}
		return result;
	}

	public long getLocalId() {
		return localId;
	}

	public long getId() {
		return id;
	}

	/** @return the TravelObjectiveType value, or null */
	public Integer getDefaultObjective() {
		return defaultObjective;
	}

	/** @return the ModalityRole value, or null */
	public Integer getDefaultRole() {
		return defaultRole;
	}

	public String getName() {
		return name;
	}

	public Place getFrom() {
		return from;
	}

	public Place getTo() {
		return to;
	}

	public List<Long> getTrips() {
		return trips;
	}

	public List<SLMeasurement> getLocations() {
		return locations;
	}
}
