/*
 * Launcher, standing in for the host app and the device: starts the backend stand-in, writes the
 * server address and OAuth settings, registers a user, starts SensingService and replays an events
 * file as the device would, then prints what the backend holds and what stays in the store.
 * Run: mvn -q test -Dtest=SensingRun [-Devents=FILE] [-Dlogin=false] [-Dfused=true]
 *      [-Dsettings=key=value,...] [-Dverbose=true]
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;

import nl.lanbetec.MeasurementStore;
import nl.lanbetec.OAuthClient;
import nl.lanbetec.SensingService;
import nl.lanbetec.movesmarter.measurement.comms.CommsManager;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;
import nl.lanbetec.movesmarter.measurement.sensor.impl.ActivitySensor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SensingRun {
	/**
	 * Device time at SECONDS 0: a day before the machine's time, on the whole hour. CommsManager
	 * takes the trip download window from the machine's clock, so a replay of up to a day stays
	 * inside it.
	 */
	private static final long START = (System.currentTimeMillis() - 86400000L) / 3600000L * 3600000L;
	private static final long STEP = 10000;
	private static final String USER = "walker";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private SensingService service;

	@Test
	public void run() throws Exception {
		Backend backend = new Backend("sensing-run", "sensing-run-secret");
		backend.start();
		try {
			replay(backend);
		} finally {
			backend.stop();
		}
	}

	private void replay(Backend backend) throws Exception {
		prefs.edit().putString("SERVER_URL", backend.getUrl()).putString(OAuthClient.CONSUMER_KEY, "sensing-run")
				.putString(OAuthClient.CONSUMER_SECRET, "sensing-run-secret").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		if (Boolean.getBoolean("fused"))
			shadowOf(lm).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
		SystemClock.setCurrentTimeMillis(START);

		if (!"false".equals(System.getProperty("login"))) {
			// The app signs the user up before sensing starts. -Dsettings become the user's properties
			// on the backend, and the SDK's own sync of them writes the sensing preferences.
			JSONArray settings = new JSONArray();
			for (String kv : System.getProperty("settings", "client.android.activitysensor=true").split(",")) {
				if (kv.contains("=")) {
					String key = kv.substring(0, kv.indexOf('=')), value = kv.substring(kv.indexOf('=') + 1);
					settings.put(new JSONObject().put("k", key).put("v", value));
				}
			}
			MeasurementStore store = new MeasurementStore(app);
			CommsManager signUp = CommsManager.initialize(app, store, new OAuthClient(prefs), prefs);
			try {
				JSONArray accounts = signUp.postUserInDomain("lanbetec", "walkers",
						new JSONObject().put("userName", USER).put("password", "secret"));
				if (accounts == null)
					throw new IllegalStateException("Registration at " + backend.getUrl() + " failed");
				JSONObject account = accounts.getJSONObject(0);
				prefs.edit().putString(OAuthClient.TOKEN, account.getString("token"))
						.putString(OAuthClient.TOKEN_SECRET, account.getString("tokenSecret")).commit();
				signUp.getOAuthHelper().post(backend.getUrl() + "/api/identity/user/properties", settings.toString(), false);
				signUp.downloadUserProperties(System.currentTimeMillis());
			} finally {
				signUp.destroyInstance();
				store.close();
			}
		}
		if (Boolean.getBoolean("verbose")) {
			ShadowLog.stream = System.out;
			nl.lanbetec.Log.setLoggingEnabled(true);
		}

		ServiceController<SensingService> controller = Robolectric.buildService(SensingService.class).create();
		service = controller.get();
		CommsManager comms = CommsManager.getInstance();

		File file = new File(System.getProperty("events", "stubs/events/walk.txt"));
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
				if (f.length < 2)
					continue;
				advanceTo(START + Long.parseLong(f[0]) * 1000);
				if (f[1].equals("end"))
					break;
				event(lm, f);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		controller.destroy();
		comms.uploadMeasurements();
		String held = backend.describe(USER);
		System.out.println("Backend holds " + held.split("\n")[0]);
		Backend.User user = backend.user(USER);
		if (user != null) {
			for (JSONObject t : user.trips) {
				JSONObject r = t.getJSONObject("reading");
				long from = t.getLong("time"), to = from + t.optLong("validity");
				int fixes = 0, onCorridor = 0;
				Set<String> corridors = new TreeSet<String>();
				for (JSONObject l : user.locations) {
					if (l.getLong("time") >= from && l.getLong("time") <= to) {
						fixes++;
						if (l.has("corridor")) {
							onCorridor++;
							corridors.add(l.getString("corridor"));
						}
					}
				}
				System.out.printf("  trip %d %s %s .. %s, %.0f m, modality %s, %d locations%s%n", t.getLong("id"),
						TripType.fromInt(r.getInt("tripType")), Instant.ofEpochSecond(from), Instant.ofEpochSecond(to),
						r.optDouble("totalDistance", 0), ModalityType.fromInt(r.optInt("tripModality")), fixes,
						onCorridor > 0 ? " (" + onCorridor + " on corridor " + String.join(", ", corridors) + ")" : "");
			}
			for (JSONObject p : user.powers)
				System.out.println("  battery " + Instant.ofEpochSecond(p.getLong("time")) + " "
						+ p.getJSONObject("reading").getInt("batteryPercentage") + "% source "
						+ p.getJSONObject("reading").getInt("source"));
		}
		System.out.println("Store holds:");
		SQLiteDatabase db = MeasurementStore.getInstance().getReadableDatabase();
		try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' "
				+ "AND name NOT LIKE 'sqlite%' ORDER BY name", null)) {
			while (tables.moveToNext()) {
				try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + tables.getString(0), null)) {
					c.moveToFirst();
					System.out.println("  " + tables.getString(0) + ": " + c.getLong(0));
				}
			}
		}
		try (Cursor c = db.rawQuery("SELECT server_id, type, time, end_time, uploaded FROM trip ORDER BY time", null)) {
			while (c.moveToNext())
				System.out.printf("  trip %s %s %s .. %s, %s%n", c.isNull(0) ? "(no server id)" : c.getLong(0),
						TripType.fromInt(c.getInt(1)), Instant.ofEpochMilli(c.getLong(2)), Instant.ofEpochMilli(c.getLong(3)),
						c.getInt(4) == 1 ? "from the backend" : "waiting for upload");
		}
	}

	/**
	 * Lets time pass in steps: the main looper runs what falls due and the background work (the
	 * service's and the collector's corridor requests) is awaited before and after each step.
	 */
	private void advanceTo(long time) throws Exception {
		long now;
		awaitBackgroundWork();
		while ((now = SystemClock.uptimeMillis()) < time) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP, time - now)));
			awaitBackgroundWork();
		}
	}

	private void awaitBackgroundWork() throws Exception {
		service.awaitBackgroundWork();
		FutureTask<Void> queued = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		queued.get();
	}

	private void event(LocationManager lm, String[] f) {
		switch (f[1]) {
		case "fix":
			Location l = new Location(f.length > 5 ? f[5] : LocationManager.NETWORK_PROVIDER);
			l.setLatitude(Double.parseDouble(f[2]));
			l.setLongitude(Double.parseDouble(f[3]));
			l.setAccuracy(Float.parseFloat(f[4]));
			// A device stamps a fix with wall-clock UTC time; this launcher stamps it with the
			// shadow uptime it advances from START, less the optional age in seconds from the
			// seventh field, so an age of 5 gives a fix 5000 ms older than the replay's now.
			l.setTime(SystemClock.uptimeMillis() - (f.length > 6 ? Long.parseLong(f[6]) * 1000 : 0));
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
			break;
		case "battery":
			// The system's own battery broadcast carries more extras (status, health, voltage and
			// others); this one carries only the level, a scale fixed at 100 and the plugged value
			// from the event line, so the level reads directly as a percentage.
			app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(f[2])).putExtra(BatteryManager.EXTRA_SCALE, 100)
					.putExtra(BatteryManager.EXTRA_PLUGGED, Integer.parseInt(f[3])));
			break;
		case "activity":
			app.sendBroadcast(new Intent(ActivitySensor.ACTION).putExtra("modality", modality(f[2]))
					.putExtra("confidence", Integer.parseInt(f[3])).putExtra("time", SystemClock.uptimeMillis()));
			break;
		case "pause":
			// The host app starts a manual trip: its user's modality goes to the collector's preference.
			if (f[2].equals("on") && f.length > 3)
				prefs.edit().putString("manual_trip_modality", String.valueOf(modality(f[3]))).commit();
			service.getLocationCollector().setPaused(f[2].equals("on"));
			break;
		default:
			throw new IllegalArgumentException("Unknown event: " + String.join(" ", f));
		}
	}

	/** A ModalityType name or value. */
	private static int modality(String s) {
		return s.matches("\\d+") ? Integer.parseInt(s) : ModalityType.valueOf(s).getValue();
	}
}
