/*
 * An unchecked wrapper that keeps the underlying failure as its cause; OAuthRequestHelper turns it
 * into an IOException.
 */
package nl.lanbetec;

/**
 * Thrown when a request cannot be signed; wraps the cause. Unchecked, as Signer.sign declares
 * no exceptions.
 */
public class SignatureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SignatureException(Throwable cause) {
		super(cause);
	}
}
