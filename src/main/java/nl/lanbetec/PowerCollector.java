/*
 * Records battery level and plug state from battery sensor callbacks, writing a row only when
 * either value changes. start and stop register and unregister this listener on the hub's battery
 * sensor once each, guarded by running.
 */
package nl.lanbetec;

import android.database.sqlite.SQLiteException;
import android.os.BatteryManager;

import nl.lanbetec.movesmarter.measurement.sensor.impl.BatteryMeasurement;

public class PowerCollector implements Startable, SensorListener {
	
	private boolean running = false;
	private SensorHub sensorManager;
	private MeasurementStore measurementStore;
	/**
	 * -1 sentinels make the first reading always stored, since the computed state is never -1.
	 */
	private int lastLevel = -1;
	private int lastState = -1;

	public PowerCollector(SensorHub sensorManager, MeasurementStore measurementStore) {
		this.sensorManager = sensorManager;
		this.measurementStore = measurementStore;
	}

	@Override
	public void onMeasurement(long time, Object object) {
		try {
			BatteryMeasurement batteryMeasurement = (BatteryMeasurement)object;
			// AC power (status 1) maps to state 2, USB (status 2) to state 3, and any other status to 1.
			int state=1;
			 if(batteryMeasurement.getStatus()==BatteryManager.BATTERY_PLUGGED_AC){
				 state=2;
			 }
			 if(batteryMeasurement.getStatus()==BatteryManager.BATTERY_PLUGGED_USB){
				 state=3;
			 }
			 // only store when level or state changed
			 if(lastLevel != batteryMeasurement.getLevel() || state != lastState){
				// If this insert throws, lastLevel and lastState stay unchanged, so the same
				// reading is retried on the next callback.
				measurementStore.insertPowerState(time, DeviceUtils.getDeviceId(), batteryMeasurement.getLevel(), state );
				lastLevel = batteryMeasurement.getLevel();
				lastState=state;
			 }
		} catch (SQLiteException e) {
			Log.d("PowerCollector", "Failed to store power measurement",e);
		}
	}
	
	@Override
	public synchronized void start() {
		if(!running) {
			running = true;
			sensorManager.getBatterySensor().register(this, false);
			sensorManager.getBatterySensor().start();
		}
	}

	@Override
	public synchronized void stop() {
		if(running) {
			sensorManager.getBatterySensor().unregister(this);
			sensorManager.getBatterySensor().stop();
			running = false;
		}
	}
	
}
