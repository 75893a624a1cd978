/*
 * Holds an error's message, stack trace and source tag as the reading of an error measurement.
 * Nothing is checked or changed.
 */
package nl.lanbetec.movesmarter.measurement.domain;

/**
 * The reading of an error measurement.
 */
public class ErrorReport {
	/**
	 * The message is stored as given and may be null.
	 */
	private final String message;
	private final String trace;
	private final String source;

	public ErrorReport(String message, String trace, String source) {
		this.message = message;
		this.trace = trace;
		this.source = source;
	}

	public String getMessage() {
		return message;
	}

	/** @return the stack trace, or null */
	public String getTrace() {
		return trace;
	}

	/** @return the tag of the part that logged it */
	public String getSource() {
		return source;
	}
}
