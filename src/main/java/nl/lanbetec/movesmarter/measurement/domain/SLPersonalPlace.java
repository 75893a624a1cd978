/*
 * Adds a server id, a name, a type, a level and a stay duration to a location.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * A place the user stays at.
 */
public interface SLPersonalPlace extends SLLocation {

	/** @return the server id, or null */
	Long getId();

	String getName();

	/**
	 * The type is kept as the server sends it.
	 */
	String getType();

	/** @return the DecisionLevel value of the place, or null */
	Integer getLevel();

	/** @return the usual stay at the place in seconds, or null */
	Long getStayDuration();
}
