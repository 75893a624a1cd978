/*
 * Maps decision levels to int codes 0 to 2 and back; fromInt walks values() linearly and yields
 * null for any other code, so a stored 5 comes back as null rather than NONE.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * How a trip property was decided: not at all, by the SDK, or by the user.
 */
public enum DecisionLevel {
	NONE(0), AUTOMATIC(1), MANUAL(2);

	private final int value;

	DecisionLevel(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the constant with the given value, or null when none has it
	 */
	public static DecisionLevel fromInt(int value) {
		for (DecisionLevel v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		return null;
	}
}
