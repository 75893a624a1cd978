/*
 * Holds an HTTP method and the URL with its query string removed, the two request parts that an
 * OAuth signature base string uses.
 */
package nl.lanbetec;

/**
 * The parts of an HTTP request that go into an OAuth signature: the method and the URL without
 * its query.
 */
public class HttpRequest {

	private final String method;
	private final String requestUrl;

	public HttpRequest(String method, String url) {
		this.method = method;
		int query = url.indexOf('?');
		// Everything from the first '?' on is cut, so "/p?a=1&b=2" becomes "/p"; a URL without '?'
		// is kept whole.
		this.requestUrl = query >= 0 ? url.substring(0, query) : url;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * @return the URL without query
	 */
	public String getRequestUrl() {
		return requestUrl;
	}
}
