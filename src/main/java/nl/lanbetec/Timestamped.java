package nl.lanbetec;

/**
 * An element with a timestamp.
 */
public interface Timestamped {

  /**
   * Retrieve timestamp
   * @return timestamp
   */
  public long getTimestamp();
}
