/*
 * Routes every log call through write, which sends the line to Android's log, to the store's
 * log_event table and to an appended file, each only while its flag is on. error and log also add
 * an error report row when the code is within the sendErrors level. init must run first: until
 * then there is no store and no file, so caching, error reports and file output do nothing. The
 * flags are static and set through synchronized setters. The remote flag never affects writing; it
 * only tells the uploader whether cached lines are sent or purged.
 */
package nl.lanbetec;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * The SDK's log. Each line goes to every output that is on: Android's log (logging), the
 * store's log events (cached; uploaded while remote logging is on, purged while it is off) and
 * a file in the app's files folder (file). Errors with a code up to the send-errors level
 * (error() has code 1) are also kept as error reports for upload.
 */
public final class Log {

	private static final int VERBOSE = android.util.Log.VERBOSE;
	private static final int DEBUG = android.util.Log.DEBUG;
	private static final int INFO = android.util.Log.INFO;
	private static final int ERROR = android.util.Log.ERROR;

	private static boolean loggingEnabled = false;
	private static boolean remoteLoggingEnabled = false;
	private static boolean cachedLoggingEnabled = false;
	private static boolean fileLoggingEnabled = false;
	/**
	 * The highest error code kept as a report. The default of 1 keeps plain errors and skips code
	 * 2.
	 */
	private static int sendErrors = 1;
	private static File logFile;
	/**
	 * Null whenever the file is closed: stopLogging sets it back to null, and startLogging only
	 * opens the file while it is null.
	 */
	private static PrintStream fileStream;
	private static MeasurementStore store;

	private Log() {
	}

	/**
	 * @param context
	 *            gives the files folder for the log file
	 * @param store
	 *            holds the cached log lines and the error reports
	 */
	public static synchronized void init(Context context, MeasurementStore store) {
		Log.logFile = new File(context.getFilesDir(), "sensing.log");
		Log.store = store;
	}

	public static void verbose(String tag, String message) {
		write(VERBOSE, tag, message, null);
	}

	public static void debug(String tag, String message) {
		write(DEBUG, tag, message, null);
	}

	public static void d(String tag, String message, Throwable t) {
		write(DEBUG, tag, message, t);
	}

	public static void info(String tag, String message) {
		write(INFO, tag, message, null);
	}

	public static void error(String tag, String message) {
		log(tag, message, null, 1);
	}

	public static void error(String tag, String message, Throwable t) {
		log(tag, message, t, 1);
	}

	/**
	 * Logs an error with a code (1 for plain errors, 2 for failed communication).
	 */
	public static void log(String tag, String message, Throwable t, int code) {
		write(ERROR, tag, message, t);
		// The store is read once, so the null check and the insert use the same reference.
		MeasurementStore s = store;
		// With sendErrors at 1, a code-2 communication failure is logged but not kept. At 2 both
		// codes are kept, and 0 keeps none.
		if (s != null && sendErrors > 0 && code <= sendErrors) {
			try {
				s.insertError(System.currentTimeMillis(), message, trace(t), tag);
			} catch (RuntimeException e) {
				android.util.Log.e("Log", "Cannot keep error report", e);
			}
		}
	}

	private static synchronized void write(int level, String tag, String message, Throwable t) {
		if (loggingEnabled) {
			android.util.Log.println(level, tag, t == null ? message : message + '\n' + trace(t));
		}
		// Android levels run from VERBOSE 2 to ERROR 6, so level minus VERBOSE indexes the
		// letters; ERROR gives index 4, the letter 'E'. The max keeps any lower level at 'V'.
		String line = "VDIWE".charAt(Math.max(0, level - VERBOSE)) + "/" + tag + ": " + message;
		// The stack trace is stored as the event's description; it is null when there is no
		// throwable.
		if (cachedLoggingEnabled && store != null) {
			try {
				store.insertLogEvent(System.currentTimeMillis(), line, trace(t));
			} catch (RuntimeException e) {
				android.util.Log.e("Log", "Cannot cache log line", e);
			}
		}
		if (fileLoggingEnabled) {
			// Opens the file on the first write after file logging was turned on. If opening
			// fails, the stream stays null, the line is skipped and the next write tries again.
			startLogging();
			if (fileStream != null) {
				fileStream.println(TimeFormatter.formatDateTime(new Date(System.currentTimeMillis())) + " " + line);
				if (t != null) {
					t.printStackTrace(fileStream);
				}
				// The stream is created without autoflush, so each line is flushed here to reach
				// the file at once.
				fileStream.flush();
			}
		}
	}

	private static String trace(Throwable t) {
		if (t == null) {
			return null;
		}
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static synchronized void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static synchronized void setRemoteLoggingEnabled(boolean enabled) {
		remoteLoggingEnabled = enabled;
	}

	public static synchronized void setCachedLoggingEnabled(boolean enabled) {
		cachedLoggingEnabled = enabled;
	}

	public static synchronized void setFileLoggingEnabled(boolean enabled) {
		fileLoggingEnabled = enabled;
		if (!enabled) {
			// Turning file logging off closes the file now. Turning it on opens nothing until the
			// next write or startLogging call.
			stopLogging();
		}
	}

	/**
	 * @param level
	 *            errors with a code up to this are kept for upload; 0 keeps none
	 */
	public static synchronized void setSendErrors(int level) {
		sendErrors = level;
	}

	/**
	 * @return whether any output is on
	 */
	public static synchronized boolean isLoggingActive() {
		// Remote logging is left out because it only decides what happens to lines that are
		// already cached.
		return loggingEnabled || cachedLoggingEnabled || fileLoggingEnabled;
	}

	/**
	 * Opens the log file (appending) when file logging is on.
	 */
	public static synchronized void startLogging() {
		// Needs init to have set logFile. A call while the file is already open does nothing.
		if (fileLoggingEnabled && fileStream == null && logFile != null) {
			try {
				// Append mode keeps the lines of earlier runs, and UTF-8 covers any message text.
				fileStream = new PrintStream(new FileOutputStream(logFile, true), false, "UTF-8");
			} catch (IOException e) {
				android.util.Log.e("Log", "Cannot open " + logFile, e);
			}
		}
	}

	/**
	 * Closes the log file.
	 */
	public static synchronized void stopLogging() {
		if (fileStream != null) {
			fileStream.close();
			fileStream = null;
		}
	}

	/**
	 * @return whether cached log lines are to be uploaded
	 */
	public static synchronized boolean shouldUploadLogEvents() {
		return remoteLoggingEnabled;
	}

	/**
	 * @return whether cached log lines are to be dropped
	 */
	public static synchronized boolean shouldPurgeLogEvents() {
		return !remoteLoggingEnabled;
	}
}
