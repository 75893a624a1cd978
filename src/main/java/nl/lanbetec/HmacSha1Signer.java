/*
 * Signs a request with OAuth HMAC-SHA1: the base string from SignatureBaseString is signed with a
 * key built from the consumer secret held here and the token secret passed per call, and the raw
 * MAC is returned as Base64.
 */
package nl.lanbetec;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * OAuth 1.0a HMAC-SHA1: the signature base string signed with the key
 * encode(consumer secret) '&' encode(token secret), Base64 encoded.
 */
public class HmacSha1Signer implements Signer {

	private static final long serialVersionUID = 1L;

	private final String consumerSecret;

	public HmacSha1Signer(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}

	@Override
	public String sign(String tokenSecret, HttpRequest request, RequestParameters parameters) {
		try {
			String baseString = new SignatureBaseString(request, parameters).buildBaseString();
			// Both secrets are percent-encoded before they are joined, so a secret that contains
			// '&' cannot shift the split between them.
			String key = UrlEncoder.encode(consumerSecret) + "&" + UrlEncoder.encode(tokenSecret);
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] signature = mac.doFinal(baseString.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the Base64 text on one line, with no line feeds inside the signature.
			return Base64.encodeToString(signature, Base64.NO_WRAP);
		} catch (SignatureException e) {
			// A SignatureException raised while building the base string passes through unchanged,
			// so it is not wrapped twice; JCA failures such as an unknown algorithm or a bad key
			// become SignatureException.
			throw e;
		} catch (Exception e) {
			throw new SignatureException(e);
		}
	}
}
