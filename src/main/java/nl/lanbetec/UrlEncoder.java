/*
 * Percent-encodes a string byte by byte over its UTF-8 form for OAuth signing; for example "é"
 * gives "%C3%A9".
 */
package nl.lanbetec;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding as RFC 3986 (and OAuth 1.0a) wants it: only the unreserved characters
 * A-Z, a-z, 0-9, '-', '.', '_' and '~' stay, every other byte of the UTF-8 form becomes %XX.
 */
public class UrlEncoder {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return the encoded string; null gives an empty string
	 */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			// Java bytes are signed, so the mask gives 0-255; this keeps the HEX indexes below in
			// range and stops non-ASCII bytes from matching the letter tests.
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_' || c == '~') {
				out.append((char) c);
			} else {
				// The high and low nibbles give two upper-case hex digits, so a space (0x20)
				// becomes "%20".
				out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
			}
		}
		return out.toString();
	}
}
