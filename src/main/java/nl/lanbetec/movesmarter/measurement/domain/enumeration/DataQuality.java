/*
 * Maps measurement quality constants to the int codes sent to the backend and back; fromInt scans
 * values() in order and returns null for an unlisted code such as 3, so callers must handle null.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * Quality of a measurement as sent to the backend.
 */
public enum DataQuality {
	GOOD(0), CORRUPT(1), OVERLAP(2);

	private final int value;

	DataQuality(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the constant with the given value, or null when none has it
	 */
	public static DataQuality fromInt(int value) {
		for (DataQuality v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		return null;
	}
}
