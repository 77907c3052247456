/*
 * Saves sport segments through SportDataManager and day totals through SportTotalDao. Segments are
 * stored once per identical record, and their steps and calories are spread over the hours of
 * their day. Day totals are summed by week, month and year, and they feed the goal-count and
 * streak queries.
 */
package com.normevia.heart.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.normevia.heart.AppTest;
import com.normevia.heart.R;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.SportType;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/**
 * Two days of one week: Tuesday 2024-03-12 and Wednesday 2024-03-13 (the week starts Sunday the
 * 10th).
 */
public class SportDaoTest extends AppTest {

	/**
	 * The segment's steps and activity minutes are carried in the JSON detail string; its calories
	 * are a constructor argument.
	 */
	private static TbV3SportModel segment(int day, int start, int end, double calorie, int steps, int activity) {
		String detail = "{\"activity\":" + activity + ",\"distance\":1.2,\"step\":" + steps + ",\"count\":0}";
		return new TbV3SportModel("7", 1, MAC, "", calorie, 0, 2024, 3, day, 11, start, end, detail, "0", "",
				20240300 + day);
	}

	private static TbV3SportTotalModel total(int day, double steps, double calorie, double distance, int activityTime) {
		TbV3SportTotalModel t = new TbV3SportTotalModel();
		t.setUid("7");
		t.setBluetoothDeviceId(MAC);
		t.setSportType(1);
		t.setYear(2024);
		t.setMonth(3);
		t.setDay(day);
		t.setWeek(11);
		t.setDate(20240300 + day);
		t.setSportSteps(steps);
		t.setSportCalories(calorie);
		t.setSportDistances(distance);
		t.setActivity_time(activityTime);
		return t;
	}

	@Test
	public void segmentsAreStoredOnceAndSpreadOverTheHoursOfTheirDay() {
		SportDataManager dao = SportDataManager.getInstance();
		dao.saveAndUploadSport(segment(12, 480, 540, 100, 1200, 30));
		// The repeated segment is not stored a second time, so the 12th holds two rows, and the
		// later calorie total counts 100 only once.
		dao.saveAndUploadSport(segment(12, 480, 540, 100, 1200, 30));
		dao.saveAndUploadSport(segment(12, 570, 630, 50, 600, 15));
		dao.saveAndUploadSport(segment(13, 630, 690, 60, 900, 20));

		assertEquals(2, dao.getSportDataFromTime(20240312, "7", MAC).size());
		// Activity minutes come from the detail JSON: 30 + 15 on the 12th.
		assertEquals(45, dao.getTotalActivity(20240312, "7", MAC));
		assertEquals(20, dao.getTotalActivity(20240313, "7", MAC));

		// 480..540 puts its 1200 steps in hour 8; 570..630 splits 600 steps over hours 9 and 10
		ArrayList<HashMap<String, Object>> steps = dao.getSportChartData(20240312, "7", MAC, SportType.SPORT_STEPS);
		HashMap<Object, Object> byHour = new HashMap<Object, Object>();
		for (HashMap<String, Object> point : steps) {
			byHour.put(point.get("x_point"), point.get("y_point"));
		}
		assertEquals(1200.0, byHour.get(8));
		// The 570..630 segment has 30 of its 60 minutes in each of hours 9 and 10, and its 600
		// steps are split to match.
		assertEquals(300.0, byHour.get(9));
		assertEquals(300.0, byHour.get(10));
		// getSportSteps adds the chart's y values: 1200 + 300 + 300 = 1800 steps, and 100 + 50 =
		// 150 kcal.
		assertEquals(1800.0, dao.getSportSteps(steps), 0);
		assertEquals(150.0, dao.getSportSteps(dao.getSportChartData(20240312, "7", MAC, SportType.SPORT_CALORIE)), 0);
	}

	@Test
	public void dayTotalsAddUpByWeekAndMonthAndFeedStreakAndGoalCounts() {
		SportTotalDao dao = SportTotalDao.getInstance();
		dao.saveSportTotal(total(12, 5000, 200, 3.5, 40));
		dao.saveSportTotal(total(13, 9000, 350, 6.0, 70));
		assertEquals(5000, dao.findSportTotal(20240312, 1, "7", MAC).getSportSteps(), 0);

		HashMap<String, Double> week = dao.getWeekTotals("2024", "20240310", "7", MAC);
		// The week keyed by Sunday 20240310 holds both days: 5000 + 9000 steps, 200 + 350 kcal,
		// 3.5 + 6.0 distance and 40 + 70 minutes.
		assertEquals(14000, week.get("TOTAL_STEP"), 0);
		assertEquals(550, week.get("TOTAL_CAL"), 0);
		assertEquals(9.5, week.get("TOTAL_DISTANCE"), 1e-9);
		assertEquals(110, week.get("TOTAL_TIME"), 0);
		// Only these two days are stored, so the month and year maps equal the week map.
		assertEquals(week, dao.getMonthTotals("2024", "3", "7", MAC));
		assertEquals(week, dao.getDayTotals("TAG_DATE_YEAR", "2024", "7", MAC));

		ArrayList<HashMap<String, Object>> chart = dao.getWeekChartData("2024", "20240310", SportType.SPORT_STEPS, "7", MAC);
		assertEquals(2, chart.size());
		// The week chart has one point per stored day, labelled with the weekday name.
		assertEquals(app.getString(R.string.tuesday), chart.get(0).get("x_point"));
		assertEquals(9000.0, chart.get(1).get("y_point"));

		assertEquals(9.5, dao.getTodayTotal(7, MAC, SportType.SPORT_DISTANCE), 1e-9);
		// Only the 9000-step day is above 8000. With a 4000 threshold both consecutive days count,
		// giving a streak of 2; with 6000 only the 13th counts.
		assertEquals(1, dao.countDaysStepsAbove(7, 8000, MAC));
		assertEquals(2, dao.getMaxStreakDays(0, 0, 7, 4000, MAC));
		assertEquals(1, dao.getMaxStreakDays(0, 0, 7, 6000, MAC));

		TbV3SportTotalModel tuesday = dao.findSportTotal(20240312, 1, "7", MAC);
		tuesday.setSportSteps(7000);
		dao.updateSportTotal(tuesday, 20240312, 1, "7", MAC);
		assertNotNull(dao.findFirstSportTotal(20240312, "7", MAC));
		// After the update, Tuesday's 7000 steps replace its 5000, so the week total becomes 7000
		// + 9000 = 16000.
		assertEquals(16000, dao.getWeekTotals("2024", "20240310", "7", MAC).get("TOTAL_STEP"), 0);
	}
}
