/*
 * Runs at each process start: after the platform's own setup, it asks the shared BibleDbHelper to
 * check and prepare the bundled database. Its static fields last as long as the process.
 */
package bible.GROS.caracteres;

import android.app.Application;

import app.bible.db.BibleDbHelper;

/**
 * The application: starts the database preparation and holds the state that BibleDbHelper shares.
 */
public class AppState extends Application {

	// set once the bundled database is copied or updated
	public static boolean dbReady;
	// text option read from the preferences, handed to BibleTextUtils.formatText
	public static String textOption;
	// getBlessing retries made in this process
	public static int blessingAttempts;


	@Override
	public void onCreate() {
		super.onCreate();
		BibleDbHelper.getInstance(this).checkAndInitialize();
	}

}
