/*
 * Gives anything with coordinates one common type.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * A point on the earth.
 */
public interface SLLocation {

	double getLatitude();

	double getLongitude();
}
