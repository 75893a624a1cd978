/*
 * Maps trip purposes to int codes and back; only UNKNOWN (0) exists, so fromInt returns null for
 * every non-zero code.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * Purpose of a trip.
 */
public enum TravelObjectiveType {
	UNKNOWN(0);

	private final int value;

	TravelObjectiveType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the constant with the given value, or null when none has it
	 */
	public static TravelObjectiveType fromInt(int value) {
		for (TravelObjectiveType v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		return null;
	}
}
