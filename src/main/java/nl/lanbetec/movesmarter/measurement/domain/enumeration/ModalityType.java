/*
 * Maps travel modes to the codes 0 to 2 used in broadcasts and stored rows; fromInt returns null
 * for an unknown code, which ActivitySensor replaces with UNKNOWN.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * Mode of travel, as detected or chosen.
 */
public enum ModalityType {
	UNKNOWN(0), FOOT(1), CAR(2);

	private final int value;

	ModalityType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the constant with the given value, or null when none has it
	 */
	public static ModalityType fromInt(int value) {
		for (ModalityType v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		return null;
	}
}
