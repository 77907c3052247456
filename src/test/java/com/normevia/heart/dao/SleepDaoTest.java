/*
 * Saves sleep segments through SleepDataManager and checks how they are grouped into nights and
 * summed. A night belongs to the date it ends on, so its evening part is stored on the day before.
 * Type 1 rows mark falling asleep, type 2 rows waking, and types 3 and 4 are stages whose activity
 * equals their length here.
 */
package com.normevia.heart.dao;

import static org.junit.Assert.assertEquals;

import com.normevia.heart.AppTest;
import com.normevia.heart.model.TbV3SleepModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * Two nights: Monday 11th to Tuesday 12th (23:00-07:00, 480 min) and Tuesday 12th to Wednesday
 * 13th (22:00-05:30, 450 min), March 2024.
 */
public class SleepDaoTest extends AppTest {

	/**
	 * Every row is for uid 7 in week 11 of March 2024. The date key is 20240300 + day, so day 12
	 * gives 20240312. Start and end are minutes from midnight.
	 */
	private static void sleep(int day, int type, int start, int end, int activity) {
		SleepDataManager.getInstance().saveAndUploadSleep(new TbV3SleepModel("7", type, MAC, activity, "", 2024, 3, day, 11,
				start, end, "0", "", 20240300 + day));
	}

	private static void twoNights() {
		sleep(11, 1, 1380, 1390, 0);
		sleep(11, 3, 1390, 1430, 40);
		sleep(12, 4, 0, 120, 120);
		sleep(12, 3, 120, 300, 180);
		sleep(12, 4, 300, 420, 120);
		sleep(12, 2, 420, 425, 0);
		sleep(12, 1, 1320, 1330, 0);
		sleep(12, 4, 1330, 1400, 70);
		sleep(13, 3, 0, 60, 60);
		sleep(13, 4, 60, 330, 270);
		sleep(13, 2, 330, 335, 0);
	}

	@Test
	public void aNightIsSummedFromTheEveningBeforeToTheMorning() {
		twoNights();
		SleepDataManager dao = SleepDataManager.getInstance();
		// The night keyed 20240312 runs from 1380 on the 11th to 420 on the 12th: (1440 - 1380) +
		// 420 = 480 minutes.
		HashMap<String, Object> night = dao.getDaySleepSummary("TAG_DATE_DAY", 20240312L);
		assertEquals("1380", night.get("START_TIME"));
		assertEquals("420", night.get("END_TIME"));
		assertEquals(480, night.get("DURING"));
		// Type 3 adds 40 + 180 = 220 and type 4 adds 120 + 120 = 240 for that night.
		assertEquals(220, dao.getActivityAverage("TAG_DATE_DAY", 20240312L, 3));
		assertEquals(240, dao.getActivityAverage("TAG_DATE_DAY", 20240312L, 4));
		assertEquals(Arrays.asList(10), dao.getWakeIntervals("20240312"));
		assertEquals(450, dao.getDaySleepSummary("TAG_DATE_DAY", 20240313L).get("DURING"));
	}

	@Test
	public void aWeekAveragesTheNightsThatHaveSleep() {
		twoNights();
		SleepDataManager dao = SleepDataManager.getInstance();
		// (480 + 450) / 2 = 465. The week is keyed by its Sunday, 20240310.
		assertEquals(465, dao.getAverageDuration("TAG_DATE_WEEK", 20240310L, 2024));
		assertEquals(465, dao.getAverageDuration("TAG_DATE_MONTH", 3, 2024));
		assertEquals(480, (int) dao.getSleepDurationExtremes("TAG_DATE_WEEK", 20240310L, 2024).get("Long"));
		assertEquals(450, (int) dao.getSleepDurationExtremes("TAG_DATE_WEEK", 20240310L, 2024).get("Short"));

		ArrayList<HashMap<String, Object>> chart = dao.getChartData("TAG_DATE_WEEK", 20240310L, 2024);
		assertEquals(3, chart.size());
		// Entries 1 and 2 are the two nights in hours: 480/60 = 8.0 and 450/60 = 7.5.
		assertEquals(8.0, chart.get(1).get("y_point"));
		assertEquals(7.5, chart.get(2).get("y_point"));

		// a night into the 14th without its wake-up record counts in neither the wake-up time nor deep sleep
		sleep(14, 1, 60, 60, 0);
		sleep(14, 3, 60, 200, 140);
		assertEquals((420 + 330) / 2, dao.getAverageTimeOfDay("TAG_DATE_WEEK", 20240310L, 2024, 2));
		assertEquals((220 + 60) / 2, dao.getActivityAverage("TAG_DATE_WEEK", 20240310L, 2024, 3));
	}
}
