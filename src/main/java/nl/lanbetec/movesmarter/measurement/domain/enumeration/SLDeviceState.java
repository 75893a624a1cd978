/*
 * Names of device capabilities that are switched off or not granted; these constants carry no
 * numeric code.
 */
package nl.lanbetec.movesmarter.measurement.domain.enumeration;

/**
 * A capability of the device that is missing or disabled.
 */
public enum SLDeviceState {
	GPSDisabled, WifiDisabled, NetworkLocationDisabled, NoConnectivity, NoCoarseLocationPermission, NoFineLocationPermission
}
