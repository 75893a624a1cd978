/*
 * Holds one log line with its local row id, time and text until it is uploaded.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * A cached log line, kept for upload.
 */
public class EventRecord implements UploadableItem {
	/**
	 * The row id in the local store; the store deletes and marks the record by this id.
	 */
	private final long localId;
	private final long timestamp;
	private final String message;
	/**
	 * Extra text stored next to the message; it is kept as given.
	 */
	private final String description;

	public EventRecord(long localId, long timestamp, String message, String description) {
		this.localId = localId;
		this.timestamp = timestamp;
		this.message = message;
		this.description = description;
	}

	public long getLocalId() {
		return localId;
	}

	/** @return the time in ms */
	public long getTimestamp() {
		return timestamp;
	}

	public String getMessage() {
		return message;
	}

	public String getDescription() {
		return description;
	}
}
