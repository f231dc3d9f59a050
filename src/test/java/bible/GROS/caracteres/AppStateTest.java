/*
 * Robolectric tests of the app's start-up, plus helpers that other tests reuse. waitForStart
 * blocks until the start-up database work and its main-thread follow-up have run. stopApp imitates
 * a process death: it closes and drops the shared helper, clears dbReady and can delete the copied
 * files. The test walks three starts: a fresh copy, an update of an existing file, and the fast
 * path.
 */
package bible.GROS.caracteres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import app.bible.db.BibleDbHelper;
import app.bible.db.BibleTextUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Robolectric creates it from the manifest: AppState.onCreate prepares bible.db.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

	/**
	 * This path is relative to the Robolectric working directory.
	 */
	public static final String DB = "data/data/bible.GROS.caracteres/databases/bible.db";


	/** Waits for DbInitTask: its background part, then onPostExecute on the main looper. */
	public static void waitForStart() throws Exception {
		// execute() uses AsyncTask's serial executor, so this empty task finishes only after the
		// tasks queued before it; get throws after ten seconds.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				return null;
			}
		}.execute().get(10, TimeUnit.SECONDS);
		// Then runs the main-thread callbacks those tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}


	/** Ends the app's process: the shared helper, its handle and, unless kept, the copied file. */
	public static void stopApp(boolean keepFile) throws Exception {
		// Clearing the private static singleton makes the next getInstance build a new helper.
		Field instance = BibleDbHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		BibleDbHelper helper = (BibleDbHelper) instance.get(null);
		if (helper != null) {
			helper.close();
		}
		instance.set(null, null);
		AppState.dbReady = false;
		// With keepFile true the list is empty; otherwise the database and its SQLite -wal and
		// -shm files are deleted.
		for (String suffix : keepFile ? new String[0] : new String[] { "", "-wal", "-shm" }) {
			new File(DB + suffix).delete();
		}
	}


	@After
	public void stop() throws Exception {
		stopApp(false);
	}


	private static int blessRows() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DB, null, SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("SELECT count(*) FROM bless", null);
		cursor.moveToFirst();
		int rows = cursor.getInt(0);
		cursor.close();
		db.close();
		return rows;
	}


	@Test
	public void firstStartCopiesTheDatabaseThenLaterStartsUpdateOrTakeTheFastPath() throws Exception {
		AppState app = (AppState) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = BibleTextUtils.INSTANCE.getPreferences(app);
		waitForStart();

		assertTrue(new File(DB).isFile());
		assertTrue(prefs.getBoolean("isUpgraded", false));
		assertTrue(prefs.getBoolean("gbenirLinceu", false));
		assertTrue(AppState.dbReady);
		assertEquals(3, prefs.getInt("bookTotal", 0));
		assertEquals(3, blessRows());

		// a later start on the existing file, without the flag, applies bless.sql
		stopApp(true);
		// commit writes synchronously, so the flag is already gone when onCreate runs.
		prefs.edit().remove("isUpgraded").commit();
		app.onCreate();
		waitForStart();
		assertTrue(prefs.getBoolean("isUpgraded", false));
		assertTrue(AppState.dbReady);
		assertEquals(6, blessRows());

		// a start with the file and the flag is ready at once
		stopApp(true);
		app.onCreate();
		// Checked before waiting, because on this path dbReady is set during onCreate itself.
		assertTrue(AppState.dbReady);
		waitForStart();
		// Still six rows, so bless.sql was not applied a second time.
		assertEquals(6, blessRows());
	}

}
