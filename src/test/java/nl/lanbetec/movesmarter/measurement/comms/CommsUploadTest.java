package nl.lanbetec.movesmarter.measurement.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import nl.lanbetec.Log;
import nl.lanbetec.OAuthClient;
import nl.lanbetec.movesmarter.measurement.domain.Place;
import nl.lanbetec.movesmarter.measurement.domain.SLMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.UserProperty;

import org.junit.Test;

public class CommsUploadTest extends CommsTestBase {

	/**
	 * One pending item of each kind: a trip two hours back with its two fixes, a sensing event, a
	 * power state, an error, and a feedback row written with raw SQL.
	 */
	private void pending() {
		tripWithFixes(now - 7200000);
		store.addSensingEvent(now, "dev", true, false, "t", "n", "v");
		store.insertPowerState(now, "dev", 80, 2);
		store.insertError(now, "boom", null, "x");
		store.getWritableDatabase().execSQL("INSERT INTO feedback (item, item_id, feedback) VALUES (?, ?, ?)",
				new Object[] { "trip", 5, "nice" });
	}

	@Test
	public void uploadSendsEveryStageAndKeepsTheServersTrips() throws Exception {
		pending();
		// Only k is stored as changed, so only k is listed by getUserProperties(true) and sent.
		store.storeUserProperties(Collections.singletonMap("gender", new UserProperty("gender", "f", false)), false);
		store.storeUserProperties(Collections.singletonMap("k", new UserProperty("k", "v", true)), true);
		assertEquals("[k]", store.getUserProperties(true).keySet().toString());
		Log.setRemoteLoggingEnabled(true);
		// 101 lines, one more than the 100 that the next test shows are held back, so all 101 go
		// out in this run.
		for (int i = 0; i < 101; i++)
			store.insertLogEvent(now, "line", null);
		cm.uploadMeasurements();
		assertEquals(1, user.trips.size());
		assertEquals(2, user.locations.size());
		assertEquals("[1, 1, 1, 1, 101]", List.of(user.sensingEvents.size(), user.powers.size(), user.errors.size(),
				user.feedback.size(), user.logEvents.size()).toString());
		assertEquals("v", user.properties.get("k"));
		assertEquals(user.trips.get(0).getLong("id"), n("SELECT server_id FROM trip WHERE uploaded = 1"));
		assertEquals(1, rows("trip"));
		assertEquals(2, rows("place"));
		for (String table : new String[] { "location", "power", "tbl_error", "sensing_event", "log_event", "feedback" })
			assertEquals(table, 0, rows(table));
		assertTrue(store.getUserProperties(true).isEmpty());
		assertEquals("v", store.getUserProperties(false).get("k").getValue());
		assertTrue(calls.contains("tripsChanged"));
	}

	@Test
	public void logEventsWaitForMoreThan100AndArePurgedWhenRemoteLoggingIsOff() {
		Log.setRemoteLoggingEnabled(true);
		// Exactly 100 log events are not sent. With remote logging off, the next run deletes them
		// unsent.
		for (int i = 0; i < 100; i++)
			store.insertLogEvent(now, "line", null);
		cm.uploadMeasurements();
		assertEquals(100, rows("log_event"));
		Log.setRemoteLoggingEnabled(false);
		cm.uploadMeasurements();
		assertEquals(0, rows("log_event"));
		assertTrue(user.logEvents.isEmpty());
	}

	@Test
	public void partialBatchesKeepTheNewestForTheNextRun() throws Exception {
		// 11 trips ten minutes apart and 501 fixes a second apart. The first run sends 10 trips
		// and 500 fixes and reports allDataSubmitted false, leaving the newest trip (start + 10 ×
		// 600000) and the newest fix (start + 500 × 1000). The second run sends those and reports
		// true.
		long start = now - 20 * 600000L;
		for (int i = 0; i < 11; i++)
			trip(start + i * 600000L, 5, 500);
		for (int i = 0; i < 501; i++)
			fix(start + i * 1000, 52 + i * 1e-5);
		cm.uploadMeasurements();
		assertEquals(10, user.trips.size());
		assertEquals(500, user.locations.size());
		assertFalse(user.allDataSubmitted);
		List<SLMeasurement> trips = store.getTripsToUpload(20), fixes = store.getLocations(false, 600);
		assertEquals(1, trips.size());
		assertEquals(start + 10 * 600000L, trips.get(0).getTimestamp());
		assertEquals(1, fixes.size());
		assertEquals(start + 500000, fixes.get(0).getTimestamp());
		cm.uploadMeasurements();
		assertEquals(11, user.trips.size());
		assertEquals(501, user.locations.size());
		assertTrue(user.allDataSubmitted);
	}

	@Test
	public void locationsAloneAreUploadedWhileStaticAndUpdateTheServersTrip() {
		tripWithFixes(now - 7200000);
		cm.uploadMeasurements();
		calls.clear();
		fix(now - 7200000 + 300000, 52.009);
		cm.uploadMeasurements();
		assertEquals(3, user.locations.size());
		assertEquals(0, rows("location"));
		assertEquals(1, rows("trip"));
		assertEquals(List.of("tripsChanged"), calls);
	}

	@Test
	public void rowsStayWhenTheServerRefusesOrMiscounts() throws Exception {
		pending();
		// Each prefix fails once, and the Trips prefix also matches Trips/withLocations. So the
		// trip, its fixes, the power row and the error all stay.
		backend.failNext("/api/measurement/Trips", 500, 1);
		backend.failNext("/api/measurement/Power", 503, 1);
		backend.failNext("/api/measurement/Error", 500, 1);
		cm.uploadMeasurements();
		assertEquals(1, store.getTripsToUpload(5).size());
		assertEquals(2, rows("location"));
		assertEquals(1, rows("power"));
		assertEquals(1, n("SELECT count(*) FROM tbl_error WHERE message = 'boom'"));
		backend.idShortfall = 1;
		cm.uploadMeasurements();
		assertEquals(1, user.trips.size());
		assertEquals(1, user.powers.size());
		assertEquals(1, rows("power"));
		assertEquals(1, n("SELECT count(*) FROM tbl_error WHERE message = 'boom'"));
	}

	@Test
	public void rawOnlyModeMarksInsteadOfDeleting() {
		// Raw-only mode keeps the trip marked uploaded without a server id and keeps the sent
		// fixes, which getLocations(true, …) returns. A later fix joins them.
		prefs.edit().putBoolean("use_raw_data_only", true).commit();
		tripWithFixes(now - 7200000);
		cm.uploadMeasurements();
		assertEquals(1, user.trips.size());
		assertEquals(1, n("SELECT count(*) FROM trip WHERE uploaded = 1 AND server_id IS NULL"));
		assertEquals(2, store.getLocations(true, 10).size());
		fix(now, 52);
		cm.uploadMeasurements();
		assertEquals(3, user.locations.size());
		assertEquals(3, store.getLocations(true, 10).size());
		assertEquals(1, rows("trip"));
	}

	@Test
	public void withoutTokenNothingIsUploaded() {
		// Without a token no request is made and every pending row stays.
		prefs.edit().remove(OAuthClient.TOKEN).commit();
		pending();
		cm.uploadMeasurements();
		assertTrue(backend.log.isEmpty());
		assertEquals(1, store.getTripsToUpload(5).size());
		for (String table : new String[] { "power", "tbl_error", "sensing_event", "feedback" })
			assertEquals(table, 1, rows(table));
		assertEquals(2, rows("location"));
	}

	@Test
	public void modifiedPlacesAndRegularTripsAreSent() throws Exception {
		tripWithFixes(now - 7200000);
		cm.uploadMeasurements();
		// The first place gets name Work and objective 4, and regular trip 1 gets objective 3 and
		// role 2. The next upload must send both and clear their modified lists.
		Place home = (Place) store.getPersonalPlaces(0, 0).get(0);
		store.updatePlace(home.getLocalId(), "Work", "work", 4, true);
		cm.applyServerConfig(Collections.singletonMap("load_trip_locations", "true"));
		cm.downloadRegularTripDetails(1);
		store.updateRegularTrip(1, 3, 2, true);
		cm.uploadMeasurements();
		assertEquals("Work", user.places.get(0).getString("name"));
		assertEquals(4, user.places.get(0).getInt("defaultObjective"));
		assertEquals("{\"defaultObjective\":3,\"defaultRole\":2}", user.regularTripUpdates.get(1L).toString());
		assertTrue(store.getModifiedPlaces(5).isEmpty());
		assertTrue(store.getModifiedRegularTrips(5).isEmpty());
		assertTrue(calls.contains("mobilityProfilesChanged"));
	}
}
