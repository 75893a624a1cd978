/*
 * Award unit kinds with int codes 0 to 2 from getValue; unlike the other coded enums it has no
 * reverse lookup.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * Kind of award units that can be spent.
 */
public enum UnitType {
	Badge(0), Medal(1), Point(2);

	private final int value;

	UnitType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
