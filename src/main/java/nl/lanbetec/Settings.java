/*
 * A Handler bound to the given looper; the service passes the main one.
 */
package nl.lanbetec;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler on which the collector posts its (delayed) work.
 */
public class Settings extends Handler {

	public Settings(Looper looper) {
		super(looper);
	}
}
