/*
 * Holds the reading of a trip: speed, distance, enum classifications, places, vehicle and path.
 * The package-private JSON constructor reads TripProducer's form. It turns enum codes through each
 * type's fromInt and falls back to a default constant when fromInt gives null, except for
 * vehicleLevel. Places and movements are built by their own constructors, so their required fields
 * can make trip parsing throw.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import nl.lanbetec.movesmarter.measurement.domain.enumeration.DecisionLevel;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityRole;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TravelObjectiveType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.TripType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading of a trip measurement. Values the enumerations do not hold read as their
 * UNKNOWN (or NONE, ENROUTE) constant.
 */
public class Trip {
	private final double speed;
	private final double distance;
	private final TripType type;
	private final ModalityType modality;
	private final DecisionLevel modalityLevel;
	/**
	 * The places the trip touches; the list is empty, not null, when none are sent.
	 */
	private final List<SLPersonalPlace> places;
	private final ModalityRole userRole;
	private final TravelObjectiveType mainObjective;
	private final int numberOfPassengers;
	private final DecisionLevel vehicleLevel;
	private final Vehicle vehicle;
	/**
	 * The trip's path comes either from the trip JSON or from the enclosing measurement.
	 */
	private final List<SLMeasurement> locations;

	/**
	 * Stores the values as passed, with no defaults applied.
	 */
	public Trip(double speed, double distance, TripType type, ModalityType modality, DecisionLevel modalityLevel,
			List<SLPersonalPlace> places, ModalityRole userRole, TravelObjectiveType mainObjective,
			int numberOfPassengers, DecisionLevel vehicleLevel, Vehicle vehicle, List<SLMeasurement> locations) {
		this.speed = speed;
		this.distance = distance;
		this.type = type;
		this.modality = modality;
		this.modalityLevel = modalityLevel;
		this.places = places;
		this.userRole = userRole;
		this.mainObjective = mainObjective;
		this.numberOfPassengers = numberOfPassengers;
		this.vehicleLevel = vehicleLevel;
		this.vehicle = vehicle;
		this.locations = locations;
	}

	/**
	 * @param o
	 *            the trip JSON (TripProducer's form)
	 * @param measurement
	 *            the enclosing measurement, where trip details may keep "locations"
	 */
	Trip(JSONObject o, JSONObject measurement) throws JSONException {
		// A missing speed or distance reads as 0.
		speed = o.optDouble("averageSpeed", 0);
		distance = o.optDouble("totalDistance", 0);
		// A missing "tripType" reads as 1 before it is looked up. Only a null result falls back to
		// ENROUTE.
		type = valueOrDefault(TripType.fromInt(o.optInt("tripType", 1)), TripType.ENROUTE);
		// A missing code reads as 0, and the lookup result replaces the default only when it is
		// not null.
		modality = valueOrDefault(ModalityType.fromInt(o.optInt("tripModality")), ModalityType.UNKNOWN);
		modalityLevel = valueOrDefault(DecisionLevel.fromInt(o.optInt("tripModalityLevel")), DecisionLevel.NONE);
		places = places(o.optJSONArray("tripPlaces"));
		userRole = valueOrDefault(ModalityRole.fromInt(o.optInt("userRole")), ModalityRole.UNKNOWN);
		mainObjective = valueOrDefault(TravelObjectiveType.fromInt(o.optInt("tripMainObjective")),
				TravelObjectiveType.UNKNOWN);
		numberOfPassengers = o.optInt("numberOfPassengers");
		// Unlike the other levels, this one has no fallback. It is null when the key is absent,
		// and it can still be null after fromInt.
		vehicleLevel = o.isNull("vehicleLevel") ? null : DecisionLevel.fromInt(o.getInt("vehicleLevel"));
		// A vehicle is built only when the key holds a value.
		vehicle = o.isNull("vehicle") ? null : new Vehicle(o.getJSONObject("vehicle"));
		// Once the trip has its own "locations" key, the measurement is not consulted, even when
		// that value is not an array. When the key is absent, measurement must not be null.
		JSONArray array = o.has("locations") ? o.optJSONArray("locations") : measurement.optJSONArray("locations");
		// A null array gives an empty list.
		locations = MovementSample.list(array);
	}

	/**
	 * Returns fallback only for null; otherwise the value passes through unchanged.
	 */
	private static <T> T valueOrDefault(T value, T fallback) {
		return value == null ? fallback : value;
	}

	private static List<SLPersonalPlace> places(JSONArray array) throws JSONException {
		List<SLPersonalPlace> result = new ArrayList<SLPersonalPlace>();
		for (int i = 0; array != null && i < array.length(); i++) {
			// Every place must have coordinates, or Place throws JSONException.
			result.add(new Place(array.getJSONObject(i)));
		}
		return result;
	}

	/** @return the average speed in m/s */
	public double getSpeed() {
		return speed;
	}

	/** @return the distance in metres */
	public double getDistance() {
		return distance;
	}

	public TripType getType() {
		return type;
	}

	public ModalityType getModality() {
		return modality;
	}

	public DecisionLevel getModalityLevel() {
		return modalityLevel;
	}

	public List<SLPersonalPlace> getPlaces() {
		return places;
	}

	public ModalityRole getUserRole() {
		return userRole;
	}

	public TravelObjectiveType getMainObjective() {
		return mainObjective;
	}

	public int getNumberOfPassengers() {
		return numberOfPassengers;
	}

	public DecisionLevel getVehicleLevel() {
		return vehicleLevel;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	/** @return the trip's fixes (trip details only; empty otherwise) */
	public List<SLMeasurement> getLocations() {
		return locations;
	}
}
