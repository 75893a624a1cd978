/*
 * Creates one instance of each device sensor for the given context and hands them out through
 * getters. The has... methods test at call time whether the device can supply a capability. The
 * sensor objects themselves are built in any case. The network sensor is given the network, wakeup
 * and location sensors as a list of configurable sensors.
 */
package nl.lanbetec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.util.Arrays;

import nl.lanbetec.movesmarter.measurement.sensor.impl.AccelerometerSensor;
import nl.lanbetec.movesmarter.measurement.sensor.impl.ActivitySensor;
import nl.lanbetec.movesmarter.measurement.sensor.impl.BatterySensor;
import nl.lanbetec.movesmarter.measurement.sensor.impl.ConfigurableSensor;
import nl.lanbetec.movesmarter.measurement.sensor.impl.NetworkSensor;
import nl.lanbetec.movesmarter.measurement.sensor.impl.WakeupSensor;

/**
 * The device's sensors, one instance of each.
 */
public class SensorHub {
	private final Context context;
	private final NetworkSensor networkSensor;
	private final WakeupSensor wakeupSensor;
	private final CorridorService locationSensor;
	private final ActivitySensor activitySensor;
	private final AccelerometerSensor accelerometerSensor;
	private final BatterySensor batterySensor;

	public SensorHub(Context context) {
		this.context = context;
		networkSensor = new NetworkSensor(context);
		wakeupSensor = new WakeupSensor(context);
		locationSensor = new CorridorService(context);
		activitySensor = new ActivitySensor(context);
		accelerometerSensor = new AccelerometerSensor(context);
		batterySensor = new BatterySensor(context);
		// The list is fixed at construction and holds the same instances the getters return.
		networkSensor.setHubSensors(Arrays.<ConfigurableSensor> asList(networkSensor, wakeupSensor, locationSensor));
	}

	public NetworkSensor getNetworkSensor() {
		return networkSensor;
	}

	public WakeupSensor getWakeupSensor() {
		return wakeupSensor;
	}

	/**
	 * True when the device has the fused location provider.
	 */
	public boolean hasLocationSensor() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A missing LocationManager counts as having no location sensor, rather than throwing.
		return locationManager != null && locationManager.getAllProviders().contains(LocationManager.FUSED_PROVIDER);
	}

	public CorridorService getLocationSensor() {
		return locationSensor;
	}

	/**
	 * The configurable sensor is the same object that getNetworkSensor returns.
	 */
	public ConfigurableSensor getConfigurableSensor() {
		return networkSensor;
	}

	/**
	 * True when Google Play Services, which recognises activities, is installed.
	 */
	public boolean hasActivitySensor() {
		try {
			// The package info itself is ignored; the lookup only tests whether the package is
			// installed, and NameNotFoundException means it is not.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public ActivitySensor getActivitySensor() {
		return activitySensor;
	}

	public boolean hasAccelerometer() {
		// Presence is left to the sensor itself, unlike the location and activity checks here.
		return accelerometerSensor.isPresent();
	}

	public AccelerometerSensor getAccelerometerSensor() {
		return accelerometerSensor;
	}

	public BatterySensor getBatterySensor() {
		return batterySensor;
	}
}
