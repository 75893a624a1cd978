/*
 * A callback interface with one no-argument notice for each kind of server data that can change.
 * There is also a device-state notice that carries the set of capabilities now missing or
 * disabled.
 */
package nl.lanbetec.movesmarter.measurement.comms;

import java.util.EnumSet;

import nl.lanbetec.movesmarter.measurement.domain.enumeration.SLDeviceState;

/**
 * Told by the CommsManager when data from or for the server has changed.
 */
public interface CommsListener {

	void tripsChanged();

	void userPropertiesChanged();

	void sensingConfigurationChanged();

	void awardsChanged();

	void incentivesChanged();

	void mobilityProfilesChanged();

	/**
	 * @param deviceStates
	 *            the capabilities that are now missing or disabled
	 */
	void deviceStateChanged(EnumSet<SLDeviceState> deviceStates);
}
