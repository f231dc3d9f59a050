/*
 * One shared instance logs at error level under the caller's tag, joining place and message as
 * "where: message".
 */
package app.bible.db;

import android.content.Context;
import android.util.Log;

/**
 * Writes the app's error lines to Android's log.
 */
public final class LogHelper {

	public static final LogHelper INSTANCE = new LogHelper();


	private LogHelper() {
	}


	public void e(Context context, String tag, String where, String message) {
		Log.e(tag, where + ": " + message);
	}

}
