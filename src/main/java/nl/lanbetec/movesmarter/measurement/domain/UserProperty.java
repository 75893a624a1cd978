/*
 * Holds one user setting as a key and a text value.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * A user setting; modified ones are still to be uploaded.
 */
public class UserProperty {
	/**
	 * Both key and value are strings; any type conversion is left to callers.
	 */
	private final String key;
	private final String value;

	/**
	 * @param modified
	 *            whether the user changed it; the store keeps this flag, not the property
	 */
	public UserProperty(String key, String value, boolean modified) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
