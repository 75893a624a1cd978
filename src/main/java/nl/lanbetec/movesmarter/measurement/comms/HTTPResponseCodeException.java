/*
 * A checked exception that keeps the unexpected HTTP status available to callers.
 */
package nl.lanbetec.movesmarter.measurement.comms;

/**
 * The server answered with an HTTP status that the request did not expect.
 */
public class HTTPResponseCodeException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	public HTTPResponseCodeException(int code, String message) {
		// The message reads, for example, "HTTP 404: Not Found"; getCode gives the bare number for
		// branching.
		super("HTTP " + code + ": " + message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
