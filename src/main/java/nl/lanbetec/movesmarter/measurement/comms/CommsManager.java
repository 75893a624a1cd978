package nl.lanbetec.movesmarter.measurement.comms;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import nl.lanbetec.AbstractLocationCollector.Trip;
import nl.lanbetec.DeviceUtils;
import nl.lanbetec.JsonSerializer;
import nl.lanbetec.Log;
import nl.lanbetec.MeasurementStore;
import nl.lanbetec.OAuthClient;
import nl.lanbetec.TripListener;
import nl.lanbetec.movesmarter.measurement.SensingLibraryListener;
import nl.lanbetec.movesmarter.measurement.domain.SLMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.SLRegularTrip;
import nl.lanbetec.movesmarter.measurement.domain.RegularTrip;
import nl.lanbetec.movesmarter.measurement.domain.SensingEvent;
import nl.lanbetec.movesmarter.measurement.domain.ClientMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.ReadingMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.UserProperty;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.FootprintPeriodType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.SLDeviceState;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.UnitType;
import nl.lanbetec.movesmarter.measurement.domain.UploadableItem;
import nl.lanbetec.movesmarter.measurement.domain.MobilityProfile;
import nl.lanbetec.movesmarter.measurement.domain.PeriodStatistic;
import nl.lanbetec.movesmarter.measurement.domain.Place;
import nl.lanbetec.movesmarter.measurement.domain.Incentives;
import nl.lanbetec.movesmarter.measurement.domain.Corridor;
import nl.lanbetec.movesmarter.measurement.domain.Feedback;
import nl.lanbetec.movesmarter.measurement.domain.EventRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class that manages communication between the SDK and the
 * backend server.
 */
public class CommsManager implements TripListener {
	private static CommsManager instance = null;

	private MeasurementStore database;

	private Context context;

	private SharedPreferences preferences;

	private LocationManager locationManager;

	private String serverUrl;

	// Indicates whether an upload is in progress.
	private boolean uploading = false;

	// Indicates whether a download is in progress.
	private boolean downloading = false;

	// These booleans determine whether the CommsManager needs to download
	// specific stuff.
	private boolean loadMobilityProfiles = false;

	private boolean storeTripLocations = false;

	private boolean loadIncentives = false;

	private boolean loadAwards = false;

	// These values keep track of the last time specific items were downloaded.
	private long lastTripDownload = 0;

	private long lastProfileDownload = 0;

	private long lastIncentiveDownload = 0;

	private long lastAwardDownload = 0;

	private long lastUserPropertiesDownload = 0;

	// The object contains the trip that is currently active.
	private Trip activeTrip;

	private String clientId;

	private List<CommsListener> listeners = new ArrayList<CommsListener>();

	private List<CommsListener> listenersSnapshot = null;

	// Indicates the current device state.
	private EnumSet<SLDeviceState> deviceState = EnumSet
			.noneOf(SLDeviceState.class);

	// These objects extract network status.
	private WifiManager wifiManager = null;

	private ConnectivityManager connectivityManager = null;

	private OAuthRequestHelper oAuthHelper;

	private PostUploadHook postUploadHook;

	private boolean offlineLogged = true;

	protected CommsManager(Context context, MeasurementStore database,
			OAuthClient oAuthClient, SharedPreferences preferences) {
		this.context = context;
		this.database = database;
		this.preferences = preferences;

		clientId = preferences.getString("clientid", null);
		// The id is generated once and persisted, so it stays the same across restarts. nextLong
		// may be negative, which puts a '-' after the prefix.
		if (clientId == null) {
			clientId = "Android_1.0_"
					+ new Random(System.currentTimeMillis()).nextLong();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("clientid", clientId);
			editor.commit();
		}
		// Without a context these managers stay null. isNetworkAvailable and collectDeviceStates
		// still need a non-null context.
		if (context != null) {
			this.locationManager = (LocationManager) this.context
					.getSystemService(Context.LOCATION_SERVICE);
			this.wifiManager = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			this.connectivityManager = (ConnectivityManager) this.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		this.oAuthHelper = new OAuthRequestHelper(oAuthClient, clientId);

		this.serverUrl = preferences.getString("SERVER_URL",
				"https://www.server.example");

		String rawDeviceState = preferences.getString("last.device.state", "");
		// The stored value is a ';'-separated list of SLDeviceState names, as written by
		// updateDeviceState. An empty string adds nothing. valueOf throws IllegalArgumentException
		// for any token that is not a constant name.
		StringTokenizer tok = new StringTokenizer(rawDeviceState, ";");
		while (tok.hasMoreTokens()) {
			this.deviceState.add(SLDeviceState.valueOf(tok.nextToken()));
		}
	}

	/**
	 * Method to initialize a new instance of the CommsManager class. Note that
	 * only a single instance can be created.
	 * 
	 * @param context
	 *            the android context (optional)
	 * @param database
	 *            the database
	 * @param oAuthClient
	 *            the OAuthClient
	 * @param preferences
	 *            the Preferences
	 * @return the new instance
	 */
	public static synchronized CommsManager initialize(Context context,
			MeasurementStore database, OAuthClient oAuthClient,
			SharedPreferences preferences) {
		// Only one instance may exist at a time. destroyInstance clears it so that initialize can
		// run again.
		if (instance != null) {
			throw new IllegalStateException(
					"CommsManager instance already exists");
		}
		instance = new CommsManager(context, database, oAuthClient, preferences);
		return instance;
	}

	/**
	 * @return the singleton instance, or null if the instance was not
	 *         initialized properly
	 */
	public static synchronized CommsManager getInstance() {
		return instance;
	}

	/**
	 * Retrieve the value with the specified id as a number.
	 * 
	 * @param userProperties
	 *            The map containing the values.
	 * @param identifier
	 *            The id to look for.
	 * @param fallback
	 *            The value that will be returned if the specified id cannot be
	 *            found.
	 * @return The specified value.
	 */
	private Number readNumber(Map<String, UserProperty> userProperties,
			String identifier, Number fallback) {
		Number result = fallback;
		UserProperty prop = userProperties.get(identifier);
		if ((prop != null) && (prop.getValue() != null)) {
			try {
				// Long is tried first so integral values stay integral. Example: "30" gives Long
				// 30, "2.5" fails as Long and gives Double 2.5, and "abc" keeps the fallback and
				// is logged.
				result = Long.valueOf(prop.getValue());
			} catch (Throwable e) {
				try {
					result = Double.valueOf(prop.getValue());
				} catch (Throwable ex) {
					Log.debug("CommsManager", "Error parsing " + identifier + ": "
							+ prop.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * Retrieve the value with the specified id as a String.
	 * 
	 * @param userProperties
	 *            The map containing the values.
	 * @param identifier
	 *            The id to look for.
	 * @param fallback
	 *            The value that will be returned if the specified id cannot be
	 *            found.
	 * @return The specified value.
	 */
	private String readString(Map<String, UserProperty> userProperties,
			String identifier, String fallback) {
		String result = fallback;
		UserProperty prop = userProperties.get(identifier);
		if ((prop != null) && (prop.getValue() != null)) {
			result = prop.getValue();
		}
		return result;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null NetworkInfo means there is no active network and counts as unavailable.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	private void putProperty(Map<String, UserProperty> properties,
			String key, String value) {
		properties.put(key, new UserProperty(key, value, false));
	}

	private <T> boolean syncSetting(String serverKey, String defaultValue,
			String prefsKey, Map<String, UserProperty> userProperties,
			SharedPreferences.Editor editor, SettingType<T> setter) {
		boolean changed = false;
		// The server value, or defaultValue when the server sent none, is compared against the
		// stored value. The stored value falls back to the same parsed default. On a fresh install
		// a missing server value therefore never counts as a change. parse throws for a
		// non-numeric string given to a numeric setter.
		T newValue = setter.parse(readString(userProperties, serverKey,
				defaultValue));
		T currentValue = setter.read(preferences, prefsKey,
				setter.parse(defaultValue));
		if (!setter.equalValues(newValue, currentValue)) {
			Log.debug("CommsManager", "Setting changed " + prefsKey + " = "
					+ newValue);
			changed = true;
			setter.write(editor, prefsKey, newValue);
		}
		return changed;
	}

	public void checkAutoDownloads() {
		// The flag is checked and set under the lock, but the network work runs outside it. A
		// second caller therefore returns at once instead of blocking or running a parallel
		// download.
		synchronized (this) {
			if (downloading) {
				Log.verbose("CommsManager",
						"Still downloading, so cancelling new download");
				return;
			}
			downloading = true;
		}
		try {
			long now = System.currentTimeMillis();
			// In raw-only mode no trips are downloaded. Local trips older than max_trip_age are
			// purged instead. The default of 1814400000 ms is 21 days.
			if (preferences.getBoolean("use_raw_data_only", false)) {
				long oldestTripDate = now
						- preferences.getLong("max_trip_age", 1814400000L);
				database.deleteTripsBefore(oldestTripDate);
			} else if (
			// Check if we need to download new trips.
			(now - lastTripDownload > 43200000L)
					&& isNetworkAvailable()) {
				try {
					Log.verbose("CommsManager", "Auto downloading trips");
					List<SLMeasurement> trips = downloadTrips();
					if (trips != null) {
						database.storeTrips(trips);
						notifyTripsChanged();
						// The timestamp advances only after a non-null result has been stored, so
						// a failed attempt is retried on the next call.
						lastTripDownload = now;
					}
				} catch (IOException e) {
					Log.log("CommsManager", "Failed to download trips", e, 2);
				} catch (SQLiteException e) {
					Log.error("CommsManager",
							"Failed to retrieve or store data from/in database",
							e);
				} catch (NoOAuthException e) {
					// The user is no longer logged in... Maybe the user
					// has just logged out.
				}
			}

			if ((now - lastUserPropertiesDownload >= 86400000L)
					&& isNetworkAvailable()) {
				Log.verbose("CommsManager",
						"Downloading user properties from server...");
				try {
					downloadUserProperties(now);
				} catch (IOException e) {
					Log.error("CommsManager",
							"Failed to download user properties", e);
				} catch (SQLiteException e) {
					Log.error("CommsManager",
							"Failed to store user properties in database", e);
				} catch (NoOAuthException e) {

				} catch (JSONException e) {
					Log.error("CommsManager", "Failed to parse user properties",
							e);
				}
			}

			if ((loadMobilityProfiles)
					&& (now - lastProfileDownload >= 86400000L)
					&& isNetworkAvailable()) {
				Log.verbose("CommsManager",
						"Downloading mobility profiles from server...");
				try {
					List<MobilityProfile> profiles = downloadMobilityProfiles();
					// A null result means no usable response and leaves the timestamp alone, so
					// the download is retried on the next call. A list holding no non-null
					// profiles still counts as a completed download, but it does not overwrite the
					// stored profiles.
					if (profiles != null) {
						if (!profiles.isEmpty()) {
							database.storeMobilityProfiles(profiles);
							notifyMobilityProfilesChanged();
						}
						lastProfileDownload = now;
					}
				} catch (IOException e) {
					Log.error("CommsManager", "Failed to download profiles", e);
				} catch (SQLiteException e) {
					Log.error("CommsManager",
							"Failed to store mobility profiles in database",
							e);
				} catch (NoOAuthException e) {
				}
			}

			if ((loadIncentives)
					&& (now - lastIncentiveDownload >= 86400000L)
					&& isNetworkAvailable()) {
				Log.verbose("CommsManager", "Downloading incentives from server...");
				try {
					Incentives incentives = downloadIncentives();
					if (incentives != null) {
						database.storeIncentives(incentives);
						notifyIncentivesChanged();
						lastIncentiveDownload = now;
					}
				} catch (IOException e) {
					Log.error("CommsManager", "Failed to download incentives", e);
				} catch (SQLiteException e) {
					Log.error("CommsManager",
							"Failed to store incentives in database", e);
				} catch (NoOAuthException e) {
				}
			}

			if ((loadAwards) && (now - lastAwardDownload >= 86400000L)
					&& isNetworkAvailable()) {
				Log.verbose("CommsManager", "Downloading awards from server...");
				try {
					Incentives awards = downloadAwards();
					if (awards != null) {
						database.storeAwards(awards);
						notifyAwardsChanged();
						lastAwardDownload = now;
					}
				} catch (IOException e) {
					Log.error("CommsManager", "Failed to download awards", e);
				} catch (SQLiteException e) {
					Log.error("CommsManager",
							"Failed to store awards in database", e);
				} catch (NoOAuthException e) {
				}
			}
		} catch (HTTPResponseCodeException e) {
			Log.error("CommsManager", "Failed to download stuff", e);
		} catch (Throwable t) {
			Log.error("CommsManager",
					"checkAutoDownloads() method encountered an exception "
							+ "that would have caused it to terminate: ", t);
		}
		// Throwable is caught above, so this reset is always reached and a failure cannot leave
		// downloads blocked.
		synchronized (this) {
			downloading = false;
		}
	}

	public Map<String, UserProperty> downloadUserProperties(long now)
			throws IOException, HTTPResponseCodeException, NoOAuthException,
			JSONException {
		Map<String, UserProperty> result = null;
		JSONObject userObject = downloadMembership();
		if (userObject != null) {

			long startTime = userObject.optLong("membershipStart", 0);
			// Missing membership fields fall back to these values before they are compared with
			// the stored period.
			long endTime = userObject.optLong("membershipEnd",
					223372036854775807L);

			long oldStartTime = preferences.getLong("start_date", -1);
			long oldEndTime = preferences.getLong("end_date", -1);

			// The period is written only when it differs, so the commit is skipped on an unchanged
			// download.
			if ((oldStartTime != startTime) || (oldEndTime != endTime)) {
				Log.debug("CommsManager", "Sensing period has changed!");
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("start_date", startTime);
				editor.putLong("end_date", endTime);
				if (!editor.commit()) {
					Log.error("CommsManager",
							"Failed to commit new sensing period to preferences");
				}
			}

			JSONObject json = userObject.getJSONObject("user");
			result = new HashMap<String, UserProperty>();
			if (json.has("userName")) {
				putProperty(result, "user.userName",
						json.getString("userName"));
			}
			if (json.has("displayName")) {
				putProperty(result, "user.displayName",
						json.getString("displayName"));
			}
			if (json.has("email")) {
				putProperty(result, "user.email", json.getString("email"));
			}
			putProperty(result, "user.membershipStart",
					Long.toString(startTime));
			putProperty(result, "user.membershipEnd", Long.toString(endTime));

			if (json.has("profile")) {
				JSONObject profileObject = json.getJSONObject("profile");
				if (profileObject.has("userInformation")) {
					JSONArray userInformationArray = profileObject
							.getJSONArray("userInformation");
					for (int i = 0; i < userInformationArray.length(); i++) {
						// The item should have an integer identifier, but we
						// don't need it at this point.
						JSONObject userInformationObject = userInformationArray
								.getJSONObject(i);
						// These keys share the map with the user.* entries above. A
						// userInformation key with the same name replaces them. optString yields
						// an empty string when "v" is absent.
						putProperty(result,
								userInformationObject.getString("k"),
								userInformationObject.optString("v"));
					}
				}
			}

			// Parse the new properties.

			// Do this manually here...
			long maxGPS = readNumber(result, "client.maxGPSMeasurementTime",
					Long.valueOf(-1)).longValue();
			if (maxGPS > 0) {
				// Presently not used...
				maxGPS *= 60 * 1000;
			}

			boolean changed = false;

			SharedPreferences.Editor editor = preferences.edit();

			// Update general sensing stuff.
			SettingType<Long> longSetter = new LongSetting();
			SettingType<String> stringSetter = new StringSetting();
			SettingType<Integer> intSetter = new IntSetting();
			SettingType<Float> floatSetter = new FloatSetting();

			changed |= syncSetting("client.staticLocationDetectionTime", "10",
					"client.static_location_detection_time", result, editor,
					longSetter);

			changed |= syncSetting(
					"client.android.staticNetworkSensingInterval",
					Long.toString(2 * 60 * 1000),
					"client.android.static_network_sensing_interval", result,
					editor, longSetter);
			changed |= syncSetting("client.android.enrouteNetworkSensingInterval",
					Long.toString(15 * 1000),
					"client.android.enroute_network_sensing_interval", result,
					editor, longSetter);
			changed |= syncSetting("client.android.globalWakelock", "false",
					"client.android.globalWakelock", result, editor, stringSetter);
			changed |= syncSetting("client.android.localWakelock", "false",
					"client.android.localWakelock", result, editor, stringSetter);
			changed |= syncSetting("client.android.localWakelockDuration",
					Long.toString(15 * 1000),
					"client.android.localWakelockDuration", result, editor,
					longSetter);
			changed |= syncSetting("client.android.maxLocationAccuracy", "-1",
					"client.android.maxLocationAccuracy", result, editor, longSetter);
			changed |= syncSetting("client.android.logging", "false",
					"client.android.logging", result, editor, stringSetter);
			changed |= syncSetting("client.android.remoteLogging", "false",
					"client.android.remoteLogging", result, editor, stringSetter);
			changed |= syncSetting("client.android.cachedLogging", "false",
					"client.android.cachedLogging", result, editor, stringSetter);
			changed |= syncSetting("client.android.fileLogging", "false",
					"client.android.fileLogging", result, editor, stringSetter);
			changed |= syncSetting("client.android.accelerometer", "false",
					"client.android.accelerometer", result, editor, stringSetter);
			changed |= syncSetting("client.android.locationsensor", "false",
					"client.android.locationsensor", result, editor, stringSetter);
			changed |= syncSetting("client.android.activitysensor", "false",
					"client.android.activitysensor", result, editor, stringSetter);
			changed |= syncSetting("client.android.activitysensorstatic",
					"false", "client.android.activitysensorstatic", result, editor,
					stringSetter);

			changed |= syncSetting("client.android.acceptInaccurateLocations",
					"false", "client.android.acceptInaccurateLocations",
					result, editor, stringSetter);

			changed |= syncSetting("client.android.measurepower", "true",
					"client.android.measurepower", result, editor, stringSetter);

			changed |= syncSetting("client.android.gpsInterval", "0",
					"client.android.gpsInterval", result, editor, intSetter);

			boolean strategyChanged = syncSetting("client.sensingStrategy",
					"Default", "client.sensingStrategy", result, editor,
					stringSetter);
			changed |= strategyChanged;

			changed |= syncSetting("client.android.senderrors", "1",
					"client.android.senderrors", result, editor, stringSetter);

			changed |= syncSetting("client.android.personalPlaceStatic",
					"0;0", "client.android.personalPlaceStatic", result, editor,
					stringSetter);

			changed |= syncSetting("client.android.corridors", "",
					"client.android.corridors", result, editor, stringSetter);
			changed |= syncSetting("client.android.scatterparams",
					"20;25;3;1000", "client.android.scatterparams", result, editor,
					stringSetter);
			changed |= syncSetting("client.android.filterparams",
					"2;2;200;50;0;2", "client.android.filterparams", result, editor,
					stringSetter);
			changed |= syncSetting("client.android.measurementperiods", "",
					"client.android.measurementperiods", result, editor,
					stringSetter);
			changed |= syncSetting("client.android.powerparams", "",
					"client.android.powerparams", result, editor, stringSetter);
			changed |= syncSetting("client.android.georegionparams", "",
					"client.android.georegionparams", result, editor, stringSetter);

			changed |= syncSetting("client.android.triprecordingpercentage",
					"100", "client.android.triprecordingpercentage", result, editor,
					floatSetter);
			changed |= syncSetting("client.clientIDPrefix", "",
					"client.clientIDPrefix", result, editor, stringSetter);
			changed |= syncSetting("client.android.detectfalsewakeups",
					"false", "client.android.detectfalsewakeups", result, editor,
					stringSetter);

			changed |= syncSetting("client.android.gpsonly", "no",
					"client.android.gpsonly", result, editor, stringSetter);

			// Nothing from syncSetting reaches the preferences before this commit. A setting whose
			// server value does not parse as its type throws out of this method before this point,
			// which drops every pending setting change. The sensing period has already been
			// committed above.
			if (!editor.commit()) {
				Log.error("CommsManager",
						"Failed to commit new sensing configuration to preferences");
			}

			// Logging switches and listeners are reapplied only when some synced setting differed
			// from the stored one. The strategy event is recorded only when the strategy itself
			// changed.
			if (changed) {
				// Sanity check - Don't report the sensing strategy every time
				// the sensing configuration changes, but only when the sensing
				// strategy has changed.
				if (strategyChanged) {
					MeasurementStore.getInstance().addSensingEvent(
							System.currentTimeMillis(),
							DeviceUtils.getDeviceInfo(), false, false,
							"Sensing strategy",
							"SensingStrategy", preferences.getString(
									"client.sensingStrategy", "Default"));
				}
				Log.setLoggingEnabled(Boolean.parseBoolean(preferences.getString(
						"client.android.logging", "false")));
				Log.setRemoteLoggingEnabled(Boolean.parseBoolean(preferences.getString(
						"client.android.remoteLogging", "false")));
				Log.setCachedLoggingEnabled(Boolean.parseBoolean(preferences.getString(
						"client.android.cachedLogging", "false")));
				Log.setFileLoggingEnabled(Boolean.parseBoolean(preferences.getString(
						"client.android.fileLogging", "false")));
				// Integer.parseInt throws if the server sent a non-numeric value for senderrors.
				Log.setSendErrors(Integer.parseInt(preferences.getString(
						"client.android.senderrors", "1")));
				notifySensingConfigurationChanged();
			} else {
				// With no change, the logger is still brought in line with its current active
				// flag.
				if (Log.isLoggingActive()) {
					Log.startLogging();
				} else {
					Log.stopLogging();
				}
				Log.verbose("CommsManager",
						"Sensing configuration is still the same... Ignoring call");
			}

			// Store the new user properties.
			database.storeUserProperties(result, false);
			notifyUserPropertiesChanged();
			// The timestamp advances only after the properties are stored, so a failure anywhere
			// above causes another attempt on the next call.
			lastUserPropertiesDownload = now;
		}
		return result;
	}

	/**
	 * Upload some stuff to the server: trips, properties, and log events.
	 * 
	 * @return always false
	 */
	public boolean uploadMeasurements() {
		boolean rawOnly = this.preferences.getBoolean("use_raw_data_only",
				false);
		if (!isNetworkAvailable()) {
			// offlineLogged is true while online, so "Am offline" is logged once per transition to
			// offline and not on every call.
			if (offlineLogged) {
				// This message will only be transmitted if the "off line"
				// state was not already indicated.
				Log.debug("CommsManager", "Am offline");
				offlineLogged = false;
			}
			return false;

		} else {
			offlineLogged = true;
		}
		Log.verbose("CommsManager", "Checking if we need to upload measurements...");

		// This is the same check-and-set as in checkAutoDownloads: overlapping calls return false
		// at once instead of uploading the same rows twice.
		synchronized (this) {
			if (uploading) {
				Log.verbose("CommsManager",
						"Still uploading, so cancelling new upload");
				return false;
			}

			uploading = true;
		}
		try {
			// Check if we need to upload log events.
			if (isNetworkAvailable()) {
				if (Log.shouldUploadLogEvents()) {
					List<EventRecord> eventRecords = database
							.getLogEvents(500);
					// Up to 500 log events are read, but they are sent only once more than 100
					// have built up. They are deleted only after the post returned without an
					// exception.
					if (eventRecords.size() > 100) {
						try {
							postLogEvents(eventRecords);
							database.deleteLogEvents(eventRecords);
						} catch (NoOAuthException e) {
							// The user is no longer logged in... Maybe the user
							// has just logged out.
						} catch (HTTPResponseCodeException e) {
							Log.log("CommsManager",
									"Failed to upload log events.", e, 2);
						}
					}
				}
				if (Log.shouldPurgeLogEvents()) {
					database.purgeLogEvents();
				}
			}

			// Check if there are any sensing events to upload.
			if (isNetworkAvailable()) {
				List<SensingEvent> sensingEvents = database.getSensingEvents(1000);
				if (!sensingEvents.isEmpty()) {
					try {
						// The events are deleted only if the post did not throw. A missing login
						// leaves them stored for a later run.
						postSensingEvents(sensingEvents);
						database.deleteSensingEvents(sensingEvents);
					} catch (NoOAuthException e) {
						// The user is no longer logged in... Maybe the user has
						// just logged out.
					}
				}
			}

			// Check if there are any trips to upload.
			if (isNetworkAvailable()) {
				List<SLMeasurement> trips = database.getTripsToUpload(11);
				boolean allDataSubmitted = true;
				// One extra trip is fetched beyond the batch of 10 so that an 11th result shows
				// more are waiting. One item is then dropped and allDataSubmitted is set to false,
				// so the server is told this upload is partial. Example: 11 rows come back, 10 are
				// sent, and the flag is false.
				if (trips.size() > 10) {
					trips.remove(0);
					allDataSubmitted = false;
				}
				if ((trips.size() > 0)) {
					Log.verbose("CommsManager", "Time to upload trips and locations...");

					List<SLMeasurement> locations = database
							.getLocations(false, 501);
					// This uses the same one-extra rule as the trips: up to 501 locations are
					// read, at most 500 are sent, and a 501st row clears allDataSubmitted.
					if (locations.size() > 500) {
						locations.remove(0);
						allDataSubmitted = false;
					}
					try {
						Log.debug("CommsManager",
								"Uploading " + trips.size() + " trips and "
										+ locations.size()
										+ " locations to server.");
						List<SLMeasurement> uploadedTrips = uploadTripsAndLocations(
								trips, locations, serverUrl
										+ "/api/measurement/Trips/withLocations",
								allDataSubmitted);
						if (uploadedTrips != null) {
							Log.debug("CommsManager", "Server returned "
									+ uploadedTrips.size() + " trips");
							// The local trips change only after the server returned a parseable
							// trip list. In raw-only mode they are just marked as uploaded.
							// Otherwise they are deleted and replaced by the server's versions. A
							// null result leaves everything in place for the next run.
							if (rawOnly) {
								database.markTripsUploaded(trips);
							} else {
								database.deleteItems(trips, "trip");
								database.insertTrips(uploadedTrips, true, false);
							}
							if (locations.size() > 0) {
								if (rawOnly) {

									Log.debug("CommsManager",
											"Marking uploaded location"
													+ " measurements");
									database.markLocationsUploaded(locations);
								} else {
									Log.debug("CommsManager",
											"Deleting uploaded location"
													+ " measurements from database");
									database.deleteItems(locations, "location");
								}
							}
							notifyTripsChanged();
						}
					} catch (NoOAuthException e) {
						// The user is no longer logged in... Maybe the user
						// has just logged out.
					} catch (HTTPResponseCodeException e) {
						Log.log("CommsManager", "Failed to upload trips.", e, 2);
					}
				} else if ((this.activeTrip == null)
						|| (this.activeTrip.getType() == TripType.STATIC)) {
					if (isNetworkAvailable()) {
						// We need to check if there are any measurements to
						// upload.
						List<SLMeasurement> locations = database
								.getLocations(false, 501);
						if (locations.size() > 0) {
							boolean submittedAllData = true;
							if (locations.size() > 500) {
								locations.remove(0);
								submittedAllData = false;
							}
							try {
								Log.debug("CommsManager",
										"Uploading " + trips.size()
												+ " trips and "
												+ locations.size()
												+ " locations to server.");
								List<SLMeasurement> uploadedTrips = uploadTripsAndLocations(
										trips,
										locations,
										serverUrl
												+ "/api/measurement/Trips/withLocations",
										submittedAllData);
								if (uploadedTrips != null) {
									Log.debug("CommsManager", "Server returned "
											+ uploadedTrips.size() + " trips");
									if (!uploadedTrips.isEmpty() && !rawOnly) {
										database.updateTrips(uploadedTrips);
										notifyTripsChanged();
									}
								}

								if (rawOnly) {
									Log.debug("CommsManager",
											"Marking uploaded location"
													+ " measurements");
									database.markLocationsUploaded(locations);
								} else {
									Log.debug("CommsManager",
											"Deleting uploaded location"
													+ " measurements from database");
									database.deleteItems(locations, "location");
								}
							} catch (NoOAuthException e) {
								// The user is no longer logged in... Maybe the
								// user has just logged out.
							} catch (HTTPResponseCodeException e) {
								Log.log("CommsManager", "Failed to upload trips.",
										e, 2);
							}
						}
					}
				}
			}

			if (isNetworkAvailable()) {
				uploadPowers();
			}

			if (isNetworkAvailable()) {
				uploadErrors();
			}

			if (isNetworkAvailable()) {
				List<Place> places = this.database.getModifiedPlaces(10);
				// Each place is handled on its own. A failure is swallowed, and the local update
				// is skipped, so the place is left as it was in the store.
				for (Place place : places) {
					try {
						renamePlace(place.getId().longValue(),
								place.getName(),
								place.getType(),
								place.getDefaultObjective());
						// This runs only after renamePlace returned without an exception.
						this.database.updatePlace(place.getLocalId(), null, null,
								null, false);
						notifyTripsChanged();
					} catch (Exception e) {
					}
				}
			}

			if (isNetworkAvailable()) {
				List<RegularTrip> regularTrips = this.database
						.getModifiedRegularTrips(10);
				// Up to 10 regular trips are handled per run, each with its own swallowed failure,
				// as with the places above.
				for (RegularTrip regularTrip : regularTrips) {
					try {
						updateRegularTrip(regularTrip.getId(),
								regularTrip.getDefaultObjective(),
								regularTrip.getDefaultRole());
						this.database.updateRegularTrip(
								regularTrip.getLocalId(), null,
								null, false);
						notifyMobilityProfilesChanged();
					} catch (Exception e) {
					}
				}
			}

			if (isNetworkAvailable()) {
				// Check if there are any user properties to upload.
				if (database.getUserProperties(true).size() > 0) {
					Map<String, UserProperty> properties = database
							.getUserProperties(false);
					Log.debug("CommsManager",
							"Uploading " + properties.size()
									+ " properties to server");
					try {
						postUserProperties(properties);
						database.markUserPropertiesUploaded(properties);
						// Zero forces the next checkAutoDownloads to fetch the user properties
						// again from the server.
						lastUserPropertiesDownload = 0;
					} catch (NoOAuthException e) {
						// The user is no longer logged in... Maybe the user has
						// just logged out.
					}
				}
			}

			// Posts feedback to the server
			if (isNetworkAvailable()) {
				List<Feedback> feedback = database
						.getFeedback();
				if (feedback.size() > 0) {
					try {
						// Only the first feedback item is sent per upload run. It is deleted only
						// after the post succeeded.
						postFeedback(feedback.get(0));
						database.deleteFeedback(feedback.get(0));
					} catch (NoOAuthException e) {
						// The user is no longer logged in... Maybe the user has
						// just logged out.
					}
				}
			}

			// Give the post-upload hook a chance to run.
			if (this.postUploadHook != null) {
				// The hook runs last, after every upload stage, and it receives the same server
				// URL and OAuth helper.
				this.postUploadHook.onUploadsCompleted(this.serverUrl,
						this.oAuthHelper);
			}

		} catch (SQLiteException e) {
			Log.error("CommsManager",
					"Failed to retrieve or store data from/in database", e);
		} catch (IOException e) {
			Log.log("CommsManager",
					"Failed to upload trips or properties or log events.", e, 2);
		} catch (Throwable t) {
			Log.error("CommsManager", "run() method encountered an exception "
					+ "that would have caused it to terminate: ", t);
		} finally {
			// The finally block guarantees the flag is cleared on every path after it was set.
			synchronized (this) {
				uploading = false;
			}
		}
		// Every path returns false, as the Javadoc states.
		return false;
	}

	private int uploadPowers() throws SQLiteException {
		try {
			List<ReadingMeasurement> powerMeasurements = this.database.getPowers(
					false, 500);
			if (powerMeasurements.size() > 0) {
				Log.debug("CommsManager",
						"Uploading " + powerMeasurements.size()
								+ " powers to server.");

				long[] powerIDs = postAndParseIds(powerMeasurements, "powers",
						this.serverUrl + "/api/measurement/Power");
				// Rows are deleted only when the server acknowledged every one of them. Otherwise
				// they stay for the next upload run.
				if ((powerIDs != null)
						&& (powerMeasurements.size() == powerIDs.length)) {
					this.database.deleteItems(
							powerMeasurements, "power");
					return powerIDs.length;
				}
			} else {
				Log.verbose("CommsManager", "No powers to upload");
			}
		} catch (IOException | NoOAuthException | HTTPResponseCodeException e) {
			Log.log("CommsManager", "Failed to upload powers.", e, 2);
		} catch (SQLiteException e) {
			Log.error("CommsManager", "Failed to upload powers.", e);
		}
		return 0;
	}

	private int uploadErrors() throws SQLiteException {
		try {
			List<ReadingMeasurement> errors = this.database.getErrors(false,
					10);
			if (errors.size() > 0) {
				Log.debug("CommsManager",
						"Uploading " + errors.size() + " errors to server.");

				long[] errorIDs = postAndParseIds(errors, "errors",
						this.serverUrl + "/api/measurement/Error");
				// This uses the same rule as the powers: rows are deleted only when the count of
				// returned identifiers matches the count of rows.
				if ((errorIDs != null) && (errors.size() == errorIDs.length)) {
					this.database.deleteItems(errors,
							"tbl_error");
					return errorIDs.length;
				}
			} else {
				Log.verbose("CommsManager", "No errors to upload");
			}
		} catch (IOException | NoOAuthException | HTTPResponseCodeException e) {
			Log.log("CommsManager", "Failed to upload errors.", e, 2);
		} catch (SQLiteException e) {
			Log.error("CommsManager", "Failed to upload errors.", e);
		}
		return 0;
	}

	private long[] postAndParseIds(List<? extends UploadableItem> itemsToUpload,
			String arrayName, String url) throws IOException,
			NoOAuthException, HTTPResponseCodeException {
		JSONObject obj;
		try {
			obj = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < itemsToUpload.size(); i++) {
				array.put(JsonSerializer.toJson(itemsToUpload.get(i)));
			}
			obj.put(arrayName, array);
			// The uploadTime value is in epoch seconds.
			obj.put("signature", "1z0ne");
			obj.put("uploadTime", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			Log.error("CommsManager", "JSON exception while preparing"
					+ " request to server", e);
			throw new IOException("Failed to produce JSON output");
		}

		String response = post(url, obj, false);

		if (response != null) {
			try {
				JSONArray arr = new JSONArray(response);
				// One identifier is required per uploaded item. Any other count, or a response
				// that fails to parse, returns null. The callers then keep the items so they are
				// sent again later.
				if (arr.length() == itemsToUpload.size()) {
					long[] ids = new long[arr.length()];
					for (int index = 0; index < itemsToUpload.size(); ++index) {
						ids[index] = arr.getLong(index);
					}
					return ids;
				} else {
					Log.error("CommsManager", "Invalid response from server - "
							+ "server returned " + arr.length()
							+ " identifiers; expected " + itemsToUpload.size());
				}
			} catch (JSONException e) {
				Log.error("CommsManager", "Failed to parse JSON", e);
			}
		}

		return null;
	}

	private String postUserProperties(Map<String, UserProperty> properties)
			throws IOException, NoOAuthException, HTTPResponseCodeException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, UserProperty> entry : properties.entrySet()) {
				JSONObject obj = new JSONObject();
				obj.put("k", entry.getKey());
				obj.put("v", entry.getValue().getValue());
				array.put(obj);
			}
		} catch (JSONException e) {
			Log.error("CommsManager", "JSON exception while preparing"
					+ " request to server", e);
			throw new IOException("Failed to produce JSON output");
		}
		String url = this.serverUrl + "/api/identity/user/properties";

		return oAuthHelper.post(url, array.toString(), false);
	}

	private String postLogEvents(List<EventRecord> eventRecords)
			throws IOException, NoOAuthException, HTTPResponseCodeException {
		JSONArray array;
		try {
			array = new JSONArray();
			for (int i = 0; i < eventRecords.size(); i++) {
				array.put(JsonSerializer.toJson(eventRecords.get(i)));
			}
		} catch (JSONException e) {
			Log.error("CommsManager", "JSON exception while preparing"
					+ " request to server", e);
			throw new IOException("Failed to produce JSON output");
		}
		String url = this.serverUrl + "/api/logevent/AddEvents";
		return oAuthHelper.post(url, array.toString(), false);
	}

	private String postSensingEvents(List<SensingEvent> sensingEvent)
			throws IOException, NoOAuthException, HTTPResponseCodeException {
		JSONObject obj;
		try {
			obj = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < sensingEvent.size(); i++) {
				array.put(JsonSerializer.toJson(sensingEvent.get(i)));
			}
			obj.put("sensingevents", array);
			obj.put("signature", "1z0ne");
			obj.put("uploadTime", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			Log.error("CommsManager", "JSON exception while preparing"
					+ " request to server", e);
			throw new IOException("Failed to produce JSON output");
		}
		String url = serverUrl + "/api/measurement/SensingEvent";
		return post(url, obj, false);
	}

	private String postFeedback(Feedback feedback) throws IOException,
			NoOAuthException, HTTPResponseCodeException {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("item", feedback.getItem());
			obj.put("itemId", feedback.getItemId());
			obj.put("feedback", feedback.getFeedback());
		} catch (JSONException je) {
			Log.error("CommsManager", "JSON exception while preparing"
					+ " request to server", je);
			throw new IOException("Failed to produce JSON output");
		}
		String url = serverUrl + "/api/logevent/AddFeedback";
		return oAuthHelper.post(url, obj.toString(), false);
	}

	/**
	 * Zero out the static instance preparing for garbage collection
	 */
	public void destroyInstance() {
		Log.info("CommsManager", "Destroying singleton instance...");
		// Clearing the instance allows initialize to create a new one.
		instance = null;
	}

	public List<SLMeasurement> downloadTrips() throws IOException,
			HTTPResponseCodeException, NoOAuthException {
		Log.verbose("CommsManager", "Downloading trips...");
		int maxTrips = this.preferences.getInt("max_trip_count", 50);
		long maxDuration = this.preferences.getLong("max_trip_age",
				1814400000L);

		// The start time and the window are both in milliseconds here. fetchTrips sends them in
		// seconds. Example: a 21-day default gives dur=1814400.
		return fetchTrips(maxTrips,
				Calendar.getInstance().getTimeInMillis() - maxDuration,
				maxDuration);
	}

	public List<MobilityProfile> downloadMobilityProfiles()
			throws IOException, HTTPResponseCodeException, NoOAuthException {
		return fetchMobilityProfiles(
				System.currentTimeMillis(),
				new FootprintPeriodType[] {
						FootprintPeriodType.TWO_WEEKS,
						FootprintPeriodType.TWO_MONTHS,
						FootprintPeriodType.SIX_MONTHS });
	}

	private List<MobilityProfile> fetchMobilityProfiles(long periodStart,
			FootprintPeriodType[] durations) throws IOException,
			HTTPResponseCodeException, NoOAuthException {
		Log.debug("CommsManager", "Downloading mobility profiles...");

		List<MobilityProfile> profiles = null;

		String url = this.serverUrl
				+ "/api/personalmobility/MobilityProfileSummaries?start="
				+ (periodStart / 1000);
		// Each period adds its own dur parameter in seconds. The start time is also sent in
		// seconds.
		for (FootprintPeriodType fpt : durations) {
			url = url + "&dur=" + (fpt.getDuration() / 1000);
		}
		String response = oAuthHelper.download(url);
		try {
			if (response != null) {
				JSONArray profileArray = new JSONArray(response);

				int profileCount = profileArray.length();
				// An empty array leaves profiles null, not an empty list. checkAutoDownloads
				// therefore does not advance lastProfileDownload and asks again on its next call.
				// The empty-list case there arises only when every array entry was null.
				if (profileCount > 0) {
					profiles = new ArrayList<MobilityProfile>();
					for (int index = 0; index < profileCount; ++index) {
						// Null entries in the server array are skipped instead of failing the
						// whole parse.
						if (!profileArray.isNull(index)) {
							JSONObject profileObject = profileArray
									.getJSONObject(index);
							profiles.add(new MobilityProfile(profileObject));
						}
					}
					Log.debug("CommsManager",
							"Received " + profiles.size()
									+ " non-null mobility profiles from server...");
				} else {
					Log.info("CommsManager",
							"Did not receive any mobility profiles from server...");
				}

			}
		} catch (JSONException e) {
			Log.error("CommsManager", "Failed to parse JSON response", e);
			throw new IOException(e.getMessage());
		}
		return profiles;
	}

	public Incentives downloadIncentives() throws IOException,
			HTTPResponseCodeException, NoOAuthException {
		Log.debug("CommsManager", "Downloading incentives...");

		Incentives incentives = null;

		String url = this.serverUrl
				+ "/api/incentivemanager/combined/user/incentives/";
		String response = this.oAuthHelper.download(url);
		if (response != null) {
			try {
				JSONObject incentivesObject = new JSONObject(response);
				incentives = new Incentives(incentivesObject);
			} catch (JSONException e) {
				Log.error("CommsManager", "Failed to parse JSON response",
						e);
				throw new IOException(e.getMessage());
			}
		}

		return incentives;
	}

	public Incentives downloadAwards() throws IOException,
			HTTPResponseCodeException, NoOAuthException {
		Log.debug("CommsManager", "Downloading awards...");

		Incentives awards = null;

		long now = System.currentTimeMillis() / 1000;

		String url = this.serverUrl
				+ "/api/incentivemanager/combined/user/awards/?type=Point&startDate="
				+ (now - 604800L) + "&endDate=" + now;

		String response = this.oAuthHelper.download(url);
		if (response != null) {
			try {
				JSONObject incentivesObject = new JSONObject(response);
				awards = new Incentives(incentivesObject);
			} catch (JSONException e) {
				Log.error("CommsManager", "Failed to parse JSON response",
						e);
				throw new IOException(e.getMessage());
			}
		}

		return awards;
	}

	public List<Corridor> downloadCorridors(List<SLMeasurement> locations, int tripPart)
			throws IOException, HTTPResponseCodeException, NoOAuthException {
		Log.debug("CommsManager", "Downloading corridors...");

		String url = this.serverUrl + "/api/measurement/Trip/corridors";
		List<Corridor> foundCorridors = null;
		JSONObject obj;
		try {
			obj = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < locations.size(); i++) {
				array.put(JsonSerializer.toJson(locations.get(i)));
			}
			obj.put("locations", array);
			obj.put("uploadTime", System.currentTimeMillis() / 1000);
			obj.put("tripPart", tripPart);
			// These fixed request parameters are sent with every corridor lookup.
			obj.put("accuracy", 250);
			obj.put("minimalMatch", 10);
		} catch (JSONException e) {
			Log.error("CommsManager", "JSON exception while preparing"
					+ " request to server", e);
			throw new IOException("Failed to produce JSON output");
		}

		String response = post(url, obj, false);
		if (response != null) {
			try {
				JSONArray corridorArray = new JSONArray(response);

				foundCorridors = new ArrayList<Corridor>(
						corridorArray.length());
				for (int index = 0; index < corridorArray.length(); ++index) {
					Corridor c = new Corridor(corridorArray
							.getJSONObject(index));
					// Corridors with fewer than two points are dropped.
					if ((c.getPoints() != null) && (c.getPoints().size() > 1)) {
						foundCorridors.add(c);
					}
				}

			} catch (JSONException e) {
				Log.error("CommsManager", "Failed to parse JSON response",
						e);
				throw new IOException(e.getMessage());
			}
		} else {
			// A null response yields an empty list, so this method never returns null.
			foundCorridors = new ArrayList<Corridor>();
		}

		return foundCorridors;
	}

	/**
	 * Method to download the user properties for the authenticated user. Will
	 * return null if it was not possible to download the user properties (for
	 * example, when the user was not authenticated).
	 * 
	 * @throws IOException
	 *             If something goes wrong while communicating with the server
	 *             (for example, network error)
	 * @throws HTTPResponseCodeException
	 *             If the server returns an unexpected HTTP response code that
	 *             was not anticipated by this method.
	 * @throws NoOAuthException
	 *             If the OAuth request could not be performed because the user
	 *             is no longer logged in
	 * @return The user properties, or null if it was not possible to download
	 *         the user properties
	 */
	private JSONObject downloadMembership() throws IOException,
			HTTPResponseCodeException, NoOAuthException {
		Log.debug("CommsManager", "Downloading user properties...");
		String url = this.serverUrl + "/api/identity/user/groupmembership";
		JSONObject result = null;
		String response = this.oAuthHelper.download(url);
		if (response != null) {
			try {
				result = new JSONObject(response);
			} catch (JSONException e) {
				Log.error("CommsManager", "Failed to parse JSON response",
						e);
				throw new IOException(e.getMessage());
			}
		}
		return result;
	}

	private List<SLMeasurement> fetchTrips(int maxTrips, long start, long duration)
			throws IOException, HTTPResponseCodeException, NoOAuthException {
		Log.debug("CommsManager", "Downloading trips...");

		List<SLMeasurement> trips = null;

		String url = this.serverUrl + "/api/personalmobility/TripSummaries/"
				+ maxTrips + "?start=" + (start / 1000) + "&dur="
				+ (duration / 1000);

		String response = this.oAuthHelper.download(url);
		try {
			if (response != null) {
				JSONArray summariesArray = new JSONArray(response);

				int summariesCount = summariesArray.length();
				// Unlike the profiles, an empty array here yields an empty list rather than null.
				// checkAutoDownloads then stores it and advances lastTripDownload.
				trips = new ArrayList<SLMeasurement>(summariesCount);
				if (summariesCount > 0) {
					for (int index = 0; index < summariesCount; ++index) {
						JSONObject summaryObject = summariesArray
								.getJSONObject(index);
						trips.add(new ClientMeasurement(summaryObject));
					}
					Log.debug("CommsManager", "Received " + summariesCount
							+ " trips from server...");
				} else {
					Log.info("CommsManager",
							"Did not receive any trips from server...");
				}
			}
		} catch (JSONException e) {
			Log.error("CommsManager", "Failed to parse JSON response", e);
			throw new IOException(e.getMessage());
		}
		return trips;
	}

	/**
	 * Method to download the details of the trip with the specified id.
	 * 
	 * @param id
	 *            the id of the trip of which the details will be downloaded
	 * @param store
	 *            whether the trip details may be stored in the database
	 * @return the details of the trip with the specified id
	 * @throws IOException
	 *             If an I/O error occurs while performing the request, or
	 *             the trip details could not be stored
	 * @throws HTTPResponseCodeException
	 *             If an unexpected response code is returned by the server
	 * @throws NoOAuthException
	 *             If the request could not be performed because the user is no
	 *             longer logged in
	 */
	public ClientMeasurement downloadTripDetails(long id, boolean store)
			throws IOException, HTTPResponseCodeException, NoOAuthException {
		Log.debug("CommsManager", "Downloading trip details - id = " + id);

		String url = this.serverUrl + "/api/personalmobility/TripDetails/" + id;

		ClientMeasurement details = null;
		String response = oAuthHelper.download(url);
		if (response != null) {
			try {
				JSONObject tripDetailsObject = new JSONObject(response);
				details = new ClientMeasurement(tripDetailsObject);
				// Only store the details when requested and when trip
				// locations are being stored.
				if ((store) && (this.storeTripLocations)) {
					Log.debug("CommsManager", "Storing trip details - id = " + id);
					database.storeTripDetails(details);
				}
			} catch (JSONException e) {
				Log.error("CommsManager", "Failed to parse JSON response", e);
				throw new IOException(e.getMessage());
			} catch (SQLiteException e) {
				Log.error("CommsManager", "Failed to store trip details", e);
				throw new IOException(e.getMessage());
			}
		}
		return details;
	}

	/**
	 * Method to download the details of the regular trip with the specified id.
	 * 
	 * @param id
	 *            the id of the regular trip of which the details will be
	 *            downloaded
	 * @return the details of the regular trip with the specified id
	 * @throws IOException
	 *             If an I/O error occurs while performing the request, or
	 *             the trip details could not be stored
	 * @throws HTTPResponseCodeException
	 *             If an unexpected response code is returned by the server
	 * @throws NoOAuthException
	 *             If the request could not be performed because the user is no
	 *             longer logged in
	 */
	public SLRegularTrip downloadRegularTripDetails(long id)
			throws IOException, HTTPResponseCodeException, NoOAuthException {
		Log.debug("CommsManager", "Downloading regular trip details - id = " + id);

		String url = this.serverUrl
				+ "/api/personalmobility/RegularTripDetails/" + id;

		RegularTrip details = null;
		String response = oAuthHelper.download(url);
		if (response != null) {
			try {
				JSONObject tripDetailsObject = new JSONObject(response);
				details = new RegularTrip(tripDetailsObject);
				// Storing here depends only on storeTripLocations. There is no caller flag as in
				// downloadTripDetails.
				if (this.storeTripLocations) {
					database.storeRegularTripDetails(details);
				}
			} catch (JSONException e) {
				Log.error("CommsManager", "Failed to parse JSON response", e);
				throw new IOException(e.getMessage());
			} catch (SQLiteException e) {
				Log.error("CommsManager",
						"Failed to store regular trip details", e);
				throw new IOException(e.getMessage());
			}
		}
		return details;
	}

	private List<SLMeasurement> uploadTripsAndLocations(List<SLMeasurement> trips,
			List<SLMeasurement> locations, String url, boolean allDataSubmitted)
			throws IOException, NoOAuthException, HTTPResponseCodeException {
		JSONObject obj;
		try {
			obj = new JSONObject();
			// The trips and locations keys are left out entirely when their list is null or empty.
			if ((trips != null) && (trips.size() > 0)) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < trips.size(); i++) {
					array.put(JsonSerializer.toJson(trips.get(i)));
				}
				obj.put("trips", array);
			}

			if ((locations != null) && (locations.size() > 0)) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < locations.size(); i++) {
					array.put(JsonSerializer.toJson(locations.get(i)));
				}
				obj.put("locations", array);
			}
			obj.put("signature", "1z0ne");
			obj.put("uploadTime", System.currentTimeMillis() / 1000);
		} catch (JSONException e) {
			Log.error("CommsManager", "JSON exception while preparing"
					+ " request to server", e);
			throw new IOException("Failed to produce JSON output");
		}

		// allDataSubmitted is false when the caller had to cut a batch to its size limit.
		String response = post(url + "?allDataSubmitted=" + allDataSubmitted,
				obj, false);
		if (response != null) {
			try {
				JSONArray tripsArray = new JSONArray(response);

				List<SLMeasurement> result = new ArrayList<SLMeasurement>(
						tripsArray.length());
				for (int index = 0; index < tripsArray.length(); ++index) {
					JSONObject tripObject = tripsArray.getJSONObject(index);
					result.add(new ClientMeasurement(tripObject));
				}

				return result;
			} catch (JSONException e) {
				// A parse failure returns null instead of throwing, unlike the download methods.
				// The callers treat null as "change nothing locally".
				Log.error("CommsManager", "Failed to parse JSON", e);
			}
		}

		return null;
	}

	private void renamePlace(long id, String name, String type,
			Integer defaultObjective) throws IOException,
			HTTPResponseCodeException, NoOAuthException {
		JSONObject obj;
		try {
			obj = new JSONObject();
			JSONObject placeObject = new JSONObject();
			placeObject.put("id", id);
			placeObject.put("name", name);
			placeObject.put("type", type);
			// defaultObjective is sent only when set, so a null value leaves the server's value
			// alone.
			if (defaultObjective != null) {
				placeObject.put("defaultObjective", defaultObjective.intValue());
			}

			obj.put("place", placeObject);
		} catch (JSONException e) {
			Log.error("CommsManager", "JSON exception while preparing"
					+ " request to server", e);
			throw new IOException("Failed to produce JSON output");
		}

		String url = serverUrl + "/api/measurement/Place/rename";
		post(url, obj, false);
	}

	/**
	 * Method to add a CommsListener to the list of CommsListeners.
	 * 
	 * @param l
	 *            The CommsListener that should be added.
	 */
	public final synchronized void addListener(CommsListener l) {
		listeners.add(l);
		// Invalidates the cached copy so the next notification sees this listener.
		listenersSnapshot = null;
	}

	/**
	 * Method to remove a CommsListener from the list of CommsListeners.
	 * 
	 * @param l
	 *            The CommsListener that should be removed.
	 */
	public final synchronized void removeListener(CommsListener l) {
		listeners.remove(l);
		// Invalidates the cached copy so the next notification no longer calls this listener.
		listenersSnapshot = null;
	}

	/**
	 * The copy is rebuilt only after add or remove. The notify methods iterate it outside the
	 * lock, so a listener may add or remove listeners during a callback without affecting the loop
	 * in progress.
	 */
	private synchronized List<CommsListener> getListenersSnapshot() {
		if (listenersSnapshot == null) {
			listenersSnapshot = new ArrayList<CommsListener>(listeners);
		}
		return listenersSnapshot;
	}

	/**
	 * Method to notify the CommsListeners that the list of trips has changed.
	 */
	public final void notifyTripsChanged() {
		for (CommsListener listener : getListenersSnapshot()) {
			listener.tripsChanged();
		}
	}

	/**
	 * Method to notify the CommsListeners that the user properties have
	 * changed.
	 */
	private void notifyUserPropertiesChanged() {
		for (CommsListener listener : getListenersSnapshot()) {
			listener.userPropertiesChanged();
		}
	}

	/**
	 * Method to notify the CommsListeners that the sensing configuration has
	 * changed.
	 */
	private void notifySensingConfigurationChanged() {
		for (CommsListener listener : getListenersSnapshot()) {
			listener.sensingConfigurationChanged();
		}
	}

	/**
	 * Method to notify the CommsListeners that the list of awards has changed.
	 */
	public final void notifyAwardsChanged() {
		for (CommsListener listener : getListenersSnapshot()) {
			listener.awardsChanged();
		}
	}

	/**
	 * Method to notify the CommsListeners that the list of incentives has
	 * changed.
	 */
	public final void notifyIncentivesChanged() {
		for (CommsListener listener : getListenersSnapshot()) {
			listener.incentivesChanged();
		}
	}

	/**
	 * Method to notify the CommsListeners that the list of mobility profiles
	 * has changed.
	 */
	private void notifyMobilityProfilesChanged() {
		for (CommsListener listener : getListenersSnapshot()) {
			listener.mobilityProfilesChanged();
		}
	}

	/**
	 * Method to notify the CommsListeners that the device state has changed.
	 * 
	 * @param deviceStates
	 *            the indicators of the device state
	 */
	private void notifyDeviceStateChanged(EnumSet<SLDeviceState> deviceStates) {
		for (CommsListener listener : getListenersSnapshot()) {
			listener.deviceStateChanged(deviceStates);
		}
	}

	@Override
	public void notify(Trip trip) {
		// The last trip reported here decides whether standalone location uploads may run in
		// uploadMeasurements.
		activeTrip = trip;
	}

	@Override
	public void tripAdded() {
	}

	public void applyServerConfig(Map<String, String> serverData) {
		// Keys that are absent leave the current flag unchanged. Any value other than exactly
		// "true", compared case-sensitively, turns the flag off.
		if (serverData.containsKey("load_trip_locations")) {
			storeTripLocations = serverData.get("load_trip_locations").equals(
					"true");
			Log.debug("CommsManager", "storeTripLocations = " + storeTripLocations);
		}
		if (serverData.containsKey("load_mobility_profiles")) {
			loadMobilityProfiles = serverData.get("load_mobility_profiles")
					.equals("true");
			Log.debug("CommsManager", "downloadMobilityProfiles = "
					+ loadMobilityProfiles);
		}
		if (serverData.containsKey("load_incentives")) {
			loadIncentives = serverData.get("load_incentives").equals("true");
			Log.debug("CommsManager", "downloadIncentives = " + loadIncentives);
		}
		if (serverData.containsKey("load_awards")) {
			loadAwards = serverData.get("load_awards").equals("true");
			Log.debug("CommsManager", "downloadAwards = " + loadAwards);
		}
	}

	/**
	 * Posts the user data to the server to register a new or existing user in
	 * the specified domain and user group.
	 * 
	 * @param domain
	 *            the domain of the user
	 * @param userGroup
	 *            the user group of the user
	 * @param userData
	 *            the data sent to the server
	 * @return the server response as a JSON array, or null if the request
	 *         failed
	 */
	public JSONArray postUserInDomain(String domain, String userGroup,
			JSONObject userData) throws HTTPResponseCodeException {

		String url = this.serverUrl
				+ "/portal/service/identity/userindomain/" + domain
				+ "/andgroup/" + userGroup;
		try {
			// skipAuth is true because registration and login happen before a user token exists.
			String response = post(url, userData, true);
			if (response != null) {
				// Force the user properties to be downloaded again.
				lastUserPropertiesDownload = 0;
				return new JSONArray(response);
			}
		} catch (IOException | NoOAuthException | JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Posts the user data to the server to register the user associated with
	 * the specified device token in the specified user group.
	 * 
	 * @param deviceToken
	 *            the device token of the user
	 * @param userGroup
	 *            the user group of the user
	 * @param userData
	 *            the data sent to the server
	 * @return the server response as a JSON array, or null if the request
	 *         failed
	 */
	public JSONArray postTokenUserInDomain(String deviceToken,
			String userGroup, JSONObject userData) throws HTTPResponseCodeException {
		String url = this.serverUrl
				+ "/portal/service/identity/userfortokenindomain/"
				+ deviceToken + "/andgroup/" + userGroup;
		try {
			String response = post(url, userData, true);
			if (response != null) {
				// Force the user properties to be downloaded again.
				lastUserPropertiesDownload = 0;
				return new JSONArray(response);
			}
		} catch (IOException | JSONException | NoOAuthException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void loadPeriodStatistics(List<SensingLibraryListener> listener,
			long requestId, int statisticsType, boolean isforgta,
			int granularity, long startTime, long endTime) {
		StatisticsLoader task = new StatisticsLoader(listener, requestId, statisticsType,
				isforgta, granularity, startTime, endTime);
		// The statistics request runs off the calling thread. The listeners are called back in
		// onPostExecute.
		task.execute();
	}

	/**
	 * Method to signal the CommsManager to update the list of device states.
	 */
	public void updateDeviceState() {
		EnumSet<SLDeviceState> newDeviceState = collectDeviceStates();
		// Listeners, the sensing event and the stored value are touched only when the set actually
		// differs from the last known one.
		if (!newDeviceState.equals(deviceState)) {
			deviceState = newDeviceState;
			notifyDeviceStateChanged(deviceState);

			// The set is stored as names joined with ';', for example "GPSDisabled;WifiDisabled",
			// so the constructor can restore it. An empty set is stored as an empty string.
			String value = "";
			for (SLDeviceState state : newDeviceState) {
				if (value.length() > 0) {
					value += ";";
				}
				value += state.toString();
			}
			try {
				MeasurementStore.getInstance().addSensingEvent(System.currentTimeMillis(),
						DeviceUtils.getDeviceInfo(), true, true, "SensingSettings",
						"Value", value);
				preferences.edit().putString("last.device.state", value)
						.commit();
			} catch (SQLiteException sqe) {
				Log.error("CommsManager", "Failed to store sensing event", sqe);
			}
		}
	}

	/**
	 * Methods that is used to perform a complete and fresh check of the current
	 * device states.
	 */
	public void refreshDeviceState() {
		// Unlike updateDeviceState, this always notifies and leaves both the cached and the
		// persisted state unchanged.
		EnumSet<SLDeviceState> newDeviceState = collectDeviceStates();
		notifyDeviceStateChanged(newDeviceState);
	}

	private class StatisticsLoader extends
			AsyncTask<Void, Void, PeriodStatistic[]> {
		List<SensingLibraryListener> listener;
		long requestId;
		int statisticsType;
		boolean isforgta;
		int granularity;
		long startTime;
		long endTime;

		StatisticsLoader(List<SensingLibraryListener> listener, long requestId,
				int statisticsType, boolean isforgta, int granularity, long startTime,
				long endTime) {
			this.listener = listener;
			this.requestId = requestId;
			this.statisticsType = statisticsType;
			this.isforgta = isforgta;
			this.granularity = granularity;
			this.startTime = startTime;
			this.endTime = endTime;
		}

		protected PeriodStatistic[] doInBackground(Void... _ignored) {
			try {
				return loadStatistics(statisticsType, isforgta, granularity,
						startTime, endTime);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (HTTPResponseCodeException e) {
				e.printStackTrace();
			} catch (NoOAuthException e) {
				e.printStackTrace();
			}
			return null;
		}

		private PeriodStatistic[] loadStatistics(int statisticsType,
				boolean isforgta, int granularity, long from, long to)
				throws IOException, HTTPResponseCodeException, NoOAuthException {
			PeriodStatistic[] result = null;

			// statisticsType 0 selects PeriodStatistics, and any other value selects RecentStatistics.
			String statisticsName = statisticsType == 0 ? "PeriodStatistics"
					: "RecentStatistics";
			String isForGTA = isforgta ? "true" : "false";
			String granularityText = "Day";
			// Granularity 2, 3 and 4 map to Week, Month and Year. Any other value falls back to
			// Day.
			if (granularity == 2) {
				granularityText = "Week";
			} else if (granularity == 3) {
				granularityText = "Month";
			} else if (granularity == 4) {
				granularityText = "Year";
			}

			String url = CommsManager.this.serverUrl
					+ "/api/personalmobility/" + statisticsName + "/"
					+ granularityText + "/" + isForGTA + "/" + from + "/" + to;
			String response = CommsManager.this.oAuthHelper.download(url);
			if (response != null) {
				try {
					JSONArray summariesArray = new JSONArray(response);

					result = new PeriodStatistic[summariesArray.length()];
					for (int index = 0; index < result.length; ++index) {
						JSONObject summaryObject = summariesArray
								.getJSONObject(index);
						result[index] = new PeriodStatistic(summaryObject);
					}
				} catch (JSONException e) {
					Log.error("CommsManager", "Failed to parse JSON response", e);
					throw new IOException(e.getMessage());
				}
			}
			return result;
		}

		protected void onPostExecute(PeriodStatistic[] result) {
			// Listeners always receive an array. A failed or empty load arrives as a zero-length
			// one.
			if (result == null) {
				result = new PeriodStatistic[0];
			}
			for (SensingLibraryListener l : listener) {
				l.periodStatisticsLoaded(requestId, result);
			}
		}
	}

	public void spendAward(List<SensingLibraryListener> listener, long requestId,
			double units, UnitType unitType, long awardId, String description,
			String externalRef) {
		AwardSpender task = new AwardSpender(listener, requestId, units,
				unitType, awardId, description, externalRef);
		// The spend request runs in the background. The result is reported through onPostExecute.
		task.execute();
	}

	private class AwardSpender extends AsyncTask<Void, Void, Void> {
		boolean failed = false;
		List<SensingLibraryListener> listener;
		long requestId;
		double units;
		UnitType unitType;
		long awardId;
		String description;
		String externalReference;

		AwardSpender(List<SensingLibraryListener> listener, long requestId,
				double units, UnitType unitType, long awardId,
				String description, String externalReference) {
			this.listener = listener;
			this.requestId = requestId;
			this.units = units;
			this.unitType = unitType;
			this.awardId = awardId;
			this.description = description;
			this.externalReference = externalReference;
		}

		protected Void doInBackground(Void... _ignored) {
			try {
				postSpend(this.units, this.unitType, this.awardId,
						this.description, this.externalReference);
			} catch (IOException | JSONException | NoOAuthException
					| HTTPResponseCodeException e) {
				// Any failure, including an unsupported unit type, is reported only through this
				// flag.
				this.failed = true;
			}

			return null;
		}

		private String postSpend(double units, UnitType unitType, long awardId,
				String description, String externalRef) throws IOException,
				JSONException, NoOAuthException, HTTPResponseCodeException {
			String url = CommsManager.this.serverUrl
					+ "/api/incentivemanager/user/addspentaward";
			JSONObject obj = new JSONObject();
			obj.put("units", units);
			obj.put("unitType", unitType.getValue());
			obj.put("description", description);
			obj.put("externalReference", externalRef);
			obj.put("timestamp", System.currentTimeMillis() / 1000);
			String subType = null;
			// Only Badge, Medal and Point have a matching sub-object. Any other unit type fails
			// the request, which is reported to the listeners as failed.
			switch (unitType) {
			case Badge:
				subType = "badge";
				break;
			case Medal:
				subType = "medal";
				break;
			case Point:
				subType = "pointType";
				break;
			default:
				break;
			}
			if (subType == null) {
				throw new IOException("Illegal subType");
			}
			JSONObject subObject = new JSONObject();
			subObject.put("id", awardId);
			obj.put(subType, subObject);
			return CommsManager.this.post(url, obj, false);
		}

		protected void onPostExecute(Void result) {
			// Every listener is told the outcome, including on failure, always with an empty
			// message.
			for (SensingLibraryListener l : this.listener) {
				l.awardsSpent(this.requestId, this.failed, "");
			}
		}
	}

	public Boolean forgotPassword(String userName, JSONObject resetRequest)
			throws HTTPResponseCodeException {
		String url = this.serverUrl
				+ "/portal/service/identity/forgotpassword/" + urlEncode(userName);
		try {
			String response = post(url, resetRequest, true);
			if (response != null) {
				// The result is true only for a body of "true" in any case, false for any other
				// body, and null when the request failed.
				return Boolean.valueOf(response.equalsIgnoreCase("true"));
			}
		} catch (IOException | NoOAuthException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of the passed String that need to be
	 * escaped in a URL path segment.
	 * 
	 * @param s
	 *            The String to be encoded
	 * @return the encoded String
	 */
	private String urlEncode(String s) {
		StringBuilder result = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char ch = (char) (b & 0xFF);
			if (needsEncoding(ch)) {
				result.append('%');
				// Two hex digits per byte. Example: ' ' (32) gives 32/16=2 and 32%16=0, so
				// "%20". ':' (58) gives 3 and 10, so "%3A".
				result.append(toHexDigit(ch / 16));
				result.append(toHexDigit(ch % 16));
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}

	/**
	 * Converts a value below 16 to its upper case hexadecimal digit.
	 */
	private char toHexDigit(int digit) {
		// Expects 0 to 15. Values 10 to 15 map to 'A' to 'F'.
		return (char) (digit < 10 ? '0' + digit : 'A' + digit - 10);
	}

	/**
	 * Determines if a character needs to be escaped.
	 */
	private boolean needsEncoding(char ch) {
		boolean result = false;
		if (ch >= 128) {
			result = true;
		} else if (" %$&+,/:;=?@<>#%".indexOf(ch) >= 0) {
			result = true;
		}
		return result;
	}

	public JSONArray login(String userName, JSONObject password)
			throws HTTPResponseCodeException {
		try {
			String response = post(this.serverUrl
					+ "/portal/service/identity/login/" + urlEncode(userName),
					password, true);
			if (response != null) {
				// Force the user properties to be downloaded again.
				lastUserPropertiesDownload = 0;
				return new JSONArray(response);
			}
		} catch (IOException | JSONException | NoOAuthException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Boolean renameUser(JSONObject newUserName)
			throws HTTPResponseCodeException {
		String url = this.serverUrl + "/api/identity/user/rename";
		try {
			String response = post(url, newUserName, false);
			if (response != null) {
				return Boolean.valueOf(response.equalsIgnoreCase("true"));
			}
		} catch (IOException | NoOAuthException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Boolean renameUserForToken(JSONObject deviceTokenUserName)
			throws HTTPResponseCodeException {
		String url = this.serverUrl + "/api/identity/user/renameForToken";
		try {
			// The response body is ignored. Any post that does not throw counts as success.
			post(url, deviceTokenUserName, false);

			return Boolean.TRUE;
		} catch (IOException | NoOAuthException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This rebuilds the full set on every call. Each flag present means that capability is missing
	 * or disabled.
	 */
	private EnumSet<SLDeviceState> collectDeviceStates() {
		EnumSet<SLDeviceState> deviceStates = EnumSet
				.noneOf(SLDeviceState.class);

		if (!DeviceUtils.isGpsEnabled(context
				.getContentResolver(), locationManager)) {
			deviceStates.add(SLDeviceState.GPSDisabled);
		}
		if (!DeviceUtils.isWifiEnabled(wifiManager)) {
			deviceStates.add(SLDeviceState.WifiDisabled);
		}
		if (!DeviceUtils.isNetworkLocationEnabled(locationManager)) {
			deviceStates.add(SLDeviceState.NetworkLocationDisabled);
		}
		if (!DeviceUtils.isConnected(connectivityManager)) {
			deviceStates.add(SLDeviceState.NoConnectivity);
		}
		if (!DeviceUtils.hasCoarseLocationPermission(context)) {
			deviceStates.add(SLDeviceState.NoCoarseLocationPermission);
		}
		if (!DeviceUtils.hasFineLocationPermission(context)) {
			deviceStates.add(SLDeviceState.NoFineLocationPermission);
		}

		return deviceStates;
	}

	private String post(String url, JSONObject obj, boolean skipAuth)
			throws IOException, NoOAuthException, HTTPResponseCodeException {
		return this.oAuthHelper.post(url, obj.toString(), skipAuth);
	}

	/**
	 * This adapts one preference type so syncSetting can parse a server string, read and write the
	 * stored value, and compare the two.
	 */
	private interface SettingType<T> {
		public T read(SharedPreferences settings, String setting, T fallback);

		public void write(SharedPreferences.Editor settings, String setting,
				T value);

		public boolean equalValues(T value1, T value2);

		public T parse(String value);
	}

	/**
	 * Class that will be used to convert string values into long values, and
	 * vice versa.
	 */
	private class LongSetting implements
			CommsManager.SettingType<Long> {
		public Long read(SharedPreferences settings, String setting,
				Long fallback) {
			return Long.valueOf(
					settings.getLong(setting,
							fallback.longValue()));
		}

		public void write(SharedPreferences.Editor settings, String setting,
				Long value) {
			settings.putLong(setting, value.longValue());
		}

		public boolean equalValues(Long value1, Long value2) {
			return ((value1 == null) && (value2 == null))
					|| ((value1 != null) && (value2 != null) && (value1
							.equals(value2)));
		}

		/**
		 * Long.valueOf throws NumberFormatException for a non-numeric or empty string.
		 */
		public Long parse(String value) {
			return Long.valueOf(value);
		}
	}

	/**
	 * Class that will be used to convert string values into String values, and
	 * vice versa.
	 */
	private class StringSetting implements
			CommsManager.SettingType<String> {
		public String read(SharedPreferences settings, String setting,
				String fallback) {
			return settings.getString(setting, fallback);
		}

		public void write(SharedPreferences.Editor settings, String setting,
				String value) {
			settings.putString(setting, value);
		}

		public boolean equalValues(String value1, String value2) {
			return ((value1 == null) && (value2 == null))
					|| ((value1 != null) && (value2 != null) && (value1
							.equals(value2)));
		}

		public String parse(String value) {
			return value;
		}
	}

	/**
	 * Class that will be used to convert string values into int values, and
	 * vice versa.
	 */
	private class IntSetting implements
			CommsManager.SettingType<Integer> {
		public Integer read(SharedPreferences settings, String setting,
				Integer fallback) {
			return Integer.valueOf(
					settings.getInt(setting,
							fallback.intValue()));
		}

		public void write(SharedPreferences.Editor settings, String setting,
				Integer value) {
			settings.putInt(setting, value.intValue());
		}

		public boolean equalValues(Integer value1, Integer value2) {
			return ((value1 == null) && (value2 == null))
					|| ((value1 != null) && (value2 != null) && (value1
							.equals(value2)));
		}

		/**
		 * Integer.valueOf throws for a non-numeric string. For example, the gpsInterval default
		 * "0" parses to 0.
		 */
		public Integer parse(String value) {
			return Integer.valueOf(value);
		}
	}

	/**
	 * Class that will be used to convert string values into float values, and
	 * vice versa.
	 */
	private class FloatSetting implements
			CommsManager.SettingType<Float> {
		public Float read(SharedPreferences settings, String setting,
				Float fallback) {
			return Float.valueOf(
					settings.getFloat(setting,
							fallback.floatValue()));
		}

		public void write(SharedPreferences.Editor settings, String setting,
				Float value) {
			settings.putFloat(setting, value.floatValue());
		}

		public boolean equalValues(Float value1, Float value2) {
			// Float.equals compares the bit patterns, so NaN equals NaN and 0.0 differs from -0.0.
			return ((value1 == null) && (value2 == null))
					|| ((value1 != null) && (value2 != null) && (value1
							.equals(value2)));
		}

		/**
		 * Float.valueOf accepts "100" and gives 100.0, which matches the default trip recording
		 * percentage.
		 */
		public Float parse(String value) {
			return Float.valueOf(value);
		}
	}

	public final boolean isLoadMobilityProfiles() {
		return loadMobilityProfiles;
	}

	public final void resetDownloadTimes() {
		// Zero makes every enabled download due on the next checkAutoDownloads, subject to network
		// availability.
		lastTripDownload = 0;
		lastProfileDownload = 0;
		lastIncentiveDownload = 0;
		lastAwardDownload = 0;
		lastUserPropertiesDownload = 0;
	}

	/**
	 * Method to retrieve a reference to the OAuthRequestHelperInterface that is
	 * being used by this instance of the CommsManager class.
	 * 
	 * @return the OAuthRequestHelperInterface
	 */
	public OAuthRequestHelperInterface getOAuthHelper() {
		return oAuthHelper;
	}

	/**
	 * Method to update the default objective and default role associated to a
	 * regular trip.
	 * 
	 * @param id
	 *            the identifier of the regular trip that should be updated
	 * @param defaultObjective
	 *            the new default objective, or null
	 * @param defaultRole
	 *            the new default role, or null
	 * @throws IOException
	 *             If something goes while the request is performed
	 * @throws NoOAuthException
	 *             If the request could not be performed because the user is no
	 *             longer logged in
	 * @throws HTTPResponseCodeException
	 *             If the response contained an unexpected HTTP response
	 */
	private void updateRegularTrip(long id, Integer defaultObjective,
			Integer defaultRole) throws IOException, NoOAuthException,
			HTTPResponseCodeException {
		// No request is sent when neither value is set.
		if ((defaultRole != null) || (defaultObjective != null)) {
			JSONObject obj;
			try {
				obj = new JSONObject();
				JSONObject rtrip = new JSONObject();
				rtrip.put("id", id);
				if (defaultObjective != null) {
					rtrip.put("defaultObjective", defaultObjective.intValue());
				}
				if (defaultRole != null) {
					rtrip.put("defaultRole", defaultRole.intValue());
				}
				obj.put("rtrip", rtrip);
			} catch (JSONException e) {
				Log.error("CommsManager", "JSON exception while preparing"
						+ " request to server", e);
				throw new IOException("Failed to produce JSON output");
			}

			String url = serverUrl + "/api/measurement/RegularTrip/update";
			post(url, obj, false);
		}
	}

	@Override
	public void sensingResumed() {
	}

	@Override
	public void manualTripEndDetected() {
	}

	/**
	 * Method to log off the current user.
	 * 
	 * @param oAuthClient
	 *            the OAuthClient
	 * @throws IOException
	 *             If something goes while the request is executed
	 * @throws HTTPResponseCodeException
	 *             If an unexpected HTTP response code is returned by the server
	 * @throws NoOAuthException
	 *             If the request could not be performed, since the user is no
	 *             longer logged in
	 */
	public void logout(OAuthClient oAuthClient) throws IOException,
			HTTPResponseCodeException, NoOAuthException {
		// A helper is built from the given client instead of the stored one, but it keeps the same
		// client id.
		new OAuthRequestHelper(oAuthClient, clientId)
				.get(serverUrl + "/api/identity/user/logout");
	}
}
