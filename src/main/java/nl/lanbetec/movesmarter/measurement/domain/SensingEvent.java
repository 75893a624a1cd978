/*
 * Holds one change in sensing, such as sensing being switched on or off, or a setting taking a new
 * value, until it is uploaded.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * A change in the sensing state or settings of the device.
 */
public class SensingEvent implements UploadableItem {
	private final long localId;
	/**
	 * Time and time zone are already in ms; nothing here converts them.
	 */
	private final long time;
	private final long timezone;
	/**
	 * Whether sensing was on after the change.
	 */
	private final boolean sensing;
	/**
	 * Whether the user made the change rather than the app.
	 */
	private final boolean manual;
	/**
	 * The type of measurement the change concerns, kept as given.
	 */
	private final String measurementType;
	/**
	 * The name of the state or setting that changed; stateValue holds its new value as text.
	 */
	private final String stateName;
	private final String stateValue;

	public SensingEvent(long localId, long time, long timezone, boolean sensing, boolean manual,
			String measurementType, String stateName, String stateValue) {
		this.localId = localId;
		this.time = time;
		this.timezone = timezone;
		this.sensing = sensing;
		this.manual = manual;
		this.measurementType = measurementType;
		this.stateName = stateName;
		this.stateValue = stateValue;
	}

	public long getLocalId() {
		return localId;
	}

	/** @return the time in ms */
	public long getTime() {
		return time;
	}

	/** @return the time zone offset in ms */
	public long getTimezone() {
		return timezone;
	}

	public boolean isSensing() {
		return sensing;
	}

	public boolean isManual() {
		return manual;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public String getStateName() {
		return stateName;
	}

	public String getStateValue() {
		return stateValue;
	}
}
