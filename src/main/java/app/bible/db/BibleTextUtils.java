/*
 * Stateless helpers reached through one shared instance. They give the app's default preferences,
 * verse text with its whitespace collapsed, and stored note timestamps turned into the device
 * locale's display form. The date helper parses the pattern that note saving writes, so the two
 * patterns must change together.
 */
package app.bible.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Preferences, verse text and note dates as the app shows them.
 */
public final class BibleTextUtils {

	/**
	 * The constructor is private, so this is the only instance.
	 */
	public static final BibleTextUtils INSTANCE = new BibleTextUtils();


	private BibleTextUtils() {
	}


	public SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}


	/**
	 * Trims the text and turns each run of whitespace into one space; DEFAULT, the only option
	 * there is, changes nothing more. Null stays null.
	 */
	public String formatText(String text, String option) {
		if (text == null) {
			return null;
		}
		// Trimming comes first, then runs are collapsed, so "  a \n\t b  " becomes "a b"; tabs and
		// newlines count as whitespace too.
		return text.trim().replaceAll("\\s+", " ");
	}


	/**
	 * Takes a date as saveNote stores it (yyyy-MM-dd HH:mm:ss) and returns it as a medium date and a
	 * short time of the default locale; a date that does not parse is returned as it is.
	 */
	public String formatDate(String date) {
		try {
			// The parser is built on each call; the output's wording follows the default locale.
			SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(stored.parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

}
