/*
 * Maps the two trip kinds to codes 0 and 1 as stored and serialised; fromInt returns null for any
 * other code, so callers must handle null.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * A static trip is a stay at one place; an en-route trip is travel.
 */
public enum TripType {
	STATIC(0), ENROUTE(1);

	private final int value;

	TripType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the constant with the given value, or null when none has it
	 */
	public static TripType fromInt(int value) {
		for (TripType v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		return null;
	}
}
