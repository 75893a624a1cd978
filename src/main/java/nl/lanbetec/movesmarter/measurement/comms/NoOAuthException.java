/*
 * A checked exception with a message only; OAuthRequestHelper throws it for a missing token and
 * for a 401 reply.
 */
package nl.lanbetec.movesmarter.measurement.comms;

/**
 * A request needs a logged-in user: there is no user token, or the server refused it (401).
 */
public class NoOAuthException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoOAuthException(String message) {
		super(message);
	}
}
