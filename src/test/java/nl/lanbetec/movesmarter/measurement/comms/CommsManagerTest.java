/*
 * Integration tests of CommsManager against the test Backend, using the setup from CommsTestBase.
 * Each test runs a download, upload or account call, then checks the backend user's state, store
 * rows, preferences, and the recorded CommsListener calls or SensingLibraryListener results. Many
 * tests begin with uploaded(), which puts a trip on the server and clears the calls so only later
 * notifications are seen.
 */
package nl.lanbetec.movesmarter.measurement.comms;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.lanbetec.Log;
import nl.lanbetec.OAuthClient;
import nl.lanbetec.movesmarter.measurement.domain.ClientMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.PeriodStatistic;
import nl.lanbetec.movesmarter.measurement.domain.Trip;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.UnitType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CommsManagerTest extends CommsTestBase {

	/**
	 * Inserts a trip with two fixes from an hour ago, uploads it, clears the calls it caused and
	 * returns the server id of the user's first trip.
	 */
	private long uploaded() throws Exception {
		tripWithFixes(now - 3600000);
		cm.uploadMeasurements();
		calls.clear();
		return user.trips.get(0).getLong("id");
	}

	@Test
	public void userPropertiesSyncSettingsAndNotifyOnlyOnChange() throws Exception {
		user.properties.put("client.android.remoteLogging", "true");
		user.properties.put("client.sensingStrategy", "Eco");
		user.properties.put("client.android.staticNetworkSensingInterval", "60000");
		// One pass fetches the user properties and applies them to preferences, the store and Log.
		cm.checkAutoDownloads();
		assertEquals("true", prefs.getString("client.android.remoteLogging", null));
		assertTrue(Log.shouldUploadLogEvents());
		// The camelCase server key is saved under a different snake_case preference key as a long.
		assertEquals(60000, prefs.getLong("client.android.static_network_sensing_interval", 0));
		assertEquals(user.membershipEnd, prefs.getLong("end_date", 0));
		assertEquals("Eco", store.getUserProperties(false).get("client.sensingStrategy").getValue());
		assertEquals("ann", store.getUserProperties(false).get("user.userName").getValue());
		assertEquals(1, n("SELECT count(*) FROM sensing_event WHERE state_value = 'Eco'"));
		assertTrue(calls.containsAll(List.of("sensingConfigurationChanged", "userPropertiesChanged")));
		calls.clear();
		// Run again at once, without resetDownloadTimes, the pass makes no callbacks at all.
		cm.checkAutoDownloads();
		assertTrue(calls.isEmpty());
		cm.resetDownloadTimes();
		cm.checkAutoDownloads();
		// After the reset the properties callback fires again, but the sensing configuration
		// callback does not, because the strategy is unchanged.
		assertTrue(calls.contains("userPropertiesChanged"));
		assertFalse(calls.contains("sensingConfigurationChanged"));
	}

	@Test
	public void tripsAreDownloadedAndStored() throws Exception {
		long id = uploaded();
		// Deleting the local trips means the next pass must rebuild them from the server.
		store.getWritableDatabase().delete("trip", null, null);
		cm.checkAutoDownloads();
		// The rebuilt row carries the server id and a non-empty places value.
		assertEquals(1, n("SELECT count(*) FROM trip WHERE places <> '' AND server_id = " + id));
		assertTrue(calls.contains("tripsChanged"));
	}

	@Test
	public void profilesIncentivesAndAwardsLoadOnlyWhenConfigured() throws Exception {
		uploaded();
		cm.checkAutoDownloads();
		// Without the load flags from the server configuration, profiles and incentives are never
		// fetched.
		assertEquals(0, rows("mobility_profile") + rows("incentives"));
		assertFalse(calls.contains("incentivesChanged"));
		cm.applyServerConfig(Map.of("load_mobility_profiles", "true", "load_incentives", "true", "load_awards", "true"));
		cm.checkAutoDownloads();
		assertEquals(3, rows("mobility_profile"));
		// 1209600000 ms is 14 days, and the one uploaded trip falls in that profile.
		assertEquals(1, n("SELECT trip_count FROM mobility_profile WHERE duration = 1209600000"));
		assertEquals(20, n("SELECT balance FROM incentives WHERE kind = 'incentives'"));
		assertEquals(20, n("SELECT points FROM incentives WHERE kind = 'awards'"));
		assertTrue(calls.containsAll(List.of("mobilityProfilesChanged", "incentivesChanged", "awardsChanged")));
	}

	@Test
	public void rawOnlyDeletesOldTripsInsteadOfDownloading() {
		// With raw data only, a trip 22 days old is deleted and one an hour old is kept, and no
		// trip summaries are requested.
		prefs.edit().putBoolean("use_raw_data_only", true).commit();
		trip(now - 22 * 86400000L, 10, 100);
		trip(now - 3600000, 10, 100);
		cm.checkAutoDownloads();
		assertEquals(1, n("SELECT count(*) FROM trip WHERE time = " + (now - 3600000)));
		assertEquals(1, rows("trip"));
		assertFalse(backend.log.toString().contains("TripSummaries"));
	}

	@Test
	public void accountCalls() throws Exception {
		assertEquals("d", user.domain);
		// Registers bob with device token dev1; the returned token is then known to the backend.
		JSONObject bob = cm.postTokenUserInDomain("dev1", "g", json("{userName:bob,password:pw}")).getJSONObject(0);
		assertEquals("dev1", backend.user("bob").deviceToken);
		assertTrue(backend.user("bob").tokens.containsKey(bob.getString("token")));
		JSONArray login = cm.login("ann", json("{password:pw}"));
		assertTrue(user.tokens.containsKey(login.getJSONObject(0).getString("token")));
		try {
			// A wrong password surfaces as HTTPResponseCodeException with code 403.
			cm.login("ann", json("{password:bad}"));
			fail("wrong password accepted");
		} catch (HTTPResponseCodeException e) {
			assertEquals(403, e.getCode());
		}
		// A non-ASCII user name must survive both registration and login.
		cm.postTokenUserInDomain("dev2", "g", json("{userName:'Ζωή',password:pw}"));
		assertEquals(1, cm.login("Ζωή", json("{password:pw}")).length());
		assertTrue(cm.forgotPassword("ann", json("{}")));
		assertFalse(cm.forgotPassword("nobody", json("{}")));
		// Renaming to a name already taken fails, while a free name moves the same backend user to
		// it.
		assertFalse(cm.renameUser(json("{userName:bob}")));
		assertTrue(cm.renameUser(json("{userName:anna}")));
		assertSame(user, backend.user("anna"));
		// Renames whichever user holds device token dev1.
		assertTrue(cm.renameUserForToken(json("{deviceToken:dev1,userName:bobby}")));
		assertEquals("dev1", backend.user("bobby").deviceToken);
	}

	@Test
	public void logoutStopsTheToken() throws Exception {
		// Logout removes the token on the server, so the next signed call raises NoOAuthException.
		cm.logout(new OAuthClient(prefs));
		try {
			cm.downloadTrips();
			fail("token still accepted after logout");
		} catch (NoOAuthException expected) {
		}
		assertTrue(user.tokens.isEmpty());
	}

	@Test
	public void detailsAreStoredOnlyWithLoadTripLocations() throws Exception {
		long id = uploaded();
		// Details are returned in any case, but a row is stored only when load_trip_locations is
		// set and the second argument is true.
		ClientMeasurement details = cm.downloadTripDetails(id, true);
		assertEquals(2, ((Trip) details.getReading()).getLocations().size());
		assertEquals(List.of(id), cm.downloadRegularTripDetails(1).getTrips());
		assertEquals(0, rows("trip_detail") + rows("regular_trip"));
		cm.applyServerConfig(Collections.singletonMap("load_trip_locations", "true"));
		cm.downloadTripDetails(id, false);
		assertEquals(0, rows("trip_detail"));
		cm.downloadTripDetails(id, true);
		cm.downloadRegularTripDetails(1);
		assertEquals(1, rows("trip_detail"));
		assertEquals(1, n("SELECT count(*) FROM regular_trip WHERE server_id = 1 AND from_place IS NOT NULL"));
	}

	@Test
	public void periodStatisticsReachTheListeners() throws Exception {
		uploaded();
		// now / 86400000 counts whole UTC days, and multiplying by 86400 gives the start of today
		// in seconds; the query spans one day either side.
		long day = now / 86400000 * 86400;
		// The 7 is echoed back as the first result element, so callers can match replies to
		// requests.
		cm.loadPeriodStatistics(List.of(lib), 7, 0, false, 1, day - 86400, day + 86400);
		await(1);
		assertEquals(7L, results.get(0)[0]);
		PeriodStatistic[] stats = (PeriodStatistic[]) results.get(0)[1];
		assertEquals(2, stats.length);
		// The single uploaded trip of 2000 m is counted once across the two statistics.
		assertEquals(1, stats[0].getTripCount() + stats[1].getTripCount());
		assertEquals(2000, stats[0].getDistance() + stats[1].getDistance(), 0.1);
		// The next request under this path returns 500, and the listener then gets an empty array
		// rather than no callback.
		backend.failNext("/api/personalmobility/", 500, 1);
		cm.loadPeriodStatistics(List.of(lib), 8, 0, false, 1, day - 86400, day + 86400);
		await(2);
		assertArrayEquals(new Object[] { 8L, new PeriodStatistic[0] }, results.get(1));
	}

	@Test
	public void spendAwardReachesTheListenersAndRefusalFails() throws Exception {
		uploaded();
		cm.spendAward(List.of(lib), 9, 5, UnitType.Point, 1, "coffee", "r1");
		await(1);
		cm.spendAward(List.of(lib), 10, 100, UnitType.Point, 1, "bike", "r2");
		await(2);
		// The second element is false for the accepted spend of 5 points and true for the refused
		// spend of 100, and only the coffee spend reaches the server.
		assertArrayEquals(new Object[] { 9L, false, "" }, results.get(0));
		assertArrayEquals(new Object[] { 10L, true, "" }, results.get(1));
		assertEquals(1, user.spentAwards.size());
		assertEquals("coffee", user.spentAwards.get(0).getString("description"));
	}

	@Test
	public void deviceStateIsNotifiedStoredAndRestored() {
		// With both permissions granted and both providers on, the first update has nothing to
		// report.
		shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		cm.updateDeviceState();
		assertTrue(calls.isEmpty());
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// Turning Wi-Fi off gives one notification carrying the whole current state.
		cm.updateDeviceState();
		assertEquals(List.of("deviceStateChanged[[WifiDisabled]]"), calls);
		assertEquals("WifiDisabled", prefs.getString("last.device.state", null));
		assertEquals(1, n("SELECT count(*) FROM sensing_event WHERE state_value = 'WifiDisabled'"));
		// A new manager restores the last state from the preferences, so the unchanged state is
		// not reported again.
		cm.destroyInstance();
		cm = start();
		calls.clear();
		cm.updateDeviceState();
		assertTrue(calls.isEmpty());
		// Denying fine location adds a second state, and the listener receives both.
		shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
		cm.updateDeviceState();
		assertEquals(List.of("deviceStateChanged[[WifiDisabled, NoFineLocationPermission]]"), calls);
	}
}
