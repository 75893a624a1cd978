/*
 * Reads the OAuth credentials from the shared preferences under four fixed keys. Each getter does
 * a fresh lookup and returns null when its key is absent. Nothing is cached, so the values are the
 * ones stored at the moment of the call.
 */
package nl.lanbetec;

import android.content.SharedPreferences;

/**
 * The OAuth consumer key and secret and the user's token and token secret. They are read from
 * the preferences at each call, so a login or registration takes effect without a restart.
 */
public class OAuthClient {

	/**
	 * These are preference key names, not credentials; whatever stores the credentials must write
	 * them under exactly these keys.
	 */
	public static final String CONSUMER_KEY = "oauth.consumer_key";
	public static final String CONSUMER_SECRET = "oauth.consumer_secret";
	public static final String TOKEN = "oauth.token";
	public static final String TOKEN_SECRET = "oauth.token_secret";

	private final SharedPreferences prefs;

	public OAuthClient(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String getConsumerKey() {
		return prefs.getString(CONSUMER_KEY, null);
	}

	public String getConsumerSecret() {
		return prefs.getString(CONSUMER_SECRET, null);
	}

	/**
	 * @return the user's token, or null when no user is logged in
	 */
	public String getToken() {
		return prefs.getString(TOKEN, null);
	}

	public String getTokenSecret() {
		return prefs.getString(TOKEN_SECRET, null);
	}
}
