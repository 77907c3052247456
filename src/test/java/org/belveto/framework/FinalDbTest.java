/*
 * Exercises FinalDb against a file database named Sport.db. SportTotal is mapped to the table
 * named in its @Table annotation, and it is saved, queried with raw where fragments and SQL,
 * updated, deleted, and finally saved concurrently. DbModel results are read by column alias with
 * typed getters.
 */
package org.belveto.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.controller.database.annotation.Table;
import org.belveto.framework.controller.database.sqlite.DbModel;
import org.belveto.framework.controller.util.imp.FrameworkApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkApplication.class)
public class FinalDbTest {

	/**
	 * Only the instance fields that are neither static nor transient are expected as columns; the
	 * test checks that instances and shownOnly are not.
	 */
	@Table(name = "tb_test_sport_total")
	public static class SportTotal {
		static int instances;
		private int id;
		private String uid;
		private String bluetoothDeviceId;
		private long date;
		private int sportType;
		private double sportCalories;
		private transient String shownOnly;

		public SportTotal() {
		}

		/**
		 * Every row made here shares one device address, so the tests can read it back from any of
		 * them.
		 */
		SportTotal(String uid, long date, int sportType, double sportCalories) {
			this.uid = uid;
			this.bluetoothDeviceId = "C0:11:22:33:44:55";
			this.date = date;
			this.sportType = sportType;
			this.sportCalories = sportCalories;
			this.shownOnly = "x";
		}
	}

	private FinalDb open() {
		Context context = RuntimeEnvironment.getApplication();
		FinalDb db = FinalDb.create(context, "Sport.db", true);
		// create must leave a real database file under the app's database path.
		assertTrue(context.getDatabasePath("Sport.db").isFile());
		return db;
	}

	@Test
	public void saveFindUpdateDeleteInTheNamedTable() {
		FinalDb db = open();
		// The first check reports false and the second true, so the first call leaves the table in
		// place.
		assertFalse(db.checkTableExist(SportTotal.class));
		assertTrue(db.checkTableExist(SportTotal.class));
		SportTotal first = new SportTotal("12", 20170102, 1, 80.5);
		db.save(first);
		db.save(new SportTotal("12", 20170101, 1, 19.5));
		db.save(new SportTotal("13", 20170101, 1, 7));
		// save writes the generated key back into the object's id, which update and delete later
		// rely on.
		assertNotEquals(0, first.id);

		// The where text is pasted into SQL as it stands, so it can carry order by as well.
		List<SportTotal> list = db.findAllByWhere(SportTotal.class, " uid='12' and sportType=1 order by date asc");
		assertEquals(2, list.size());
		assertEquals(20170101, list.get(0).date);
		assertEquals("C0:11:22:33:44:55", list.get(1).bluetoothDeviceId);
		assertNull("transient fields are not stored", list.get(1).shownOnly);
		// Removing from the returned list does not touch the table; the sum below still sees both
		// rows, 80.5 + 19.5 = 100.
		list.remove(0);

		// uid=12 without quotes still matches the two rows with uid "12".
		DbModel sum = db.findDbModelBySQL("select sum(sportCalories) as total, count(*) as cnt, max(date) as date"
				+ " from tb_test_sport_total where uid=12");
		assertEquals(100.0, sum.getDouble("total"), 1e-9);
		assertEquals(2, sum.getInt("cnt"));
		// get returns the column as text; getLong parses the same value as 20170102.
		assertEquals("20170102", sum.get("date"));
		assertEquals(20170102L, sum.getLong("date"));
		// A query with no rows gives null, not an empty DbModel.
		assertNull(db.findDbModelBySQL("select * from tb_test_sport_total where uid='99'"));
		DbModel row = db.findDbModelBySQL("select * from tb_test_sport_total");
		assertFalse("transient and static fields are not columns",
				row.getDataMap().containsKey("shownOnly") || row.getDataMap().containsKey("instances"));

		first.sportCalories = 90;
		// Updates the row with first's id, setting sportCalories from 80.5 to 90.
		db.update(first);
		SportTotal changed = new SportTotal(null, 20170101, 2, 5);
		changed.bluetoothDeviceId = null;
		// With a where clause, only non-null fields are written: here date, sportType 2 and
		// sportCalories 5 on the uid 13 row, whose uid and device address stay as they were.
		db.update(changed, " date=20170101 and uid='13'");
		List<DbModel> rows = db.findDbModelListBySQL("select uid, sportType, sportCalories from tb_test_sport_total order by id");
		assertEquals(90.0, rows.get(0).getDouble("sportCalories"), 1e-9);
		assertEquals("1", rows.get(1).getString("sportType"));
		assertEquals("null fields leave their columns as they were", "13", rows.get(2).getString("uid"));
		assertEquals(2, rows.get(2).getInt("sportType"));

		db.delete(first);
		assertEquals(2, db.findAll(SportTotal.class).size());
		// An empty where clause deletes every row of the table.
		db.deleteByWhere(SportTotal.class, "");
		List<SportTotal> none = db.findAllByWhere(SportTotal.class, " uid='12'");
		assertTrue(none.isEmpty());
		none.add(first);
		assertTrue(db.findDbModelListBySQL("select * from tb_test_sport_total").isEmpty());
	}

	@Test
	public void savesFromSeveralThreadsAllLand() throws Exception {
		final FinalDb db = open();
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++) {
			final String uid = String.valueOf(t);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < 25; i++) {
						// Dates 20170101 to 20170125, calories 0 to 24.
						db.save(new SportTotal(uid, 20170101 + i, 1, i));
						db.findAllByWhere(SportTotal.class, " uid='" + uid + "'");
					}
				}
			});
			threads.add(thread);
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(100, db.findDbModelBySQL("select count(distinct id) as cnt from tb_test_sport_total").getInt("cnt"));
	}

}
