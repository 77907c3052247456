/*
 * Builds raw 0x53 replies, each holding one hour of per-minute rates, and parses them with
 * TbV3HeartRateHourModel.parse. The hours are stored through HeartRateRepository and read back per
 * day, per minute and per week. A second test saves zone records through HeartRateDataQuery and
 * checks sums, targets and chart points over a week and a month.
 */
package com.normevia.heart.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normevia.heart.AppTest;
import com.normevia.heart.model.TbV3HeartRateHourModel;
import com.normevia.heart.model.TbV3HeartRateModel;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.HeartType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class HeartRateDaoTest extends AppTest {

	/** A 0x53 reply: one hour of per-minute rates, rate(minute) for each of the 60 minutes. */
	private static byte[] hourFrame(int month, int day, int hour, int base, int spread) {
		// In the layout built here, byte 6 is the year within 2000 (24 gives the 2024 the test
		// reads back). Month and day are stored from zero, byte 9 holds the hour, and bytes 10 to
		// 69 hold the 60 minute rates.
		byte[] frame = new byte[70];
		frame[0] = 0x22;
		frame[1] = (byte) 0xff;
		frame[2] = 0x53;
		frame[3] = 66;
		frame[6] = 24;
		frame[7] = (byte) (month - 1);
		frame[8] = (byte) (day - 1);
		frame[9] = (byte) hour;
		for (int i = 0; i < 60; i++) {
			// Minute i gets base + i % spread, so base 60 with spread 10 gives 66 at minute 6;
			// that is the "8:06" value checked below.
			frame[10 + i] = (byte) (base + i % spread);
		}
		return frame;
	}

	@Test
	public void hourlyRatesAreParsedStoredAndReadByDayAndWeek() {
		HeartRateRepository dao = HeartRateRepository.getInstance();
		// 08:00 comes again after 09:00: the band's second answer replaces the first, in its place
		for (byte[] frame : new byte[][] { hourFrame(3, 12, 8, 40, 10), hourFrame(3, 12, 9, 80, 5), hourFrame(3, 12, 8, 60, 10), hourFrame(3, 13, 10, 100, 7) }) {
			TbV3HeartRateHourModel hour = TbV3HeartRateHourModel.parse(frame);
			hour.setUid("7");
			hour.setBluetoothDeviceId(MAC);
			dao.saveHeartRateHour(hour);
		}
		byte[] empty = hourFrame(3, 12, 8, 60, 10);
		// With the year, month and day bytes all 0xff, parse returns null rather than a dated
		// hour.
		empty[6] = empty[7] = empty[8] = (byte) 0xff;
		assertNull(TbV3HeartRateHourModel.parse(empty));

		// Only dates that have hours are listed, newest first.
		assertEquals(Arrays.asList("20240313", "20240312"), dao.getHeartRateDates("7", MAC));
		HashMap<String, Object> day = dao.getDayHeartRateData(20240312, "7", MAC, HeartType.HEART_HAVE_OXYGEN);
		// 08:00 reads 60 and not 40 because the later frame replaced the earlier one. 9:06 is 80 +
		// 6 % 5 = 81. Twenty points match one every six minutes over the two stored hours.
		assertEquals(60, day.get("8:00"));
		assertEquals(66, day.get("8:06"));
		assertEquals(81, day.get("9:06"));
		assertEquals(20, day.size());

		List<Integer> minutes = dao.getHeartRateHours(2024, 3, 12, "7", MAC);
		assertEquals(1440, minutes.size());
		// Minute 8*60+1 is 60 + 1 % 10 = 61, and 9*60+4 is 80 + 4 = 84. 10:00 is 0 because the
		// 10:00 frame belongs to the 13th.
		assertEquals(Integer.valueOf(61), minutes.get(8 * 60 + 1));
		assertEquals(Integer.valueOf(84), minutes.get(9 * 60 + 4));
		assertEquals(Integer.valueOf(0), minutes.get(10 * 60));

		// Tuesday: hours averaging 64 and 82 give 73; Wednesday's one hour averages 102
		int week = DateUtil2.getWeekOfYearFor("20240312");
		// The days are indexed Sunday first, so Tuesday is index 2 and Wednesday index 3. Hour
		// averages are truncated: 60 + 4.5 gives 64, and Wednesday's 100 + 174/60 gives 102.
		assertEquals("[0,0,73,102,0,0,0]", dao.getWeekHeartRateData(2024, week, "7", MAC).get("heart_data_y"));
	}

	@Test
	public void zoneRecordsSumAndAverageOverAWeek() {
		int year = DateUtil2.getCurrentYear();
		// The week is taken from March 12 of the current year, so the records built with that week
		// and year fall in the week being queried.
		int week = DateUtil2.getWeekOfYearFor(year + "0312");
		HeartRateDataQuery dao = HeartRateDataQuery.getInstance();
		dao.saveRecord(new TbV3HeartRateModel(1, MAC, "7", 600, 640, 120f, 0, 20, 0, 0, 0, 0f, 80f, 0f, 0f, 0f,
				0, 130, 0, 0, 0, week, year, 3, 12, year * 10000L + 312));
		dao.saveRecord(new TbV3HeartRateModel(1, MAC, "7", 700, 750, 150f, 5, 30, 0, 0, 0, 10f, 90f, 0f, 0f, 0f,
				100, 140, 0, 0, 0, week, year, 3, 13, year * 10000L + 313));

		// No-oxygen minutes add to 20 + 30 = 50 over the week, and so over month "3". The
		// with-oxygen minutes are 0 + 5.
		assertEquals(50, dao.getDurationTotal("TAG_DATE_WEEK", "" + week, HeartType.HEART_NO_OXYGEN));
		assertEquals(5, dao.getDurationTotal("TAG_DATE_WEEK", "" + week, HeartType.HEART_HAVE_OXYGEN));
		assertEquals(50, dao.getDurationTotal("TAG_DATE_MONTH", "3", HeartType.HEART_NO_OXYGEN));
		// the per-day target times the days that have time in the zone: 120 x 2, 180 x 1
		assertEquals(240, dao.getExpectedDuration("TAG_DATE_WEEK", "" + week, HeartType.HEART_NO_OXYGEN));
		assertEquals(180, dao.getExpectedDuration("TAG_DATE_WEEK", "" + week, HeartType.HEART_HAVE_OXYGEN));

		ArrayList<HashMap<String, Object>> chart = dao.getWeekChartData("TAG_DATE_WEEK", "" + year, "" + week, HeartType.HEART_NO_OXYGEN);
		assertEquals(2, chart.size());
		// Each record adds one chart point, in date order, with its own peak-rate field as the y
		// value.
		assertEquals(130.0, chart.get(0).get("y_point"));
		assertEquals(140.0, chart.get(1).get("y_point"));
	}
}
