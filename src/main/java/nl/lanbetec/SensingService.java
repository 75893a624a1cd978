/*
 * An Android service that wires up and runs measurement collection. onCreate builds the store,
 * sensors, log files and CommsManager, configures and starts the location and power collectors,
 * and schedules a repeating cycle on the main looper. Each cycle restarts sensing, queues the
 * server sync on a single background thread, and reschedules itself. onDestroy undoes this in
 * reverse, draining the background thread before the CommsManager is destroyed.
 */
package nl.lanbetec;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nl.lanbetec.movesmarter.measurement.comms.CommsManager;

/**
 * Runs the sensing: starts the location and power collectors and, every update interval, restarts
 * sensing on the main thread and syncs with the backend (preference SERVER_URL) off it.
 */
public class SensingService extends Service {
	private LocationCollector collector;
	private PowerCollector powerCollector;
	private CommsManager commsManager;
	private Handler handler;
	private ExecutorService executor;
	private PrintStream locationLog;
	private PrintStream tripLog;

	/**
	 * The interval is read again every time the cycle reposts itself, so a changed update interval
	 * takes effect from the next cycle.
	 */
	private final Runnable cycle = new Runnable() {
		@Override
		public void run() {
			collector.onStart();
			// The three sync steps run in this order on the one executor thread, so a slow upload
			// delays the next cycle's sync instead of overlapping it.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					commsManager.updateDeviceState();
					commsManager.uploadMeasurements();
					commsManager.checkAutoDownloads();
				}
			});
			handler.postDelayed(this, collector.getUpdateInterval());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		MeasurementStore store = new MeasurementStore(this);
		SensorHub sensorHub = new SensorHub(this);
		Settings settings = new Settings(Looper.getMainLooper());
		// Log is initialised before anything that may log, including openLog's error path.
		Log.init(this, store);
		commsManager = CommsManager.initialize(this, store, new OAuthClient(prefs), prefs);
		locationLog = openLog("locations.csv");
		tripLog = openLog("trips.csv");
		collector = new LocationCollector();
		// The collector gets the wall clock as its time source and a Logger that forwards to Log.
		collector.configure(this, locationLog, tripLog, sensorHub, store, prefs, new Timestamped() {
			@Override
			public long getTimestamp() {
				return System.currentTimeMillis();
			}
		}, settings, new Logger() {
			@Override
			public void debug(String tag, String message) {
				Log.debug(tag, message);
			}

			@Override
			public void info(String tag, String message) {
				Log.info(tag, message);
			}

			@Override
			public void warning(String tag, String message) {
				Log.info(tag, message);
			}

			@Override
			public void error(String tag, String message, Throwable exception) {
				Log.error(tag, message, exception);
			}

			@Override
			public void errorWithCode(String tag, String message, Throwable exception, int code) {
				Log.log(tag, message, exception, code);
			}
		}, commsManager);
		// The CommsManager is both a configured dependency and a listener of the collector.
		collector.addListener(commsManager);
		collector.start();
		powerCollector = new PowerCollector(sensorHub, store);
		powerCollector.start();
		// The executor and handler exist before the first cycle can run, because the cycle is
		// posted only at the end of onCreate.
		executor = Executors.newSingleThreadExecutor();
		handler = new Handler(Looper.getMainLooper());
		// The first cycle runs one interval after creation, not at once.
		handler.postDelayed(cycle, collector.getUpdateInterval());
	}

	/**
	 * An append-mode log file in the files folder, or null (logging off) when it can't be opened.
	 */
	private PrintStream openLog(String name) {
		try {
			// Append mode keeps earlier entries across restarts, and autoflush writes each println
			// to the file immediately.
			return new PrintStream(new FileOutputStream(new File(getFilesDir(), name), true), true);
		} catch (FileNotFoundException e) {
			Log.error("SensingService", "Cannot open " + name, e);
			return null;
		}
	}

	public LocationCollector getLocationCollector() {
		return collector;
	}

	/**
	 * Blocks until the background work queued so far has run.
	 */
	public void awaitBackgroundWork() throws InterruptedException, ExecutionException {
		// An empty task on a single-thread executor runs only after every task queued before it,
		// so get() returns once that earlier work is done and rethrows nothing from it.
		executor.submit(new Runnable() {
			@Override
			public void run() {
			}
		}).get();
	}

	@Override
	public void onDestroy() {
		// Pending cycles are removed first so that no new sync is queued while shutting down.
		handler.removeCallbacks(cycle);
		collector.stop();
		powerCollector.stop();
		executor.shutdown();
		try {
			// Waits up to 60 seconds for a running sync to finish; after that the shutdown
			// continues anyway. An interrupt is restored instead of swallowed.
			executor.awaitTermination(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (locationLog != null) {
			locationLog.close();
		}
		if (tripLog != null) {
			tripLog.close();
		}
		// Destroyed last, after the executor has drained, so that no queued sync step uses it
		// afterwards.
		commsManager.destroyInstance();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
}
