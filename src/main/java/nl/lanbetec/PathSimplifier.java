package nl.lanbetec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Ramer-Douglas-Peucker simplification on raw latitude and longitude, so tolerance is in degrees.
 */
public final class PathSimplifier {

  /**
   * Simplify a GPS path using the Ramer-Douglas-Peucker method.
   *
   * @param path input gps path
   * @param tolerance the degree of simplification
   * @param lineList indexes of corners in simplified path
   * @return simplified path
   */
  public static List<GpsLocation> simplify(final List<GpsLocation> 
      path, final double tolerance, 
      List<Integer> lineList) {
      
    // Point 0 will definitely be on the border of the corridor.
    List<GpsLocation> finalPath = path;
    List<Integer> listOfLines = lineList;
 
    if (finalPath == null)
      return Collections.emptyList();

    // Paths of fewer than three points come back unchanged and lineList is not touched.
    if (finalPath.size() < 3)
      return finalPath;

    // Skip over final points near the first.
    int last = finalPath.size() - 1;
    if (listOfLines == null) {
      listOfLines = new LinkedList<Integer>();
    }

    listOfLines.add(0);
    // The original last index is recorded before trailing points are trimmed, so the result still
    // ends with the path's final point.
    listOfLines.add(last);

    // Trailing points within 1e-7 degrees of the first are skipped, because a zero-length base
    // makes perpendicularDistance divide by zero.
    while (Math.abs(finalPath.get(0).getLatitude()
        - finalPath.get(last).getLatitude()) < 1e-7
        && Math.abs(finalPath.get(0).getLongitude() 
        - finalPath.get(last).getLongitude()) < 1e-7) {
      last--;
      if (last == 0)
        break;
    }

    if (last == 0) {
      finalPath = new ArrayList<GpsLocation>(2);
      // All points coincide with the first, so both entries are path.get(0).
      finalPath.add(path.get(0));
      finalPath.add(path.get(last));
    } else {
      // A path that returns to its start keeps the point where the trimmed range ends.
      if (last < finalPath.size() - 1) {
        listOfLines.add(last);
      }

      // Search stack-based for corners on border of corridor.
      simplifyRange(finalPath, 0, last, tolerance, listOfLines);

      // Split at corners.

      int newSize = listOfLines.size();
      List<GpsLocation> newPath = new ArrayList<GpsLocation>(newSize);
      // Recursion adds corner indices in discovery order; sorting restores path order.
      Collections.sort(listOfLines);
      for (Integer index : listOfLines) {
        newPath.add(finalPath.get(index));
      }
      finalPath = newPath;
    }

    return finalPath;
  }

  private static void simplifyRange(final List<GpsLocation>
      path, final int first, final int last, final double tolerance, 
      final List<Integer> listOfLines) {
    double maxDistance = 0.0;
    double distance;
    int index = 0;

    for (int i = first;i < last;i++) {
      distance = perpendicularDistance(path.get(first), 
          path.get(last), path.get(i));
      if (distance > maxDistance) {
        index = i;
        maxDistance = distance;
      }
    }

    // index stays 0 when no point is farther than zero from the base, so this ends the recursion.
    if (maxDistance > tolerance && index != 0) {
      listOfLines.add(index);
      simplifyRange(path, first, index, tolerance, listOfLines);
      simplifyRange(path, index, last, tolerance, listOfLines);
    }
  }

  private static double perpendicularDistance(final GpsLocation a,
      final GpsLocation b, final GpsLocation c) {
    // Triangle area by the shoelace formula. With a=(0,0), b=(0,2) and c=(1,1), the area is 1, the
    // base is 2 and the distance is 2*1/2 = 1.
    double area = Math.abs(.5 * (a.getLatitude() 
        * b.getLongitude() + b.getLatitude() * c.getLongitude() 
        + c.getLatitude() * a.getLongitude() - b.getLatitude() 
        * a.getLongitude() - c.getLatitude() * b.getLongitude() 
        - a.getLatitude() * c.getLongitude()));
    double bottom = Math.hypot(a.getLatitude() - b.getLatitude(), 
        a.getLongitude() - b.getLongitude());
    return area / bottom * 2;
  }

}
