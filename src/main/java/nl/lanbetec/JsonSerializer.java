/*
 * Converts domain objects into org.json JSONObjects by looking up a producer for the object's
 * exact runtime class in a static map and calling it. Each producer copies getter values into a
 * new JSONObject, usually leaving out optional fields that are null. The measurement producers
 * share MeasurementProducer, which writes reading, time and timezone, and also id, validity and
 * quality when they are present, dividing the time values by 1000. Nested values, such as a
 * measurement's reading and a trip's places and vehicle, go back through the same static toJson,
 * so every nested type needs its own entry in the map.
 */
package nl.lanbetec;

import java.util.HashMap;
import java.util.Map;

import nl.lanbetec.movesmarter.measurement.domain.AccelerometerSample;
import nl.lanbetec.movesmarter.measurement.domain.BaseMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.BatteryStatus;
import nl.lanbetec.movesmarter.measurement.domain.ClientMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.ErrorReport;
import nl.lanbetec.movesmarter.measurement.domain.EventRecord;
import nl.lanbetec.movesmarter.measurement.domain.InfraSegmentImpl;
import nl.lanbetec.movesmarter.measurement.domain.LocationFix;
import nl.lanbetec.movesmarter.measurement.domain.MovementSample;
import nl.lanbetec.movesmarter.measurement.domain.Place;
import nl.lanbetec.movesmarter.measurement.domain.ReadingMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.SensingEvent;
import nl.lanbetec.movesmarter.measurement.domain.Trip;
import nl.lanbetec.movesmarter.measurement.domain.Vehicle;
import nl.lanbetec.movesmarter.measurement.domain.SLLocation;
import nl.lanbetec.movesmarter.measurement.domain.SLMeasurement;
import nl.lanbetec.movesmarter.measurement.domain.SLPersonalPlace;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.DataQuality;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSerializer {

	/**
	 * Common shape of every registered producer; the static toJson calls it through a raw
	 * reference, so the generic type is not checked at the call.
	 */
	private interface JsonProducer<T> {
		public JSONObject toJson(T sample) throws JSONException;
	}

	static class AccelerometerProducer implements JsonProducer<AccelerometerSample> {
		@Override
		public JSONObject toJson(AccelerometerSample sample) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("rawx", sample.getRawX());
			result.put("rawy", sample.getRawY());
			result.put("rawz", sample.getRawZ());
			result.put("accuracy", sample.getAccuracy());
			return result;
		}
	};
	
	/**
	 * Writes only the segment's coordinates, as an array of latitude/longitude objects under
	 * "locations"; an empty location list yields an empty array.
	 */
	static class LocationsProducer implements JsonProducer<InfraSegmentImpl> {

		@Override
		public JSONObject toJson(InfraSegmentImpl segment) throws JSONException {
			JSONArray locations = new JSONArray();
			for (SLLocation location : segment.getLocations()) {
				JSONObject jsonLocation = new JSONObject();
				jsonLocation.put("latitude", location.getLatitude());
				jsonLocation.put("longitude", location.getLongitude());
				locations.put(jsonLocation);
			}
			JSONObject segmentObject = new JSONObject();
			segmentObject.put("locations", locations);
			return segmentObject;
		}
	};
	
	static class LocationFixProducer implements JsonProducer<LocationFix> {
		@Override
		public JSONObject toJson(LocationFix fix) throws JSONException {
			JSONObject location = new JSONObject();
			location.put("latitude", fix.getLatitude());
			location.put("longitude", fix.getLongitude());
			if (fix.getAccuracy() != null)
				location.put("accuracy", fix.getAccuracy());
			if (fix.getAltitude() != null)
				location.put("altitude", fix.getAltitude());
			return location;
		}
	};
	
	/**
	 * Not a JsonProducer itself: the measurement subclasses call its toJson from their typed
	 * overrides so that they share the common measurement fields.
	 */
	static class MeasurementProducer {
		public JSONObject toJson(SLMeasurement measurement) throws JSONException {
			// Integer division truncates to whole thousands, so 12345 becomes 12; the truncated
			// value is kept so that validity below is measured from the same start.
			long time = measurement.getTimestamp() / 1000;
			JSONObject result = new JSONObject();
			// The reading is serialized through the static dispatch, so its runtime class must be
			// registered or a JSONException is thrown.
			result.put("reading", JsonSerializer.toJson(measurement.getReading()));
			result.put("time", time);
			result.put("timezone", measurement.getTimezone() / 1000);

			// A null, zero or negative id is left out of the object.
			if (measurement.getId() != null && measurement.getId() > 0)
				result.put("id", measurement.getId());
			if (measurement.getValidity() != null)
				result.put("validity", (measurement.getTimestamp() + measurement.getValidity()) / 1000 - time);
			if (measurement.getQuality() != null)
				result.put("quality", measurement.getQuality().getValue());
			return result;
		}
	}

	/**
	 * Registered for BaseMeasurement and writes only the shared measurement fields.
	 */
	static class DefaultMeasurementProducer extends MeasurementProducer implements JsonProducer<BaseMeasurement> {
		@Override
		public JSONObject toJson(BaseMeasurement measurement) throws JSONException {
			return super.toJson(measurement);
		}
	}

	static class ReadingMeasurementProducer extends MeasurementProducer implements JsonProducer<ReadingMeasurement> {
		@Override
		public JSONObject toJson(ReadingMeasurement measurement) throws JSONException {
			return super.toJson(measurement);
		}
	}

	static class MovementProducer extends MeasurementProducer implements JsonProducer<MovementSample> {
		@Override
		public JSONObject toJson(MovementSample movement) throws JSONException {
			// Starts from the shared measurement fields and adds the optional location details;
			// the location must be a non-null LocationFix, since it is cast and then dereferenced.
			JSONObject result = super.toJson(movement);
			LocationFix location = (LocationFix) movement.getLocation();
			if (location.getBearing() != null)
				result.put("bearing", location.getBearing());
			if (location.getSpeed() != null)
				result.put("speed", location.getSpeed());
			
			if (location.getModality() != null)
				result.put("modality", location.getModality());
			
			if (location.getCorridor() != null)
				result.put("corridor", location.getCorridor());
			return result;
		}
	};

	static class BatteryProducer implements JsonProducer<BatteryStatus> {

		@Override
		public JSONObject toJson(BatteryStatus reading) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("batteryPercentage", reading.getBatteryPercentage());
			result.put("source", reading.getSource());
			return result;
		}
	}

	/**
	 * The timestamp is written unchanged, unlike measurement times, which are divided by 1000.
	 */
	static class EventProducer implements JsonProducer<EventRecord> {

		@Override
		public JSONObject toJson(EventRecord record) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("timestamp", record.getTimestamp());
			if (record.getMessage() != null)
				result.put("message", record.getMessage());
			if (record.getDescription() != null)
				result.put("description", record.getDescription());
			return result;
		}
	}

	static class PlaceProducer implements JsonProducer<Place> {

		@Override
		public JSONObject toJson(Place record) throws JSONException {
			JSONObject result = new JSONObject();

			// Same rule as for measurements: only a positive id is written.
			if (record.getId() != null && record.getId() > 0)
				result.put("id", record.getId());

			result.put("name", record.getName());
			result.put("type", record.getType());
			if (record.getLevel() != null)
				result.put("level", record.getLevel());
			result.put("latitude", record.getLatitude());
			result.put("longitude", record.getLongitude());

			if (record.getAccuracy() != null)
				result.put("accuracy", record.getAccuracy());
			if (record.getLastChanged() != null)
				result.put("lastChanged", record.getLastChanged() / 1000);

			return result;
		}
	}

	static class ErrorProducer implements JsonProducer<ErrorReport> {

		@Override
		public JSONObject toJson(ErrorReport record) throws JSONException {
			JSONObject result = new JSONObject();

			result.put("message", record.getMessage());
			result.put("trace", record.getTrace());
			result.put("source", record.getSource());
			return result;
		}
	}

	static class TripProducer extends MeasurementProducer implements JsonProducer<Trip> {

		@Override
		public JSONObject toJson(Trip trip) throws JSONException {
			// Builds a fresh object instead of calling the inherited MeasurementProducer.toJson,
			// so a trip carries no reading, time, timezone, id, validity or quality.
			JSONObject result = new JSONObject();

			result.put("averageSpeed", trip.getSpeed());
			result.put("totalDistance", trip.getDistance());
			// Type, modality, modality level, user role and main objective are dereferenced
			// without null checks, so each must be set; only vehicle level and vehicle are
			// optional.
			result.put("tripType", trip.getType().getValue());
			result.put("tripModality", trip.getModality().getValue());
			result.put("tripModalityLevel", trip.getModalityLevel().getValue());

			JSONArray places = new JSONArray();

			// Check for [null]
			if (trip.getPlaces() != null)
				for (SLPersonalPlace place : trip.getPlaces()) {
					// Each place goes through the static dispatch keyed by runtime class; a null
					// places list still writes an empty tripPlaces array.
					JSONObject jsonPlace = JsonSerializer.toJson(place);
					places.put(jsonPlace);
				}

			// Save places
			result.put("tripPlaces", places);

			// Save user role
			result.put("userRole", trip.getUserRole().getValue());

			result.put("tripMainObjective", trip.getMainObjective().getValue());
			result.put("numberOfPassengers", trip.getNumberOfPassengers());

			if (trip.getVehicleLevel() != null)
				result.put("vehicleLevel", trip.getVehicleLevel().getValue());

			// Check for [null] on vehicle
			if (trip.getVehicle() != null) {
				// Add vehicle to JSON data
				result.put("vehicle", JsonSerializer.toJson(trip.getVehicle()));
			}

			return result;
		}

	}

	
	static class ClientMeasurementProducer extends MeasurementProducer implements JsonProducer<ClientMeasurement> {
		@Override
		public JSONObject toJson(ClientMeasurement entity) throws JSONException {
			JSONObject result =  super.toJson(entity);
			if (entity.getClientId() != null)
				result.put("clientId", entity.getClientId());
			return result;
		}
	}
	
	/**
	 * Builds the same outer shape as MeasurementProducer (reading, time, timezone, validity,
	 * quality) by hand, nesting the sensing flags and state under "reading"; no id is written.
	 */
	static class StateMeasurementProducer implements JsonProducer<SensingEvent> {

		@Override
		public JSONObject toJson(SensingEvent entity) throws JSONException {
			JSONObject state = new JSONObject();
			state.put("isSensing", entity.isSensing());
			state.put("isManual", entity.isManual());
			state.put("measurementType", entity.getMeasurementType());
			state.put("stateName", entity.getStateName());
			state.put("stateValue",  entity.getStateValue());
			
			JSONObject result = new JSONObject();
			result.put("reading", state);
			// Time and timezone are divided by 1000, as in MeasurementProducer.
			result.put("time",  entity.getTime() / 1000);
			result.put("timezone", entity.getTimezone() / 1000);
			result.put("validity", 1L); // state measurements are always valid
			result.put("quality", DataQuality.GOOD.getValue());
			return result;
		}
		
	}
	
	/**
	 * Fuel type and modality type are dereferenced for their values and so must be non-null; the
	 * other descriptive fields are left out when null.
	 */
	static class VehicleProducer implements JsonProducer<Vehicle> {

		@Override
		public JSONObject toJson(Vehicle entity) throws JSONException {
			JSONObject result = new JSONObject();
			result.put("id", entity.getId());
			if (entity.getOwnerId() != null)
				result.put("ownerId", entity.getOwnerId());
			result.put("fuelType", entity.getFuelType().getValue());
			result.put("modalityType", entity.getModalityType().getValue());
			if (entity.getVehicleName() != null)
				result.put("vehicleName", entity.getVehicleName());
			if (entity.getVehicleType() != null)
				result.put("vehicleType", entity.getVehicleType());
			if (entity.getVehicleBrandName() != null)
				result.put("vehicleBrandName", entity.getVehicleBrandName());
			if (entity.getVehicleIdentificationCode() != null)
				result.put("vehicleIdentificationCode", entity.getVehicleIdentificationCode());
			if (entity.getOwnerStartTime() != null)
				result.put("ownerStartTime", entity.getOwnerStartTime());
			if (entity.getOwnerEndTime() != null)
				result.put("ownerEndTime", entity.getOwnerEndTime());
			return result;
		}
		
	}
	
	/**
	 * Keys are exact classes: toJson looks up getClass(), so an instance of a subclass of a
	 * registered type finds no producer. The map is filled once in the static initializer and only
	 * read afterwards.
	 */
	static Map<Class<?>, JsonProducer<?>> producers = new HashMap<Class<?>, JsonProducer<?>>();
	static {
		producers.put(AccelerometerSample.class, new AccelerometerProducer());
		producers.put(InfraSegmentImpl.class, new LocationsProducer());
		producers.put(LocationFix.class, new LocationFixProducer());
		producers.put(MovementSample.class, new MovementProducer());
		producers.put(EventRecord.class, new EventProducer());
		producers.put(Place.class, new PlaceProducer());
		producers.put(BatteryStatus.class, new BatteryProducer());
		producers.put(ReadingMeasurement.class, new ReadingMeasurementProducer());
		producers.put(Trip.class, new TripProducer());
		producers.put(ClientMeasurement.class, new ClientMeasurementProducer());
		producers.put(SensingEvent.class, new StateMeasurementProducer());
		producers.put(ErrorReport.class, new ErrorProducer());
		// BaseMeasurement instances match only this entry, since the lookup does not walk the
		// class hierarchy.
		producers.put(BaseMeasurement.class, new DefaultMeasurementProducer());
		producers.put(Vehicle.class, new VehicleProducer());
	}

	@SuppressWarnings("unchecked")
	public static <T> JSONObject toJson(T object) throws JSONException {
		@SuppressWarnings("rawtypes")
		JsonProducer producer = producers.get(object.getClass());
		if (producer == null)
			throw new JSONException("No JSONProducer for " + object.getClass().getName());
		return producer.toJson(object);
	}

}
