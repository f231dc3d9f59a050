/*
 * Robolectric tests that drive the shared BibleDbHelper against its own copy of the bundled
 * database for each test. Each test waits for the app's start-up preparation, opens the helper,
 * and ends by tearing the process state down. The assertions pin which methods take a book _id and
 * which take a book_number.
 */
package app.bible.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bible.GROS.caracteres.AppState;
import bible.GROS.caracteres.AppStateTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of BibleDbHelper on the bundled bible.db, once AppState has started the app. Books have
 * _id 1, 2, 3 and book_number 10, 230, 500 (Genèse, Psaumes, Jean).
 */
@RunWith(RobolectricTestRunner.class)
public class BibleDbHelperTest {

	/**
	 * Search puts this wrapper around each matched word, and %s is filled with the word as the
	 * verse spells it.
	 */
	private static final String MARKUP = "<span style='background-color: #ffeb3b'><font color='#212121'>%s</font></span>";

	private BibleDbHelper helper;


	@Before
	public void start() throws Exception {
		// Comes before getInstance, so the helper opens a file that start-up has fully prepared.
		AppStateTest.waitForStart();
		helper = BibleDbHelper.getInstance(RuntimeEnvironment.getApplication());
		helper.openDatabase();
	}


	@After
	public void stop() throws Exception {
		// Deleting the copy means bookmarks, notes, blessings and dropped tables never carry into
		// the next test.
		AppStateTest.stopApp(false);
	}


	private static String text(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow("texto"));
	}


	/** Drops a table through a second connection, as an older bible.db would lack it. */
	private static void dropTable(String table) {
		// Opens the file path directly, beside the helper's own handle, and closes it at once.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppStateTest.DB, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DROP TABLE " + table);
		db.close();
	}


	@Test
	public void sharedHandleStaysOpenUntilTheLastClose() {
		// This open stacks on the one from start(), so the first close below still leaves the
		// handle open.
		helper.openDatabase();
		helper.closeDatabase();
		assertTrue(helper.isOpen());
		helper.closeDatabase();
		assertFalse(helper.isOpen());

		helper.openDatabase();
		assertTrue(helper.isOpen());
		helper.close();
		assertFalse(helper.isOpen());
	}


	@Test
	public void booksByIdAndByBookNumber() {
		assertEquals(3, helper.getBookCount());
		// getBookName takes a book_number (230), while getBookNameById takes an _id (3).
		assertEquals("Psaumes", helper.getBookName(230));
		assertEquals("Jean", helper.getBookNameById(3));
		assertTrue(BibleTextUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).getAll()
				.values().containsAll(Arrays.asList("Psaumes", "Jean")));
		// These two map between the keys: book_number 500 is _id 3, and _id 2 is book_number 230.
		assertEquals(3, helper.getBookId(500));
		assertEquals(230, helper.getBookNumber(2));
		assertEquals(2, helper.getChapterCount(1));

		Cursor books = helper.queryBooks(1, 2);
		assertEquals(2, books.getCount());
		// There is no moveToFirst here, because the helper returns its cursor already on the first
		// row.
		assertEquals("Genèse", books.getString(1));
		Cursor chapters = helper.getChapters(1);
		assertEquals(2, chapters.getCount());
		chapters.moveToLast();
		assertEquals(2, chapters.getInt(1));
	}


	@Test
	public void readChapterByIdAndVerseByBookNumber() {
		// queryChapter takes a book _id: 2 is Psaumes, and chapter 23 has three verses.
		Cursor chapter = helper.queryChapter(2, 23);
		assertEquals(3, chapter.getCount());
		chapter.moveToFirst();
		assertEquals("Cantique de David. L'Éternel est mon berger: je ne manquerai de rien.", text(chapter));

		assertEquals("Elle était au commencement avec Dieu.", text(helper.getVerseById(11)));

		Cursor verse = helper.queryVerse(230, 23, 2);
		assertEquals(8, verse.getInt(0));
		// versiculos.libro holds the _id, so a book _id given as a book number finds nothing
		assertEquals(0, helper.queryVerse(2, 23, 2).getCount());
	}


	@Test
	public void searchHighlightsMatchesInMatchingVersesOnly() {
		// Matching ignores case, so "TERRE" finds "terre", and the markup keeps the verse's own
		// spelling.
		Cursor found = helper.searchChapterVerses(1, 1, "TERRE");
		assertEquals(2, found.getCount());
		found.moveToFirst();
		assertEquals(1, found.getInt(0));
		assertEquals("Au commencement, Dieu créa les cieux et la " + String.format(MARKUP, "terre") + ".", text(found));
		found.moveToNext();
		assertEquals(2, found.getInt(0));

		// With no match, the helper hands back a closed cursor rather than an empty open one.
		assertTrue(helper.searchChapterVerses(1, 1, "berger").isClosed());
		// the query is literal text, not a pattern
		assertTrue(helper.searchChapterVerses(1, 1, "terre (").isClosed());
	}


	@Test
	public void bookmarkTogglesOnAndOff() {
		// toggleBookmark returns the state it leaves behind; verse ids are passed as strings.
		assertTrue(helper.toggleBookmark("4"));
		assertTrue(helper.isBookmarked("4"));
		Cursor bookmarks = helper.getBookmarkedVerses();
		assertEquals(1, bookmarks.getCount());
		assertEquals(4, bookmarks.getInt(0));

		assertFalse(helper.toggleBookmark("4"));
		assertFalse(helper.isBookmarked("4"));
		assertEquals(0, helper.getBookmarkedVerses().getCount());
	}


	@Test
	public void colourMarkSetThenCleared() {
		// setMarked toggles like a bookmark: the first call turns the mark on and a second call
		// with the same value turns it off.
		assertTrue(helper.setMarked("5", 1));
		assertTrue(helper.isMarked("5"));
		Cursor marked = helper.getMarkedVerses();
		assertEquals(1, marked.getCount());
		assertEquals(5, marked.getInt(0));

		assertFalse(helper.setMarked("5", 1));
		assertFalse(helper.isMarked("5"));
		assertEquals(0, helper.getMarkedVerses().getCount());

		// a colour int such as 0xFFFFEB3B also reads as marked, so the next call clears it
		assertTrue(helper.setMarked("5", 0xFFFFEB3B));
		assertTrue(helper.isMarked("5"));
		assertFalse(helper.setMarked("5", 0xFFFFEB3B));
		assertEquals(0, helper.getMarkedVerses().getCount());
	}


	@Test
	public void noteSavedUpdatedListedAndDeleted() {
		helper.saveNote(500, 1, 2, "Première");
		int id = helper.getNoteId(500, 1, 2);
		assertTrue(id > 0);
		// Saving again for the same verse updates that note, so its id stays the same.
		helper.saveNote(500, 1, 2, "Seconde");
		assertEquals(id, helper.getNoteId(500, 1, 2));
		// getNoteText joins text, stored date and id with '|'.
		String[] note = helper.getNoteText(500, 1, 2).split("\\|");
		assertEquals(Arrays.asList("Seconde", String.valueOf(id)), Arrays.asList(note[0], note[2]));

		Cursor notes = helper.getNotesWithVerses();
		assertEquals(1, notes.getCount());
		notes.moveToFirst();
		// Jean 1:2 (book_number 500) is verse _id 11, the same row that getVerseById(11) returns.
		assertEquals(11, notes.getInt(0));
		assertEquals("Elle était au commencement avec Dieu.", text(notes));
		assertEquals("Seconde", notes.getString(7));
		// Column 8 holds the date passed through formatDate and put in parentheses, never the raw
		// stored form.
		assertEquals("(" + BibleTextUtils.INSTANCE.formatDate(note[1]) + ")", notes.getString(8));
		assertFalse(notes.getString(8).contains(note[1]));

		helper.deleteNote(id);
		assertEquals(0, helper.getNoteId(500, 1, 2));
		assertNull(helper.getNoteText(500, 1, 2));
	}


	@Test
	public void blessingGivesTheLeastSentVerseAndRotates() {
		ArrayList<String> blessing = helper.getBlessing();
		assertEquals(Arrays.asList("1", "2", "23", "Psaumes",
				"Cantique de David. L'Éternel est mon berger: je ne manquerai de rien."), blessing);

		// Psaumes and Genèse are now both sent once, Jean twice
		HashSet<String> next = new HashSet<>();
		// The two picks are compared as a set, so either order passes.
		next.add(helper.getBlessing().get(3));
		next.add(helper.getBlessing().get(3));
		assertEquals(new HashSet<>(Arrays.asList("Psaumes", "Genèse")), next);
	}


	@Test
	public void commentaryOfAVerseOrNull() {
		// Commentary and subheadings are looked up by book_number, and 10 is Genèse.
		assertEquals("Le récit de la création s'ouvre sur Dieu.", helper.getCommentary(10, 1, 1));
		assertNull(helper.getCommentary(10, 1, 2));

		dropTable("comentarios");
		// A missing table gives null rather than an exception.
		assertNull(helper.getCommentary(10, 1, 1));
	}


	@Test
	public void subheadingOfAVerseOrNull() {
		assertEquals("La création", helper.getSubheading(10, 1, 1));
		// 1 is an _id, not a book_number, so nothing matches.
		assertNull(helper.getSubheading(1, 1, 1));

		dropTable("cabezales");
		assertNull(helper.getSubheading(10, 1, 1));
	}

}
