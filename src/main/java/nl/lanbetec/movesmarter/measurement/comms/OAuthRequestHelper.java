/*
 * Sends GET and POST requests to the backend over HttpURLConnection and returns the body as a
 * string. Unless skipAuth is set, the Authorization header is built first: OAuthClient's
 * credentials, a fresh nonce and timestamp, and the URL's query parameters are gathered in
 * RequestParameters and signed by HmacSha1Signer. Status codes become exceptions, so a returned
 * value always comes from a 2xx reply.
 */
package nl.lanbetec.movesmarter.measurement.comms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import nl.lanbetec.HmacSha1Signer;
import nl.lanbetec.HttpRequest;
import nl.lanbetec.OAuthClient;
import nl.lanbetec.RequestParameters;
import nl.lanbetec.SignatureException;

/**
 * Performs the HTTP requests to the backend, signed with OAuth 1.0a (HMAC-SHA1) unless told to
 * skip the authorization.
 */
public class OAuthRequestHelper implements OAuthRequestHelperInterface {

	/**
	 * The same 30-second limit applies to connecting and to each read.
	 */
	private static final int TIMEOUT = 30000;

	private final OAuthClient oAuthClient;

	private final String clientId;

	/**
	 * Supplies the random part of each request's nonce.
	 */
	private final SecureRandom random = new SecureRandom();

	public OAuthRequestHelper(OAuthClient oAuthClient, String clientId) {
		this.oAuthClient = oAuthClient;
		this.clientId = clientId;
	}

	@Override
	public String download(String url) throws IOException, NoOAuthException,
			HTTPResponseCodeException {
		// download and get do the same thing: an authorised GET with no body.
		return request("GET", url, null, false);
	}

	@Override
	public String get(String url) throws IOException, NoOAuthException,
			HTTPResponseCodeException {
		return request("GET", url, null, false);
	}

	@Override
	public String post(String url, String json, boolean skipAuth)
			throws IOException, NoOAuthException, HTTPResponseCodeException {
		return request("POST", url, json, skipAuth);
	}

	/**
	 * Sends the request and returns the response body, or null when it is empty. 401 gives
	 * NoOAuthException, any other status outside 2xx an HTTPResponseCodeException.
	 */
	private String request(String method, String url, String body, boolean skipAuth)
			throws IOException, NoOAuthException, HTTPResponseCodeException {
		// The header is built before connecting, so a missing token fails without any network
		// traffic.
		String authorization = skipAuth ? null : authorization(method, url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(method);
			// The client id is sent on every request, including those that skip authorisation.
			connection.setRequestProperty("X-Client-Id", clientId);
			connection.setRequestProperty("Accept", "application/json");
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (body != null) {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				connection.setDoOutput(true);
				// Fixed-length streaming sends a Content-Length header and streams the body
				// instead of buffering it.
				connection.setFixedLengthStreamingMode(bytes.length);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			int code = connection.getResponseCode();
			// 401 is checked before the range test, so it always gives NoOAuthException and never
			// an HTTPResponseCodeException.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new NoOAuthException("Not authorized: " + url);
			}
			if (code < 200 || code >= 300) {
				throw new HTTPResponseCodeException(code, connection.getResponseMessage());
			}
			// The body is read only for 2xx replies; an empty body is returned as null, not "".
			String response = read(connection.getInputStream());
			return response.length() == 0 ? null : response;
		} finally {
			// The connection is released on every path, including the exceptions thrown above.
			connection.disconnect();
		}
	}

	/**
	 * Builds the OAuth Authorization header; the query parameters of the URL are signed along.
	 */
	private String authorization(String method, String url) throws IOException, NoOAuthException {
		String token = oAuthClient.getToken();
		if (token == null || token.length() == 0) {
			throw new NoOAuthException("No user token");
		}
		// The nonce is two random longs in hex, at most 32 characters, and the timestamp is in
		// whole seconds since the epoch. A missing consumer key is sent as an empty string.
		String[][] fields = {
				{ "oauth_consumer_key", nonNull(oAuthClient.getConsumerKey()) },
				{ "oauth_token", token },
				{ "oauth_nonce", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()) },
				{ "oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000) },
				{ "oauth_signature_method", "HMAC-SHA1" },
				{ "oauth_version", "1.0" } };
		RequestParameters oauth = new RequestParameters();
		RequestParameters signed = new RequestParameters();
		// The URL's query parameters are signed but not put in the header. The JSON body is never
		// part of the signature.
		signed.addQueryOf(url);
		for (String[] field : fields) {
			oauth.add(field[0], field[1]);
			signed.add(field[0], field[1]);
		}
		String signature;
		try {
			// Missing secrets become empty strings. A signing failure is rethrown as an
			// IOException, so callers handle it like a network error.
			signature = new HmacSha1Signer(nonNull(oAuthClient.getConsumerSecret())).sign(
					nonNull(oAuthClient.getTokenSecret()), new HttpRequest(method, url), signed);
		} catch (SignatureException e) {
			throw new IOException("Failed to sign request", e);
		}
		// The signature is added only to the header set, after signing, because it cannot cover
		// itself.
		oauth.add("oauth_signature", signature);

		StringBuilder header = new StringBuilder("OAuth ");
		for (String key : oauth.keySet()) {
			// "OAuth " is six characters, so the separator is written only before the second and
			// later pairs. Names come in encoded order: oauth_consumer_key, oauth_nonce,
			// oauth_signature, oauth_signature_method, oauth_timestamp, oauth_token,
			// oauth_version.
			if (header.length() > 6) {
				header.append(", ");
			}
			header.append(oauth.getAsQueryString(key, true));
		}
		return header.toString();
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole stream is read into memory and decoded as UTF-8. The stream is closed even
			// when a read fails.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
