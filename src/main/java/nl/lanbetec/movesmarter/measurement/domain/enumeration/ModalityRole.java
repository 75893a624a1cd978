/*
 * Maps the user's trip role to an int code and back; with only UNKNOWN (0) declared, fromInt(1) or
 * any non-zero code returns null.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * The user's role in a trip (driver, passenger...).
 */
public enum ModalityRole {
	UNKNOWN(0);

	private final int value;

	ModalityRole(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the constant with the given value, or null when none has it
	 */
	public static ModalityRole fromInt(int value) {
		for (ModalityRole v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		return null;
	}
}
