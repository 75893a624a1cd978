/*
 * Tests PathSimplifier.simplify with a tolerance of 0.0001. The cases cover dropping points on
 * straight runs while keeping corners, reporting the input indices of kept points, null and
 * two-point inputs, identical points, and a path that returns to its start.
 */
package nl.lanbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathSimplifierTest {

	private static GpsLocation at(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return new GpsLocation(0, location);
	}

	@Test
	public void keepsCornersAndDropsStraightPoints() {
		// a, b and c run north along longitude 5.0, then c, d and e run east along 52.002; b and d
		// lie on those straight lines and c is the corner.
		GpsLocation a = at(52.0, 5.0), b = at(52.001, 5.0), c = at(52.002, 5.0), d = at(52.002, 5.002), e = at(52.002, 5.004);
		List<Integer> corners = new ArrayList<>();
		assertEquals(Arrays.asList(a, c, e), PathSimplifier.simplify(Arrays.asList(a, b, c, d, e), 0.0001, corners));
		// The corners list receives the input index of every point that is kept.
		assertEquals(Arrays.asList(0, 2, 4), corners);
	}

	@Test
	public void shortAndDegeneratePaths() {
		// Null input gives an empty list, and a null corners list is accepted.
		assertTrue(PathSimplifier.simplify(null, 0.0001, null).isEmpty());
		List<GpsLocation> two = Arrays.asList(at(52.0, 5.0), at(52.1, 5.0));
		// A two-point path comes back as the same list instance.
		assertSame(two, PathSimplifier.simplify(two, 0.0001, null));
		GpsLocation a = at(52.0, 5.0);
		// Three identical points collapse to the two end points.
		List<GpsLocation> loop = PathSimplifier.simplify(Arrays.asList(a, at(52.0, 5.0), at(52.0, 5.0)), 0.0001, null);
		assertEquals(Arrays.asList(a, a), loop);
	}

	@Test
	public void returnsToStartKeepsTheFarPoint() {
		GpsLocation a = at(52.0, 5.0), far = at(52.01, 5.0), back = at(52.0, 5.0);
		// Start and end coincide, so the start-to-end chord has zero length; the point at 52.005
		// is dropped while the far point at 52.01 is kept.
		List<GpsLocation> path = PathSimplifier.simplify(Arrays.asList(a, at(52.005, 5.0), far, back), 0.0001, null);
		assertEquals(Arrays.asList(a, far, back), path);
	}
}
