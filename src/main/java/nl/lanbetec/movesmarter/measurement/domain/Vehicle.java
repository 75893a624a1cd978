/*
 * Reads a trip's vehicle from JSON. Enum codes become constants, with UNKNOWN as the fallback, and
 * the text and owner values are kept as sent. Only the id and the two enums have non-null
 * defaults; every other field is null when its key is absent or JSON null.
 */
package nl.lanbetec.movesmarter.measurement.domain;

import nl.lanbetec.movesmarter.measurement.domain.enumeration.FuelType;
import nl.lanbetec.movesmarter.measurement.domain.enumeration.ModalityType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The vehicle of a trip, as the backend sends it.
 */
public class Vehicle {
	private final long id;
	private final Long ownerId;
	private final FuelType fuelType;
	private final ModalityType modalityType;
	private final String vehicleName;
	private final String vehicleType;
	private final String vehicleBrandName;
	private final String vehicleIdentificationCode;
	private final Long ownerStartTime;
	private final Long ownerEndTime;

	/**
	 * Reads VehicleProducer's form; unknown fuel and modality values read as UNKNOWN.
	 */
	public Vehicle(JSONObject o) throws JSONException {
		// A missing id reads as 0, so the constructor never throws for it.
		id = o.optLong("id");
		// The owner id is null when absent, not 0.
		ownerId = BaseMeasurement.optLong(o, "ownerId");
		// A missing code reads as 0 before the lookup; a null result becomes UNKNOWN.
		FuelType fuel = FuelType.fromInt(o.optInt("fuelType"));
		fuelType = fuel == null ? FuelType.UNKNOWN : fuel;
		// The same fallback applies to the modality, so getModalityType never returns null.
		ModalityType modality = ModalityType.fromInt(o.optInt("modalityType"));
		modalityType = modality == null ? ModalityType.UNKNOWN : modality;
		vehicleName = BaseMeasurement.optString(o, "vehicleName");
		vehicleType = BaseMeasurement.optString(o, "vehicleType");
		vehicleBrandName = BaseMeasurement.optString(o, "vehicleBrandName");
		vehicleIdentificationCode = BaseMeasurement.optString(o, "vehicleIdentificationCode");
		// The owner times are kept exactly as the server sent them, with no seconds-to-ms step,
		// unlike the times in the other domain classes.
		ownerStartTime = BaseMeasurement.optLong(o, "ownerStartTime");
		ownerEndTime = BaseMeasurement.optLong(o, "ownerEndTime");
	}

	public long getId() {
		return id;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public FuelType getFuelType() {
		return fuelType;
	}

	public ModalityType getModalityType() {
		return modalityType;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public String getVehicleBrandName() {
		return vehicleBrandName;
	}

	public String getVehicleIdentificationCode() {
		return vehicleIdentificationCode;
	}

	public Long getOwnerStartTime() {
		return ownerStartTime;
	}

	public Long getOwnerEndTime() {
		return ownerEndTime;
	}
}
