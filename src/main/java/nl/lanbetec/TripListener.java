package nl.lanbetec;

public interface TripListener {
	
	public void manualTripEndDetected();
	
	/**
	 * The trip is a snapshot copy, or null if no trip has started.
	 */
	public void notify(AbstractLocationCollector.Trip trip);
	
	/**
	 * Notify that a trip has been added to the database.
	 */
	public void tripAdded();
	
	public void sensingResumed();
	
}
