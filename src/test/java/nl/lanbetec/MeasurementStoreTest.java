/*
 * Robolectric tests for MeasurementStore, each test using a fresh store on the test application.
 * The first test inserts trips and locations, reads them back through the upload and processing
 * queries, then marks or deletes them and checks that the lists shrink to match. The second stores
 * one server trip that carries places and checks that a user's rename of a place survives storing
 * the same trip again. The third drives Log's static switches and checks what reaches the store's
 * log and error tables and the log file, then resets those switches in finally so later tests
 * start from the same settings.
 */
package nl.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.lanbetec.movesmarter.measurement.domain.ClientMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.ErrorReport;
import nl.lanbetec.movesmarter.measurement.domain.Place;
import nl.lanbetec.movesmarter.measurement.domain.SLMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DecisionLevel;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityRole;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TravelObjectiveType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeasurementStoreTest {

	/**
	 * Base timestamp; rows are offset from it by seconds or minutes so they stay distinct and
	 * ordered.
	 */
	static final long T = 1700000000000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final MeasurementStore store = new MeasurementStore(app);

	/**
	 * Longitude is fixed at 5, so callers vary only the latitude.
	 */
	private static GpsLocation fix(double lat) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(5);
		return new GpsLocation(0, l);
	}

	/**
	 * Reduces measurements to their timestamps so two lists can be compared by value.
	 */
	private static List<Long> times(List<SLMeasurement> list) {
		List<Long> result = new ArrayList<Long>();
		for (SLMeasurement m : list)
			result.add(m.getTimestamp());
		return result;
	}

	@Test
	public void handledRowsLeaveTheUploadList() throws Exception {
		for (int i = 0; i < 3; i++)
			store.insertLocation(T + i * 1000, "dev", null, fix(52 + i / 10.0), null, 0, null);
		// Two trips start one minute apart, and each ends 30 s after it starts.
		for (int i = 0; i < 2; i++)
			store.insertTrip(T + i * 60000, "dev", T + i * 60000 + 30000, 100, TripType.STATIC, ModalityType.UNKNOWN,
					DecisionLevel.NONE, ModalityRole.UNKNOWN, TravelObjectiveType.UNKNOWN, 0, 0, null);

		List<SLMeasurement> trips = store.getTripsToUpload(9);
		// One trip is marked uploaded and the other is deleted, so both ways of handling a row
		// must remove it from the upload list.
		store.markTripsUploaded(trips.subList(1, 2));
		store.deleteItems(trips.subList(0, 1), "trip");
		assertTrue(store.getTripsToUpload(9).isEmpty());
		// As the assertions below show, false selects rows not yet uploaded and true selects
		// uploaded ones.
		List<SLMeasurement> locations = store.getLocations(false, 9);
		store.markLocationsUploaded(locations.subList(0, 1));
		assertEquals(times(locations.subList(0, 1)), times(store.getLocations(true, 9)));
		// markProcessed is tried both by local id and by list; processed rows then leave both the
		// uploaded and the not-uploaded lists.
		store.markProcessed(locations.get(1).getLocalId(), "location");
		store.markProcessed(Collections.singletonList(locations.get(0)), "location");
		assertEquals(times(locations.subList(2, 3)), times(store.getLocations(false, 9)));
		assertTrue(store.getLocations(true, 9).isEmpty());
		// Only locations[2] is still unprocessed, so deleting it must empty the list.
		store.deleteItems(locations.subList(2, 3), "location");
		assertTrue(store.getLocations(false, 9).isEmpty());
	}

	@Test
	public void personalPlacesComeFromStoredTripsAndKeepTheUsersChange() throws Exception {
		// The single server trip parsed here yields the two places counted below.
		List<SLMeasurement> trips = Collections.<SLMeasurement> singletonList(new ClientMeasurement(new JSONObject(
				JsonSerializerTest.SERVER_TRIP)));
		store.insertTrips(trips, true, false);
		assertEquals(2, store.getPersonalPlaces(52.1, 5.2).size());
		Place home = (Place) store.getPersonalPlaces(52.1, 5.2).get(0);
		// Name, level and stay duration are joined so one assertion checks all three.
		assertEquals("Home 1 36000", home.getName() + " " + home.getLevel() + " " + home.getStayDuration());

		// The final true marks the place as changed by the user, which is why one modified place
		// is reported next.
		store.updatePlace(home.getLocalId(), "Mum's", null, null, true);
		assertEquals(1, store.getModifiedPlaces(9).size());
		// Storing the same server trip again must keep the user's name; querying at 0,0 still
		// returns both places.
		store.storeTrips(trips);
		assertEquals(2, store.getPersonalPlaces(0, 0).size());
		home = (Place) store.getPersonalPlaces(0, 0).get(0);
		assertEquals("Mum's home 0", home.getName() + " " + home.getType() + " " + home.getDefaultObjective());
		// Passing false clears the modified mark while keeping the name set earlier.
		store.updatePlace(home.getLocalId(), null, null, null, false);
		assertTrue(store.getModifiedPlaces(9).isEmpty());
		assertEquals("Mum's", store.getPersonalPlaces(0, 0).get(0).getName());
	}

	@Test
	public void logSwitchesCacheWriteTheFileAndKeepErrors() throws Exception {
		// Log writes to this store until the finally block sets it back to null.
		Log.init(app, store);
		try {
			// Cached logging is still off, so this line never reaches the store.
			Log.info("T", "not kept");
			Log.setCachedLoggingEnabled(true);
			Log.info("T", "kept");
			assertEquals(1, store.getLogEvents(9).size());
			// Stored messages read as level letter, slash, tag, colon and text.
			assertEquals("I/T: kept", store.getLogEvents(9).get(0).getMessage());
			for (boolean on : new boolean[] {true, false}) {
				Log.setRemoteLoggingEnabled(on);
				// Remote logging on means upload and do not purge; off means the reverse.
				assertTrue(Log.shouldUploadLogEvents() == on && Log.shouldPurgeLogEvents() != on);
			}
			Log.setCachedLoggingEnabled(false);

			Log.setFileLoggingEnabled(true);
			Log.debug("T", "first");
			Log.setFileLoggingEnabled(false);
			Log.debug("T", "off");
			// Re-enabling does not truncate: "first" is still in the file along with "second", and
			// "off" is absent.
			Log.setFileLoggingEnabled(true);
			Log.debug("T", "second");
			String text = new String(Files.readAllBytes(new File(app.getFilesDir(), "sensing.log").toPath()), "UTF-8");
			assertTrue(text, text.contains("T: first") && text.contains("T: second") && !text.contains("off"));

			// The send-errors setting decides which messages become error rows: 0 keeps none, 2
			// keeps level-2 entries, 1 keeps errors. Only "comms kept" and "error kept" end up
			// stored, with the later one returned first.
			Log.log("T", "comms", null, 2);
			Log.setSendErrors(0);
			Log.error("T", "none");
			Log.setSendErrors(2);
			Log.log("T", "comms kept", null, 2);
			Log.setSendErrors(1);
			Log.error("T", "error kept");
			assertEquals("error kept", ((ErrorReport) store.getErrors(false, 9).get(0).getReading()).getMessage());
			assertEquals(2, store.getErrors(false, 9).size());
		} finally {
			// Log's switches are static, so they are restored here even when an assertion fails.
			Log.setCachedLoggingEnabled(false);
			Log.setFileLoggingEnabled(false);
			Log.setSendErrors(1);
			Log.init(app, null);
		}
	}
}
