/*
 * Holds a locally stored measurement whose reading is stored as an Object, with no type check.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * A stored measurement whose reading is a BatteryStatus or an ErrorReport.
 */
public class ReadingMeasurement extends BaseMeasurement {

	public ReadingMeasurement(long localId, long timestamp, long timezone, Object reading) {
		// The server id, the validity and the quality are always null.
		super(localId, timestamp, timezone, null, null, null, reading);
	}
}
