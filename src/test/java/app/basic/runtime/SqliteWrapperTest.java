/*
 * Drives SqliteWrapper against real database files in a temporary folder that FilePaths.fileDir
 * points at. The first test opens, creates, inserts, updates and queries a table. The second
 * checks the integer code each failure returns. Failures give codes rather than exceptions, and
 * takeError hands over the last message once. tearDown closes the database and resets fileDir,
 * which is static.
 */
package app.basic.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteWrapperTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private final SqliteWrapper db = new SqliteWrapper();

	@After
	public void tearDown() {
		db.close();
		FilePaths.fileDir = "";
	}

	private static ContentValues row(String name, String city) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("city", city);
		return v;
	}

	@Test
	public void tableUnderStorageFolderIsCreatedFilledUpdatedAndQueried() {
		FilePaths.fileDir = storage.getRoot().getPath();
		assertEquals(0, db.open("people.db"));
		assertTrue(new File(storage.getRoot(), "people.db").exists());
		// A second open while a database is open returns 1.
		assertEquals(1, db.open("other.db"));
		assertEquals(0, db.createTable("people", new ArrayList<>(Arrays.asList("name", "city"))));
		assertEquals(0, db.insert("people", row("Ana", "Recife")));
		assertEquals(0, db.insert("people", row("Rui", "Natal")));
		ContentValues moved = new ContentValues();
		moved.put("city", "Olinda");
		assertEquals(0, db.update("people", "name = 'Ana'", moved));
		// Rows are ordered by name, so Ana (inserted first, _id 1, then moved to Olinda) comes
		// first.
		Cursor c = db.query("people", null, "name", new String[] {"_id", "name", "city"});
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		assertEquals("Olinda", c.getString(2));
		c.close();
		Cursor n = db.rawQuery("SELECT COUNT(*) FROM people WHERE city = 'Natal'");
		n.moveToFirst();
		assertEquals(1, n.getInt(0));
		n.close();
	}

	@Test
	public void constraintAndFailuresGiveTheirCodes() {
		FilePaths.fileDir = storage.getRoot().getPath();
		// Insert before any open returns 4; the codes that follow are 5 for an empty column list,
		// 6 for text that is not SQL, 7 for a missing table and 10 for a unique-index clash.
		assertEquals(4, db.insert("people", row("Ana", "Recife")));
		assertEquals(0, db.open("people.db"));
		assertEquals(5, db.createTable("people", new ArrayList<String>()));
		db.createTable("people", new ArrayList<>(Arrays.asList("name", "city")));
		assertEquals(0, db.execute("CREATE UNIQUE INDEX one_name ON people(name)"));
		db.insert("people", row("Ana", "Recife"));
		assertEquals(10, db.insert("people", row("Ana", "Natal")));
		// takeError hands the message over once and clears it, so the next call gives null.
		assertNotNull(db.takeError());
		assertNull(db.takeError());
		assertEquals(6, db.execute("NOT SQL"));
		assertEquals(7, db.insert("nowhere", row("Rui", "Natal")));
		// query returns null on a missing table instead of a code, and leaves its message for
		// takeError.
		assertNull(db.query("nowhere", null, null, null));
		assertNotNull(db.takeError());
	}
}
