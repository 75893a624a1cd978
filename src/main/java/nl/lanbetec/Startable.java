package nl.lanbetec;

/**
 * A part that is started and stopped; PowerCollector makes repeated start or stop calls no-ops.
 */
public interface Startable {

    public void start();

    public void stop();
}
