/*
 * Fixed profile periods given in days and turned once into milliseconds; TWO_WEEKS gives 14 ×
 * 86400000 = 1209600000 ms.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * Length of the period a mobility profile covers.
 */
public enum FootprintPeriodType {
	TWO_WEEKS(14), TWO_MONTHS(61), SIX_MONTHS(183);

	private final long duration;

	FootprintPeriodType(int days) {
		// The L suffix keeps the product in long: 183 days is 15811200000 ms, past the int range.
		this.duration = days * 86400000L;
	}

	/**
	 * @return the length of the period in ms
	 */
	public long getDuration() {
		return duration;
	}
}
