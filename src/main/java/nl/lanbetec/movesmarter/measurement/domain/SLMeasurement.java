/*
 * Adds time, reading, server id, validity and quality to a stored item.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import nl.lanbetec.movesmarter.measurement.domain.enumeration.DataQuality;

/**
 * A timed measurement with a reading.
 */
public interface SLMeasurement extends UploadableItem {

	/** @return the time in ms since the epoch */
	long getTimestamp();

	/**
	 * The type of the reading depends on the implementation: a LocationFix, a Trip, or whatever is
	 * given to ReadingMeasurement.
	 */
	Object getReading();

	/** @return the offset of the local time zone in ms */
	long getTimezone();

	/** @return the server id, or null when the server has not seen it */
	Long getId();

	/** @return how long the measurement holds, in ms, or null */
	Long getValidity();

	/**
	 * This may be null, as it always is for ReadingMeasurement.
	 */
	DataQuality getQuality();
}
