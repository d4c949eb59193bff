/*
 * Checks three things the data layer relies on: stepping through an SQL text that holds several
 * statements, the R*Tree spatial filter together with a coordinate transform, and SQLite's own
 * error text passed on in exceptions.
 */
package dorvoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/** What the data database relies on: SQL tails, the R*Tree spatial filter, SQLite's messages. */
	@Test
	public void tailRtreeAndErrors() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.sqlite");
		Database db = new Database();
		db.open(f.getPath(), 6);
		db.spatialite_create();
		db.exec("CREATE TABLE p (id INTEGER PRIMARY KEY, name TEXT);"
				+ "CREATE VIRTUAL TABLE idx_p_Geometry USING rtree(pkid, xmin, xmax, ymin, ymax);"
				+ "INSERT INTO idx_p_Geometry VALUES (1, 0, 1, 0, 1), (2, 5, 6, 5, 6);", null);

		// This text holds two statements. Stepping the INSERT yields no row, prepare() moves on to
		// the tail and returns true, the SELECT then gives rowid 1, and a second prepare() finds
		// no tail left.
		Stmt insert = db.prepare("INSERT INTO p (name) VALUES (?); SELECT last_insert_rowid()");
		insert.bind(1, "Łódź");
		assertFalse(insert.step());
		assertTrue(insert.prepare());
		assertTrue(insert.step());
		assertEquals(1, insert.column_int(0));
		assertFalse(insert.prepare());
		insert.close();

		Stmt q = db.prepare("SELECT group_concat(pkid), AsText(Transform(MakePoint(19, 52, 4326), 2180))"
				+ " FROM idx_p_Geometry WHERE pkid MATCH RTreeIntersects(0.5, 0.5, 2, 2)");
		assertTrue(q.step());
		assertEquals("1", q.column_string(0));
		assertTrue(q.column_string(1), q.column_string(1).startsWith("POINT(500000"));
		q.close();

		try {
			db.prepare("SELECT * FROM missing");
			fail();
		} catch (dorvoza.Exception ex) {
			assertEquals("no such table: missing", ex.getMessage());
		}
		db.close();
	}
}
