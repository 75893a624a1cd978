/*
 * Creates SensingService under Robolectric and sends it sticky battery broadcasts one at a time,
 * then reads the power table to check that a row is added only when the level or the charging
 * source changes.
 */
package nl.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PowerCollectorTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The scale of 100 makes level a percentage; idling the main looper lets the receiver handle
	 * each broadcast before the next one is sent.
	 */
	void battery(int level, int plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void batteryRowsOnlyOnChangeWithTheChargingSource() {
		ServiceController<SensingService> service = Robolectric.buildService(SensingService.class).create();
		battery(50, 0);
		// This repeats the previous state and must add no row.
		battery(50, 0);
		battery(50, BatteryManager.BATTERY_PLUGGED_AC);
		battery(50, BatteryManager.BATTERY_PLUGGED_USB);
		battery(49, BatteryManager.BATTERY_PLUGGED_USB);
		battery(49, BatteryManager.BATTERY_PLUGGED_WIRELESS);
		// The six broadcasts give five rows: the repeat adds none, and wireless charging is stored
		// with the same source value as unplugged.
		assertEquals("50,1|50,2|50,3|49,3|49,1", LocationCollectorTest.q("SELECT level, source FROM power ORDER BY _id"));
		// Destroying the service ends its work so it does not carry over into later tests.
		service.destroy();
	}
}
