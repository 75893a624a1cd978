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

	private final Backend backend = new Backend("key", "s&cret");
	private SharedPreferences prefs;
	private OAuthRequestHelper helper;

	@Before
	public void setUp() throws Exception {
		backend.start();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString(OAuthClient.CONSUMER_KEY, "key").putString(OAuthClient.CONSUMER_SECRET, "s&cret").commit();
		helper = new OAuthRequestHelper(new OAuthClient(prefs), "client");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void signedRequestIsAcceptedOnlyWithTheRightSecret() throws Exception {
		JSONObject token = new JSONArray(helper.post(backend.getUrl() + "/portal/service/identity/userindomain/d/andgroup/g",
				"{\"userName\":\"ann\",\"password\":\"pw\"}", true)).getJSONObject(0);
		prefs.edit().putString(OAuthClient.TOKEN, token.getString("token"))
				.putString(OAuthClient.TOKEN_SECRET, token.getString("tokenSecret")).commit();
		String url = backend.getUrl() + "/api/personalmobility/MobilityProfileSummaries?start=100&dur=9&dur=10";
		assertEquals(2, new JSONArray(helper.download(url)).length());
		assertEquals("true", helper.post(backend.getUrl() + "/api/identity/user/properties", "[{\"k\":\"a b\",\"v\":\"c\"}]", false));
		assertEquals("c", backend.user("ann").properties.get("a b"));

		prefs.edit().putString(OAuthClient.CONSUMER_SECRET, "other").commit();
		try {
			helper.download(url);
			fail("accepted with a wrong consumer secret");
		} catch (NoOAuthException expected) {
		}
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
