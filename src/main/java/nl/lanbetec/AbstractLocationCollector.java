/*
 * Keeps the trip currently being recorded by a location-tracking subclass, passes copies of it to
 * registered listeners, and writes location and trip records to a measurement store and optional
 * CSV logs. configure must run before any other call, because the logger, preferences, store and
 * clock are only set there; addListener already logs. Subclasses drive the trip through startTrip,
 * changeTripType and addDistance, each of which pushes a fresh snapshot to every listener.
 * storeTrip and storeStaticTrip persist a finished trip and then call tripAdded on listeners. The
 * listener list is guarded by its own lock, while snapshots are taken under the collector's lock.
 */
package nl.lanbetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.lanbetec.movesmarter.measurement.comms.CommsManager;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DataQuality;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DecisionLevel;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityRole;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TravelObjectiveType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;

public abstract class AbstractLocationCollector implements Startable {

    protected ArrayList<TripListener> listeners;
    /**
     * Lazily built clone of listeners that iteration uses; addListener clears it so the next
     * getListeners call copies the updated list.
     */
    protected ArrayList<TripListener> cachedListeners;
    protected boolean paused;
    protected PrintStream locationLog = null;
    protected PrintStream tripLog = null;
    protected SensorHub sensorManager = null;
    protected MeasurementStore measurementStore = null;
    protected Trip currentTrip = null;
    protected Context context;
    protected SharedPreferences preferences;
    protected Timestamped clock;
    protected boolean awaitingFirstTrip = true;
    protected Logger logger;
    protected Settings config;
    protected CommsManager communicator;

    public AbstractLocationCollector() {
        listeners = new ArrayList<TripListener>();
        paused = false;
    }

    /**
     * The new listener at once receives a copy of the current trip, flagged as non-realtime, if a
     * trip exists.
     */
    public void addListener(TripListener listener) {
        // notify once and add
        synchronized (listeners) {
            listeners.add(listener);
            cachedListeners = null;
            logger.debug("LocationCollector", "Added listener, count is now "
                    + listeners.size());
        }

        // Taken after the listeners lock is released, so this thread never holds both locks at
        // once here.
        Trip trip = snapshotTrip(false);
        if (trip != null) {
            listener.notify(trip);
        }
    }

    /**
     * Return a snapshot of the last current trip. This method is synchronized
     * to ensure that we get a consistent statistics.
     * 
     * @param realTime
     *            Stored as the snapshot flag of the returned copy.
     * @return A consistent snapshot of the trip info.
     */
    public synchronized Trip snapshotTrip(boolean realTime) {
        return (currentTrip == null ? null : currentTrip.copy(realTime));
    }

    /**
     * You should <strong>NOT</strong> modify this array.
     * 
     * @return The array of listeners.
     */
    public ArrayList<TripListener> getListeners() {
        // Callers share one cached clone until the next addListener, so modifying it would change
        // what every later caller iterates.
        synchronized (listeners) {
            if (cachedListeners == null) {
                cachedListeners = (ArrayList<TripListener>) listeners.clone();
            }

            return cachedListeners;
        }
    }

    public synchronized void setPaused(boolean pausedNew) {
        if (pausedNew != paused) {
            paused = pausedNew;
        }
    }

    /**
     * Nothing is checked here; a null logger or store makes later logging or storing calls throw a
     * NullPointerException.
     */
    public void configure(Context context, PrintStream locationLog,
            PrintStream tripLog, SensorHub sensorManager,
            MeasurementStore measurementStore,
            SharedPreferences preferences, Timestamped clock, Settings config,
            Logger logger, CommsManager communicator) {
        this.config = config;
        this.context = context;
        this.locationLog = locationLog;
        this.tripLog = tripLog;
        this.sensorManager = sensorManager;
        this.measurementStore = measurementStore;
        this.preferences = preferences;
        this.clock = clock;
        this.logger = logger;
        this.communicator = communicator;
    }

    /**
     * Returns the store's row id, or -1 when the insert throws SQLiteException; the CSV line is
     * still written in that case, with -1 for null satellites.
     */
    protected long storeLocation(long sensorTime, DataQuality dataQuality,
            GpsLocation location, double maxSpeed, long maxSpeedTime,
            double maxAvgSpeed, double altitude, double climb, String via,
            Integer satellites, long responseTime) {
        long id;
        try {
            id = measurementStore.insertLocation(sensorTime,
                    DeviceUtils.getDeviceId(), dataQuality, location, satellites,
                    responseTime, via);
        } catch (SQLiteException e) {
            logger.error("LocationCollector",
                    "Error storing location measurement", e);
            id = -1;
        }

        if (locationLog != null) {
            locationLog.printf(Locale.ENGLISH,
                    "%s,%s,%f,%f,%f,%f,%d,%f,%f,%f,%d,%s%n", TimeFormatter.formatTime(sensorTime),
                    TimeFormatter.formatTime(location.getTime()),
                    location.getLatitude(), location.getLongitude(), location.getAccuracy(), maxSpeed,
                    maxSpeedTime, maxAvgSpeed, altitude, climb,
                    (satellites == null ? -1 : satellites.intValue()), via);
        }
        return id;
    }
    /**
     * Store a trip in the database.
     * 
     * @param fastForward
     *            <code>true</code> to let a modality chosen in the
     *            preferences override the detected one, with decision level
     *            manual
     */
    protected void storeTrip(Trip currentTrip, long endTime,
            boolean fastForward) {
        // getDominantModality already maps CAR to UNKNOWN, so a car-dominated trip is stored with
        // level NONE; a detected WALK, for example, gets AUTOMATIC.
        ModalityType modality = currentTrip.getDominantModality();
        DecisionLevel level;
        if (modality == ModalityType.UNKNOWN) {
            level = DecisionLevel.NONE;
        } else {
            level = DecisionLevel.AUTOMATIC;
        }
        String modalityString;
        // Only with fastForward; a non-numeric preference is ignored through the catch, and a
        // number that fromInt maps to null leaves the detected modality and level unchanged.
        if (fastForward 
                && (modalityString = this.preferences.getString("manual_trip_modality", null)) != null) {
            try {
                ModalityType manualModality = ModalityType.fromInt(Integer
                        .parseInt(modalityString));
                if (manualModality != null) {
                    modality = manualModality;
                    level = DecisionLevel.MANUAL;
                }
            } catch (NumberFormatException ex) {
            }
        }
        // The client id uses the start time in seconds, e.g. a start of 5000 gives 5.
        storeTripMeasurement(currentTrip.getStartTime(), endTime,
                currentTrip.getDistance(),
                TripType.ENROUTE, modality, level,
                buildClientId(currentTrip.getStartTime() / 1000, fastForward));
    }


    /**
     * Needs a prefix of exactly two characters, otherwise null: with prefix "AB" and startSeconds
     * 5, fastForward gives "A5" and the normal path gives "B5".
     */
    private String buildClientId(long startSeconds, boolean fastForward) {
        String prefix = this.preferences.getString("client.clientIDPrefix", null);
        return (prefix == null || prefix.length() != 2)
                ? null
                        : prefix.substring(fastForward ? 0 : 1, fastForward ? 1 : 2)
                        + startSeconds;
    }

    /**
     * Static trips keep the caller's modality as is, with decision level NONE and no preference
     * override.
     */
    protected void storeStaticTrip(long startTime, long endTime, double distance, ModalityType modality, boolean fastForward) {
        storeTripMeasurement(startTime, endTime, distance, TripType.STATIC,
                modality, DecisionLevel.NONE, buildClientId(startTime / 1000, fastForward));
    }

    private void storeTripMeasurement(long startTime, long endTime,
            double distance, TripType type, ModalityType modality,
            DecisionLevel level, String clientId) {
        // Trips of 1000 or less in duration are dropped with a warning, and listeners get no
        // tripAdded call for them.
        if (endTime - startTime > 1000) {
            logger.info("LocationCollector",
                    "Storing trip from " + TimeFormatter.formatTime(startTime) + " to " + TimeFormatter.formatTime(endTime)
                            + " (distance: " + distance + ") as "
                            + type.toString());
            try {

                // Average speed is distance per second: distance 500 over 100000 ms gives 1000 *
                // 500 / 100000 = 5.0.
                measurementStore.insertTrip(startTime, DeviceUtils.getDeviceId(),
                        endTime, distance, type, modality,
                        level, ModalityRole.UNKNOWN,
                        TravelObjectiveType.UNKNOWN,
                        (endTime <= startTime ? 0 : (1000.0 * distance / (endTime
                                - startTime))), 0, clientId);
            } catch (SQLiteException e) {
                logger.error("LocationCollector",
                        "Error storing trip measurement", e);
            }

            if (tripLog != null) {
                // Same figure as stored, e.g. 500 / (100000 / 1000) = 5.0; infinite or NaN results
                // are written as 0.
                double avgSpeed = distance
                        / ((double) (endTime - startTime) / 1000);
                if (Double.isInfinite(avgSpeed) || Double.isNaN(avgSpeed)) {
                    avgSpeed = 0;
                }

                tripLog.printf(
                        Locale.ENGLISH,
                        "%s,%s,%s,%f,%f,%s%n",
                        TimeFormatter.formatTime(clock.getTimestamp()),
                        TimeFormatter.formatTime(startTime),
                        TimeFormatter.formatTime(endTime),
                        distance,
                        avgSpeed,
                        type.toString());
            }

            // Reached even when the insert failed and was only logged, so listeners hear tripAdded
            // for a trip that may not be in the store.
            awaitingFirstTrip = false;
            // notify listeners that a trip was added.
            for (TripListener listener : getListeners()) {
                listener.tripAdded();
            }
        } else {
            logger.warning("LocationCollector",
                    "Attempt to store trip with duration < 1s - discarded");
        }
    }

    /**
     * Requires a trip started by startTrip; with currentTrip null this throws a
     * NullPointerException.
     */
    protected void changeTripType(TripType type) {
        currentTrip.setType(type);
        notifyListeners(false);
    }

    /**
     * Replaces any previous trip without storing it; storing is left to the subclass through
     * storeTrip.
     */
    protected void startTrip(long at, TripType type) {
        currentTrip = new Trip(at, type);
        notifyListeners(false);
    }

    /**
     * Commits distance and clears the pending part, then notifies with the realtime flag set.
     */
    protected void addDistance(double distance) {
        currentTrip.addDistance(distance);
        notifyListeners(true);
    }

    /**
     * With no current trip the snapshot is null and each listener's notify receives null.
     */
    public void notifyListeners(boolean realTimeTrip) {
        ArrayList<TripListener> listeners = getListeners();
        Trip trip = snapshotTrip(realTimeTrip);
        for (TripListener listener : listeners) {
            listener.notify(trip);
        }
    }

    /**
     * A null value also ends in the catch, since Integer.parseInt rejects null, and
     * Boolean.parseBoolean(null) returns false.
     */
    protected boolean parseBoolean(String value) {
        try {
            // A number is a minimum SDK level, so "21" is enabled on API 21 and up. Otherwise
            // only "true", in any case, enables it.
            int minVersion = Integer.parseInt(value);
            return Build.VERSION.SDK_INT >= minVersion;
        } catch (NumberFormatException e) {
            // not a number, just parse it as a boolean
            return Boolean.parseBoolean(value);
        }
    }
    public abstract void onMeasurement(long timestamp, Object measurement);

    public abstract void onStart();

    public abstract void onStop();

    public long getUpdateInterval() {
        return 120000L;
    }

    /**
     * A class which stores information about a trip.
     */
    public class Trip implements Cloneable {
        protected TripType type;
        /**
         * Committed distance; currentDistance is a pending part added on top by getDistance. E.g.
         * distance 100 and setCurrentDistance(30) give 130; addDistance(40) then gives 140 with
         * nothing pending.
         */
        private double distance;
        private long startTime;
        private double currentDistance;
        private ModalityType currentModality = ModalityType.UNKNOWN;
        /**
         * Closed time per modality; the open interval of currentModality runs from
         * modalityStartTime and is added only when read or closed.
         */
        private Map<ModalityType, Long> modalityDurations = new HashMap<ModalityType, Long>();
        private long modalityStartTime;
        protected boolean completed;
        private boolean snapshot = false;

        protected Trip(long startTime, TripType type) {
            this.startTime = startTime;
            this.type = type;
            this.distance = 0;
            this.modalityStartTime = startTime;
            this.completed = false;
        }

        /**
         * Returns a copy of this trip, marked with the given snapshot flag.
         */
        public Trip copy(boolean realTime) {
            // Constructor fields are overwritten below so the copy matches this trip's state, not
            // a fresh one.
            Trip trip = new Trip(this.startTime, this.type);
            trip.distance = this.distance;
            trip.currentDistance = this.currentDistance;
            trip.currentModality = this.currentModality;
            trip.modalityStartTime = this.modalityStartTime;
            // The map is copied, so later setModality calls on the original leave the copy as taken.
            trip.modalityDurations = new HashMap<ModalityType, Long>(this.modalityDurations);
            trip.completed = this.completed;
            trip.snapshot = realTime;
            return trip;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public double getDistance() {
            return this.distance + this.currentDistance;
        }

        public TripType getType() {
            return this.type;
        }

        protected void addDistance(double distance) {
            this.distance += distance;
            this.currentDistance = 0;
        }

        protected void setType(TripType type) {
            this.type = type;
            // reset distance for static trip
            if (type == TripType.STATIC) {
                this.distance = 0;
            }
        }

        public boolean isSnapshot() {
            return snapshot;
        }

        /**
         * Only modalities present in the map compete, so a trip with no setModality call yet
         * reports UNKNOWN. E.g. WALK closed at 60000 and current BIKE open for 90000 makes BIKE
         * dominant; ties keep whichever came first in HashMap order.
         */
        public ModalityType getDominantModality() {
            // the current modality's running time counts toward its duration
            long max = 0;
            ModalityType dominantModalityType = ModalityType.UNKNOWN;
            for (Map.Entry<ModalityType, Long> modalityDuration : modalityDurations
                    .entrySet()) {
                long current = modalityDuration.getValue();
                if (modalityDuration.getKey() == this.currentModality) {
                    current += clock.getTimestamp()
                            - modalityStartTime;
                }
                if (current > max) {
                    max = current;
                    dominantModalityType = modalityDuration.getKey();
                }
            }
            return dominantModalityType == ModalityType.CAR ? ModalityType.UNKNOWN
                    : dominantModalityType;
        }

        /**
         * Closes the old modality's interval by adding the elapsed clock time, then opens the new
         * one with a 0 entry. E.g. UNKNOWN from start 0, switched to WALK at clock 5000, leaves
         * UNKNOWN at 5000 and WALK at 0 from 5000.
         */
        public void setModality(ModalityType modality) {
            if (modality != this.currentModality) {
                long time = clock.getTimestamp();
                long duration = time
                        - modalityStartTime;
                Long modalityDuration = modalityDurations
                        .get(currentModality);

                modalityDurations
                        .put(currentModality,
                                (modalityDuration == null ? duration
                                        : modalityDuration + duration));
                this.currentModality = modality;
                this.modalityStartTime = time;
                if (!modalityDurations
                        .containsKey(this.currentModality)) {
                    modalityDurations.put(this.currentModality,
                            0L);
                }
            }
        }


        /**
         * Overwrites rather than adds, so each call replaces the previous pending value.
         */
        public void setCurrentDistance(double dist) {
            this.currentDistance = dist;
        }

        protected void setDistance(double dist) {
            this.distance = dist;
        }
    }

}
