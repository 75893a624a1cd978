/*
 * Collects request parameters for OAuth signing. Each name maps to a list of values, and the map
 * is ordered by the percent-encoded name. Callers add pairs one by one or from a URL's query, then
 * walk keySet in that order and call getAsQueryString per name to build the normalised, encoded
 * text.
 */
package nl.lanbetec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Request parameters by name, sorted by the percent-encoded name as OAuth 1.0a wants it; a name
 * may have several values (e.g. "dur").
 */
public class RequestParameters {

	/**
	 * Names are compared after encoding, so the order is that of the wire form; for example "a b"
	 * sorts as "a%20b".
	 */
	private final TreeMap<String, List<String>> values = new TreeMap<String, List<String>>(new Comparator<String>() {
		@Override
		public int compare(String a, String b) {
			return UrlEncoder.encode(a).compareTo(UrlEncoder.encode(b));
		}
	});

	public void add(String key, String value) {
		List<String> list = values.get(key);
		if (list == null) {
			list = new ArrayList<String>();
			values.put(key, list);
		}
		// A null value is stored as the empty string, so later encoding and sorting never see null
		// and the pair still appears as "name=".
		list.add(value == null ? "" : value);
	}

	/**
	 * Adds the parameters of the query of a URL ("a=1&b=2"), if it has one.
	 */
	public void addQueryOf(String url) {
		int index = url.indexOf('?');
		if (index < 0) {
			return;
		}
		try {
			// Empty pieces, as from "a=1&&b=2" or a trailing '&', are skipped. A piece without '='
			// becomes a name with an empty value.
			for (String pair : url.substring(index + 1).split("&")) {
				if (pair.length() > 0) {
					int eq = pair.indexOf('=');
					String key = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					// Values are decoded here and re-encoded in getAsQueryString, which normalises
					// them. For example "x%7e" decodes to "x~" and is sent as "x~", and a '+'
					// decodes to a space and comes out as "%20".
					add(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only turns the checked
			// exception into an unchecked one.
			throw new SignatureException(e);
		}
	}

	public Set<String> keySet() {
		return values.keySet();
	}

	/**
	 * @param quoted
	 *            whether the values are put in double quotes, as in an Authorization header
	 * @return the percent-encoded key=value pairs of the key, values sorted, joined by '&'
	 */
	public String getAsQueryString(String key, boolean quoted) {
		List<String> encoded = new ArrayList<String>();
		List<String> list = values.get(key);
		if (list != null) {
			for (String value : list) {
				encoded.add(UrlEncoder.encode(value));
			}
		}
		// The encoded forms are sorted as strings, not as numbers: the values "10" and "2" give
		// "dur=10&dur=2".
		Collections.sort(encoded);
		StringBuilder out = new StringBuilder();
		String name = UrlEncoder.encode(key);
		for (String value : encoded) {
			if (out.length() > 0) {
				out.append('&');
			}
			out.append(name).append('=');
			// With quoted set, a pair reads name="value", as needed in an Authorization header; an
			// unknown name gives an empty string.
			out.append(quoted ? '"' + value + '"' : value);
		}
		return out.toString();
	}
}
