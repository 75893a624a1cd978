/*
 * Checks the JSON that JsonSerializer writes for location, power, error, sensing-event and trip
 * rows, and for a server trip taken through the store and parsed back. Each test writes through
 * the real MeasurementStore (via LocationCollector, PowerCollector, Log or insertTrips), reads the
 * row back and compares the serialised string. setUp fixes the default zone so every 'timezone' is
 * 3600; tearDown restores the zone and detaches Log from the store. Times are written in whole
 * seconds, truncated, and validity in seconds.
 */
package nl.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.TimeZone;

import nl.lanbetec.movesmarter.measurement.domain.ClientMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.ReadingMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.SLMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;
import nl.lanbetec.movesmarter.measurement.sensor.impl.BatteryMeasurement;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonSerializerTest {

	/**
	 * The 1900 ms past the whole second show that times are truncated: T is written as 1700000001,
	 * not 1700000002.
	 */
	static final long T = 1700000001900L; // Amsterdam: +3600 s
	/**
	 * Read when the instance is created, before setUp changes it, so tearDown can put it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private final Application app = RuntimeEnvironment.getApplication();
	private MeasurementStore store;

	@Before
	public void setUp() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		store = new MeasurementStore(app);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		// Detaches Log from this test's store, which the power test attaches.
		Log.init(app, null);
	}

	static String q(String json) {
		// Lets the expected JSON be written with single quotes inside Java strings.
		return json.replace('\'', '"');
	}

	/** A collector storing into this test's store, with client id prefix "ab" and no sensors. */
	private LocationCollector collector() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Committed before configure so the collector reads this prefix.
		prefs.edit().putString("client.clientIDPrefix", "ab").commit();
		LocationCollector c = new LocationCollector();
		// The clock always returns T, and the proxy logger answers every call with null,
		// discarding all log output.
		c.configure(app, null, null, null, store, prefs, () -> T, null, (Logger) Proxy.newProxyInstance(
				Logger.class.getClassLoader(), new Class<?>[] {Logger.class}, (p, m, a) -> null), null);
		return c;
	}

	@Test
	public void collectedLocationIsWrittenInSecondsWithItsModalityAndCorridor() throws Exception {
		Location l = new Location("gps");
		l.setLatitude(52.1);
		l.setLongitude(5.2);
		l.setAccuracy(12);
		// Stored at T with modality FOOT (code 1) and corridor "A12"; the other numeric arguments
		// are zero.
		collector().storeLocation(T, null, new GpsLocation(T, l), 0, 0, 0, 0, 0, "A12", ModalityType.FOOT.getValue(), T);
		// Time T becomes 1700000001 s, the zone offset 3600 s, and accuracy 12 appears as an
		// integer.
		assertEquals(q("{'reading':{'latitude':52.1,'longitude':5.2,'accuracy':12},'time':1700000001,'timezone':3600,"
				+ "'modality':1,'corridor':'A12'}"), JsonSerializer.toJson(store.getLocations(false, 9).get(0)).toString());
	}

	@Test
	public void powerErrorAndSensingEventRowsAreWrittenAsUploaded() throws Exception {
		// Makes the current time T for the power row.
		SystemClock.setCurrentTimeMillis(T);
		new PowerCollector(null, store).onMeasurement(T, new BatteryMeasurement(80, 2));
		// Level 80 is kept and plugged status 2 is expected as source 3.
		assertEquals(q("{'reading':{'batteryPercentage':80,'source':3},'time':1700000001,'timezone':3600}"),
				JsonSerializer.toJson(store.getPowers(false, 9).get(0)).toString());

		// With the store attached, Log.error writes an error row as well.
		Log.init(app, store);
		Log.error("Tag", "boom", new IllegalStateException("why"));
		JSONObject r = JsonSerializer.toJson(store.getErrors(false, 9).get(0)).getJSONObject("reading");
		// The message and the tag come out as message and source; the exception's text is kept in
		// trace.
		assertEquals("boom Tag", r.getString("message") + " " + r.getString("source"));
		assertTrue(r.getString("trace").contains("IllegalStateException: why"));

		store.addSensingEvent(T, "info", true, false, "location", "gps", "off");
		// A sensing event is expected with validity 1 and quality 0.
		assertEquals(q("{'reading':{'isSensing':true,'isManual':false,'measurementType':'location','stateName':'gps',"
				+ "'stateValue':'off'},'time':1700000001,'timezone':3600,'validity':1,'quality':0}"),
				JsonSerializer.toJson(store.getSensingEvents(9).get(0)).toString());
	}

	@Test
	public void collectedTripIsWrittenWithItsClientIdValidityInSecondsAndEmptyPlaces() throws Exception {
		LocationCollector c = collector();
		// Trip is an inner class, so it is created through the collector instance.
		AbstractLocationCollector.Trip trip = c.new Trip(T, TripType.ENROUTE);
		trip.addDistance(1199.8);
		// The trip lasts 599900 ms: 1199.8 m over 599.9 s gives averageSpeed 2, validity is
		// written as 600, and clientId is expected as 'b' followed by the start in seconds.
		c.storeTrip(trip, T + 599900, false);
		assertEquals(q("{'reading':{'averageSpeed':2,'totalDistance':1199.8,'tripType':1,'tripModality':0,"
				+ "'tripModalityLevel':0,'tripPlaces':[],'userRole':0,'tripMainObjective':0,'numberOfPassengers':0},"
				+ "'time':1700000001,'timezone':3600,'validity':600,'quality':0,'clientId':'b1700000001'}"),
				JsonSerializer.toJson(store.getTripsToUpload(9).get(0)).toString());
	}

	/**
	 * A trip as the server sends it, in seconds; the first place also carries stayDuration and
	 * defaultObjective.
	 */
	static final String SERVER_TRIP = "{'id':7,'time':1700000000,'timezone':3600,'validity':600,'quality':0,"
			+ "'clientId':'a1700000000','reading':{'averageSpeed':2,'totalDistance':1200,'tripType':1,"
			+ "'tripModality':2,'tripModalityLevel':2,'numberOfPassengers':2,'vehicleLevel':1,'tripPlaces':["
			+ "{'id':3,'name':'Home','type':'home','level':1,'latitude':52.1,'longitude':5.2,'accuracy':20,"
			+ "'lastChanged':1699990000,'stayDuration':36000,'defaultObjective':0},"
			+ "{'id':4,'name':'Shop','type':'other','level':1,'latitude':52.2,'longitude':5.3}]}}";

	@Test
	public void serverTripKeepsItsValuesThroughStoreAndRoundTrip() throws Exception {
		store.insertTrips(Collections.<SLMeasurement> singletonList(new ClientMeasurement(new JSONObject(SERVER_TRIP))),
				false, false);
		JSONObject o = JsonSerializer.toJson(store.getTripsToUpload(9).get(0));
		// id, time, validity and clientId keep the server's values through the store.
		assertEquals("7 1700000000 600 a1700000000", o.getLong("id") + " " + o.getLong("time") + " "
				+ o.getLong("validity") + " " + o.getString("clientId"));
		JSONObject r = o.getJSONObject("reading");
		assertEquals("2 2 2 1", r.getInt("tripModality") + " " + r.getInt("tripModalityLevel") + " "
				+ r.getInt("numberOfPassengers") + " " + r.getInt("vehicleLevel"));
		// The places keep id, name, type, level, position, accuracy and lastChanged; Home's
		// stayDuration and defaultObjective are not in the output.
		assertEquals(q("[{'id':3,'name':'Home','type':'home','level':1,'latitude':52.1,'longitude':5.2,'accuracy':20,"
				+ "'lastChanged':1699990000},{'id':4,'name':'Shop','type':'other','level':1,'latitude':52.2,"
				+ "'longitude':5.3}]"), r.getJSONArray("tripPlaces").toString());

		ClientMeasurement back = new ClientMeasurement(o);
		// Parsing turns seconds into ms: time 1700000000 becomes 1700000000000 and validity 600
		// becomes 600000.
		assertEquals(1700000000000L, back.getTimestamp());
		assertEquals(Long.valueOf(600000), back.getValidity());
		// Serialising the parsed object again yields the same string, so the conversion is stable
		// both ways.
		assertEquals(o.toString(), JsonSerializer.toJson(back).toString());
	}

	@Test
	public void unregisteredClassesThrowJsonException() {
		// An anonymous subclass, and a plain ReadingMeasurement whose reading is a String, both
		// make toJson throw JSONException instead of producing output.
		assertThrows(JSONException.class, () -> JsonSerializer.toJson(new ReadingMeasurement(1, T, 0, null) {}));
		assertThrows(JSONException.class, () -> JsonSerializer.toJson(new ReadingMeasurement(1, T, 0, "text")));
	}
}
