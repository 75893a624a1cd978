/*
 * Logging contract that takes a tag and a message at four severities; the error methods also take
 * a Throwable, and errorWithCode adds an integer code.
 */
package nl.lanbetec;

public interface Logger {

  public abstract void debug(final String tag, final String message);

  public abstract void info(final String tag, final String message);

  public abstract void warning(final String tag, final String message);

  public abstract void error(final String tag, final String message, final Throwable exception);
  
  public abstract void errorWithCode(final String tag, final String message, final Throwable exception, final int code);
}
