/*
 * Creates the default walking group, adds a push-up group, and checks lookups by sport type, by
 * date through the week-repeat bitmask, and by user and weekday. It also checks the per-day
 * calorie sum and that updates and deletes take effect.
 */
package com.normevia.heart.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.normevia.heart.AppTest;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.util.SportNewType;

import org.junit.Test;

public class SportGroupDaoTest extends AppTest {

	@Test
	public void targetsAreFoundByWeekdayAndSummedPerDay() {
		SportGroupDao dao = SportGroupDao.getInstance();
		// the default walking target: every day, 0.061 kcal x 8000 steps = 488 a day
		dao.createDefaultGroupAndNotify();
		TbV3SportGroupModel walking = dao.findByTypeAndDate(1, 20240312);
		assertEquals(488 * 7, walking.getGoalCalorie());
		// 127 sets all seven weekday bits.
		assertEquals(127, walking.getWeekRepeat());

		// push-ups on Tuesdays only (bit 6 - Tuesday's index 2 = bit 4), 300 kcal a week
		TbV3SportGroupModel pushUps = new TbV3SportGroupModel();
		pushUps.setUid("7");
		pushUps.setBluetoothDeviceId(MAC);
		pushUps.setSportType(SportNewType.SPORT_TYPE_PUSHUP.getSportValue());
		pushUps.setWeekRepeat(1 << 4);
		pushUps.setGoalCalorie(300);
		dao.save(pushUps);

		assertTrue(dao.existsBySportType(3));
		assertEquals(3, dao.findByTypeAndDate(3, 20240312).getSportType());
		// The 13th is a Wednesday, and its bit is not in the push-up group's mask.
		assertNull(dao.findByTypeAndDate(3, 20240313));
		assertEquals(2, dao.findByUserAndDay("7", MAC, 4).size());
		assertEquals(1, dao.findByUserAndDay("7", MAC, 3).size());
		// Each group's weekly goal is shared over its repeat days: walking gives 3416 / 7 = 488,
		// and push-ups give 300 / 1.
		assertEquals(488 + 300, dao.sumDailyGoalCalorie("7", MAC), 0);
		assertFalse(dao.hasFiveGroupsOnDay(4));

		TbV3SportGroupModel stored = dao.findByTypeAndDate(3, 20240312);
		stored.setWeekRepeat(127);
		// Widening the mask to 127 makes the push-up group match Wednesday as well.
		dao.updateById(stored.getId(), stored);
		assertEquals(3, dao.findByTypeAndDate(3, 20240313).getSportType());
		dao.deleteById(stored.getId());
		assertFalse(dao.existsBySportType(3));
		assertEquals(1, dao.findAllOrderedBySportType("7", MAC).size());
	}
}
