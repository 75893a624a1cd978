/*
 * Holds a named corridor's points, read once from JSON, together with three mutable progress
 * fields that other code updates as a trip is matched against it. The progress fields start at 0
 * (index 0, direction unknown, distance 0) and the setters do not check their values.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A known path (a polyline of points) and how far a trip has followed it: the index of the last
 * matched segment, the direction of travel along it (-1, 0 unknown, 1) and the running sum of
 * match distances.
 */
public class Corridor {
	private final String name;
	private final String code;
	private final String title;
	/**
	 * Points are read with no measurement, so their bearing, speed, modality and corridor are
	 * always null.
	 */
	private final List<LocationFix> points = new ArrayList<LocationFix>();
	/**
	 * The setters change these three fields in place, so one Corridor instance carries the
	 * matching state for a trip.
	 */
	private int index;
	private int direction;
	private double distance;

	/**
	 * Reads {"name","code","title","points":[{"latitude","longitude"}]}.
	 */
	public Corridor(JSONObject o) throws JSONException {
		name = BaseMeasurement.optString(o, "name");
		code = BaseMeasurement.optString(o, "code");
		title = BaseMeasurement.optString(o, "title");
		// When "points" is absent or not an array, the list stays empty.
		JSONArray array = o.optJSONArray("points");
		for (int i = 0; array != null && i < array.length(); i++) {
			// Every point needs "latitude" and "longitude", or the constructor throws
			// JSONException.
			points.add(new LocationFix(array.getJSONObject(i), null));
		}
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	/** @return the points, in order along the corridor */
	public List<LocationFix> getPoints() {
		return points;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
