/*
 * Keeps all of the SDK's data in one SQLite database, one table per kind, created from the TABLES
 * definitions on first open and dropped and recreated on any version change. Insert methods stamp
 * rows with the time and zone offset through measurement(). Reader methods turn rows back into
 * domain objects through the private query, get*, places and locations helpers. Mark and delete
 * methods act on the local row ids carried by the items read. Writes of several rows run in one
 * transaction, and insertTrips and storePlace run inside the callers' transactions, so all rows
 * commit or none.
 */
package nl.lanbetec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nl.lanbetec.movesmarter.measurement.domain.BatteryStatus;
import nl.lanbetec.movesmarter.measurement.domain.ClientMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.ErrorReport;
import nl.lanbetec.movesmarter.measurement.domain.EventRecord;
import nl.lanbetec.movesmarter.measurement.domain.Feedback;
import nl.lanbetec.movesmarter.measurement.domain.Incentives;
import nl.lanbetec.movesmarter.measurement.domain.LocationFix;
import nl.lanbetec.movesmarter.measurement.domain.MobilityProfile;
import nl.lanbetec.movesmarter.measurement.domain.MovementSample;
import nl.lanbetec.movesmarter.measurement.domain.Place;
import nl.lanbetec.movesmarter.measurement.domain.ReadingMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.RegularTrip;
import nl.lanbetec.movesmarter.measurement.domain.SLMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.SLPersonalPlace;
import nl.lanbetec.movesmarter.measurement.domain.SensingEvent;
import nl.lanbetec.movesmarter.measurement.domain.Trip;
import nl.lanbetec.movesmarter.measurement.domain.UploadableItem;
import nl.lanbetec.movesmarter.measurement.domain.UserProperty;
import nl.lanbetec.movesmarter.measurement.domain.Vehicle;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DataQuality;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DecisionLevel;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityRole;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TravelObjectiveType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's SQLite database: one table per kind of data. Lists for upload come newest first.
 * Locations carry three flags: uploaded (sent in raw-only mode), processed (dropped as an outlier,
 * or sent with a corridor request; not uploaded) and raw_used (used for corridors in raw-only mode).
 */
public class MeasurementStore extends SQLiteOpenHelper {

	/**
	 * Set by every constructor call, so getInstance returns the store built last; it is null until
	 * one is built.
	 */
	private static MeasurementStore instance;

	/**
	 * Prefix for tables that have a local row id. AUTOINCREMENT stops ids of deleted rows from
	 * being reused, which matters because items are marked and deleted by these ids.
	 */
	private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";

	/**
	 * Each entry is "name (columns)". onCreate puts CREATE TABLE in front, and onUpgrade cuts the
	 * name at the first space, so the name must come first and be followed by a space.
	 */
	private static final String[] TABLES = {
			"location (" + ID + "time INTEGER, timezone INTEGER, device_id TEXT, quality INTEGER, latitude REAL,"
					+ " longitude REAL, accuracy REAL, modality INTEGER, modality_time INTEGER, corridor TEXT,"
					+ " processed INTEGER DEFAULT 0, raw_used INTEGER DEFAULT 0, uploaded INTEGER DEFAULT 0)",
			"trip (" + ID + "time INTEGER, end_time INTEGER, timezone INTEGER, device_id TEXT, distance REAL,"
					+ " type INTEGER, modality INTEGER, level INTEGER, role INTEGER, objective INTEGER, speed REAL,"
					+ " passengers INTEGER, client_id TEXT, server_id INTEGER, quality INTEGER, vehicle_level INTEGER,"
					+ " vehicle TEXT, places TEXT, uploaded INTEGER DEFAULT 0, modified INTEGER DEFAULT 0)",
			"place (" + ID + "server_id INTEGER, name TEXT, type TEXT, level INTEGER, latitude REAL, longitude REAL,"
					+ " accuracy REAL, last_changed INTEGER, stay_duration INTEGER, objective INTEGER,"
					+ " modified INTEGER DEFAULT 0)",
			"power (" + ID + "time INTEGER, timezone INTEGER, device_id TEXT, level INTEGER, source INTEGER,"
					+ " uploaded INTEGER DEFAULT 0)",
			"tbl_error (" + ID + "time INTEGER, timezone INTEGER, message TEXT, trace TEXT, source TEXT,"
					+ " uploaded INTEGER DEFAULT 0)",
			"log_event (" + ID + "time INTEGER, message TEXT, description TEXT)",
			"sensing_event (" + ID + "time INTEGER, timezone INTEGER, device_info TEXT, sensing INTEGER,"
					+ " manual INTEGER, type TEXT, state_name TEXT, state_value TEXT)",
			"user_property (key TEXT PRIMARY KEY, value TEXT, modified INTEGER)",
			"feedback (" + ID + "item TEXT, item_id INTEGER, feedback TEXT)",
			"trip_detail (server_id INTEGER PRIMARY KEY, locations TEXT)",
			"regular_trip (" + ID + "server_id INTEGER UNIQUE, name TEXT, objective INTEGER, role INTEGER,"
					+ " from_place INTEGER, to_place INTEGER, trips TEXT, locations TEXT, modified INTEGER DEFAULT 0)",
			"mobility_profile (" + ID + "start INTEGER, duration INTEGER, trip_count INTEGER, distance REAL,"
					+ " modalities TEXT)",
			"incentives (kind TEXT PRIMARY KEY, points REAL, spent REAL, balance REAL, awards TEXT)" };

	/**
	 * Opens (or creates) the database and makes this the instance getInstance returns.
	 */
	public MeasurementStore(Context context) {
		// Database version 1. Raising it makes onUpgrade drop every table with all held data.
		super(context, "measurements.db", null, 1);
		instance = this;
	}

	public static MeasurementStore getInstance() {
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			// For "user_property (key TEXT ...)" the text up to the first space is
			// "user_property".
			db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
		}
		onCreate(db);
	}

	// ---- locations

	/**
	 * @param modality
	 *            the current ModalityType value, or null
	 * @param corridor
	 *            the name of the corridor the fix lies on, or null
	 * @return the row id
	 */
	public long insertLocation(long time, String deviceId, DataQuality quality, GpsLocation location,
			Integer modality, long modalityTime, String corridor) {
		ContentValues v = measurement(time);
		v.put("device_id", deviceId);
		// Quality and modality may be null and are stored as NULL, which the readers turn back
		// into null.
		v.put("quality", quality == null ? null : quality.getValue());
		v.put("latitude", location.getLatitude());
		v.put("longitude", location.getLongitude());
		v.put("accuracy", location.getAccuracy());
		v.put("modality", modality);
		v.put("modality_time", modalityTime);
		v.put("corridor", corridor);
		return getWritableDatabase().insertOrThrow("location", null, v);
	}

	/**
	 * @return the locations not processed whose uploaded flag is as given, newest first
	 */
	public List<SLMeasurement> getLocations(boolean uploaded, int max) {
		// Processed rows are left out whatever their uploaded flag. Ordering by _id after time
		// keeps rows with the same time in a fixed order, so getLocations(false, 100) gives the
		// 100 newest rows not yet sent.
		return locations("uploaded = ? AND processed = 0", arguments(uploaded ? 1 : 0), "time DESC, _id DESC", max);
	}

	/**
	 * @return the locations from..to (ms) not yet processed or used, oldest first
	 */
	public List<SLMeasurement> loadMeasurements(long from, long to) {
		// Both bounds are inclusive, and the rows come oldest first so the track reads in order.
		// Rows already marked processed or raw_used are skipped, so marking them after use stops a
		// fix from being taken twice.
		return locations("time >= ? AND time <= ? AND processed = 0 AND raw_used = 0", arguments(from, to),
				"time, _id", 0);
	}

	public void markProcessed(long id, String table) {
		setFlag(table, "processed", 1, id);
	}

	public void markProcessed(List<SLMeasurement> measurements, String table) {
		setFlag(table, "processed", 1, ids(measurements));
	}

	public void markRawUsed(List<SLMeasurement> measurements) {
		setFlag("location", "raw_used", 1, ids(measurements));
	}

	public void markLocationsUploaded(List<SLMeasurement> locations) {
		setFlag("location", "uploaded", 1, ids(locations));
	}

	private List<SLMeasurement> locations(String where, String[] args, String order, int max) {
		List<SLMeasurement> result = new ArrayList<SLMeasurement>();
		Cursor c = query("location", where, args, order, max);
		try {
			while (c.moveToNext()) {
				Integer qualityValue = getInteger(c, "quality");
				DataQuality quality = qualityValue == null ? null : DataQuality.fromInt(qualityValue);
				// Only position, accuracy, modality and corridor are read back; the three null
				// arguments stay empty.
				LocationFix fix = new LocationFix(getDouble(c, "latitude"), getDouble(c, "longitude"), getDouble(c,
						"accuracy"), null, null, null, getInteger(c, "modality"), getString(c, "corridor"));
				// The row id becomes the local id that markProcessed, markRawUsed and
				// markLocationsUploaded use.
				result.add(new MovementSample(getLong(c, "_id"), getLong(c, "time"), getLong(c, "timezone"), quality,
						fix));
			}
		} finally {
			c.close();
		}
		return result;
	}

	// ---- trips and places

	/**
	 * Stores a trip the SDK detected; it is uploaded later.
	 * 
	 * @return the row id
	 */
	public long insertTrip(long startTime, String deviceId, long endTime, double distance, TripType type,
			ModalityType modality, DecisionLevel level, ModalityRole role, TravelObjectiveType objective,
			double speed, int passengers, String clientId) {
		ContentValues v = measurement(startTime);
		v.put("end_time", endTime);
		v.put("device_id", deviceId);
		v.put("distance", distance);
		// Every enum argument must be non-null, since getValue is called on each one. The quality
		// is always stored as GOOD.
		v.put("type", type.getValue());
		v.put("modality", modality.getValue());
		v.put("level", level.getValue());
		v.put("role", role.getValue());
		v.put("objective", objective.getValue());
		v.put("speed", speed);
		v.put("passengers", passengers);
		v.put("client_id", clientId);
		v.put("quality", DataQuality.GOOD.getValue());
		return getWritableDatabase().insertOrThrow("trip", null, v);
	}

	/**
	 * @return the trips not yet uploaded, newest first
	 */
	public List<SLMeasurement> getTripsToUpload(int max) {
		List<SLMeasurement> result = new ArrayList<SLMeasurement>();
		Cursor c = query("trip", "uploaded = 0", null, "time DESC, _id DESC", max);
		try {
			while (c.moveToNext()) {
				result.add(readTrip(c));
			}
		} finally {
			c.close();
		}
		return result;
	}

	public void markTripsUploaded(List<SLMeasurement> trips) {
		setFlag("trip", "uploaded", 1, ids(trips));
	}

	/**
	 * Stores trips (ClientMeasurement) with their places; a trip with a server id replaces the
	 * held trip with that id.
	 */
	public void insertTrips(List<SLMeasurement> trips, boolean uploaded, boolean modified) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (SLMeasurement m : trips) {
				Trip trip = (Trip) m.getReading();
				// A trip with a server id first deletes the held row with that id, so a second
				// download replaces the trip instead of duplicating it. Trips without a server id
				// are only added.
				if (m.getId() != null) {
					db.delete("trip", "server_id = ?", arguments(m.getId()));
				}
				ContentValues v = new ContentValues();
				v.put("time", m.getTimestamp());
				// end_time is the start plus the validity, and readTrip turns it back into a
				// validity by subtraction; start 1000 and validity 600000 give an end of 601000.
				v.put("end_time", m.getTimestamp() + (m.getValidity() == null ? 0 : m.getValidity()));
				v.put("timezone", m.getTimezone());
				v.put("distance", trip.getDistance());
				v.put("type", trip.getType().getValue());
				v.put("modality", trip.getModality().getValue());
				v.put("level", trip.getModalityLevel().getValue());
				v.put("role", trip.getUserRole().getValue());
				v.put("objective", trip.getMainObjective().getValue());
				v.put("speed", trip.getSpeed());
				v.put("passengers", trip.getNumberOfPassengers());
				// Every item must be a ClientMeasurement whose reading is a Trip, or the casts
				// throw.
				v.put("client_id", ((ClientMeasurement) m).getClientId());
				v.put("server_id", m.getId());
				v.put("quality", m.getQuality() == null ? null : m.getQuality().getValue());
				v.put("vehicle_level", trip.getVehicleLevel() == null ? null : trip.getVehicleLevel().getValue());
				v.put("vehicle", trip.getVehicle() == null ? null : JsonSerializer.toJson(trip.getVehicle()).toString());
				StringBuilder places = new StringBuilder();
				if (trip.getPlaces() != null) {
					for (SLPersonalPlace place : trip.getPlaces()) {
						// Each place is stored or refreshed first, and its row id is added to a
						// comma list such as "3,7", which readTrip splits again.
						places.append(places.length() > 0 ? "," : "").append(storePlace(db, (Place) place));
					}
				}
				v.put("places", places.toString());
				v.put("uploaded", uploaded ? 1 : 0);
				v.put("modified", modified ? 1 : 0);
				db.insertOrThrow("trip", null, v);
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			throw new SQLiteException("Cannot store vehicle: " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores the server's versions of trips it matched to uploaded locations.
	 */
	public void updateTrips(List<SLMeasurement> trips) {
		insertTrips(trips, true, false);
	}

	/**
	 * Replaces the held server trips with downloaded ones; trips not yet uploaded stay.
	 */
	public void storeTrips(List<SLMeasurement> trips) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Only trips already uploaded are removed; trips still waiting for upload stay. The
			// delete and insertTrips share one transaction, so a failure while inserting also
			// restores the deleted trips.
			db.delete("trip", "uploaded = 1", null);
			insertTrips(trips, true, false);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteTripsBefore(long time) {
		getWritableDatabase().delete("trip", "time < ?", arguments(time));
	}

	/**
	 * Stores a downloaded trip and its fixes.
	 */
	public void storeTripDetails(ClientMeasurement details) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Stored as a server trip, so it replaces any held trip with the same server id. Its
			// fix list goes into trip_detail under that id and replaces an older list.
			insertTrips(Collections.<SLMeasurement> singletonList(details), true, false);
			ContentValues v = new ContentValues();
			v.put("server_id", details.getId());
			v.put("locations", json(((Trip) details.getReading()).getLocations()));
			db.insertWithOnConflict("trip_detail", null, v, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private ClientMeasurement readTrip(Cursor c) {
		List<SLPersonalPlace> places = new ArrayList<SLPersonalPlace>();
		String placeIds = getString(c, "places");
		if (placeIds != null) {
			for (String id : placeIds.split(",")) {
				// An empty places column splits into one empty string, which is skipped, so a trip
				// without places gets an empty list.
				if (id.length() > 0) {
					places.addAll(places("_id = ?", new String[] { id }, 0));
				}
			}
		}
		Integer vehicleLevelValue = getInteger(c, "vehicle_level");
		DecisionLevel vehicleLevel = vehicleLevelValue == null ? null : DecisionLevel.fromInt(vehicleLevelValue);
		Integer qualityValue = getInteger(c, "quality");
		DataQuality quality = qualityValue == null ? null : DataQuality.fromInt(qualityValue);
		// A code that ModalityType does not know falls back to UNKNOWN instead of a null modality.
		ModalityType modality = ModalityType.fromInt(c.getInt(c.getColumnIndexOrThrow("modality")));
		if (modality == null) {
			modality = ModalityType.UNKNOWN;
		}
		// Checked with isNull, so a trip without a server id gets null rather than a number.
		Long serverId = c.isNull(c.getColumnIndexOrThrow("server_id")) ? null : getLong(c, "server_id");
		Vehicle vehicle;
		try {
			vehicle = getString(c, "vehicle") == null ? null : new Vehicle(new JSONObject(getString(c, "vehicle")));
		} catch (JSONException e) {
			throw new SQLiteException("Bad vehicle: " + e.getMessage());
		}
		// The trip's fix list starts empty; fixes are held only in trip_detail.
		Trip trip = new Trip(getDouble(c, "speed"), getDouble(c, "distance"), TripType.fromInt(getInteger(c, "type")),
				modality, DecisionLevel.fromInt(getInteger(c, "level")), places, ModalityRole.fromInt(getInteger(c,
				"role")), TravelObjectiveType.fromInt(getInteger(c, "objective")), getInteger(c, "passengers"),
				vehicleLevel, vehicle, new ArrayList<SLMeasurement>());
		return new ClientMeasurement(getLong(c, "_id"), getLong(c, "time"), getLong(c, "timezone"), serverId,
				getLong(c, "end_time") - getLong(c, "time"), quality, trip, getString(c, "client_id"));
	}

	/**
	 * Stores a place by its server id, keeping a held place the user changed and has not yet
	 * uploaded.
	 * 
	 * @return the place's row id
	 */
	private long storePlace(SQLiteDatabase db, Place place) {
		// -1 means no held row has this server id. A place without a server id is always inserted
		// as a new row.
		long localId = -1;
		boolean modified = false;
		if (place.getId() != null) {
			Cursor c = db.query("place", null, "server_id = ?", arguments(place.getId()), null, null, null);
			try {
				if (c.moveToFirst()) {
					localId = getLong(c, "_id");
					modified = getInteger(c, "modified") != 0;
				}
			} finally {
				c.close();
			}
		}
		// A held place the user changed wins over the downloaded one until its flag is cleared.
		// Its row id is still returned, so the trip links to it.
		if (modified) {
			return localId;
		}
		ContentValues v = new ContentValues();
		v.put("server_id", place.getId());
		v.put("name", place.getName());
		v.put("type", place.getType());
		v.put("level", place.getLevel());
		v.put("latitude", place.getLatitude());
		v.put("longitude", place.getLongitude());
		v.put("accuracy", place.getAccuracy());
		v.put("last_changed", place.getLastChanged());
		v.put("stay_duration", place.getStayDuration());
		v.put("objective", place.getDefaultObjective());
		if (localId < 0) {
			return db.insertOrThrow("place", null, v);
		}
		// An unchanged held place is overwritten in place with the server's values. Its row id
		// stays the same, so trips that already point at it stay linked.
		db.update("place", v, "_id = ?", arguments(localId));
		return localId;
	}

	/**
	 * @return all held places; the caller keeps those within its radius
	 */
	public List<SLPersonalPlace> getPersonalPlaces(double latitude, double longitude) {
		return new ArrayList<SLPersonalPlace>(places(null, null, 0));
	}

	/**
	 * @return places the user changed that are not yet uploaded
	 */
	public List<Place> getModifiedPlaces(int max) {
		return places("modified = 1", null, max);
	}

	/**
	 * Changes a place; null values keep the held ones.
	 */
	public void updatePlace(long localId, String name, String type, Integer objective, boolean modified) {
		ContentValues v = new ContentValues();
		if (name != null) {
			v.put("name", name);
		}
		if (type != null) {
			v.put("type", type);
		}
		if (objective != null) {
			v.put("objective", objective);
		}
		// The flag is always written, so false clears it even when nothing else changes;
		// updatePlace(id, null, null, null, false) only clears the flag.
		v.put("modified", modified ? 1 : 0);
		getWritableDatabase().update("place", v, "_id = ?", arguments(localId));
	}

	private List<Place> places(String where, String[] args, int max) {
		List<Place> result = new ArrayList<Place>();
		Cursor c = query("place", where, args, "_id", max);
		try {
			while (c.moveToNext()) {
				// The isNull checks keep a missing server id, change time or stay duration as
				// null.
				Long serverId = c.isNull(c.getColumnIndexOrThrow("server_id")) ? null : getLong(c, "server_id");
				Long lastChanged = c.isNull(c.getColumnIndexOrThrow("last_changed")) ? null : getLong(c,
						"last_changed");
				Long stayDuration = c.isNull(c.getColumnIndexOrThrow("stay_duration")) ? null : getLong(c,
						"stay_duration");
				result.add(new Place(getLong(c, "_id"), serverId, getString(c, "name"), getString(c, "type"),
						getInteger(c, "level"), getDouble(c, "latitude"), getDouble(c, "longitude"), getDouble(c,
						"accuracy"), lastChanged, stayDuration, getInteger(c, "objective")));
			}
		} finally {
			c.close();
		}
		return result;
	}

	// ---- regular trips

	/**
	 * Stores a downloaded regular trip with its places and fixes, keeping a default objective
	 * and role the user changed and has not yet uploaded.
	 */
	public void storeRegularTripDetails(RegularTrip details) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues v = new ContentValues();
			v.put("server_id", details.getId());
			v.put("name", details.getName());
			v.put("from_place", details.getFrom() == null ? null : storePlace(db, details.getFrom()));
			v.put("to_place", details.getTo() == null ? null : storePlace(db, details.getTo()));
			v.put("trips", new JSONArray(details.getTrips()).toString());
			v.put("locations", json(details.getLocations()));
			// The update matches only a row the user changed, so name, places, trips and fixes are
			// refreshed while the user's objective and role stay. If no such row exists, because
			// none is held or the held one is unchanged, the insert replaces any row with that
			// server_id through the UNIQUE constraint and takes the server's objective and role.
			// REPLACE deletes the old row, so its _id changes.
			if (db.update("regular_trip", v, "server_id = ? AND modified = 1", arguments(details.getId())) == 0) {
				v.put("objective", details.getDefaultObjective());
				v.put("role", details.getDefaultRole());
				v.put("modified", 0);
				db.insertWithOnConflict("regular_trip", null, v, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * @return regular trips the user changed that are not yet uploaded
	 */
	public List<RegularTrip> getModifiedRegularTrips(int max) {
		List<RegularTrip> result = new ArrayList<RegularTrip>();
		Cursor c = query("regular_trip", "modified = 1", null, "_id", max);
		try {
			while (c.moveToNext()) {
				List<Long> trips = new ArrayList<Long>();
				// The trips column holds a JSON array of trip ids, so "[12,15]" becomes [12, 15].
				JSONArray array = new JSONArray(getString(c, "trips"));
				for (int i = 0; i < array.length(); i++) {
					trips.add(array.getLong(i));
				}
				result.add(new RegularTrip(getLong(c, "_id"), getLong(c, "server_id"), getInteger(c, "objective"),
						getInteger(c, "role"), getString(c, "name"), place(c, "from_place"), place(c, "to_place"),
						trips, locations(getString(c, "locations"))));
			}
		} catch (JSONException e) {
			// One bad row ends the whole read with SQLiteException; the finally block still closes
			// the cursor.
			throw new SQLiteException("Bad regular trip: " + e.getMessage());
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Changes a regular trip; null values keep the held ones.
	 */
	public void updateRegularTrip(long localId, Integer objective, Integer role, boolean modified) {
		ContentValues v = new ContentValues();
		if (objective != null) {
			v.put("objective", objective);
		}
		if (role != null) {
			v.put("role", role);
		}
		// As with updatePlace, passing false clears a pending change.
		v.put("modified", modified ? 1 : 0);
		getWritableDatabase().update("regular_trip", v, "_id = ?", arguments(localId));
	}

	private Place place(Cursor c, String column) {
		if (c.isNull(c.getColumnIndexOrThrow(column))) {
			return null;
		}
		// The column holds a place row id written by storePlace. A place row that no longer exists
		// gives null.
		List<Place> places = places("_id = ?", arguments(getLong(c, column)), 0);
		return places.isEmpty() ? null : places.get(0);
	}

	// ---- powers and errors

	/**
	 * @param source
	 *            1 battery, 2 AC, 3 USB
	 */
	public long insertPowerState(long time, String deviceId, int level, int source) {
		ContentValues v = measurement(time);
		v.put("device_id", deviceId);
		v.put("level", level);
		v.put("source", source);
		return getWritableDatabase().insertOrThrow("power", null, v);
	}

	/**
	 * @return ReadingMeasurements with a BatteryStatus, newest first
	 */
	public List<ReadingMeasurement> getPowers(boolean uploaded, int max) {
		List<ReadingMeasurement> result = new ArrayList<ReadingMeasurement>();
		Cursor c = query("power", "uploaded = ?", arguments(uploaded ? 1 : 0), "time DESC, _id DESC", max);
		try {
			while (c.moveToNext()) {
				result.add(new ReadingMeasurement(getLong(c, "_id"), getLong(c, "time"), getLong(c, "timezone"),
						new BatteryStatus(getInteger(c, "level"), getInteger(c, "source"))));
			}
		} finally {
			c.close();
		}
		return result;
	}

	public long insertError(long time, String message, String trace, String source) {
		ContentValues v = measurement(time);
		v.put("message", message);
		v.put("trace", trace);
		v.put("source", source);
		return getWritableDatabase().insertOrThrow("tbl_error", null, v);
	}

	/**
	 * @return ReadingMeasurements with an ErrorReport, newest first
	 */
	public List<ReadingMeasurement> getErrors(boolean uploaded, int max) {
		List<ReadingMeasurement> result = new ArrayList<ReadingMeasurement>();
		Cursor c = query("tbl_error", "uploaded = ?", arguments(uploaded ? 1 : 0), "time DESC, _id DESC", max);
		try {
			while (c.moveToNext()) {
				result.add(new ReadingMeasurement(getLong(c, "_id"), getLong(c, "time"), getLong(c, "timezone"),
						new ErrorReport(getString(c, "message"), getString(c, "trace"), getString(c, "source"))));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Deletes the items' rows from the table.
	 */
	public void deleteItems(List<? extends UploadableItem> items, String table) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (UploadableItem item : items) {
				// One delete per item by local id, all in one transaction; an id with no row
				// simply matches nothing.
				db.delete(table, "_id = ?", arguments(item.getLocalId()));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	// ---- log and sensing events

	public long insertLogEvent(long time, String message, String description) {
		ContentValues v = new ContentValues();
		v.put("time", time);
		v.put("message", message);
		v.put("description", description);
		return getWritableDatabase().insertOrThrow("log_event", null, v);
	}

	/**
	 * @return the cached log lines, newest first
	 */
	public List<EventRecord> getLogEvents(int max) {
		List<EventRecord> result = new ArrayList<EventRecord>();
		Cursor c = query("log_event", null, null, "time DESC, _id DESC", max);
		try {
			while (c.moveToNext()) {
				result.add(new EventRecord(getLong(c, "_id"), getLong(c, "time"), getString(c, "message"), getString(c,
						"description")));
			}
		} finally {
			c.close();
		}
		return result;
	}

	public void deleteLogEvents(List<EventRecord> events) {
		deleteItems(events, "log_event");
	}

	public void purgeLogEvents() {
		// Empties the whole log_event table in one statement.
		getWritableDatabase().delete("log_event", null, null);
	}

	public void addSensingEvent(long time, String deviceInfo, boolean isSensing, boolean isManual,
			String measurementType, String stateName, String stateValue) {
		ContentValues v = measurement(time);
		v.put("device_info", deviceInfo);
		v.put("sensing", isSensing ? 1 : 0);
		v.put("manual", isManual ? 1 : 0);
		v.put("type", measurementType);
		v.put("state_name", stateName);
		v.put("state_value", stateValue);
		getWritableDatabase().insertOrThrow("sensing_event", null, v);
	}

	/**
	 * @return the sensing events, newest first
	 */
	public List<SensingEvent> getSensingEvents(int max) {
		List<SensingEvent> result = new ArrayList<SensingEvent>();
		Cursor c = query("sensing_event", null, null, "time DESC, _id DESC", max);
		try {
			while (c.moveToNext()) {
				result.add(new SensingEvent(getLong(c, "_id"), getLong(c, "time"), getLong(c, "timezone"), getInteger(c,
						"sensing") != 0, getInteger(c, "manual") != 0, getString(c, "type"), getString(c, "state_name"),
						getString(c, "state_value")));
			}
		} finally {
			c.close();
		}
		return result;
	}

	public void deleteSensingEvents(List<SensingEvent> events) {
		deleteItems(events, "sensing_event");
	}

	// ---- user properties and feedback

	/**
	 * Stores the properties by key; modified ones are uploaded later.
	 */
	public void storeUserProperties(Map<String, UserProperty> properties, boolean modified) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<String, UserProperty> e : properties.entrySet()) {
				ContentValues v = new ContentValues();
				v.put("key", e.getKey());
				v.put("value", e.getValue().getValue());
				v.put("modified", modified ? 1 : 0);
				// key is the primary key, so REPLACE overwrites a held value together with its
				// flag. Storing with modified false therefore also clears a pending change to the
				// same key.
				db.insertWithOnConflict("user_property", null, v, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * @return the properties by key, or only the modified ones
	 */
	public Map<String, UserProperty> getUserProperties(boolean modifiedOnly) {
		Map<String, UserProperty> result = new HashMap<String, UserProperty>();
		// No order and no limit, since the rows go into a map keyed by property key.
		Cursor c = query("user_property", modifiedOnly ? "modified = 1" : null, null, null, 0);
		try {
			while (c.moveToNext()) {
				result.put(getString(c, "key"), new UserProperty(getString(c, "key"), getString(c, "value"),
						getInteger(c, "modified") != 0));
			}
		} finally {
			c.close();
		}
		return result;
	}

	public void markUserPropertiesUploaded(Map<String, UserProperty> properties) {
		ContentValues v = new ContentValues();
		v.put("modified", 0);
		// Only the keys are used, one update per key outside a transaction, so a value changed
		// again after it was read is also marked as uploaded.
		for (String key : properties.keySet()) {
			getWritableDatabase().update("user_property", v, "key = ?", new String[] { key });
		}
	}

	/**
	 * @return the feedback not yet uploaded, oldest first
	 */
	public List<Feedback> getFeedback() {
		List<Feedback> result = new ArrayList<Feedback>();
		// The feedback table has no flag column, so every held row is returned, oldest first by
		// _id.
		Cursor c = query("feedback", null, null, "_id", 0);
		try {
			while (c.moveToNext()) {
				result.add(new Feedback(getLong(c, "_id"), getString(c, "item"), getLong(c, "item_id"), getString(c,
						"feedback")));
			}
		} finally {
			c.close();
		}
		return result;
	}

	public void deleteFeedback(Feedback feedback) {
		deleteItems(Collections.singletonList(feedback), "feedback");
	}

	// ---- downloaded summaries

	/**
	 * Replaces the held mobility profiles.
	 */
	public void storeMobilityProfiles(List<MobilityProfile> profiles) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so a profile that fails to
			// serialise leaves the old profiles in place.
			db.delete("mobility_profile", null, null);
			for (MobilityProfile profile : profiles) {
				JSONObject modalities = new JSONObject();
				for (Map.Entry<Integer, Integer> e : profile.getModalities().entrySet()) {
					// JSON object keys must be strings, so the modality codes become text keys:
					// {1: 3} is stored as {"1":3}.
					modalities.put(e.getKey().toString(), e.getValue());
				}
				ContentValues v = new ContentValues();
				v.put("start", profile.getStart());
				v.put("duration", profile.getDuration());
				v.put("trip_count", profile.getTripCount());
				v.put("distance", profile.getDistance());
				v.put("modalities", modalities.toString());
				db.insertOrThrow("mobility_profile", null, v);
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			throw new SQLiteException("Bad profile: " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public void storeIncentives(Incentives incentives) {
		storeIncentives("incentives", incentives);
	}

	public void storeAwards(Incentives awards) {
		storeIncentives("awards", awards);
	}

	private void storeIncentives(String kind, Incentives incentives) {
		ContentValues v = new ContentValues();
		// kind is the primary key, so "incentives" and "awards" each keep one row, replaced on
		// every store.
		v.put("kind", kind);
		v.put("points", incentives.getPoints());
		v.put("spent", incentives.getSpent());
		v.put("balance", incentives.getBalance());
		v.put("awards", incentives.getAwards().toString());
		getWritableDatabase().insertWithOnConflict("incentives", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ---- helpers

	private Cursor query(String table, String where, String[] args, String order, int max) {
		// A max of 0 or less means no LIMIT; otherwise it becomes the LIMIT text, so 50 gives
		// "50".
		return getReadableDatabase().query(table, null, where, args, null, null, order,
				max > 0 ? Integer.toString(max) : null);
	}

	/**
	 * One update per id in one transaction. An empty id array commits without changing anything.
	 */
	private void setFlag(String table, String column, int value, long... ids) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put(column, value);
		db.beginTransaction();
		try {
			for (long id : ids) {
				db.update(table, v, "_id = ?", arguments(id));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static long[] ids(List<? extends UploadableItem> items) {
		long[] ids = new long[items.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = items.get(i).getLocalId();
		}
		return ids;
	}

	/** Time and time zone offset (ms) of a new measurement row. */
	private static ContentValues measurement(long time) {
		ContentValues v = new ContentValues();
		v.put("time", time);
		// The offset in ms at that instant, daylight saving included; a zone one hour ahead of UTC
		// gives 7200000 while summer time is in effect.
		v.put("timezone", TimeZone.getDefault().getOffset(time));
		return v;
	}

	private static String json(List<SLMeasurement> locations) {
		JSONArray array = new JSONArray();
		try {
			for (SLMeasurement location : locations) {
				array.put(JsonSerializer.toJson(location));
			}
		} catch (JSONException e) {
			throw new SQLiteException("Cannot store locations: " + e.getMessage());
		}
		return array.toString();
	}

	private static List<SLMeasurement> locations(String json) throws JSONException {
		List<SLMeasurement> result = new ArrayList<SLMeasurement>();
		// A NULL column reads as an empty list.
		JSONArray array = new JSONArray(json == null ? "[]" : json);
		for (int i = 0; i < array.length(); i++) {
			result.add(new MovementSample(array.getJSONObject(i)));
		}
		return result;
	}

	private static String[] arguments(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// Values become SQL bind strings through String.valueOf, so 5L becomes "5".
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	private static long getLong(Cursor c, String column) {
		return c.getLong(c.getColumnIndexOrThrow(column));
	}

	private static Integer getInteger(Cursor c, String column) {
		int i = c.getColumnIndexOrThrow(column);
		// A NULL column gives null instead of 0, which the callers use to tell missing values
		// apart.
		return c.isNull(i) ? null : c.getInt(i);
	}

	private static Double getDouble(Cursor c, String column) {
		int i = c.getColumnIndexOrThrow(column);
		return c.isNull(i) ? null : c.getDouble(i);
	}

	private static String getString(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}
}
