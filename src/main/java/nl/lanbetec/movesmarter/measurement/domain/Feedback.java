/*
 * Holds the user's feedback text on one item, with the item's kind and id, until it is uploaded.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * The user's feedback on an item (e.g. a trip), kept until uploaded.
 */
public class Feedback implements UploadableItem {
	private final long localId;
	/**
	 * The kind of item the feedback is about.
	 */
	private final String item;
	/**
	 * The id of the item the feedback is about.
	 */
	private final long itemId;
	private final String feedback;

	public Feedback(long localId, String item, long itemId, String feedback) {
		this.localId = localId;
		this.item = item;
		this.itemId = itemId;
		this.feedback = feedback;
	}

	public long getLocalId() {
		return localId;
	}

	public String getItem() {
		return item;
	}

	public long getItemId() {
		return itemId;
	}

	public String getFeedback() {
		return feedback;
	}
}
