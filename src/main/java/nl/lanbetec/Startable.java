package nl.lanbetec;

/**
 * Only PowerCollector is shown; it makes repeated start or stop calls no-ops.
 */
public interface Startable {

    public void start();

    public void stop();
}
