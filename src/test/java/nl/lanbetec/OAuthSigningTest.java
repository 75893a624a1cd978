/*
 * Tests OAuth 1.0 signing: OAuthRequestHelper signs requests with credentials that OAuthClient
 * reads from the default shared preferences, and the test Backend checks those signatures. One
 * test logs in, stores the returned token and makes signed GET and POST calls with awkward query
 * parameters, then changes the consumer secret and expects a rejection. Another compares the base
 * string and the HMAC-SHA1 signature with the example in RFC 5849. The third shows that a missing
 * token stops a call before any request is sent. The backend is started in setUp and stopped in
 * tearDown for every test.
 */
package nl.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import nl.lanbetec.movesmarter.measurement.comms.NoOAuthException;
import nl.lanbetec.movesmarter.measurement.comms.OAuthRequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class OAuthSigningTest {

	/**
	 * The '&' in the secret must be percent-encoded in the signing key, because the key joins the
	 * consumer secret and the token secret with '&'.
	 */
	private final Backend backend = new Backend("key", "s&cret");
	private SharedPreferences prefs;
	private OAuthRequestHelper helper;

	@Before
	public void setUp() throws Exception {
		backend.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes the values synchronously, so the OAuthClient built next can read them.
		prefs.edit().putString(OAuthClient.CONSUMER_KEY, "key").putString(OAuthClient.CONSUMER_SECRET, "s&cret").commit();
		helper = new OAuthRequestHelper(new OAuthClient(prefs), "client");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void signedRequestIsAcceptedOnlyWithTheRightSecret() throws Exception {
		// The first element of the response carries token and tokenSecret, which are saved so the
		// following requests are signed with them.
		JSONObject token = new JSONArray(helper.post(backend.getUrl() + "/portal/service/identity/userindomain/d/andgroup/g",
				"{\"userName\":\"ann\",\"password\":\"pw\"}", true)).getJSONObject(0);
		prefs.edit().putString(OAuthClient.TOKEN, token.getString("token"))
				.putString(OAuthClient.TOKEN_SECRET, token.getString("tokenSecret")).commit();
		// The repeated dur key checks that duplicate parameter names are signed the same way on
		// both sides.
		String url = backend.getUrl() + "/api/personalmobility/MobilityProfileSummaries?start=100&dur=9&dur=10";
		assertEquals(2, new JSONArray(helper.download(url)).length());
		assertEquals("true", helper.post(backend.getUrl() + "/api/identity/user/properties", "[{\"k\":\"a b\",\"v\":\"c\"}]", false));
		assertEquals("c", backend.user("ann").properties.get("a b"));
		// Encoded '@' and '/', plus a dot in a name, must be normalised identically by client and
		// server, or the signature check fails.
		assertEquals(2, new JSONArray(helper.download(url + "&c%40=1&c2=2&a.b=1&a%2Fb=2")).length());

		// With a different consumer secret the signature no longer matches, and the helper raises
		// NoOAuthException.
		prefs.edit().putString(OAuthClient.CONSUMER_SECRET, "other").commit();
		try {
			helper.download(url);
			fail("accepted with a wrong consumer secret");
		} catch (NoOAuthException expected) {
		}
	}

	@Test
	public void baseStringAndSignatureMatchTheRfc5849Example() {
		RequestParameters parameters = new RequestParameters();
		// a3 comes from both the URL and add, and the pairs sort by value: "2 q" before "a". b5
		// decodes to "=%3D" and is encoded twice in the base string, giving %253D%25253D.
		parameters.addQueryOf("http://example.com/request?b5=%3D%253D&a3=a&c%40=&a2=r%20b");
		parameters.add("c2", "");
		parameters.add("a3", "2 q");
		parameters.add("oauth_consumer_key", "9djdj82h48djs9d2");
		parameters.add("oauth_token", "kkg2d1bg8f75shh5");
		parameters.add("oauth_signature_method", "HMAC-SHA1");
		parameters.add("oauth_timestamp", "137131201");
		parameters.add("oauth_nonce", "7d8f3e4a");
		HttpRequest request = new HttpRequest("POST", "http://example.com/request?b5=%3D%253D&a3=a&c%40=&a2=r%20b");
		assertEquals("POST&http%3A%2F%2Fexample.com%2Frequest&a2%3Dr%2520b%26a3%3D2%2520q%26a3%3Da%26b5%3D%253D%25253D"
				+ "%26c%2540%3D%26c2%3D%26oauth_consumer_key%3D9djdj82h48djs9d2%26oauth_nonce%3D7d8f3e4a"
				+ "%26oauth_signature_method%3DHMAC-SHA1%26oauth_timestamp%3D137131201%26oauth_token%3Dkkg2d1bg8f75shh5",
				new SignatureBaseString(request, parameters).buildBaseString());
		// The constructor takes the consumer secret and sign takes the token secret.
		assertEquals("r6/TJjbCOr97/+UU0NsvSne7s5g=", new HmacSha1Signer("j49sk3j29djd").sign("dh893hdasih9", request, parameters));
		// realm is left out of the base string, and an empty path is written as "/".
		RequestParameters realmFirst = new RequestParameters();
		realmFirst.add("realm", "Example");
		realmFirst.add("z", "1");
		assertEquals("GET&http%3A%2F%2Fexample.com%2F&z%3D1",
				new SignatureBaseString(new HttpRequest("GET", "http://example.com"), realmFirst).buildBaseString());
	}

	@Test
	public void noTokenSendsNoRequest() throws Exception {
		try {
			helper.get(backend.getUrl() + "/api/identity/user/groupmembership");
			fail("no NoOAuthException");
		} catch (NoOAuthException expected) {
		}
		assertTrue(backend.log.isEmpty());
	}
}
