/*
 * Tests ScatterParams, which keeps a sliding window of fixes and reports whether they are
 * scattering. The parameter string has four ';'-separated fields: window size, a decimal second
 * value, the minimum number of fixes and a decimal distance limit. As the test comments show,
 * scattering means the straight distance from the first to the last fix is short compared with the
 * path through all fixes, and the fixes stay within the distance limit. Invalid strings bring back
 * the defaults while getParams still returns what was passed in.
 */
package nl.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScatterParamsTest {

	private static GpsLocation at(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return new GpsLocation(0, location);
	}

	/**
	 * Applies the parameters before adding the fixes, so the window size is in force as they
	 * arrive.
	 */
	private static ScatterParams with(String params, GpsLocation... fixes) {
		ScatterParams scatter = new ScatterParams();
		scatter.setParams(params);
		for (GpsLocation fix : fixes) {
			scatter.add(fix);
		}
		return scatter;
	}

	@Test
	public void jumpingAboutScattersAndTravellingDoesNot() {
		// About 111 m out and back: straight 7 m against a 222 m path.
		assertTrue(with("20;25;3;1000", at(52, 5), at(52.001, 5), at(52, 5.0001)).isScattering());
		// Straight on: first to last equals the path.
		assertFalse(with("20;25;3;1000", at(52, 5), at(52.001, 5), at(52.002, 5)).isScattering());
		// Out and back, but over 1000 m apart.
		assertFalse(with("20;25;3;1000", at(52, 5), at(52.01, 5), at(52, 5.0001)).isScattering());
	}

	@Test
	public void needsTheMinimumNumberOfFixes() {
		// Two fixes are below the minimum of 3, and three fixes are below a minimum of 4.
		assertFalse(with("20;25;3;1000", at(52, 5), at(52.001, 5)).isScattering());
		assertFalse(with("20;25;4;1000", at(52, 5), at(52.001, 5), at(52, 5.0001)).isScattering());
	}

	@Test
	public void badParametersKeepTheDefaults() {
		ScatterParams scatter = with("5;10;2;500");
		assertEquals(5, scatter.getWindowSize());
		// A non-number, too few fields, a zero window and null each fall back to 20;25;3;1000.
		for (String bad : new String[] {"5;x;2;500", "5;10", "0;10;2;500", null}) {
			scatter.setParams(bad);
			assertEquals(bad, scatter.getParams());
			assertEquals(20, scatter.getWindowSize());
			assertEquals("20;25.0;3;1000.0", scatter.toString());
		}
	}

	@Test
	public void windowSlides() {
		// a, b and c head north in a straight line; d goes back to 52.001, so b, c and d go out
		// and back.
		GpsLocation a = at(52, 5), b = at(52.001, 5), c = at(52.002, 5), d = at(52.001, 5.0001);
		ScatterParams scatter = with("3;25;3;1000", a, b, c);
		assertFalse(scatter.isScattering());
		// With a window of 3, adding d pushes out a, leaving b, c and d, an out-and-back run that
		// scatters.
		scatter.add(d);
		assertEquals(3, scatter.getLocations().size());
		assertSame(b, scatter.getLocations().get(0));
		assertTrue(scatter.isScattering());
		// Removing c leaves two fixes, below the minimum of 3.
		scatter.remove(c);
		assertFalse(scatter.isScattering());
		scatter.setParams("1;25;1;1000");
		// After shrinking the window to 1, reset keeps only the newest fix, d.
		scatter.reset();
		assertSame(d, scatter.getLocations().get(0));
		scatter.clear();
		assertTrue(scatter.getLocations().isEmpty());
	}
}
