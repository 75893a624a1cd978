/*
 * Keeps a sliding window of recent trip fixes and decides whether they scatter around one spot
 * rather than show travel. setParams sets the window and thresholds, and add and remove maintain
 * the list. isScattering first checks that every pair of fixes is close together. It then compares
 * the straight first-to-last distance with the summed path between consecutive fixes. After
 * setParams shrinks the window, reset must be called to trim the list.
 */
package nl.lanbetec;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the last stored fixes of a trip jump about instead of travelling. Parameters are
 * "window;percentage;minimum;metres": the window holds the last <code>window</code> fixes, and
 * they scatter when there are at least <code>minimum</code> of them, all lie within
 * <code>metres</code> of each other, and the straight distance from first to last is under
 * <code>percentage</code> percent of the path through them.
 */
public class ScatterParams {
	/**
	 * The field defaults match this default string; setParams falls back to the same values.
	 */
	private String params = "20;25;3;1000";
	private int windowSize = 20;
	private double percentage = 25;
	private int minimumCount = 3;
	private double maxDistance = 1000;
	private final List<GpsLocation> locations = new ArrayList<>();

	/**
	 * Fields are reset to the defaults first, and all four values are parsed before any is
	 * assigned, so a bad string (fewer than four parts, a bad number, a window below 1) leaves the
	 * defaults. The string is kept as given, for comparison with the preference.
	 */
	public void setParams(String params) {
		this.params = params;
		windowSize = 20;
		percentage = 25;
		minimumCount = 3;
		maxDistance = 1000;
		// A null string becomes "", which splits into a single part and so keeps the defaults.
		String[] parts = (params == null ? "" : params).split(";");
		if (parts.length >= 4) {
			try {
				int windowSize = Integer.parseInt(parts[0].trim());
				double percentage = Double.parseDouble(parts[1].trim());
				int minimumCount = Integer.parseInt(parts[2].trim());
				double maxDistance = Double.parseDouble(parts[3].trim());
				if (windowSize < 1) {
					throw new NumberFormatException("window size " + windowSize);
				}
				this.windowSize = windowSize;
				this.percentage = percentage;
				this.minimumCount = minimumCount;
				this.maxDistance = maxDistance;
			} catch (NumberFormatException ex) {
				Log.error("ScatterParams", "Could not parse scatter parameters", ex);
			}
		}
	}

	/**
	 * The string last given to setParams.
	 */
	public String getParams() {
		return params;
	}

	@Override
	public String toString() {
		// This prints the values in effect, not the given string, so "20;25;3;1000" prints as
		// "20;25.0;3;1000.0".
		return windowSize + ";" + percentage + ";" + minimumCount + ";" + maxDistance;
	}

	/**
	 * Brings the held fixes in line with the current window size.
	 */
	public void reset() {
		// The oldest fixes are dropped from the front until the count fits, which also handles a
		// window that setParams has just made smaller.
		while (locations.size() > windowSize) {
			locations.remove(0);
		}
	}

	public void clear() {
		locations.clear();
	}

	/**
	 * Adds a stored fix; the oldest leaves when the window is full.
	 */
	public void add(GpsLocation location) {
		locations.add(location);
		reset();
	}

	public void remove(GpsLocation location) {
		locations.remove(location);
	}

	public List<GpsLocation> getLocations() {
		// This is the live list, so a caller's changes alter the window directly.
		return locations;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public boolean isScattering() {
		int n = locations.size();
		if (n < minimumCount) {
			return false;
		}
		// Worked example: for fixes A, B, C with A-B 150 m, B-C 150 m and A-C 50 m, and defaults,
		// the path is 300 m and 50 < 300 * 25 / 100 = 75, so the fixes scatter.
		double path = 0;
		for (int i = 0; i < n; i++) {
			GpsLocation a = locations.get(i);
			if (i > 0) {
				path += locations.get(i - 1).distanceTo(a);
			}
			for (int j = i + 1; j < n; j++) {
				// Every pair is checked, O(n²). One pair farther apart than maxDistance means real
				// movement, so the method returns false at once.
				if (a.distanceTo(locations.get(j)) > maxDistance) {
					return false;
				}
			}
		}
		// The n > 1 guard matters when minimumCount is 1 or less: a single fix has a path of 0 and
		// is never counted as scattering.
		return n > 1 && locations.get(0).distanceTo(locations.get(n - 1)) < path * percentage / 100;
	}
}
