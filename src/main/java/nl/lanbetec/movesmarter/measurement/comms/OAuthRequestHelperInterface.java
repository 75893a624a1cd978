package nl.lanbetec.movesmarter.measurement.comms;

import java.io.IOException;

/**
 * HTTP requests to the backend, signed for the logged-in user.
 */
public interface OAuthRequestHelperInterface {

	/**
	 * GET the url.
	 * 
	 * @return the body, or null when there is none
	 */
	String download(String url) throws IOException, HTTPResponseCodeException, NoOAuthException;

	/**
	 * GET the url.
	 * 
	 * @return the body, or null when there is none
	 */
	String get(String url) throws IOException, HTTPResponseCodeException, NoOAuthException;

	/**
	 * POST the JSON body to the url, unsigned when skipAuth.
	 * 
	 * @return the body, or null when there is none
	 */
	String post(String url, String json, boolean skipAuth) throws IOException, HTTPResponseCodeException,
			NoOAuthException;
}
