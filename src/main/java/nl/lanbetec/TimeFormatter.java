/*
 * Formats dates as yyyyMMdd-HHmmss or HH:mm:ss in the US locale using shared SimpleDateFormat
 * instances, so each method that touches a formatter is synchronized.
 */
package nl.lanbetec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

  private static SimpleDateFormat m_dateTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
  private static SimpleDateFormat m_timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

  public static synchronized String formatDateTime(Date time) {
    return m_dateTimeFormat.format(time);
  }

  /**
   * Needs no lock itself, since it delegates to the synchronized formatTimeOfDay.
   */
  public static String formatTime(long time) {
    return formatTimeOfDay(new Date(time));
  }

  public static synchronized String formatTimeOfDay(Date time) {
    return m_timeFormat.format(time);
  }
}
