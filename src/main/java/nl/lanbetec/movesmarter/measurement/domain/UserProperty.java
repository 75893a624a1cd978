package nl.lanbetec.movesmarter.measurement.domain;

/**
 * A user setting; modified ones are still to be uploaded.
 */
public class UserProperty {
	private final String key;
	private final String value;
	private final boolean modified;

	public UserProperty(String key, String value, boolean modified) {
		this.key = key;
		this.value = value;
		this.modified = modified;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public boolean isModified() {
		return modified;
	}
}
