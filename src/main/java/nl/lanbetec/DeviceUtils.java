/*
 * Static helpers that describe the device from Build constants and answer yes/no questions about
 * Wi-Fi, location providers, connectivity and location permissions. Each check takes the system
 * service from the caller and treats a null service as false, so a caller can pass whatever
 * getSystemService returned without checking it first.
 */
package nl.lanbetec;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.Locale;

/**
 * Facts about the device, each read from the Android service it is given (a null service
 * gives false).
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	/**
	 * @return the make and model of the device
	 */
	public static String getDeviceId() {
		// Joins the build's manufacturer and model with a hyphen, so maker M and model X give
		// "M-X".
		return Build.MANUFACTURER + "-" + Build.MODEL;
	}

	/**
	 * @return device, Android version and API level
	 */
	public static String getDeviceInfo() {
		return getDeviceId() + " Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	/**
	 * @return time, position, accuracy and provider of the fix
	 */
	public static String describe(GpsLocation location) {
		// Locale.ENGLISH keeps the decimal point a dot whatever the device language. Coordinates
		// get six decimals and accuracy none, so an accuracy of 12.6 prints as "+-13 m"; a null
		// fix prints "null".
		return location == null ? "null" : String.format(Locale.ENGLISH, "%s (%.6f, %.6f) +-%.0f m %s",
				TimeFormatter.formatTime(location.getTime()), location.getLatitude(), location.getLongitude(),
				location.getAccuracy(), location.getProvider());
	}

	/**
	 * @return a new, not yet acquired, partial wake lock
	 */
	public static PowerManager.WakeLock newWakeLock(Context context, String tag) {
		// The caller owns the lock and must acquire and release it; a partial lock keeps the CPU
		// running while the screen may go off.
		PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
	}

	public static boolean isWifiEnabled(WifiManager manager) {
		return manager != null && manager.isWifiEnabled();
	}

	public static boolean isLocationEnabled(LocationManager manager) {
		return manager != null && manager.isLocationEnabled();
	}

	/**
	 * @param resolver
	 *            unused; the location manager tells
	 */
	public static boolean isGpsEnabled(ContentResolver resolver, LocationManager manager) {
		return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isNetworkLocationEnabled(LocationManager manager) {
		return manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public static boolean isConnected(ConnectivityManager manager) {
		// With no active network the info is null, which counts as not connected, the same as a
		// null manager.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean hasCoarseLocationPermission(Context context) {
		// Checked on every call, because the user can grant or revoke the permission while the app
		// runs.
		return context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasFineLocationPermission(Context context) {
		return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
