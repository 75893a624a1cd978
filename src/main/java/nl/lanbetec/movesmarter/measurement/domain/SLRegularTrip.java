/*
 * Gives read access to a regular trip's places, its grouped trip ids and its path.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import java.util.List;

/**
 * A trip the user makes regularly between two places.
 */
public interface SLRegularTrip {

	/** @return the server id */
	long getId();

	String getName();

	/**
	 * From and to may be null when the server sends neither place.
	 */
	SLPersonalPlace getFrom();

	SLPersonalPlace getTo();

	/** @return the server ids of the trips it groups */
	List<Long> getTrips();

	/** @return the fixes of its path */
	List<SLMeasurement> getLocations();
}
