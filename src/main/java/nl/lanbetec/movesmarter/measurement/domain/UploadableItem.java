package nl.lanbetec.movesmarter.measurement.domain;

/**
 * An item held in the local store, which deletes and marks it by its local row id.
 */
public interface UploadableItem {

	/**
	 * @return the row id in the local store (0 when the item is not stored)
	 */
	long getLocalId();
}
