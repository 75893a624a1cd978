/*
 * Drives a LocationCollector end to end under Robolectric: fixes go in through the shadow
 * LocationManager, the main looper is idled so sensor callbacks run, and the store's location and
 * trip tables are read back with raw SQL. The clock is ShadowSystem's, so idleTo moves both the
 * time and the pending handler work forward; fix() always idles to an absolute second after T0
 * first. Preferences must be committed before collector() is called, and tearDown destroys the
 * CommsManager singleton so each test initialises a fresh one.
 */
package nl.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.Collections;

import nl.lanbetec.movesmarter.measurement.comms.CommsManager;
import nl.lanbetec.movesmarter.measurement.domain.ClientMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.SLMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;
import nl.lanbetec.movesmarter.measurement.sensor.impl.ActivitySensor;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LocationCollectorTest {
	/**
	 * Base time; every fix and every SQL column is expressed as seconds after it.
	 */
	static final long T0 = 1715673600000L;
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	LocationCollector c;
	/**
	 * Count of manualTripEndDetected calls from the listener below.
	 */
	int ends;

	@Before
	public void setUp() {
		SystemClock.setCurrentTimeMillis(T0);
		// Without these grants the location requests would fail with SecurityException and be
		// logged and skipped.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void tearDown() {
		// CommsManager is a singleton; destroying it lets the next collector() initialise a new
		// one.
		if (CommsManager.getInstance() != null)
			CommsManager.getInstance().destroyInstance();
	}

	final TripListener listener = new TripListener() {
		public void manualTripEndDetected() {
			ends++;
		}

		public void notify(AbstractLocationCollector.Trip trip) {
		}

		public void tripAdded() {
		}

		public void sensingResumed() {
		}
	};

	/** A collector configured as SensingService configures it (set the preferences first). */
	LocationCollector collector() {
		MeasurementStore store = new MeasurementStore(app);
		Log.init(app, store);
		c = new LocationCollector();
		// The ShadowSystem clock follows idleFor, so collector time advances with the looper.
		c.configure(app, null, null, new SensorHub(app), store, prefs, ShadowSystem::currentTimeMillis,
				new Settings(Looper.getMainLooper()), new Logger() {
					public void debug(String tag, String message) {
						Log.debug(tag, message);
					}

					public void info(String tag, String message) {
						Log.info(tag, message);
					}

					public void warning(String tag, String message) {
						Log.info(tag, message);
					}

					public void error(String tag, String message, Throwable exception) {
						Log.error(tag, message, exception);
					}

					public void errorWithCode(String tag, String message, Throwable exception, int code) {
						Log.log(tag, message, exception, code);
					}
				}, CommsManager.initialize(app, store, new OAuthClient(prefs), prefs));
		c.addListener(listener);
		return c;
	}

	/** Fixes north along the meridian every minute from second 0, 330 m apart: a walk of n fixes. */
	void walk(int n) {
		// For example walk(3) gives fixes at 0, 60 and 120 s at 0, 330 and 660 m, a steady 5.5
		// m/s.
		for (int i = 0; i < n; i++)
			fix(60 * i, 330 * i);
	}

	/** Advances the clock to T0 + sec and feeds a fix n metres north and e metres east of (52, 5). */
	void fix(long sec, double n, double e, float acc, String provider) {
		fix(sec, n, e, acc, provider, 0);
	}

	/** As above, for a fix that is age seconds old. */
	void fix(long sec, double n, double e, float acc, String provider, long age) {
		idleTo(sec);
		Location l = new Location(provider);
		// 111257 and 68500 are taken as metres per degree of latitude and of longitude around
		// latitude 52.
		l.setLatitude(52 + n / 111257);
		l.setLongitude(5 + e / 68500);
		l.setAccuracy(acc);
		// A positive age backdates the fix's own time, while its elapsed-realtime stamp stays
		// current.
		l.setTime(ShadowSystem.currentTimeMillis() - age * 1000);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix to every listener registered for its provider; idle then runs the
		// main-thread callbacks that carry it to the collector.
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void fix(long sec, double n) {
		fix(sec, n, 0, 20, LocationManager.NETWORK_PROVIDER);
	}

	void idleTo(long sec) {
		// Never negative, so a fix for an earlier second leaves the clock where it is instead of
		// moving it back.
		long ms = T0 + sec * 1000 - ShadowSystem.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(ms, 0)));
	}

	/** Rows of the query, columns joined by ',' and rows by '|'. */
	static String q(String sql) {
		StringBuilder out = new StringBuilder();
		// Reads the singleton store, which collector() or the service created.
		try (Cursor cur = MeasurementStore.getInstance().getReadableDatabase().rawQuery(sql, null)) {
			while (cur.moveToNext()) {
				// "," goes between columns and "|" before the first column of every row but the
				// first; a NULL column reads as null and is appended as "null", so rows (1,10) and
				// (0,NULL) give "1,10|0,null".
				for (int i = 0; i < cur.getColumnCount(); i++)
					out.append(i > 0 ? "," : out.length() > 0 ? "|" : "").append(cur.getString(i));
			}
		}
		return out.toString();
	}

	/**
	 * Trip type, start and end in seconds after T0, and the distance truncated to whole metres.
	 */
	static final String TRIPS = "SELECT type, (time - " + T0 + ") / 1000, (end_time - " + T0 + ") / 1000, CAST(distance AS INT) FROM trip";

	@Test
	public void fixesMakeStaticThenEnrouteTripThenStaticAgain() {
		// Creating the service builds and starts the collector as the app does.
		ServiceController<SensingService> service = Robolectric.buildService(SensingService.class).create();
		c = service.get().getLocationCollector();
		fix(10, 0);
		assertEquals(TripType.STATIC, c.snapshotTrip(false).getType());
		// Fixes at 70 to 250 s, 330 m apart every minute, make the trip en route; nothing is
		// stored while it lasts.
		for (int i = 1; i <= 4; i++)
			fix(10 + 60 * i, 330 * i);
		assertEquals(TripType.ENROUTE, c.snapshotTrip(false).getType());
		assertEquals("", q(TRIPS));
		// Same spot as the 250 s fix but 660 s later: the en-route trip is stored ending at 250 s
		// and a static one begins.
		fix(260 + 660, 1320);
		// The distance runs over the fixes from the second one to the one before the last (as the code sums it).
		assertEquals("1,10,250,660", q(TRIPS));
		assertEquals(TripType.STATIC, c.snapshotTrip(false).getType());
		// Destroying the service stores the running static trip, from 250 to 920 s.
		service.destroy();
		assertEquals("1,10,250,660|0,250,920,0", q(TRIPS));
	}

	@Test
	public void tripWithoutTravelTurnsStaticAndTheFirstStaticTripIsStored() {
		collector().start();
		// Only 330 m in one minute, then 640 s at the same spot.
		walk(2);
		fix(700, 330);
		// The trip is stored as static from 0 to 60 s with no distance.
		assertEquals("0,0,60,0", q(TRIPS));
		assertEquals(TripType.STATIC, c.snapshotTrip(false).getType());
	}

	@Test
	public void fastFixIsCorruptOverlapIsStoredOnceAndOldFixesAreDiscardedUpToSix() {
		collector().start();
		fix(0, 0, 0, 100, "network");
		// 5000 m in 20 s is 250 m/s, so this fix is stored with quality 1 (CORRUPT).
		fix(20, 5000);
		// The fixes at 150 and 160 m are 10 m apart with 100 m accuracy; together they yield one
		// row with quality 2 (OVERLAP).
		fix(40, 150, 0, 100, "network");
		fix(60, 160, 0, 100, "network");
		assertEquals("null|1|2", q("SELECT quality FROM location"));
		assertEquals(TripType.STATIC, c.snapshotTrip(false).getType());
		Location old = new Location("network");
		old.setLatitude(52.01);
		old.setLongitude(5);
		// Fixes older than the last stored one are dropped six times in a row; the seventh is
		// stored, taking the count from 3 to 4.
		for (int i = 0; i < 6; i++)
			c.onMeasurement(T0 - 60000, old);
		assertEquals("3", q("SELECT COUNT(*) FROM location"));
		c.onMeasurement(T0 - 60000, old);
		assertEquals("4", q("SELECT COUNT(*) FROM location"));
	}

	@Test
	public void providerFixOlderThanTheLastStoredOneIsDiscardedByItsOwnTime() {
		collector().start();
		fix(0, 0);
		// Received at 60 s but made 300 s earlier, so its own time is before the 0 s fix and it is
		// not stored.
		fix(60, 330, 0, 20, "network", 300);
		assertEquals("0", q("SELECT (time - " + T0 + ") / 1000 FROM location"));
	}

	@Test
	public void gpsFixEnrouteIsDeliveredOnceThoughThePassiveRequestAlsoGetsIt() {
		collector().start();
		walk(3);
		assertEquals(TripType.ENROUTE, c.snapshotTrip(false).getType());
		// Each gps fix also reaches the passive request; the times below list each of the six
		// fixes once.
		for (int i = 3; i < 6; i++) {
			fix(60 * i, 330 * i, 0, 20, "gps");
		}
		assertEquals("0,1,2,3,4,5", q("SELECT GROUP_CONCAT((time - " + T0 + ") / 60000) FROM location"));
	}

	@Test
	public void lessAccurateDetourIsMarkedProcessed() {
		collector().start();
		walk(2);
		// Accurate fixes at 660 and 760 m with a 50 m-accuracy detour 300 m east between them.
		fix(120, 660, 0, 10, "network");
		fix(180, 900, 300, 50, "network");
		fix(240, 760, 0, 10, "network");
		// Only the fourth row, the detour, is marked processed.
		assertEquals("0|0|0|1|0", q("SELECT processed FROM location ORDER BY _id"));
		fix(300, 1000, 300, 50, "network");
		fix(360, 770, 0, 10, "network");
		// The second detour and the fix after it are both expected as processed.
		assertEquals("0|0|0|1|0|1|1", q("SELECT processed FROM location ORDER BY _id"));
	}

	@Test
	public void gpsOnlyDropsNetworkFixesEnroute() {
		prefs.edit().putString("client.android.gpsonly", "yes").commit();
		collector().start();
		walk(3);
		assertEquals(TripType.ENROUTE, c.snapshotTrip(false).getType());
		// The network fix at 120 s, after the trip turned en route, is not stored.
		assertEquals("2", q("SELECT COUNT(*) FROM location"));
		// A gps fix is stored en route.
		fix(130, 660, 0, 10, "gps");
		assertEquals("3", q("SELECT COUNT(*) FROM location"));
	}

	@Test
	public void pausedTripStartsEnrouteAndReportsItsEndOnce() {
		// Code 1 is FOOT in ModalityType.
		prefs.edit().putString("manual_trip_modality", "1").commit();
		collector().setPaused(true);
		c.start();
		fix(0, 0);
		assertEquals(TripType.ENROUTE, c.snapshotTrip(false).getType());
		// Standing still: no end is reported at 590 s, one at 700 s, and the trip stays en route.
		fix(590, 0);
		assertEquals(0, ends);
		fix(610, 0);
		fix(700, 0);
		assertEquals(1, ends);
		assertEquals(TripType.ENROUTE, c.snapshotTrip(false).getType());
		c.stop();
		// Stop stores the paused trip from 0 to 700 s with no distance, modality 1 and level 2
		// (DecisionLevel.MANUAL).
		assertEquals("1,0,700,0", q(TRIPS));
		assertEquals("1,2", q("SELECT modality, level FROM trip"));
	}

	void activity(ModalityType modality, int confidence) {
		// Sends the extras ActivitySensor reads, stamped with the current shadow time, then idles
		// so the receiver runs.
		app.sendBroadcast(new Intent(ActivitySensor.ACTION).putExtra("modality", modality.getValue())
				.putExtra("confidence", confidence).putExtra("time", ShadowSystem.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void activityReadingsSetTheModalityAndStartTrips() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Makes the Play Services package appear installed on the shadow package manager.
		shadowOf(app.getPackageManager()).installPackage(gms);
		prefs.edit().putString("client.android.activitysensor", "true")
				.putString("client.android.activitysensorstatic", "true").commit();
		collector().start();
		walk(2);
		// A FOOT reading at confidence 74 before the 120 s fix, and one at 75 before the 180 s
		// fix.
		activity(ModalityType.FOOT, 74);
		fix(120, 660);
		activity(ModalityType.FOOT, 75);
		fix(180, 990);
		fix(900, 990);
		// The trip is stored en route with FOOT at level 1 (AUTOMATIC).
		assertEquals("1,1,1", q("SELECT type, modality, level FROM trip"));
		// A CAR reading with no fix after it turns the running trip en route by itself.
		activity(ModalityType.CAR, 66);
		assertEquals(TripType.ENROUTE, c.snapshotTrip(false).getType());
		fix(960, 1500);
		// Only the fixes at 180 and 900 s, after the 75-confidence reading, carry modality 1; the
		// 120 s fix and the one after the CAR reading have none.
		assertEquals("null|null|null|1|1|null", q("SELECT modality FROM location ORDER BY _id"));
	}

	@Test
	public void personalPlaceShortensTheStaticTime() throws Exception {
		prefs.edit().putString("client.android.personalPlaceStatic", "3;100").commit();
		collector().start();
		// Home sits 990 m north (52 + 990/111257), where walk(4) ends at 180 s.
		MeasurementStore.getInstance().insertTrips(Collections.<SLMeasurement> singletonList(new ClientMeasurement(
				new JSONObject("{time:1715000000,timezone:0,id:5,validity:600,reading:{tripPlaces:[{id:7,name:home,"
						+ "type:home,level:1,latitude:52.008898,longitude:5,stayDuration:20000}]}}"))), true, false);
		walk(4);
		fix(360, 990);
		// At 360 s, 180 s at home, no local trip is stored yet; server_id IS NULL hides the
		// inserted server trip.
		assertEquals("", q(TRIPS + " WHERE server_id IS NULL"));
		fix(380, 990);
		// At 380 s the en-route trip from 0 to 180 s, 330 m long, is stored.
		assertEquals("1,0,180,330", q(TRIPS + " WHERE server_id IS NULL"));
	}

	@Test
	public void sixthCheckRestartsSensingAndLocalWakelockIsReleasedAfterItsDuration() {
		prefs.edit().putString("client.android.localWakelock", "true").commit();
		collector().start();
		LocationListener first = shadowOf(lm).getLocationUpdateListeners("network").get(0);
		// The first call takes the local wake lock.
		c.onStart();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		for (int i = 0; i < 4; i++)
			c.onStart();
		// Five calls keep the original network listener.
		assertSame(first, shadowOf(lm).getLocationUpdateListeners("network").get(0));
		c.onStart();
		// The sixth call re-requests the updates, so the provider now holds a new listener.
		assertNotSame(first, shadowOf(lm).getLocationUpdateListeners("network").get(0));
		// The lock taken at second 0 is still held at 14 s and released at 15 s.
		idleTo(14);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		idleTo(15);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	int fusedQuality() {
		// Quality of the first fused request as the shadow recorded it.
		return shadowOf(lm).getLocationRequests(LocationManager.FUSED_PROVIDER).get(0).getQuality();
	}

	@Test
	public void corridorOfAnEarlierTripSwitchesToLowPowerWhileMatched() throws Exception {
		// A local stub backend that the collector talks to over HTTP.
		Backend backend = new Backend("key", "secret");
		backend.start();
		try {
			prefs.edit().putString("SERVER_URL", backend.getUrl()).putString(OAuthClient.CONSUMER_KEY, "key")
					.putString(OAuthClient.CONSUMER_SECRET, "secret").putString("client.android.locationsensor", "true")
					.putString("client.android.corridors", "60000;300;10;5;5").commit();
			shadowOf(lm).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
			// AsyncTasks run on the calling thread, so network work finishes before the next line.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			collector();
			// Creates the account and stores its token so later requests are authorised.
			JSONObject account = CommsManager.getInstance().postUserInDomain("d", "g",
					new JSONObject("{userName:u,password:p}")).getJSONObject(0);
			prefs.edit().putString(OAuthClient.TOKEN, account.getString("token"))
					.putString(OAuthClient.TOKEN_SECRET, account.getString("tokenSecret")).commit();
			Backend.User u = backend.user("u");
			u.trips.add(new JSONObject("{id:1,time:1715000000,validity:600,reading:{}}"));
			// A server trip whose six locations follow the walk's path: 330 m apart along the
			// meridian, one minute apart.
			for (int i = 0; i < 6; i++)
				u.locations.add(new JSONObject("{time:" + (1715000000 + 60 * i) + ",reading:{latitude:"
						+ (52 + 330 * i / 111257.0) + ",longitude:5}}"));
			c.start();
			walk(4);
			// Still high accuracy after four fixes on the path.
			assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, fusedQuality());
			// The fixes posted with the request are held as uploaded and marked processed here.
			assertEquals(10, u.locations.size());
			// Four uploaded fixes join the six, and the last is the 180 s fix.
			assertEquals(T0 / 1000 + 180, u.locations.get(9).getLong("time"));
			assertEquals("", q("SELECT time FROM location WHERE processed = 0"));
			// 1320 m north is the fifth point of the stored path, so the fused request switches to
			// balanced power.
			fix(240, 1320);
			assertEquals(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY, fusedQuality());
			// 1500 m east is off the path, so high accuracy returns.
			fix(300, 1320, 1500, 20, "network");
			assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, fusedQuality());
			// The matched fix records corridor 'trip1#1' and the off-path one none.
			assertEquals("trip1#1|null", q("SELECT corridor FROM location WHERE time >= " + (T0 + 240000)));
		} finally {
			// Stops the backend even when an assertion fails.
			backend.stop();
		}
	}
}
