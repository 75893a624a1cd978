/*
 * Wraps a list of points that describes one piece of infrastructure.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import java.util.List;

/**
 * A piece of infrastructure given as a list of points.
 */
public class InfraSegmentImpl {
	/**
	 * The list is held as the caller passes it, not copied.
	 */
	private final List<? extends SLLocation> locations;

	public InfraSegmentImpl(List<? extends SLLocation> locations) {
		this.locations = locations;
	}

	public List<? extends SLLocation> getLocations() {
		return locations;
	}
}
