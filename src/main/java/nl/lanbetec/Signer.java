/*
 * Declares a serializable contract turning a token secret, request and parameters into a signature
 * string.
 */
package nl.lanbetec;

import java.io.Serializable;

public interface Signer extends Serializable {

    public String sign(String tokenSecret, HttpRequest request, RequestParameters parameters);

}
