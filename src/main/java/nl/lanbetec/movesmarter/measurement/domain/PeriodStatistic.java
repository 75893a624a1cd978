/*
 * Reads one period's trip count, distance and start from JSON. Missing values become 0, and the
 * start is turned into ms.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import org.json.JSONObject;

/**
 * Trip count and distance over one day, week, month or year.
 */
public class PeriodStatistic {
	private final long start;
	private final int tripCount;
	private final double distance;

	/**
	 * Reads {"start","tripCount","distance"}; seconds become ms.
	 */
	public PeriodStatistic(JSONObject o) {
		// A missing "start" gives 0. A start of 1000 s becomes 1000000 ms.
		start = o.optLong("start") * 1000;
		tripCount = o.optInt("tripCount");
		distance = o.optDouble("distance", 0);
	}

	public long getStart() {
		return start;
	}

	public int getTripCount() {
		return tripCount;
	}

	/** @return the distance in metres */
	public double getDistance() {
		return distance;
	}
}
