/*
 * Fuel codes with a reverse lookup; only UNKNOWN (0) exists, so fromInt returns null for every
 * code other than 0.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * Fuel of a vehicle.
 */
public enum FuelType {
	UNKNOWN(0);

	private final int value;

	FuelType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * @return the constant with the given value, or null when none has it
	 */
	public static FuelType fromInt(int value) {
		for (FuelType v : values()) {
			if (v.value == value) {
				return v;
			}
		}
		return null;
	}
}
