/*
 * Serves the app's bundled Bible SQLite database. It makes sure a usable copy exists on the
 * device, opens it, and answers queries for books, chapters, verses, notes, commentaries,
 * subheadings, bookmarks, colour marks and a rotating blessing verse. Startup goes through
 * checkAndInitialize, which either flags the data ready at once or runs a background task that
 * copies the asset file or applies the bless update, then sets AppState.dbReady. Query methods
 * share the single database field, which is opened and closed through a counter in openDatabase
 * and closeDatabase, so those calls must be paired. Book names, numbers, ids and chapter counts
 * are cached in shared preferences after their first lookup.
 */
package app.bible.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import bible.GROS.caracteres.AppState;
import bible.GROS.caracteres.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * The shown methods open the database file directly at a fixed path instead of through
 * getWritableDatabase, so the schema comes from the copied asset file and the empty onCreate and
 * onUpgrade hooks add nothing.
 */
public class BibleDbHelper extends SQLiteOpenHelper {

	/**
	 * Shared handle used by the query methods; it is null until openDatabase succeeds and stays
	 * assigned, possibly closed, after closeDatabase.
	 */
	private SQLiteDatabase database;
	/**
	 * Mirrors the "isUpgraded" preference; applyBlessUpdate and getBlessing re-read it because the
	 * background task may change the preference after construction.
	 */
	private boolean upgraded;
	private final BibleTextUtils textUtils = BibleTextUtils.INSTANCE;
    private final LogHelper logger = LogHelper.INSTANCE;
    /**
     * Counts openDatabase calls minus closeDatabase calls; the file is opened only when the count
     * goes from 0 to 1 and closed only when it drops from 1 to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();

	/**
	 * Created lazily by getInstance and then reused.
	 */
	private static BibleDbHelper instance;

	private Context context;

	private SharedPreferences prefs;


    /**
     * Runs first-time setup off the main thread; as an inner class it calls the outer helper's
     * methods and prefs directly.
     */
    private class DbInitTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BibleDbHelper> helperRef;

        DbInitTask(BibleDbHelper helper) {
            helperRef = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // databaseFileExists is false when the file is absent, is a directory or cannot be
            // opened by SQLite, so an unreadable file is also overwritten by the asset copy.
            if(!databaseFileExists()) {
                // copy db file if there is not such
                copyDatabaseFromAssets();
                // save upgraded flag to prefs
                prefs.edit().putBoolean("isUpgraded", true).apply();

            } else {
                // An existing file only gets the bless table update, and applyBlessUpdate does
                // nothing once "isUpgraded" is true.
                applyBlessUpdate();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread after doInBackground returns, so readiness is
            // announced only once the copy or update has finished.
            prefs.edit().putBoolean("gbenirLinceu", true).apply();
            AppState.dbReady = true;

            // load books count
            if(prefs.getInt("bookTotal", 0) == 0) {
                // getBookCount reads the database field, which is only usable while open, so the
                // count gets its own open and close pair; a stored 0 means the books have not been
                // counted yet.
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                closeDatabase();
            }
        }
    }


    /**
     * Synchronized so that concurrent first calls create a single instance; the first caller's
     * context is kept and later contexts are ignored.
     */
    public static synchronized BibleDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BibleDbHelper(context);
		}
		return instance;
	}



	// public constructor
	public BibleDbHelper(Context context) {
		// The name and version 1 go to the parent, but openDatabase and databaseFileExists open
		// the file by its path.
		super(context, "bible.db", null, 1);

		this.context = context;
		prefs = textUtils.getPreferences(context);
		upgraded = prefs.getBoolean("isUpgraded", false);

		// The stored text option is copied into AppState.textOption, and every formatText call in
		// this class passes that value along.
		AppState.textOption = prefs.getString("iproprePlaces", "DEFAULT");

		// getDatabasePath makes the databases folder when it is missing
		context.getDatabasePath("bible.db");
	}


	/**
	 * The fast path needs both a usable file and the upgraded flag; otherwise setup runs in
	 * DbInitTask and AppState.dbReady is set only when that task finishes.
	 */
	public void checkAndInitialize() {
		// check whether has the database file
		if (databaseFileExists() && upgraded) {
            prefs.edit().putBoolean("gbenirLinceu", true).apply();
            AppState.dbReady = true;
		} else {
            new DbInitTask(this).execute();
		}
	}

	
	/**
	 * Returns true only if the file exists, is not a directory and SQLite can open it read-write;
	 * the trial handle is closed before returning.
	 */
	private boolean databaseFileExists() {
		SQLiteDatabase tmp = null;
		try {
            File dbFile = new File("data/data/bible.GROS.caracteres/databases/bible.db");
            if (!dbFile.exists() || dbFile.isDirectory()) {
				return false; // file is missing or is a directory
			}

			tmp = SQLiteDatabase.openDatabase("data/data/bible.GROS.caracteres/databases/bible.db", null,
					SQLiteDatabase.OPEN_READWRITE);
			tmp.setLocale(Locale.getDefault());
			tmp.setLockingEnabled(true);
			tmp.setVersion(1);

		} catch (SQLiteException e) {
            logger.e(context, "DB Helper", "Db exists?", "Error: "+e);
		}
		// tmp stays null when openDatabase threw, and that is what makes the result false.
		if (tmp != null) {
			tmp.close();
		}
		return tmp != null;
	}


	/**
	 * Streams the asset to the fixed path in 1024-byte chunks, replacing any file already there;
	 * an IOException is logged and rethrown as an Error instead of being swallowed.
	 */
	private void copyDatabaseFromAssets() {
		try {
			InputStream myInput = context.getAssets().open("bible.db");
			String outFileName = "data/data/bible.GROS.caracteres/databases/bible.db";
			OutputStream myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (IOException e) {
            logger.e(context, "DB Helper", "Copy db file", "Error: "+e);
			throw new Error("Problem copying database from resource file: " + e.getMessage());
		}
	}


	/**
	 * Creates the bless table if needed and runs the bless.sql asset inside one transaction,
	 * guarded by "isUpgraded" so it runs once per install.
	 */
	private void applyBlessUpdate() {
		upgraded = prefs.getBoolean("isUpgraded", false);

		//check if isn't already upgraded
		if (!upgraded) {
			try {
				openDatabase();

				// A non-exclusive transaction lets readers keep reading under the WAL mode set in
				// openDatabase while the inserts run.
				database.beginTransactionNonExclusive();

				// create table bless
				database.execSQL("CREATE TABLE IF NOT EXISTS bless (" + "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT "
						+ "UNIQUE," + " book int(11) NOT NULL," + " chapter int(11) NOT NULL,"
						+ " verse TEXT NOT NULL," + " sent int(4) NOT NULL);");

				// read sql file lines
				InputStream is = context.getResources().getAssets().open("bless.sql");
				// readStream closes the asset stream itself.
				String read = readStream(is);

				// apply each line to the db insertion
				Scanner scanner = new Scanner(read);
				// Each line of bless.sql is passed to execSQL on its own, so the script must keep
				// one complete statement per line.
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					database.execSQL(line);
				}

				scanner.close();

			} catch (IOException e) {
                logger.e(context, "DB Helper", "Add update", "Error: "+e);
				e.printStackTrace();
			} finally {
				// Because this sits in finally, the transaction is committed, the database closed
				// and the flag set even when reading the script threw, so the update is not tried
				// again on the next start.
				database.setTransactionSuccessful();
				database.endTransaction();

				closeDatabase();

				// set upgraded flag to preferences
				prefs.edit().putBoolean("isUpgraded", true).apply();
			}
        }
    }


	/**
	 * Decodes the whole stream as UTF-8 into a string, 2048 chars at a time; the input stream is
	 * closed even if reading fails.
	 */
	private static String readStream(InputStream is) throws IOException {
		Writer writer = new StringWriter();
		char[] buffer = new char[2 * 1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			is.close();
		}
		return writer.toString();
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// empty
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// empty
	}


	/**
	 * Requires an open database; returns true only when the row's "bis" value reads as the text
	 * "1", and false when no row has that _id.
	 */
	public boolean isBookmarked(String id) {
		Cursor cursor;
		boolean marked = false;

		String[] columns = { "bis" };
		String wherearg[] = { id };

		cursor = database.query("versiculos", columns, "_id = ?", wherearg, null,
				null, null);

		if (cursor != null && cursor.moveToFirst()) {
			String bis = cursor.getString(0);
			if (bis.equals("1"))
				marked = true;
		}

		if (cursor != null) {
			cursor.close();
		}

		return marked;
	}


	/**
	 * Requires an open database; an unknown _id yields false.
	 */
	public boolean isMarked(String id) {
		Cursor cursor;
		boolean marked = false;

		String[] columns = { "mark" };
		String wherearg[] = { id };

		cursor = database.query("versiculos", columns, "_id = ?", wherearg, null,
				null, null);

		if (cursor != null && cursor.moveToFirst()) {
			String mark = cursor.getString(0);
			// any colour other than 0 is a mark, as in getMarkedVerses
			if (!mark.equals("0"))
				marked = true;
		}

		if (cursor != null) {
			cursor.close();
		}

		return marked;
	}


	/**
	 * Looks up a name by book_number, formats it with the current text option and caches it under
	 * "eyndafDaposel_" plus the number; a missing row returns null and is not cached, so it is
	 * queried again next time.
	 */
	public String getBookName(int book) {
        String name = prefs.getString("eyndafDaposel_" + book, null);

		Cursor cursor = null;

        // not cached yet, read it from the db
		if (name == null) {
			// An open happens only for a null or closed handle, and it is counted in openCount
			// like any other open.
			if (database == null || !database.isOpen()) {
				openDatabase();
			}
			if (database != null && database.isOpen()) {
				cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book, null);

				if (cursor != null && cursor.moveToFirst()) {
					name = textUtils.formatText(cursor.getString(0), AppState.textOption);

					// store in shared prefs
                    prefs.edit().putString("eyndafDaposel_" + book, name).apply();
				}

				if (cursor != null) {
					cursor.close();
				}
			}
        }

		return name;
	}


	/**
	 * Counts distinct _id rows in libros; returns 0 when the database field is null, so callers
	 * open it first, as onPostExecute does.
	 */
	public int getBookCount() {
		int count = 0;
		Cursor cursor = null;

		if (database != null) {

			cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}


	/**
	 * Uses the same caching scheme as getBookName but is keyed by the libros _id under
	 * "llevetoiBenjam_" instead of by book_number.
	 */
	public String getBookNameById(int book) {
        String name = prefs.getString("llevetoiBenjam_" + book, null);

		Cursor cursor = null;

		// not cached yet, read it from the db
		if (name == null) {
			if (database == null || !database.isOpen()) {
				openDatabase();
			}
			if (database != null && database.isOpen()) {
				cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + book, null);

				if (cursor != null && cursor.moveToFirst()) {
					name = textUtils.formatText(cursor.getString(0), AppState.textOption);

					// store in shared prefs
                    prefs.edit().putString("llevetoiBenjam_" + book, name).apply();
				}

				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return name;
	}


	/** Returns the book number for a given book id
	  * @param book ID of current book
	@return int Book number
	 */
	public int getBookNumber(int book) {
        // 0 doubles as the "not cached" marker, so a lookup that finds nothing or yields 0 is
        // repeated on every call.
        int bookNumber = prefs.getInt("happelerKfpxa_" + book, 0);

		Cursor cursor = null;

		// not cached yet, read it from the db
		if (bookNumber == 0) {
			if (database == null || !database.isOpen()) {
				openDatabase();
			}

			if (database != null && database.isOpen()) {
				cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + book, null);

				if (cursor != null && cursor.moveToFirst()) {
					bookNumber = cursor.getInt(0);

					// store in shared prefs
                    prefs.edit().putInt("happelerKfpxa_" + book, bookNumber).apply();
				}

				if (cursor != null) {
					cursor.close();
				}
			}
        }

        // return book number
        return bookNumber;
	}


	/**
	 * Converts a book_number to the libros _id, which is the value held in versiculos.libro and
	 * which queryVerse relies on; it is cached under "rsepulcServa_", with 0 meaning not cached or
	 * not found.
	 */
	public int getBookId(int book) {
        int bookId = prefs.getInt("rsepulcServa_" + book, 0);

		Cursor cursor = null;

		// not cached yet, read it from the db
		if (bookId == 0) {
			if (database == null || !database.isOpen()) {
				openDatabase();
			}

			if (database != null && database.isOpen()) {
				cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + book, null);

				if (cursor != null && cursor.moveToFirst()) {
					bookId = cursor.getInt(0);

					// store in shared prefs
                    prefs.edit().putInt("rsepulcServa_" + book, bookId).apply();
				}

				if (cursor != null) {
					cursor.close();
				}
			}
        }

        // return book _id
        return bookId;
	}


	/**
	 * Counts distinct capitulo values for the given libro value, which is the book's _id; for
	 * example, verses spanning chapters 1 to 50 give 50. The result is cached under
	 * "fcirconcGlori_".
	 */
	public int getChapterCount(int book) {
        int count = prefs.getInt("fcirconcGlori_" + book, 0);

		Cursor cursor = null;

		// not cached yet, read it from the db
		if (count == 0) {
			if (database == null || !database.isOpen()) {
				openDatabase();
			}

			if (database != null && database.isOpen()) {
				cursor = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book,
						null);

				if (cursor != null && cursor.moveToFirst()) {
					count = cursor.getInt(0);

					// store in shared prefs
                    prefs.edit().putInt("fcirconcGlori_" + book, count).apply();
				}

				if (cursor != null) {
					cursor.close();
				}
			}
        }

        // return chapter count
        return count;
	}


	/**
	 * BETWEEN includes both bounds, so start 1 and end 39 cover ids 1 through 39. The cursor comes
	 * back on its first row, or null if the database could not be opened, and the caller closes
	 * it.
	 */
	public Cursor queryBooks(int start, int end) {
		Cursor cursor = null;

		String[] columns = { "_id", "nombre" };

		if (database == null || !database.isOpen()) {
			openDatabase();
		}

		if (database != null && database.isOpen()) {
			cursor = database.query("libros", columns, "_id BETWEEN " + start
					+ " AND " + end, null, null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
			}
		}

		return cursor;
	}

	
	/**
	 * Picks the bless row sent the fewest times, with ties broken at random, and returns five
	 * strings: verse number, libro, chapter, book name and formatted text. It then raises that
	 * row's sent count so other verses come up next.
	 */
	public ArrayList<String> getBlessing() {
		Cursor cursor = null;
		Cursor verseCursor = null;
		ArrayList<String> blessing = new ArrayList<>();

		upgraded = prefs.getBoolean("isUpgraded", false);

		if (database != null) {
			// Needs both the upgraded flag and the table; otherwise the else branch applies the
			// update when the table is missing.
			if (upgraded && tableExists(database, "bless")) {
				try {
					cursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);

					// Columns 1 to 3 are read as book, chapter and verse, and column 4 as sent,
					// following the column order of the CREATE TABLE in applyBlessUpdate; book is
					// a book_number, which queryVerse maps to the libros _id.
					if (cursor != null && cursor.moveToFirst()) {
						// query least sent verse
						verseCursor = queryVerse(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));

						if (verseCursor != null && verseCursor.moveToFirst()) {
							blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
							blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
							blessing.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
							// libro holds the libros _id, so getBookNameById is used here instead
							// of getBookName.
							blessing.add(getBookNameById(Integer.parseInt(verseCursor.getString(verseCursor
									.getColumnIndexOrThrow("libro")))));
							blessing.add(textUtils.formatText(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")),
									AppState.textOption));

							// update count sent
							ContentValues cv = new ContentValues();
							// For example, a row sent 3 times is stored with sent 4, which moves
							// it behind rows still at 3.
							cv.put("sent", cursor.getInt(4) + 1);
							String whereArgs[] = { String.valueOf(cursor.getInt(0)) };

							try {
								database.beginTransaction();
								database.update("bless", cv, "id=?", whereArgs);
								database.setTransactionSuccessful();
							} finally {
								database.endTransaction();
							}
						}
					}

					if (verseCursor != null)
						verseCursor.close();
					if (cursor != null)
						cursor.close();

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

				// avoid dead loop, apply 10 times maximum for results
				if (blessing.isEmpty()) {
					// When the chosen row has no matching verse, the method calls itself to try
					// another random row; recursion stops once the shared AppState counter reaches
					// 10, and since this method never lowers the counter, the limit counts empty
					// results across calls.
					AppState.blessingAttempts++;
					if (AppState.blessingAttempts < 10) {
                        blessing = getBlessing();
                    }
				}

			} else {
				if (!tableExists(database, "bless")) {
                    // Without a bless table the update is applied now, but this call still returns
                    // an empty list.
                    applyBlessUpdate();
                }
            }
        }

		return blessing;
	}


	/**
	 * Checks sqlite_master for an entry with that tbl_name, with the name bound as a parameter.
	 */
	public boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                new String[] { tableName });
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}


	/**
	 * Matches only commentaries whose range starts at the given verse, with book as a book_number;
	 * returns null when the comentarios table is absent or has no such row.
	 */
	public String getCommentary(int book, int chapter, int verse) {
		String commentary = null;

		if (tableExists(database, "comentarios")) {
			Cursor cursor = database.rawQuery("SELECT text FROM comentarios WHERE book_number = "
					+ book + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + verse, null);

			if (cursor != null && cursor.moveToFirst()) {
				commentary = textUtils.formatText(cursor.getString(0), AppState.textOption);
			}
			if (cursor != null)
				cursor.close();
		}

		return commentary;
	}


	/**
	 * Inserts a note when getNoteId finds none for the verse and otherwise updates the row it
	 * found; each write stamps the current local time in the pattern below.
	 */
	public void saveNote(int book, int chapter, int verse, String note) {
		int _id = 0;
		int flag = 0;

		// format date as YYYY-MM-DD HH:mm:ss
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();

		// get note id
		_id = getNoteId(book, chapter, verse);
		// flag 2 means insert and flag 1 means update.
		if (_id == 0) {
			flag = 2;
		} else {
			flag = 1;
		}

		// initialize content
		ContentValues values = new ContentValues();
		values.put("book_number", book);
		values.put("chapter", chapter);
		values.put("verse", verse);
		values.put("text", note);
		values.put("date", dateFormat.format(date));

		switch (flag) {
			case 1: // update
				try {
					database.beginTransaction();
					database.update("notas", values, "_id = " + _id, null);
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				break;
			case 2: // insert
				try {
					database.beginTransaction();
					database.insert("notas", null, values);
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				break;
		}
	}


	/** Returns the id of the note for the given verse, or 0 if there is none
	 */
	public int getNoteId(int book, int chapter, int verse) {
		Cursor cursor = null;
		int id = 0;

		cursor = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = "
				+ chapter + " AND verse = " + verse, null);

		if (cursor != null && cursor.moveToFirst()) {
			id = cursor.getInt(0);
		}

		if (cursor != null)
			cursor.close();

		return id;
	}


	/**
	 * Returns null when the verse has no note; for example, a note "Amen" with _id 7 comes back as
	 * its text, then its date, then 7, separated by "|".
	 */
	public String getNoteText(int book, int chapter, int verse) {
		Cursor cursor;
		String note = null;

		// initialize sql
		cursor = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book
				+ " AND chapter = " + chapter + " AND verse = " + verse, null);

		// text|date|id of the note
		if (cursor != null && cursor.moveToFirst()) {
			note = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
		}

		if (cursor != null)
			cursor.close();

		return note;
	}


	/**
	 * Creates the cabezales table on first use, so the lookup returns null instead of failing on a
	 * database without it.
	 */
	public String getSubheading(int book, int chapter, int verse) {
		String subheading = null;

		// make sure the subheadings table exists
		database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, "
				+ "subheading text NOT NULL);");

		Cursor cursor = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book
				+ " AND chapter = " + chapter + " AND verse = " + verse, null);

		if (cursor != null && cursor.moveToFirst()) {
			subheading = textUtils.formatText(cursor.getString(0), AppState.textOption);
		}

		if (cursor != null)
			cursor.close();

		return subheading;
	}


	/**
	 * Builds an in-memory cursor that pairs each note, in _id order, with its verse; the columns
	 * are those of queryChapter plus the note text and its date, which is formatted and wrapped in
	 * parentheses.
	 */
	public Cursor getNotesWithVerses() {
		Cursor cursor, verseCursor = null;
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "numero",
				"capitulo", "libro", "texto", "bis",
				"mark", "notas", "date" });

		// initialize the cursor for the notes table
		cursor = database.query("notas", new String[] { "_id",
				"book_number", "chapter", "verse",
				"text", "date" }, null, null, null, null, "_id");

		if (cursor != null) {
			cursor.moveToFirst();

			// fill-up new matrixCursor containing notes with verses
			while (!cursor.isAfterLast()) {
				// The note stores a book_number, so queryVerse converts it, and the verse cursor
				// comes back already on its first row.
				verseCursor = queryVerse(cursor.getInt(cursor.getColumnIndexOrThrow("book_number")),
						cursor.getInt(cursor.getColumnIndexOrThrow("chapter")),
						cursor.getInt(cursor.getColumnIndexOrThrow("verse")));

				// insert into matrixCursor the verse with its note
				int id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
				int vnum = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
				int chap = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
				int book = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
				String verse = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
				int bis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
				int mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
				String noteDate = "(" + textUtils.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("date"))) + ")";

				matrixCursor.addRow(new Object[] { id, vnum, chap, book, verse, bis, mark,
						cursor.getString(cursor.getColumnIndexOrThrow("text")), noteDate });
				verseCursor.close();

				cursor.moveToNext();
			}
			cursor.close();
		}

		if (verseCursor != null) {
			verseCursor.close();
		}

		return matrixCursor;
	}


	/**
	 * Deletes the note with that _id inside its own transaction.
	 */
	public void deleteNote(int id) {
		try {
			database.beginTransaction();
			database.delete("notas", "_id = " + id, null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}


	/**
	 * Groups verses by capitulo to give one row per chapter, with an _id taken from one of that
	 * chapter's verses, as cursor adapters expect; book is the libros _id.
	 */
	public Cursor getChapters(int book) {
		Cursor cursor;

		String[] columns = { "_id", "capitulo" };
		cursor = database.query("versiculos", columns, "libro = " + book, null,
				"capitulo", null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}


	/**
	 * Toggles the colour: an unmarked verse takes color and the method returns true, while a
	 * marked verse is reset to 0 whatever color is passed and the method returns false.
	 */
	public boolean setMarked(String id, int color) {
		ContentValues values = new ContentValues();
		boolean marked = false;

		if (!isMarked(id)) {
			marked = true;
			values.put("mark", color);

		} else {
			values.put("mark", "0");
		}

		try {
			database.beginTransaction();
			database.update("versiculos", values, "_id = ?", new String[] { id });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return marked;
	}


	/**
	 * Copies the chapter's verses into a MatrixCursor with texto already run through formatText,
	 * so callers get display text and the source cursor can be closed; book is the libros _id.
	 */
	public Cursor queryChapter(int book, int chapter) {
        // initialize preferences
        prefs = textUtils.getPreferences(context);

		Cursor cursor;
		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "numero",
				"capitulo", "libro", "texto", "bis",
				"mark" });

        // initialize columns from db
        String[] columns = { "_id", "numero",
				"capitulo", "libro", "texto", "bis",
				"mark" };

		cursor = database.query("versiculos", columns, "libro = " + book + " AND capitulo = " + chapter,
				null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				String verse = textUtils.formatText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.textOption);

				int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				int vnum = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
				int chap = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
				int bookId = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
				int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
				int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

				matrixCursor.addRow(new Object[] { id, vnum, chap, bookId, verse, bis, mark });

				cursor.moveToNext();
			}
			cursor.close();
		}

		return matrixCursor;
	}


	/**
	 * Returns only those verses of the chapter whose formatted text contains q, ignoring case,
	 * with each match wrapped in a span and font tag that use the highlight colours.
	 */
	public Cursor searchChapterVerses(int book, int chapter, String q) {
		int textColor = ContextCompat.getColor(context, R.color.search_highlight_text);
		int backgroundColor = ContextCompat.getColor(context, R.color.search_highlight_background);

		// q is quoted, so it matches as literal text; (?i) makes the match case-insensitive.
		q = "(?i)" + Pattern.quote(q);
		// Masking with 0xffffff drops the alpha byte; for example, 0xFFFFEB3B becomes "ffeb3b" for
		// the CSS colour.
		String textHex = Integer.toHexString(textColor & 0xffffff);
		String backgroundHex = Integer.toHexString(backgroundColor & 0xffffff);

		String verse;
		// $0 inserts the matched text itself, so the verse keeps its original casing inside the
		// highlight.
		String highlight = "<span style='background-color: #" + backgroundHex + "'><font color='#" + textHex + "'>" + "$0"
				+ "</font></span>";

		MatrixCursor matrixCursor = new MatrixCursor(new String[] { "_id", "numero",
				"capitulo", "libro", "texto", "bis",
				"mark" });

		Cursor cursor = queryChapter(book, chapter);

		int matched = 0;
		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				verse = cursor.getString(cursor.getColumnIndexOrThrow("texto"));

				// replace all matched q
				String newVerse = verse.replaceAll(q, highlight);

				int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				int vnum = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
				int chap = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
				int bookId = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
				int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
				int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));

				// A verse that replaceAll changed held at least one match; verses left unchanged
				// are skipped.
				if (!newVerse.equals(verse)) {
					matrixCursor.addRow(new Object[] { id, vnum, chap, bookId, newVerse, bis, mark });
					matched++;
				}

				cursor.moveToNext();
			}
			// When nothing matched, the returned cursor is already closed, so callers must not
			// read from it.
			if (matched == 0) {
                matrixCursor.close();
            }
		}

		return matrixCursor;
	}


	/**
	 * Looks up one verse by versiculos._id and returns the cursor on its first row; this cursor
	 * has no mark column.
	 */
	public Cursor getVerseById(int id) {
		Cursor cursor = null;

		String[] columns = { "_id", "numero", "capitulo",
				"libro", "texto", "bis" };

		cursor = database.query("versiculos", columns, "_id = " + id, null, null, null,
				null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}


	/**
	 * Returns rows where bis is 1, positioned on the first; the caller closes the cursor.
	 */
	public Cursor getBookmarkedVerses() {
		Cursor cursor = null;

		String[] columns = { "_id", "numero", "capitulo",
				"libro", "texto", "bis", "mark" };

		cursor = database.query("versiculos", columns, "bis = 1", null, null, null,
				null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}


	/**
	 * Any non-zero mark counts, matching isMarked.
	 */
	public Cursor getMarkedVerses() {
		Cursor cursor = null;

		String[] columns = { "_id", "numero", "capitulo",
				"libro", "texto", "bis", "mark" };

		cursor = database.query("versiculos", columns, "mark != 0", null, null, null,
				null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}


	/**
	 * book is a book_number; getBookId turns it into the libros _id first, which may fill that
	 * cache and open the database as a side effect.
	 */
	public Cursor queryVerse(int book, int chapter, int verse) {
		Cursor cursor = null;

		// get book_id
		int id = getBookId(book);
		// load columns
		String[] columns = { "_id", "numero", "capitulo",
				"libro", "texto", "bis", "mark" };

		cursor = database.query("versiculos", columns, "libro = " + id + " AND capitulo = " + chapter
				+ " AND numero = " + verse, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}


	/**
	 * Flips bis between "1" and "0" and returns true when the verse has just become bookmarked.
	 */
	public boolean toggleBookmark(String id) {
		ContentValues values = new ContentValues();
		boolean marked = false;

		if (!isBookmarked(id)) {
			marked = true;
			values.put("bis", "1");
		} else {
			values.put("bis", "0");
		}

		try {
			database.beginTransaction();
			database.update("versiculos", values, "_id = ?", new String[] { id });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return marked;
	}


	/**
	 * Only the call that lifts the count from 0 to 1 opens the file, and later calls share that
	 * handle; if the open fails, the error is logged, database keeps its previous value and the
	 * count stays raised.
	 */
	public void openDatabase() {
		if (openCount.incrementAndGet() == 1) {
			try {
				database = SQLiteDatabase.openDatabase("data/data/bible.GROS.caracteres/databases/bible.db", null,
						SQLiteDatabase.OPEN_READWRITE);

				// enable write-ahead logging
				database.execSQL("PRAGMA journal_mode=WAL;");

			} catch (SQLiteException e) {
                logger.e(context, "DB Helper", "Open db", "Error: "+e);
			}
		}

	}


	public boolean isOpen() {
		if (database != null) {
			return database.isOpen();
		} else {
			return false;
		}
	}


	/**
	 * Closes only when the last paired open is released; for example, open, open, close leaves the
	 * handle open until a second close.
	 */
	public void closeDatabase() {
		if (openCount.decrementAndGet() == 0) {
			if (database != null) {
				database.close();
			}
		}
	}


	/**
	 * Closes the shared handle whatever openCount holds, then lets the parent close its own.
	 */
	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
		}
		super.close();
	}

}
