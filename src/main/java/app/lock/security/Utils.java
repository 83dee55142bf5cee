package app.lock.security;

import android.util.Log;

/**
 * Debug logging. Log takes the caller's tag; log uses BaseActivity.TAG.
 */
public class Utils {

	public static void Log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void log(String msg) {
		Log.d(BaseActivity.TAG, msg);
	}
}
