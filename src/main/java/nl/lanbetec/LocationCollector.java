/*
 * Tracks the user's current trip as either static or enroute by taking in location, network,
 * wakeup and activity sensor readings, filtering each fix and recording it through the inherited
 * storeLocation, storeTrip and storeStaticTrip methods. configure must run first: it fetches the
 * system services and reads preferences. start or startTrip then registers this object with the
 * sensors and picks a sensing mode. onMeasurement feeds every fix to processLocation, which
 * decides whether the fix is stored, recorded as corrupt or overlap, or dropped, and switches
 * sensing between static and enroute through switchToStatic and switchToEnroute. The decisions
 * rest on shared fields such as lastLocation, lastStoredTime and lastMovementTime, which the
 * synchronized methods update. Corridors are fetched by a background AsyncTask once a trip is long
 * or fast enough and are matched to later fixes to lower the sensing effort.
 */
package nl.lanbetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import nl.lanbetec.movesmarter.measurement.comms.CommsManager;
import nl.lanbetec.movesmarter.measurement.comms.HTTPResponseCodeException;
import nl.lanbetec.movesmarter.measurement.comms.NoOAuthException;
import nl.lanbetec.movesmarter.measurement.domain.Corridor;
import nl.lanbetec.movesmarter.measurement.domain.LocationFix;
import nl.lanbetec.movesmarter.measurement.domain.SLMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.SLPersonalPlace;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DataQuality;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DecisionLevel;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;
import nl.lanbetec.movesmarter.measurement.sensor.impl.ActivitySensor;

/**
 * Keeps track of the current trip. Stores data from sensors.
 */
public class LocationCollector extends AbstractLocationCollector implements SensorListener {
	/**
	 * Shared by all instances and volatile because a posted Runnable clears it; null whenever no
	 * local wake lock is held, which is also the condition onStart checks before acquiring a new
	 * one.
	 */
	private static volatile PowerManager.WakeLock localWakeLock = null;
	/**
	 * Reference fix for distance, speed and overlap tests. Null means the current trip has no fix
	 * yet, so the next fix processed starts a trip.
	 */
	private GpsLocation lastLocation = null;
	/**
	 * An enroute fix that was not stored but was less than twice as inaccurate as lastLocation; it
	 * is injected later if the next stored fix comes at least 20 s after lastLocation.
	 */
	private GpsLocation skippedLocation = null;
	/**
	 * Latest fix with accuracy below accurateThreshold; it is compared with new, much worse fixes
	 * to recognise short inaccurate gaps.
	 */
	private GpsLocation lastAccurateLocation = null;
	/**
	 * Last fix recorded with OVERLAP quality; following overlap checks measure from it instead of
	 * lastLocation until lastLocation moves on and clears it.
	 */
	private GpsLocation overlapLocation = null;
	/**
	 * Fix that switched a static trip to enroute; if that trip then ends without real travel, it
	 * is remembered in recentWakeupLocations so identical fixes can later be ignored.
	 */
	private GpsLocation candidateLocation;
	/**
	 * Time of the last stored movement; with lastMovementTime it decides when an enroute trip has
	 * been still long enough to end.
	 */
	private long lastStoredTime = 0;
	private long lastMovementTime = 0;
	private LocationManager locationManager;
	private WifiManager wifiManager;
	/**
	 * Set after an inaccurate fix moved the trip state; while set, later inaccurate or overlapping
	 * fixes no longer push lastMovementTime forward.
	 */
	private boolean tooInaccurate = false;
	private boolean staticMode = true;
	/**
	 * Records which branch configureSensors took, so stopSensing stops the matching set of
	 * sensors.
	 */
	private boolean locationSensorActive = false;
	/**
	 * True while the wakeup sensor has been started for enroute detection; cleared whenever that
	 * sensor is stopped.
	 */
	private boolean gpsDetectionActive = false;
	// Config vars
	private long staticLocationDetectionTime = 10 * 60 * 1000;
	/**
	 * Stillness time after which an enroute trip ends; normally equal to
	 * staticLocationDetectionTime, but findPersonalPlaces can lower it near known places.
	 */
	private long staticTripMinTime = 10 * 60 * 1000;
	/**
	 * Passed unchanged to the wakeup sensor's start call; the default is read from preferences in
	 * loadPreferences.
	 */
	private long gpsDetectionTime = -1;
	private long staticNetworkSensingInterval = 120000;
	private long enrouteNetworkSensingInterval = 15000;
	private boolean requestLocalWakelock = false;
	private boolean useAccelerometer = false;
	private boolean useLocationSensor = false;
	private boolean useActivitySensor = false;
	private boolean useActivitySensorWhenStatic = false;
	/**
	 * In milliseconds; onStart only requests a new lock once four times this duration has passed
	 * since the previous request.
	 */
	private long localWakelockDuration = 15000;
	private long lastWakelockRequest = 0;
	/**
	 * When positive, caps both accuracies used for maxOverlap; zero or negative disables the cap.
	 */
	private long maxLocationAccuracy = -1;
	private boolean acceptInaccurateLocations = false;
	/**
	 * Six semicolon-separated fields, parsed by parseFilterParams into the ratio, factor,
	 * thresholds and windows below.
	 */
	private String filterParams = "2;2;200;50;0;2";
	/**
	 * Seconds during which GPS stays in intermittent mode after an accurate enroute fix; 0
	 * disables intermitting.
	 */
	private int gpsInterval = 0;
	private String personalPlaceStaticParams = "0;0";
	/**
	 * Counts onStart calls made while static or stalled; every sixth one restarts or resets
	 * sensing.
	 */
	private int staticCheckCount = 0;
	/**
	 * Holds the last stored fixes with their store ids; trimmed to three so the middle one can be
	 * tested as an outlier.
	 */
	private List<StoredLocation> recentLocations = new ArrayList<>(20);
	/**
	 * Null until a CorridorLoader finishes; matchCorridors removes entries as they stop matching,
	 * and a static switch sets it back to null.
	 */
	private List<Corridor> corridors;
	/**
	 * Raw fixes of the current trip used by updateTripDistance; trimmed once it exceeds 100
	 * entries, with the trimmed part kept in accumulatedTripDistance.
	 */
	private List<GpsLocation> tripLocations = new ArrayList<>();
	/**
	 * While true the location sensor runs in mode 1 and the wakeup sensor is not started; a
	 * delayed task clears it after gpsInterval seconds.
	 */
	private boolean gpsIntermitting = false;
	/**
	 * The max accuracy ratio when filtering location points
	 */
	private double maxAccuracyRatio = 2;
	/**
	 * Outlier factor: the direct distance times this factor is compared with the path via the middle point
	 */
	private double outlierDistanceFactor = 2;
	/**
	 * Raw corridor preference string; parseCorridorParams needs at least five fields, otherwise
	 * corridor requests are disabled.
	 */
	private String corridorParams = "";
	private double corridorMinSpeed; // km/h
	private int corridorSpeedWindowMinutes;
	private int corridorRequestIntervalMinutes;
	private int corridorGpsTimeoutMinutes;
	/**
	 * Metres; compared with the current trip distance before the first corridor request is made.
	 */
	private double corridorMinTripDistance;
	/**
	 * Compared with the elapsed trip time in milliseconds before the first corridor request is
	 * made.
	 */
	private int corridorMinTripDuration;
	private ScatterParams scatterParams = new ScatterParams();
	/**
	 * Distance of trip points already dropped from tripLocations; updateTripDistance adds it to
	 * the distance of the points still held.
	 */
	private double accumulatedTripDistance;
	private boolean tripRunning = false;
	/**
	 * Set when the activity sensor switches to FOOT; the next enroute fix that would not be stored
	 * and is better than 200 m is then stored as a modality change.
	 */
	private boolean pendingModalityChange;
	/**
	 * Consecutive fixes discarded for being older than the last stored one.
	 */
	private int olderLocationCount = 0;
	/**
	 * Updated on every measurement; onStart treats more than 600000 ms without one as a stalled
	 * sensor.
	 */
	private long lastUpdateTime = System.currentTimeMillis();
	private double inaccurateThreshold = 200;
	private double accurateThreshold = 50;
	/**
	 * Seconds after an accurate fix during which a fix worse than inaccurateThreshold is ignored,
	 * used when Wi-Fi is enabled; with 0 nothing is ignored.
	 */
	private long intermittentWindowWifi = 0;
	private long intermittentWindowNoWifi = 2;
	private boolean detectFalseWakeups = false;
	/**
	 * Most recent false-wakeup fixes, capped at ten by dropping the oldest.
	 */
	private List<GpsLocation> recentWakeupLocations = new ArrayList<>();
	/**
	 * Compared with "yes", "manual" and "automatic" in processLocation to drop network-provider
	 * fixes during enroute trips.
	 */
	private String gpsOnlyMode = "no";
	private SensorListener activityListener = null;
	/**
	 * True while movement is being seen in a manual trip; cleared once listeners are told that the
	 * trip may have ended, so they are told only once.
	 */
	private boolean manualTripActive = false;
	private double personalPlaceRadius = 0;
	private long personalPlaceStaticTime = 0;
	private long personalPlaceShortStayTime = 0;
	/**
	 * Stillness time used near a personal place while on a corridor.
	 */
	private long personalPlaceMaxStaticTime = 0;
	/**
	 * Value of the last activity reading with confidence of at least 75, or null after a weaker
	 * reading; stored with every fix.
	 */
	private Integer currentModality = null;
	private long modalityTime = 0;
	/**
	 * Zero until the first corridor request of a trip; the speed-based request only fires after a
	 * first request has been made.
	 */
	private long lastCorridorRequestTime = 0;
	/**
	 * Distance samples for the corridor speed check, trimmed to the last five minutes plus one
	 * older sample.
	 */
	private List<DistanceSample> recentSpeedSamples = new ArrayList<>();
	private boolean shortStaticAtPersonalPlace = false;
	private boolean onCorridor = false;
	/**
	 * True while on a matched corridor away from personal places; configureSensors then uses the
	 * lower-effort settings.
	 */
	private boolean corridorGpsActive = false;

	/**
	 * Must run before start: it sets up the system services and reads every preference that start
	 * and processLocation rely on.
	 */
	@Override
	public void configure(Context context, PrintStream locationFile, PrintStream tripFile, SensorHub sensorManager,
	                      MeasurementStore store, SharedPreferences sharedPreferences, Timestamped clock,
	                      Settings settings, Logger logger, CommsManager commsManager) {

		super.configure(context, locationFile, tripFile, sensorManager, store, sharedPreferences, clock, settings,
		                logger, commsManager);

		// With a null context both managers stay null, and isWifiAvailable and isLocationAvailable
		// then report true.
		if (context != null) {
			Context applicationContext = context.getApplicationContext();
			wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		loadPreferences();

		// Writes the CSV column header once; a null stream only disables that log.
		if (locationFile != null) {
			locationFile.println("#Tdevice,Tsensor,latitude,longitude,accuracy,distance,timespan,speed,tripDistance"
					+ ",tripDuration");
		} else {
			logger.warning("LocationCollector", "Location logging disabled");
		}
		if (tripFile != null) {
			tripFile.println("#Tdevice,Tstart,Tend,distance,speed,type");
		} else {
			logger.warning("LocationCollector", "Trip logging disabled");
		}
	}

	/**
	 * Starts with no first fix, so no trip record is created until processLocation receives one
	 * and finds lastLocation null.
	 */
	@Override
	public void start() {
		startTrip(null, 0, TripType.STATIC);
	}

	/**
	 * Resets the per-trip state, registers this collector and the activity listener with the
	 * sensors, then chooses a sensing mode. Being paused overrides tripType and forces enroute
	 * sensing. A tripType other than STATIC or ENROUTE while not paused leaves the sensors
	 * unconfigured.
	 */
	public synchronized void startTrip(GpsLocation firstLocation, long atTime, TripType tripType) {
		lastLocation = firstLocation;
		tripRunning = true;
		manualTripActive = false;
		// A trip record is only created when a first fix is given; with null the first processed
		// fix creates it.
		if (firstLocation != null) {
			startTrip(atTime, tripType);
		}
		lastStoredTime = atTime;
		lastMovementTime = atTime;
		tooInaccurate = false;

		// All of these sensors deliver to onMeasurement, which only acts on Location and
		// GpsLocation values.
		if (sensorManager.hasLocationSensor()) {
			sensorManager.getLocationSensor().register(this, false);
		}
		sensorManager.getNetworkSensor().register(this, false);
		sensorManager.getWakeupSensor().register(this, false);

		if (sensorManager.hasActivitySensor()) {
			// Activity readings use a separate listener so they go to onModalityChanged instead of
			// onMeasurement.
			activityListener = new SensorListener() {
				@Override
				public void onMeasurement(long t, Object value) {
					// Values from the activity sensor are cast to ActivitySensor.Reading; any other
					// value type throws ClassCastException.
					ActivitySensor.Reading reading = (ActivitySensor.Reading) value;
					onModalityChanged(reading.getModality(), reading.getConfidence(), reading.getTime());
				}
			};
			sensorManager.getActivitySensor().register(activityListener, false);
		}
		if (paused) {
			manualTripActive = true;
			logger.info("LocationCollector", "Starting in enroute sensing mode...");
			staticMode = false;
			configureSensors(true);
		} else if (tripType == TripType.STATIC) {
			logger.info("LocationCollector", "Starting in static sensing mode...");
			staticMode = true;
			gpsIntermitting = false;
			configureSensors(false);
		} else if (tripType == TripType.ENROUTE) {
			logger.info("LocationCollector", "Starting in enroute sensing mode...");
			staticMode = false;
			gpsIntermitting = false;
			configureSensors(true);
		}

		// Applies the accelerometer preference, which is independent of the sensing mode.
		updateActivitySensing();
	}

	/**
	 * Only the accelerometer is handled here: it is started or stopped according to the preference
	 * and left alone when the device has none.
	 */
	private void updateActivitySensing() {
		logger.debug("LocationCollector", "startActivitySensing");
		if (sensorManager.hasAccelerometer()) {
			logger.debug("LocationCollector", "Have accelerometer");
			if (useAccelerometer) {
				logger.debug("LocationCollector", "Use accelerometer -> start");
				sensorManager.getAccelerometerSensor().start();
			} else {
				logger.debug("LocationCollector", "Don't use accelerometer -> stop");
				sensorManager.getAccelerometerSensor().stop();
			}
		}
	}

	/**
	 * A trip is ignored when it has fewer than two locations, including an empty list, or when it
	 * has at most half the scatter window size and no location lies 200 m or more from the first.
	 * Example: window 20 and 8 locations all within 150 m of the first gives true; 12 locations
	 * are never checked for distance.
	 */
	private boolean shouldIgnoreTrip(List<GpsLocation> locations) {
		if (locations.size() < 2) {
			logger.info("LocationCollector", "Ignore trip because it contains only a single location");
			return true;
		} else {
			if (locations.size() <= scatterParams.getWindowSize() / 2) {
				GpsLocation firstLocation = locations.get(0);
				double maxDistance = 0;
				for (GpsLocation location : locations) {
					maxDistance = Math.max(maxDistance, firstLocation.distanceTo(location));
				}
				if (maxDistance < 200) {
					logger.info("LocationCollector", "Ignore trip because it has less than 200m of movement");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * When the location sensor is in use it and the network sensor are stopped; the wakeup sensor
	 * was already stopped by configureSensors. Otherwise the wakeup sensor stops only when leaving
	 * enroute with reset, as switchToStatic and stop do, so switchToEnroute keeps wakeup detection
	 * running.
	 */
	private synchronized void stopSensing(boolean reset) {
		if (locationSensorActive) {
			sensorManager.getLocationSensor().stop();
			sensorManager.getNetworkSensor().stop();
		} else {
			if (!staticMode && reset) {
				sensorManager.getWakeupSensor().stop();
				gpsDetectionActive = false;
			}
			sensorManager.getNetworkSensor().stop();
		}
	}

	/**
	 * Chooses between two sensor sets: the dedicated location sensor when present and enabled, or
	 * network sensing with wakeup detection. isNew only matters for enroute without the location
	 * sensor: a new enroute phase starts the wakeup sensor unless GPS intermitting or corridor low
	 * sensing is on, and a reconfiguration stops it when either of those has been switched on.
	 */
	private synchronized void configureSensors(boolean isNew) {
		if (sensorManager.hasLocationSensor() && useLocationSensor) {
			locationSensorActive = true;
			if (gpsDetectionActive) {
				sensorManager.getWakeupSensor().stop();
				gpsDetectionActive = false;
			}
			if (staticMode) {
				sensorManager.getLocationSensor().setMode(1);
				sensorManager.getLocationSensor().start(staticNetworkSensingInterval);
				sensorManager.getNetworkSensor().start(staticNetworkSensingInterval, false);
				if (sensorManager.hasActivitySensor() && useActivitySensor && !useActivitySensorWhenStatic) {
					sensorManager.getActivitySensor().stop();
				}
			} else {
				// Mode 1 is chosen while intermitting or on a corridor, mode 2 otherwise; the same
				// mode 1 is used for static sensing.
				sensorManager.getLocationSensor().setMode((gpsIntermitting || corridorGpsActive) ? 1 : 2);
				sensorManager.getLocationSensor().start(enrouteNetworkSensingInterval);
				// Enroute network sensing keeps the static interval here but passes true as its
				// second argument.
				sensorManager.getNetworkSensor().start(staticNetworkSensingInterval, true);
				if (sensorManager.hasActivitySensor() && useActivitySensor) {
					sensorManager.getActivitySensor().start();
				}
			}
		} else {
			locationSensorActive = false;
			if (staticMode) {
				sensorManager.getNetworkSensor().start(staticNetworkSensingInterval, false);
				if (sensorManager.hasActivitySensor() && useActivitySensor && !useActivitySensorWhenStatic) {
					sensorManager.getActivitySensor().stop();
				}
			} else {
				sensorManager.getNetworkSensor().start(enrouteNetworkSensingInterval, true);
				if (isNew) {
					if (!gpsIntermitting && !corridorGpsActive) {
						sensorManager.getWakeupSensor().start(gpsDetectionTime);
						gpsDetectionActive = true;
					}
				} else {
					if ((gpsIntermitting || corridorGpsActive) && gpsDetectionActive) {
						sensorManager.getWakeupSensor().stop();
						gpsDetectionActive = false;
					}
				}
				if (sensorManager.hasActivitySensor() && useActivitySensor) {
					sensorManager.getActivitySensor().start();
				}
			}
		}
	}

	/**
	 * Resets the configurable sensor, stops sensing with reset so the wakeup sensor is turned off,
	 * and reloads preferences so changed settings take effect at the mode switch.
	 */
	private synchronized void switchToStatic() {
		logger.info("LocationCollector", "Switching from enroute to static sensing...");

		sensorManager.getConfigurableSensor().reset();

		stopSensing(true);
		loadPreferences();
		staticMode = true;
		gpsIntermitting = false;
		configureSensors(false);
	}

	/**
	 * Stops sensing without reset so a running wakeup sensor keeps going; gpsIntermitting is not
	 * cleared here, unlike in switchToStatic.
	 */
	private synchronized void switchToEnroute() {
		logger.info("LocationCollector", "Switching from static to enroute sensing...");

		sensorManager.getConfigurableSensor().reset();

		stopSensing(false);
		loadPreferences();
		staticMode = false;
		configureSensors(true);
	}

	/**
	 * Reloads preferences, runs the same periodic checks as onStart, then reapplies the
	 * accelerometer preference; it does not stop any sensor itself.
	 */
	@Override
	public synchronized void onStop() {
		loadPreferences();
		onStart();
		updateActivitySensing();
	}

	/**
	 * Periodic maintenance: restarts stalled sensing, forces a timeout check while enroute and
	 * optionally holds a short wake lock while static.
	 */
	@Override
	public synchronized void onStart() {
		// Counts calls while there is no trip, the trip is static, or nothing arrived for over ten
		// minutes. Example: counts 1 to 5 do nothing; the sixth resets the location sensor if it
		// stalled, otherwise restarts sensing, and the count returns to 0.
		if (currentTrip == null || currentTrip.getType() == TripType.STATIC || (clock.getTimestamp() - lastUpdateTime) > 600000) {
			staticCheckCount++;
			if (staticCheckCount > 5) {
				if ((clock.getTimestamp() - lastUpdateTime) > 600000 && useLocationSensor && sensorManager.hasLocationSensor()) {
					logger.info("LocationCollector", "Resetting location sensor ...");
					sensorManager.getLocationSensor().reset();
				} else {
					stopSensing(false);
					configureSensors(false);
				}
				staticCheckCount = 0;
			}
		}
		// Reprocesses lastLocation at the current time with updateCorridorStatus false, so only
		// the trip timeout checks run and an enroute trip can end even when no new fixes arrive.
		if (sensorManager.hasLocationSensor() && useLocationSensor && lastLocation != null
				    && clock.getTimestamp() - lastStoredTime > 30000 && (currentTrip == null || currentTrip.getType() != TripType.STATIC)) {
			processLocation(clock.getTimestamp(), lastLocation, false);
		}
		// Only while static. Example: duration 15000 holds the lock for 15 s, and a new request
		// needs at least 60000 ms since the last one.
		if (requestLocalWakelock && (currentTrip == null || currentTrip.getType() == TripType.STATIC)) {
			if (localWakeLock == null && (clock.getTimestamp() - lastWakelockRequest) >= localWakelockDuration * 4) {
				logger.info("LocationCollector", "Requesting local wakelock");
				lastWakelockRequest = clock.getTimestamp();
				localWakeLock = acquireWakeLock(context, "Local wakelock");
				// The release task checks for null, so a lock already cleared elsewhere is not
				// released twice.
				config.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (localWakeLock != null) {
							logger.info("LocationCollector", "Releasing local wakelock");
							localWakeLock.release();
							localWakeLock = null;
						}
					}
				}, localWakelockDuration);
			}
		}
	}

	/**
	 * Defaults are restored first, so fewer than six fields keeps them. Every field is parsed
	 * before any is assigned, so one bad number also leaves all defaults. The third to sixth
	 * fields must be whole numbers: "2;2;200.5;50;0;2" fails and keeps the defaults.
	 */
	private void parseFilterParams() {
		maxAccuracyRatio = 2;
		outlierDistanceFactor = 2;
		inaccurateThreshold = 200;
		accurateThreshold = 50;
		intermittentWindowWifi = 0;
		intermittentWindowNoWifi = 2;
		String[] parts = filterParams.split(";");
		if (parts.length >= 6) {
			try {
				double maxAccuracyRatio = Double.parseDouble(parts[0]);
				double outlierDistanceFactor = Double.parseDouble(parts[1]);
				int inaccurateThreshold = Integer.parseInt(parts[2]);
				int accurateThreshold = Integer.parseInt(parts[3]);
				int intermittentWindowWifi = Integer.parseInt(parts[4]);
				int intermittentWindowNoWifi = Integer.parseInt(parts[5]);
				this.maxAccuracyRatio = maxAccuracyRatio;
				this.outlierDistanceFactor = outlierDistanceFactor;
				this.inaccurateThreshold = inaccurateThreshold;
				this.accurateThreshold = accurateThreshold;
				this.intermittentWindowWifi = intermittentWindowWifi;
				this.intermittentWindowNoWifi = intermittentWindowNoWifi;
			} catch (NumberFormatException ex) {
				Log.error("LocationCollector", "Could not parse filter parameters", ex);
			}
		}
	}

	/**
	 * Fields are static time, radius, an optional short-stay time (defaults to the static time)
	 * and an optional maximum static time. Times below 1000 count as minutes, others as
	 * milliseconds. Example "15;100": static and short stay become 900000 ms and maximum
	 * max(15,3)=15 minutes, also 900000 ms. On a parse error all four stay 0, which turns the
	 * personal-place logic off.
	 */
	private void parseStaticParams() {
		personalPlaceRadius = 0;
		personalPlaceStaticTime = 0;
		personalPlaceShortStayTime = 0;
		personalPlaceMaxStaticTime = 0;
		String[] parts = personalPlaceStaticParams.split(";");
		if (parts.length >= 2) {
			try {
				int personalPlaceStaticTime = Integer.parseInt(parts[0]);
				double personalPlaceRadius = Double.parseDouble(parts[1]);
				int personalPlaceShortStayTime = personalPlaceStaticTime;
				if (parts.length >= 3) {
					personalPlaceShortStayTime = Integer.parseInt(parts[2]);
				}
				// Without a fourth field the maximum is at least the short-stay time; when that is
				// in milliseconds the floor is 180000 ms.
				int personalPlaceMaxStaticTime = Math.max(personalPlaceShortStayTime, 3);
				if (personalPlaceMaxStaticTime > 1000) {
					personalPlaceMaxStaticTime = Math.max(personalPlaceMaxStaticTime, 180000);
				}
				if (parts.length >= 4) {
					personalPlaceMaxStaticTime = Integer.parseInt(parts[3]);
				}
				this.personalPlaceStaticTime = personalPlaceStaticTime;
				if (this.personalPlaceStaticTime < 1000) {
					this.personalPlaceStaticTime *= 60 * 1000;
				}
				this.personalPlaceShortStayTime = personalPlaceShortStayTime;
				if (this.personalPlaceShortStayTime < 1000) {
					this.personalPlaceShortStayTime *= 60 * 1000;
				}
				this.personalPlaceMaxStaticTime = personalPlaceMaxStaticTime;
				if (this.personalPlaceMaxStaticTime < 1000) {
					this.personalPlaceMaxStaticTime *= 60 * 1000;
				}
				this.personalPlaceRadius = personalPlaceRadius;
			} catch (NumberFormatException ex) {
				Log.error("LocationCollector", "Could not parse personal place static parameters", ex);
			}
		}
	}

	/**
	 * Fewer than five fields sets every threshold to -1, which fails the greater-than-zero checks
	 * in processLocation and turns corridor requests off. On a parse error the previous values are
	 * kept, because nothing is reset before parsing. The timeout field is optional and defaults to
	 * 2 minutes.
	 */
	private void parseCorridorParams() {
		String[] parts = corridorParams.split(";");
		if (parts.length <= 4) {
			corridorMinTripDuration = -1;
			corridorMinTripDistance = -1;
			corridorMinSpeed = -1;
			corridorSpeedWindowMinutes = -1;
			corridorRequestIntervalMinutes = -1;
			corridorGpsTimeoutMinutes = 2;
		} else {
			try {
				int corridorMinTripDuration = Integer.parseInt(parts[0]);
				double corridorMinTripDistance = Double.parseDouble(parts[1]);
				double corridorMinSpeed = Double.parseDouble(parts[2]);
				int corridorSpeedWindowMinutes = Integer.parseInt(parts[3]);
				int corridorRequestIntervalMinutes = Integer.parseInt(parts[4]);
				int corridorGpsTimeoutMinutes = (parts.length > 5) ? Integer.parseInt(parts[5]) : 2;
				this.corridorMinTripDuration = corridorMinTripDuration;
				this.corridorMinTripDistance = corridorMinTripDistance;
				this.corridorMinSpeed = corridorMinSpeed;
				this.corridorSpeedWindowMinutes = corridorSpeedWindowMinutes;
				this.corridorRequestIntervalMinutes = corridorRequestIntervalMinutes;
				this.corridorGpsTimeoutMinutes = corridorGpsTimeoutMinutes;
			} catch (NumberFormatException ex) {
				Log.error("LocationCollector", "Could not parse corridor parameters", ex);
			}
		}
	}

	/**
	 * Reads every sensing preference into locals and changes the fields, re-parsing and resetting
	 * scatterParams, only when at least one value differs. Repeated calls from onStop and the mode
	 * switches therefore cost little and keep the parser state while nothing has changed.
	 */
	private void loadPreferences() {
		// The preference is in minutes; the default 10 gives 600000 ms.
		long staticLocationDetectionTime =
				preferences.getLong("client.static_location_detection_time", 10) * 60 * 1000;
		String personalPlaceStaticParams =
				preferences.getString("client.android.personalPlaceStatic", "0;0");

		long gpsDetectionTime = preferences.getLong("client.gps_detection_time", -1);
		long enrouteNetworkSensingInterval =
				preferences.getLong("client.android.enroute_network_sensing_interval", 15000);
		long staticNetworkSensingInterval =
				preferences.getLong("client.android.static_network_sensing_interval", 120000);
		boolean requestLocalWakelock =
				Boolean.parseBoolean(preferences.getString("client.android.localWakelock", "false"));
		long localWakelockDuration =
				preferences.getLong("client.android.localWakelockDuration", 15000);
		long maxLocationAccuracy =
				preferences.getLong("client.android.maxLocationAccuracy", -1);
		boolean acceptInaccurateLocations = Boolean.parseBoolean(
				preferences.getString("client.android.acceptInaccurateLocations", "false"));

		boolean useAccelerometer = parseBoolean(preferences.getString("client.android.accelerometer", "false"));
		boolean useLocationSensor = parseBoolean(preferences.getString("client.android.locationsensor", "false"));
		boolean useActivitySensor = parseBoolean(preferences.getString("client.android.activitysensor", "false"));
		boolean useActivitySensorWhenStatic =
				parseBoolean(preferences.getString("client.android.activitysensorstatic", "false"));
		String scatterParameters = preferences.getString("client.android.scatterparams", "20;25;3;1000");
		String filterParameters = preferences.getString("client.android.filterparams", "2;2;200;50;0;2");
		int gpsInterval = preferences.getInt("client.android.gpsInterval", 0);
		String corridorParams = preferences.getString("client.android.corridors", "");
		boolean detectFalseWakeups = parseBoolean(preferences.getString("client.android.detectfalsewakeups", "false"));
		String gpsOnlyMode = preferences.getString("client.android.gpsonly", "no");

		if (staticLocationDetectionTime != this.staticLocationDetectionTime
				    || gpsDetectionTime != this.gpsDetectionTime
				    || staticNetworkSensingInterval != this.staticNetworkSensingInterval
				    || enrouteNetworkSensingInterval != this.enrouteNetworkSensingInterval
				    || requestLocalWakelock != this.requestLocalWakelock
				    || localWakelockDuration != this.localWakelockDuration
				    || maxLocationAccuracy != this.maxLocationAccuracy
				    || useAccelerometer != this.useAccelerometer
				    || useLocationSensor != this.useLocationSensor
				    || useActivitySensor != this.useActivitySensor
				    || useActivitySensorWhenStatic != this.useActivitySensorWhenStatic
				    || !scatterParameters.equals(scatterParams.getParams())
				    || !filterParameters.equals(this.filterParams)
				    || acceptInaccurateLocations != this.acceptInaccurateLocations
				    || gpsInterval != this.gpsInterval
				    || !personalPlaceStaticParams.equals(this.personalPlaceStaticParams)
				    || !corridorParams.equals(this.corridorParams)
				    || detectFalseWakeups != this.detectFalseWakeups
				    || !gpsOnlyMode.equals(this.gpsOnlyMode)) {
			// staticTripMinTime follows the detection time only while it still equals the old
			// value, so a value lowered by findPersonalPlaces survives. Example: old 600000, new
			// 900000: a staticTripMinTime of 600000 becomes 900000, while 300000 stays.
			if (staticTripMinTime == this.staticLocationDetectionTime) {
				staticTripMinTime = staticLocationDetectionTime;
			}
			this.staticLocationDetectionTime = staticLocationDetectionTime;
			this.gpsDetectionTime = gpsDetectionTime;
			this.staticNetworkSensingInterval = staticNetworkSensingInterval;
			this.enrouteNetworkSensingInterval = enrouteNetworkSensingInterval;
			this.requestLocalWakelock = requestLocalWakelock;
			this.localWakelockDuration = localWakelockDuration;
			this.maxLocationAccuracy = maxLocationAccuracy;
			this.useAccelerometer = useAccelerometer;
			this.useLocationSensor = useLocationSensor;
			this.useActivitySensor = useActivitySensor;
			this.useActivitySensorWhenStatic = useActivitySensorWhenStatic;
			this.acceptInaccurateLocations = acceptInaccurateLocations;
			this.gpsInterval = gpsInterval;
			this.personalPlaceStaticParams = personalPlaceStaticParams;
			parseStaticParams();
			// The scatter state is reset along with its parameters, so a changed setting discards
			// earlier scatter data.
			scatterParams.setParams(scatterParameters);
			scatterParams.reset();
			this.filterParams = filterParameters;
			parseFilterParams();
			this.corridorParams = corridorParams;
			parseCorridorParams();
			this.detectFalseWakeups = detectFalseWakeups;
			this.gpsOnlyMode = gpsOnlyMode;
			logger.info("LocationCollector",
					"Sensing configuration has changed: staticLocationDetectionTime = " + this.staticLocationDetectionTime
							+ "; GPSDetectionTime = " + this.gpsDetectionTime
							+ "; enrouteNetworkSensingInterval = " + this.enrouteNetworkSensingInterval
							+ "; staticNetworkSensingInterval = " + this.staticNetworkSensingInterval
							+ "; requestLocalWakelock = " + this.requestLocalWakelock
							+ "; requestLocalWakelockDuration = " + this.localWakelockDuration
							+ "; maxLocationAccuracy = " + this.maxLocationAccuracy
							+ "; acceptInaccurateLocations = " + this.acceptInaccurateLocations
							+ "; useAccelerometer = " + this.useAccelerometer
							+ "; useLocationSensor = " + this.useLocationSensor
							+ "; useActivitySensor = " + this.useActivitySensor
							+ "; useActivitySensorWhenStatic = " + this.useActivitySensorWhenStatic
							+ "; scatterParameters = " + this.scatterParams.toString()
							+ "; gpsInterval = " + this.gpsInterval
							+ "; personalPlaceStaticParams = " + this.personalPlaceStaticTime + ";" + this.personalPlaceRadius + ";" + this.personalPlaceShortStayTime + ";" + this.personalPlaceMaxStaticTime
							+ "; corridorParams = " + this.corridorMinTripDuration + ";" + this.corridorMinTripDistance + ";" + this.corridorMinSpeed + ";" + this.corridorSpeedWindowMinutes + ";" + this.corridorRequestIntervalMinutes + ";" + this.corridorGpsTimeoutMinutes
							+ ";; filterParameters = " + this.maxAccuracyRatio + ";" + this.outlierDistanceFactor + ";" + this.inaccurateThreshold + ";" + this.accurateThreshold + ";" + this.intermittentWindowWifi + ";" + this.intermittentWindowNoWifi
							+ "; detectFalseWakeups = " + this.detectFalseWakeups
							+ "; gpsOnly = " + this.gpsOnlyMode
			);
		}
	}

	/**
	 * Detaches all listeners and sensors, then closes the running trip if it has a fix. Closing
	 * relies on currentTrip being set whenever lastLocation is.
	 */
	@Override
	public synchronized void stop() {
		logger.info("LocationCollector", "Stopping...");

		if (sensorManager.hasLocationSensor()) {
			sensorManager.getLocationSensor().unregister(this);
		}
		sensorManager.getNetworkSensor().unregister(this);
		sensorManager.getWakeupSensor().unregister(this);
		if (sensorManager.hasAccelerometer()) {
			sensorManager.getAccelerometerSensor().stop();
		}
		if (sensorManager.hasActivitySensor()) {
			if (activityListener != null) {
				sensorManager.getActivitySensor().unregister(activityListener);
				activityListener = null;
			}
			sensorManager.getActivitySensor().stop();
		}
		// The modality is cleared before the endpoint is stored, so the final fix carries a null
		// modality.
		currentModality = null;
		stopSensing(true);

		long nowTime = clock.getTimestamp();
		// The final trip counts as enroute when paused, or when it is non-static, covers at least
		// 200 m and is not ignored by shouldIgnoreTrip; otherwise it is stored as static.
		if (tripRunning && lastLocation != null) {
			if (paused || (currentTrip.getType() != TripType.STATIC && currentTrip.getDistance() >= 200
					                && !shouldIgnoreTrip(scatterParams.getLocations()))) {
				changeTripType(TripType.ENROUTE);
			} else {
				changeTripType(TripType.STATIC);
			}
			logger.info("LocationCollector", "Storing last known location as trip endpoint...");
			storeLocation(nowTime, null, lastLocation, 0, nowTime - lastStoredTime, 0, currentTrip.getDistance(),
			              nowTime - currentTrip.getStartTime(), null, currentModality, modalityTime);
			logger.info("LocationCollector", "Marking trip started at " + TimeFormatter.formatTime(currentTrip.getStartTime())
					                                 + " as completed; type = " + currentTrip.getType().toString());

			// The completed flag makes sure a trip already stored by processLocation or
			// startEnroute is not stored a second time.
			if (!currentTrip.completed) {
				currentTrip.completed = true;
				if (currentTrip.getType() == TripType.ENROUTE) {
					storeTrip(currentTrip, nowTime, paused);
				} else {
					storeStaticTrip(currentTrip.getStartTime(), nowTime, currentTrip.getDistance(),
					                ModalityType.UNKNOWN, paused);
				}
			}

			// Start a new static trip after stopping
			startTrip(clock.getTimestamp(), TripType.STATIC);
		}
		// lastLocation is kept, so a later start continues from this fix instead of treating the
		// next one as the first.
		tripRunning = false;
	}

	@Override
	public void onMeasurement(long t, Object value) {
		// Recorded for any value type; onStart uses it to detect stalled sensing.
		lastUpdateTime = clock.getTimestamp();
		// Timestamps up to 30 s in the past are moved to now so small sensor delays do not trigger
		// the older-fix discard. Example: now 100000 and t 80000 gives 100000; t 60000 stays.
		if (t < lastUpdateTime && (lastUpdateTime - t) < 30000) {
			t = lastUpdateTime;
		}
		// Values that are neither a Location nor a GpsLocation are ignored.
		if (value instanceof Location) {
			processLocation(t, new GpsLocation(t, (Location) value), true);
		} else if (value instanceof GpsLocation) {
			processLocation(t, (GpsLocation) value, true);
		}
	}

	/**
	 * When the feature is on, staticTripMinTime first goes back to the detection time, then each
	 * nearby place whose level is not NONE and that lies within personalPlaceRadius lowers it.
	 * Places with stays over 10800 (3*60*60) use the static time, others the short-stay time, and
	 * on a corridor the maximum static time is used instead. A later matching place overrides an
	 * earlier one. When the feature is off, staticTripMinTime is left as it is.
	 */
	private void findPersonalPlaces(double latitude, double longitude) {
		shortStaticAtPersonalPlace = false;
		if (personalPlaceRadius > 0 && (personalPlaceStaticTime > 0 || personalPlaceShortStayTime > 0)) {
			List<SLPersonalPlace> personalPlaces = measurementStore.getPersonalPlaces(latitude, longitude);
			staticTripMinTime = staticLocationDetectionTime;
			for (SLPersonalPlace p : personalPlaces) {
				if (p.getLevel().intValue() != DecisionLevel.NONE.getValue()) {
					double distance = GpsLocation.distance(latitude, longitude, p.getLatitude(), p.getLongitude());
					if (distance < personalPlaceRadius) {
						if (p.getStayDuration() != null && p.getStayDuration() > 3 * 60 * 60) {
							// Place with long stays
							if (personalPlaceStaticTime > 0) {
								staticTripMinTime = onCorridor ? personalPlaceMaxStaticTime : personalPlaceStaticTime;
								shortStaticAtPersonalPlace = true;
								logger.info("LocationCollector", "Short static time because am near " + p.getName() + ": "
										                                 + staticTripMinTime);
							}
						} else {
							// Place with short stays
							if (personalPlaceShortStayTime > 0) {
								shortStaticAtPersonalPlace = true;
								staticTripMinTime = onCorridor ? personalPlaceMaxStaticTime : personalPlaceShortStayTime;
								logger.info("LocationCollector", "Short static time (short stay) because am near " + p.getName() + ": "
										                                 + staticTripMinTime);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * If the static trip is still within the detection time since the last movement, it is
	 * reclassified as enroute. Otherwise it is closed at min(atTime, lastMovementTime +
	 * staticLocationDetectionTime) and a new enroute trip starts at atTime. Example: last movement
	 * 0, detection 600000, atTime 900000 ends the static trip at 600000. With no current trip only
	 * the clearing and the sensing switch run.
	 */
	private void startEnroute(long atTime, boolean isModalityChange) {
		if (currentTrip != null) {
			if (atTime - lastMovementTime <= staticLocationDetectionTime && !currentTrip.completed) {
				logger.info("LocationCollector", "Marking static trip started at "
						+ TimeFormatter.formatTime(currentTrip.getStartTime())
						+ " as enroute since a " + (isModalityChange ? "modality change" : "non-overlapping location update")
						+ " has been received and static trip duration < TRIP_MIN_STATIC_TIME seconds");
				changeTripType(TripType.ENROUTE);
			} else {
				long endTime = Math.min(atTime, lastMovementTime + staticLocationDetectionTime);
				logger.info("LocationCollector", "Marking static trip started at "
						+ TimeFormatter.formatTime(currentTrip.getStartTime())
						+ " as completed at " + TimeFormatter.formatTime(endTime)
						+ " since it exceeds the TRIP_MIN_STATIC_TIME threshold");

				if (!currentTrip.completed) {
					currentTrip.completed = true;
					storeLocation(endTime, null, lastLocation, 0, staticLocationDetectionTime, 0, 0, endTime
							- currentTrip.getStartTime(), null, currentModality, modalityTime);
					storeStaticTrip(currentTrip.getStartTime(), endTime, 0, ModalityType.UNKNOWN, paused);
				}
				logger.info("LocationCollector", "Starting a new enroute trip due to "
						+ (isModalityChange ? "modality change" : "non-overlapping location update") + " while static at "
						+ TimeFormatter.formatTime(atTime));
				startTrip(atTime, TripType.ENROUTE);
				// The new trip's movement clock takes the last stored time rather than atTime.
				lastMovementTime = lastStoredTime;
				staticTripMinTime = staticLocationDetectionTime;
			}
		}

		// Always clear scatter params and recent locations
		scatterParams.clear();
		recentLocations.clear();

		switchToEnroute();
	}

	/**
	 * Projects the point onto the segment in raw latitude and longitude, clamps the projection to
	 * the segment ends, then measures the real distance in metres with Location.distanceBetween.
	 * Example: t = 0.5 measures to the segment midpoint, t < 0 to the first end. A near-zero
	 * segment returns 1000 so it rarely matches.
	 */
	private double distanceToSegment(double lat, double lon, double lat1, double lon1, double lat2, double lon2) {
		double distance;
		double ux = lat2 - lat1;
		double uy = lon2 - lon1;
		double dp = (lat - lat1) * ux + (lon - lon1) * uy;
		double len = ux * ux + uy * uy;
		if (len < 1e-17) {
			distance = 1000; // as good as arbitrary large number
		} else {
			double t = dp / len;
			if (t < 0 || (lat1 == lat2 && lon1 == lon2)) {
				lat2 = lat1;
				lon2 = lon1;
			} else if (t > 1) {
				lat1 = lat2;
				lon1 = lon2;
			} else {
				lat2 = lat1 + t * ux;
				lon2 = lon1 + t * uy;
				lat1 = lat2;
				lon1 = lon2;
			}
			float[] result = new float[1];
			Location.distanceBetween(lat, lon, lat2, lon2, result);
			distance = result[0];
		}
		return distance;
	}

	/**
	 * Matches when the fix lies within 300 m plus its accuracy of the segment; an accuracy of 50
	 * gives 350 m. A match adds the distance to the corridor's running total, which matchCorridors
	 * uses for ranking. Requires index + 1 to be a valid point index.
	 */
	private String matchCorridorSegment(Corridor corridor, int index, GpsLocation location) {
		String name = null;
		LocationFix p1 = corridor.getPoints().get(index);
		LocationFix p2 = corridor.getPoints().get(index + 1);
		double d = distanceToSegment(location.getLatitude(), location.getLongitude(), p1.getLatitude(), p1.getLongitude(),
		                             p2.getLatitude(), p2.getLongitude());
		if (d < (300.0F + location.getAccuracy())) {
			corridor.setDistance(d + corridor.getDistance());
			name = corridor.getName() + "#" + corridor.getCode();
		}
		return name;
	}

	/**
	 * Tries the last matched segment first, then searches outward one step at a time. Backward
	 * steps are tried only when the direction is not positive and forward steps only when it is
	 * not negative, so a corridor matched forwards is only searched forwards. A match found by
	 * stepping stores the new index and direction. Example: index 5, direction 1 tries 5, then 6,
	 * 7 and so on.
	 */
	private String matchCorridor(Corridor corridor, GpsLocation location) {
		String name;
		int start = corridor.getIndex();
		int index = start;
		int step = 0;
		int direction = corridor.getDirection();

		name = matchCorridorSegment(corridor, index, location);
		while (name == null && (index - step >= 0 || (index + step) + 1 < corridor.getPoints().size())) {
			step++;
			if (index - step >= 0 && direction <= 0) {
				name = matchCorridorSegment(corridor, index - step, location);
				if (name != null) {
					corridor.setIndex(index - step);
					corridor.setDirection(-1);
				}
			}
			if (name == null && (index + step) + 1 < corridor.getPoints().size() && direction >= 0) {
				name = matchCorridorSegment(corridor, index + step, location);
				if (name != null) {
					corridor.setIndex(index + step);
					corridor.setDirection(1);
				}
			}
		}
		return name;
	}

	/**
	 * A corridor that no longer matches is removed from the list for good. Among the matches, the
	 * one with the lowest running distance total wins; the first match is always taken because
	 * name starts as null.
	 */
	private String matchCorridors(GpsLocation location) {
		String name = null;
		int i = 0;
		double closestDistance = 0;
		while (i < corridors.size()) {
			Corridor corridor = corridors.get(i);
			String corridorName = matchCorridor(corridor, location);
			if (corridorName != null) {
				logger.info("LocationCollector", "Corridor matches: " + corridorName + " = "
						+ corridor.getTitle() + ", index = " + corridor.getIndex());
				if (name == null || closestDistance > corridor.getDistance()) {
					name = corridorName;
					closestDistance = corridor.getDistance();
				}
				i++;
			} else {
				logger.info("LocationCollector", "Removing corridor: " + corridor.getName() + "#" + corridor.getCode()
						                                 + " = " + corridor.getTitle());
				corridors.remove(i);
			}
		}
		return name;
	}

	/**
	 * Process a location update. Depending on its overlap with the last stored location the update is stored,
	 * stored as corrupt or overlap, or ignored, and the current trip may switch between static and enroute.
	 */
	private synchronized void processLocation(long t, GpsLocation location, boolean updateCorridorStatus) {
		// processLocation goes through, in order: the GPS-only filter, handling of the first fix,
		// trip timeout checks, then, when updateCorridorStatus is true, classification of the fix
		// and the matching storage and movement bookkeeping.
		logger.debug("LocationCollector", "Processing location update: " + DeviceUtils.describe(location)
				                                  + " Static mode: " + staticMode);

		// During an enroute trip, or when paused without a trip, network-provider fixes are
		// dropped under "yes", under "manual" while paused and under "automatic" while not paused.
		// Dropped fixes change no state.
		if (((currentTrip == null && paused) || (currentTrip != null && currentTrip.getType() == TripType.ENROUTE))
				    && LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(location.getProvider())
				    && ("yes".equals(gpsOnlyMode) || (paused && "manual".equals(gpsOnlyMode)) || (!paused && "automatic".equals(gpsOnlyMode)))) {
			logger.info("LocationCollector", "NOT storing location update " + DeviceUtils.describe(location)
					                                 + "; reason: network location with gps-only");
		} else if (lastLocation == null) {
			// First update for current trip
			lastLocation = location;
			// The first fix becomes every reference point at once; findPersonalPlaces can shorten
			// the stillness time right away.
			lastAccurateLocation = location;
			lastStoredTime = t;
			lastMovementTime = t;

			findPersonalPlaces(location.getLatitude(), location.getLongitude());
			tooInaccurate = false;

			if (!paused) {
				// Create an initial static trip starting at this location
				startTrip(t, TripType.STATIC);
				storeLocation(t, null, location, 0, 0, 0, 0, 0, null, currentModality, modalityTime);

				logger.info("LocationCollector", "Starting static trip at " + TimeFormatter.formatTime(t)
						                                 + " upon reception of first location");
			} else {
				// Assuming manual enroute trip
				startTrip(t, TripType.ENROUTE);
				// Store first location.
				long locationId = storeLocation(t, null, location, 0, 0, 0, 0, 0, null, currentModality, modalityTime);
				// A negative id means the store did not record the fix, so it is left out of the
				// outlier window and distance list.
				if (locationId >= 0) {
					recentLocations.add(new StoredLocation(locationId, location, 0));
					tripLocations.add(location);
				}
				logger.info("LocationCollector", "Starting manual enroute trip at " + TimeFormatter.formatTime(t)
						                                 + " upon reception of first location");
			}
		} else {
			// Process subsequent updates
			boolean overlapNoStore = currentTrip.getType() != TripType.STATIC && scatterParams.isScattering();
			// Both elapsed times are measured from the raw timestamp t, which can be earlier than
			// lastStoredTime; such fixes are discarded further down.
			long timeToLast = t - lastStoredTime;
			long timeSinceLastMovement = t - lastMovementTime;

			boolean triggerFixInaccurate = false;
			boolean triggerNoChange = false;
			// An enroute trip ends after staticTripMinTime without movement. When paused,
			// listeners are told once. Otherwise a trip over 200 m that is not ignored is stored
			// ending at lastStoredTime, and a static trip starts at lastMovementTime; a shorter
			// trip is reclassified as static. Both unpaused cases then switch to static sensing
			// and clear all corridor state.
			if (currentTrip.getType() == TripType.ENROUTE && timeSinceLastMovement > staticTripMinTime) {
				if (paused) {
					if (manualTripActive) {
						logger.info("LocationCollector", "Notification that trip may have ended");
						for (TripListener l : getListeners()) {
							l.manualTripEndDetected();
						}
						manualTripActive = false;
					}
				} else {
					if (currentTrip.getDistance() > 200 && !shouldIgnoreTrip(scatterParams.getLocations())) {
						logger.info("LocationCollector", "Marking enroute trip started at "
								+ TimeFormatter.formatTime(currentTrip.getStartTime()) + " as completed at "
								+ TimeFormatter.formatTime(lastMovementTime)
								+ " since there has been no movement for TRIP_MIN_STATIC_TIME seconds");
						storeTrip(currentTrip, lastStoredTime, paused);

						// Initialize new trip
						logger.info("LocationCollector", "Starting new static trip at "
								+ TimeFormatter.formatTime(lastMovementTime));
						startTrip(lastMovementTime, TripType.STATIC);
					} else {
						logger.info("LocationCollector", "Marking enroute trip started at "
								+ TimeFormatter.formatTime(currentTrip.getStartTime()) + " as static since user did not travel");
						changeTripType(TripType.STATIC);
						// Before the first trip has been stored, even a reclassified static trip
						// is saved and marked completed.
						if (awaitingFirstTrip) {
							storeStaticTrip(currentTrip.getStartTime(), lastMovementTime, 0, ModalityType.UNKNOWN,
							                paused);
							currentTrip.completed = true;
						}
						// The fix that woke enroute sensing without real travel is remembered,
						// keeping the ten most recent.
						if (detectFalseWakeups && candidateLocation != null) {
							recentWakeupLocations.add(candidateLocation);
							if (recentWakeupLocations.size() > 10) {
								recentWakeupLocations.remove(0);
							}
							candidateLocation = null;
						}
					}
					switchToStatic();
					lastCorridorRequestTime = 0;
					corridors = null;
					recentSpeedSamples.clear();
				}
			} else if (awaitingFirstTrip && currentTrip.getType() == TripType.STATIC &&
					           timeSinceLastMovement > staticTripMinTime) {
				// If the user did not move at all, still store first static trip.
				logger.info("LocationCollector", "Storing first static trip");
				// Stores the first static trip even if the user never moved; its end is at least
				// 1001 ms after the start. Example: start 0 and last movement 0 gives end 1001.
				storeStaticTrip(currentTrip.getStartTime(), Math.max(lastMovementTime, currentTrip
						.getStartTime() + 1001L), 0, ModalityType.UNKNOWN, paused);
				currentTrip.completed = true;
			}

			// When false, as in onStart's forced call, only the timeout checks above run.
			if (updateCorridorStatus) {
				// Check new move against last trip location
				if (t < lastStoredTime && olderLocationCount <= 5) {
					// Up to six consecutive older fixes are discarded; a seventh is processed and
					// the counter starts again at 0.
					olderLocationCount++;
					logger.warning("LocationCollector",
					               "Discarding location update - it is older than the last stored location");
				} else {
					olderLocationCount = 0;

					// Accuracies are read before capping, so speed and normalOverlap use raw
					// values while maxOverlap uses capped ones.
					double d = lastLocation.distanceTo(location);
					float lastAccuracy = lastLocation.getAccuracy();
					float newAccuracy = location.getAccuracy();

					// Subtracts both accuracy radii from the distance, giving a lower bound that
					// is negative for overlapping fixes. Example: 1000 m, accuracies 20 and 30, 10
					// s gives 95 m/s, above the 60 m/s limit. With timeToLast 0 the double
					// division yields an infinite or NaN value.
					double speed = (d - lastAccuracy - newAccuracy) / (timeToLast / 1000.0); // in m/s

					if (maxLocationAccuracy > 0) {
						if (lastAccuracy > maxLocationAccuracy) {
							lastAccuracy = maxLocationAccuracy;
						}
						if (newAccuracy > maxLocationAccuracy) {
							newAccuracy = maxLocationAccuracy;
						}
					}

					// The first enroute fix better than 20 m while not already intermitting
					// switches GPS into intermittent sensing; a task posted for gpsInterval
					// seconds later restores the normal mode for the current static or enroute
					// state, but only if intermitting is still on.
					synchronized (this) {
						if (gpsInterval > 0 && !gpsIntermitting && currentTrip.getType() == TripType.ENROUTE
								    && newAccuracy < 20.0F) {
							logger.info("LocationCollector", "Intermitting GPS");
							gpsIntermitting = true;
							stopSensing(false);
							configureSensors(false);
							config.postDelayed(new Runnable() {
								@Override
								public void run() {
									synchronized (LocationCollector.this) {
										if (gpsIntermitting) {
											gpsIntermitting = false;
											logger.info("LocationCollector", "Ending GPS intermitting");
											stopSensing(staticMode);
											configureSensors(!staticMode);
										}
									}
								}
							}, gpsInterval * 1000L);
						}
					}

					// Two fixes overlap when their distance is under the sum of both accuracies,
					// each at least 20 m, plus 20 m. Example: accuracies 10 and 50 give 20 + 50 +
					// 20 = 90 m. With a cap of 30, maxOverlap gives 70 m, so a 80 m jump counts as
					// normal overlap but not as max overlap.
					boolean normalOverlap = (d < Math.max(lastLocation.getAccuracy(), 20.0F) + Math
							                                              .max(location.getAccuracy(), 20.0F) + 20.0F);
					boolean maxOverlap = (d < Math.max(lastAccuracy, 20.0F) + Math.max(newAccuracy, 20.0F) + 20.0F);

					String debugInfo = String.format(Locale.getDefault(), "Time since last measurement: %.1f; distance: %.1f; speed: %.1f",
					                     timeToLast / 1000.0, d, speed) + ": "
							+ normalOverlap + ", " + maxOverlap;

					boolean ignore = false;

					// The newer of lastAccurateLocation and lastLocation is the accuracy
					// reference.
					GpsLocation accLocation = lastAccurateLocation;
					if (accLocation != null) {
						if (accLocation.getTime() < lastLocation.getTime()) {
							accLocation = lastLocation;
						}
					} else {
						accLocation = lastLocation;
					}

					// A fix worse than inaccurateThreshold that arrives soon after a fix of at
					// most accurateThreshold is ignored. Example with defaults: accuracy 300
					// within 2 s of a 40 m fix without Wi-Fi is ignored; with Wi-Fi the window is
					// 0, so the fix is kept.
					if (inaccurateThreshold > 0 && location.getAccuracy() > inaccurateThreshold
							    && accLocation.getAccuracy() <= accurateThreshold) {
						// Seconds, rounded toward zero, so with a 2 s window only gaps under 2000
						// ms count.
						long timeSinceAccurate = (location.getTime() - accLocation.getTime()) / 1000;
						if (isWifiAvailable()) {
							// If wifi is enabled, we expect to receive GPS locations when available
							ignore = timeSinceAccurate < intermittentWindowWifi;
						} else {
							ignore = timeSinceAccurate < intermittentWindowNoWifi;
						}
					}

					String reason;
					boolean corrupt;
					boolean modalityChange;
					boolean storeFix;
					if (ignore) {
						modalityChange = false;
						reason = "intermittent inaccurate";
						corrupt = false;
						storeFix = false;
					} else if (speed > 60) {
						// A too-fast jump from a single, much less accurate first fix means the
						// first fix was wrong. That fix is marked processed and replaced by this
						// one, and processing ends without counting any movement.
						if (recentLocations.size() == 1) {
							GpsLocation firstLocation = recentLocations.get(0).getLocation();
							if (firstLocation.getAccuracy() > maxAccuracyRatio * location.getAccuracy()) {
								// Move from bad location to good, ignore first location as it appears to be too fast
								logger.info("LocationCollector", "Ignoring first location because speed, and first location is way more inaccurate");
								measurementStore.markProcessed(recentLocations.get(0).getId(), "location");
								// Store this location as new first location
								long locationId = storeLocation(t, null, location, 0, 0, 0, 0, 0, null, currentModality, modalityTime);

								// Replace existing "bad" first location with new "good" first location
								if (locationId >= 0) {
									recentLocations.set(0, new StoredLocation(locationId, location, 0));
									tripLocations.add(location);
								} else {
									recentLocations.remove(0);
								}
								scatterParams.remove(firstLocation);
								tripLocations.remove(firstLocation);
								lastLocation = location;
								overlapLocation = null;
								return;
							}
						}
						// Any other jump above 60 m/s is recorded as corrupt and changes no
						// reference point.
						corrupt = true;
						modalityChange = false;
						reason = "speed";
						storeFix = false;
					} else {
						// Updated before the overlap decision, so even a fix that is not stored
						// can become the accuracy reference.
						if (location.getAccuracy() < accurateThreshold) {
							lastAccurateLocation = location;
						}
						// An overlapping, more accurate fix refines the position: while static it
						// only replaces lastLocation, while enroute it is stored. A less accurate
						// one is not stored. If it is also beyond the capped overlap during an
						// enroute trip that is not scattering, it is either stored when inaccurate
						// fixes are accepted, or counted as movement if something was stored
						// within twice staticTripMinTime.
						if (normalOverlap) {
							if (location.getAccuracy() < lastLocation.getAccuracy()) {
								if (currentTrip.getType() == TripType.STATIC) {
									triggerNoChange = true;
									storeFix = false;
								} else {
									storeFix = true;
								}
								reason = "overlap / more accurate";
							} else {
								storeFix = false;
								reason = "overlap / less accurate";
								if (!maxOverlap && !overlapNoStore && currentTrip.getType() != TripType.STATIC) {
									if (acceptInaccurateLocations) {
										storeFix = true;
										reason = "no max overlap";
									} else if (!tooInaccurate && (t - lastStoredTime) < staticTripMinTime * 2) {
										lastMovementTime = t;
									}
								}
							}
						} else if (location.getAccuracy() > 500.0F) {
							// Fixes worse than 500 m that do not overlap: while static they set
							// triggerFixInaccurate, which pushes the trip toward enroute; while
							// enroute they can count as movement. They are stored only when
							// inaccurate fixes are accepted.
							reason = "too inaccurate";
							if (currentTrip.getType() == TripType.STATIC) {
								triggerFixInaccurate = true;
							} else if (!overlapNoStore && !tooInaccurate &&
									           (t - lastStoredTime) < staticTripMinTime * 2) {
								lastMovementTime = t;
							}
							if (acceptInaccurateLocations) {
								storeFix = true;
								reason = "no max overlap";
							} else {
								storeFix = false;
							}
						} else {
							// Far enough from the last fix with usable accuracy: treated as real
							// movement and stored.
							storeFix = true;
							reason = "no overlap";
						}
						// A pending switch to FOOT forces the next enroute fix better than 200 m
						// to be stored. The flag ensures this happens only once, and
						// modalityChange keeps the fix from becoming lastLocation.
						if (!storeFix && pendingModalityChange && currentTrip.getType() == TripType.ENROUTE
								    && location.getAccuracy() < 200.0F) {
							pendingModalityChange = false;
							modalityChange = true;
							reason = "modality change";
							storeFix = true;
						} else {
							modalityChange = false;
						}
						corrupt = false;
					}

					// Fixes that are neither stored nor triggers go to the helper, which records
					// them as corrupt or overlap or only logs them.
					if (!storeFix && !triggerFixInaccurate && !triggerNoChange) {
						storeLocation(t, location, corrupt, timeSinceLastMovement, triggerFixInaccurate, maxOverlap, d,
						              speed, reason, debugInfo, null);
						// An enroute fix less than twice as inaccurate as lastLocation is kept for
						// later injection; any other skipped fix clears it.
						if (location.getAccuracy() < lastLocation.getAccuracy() * 2.0F
								    && currentTrip.getType() != TripType.STATIC) {
							skippedLocation = location;
						} else {
							skippedLocation = null;
						}
						// While on low corridor sensing, no movement for the timeout switches back
						// to normal sensing. Example: the default timeout of 2 minutes is 120000
						// ms.
						if (corridorGpsActive && timeSinceLastMovement >= corridorGpsTimeoutMinutes * 60L * 1000L) {
							logger.info("LocationCollector", "Turning on GPS because not received location while in corridor");
							corridorGpsActive = false;
							stopSensing(false);
							configureSensors(false);
						}
					} else {
						String corridorName = null;
						// The triggerNoChange case (a more accurate overlapping fix while static)
						// skips all movement handling and goes to the plain store below.
						if (!triggerNoChange) {
							if (!manualTripActive) {
								logger.info("LocationCollector", "Movement detected again");
							}
							manualTripActive = true;
							// A static trip only turns enroute when the fix is outside even the
							// capped overlap and does not exactly match a remembered false-wakeup
							// fix (within 1e-6 degrees and 0.01 accuracy).
							if (currentTrip.getType() == TripType.STATIC) {
								if (!maxOverlap) {
									boolean falseWakeup = false;
									if (detectFalseWakeups) {
										for (GpsLocation wakeupLocation : recentWakeupLocations) {
											if (Math.abs(wakeupLocation.getLatitude() - location.getLatitude()) < 1e-06
													    && Math.abs(wakeupLocation.getLongitude() - location.getLongitude()) < 1e-06
													    && Math.abs(wakeupLocation.getAccuracy() - location.getAccuracy()) < 0.01) {
												falseWakeup = true;
											}
										}
									}
									if (falseWakeup) {
										logger.info("LocationCollector",
										            "Ignoring location because it is a false wakeup location");
									} else {
										candidateLocation = location;
										startEnroute(t, false);
									}
								}
							} else {
								// The distance is recomputed before this fix is added to
								// tripLocations, so it covers the earlier fixes only.
								updateTripDistance();
							}
							if (storeFix) {
								// Speed samples are collected only when corridor requests are set
								// up and location services and Wi-Fi report enabled, or their
								// managers are absent.
								if (lastLocation != null && corridorRequestIntervalMinutes > 0 && corridorMinTripDistance > 0
										    && corridorMinTripDuration > 0 && isLocationAvailable() && isWifiAvailable()) {
									DistanceSample sample = new DistanceSample(location.getTime(),
									                                           lastLocation.distanceTo(location));
									recentSpeedSamples.add(sample);
									// The first k samples are older than five minutes, and k - 1
									// of them are removed, keeping one just before the window as
									// the starting point. Example: three old samples: two are
									// removed.
									long windowStart = clock.getTimestamp() - 300000L;
									int k;
									for (k = 0; k < recentSpeedSamples.size()
											&& recentSpeedSamples.get(k).getTime() < windowStart; k++) {
									}
									for (int j = 0; j < k - 1; j++) {
										recentSpeedSamples.remove(0);
									}
									// The speed-based request only repeats an earlier request, and
									// only when no corridors are held and the request interval has
									// passed. The first sample only supplies the start time, and
									// the distances after it are summed. Example: window 5
									// minutes, minimum 50 km/h (13.9 m/s): 5000 m over 300 s is
									// 16.7 m/s, so corridors are requested.
									if (lastCorridorRequestTime > 0 && corridorSpeedWindowMinutes > 0 && corridorMinSpeed > 0
											    && (corridors == null || corridors.size() == 0)
											    && clock.getTimestamp() - lastCorridorRequestTime > corridorRequestIntervalMinutes * 60L * 1000L) {
										long firstTime = 0;
										double totalDistance = 0;
										for (DistanceSample speedSample : recentSpeedSamples) {
											if (firstTime > 0) {
												totalDistance = speedSample.getDistance() + totalDistance;
											} else {
												firstTime = speedSample.getTime();
											}
										}
										// Milliseconds are divided with integer division before
										// conversion, so duration is whole seconds.
										double duration = (location.getTime() - firstTime) / 1000L;
										if (duration >= corridorSpeedWindowMinutes * 60L
												    && totalDistance / duration > corridorMinSpeed / 3.6) {
											logger.info("LocationCollector", "Requesting corridors because of speed");
											lastCorridorRequestTime = clock.getTimestamp();
											final long fromTime = firstTime;
											config.post(new Runnable() {
												@Override
												public void run() {
													new CorridorLoader(fromTime, 4).execute();
												}
											});
										}
									}
								}
								// The first request of a trip waits until the enroute trip has
								// covered corridorMinTripDistance metres and lasted
								// corridorMinTripDuration milliseconds.
								if (lastCorridorRequestTime == 0 && currentTrip != null && corridorRequestIntervalMinutes > 0
										    && corridorMinTripDistance > 0 && currentTrip.getDistance() >= corridorMinTripDistance
										    && currentTrip.type == TripType.ENROUTE
										    && clock.getTimestamp() - currentTrip.getStartTime() >= corridorMinTripDuration) {
									logger.info("LocationCollector", "Requesting corridors for regular trips");
									lastCorridorRequestTime = clock.getTimestamp();
									config.post(new Runnable() {
										@Override
										public void run() {
											// currentTrip is read when the task runs, not when it
											// is posted.
											new CorridorLoader(currentTrip.getStartTime(), 2).execute();
										}
									});
								}
								// On a matched corridor away from personal places, low sensing is
								// used; near a personal place, or once no corridor matches, normal
								// sensing returns. Leaving all corridors also clears the speed
								// samples, and since matchCorridors has emptied the list by then,
								// a speed-based request can fire again.
								onCorridor = false;
								if (corridors != null && corridors.size() > 0) {
									corridorName = matchCorridors(location);
									if (corridorName != null) {
										onCorridor = true;
										logger.info("LocationCollector", "Corridor " + corridorName);
										if (shortStaticAtPersonalPlace) {
											if (corridorGpsActive) {
												logger.info("LocationCollector",
												            "Short static whilst on corridor -> restart high sensing");
												corridorGpsActive = false;
												stopSensing(false);
												configureSensors(false);
											}
										} else if (!corridorGpsActive) {
											logger.info("LocationCollector",
											            "On corridor and not short static -> restart low sensing");
											corridorGpsActive = true;
											stopSensing(false);
											configureSensors(false);
										}
									} else {
										if (corridorGpsActive) {
											logger.info("LocationCollector",
											            "Not on corridor anymore -> restart high sensing");
											corridorGpsActive = false;
											stopSensing(false);
											configureSensors(false);
										}
										recentSpeedSamples.clear();
									}
								}
								// The skipped fix is injected when this fix comes at least 20 s
								// after lastLocation and the skipped one was less than twice as
								// inaccurate as this one.
								if (skippedLocation != null && lastLocation != null
										    && location.getTime() - lastLocation.getTime() >= 20000L
										    && skippedLocation.getAccuracy() < location.getAccuracy() * 2.0F) {
									logger.info("LocationCollector", "Inject ignored location: "
											+ DeviceUtils.describe(skippedLocation));
									storeLocation(skippedLocation.getTime(), null, skippedLocation, 0, 0, 0, 0, 0,
									              corridorName, currentModality, modalityTime);
								}
							}
							// Cleared whether or not it was injected, so a skipped fix is offered
							// only once.
							skippedLocation = null;
							logger.info("LocationCollector", "Storing location update " + DeviceUtils.describe(location)
									                                 + "; reason: " + reason
									                                 + "; trip distance: " + currentTrip.getDistance()
									                                 + "; trip type: "
									                                 + currentTrip.getType().toString() + " " + debugInfo + " "
									                                 + corridorName);
							// Store location fix
							long locationId = storeLocation(t, null, location, d, timeToLast, speed, currentTrip
									.getDistance(), t - currentTrip.getStartTime(), corridorName, currentModality, modalityTime);

							if (locationId >= 0) {
								// Add last received location to recent locations array
								tripLocations.add(location);
								// Each entry keeps its store id so an outlier can later be marked
								// processed.
								recentLocations.add(new StoredLocation(locationId, location, currentTrip.getDistance()));

								// Check for outliers
								if (recentLocations.size() > 3) {
									// Keeps a window of exactly the last three stored fixes for
									// the outlier test.
									recentLocations.remove(0);
								}

								if (recentLocations.size() == 3) {
									GpsLocation l1 = recentLocations.get(0).getLocation();
									GpsLocation l2 = recentLocations.get(1).getLocation();
									GpsLocation l3 = recentLocations.get(2).getLocation();
									// The middle fix is an outlier when its accuracy exceeds
									// maxAccuracyRatio times the mean of its neighbours and the
									// path through it exceeds outlierDistanceFactor times the
									// direct distance. Example with 2 and 2: accuracies 10, 100,
									// 20 give 100 > 30; direct 100 m against 250 + 250 m gives 500
									// > 200, so it is removed.
									if (l2.getAccuracy() > maxAccuracyRatio * ((l1.getAccuracy() + l3.getAccuracy()) / 2.0)
											    && outlierDistanceFactor * l3.distanceTo(l1) < l1.distanceTo(l2) + l2.distanceTo(l3)) {
										logger.info("LocationCollector", "Removing location update "
												+ DeviceUtils.describe(l2) + "; reason: outlier");
										measurementStore.markProcessed(recentLocations.get(1).getId(),
										                      "location");
										recentLocations.remove(1);

										scatterParams.remove(l2);
										tripLocations.remove(l2);
										updateTripDistance();

										// If the outer two fixes overlap once the outlier is
										// removed, the movement is treated as spurious: the third
										// fix is dropped too and both clocks go back to the first
										// fix's time.
										if (l3.distanceTo(l1)
												< Math.max(l1.getAccuracy(), 20.0F) + Math.max(l3.getAccuracy(), 20.0F) + 20.0F) {
											// Also delete l3 if it overlaps with l1
											measurementStore.markProcessed(recentLocations.get(1).getId(),
											                      "location");
											// After the earlier removal, index 1 now holds l3, so
											// this marks l3 as processed.
											recentLocations.remove(1);

											scatterParams.remove(l3);
											tripLocations.remove(l3);

											lastMovementTime = l1.getTime();
											lastStoredTime = l1.getTime();

											logger.info("LocationCollector", "Resetting static time to "
													+ new Date(lastMovementTime));
											updateTripDistance();
										}
									}
								}
							}

							// A modality-change fix is stored but does not replace lastLocation or
							// feed the scatter state, so overlap tests still measure from the
							// earlier fix.
							if (!modalityChange) {
								lastLocation = location;
								overlapLocation = null;
								scatterParams.add(location);
								if (!triggerNoChange) {
									findPersonalPlaces(location.getLatitude(), location.getLongitude());
								}
							}
						} else {
							// Refines the static position: the more accurate fix is stored and
							// becomes lastLocation without touching the movement clock.
							logger.info("LocationCollector", "Storing location update " + DeviceUtils.describe(location) +
									                                 "; reason: " + reason + "; trip distance: " + currentTrip.getDistance() +
									                                 "; trip type: " + currentTrip.getType().toString() + " " + debugInfo
									                                 + " " + null);
							storeLocation(t, null, location, d, timeToLast, speed, currentTrip.getDistance(), t - currentTrip.getStartTime(), null, currentModality, modalityTime);

							lastLocation = location;
							overlapLocation = null;
						}
						// Movement bookkeeping only runs for enroute trips that are not
						// scattering.
						if (currentTrip.getType() != TripType.STATIC && !overlapNoStore) {
							if (triggerFixInaccurate) {
								// An inaccurate trigger backdates the movement time by two thirds
								// of staticTripMinTime, leaving one third before the trip can end.
								// Example: 600000 sets it to t - 400000, so the trip ends after a
								// further 200000 ms without movement. lastStoredTime is not
								// updated in this case.
								lastMovementTime = t - staticTripMinTime * 2 / 3;
								tooInaccurate = true;
							} else {
								lastMovementTime = t;
								tooInaccurate = false;
								lastStoredTime = t;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Simplifies tripLocations with tolerance 0.0001 and sets the trip distance to the simplified
	 * length plus accumulatedTripDistance, then notifies listeners. Beyond 100 points, the
	 * simplified part up to the first kept point at raw index 50 or more is folded into the
	 * accumulated distance and the raw points before it are dropped. The kept point stays first,
	 * so the path continues without a gap. Requires a current trip.
	 */
	public void updateTripDistance() {
		List<Integer> tripIndices = new LinkedList<>();
		List<GpsLocation> simplePoints = PathSimplifier.simplify(tripLocations, 0.0001, tripIndices);
		double simpleDistance = pathLength(simplePoints);
		currentTrip.setDistance(accumulatedTripDistance + simpleDistance);
		notifyListeners(true);
		if (tripLocations.size() > 100) {
			int k = 0;
			while (k < tripIndices.size() - 1 && tripIndices.get(k) < 50) {
				k++;
			}
			// tripIndices is used as the raw index of each kept point, so index50 is the raw
			// position of the fold point.
			int index50 = tripIndices.get(k);
			accumulatedTripDistance += pathLength(simplePoints.subList(0, k + 1));
			for (int j = 0; j < index50; j++) {
				tripLocations.remove(0);
			}
		}
	}

	/**
	 * Sums the straight distances between consecutive points; fewer than two points gives 0.
	 */
	private double pathLength(List<GpsLocation> points) {
		double result = 0;
		if (points.size() >= 2) {
			Iterator<GpsLocation> iterator = points.iterator();
			GpsLocation p1 = iterator.next();
			while (iterator.hasNext()) {
				GpsLocation p2 = iterator.next();
				result += p1.distanceTo(p2);
				p1 = p2;
			}
		}
		return result;
	}

	/**
	 * Handles fixes that are not stored as normal points.
	 */
	private void storeLocation(long t, GpsLocation location, boolean corrupt, long timeSinceLastMovement,
	                           boolean inaccurate, boolean overlap, double distance, double speed, String reason,
	                           String debugInfo, String corridorName) {
		// Corrupt fixes are stored with CORRUPT quality, with timeSinceLastMovement in the
		// timespan position and the trip's own distance.
		if (corrupt) {
			// Fix is corrupt: do not replace/store
			logger.info("LocationCollector", "NOT storing location update " + DeviceUtils.describe(location)
					                                 + "; reason: " + reason
					                                 + "; trip distance: " + currentTrip.getDistance()
					                                 + "; trip type: " + currentTrip.getType().toString() + " " + debugInfo + ", "
					                                 + inaccurate + " as corrupt");
			// Store location fix
			storeLocation(t, DataQuality.CORRUPT, location, distance, timeSinceLastMovement, speed, currentTrip.getDistance(), t - currentTrip.getStartTime(), corridorName, currentModality, modalityTime);
		} else {
			boolean newOverlap = false;

			// The overlap argument is maxOverlap from processLocation. The fix is measured from
			// the last overlap fix, or from lastLocation when there is none, using half of each
			// accuracy.
			if (overlap) {
				if (overlapLocation == null) {
					distance = lastLocation.distanceTo(location);
				} else {
					distance = overlapLocation.distanceTo(location);
				}
				double d1 = (overlapLocation == null) ? lastLocation.getAccuracy() / 2.0 : overlapLocation.getAccuracy() / 2.0;
				double d2 = location.getAccuracy() / 2.0;
				// newOverlap is true when the fix falls outside that halved-accuracy zone.
				// Example: accuracies 30 and 30 halve to 15, floored to 20, giving a 60 m limit.
				// The fix then becomes the new overlap reference.
				newOverlap = !(distance < Math.max(d1, 20) + Math.max(d2, 20) + 20);
				if (newOverlap) {
					overlapLocation = location;
				}
			}
			// Only fixes outside the zone are recorded with OVERLAP quality; the rest are just
			// logged.
			if (newOverlap) {
				// Fix is an overlap: replace/update
				logger.info("LocationCollector", "NOT storing location update " + DeviceUtils.describe(location)
						                                 + "; reason: " + reason
						                                 + "; trip distance: " + currentTrip.getDistance()
						                                 + "; trip type: " + currentTrip.getType().toString() + " " + debugInfo + ", "
						                                 + inaccurate + " as overlap");
				storeLocation(t, DataQuality.OVERLAP, location, distance, timeSinceLastMovement, speed, currentTrip.getDistance(), t - currentTrip.getStartTime(), corridorName, currentModality, modalityTime);
			} else {
				logger.info("LocationCollector", "NOT storing location update " + DeviceUtils.describe(location)
						                                 + "; reason: " + reason
						                                 + "; trip distance: " + currentTrip.getDistance()
						                                 + "; trip type: " + currentTrip.getType().toString() + " " + debugInfo + ", "
						                                 + inaccurate);
			}
		}
	}

	/**
	 * Creates and acquires a local wake lock.
	 */
	private PowerManager.WakeLock acquireWakeLock(Context ctx, String tag) {
		// Acquired without a timeout; onStart releases it through a delayed task.
		PowerManager.WakeLock result = DeviceUtils.newWakeLock(ctx, tag);
		result.acquire();
		return result;
	}

	/**
	 * Clears the distance state of the previous trip before the inherited method creates the new
	 * trip.
	 */
	@Override
	protected void startTrip(long atTime, TripType type) {
		tripLocations.clear();
		accumulatedTripDistance = 0;
		super.startTrip(atTime, type);
	}

	/**
	 * Pairs a fix with the store id it was saved under, so the outlier check can mark it
	 * processed.
	 */
	private static class StoredLocation {
		private long id;
		private GpsLocation location;
		private double tripDistance;

		StoredLocation(long id, GpsLocation location, double tripDistance) {
			this.id = id;
			this.location = location;
			this.tripDistance = tripDistance;
		}

		public long getId() {
			return id;
		}

		public GpsLocation getLocation() {
			return location;
		}
	}

	/**
	 * Time of a stored fix and its distance from the previous lastLocation, summed for the
	 * corridor speed check.
	 */
	private class DistanceSample {
		private long time;
		private double distance;

		DistanceSample(long time, double distance) {
			this.time = time;
			this.distance = distance;
		}

		public final long getTime() {
			return time;
		}

		public final double getDistance() {
			return distance;
		}
	}

	/**
	 * Readings more than 15 s old by the wall clock are ignored. Confidence above 65 for a known
	 * modality turns a static or missing trip enroute. Confidence of at least 75 also sets the
	 * modality on the trip and in currentModality, and a switch to FOOT raises
	 * pendingModalityChange. Lower confidence clears both. Example: confidence 70 starts enroute
	 * but leaves currentModality null.
	 */
	private synchronized void onModalityChanged(ModalityType modality, int confidence, long time) {
		if ((System.currentTimeMillis() - time) < 15000) {
			if (confidence > 65 && modality != ModalityType.UNKNOWN && (currentTrip == null
					|| currentTrip.getType() == TripType.STATIC)) {
				startEnroute(clock.getTimestamp(), true);
				lastMovementTime = clock.getTimestamp();
			}
			if (currentTrip != null && confidence >= 75 && modality != ModalityType.UNKNOWN) {
				currentTrip.setModality(modality);
			}
			if (confidence >= 75) {
				if (modality == ModalityType.FOOT) {
					if (currentModality == null || currentModality.intValue() != ModalityType.FOOT.getValue()) {
						pendingModalityChange = true;
					}
				} else {
					pendingModalityChange = false;
				}
				currentModality = modality.getValue();
				modalityTime = time;
			} else {
				currentModality = null;
				pendingModalityChange = false;
			}
		}
	}

	/**
	 * Runs off the main thread: it loads measurements from startTime to now, downloads corridors
	 * for them in the given mode and marks the measurements used. On a caught error the list stays
	 * empty. setCorridors always runs afterwards, so an empty list also counts as no corridors.
	 */
	private class CorridorLoader extends AsyncTask<Void, Integer, Void> {
		private long startTime;

		private int corridorMode;

		CorridorLoader(long startTime, int corridorMode) {
			this.startTime = startTime;
			this.corridorMode = corridorMode;
		}

		protected Void doInBackground(Void... params) {
			List<Corridor> corridors = new ArrayList<>();
			try {
				List<SLMeasurement> measurements = measurementStore.loadMeasurements(startTime, clock.getTimestamp());
				corridors = communicator.downloadCorridors(measurements, corridorMode);
				// Update processed / raw measurements
				if (preferences.getBoolean("use_raw_data_only", false)) {
					measurementStore.markRawUsed(measurements);
				} else {
					measurementStore.markProcessed(measurements, "location");
				}
			} catch (SQLiteException | HTTPResponseCodeException | NoOAuthException ex) {
				logger.error("LocationCollector", "Error retrieving corridors", ex);
			} catch (IOException ex) {
				logger.errorWithCode("LocationCollector", "Error retrieving corridors", ex, 2);
			}
			setCorridors(corridors);
			return null;
		}
	}

	/**
	 * Synchronized so the list set on the background thread is seen by processLocation, which
	 * holds the same lock.
	 */
	private synchronized void setCorridors(List<Corridor> corridors) {
		this.corridors = corridors;
		if (corridors != null) {
			for (Corridor corridor : corridors) {
				logger.info("LocationCollector", "Corridor " + corridor.getName() + "#" + corridor.getCode()
						                                 + " = " + corridor.getTitle());
			}
		}

	}

	/**
	 * Reports true when no manager is available, so a null context does not block Wi-Fi-dependent
	 * logic.
	 */
	private boolean isWifiAvailable() {
		return wifiManager == null || DeviceUtils.isWifiEnabled(wifiManager);
	}

	private boolean isLocationAvailable() {
		return locationManager == null || DeviceUtils.isLocationEnabled(locationManager);
	}
}
