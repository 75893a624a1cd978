/*
 * Each test gets a fresh backend, store and CommsManager, set up in an order that matters. The
 * clock is fixed first, then a connected Wi-Fi network and the server URL and consumer credentials
 * are put in place. Only then is the manager started and the user registered, with the returned
 * token stored for signing. The backend log is cleared last, so tests see only their own requests.
 * tearDown destroys the CommsManager singleton so the next initialize builds a new one. Both
 * listeners are dynamic proxies that only record what they receive.
 */
package nl.lanbetec.movesmarter.measurement.comms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.lanbetec.GpsLocation;
import nl.lanbetec.Log;
import nl.lanbetec.MeasurementStore;
import nl.lanbetec.OAuthClient;
import nl.lanbetec.movesmarter.measurement.SensingLibraryListener;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DataQuality;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DecisionLevel;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityRole;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TravelObjectiveType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backend.Backend;

/** Shared setup: a backend stand-in, a store and a CommsManager joined as SensingService joins them, user "ann" registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class CommsTestBase {
	/**
	 * The key and secret must match the consumer credentials written to the preferences in setUp.
	 */
	final Backend backend = new Backend("key", "secret");
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * calls holds CommsListener method names with their arguments; results holds the argument
	 * arrays passed to SensingLibraryListener.
	 */
	final List<String> calls = new ArrayList<>();
	final List<Object[]> results = new ArrayList<>();
	final SensingLibraryListener lib = proxy(SensingLibraryListener.class, false);
	/**
	 * Read once per test and fed to SystemClock, so the code under test and the trip timestamps
	 * share one clock.
	 */
	final long now = System.currentTimeMillis();
	SharedPreferences prefs;
	MeasurementStore store;
	CommsManager cm;
	Backend.User user;

	@Before
	public void setUp() throws Exception {
		SystemClock.setCurrentTimeMillis(now);
		backend.start();
		// Reports a connected Wi-Fi network, so the code under test sees a live connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("SERVER_URL", backend.getUrl()).putString(OAuthClient.CONSUMER_KEY, "key")
				.putString(OAuthClient.CONSUMER_SECRET, "secret").commit();
		store = new MeasurementStore(app);
		Log.init(app, store);
		// Log's settings are static, so they are set to known values for every test.
		Log.setRemoteLoggingEnabled(false);
		Log.setCachedLoggingEnabled(false);
		Log.setSendErrors(1);
		cm = start();
		// Registers ann in domain d and group g; the first element of the response holds her token
		// and token secret.
		JSONObject t = cm.postUserInDomain("d", "g", new JSONObject("{userName:ann,password:pw}")).getJSONObject(0);
		prefs.edit().putString(OAuthClient.TOKEN, t.getString("token")).putString(OAuthClient.TOKEN_SECRET, t.getString("tokenSecret"))
				.commit();
		user = backend.user("ann");
		// Clearing the log hides the registration requests from assertions such as the one on
		// TripSummaries.
		backend.log.clear();
	}

	@After
	public void tearDown() {
		if (CommsManager.getInstance() != null)
			CommsManager.getInstance().destroyInstance();
		backend.stop();
		store.close();
	}

	/**
	 * Also used by tests that destroy the manager and start a new one, which then needs a fresh
	 * listener.
	 */
	CommsManager start() {
		CommsManager c = CommsManager.initialize(app, store, new OAuthClient(prefs), prefs);
		c.addListener(proxy(CommsListener.class, true));
		return c;
	}

	@SuppressWarnings("unchecked")
	private <T> T proxy(Class<T> type, boolean comms) {
		// Every proxied method returns null, so this works only for methods that return void or an
		// object type; a primitive return would throw.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			// Records the name followed by Arrays.toString of the arguments, for example
			// "deviceStateChanged[[WifiDisabled]]".
			if (comms)
				calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
			else
				results.add(a);
			return null;
		});
	}

	/** Polls the main looper until the background task has reported n results in all. */
	void await(int n) throws InterruptedException {
		// Gives up after 1000 rounds of 10 ms, about 10 s; each round idles the main looper so
		// posted callbacks can run.
		for (int i = 0; results.size() < n; i++) {
			assertTrue("no result", i < 1000);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	long trip(long start, long minutes, double metres) {
		// The speed argument is metres / minutes / 60, metres per second: 2000 m over 10 minutes
		// gives about 3.33.
		return store.insertTrip(start, "dev", start + minutes * 60000, metres, TripType.ENROUTE, ModalityType.FOOT,
				DecisionLevel.AUTOMATIC, ModalityRole.UNKNOWN, TravelObjectiveType.UNKNOWN, metres / minutes / 60, 0, "c");
	}

	void fix(long time, double lat) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(5);
		l.setAccuracy(10);
		// Every fix has 10 m accuracy, GOOD quality and longitude 5.
		store.insertLocation(time, "dev", DataQuality.GOOD, new GpsLocation(time, l), null, 0, null);
	}

	/** A 2 km trip of 10 minutes with fixes at its two ends. */
	void tripWithFixes(long start) {
		trip(start, 10, 2000);
		// Fixes at minutes 1 and 9, 0.018 degrees of latitude apart, which is about 2 km and
		// matches the trip distance.
		fix(start + 60000, 52);
		fix(start + 540000, 52.018);
	}

	long n(String sql) {
		// Returns the first column of the first row as a long.
		return DatabaseUtils.longForQuery(store.getReadableDatabase(), sql, null);
	}

	long rows(String table) {
		// Counts every row in the table.
		return DatabaseUtils.queryNumEntries(store.getReadableDatabase(), table);
	}

	static JSONObject json(String s) throws Exception {
		return new JSONObject(s);
	}
}
