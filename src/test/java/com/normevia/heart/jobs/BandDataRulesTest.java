package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normevia.heart.AppTest;
import com.normevia.heart.dao.HeartRateRepository;
import com.normevia.heart.dao.SleepDataManager;
import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.model.TbV3SleepModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.ui.CircleRefreshLayout;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.SportType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The rules the figures of Home and the detail screens rest on: which days a week and a month take, which records make
 * a night and how it splits into deep and light sleep, and which minutes count in which heart zone.
 */
public class BandDataRulesTest extends AppTest {

	private static void dayTotal(long date, double steps) {
		TbV3SportTotalModel t = new TbV3SportTotalModel();
		t.setUid("7");
		t.setBluetoothDeviceId(MAC);
		t.setSportType(1);
		t.setYear((int) (date / 10000));
		t.setMonth((int) (date / 100 % 100));
		t.setDay((int) (date % 100));
		t.setDate(date);
		t.setSportSteps(steps);
		SportTotalDao.getInstance().saveSportTotal(t);
	}

	@Test
	public void aWeekRunsSundayToSaturdayAndAMonthTakesOnlyItsOwnDays() {
		// a week starts on its Sunday and ends on its Saturday, across a month's end
		assertEquals("20240225", DateUtil2.getWeekStart("20240229"));
		assertEquals("20240302", DateUtil2.getWeekEnd("20240229"));
		assertEquals("20240303", DateUtil2.getWeekStart("20240303"));
		assertEquals("20240303", DateUtil2.getWeekStart("20240309"));

		// Saturday before, the week's Sunday and Saturday, Sunday after; the 3rd of April
		dayTotal(20240302, 1);
		dayTotal(20240303, 10);
		dayTotal(20240309, 100);
		dayTotal(20240310, 1000);
		dayTotal(20240403, 10000);
		SportTotalDao dao = SportTotalDao.getInstance();
		assertEquals(110, dao.getWeekTotals("2024", "20240303", "7", MAC).get("TOTAL_STEP"), 0);
		assertEquals(1001, dao.getWeekTotals("2024", "20240225", "7", MAC).get("TOTAL_STEP")
				+ 				dao.getWeekTotals("2024", "20240310", "7", MAC).get("TOTAL_STEP"), 0);
		assertEquals(1111, dao.getMonthTotals("2024", "3", "7", MAC).get("TOTAL_STEP"), 0);
		assertEquals(2, dao.getWeekChartData("2024", "20240303", SportType.SPORT_STEPS, "7", MAC).size());
		assertEquals(4, dao.getMonthChartData("2024", "3", SportType.SPORT_STEPS, "7", MAC).size());
	}

	private static void sleep(int day, int type, int start, int end, int activity) {
		SleepDataManager.getInstance().saveAndUploadSleep(new TbV3SleepModel("7", type, MAC, activity, "", 2024, 3, day, 11,
				start, end, "0", "", 20240300 + day));
	}

	@Test
	public void aNightTakesTheEveningBeforeAndTheMorningAndSplitsIntoDeepAndLight() {
		// the afternoon of the 11th (before 19:00): not part of the night into the 12th
		sleep(11, 1, 840, 840, 0);
		sleep(11, 3, 840, 900, 60);
		sleep(11, 2, 900, 900, 0);
		// the night into the 12th: 22:00 to 06:00, deep 50 + 100, light 70 + 260
		sleep(11, 1, 1320, 1320, 0);
		sleep(11, 3, 1320, 1370, 50);
		sleep(11, 4, 1370, 1440, 70);
		sleep(12, 4, 0, 260, 260);
		sleep(12, 3, 260, 360, 100);
		sleep(12, 2, 360, 360, 0);
		// a nap at 13:00 (after 11:00): not part of it either
		sleep(12, 1, 780, 780, 0);
		sleep(12, 4, 780, 840, 60);
		sleep(12, 2, 840, 840, 0);

		SleepDataManager dao = SleepDataManager.getInstance();
		assertEquals(480, dao.getDaySleepSummary("TAG_DATE_DAY", 20240312L).get("DURING"));
		assertEquals("1320", dao.getDaySleepSummary("TAG_DATE_DAY", 20240312L).get("START_TIME"));
		assertEquals("360", dao.getDaySleepSummary("TAG_DATE_DAY", 20240312L).get("END_TIME"));
		assertEquals(150, dao.getActivityAverage("TAG_DATE_DAY", 20240312L, 3));
		assertEquals(330, dao.getActivityAverage("TAG_DATE_DAY", 20240312L, 4));

		// a night without its end record (type 2) is not counted
		sleep(13, 1, 60, 60, 0);
		sleep(13, 3, 60, 200, 140);
		assertEquals(0, dao.getDaySleepSummary("TAG_DATE_DAY", 20240313L).get("DURING"));
		assertEquals(0, dao.getActivityAverage("TAG_DATE_DAY", 20240313L, 3));
	}

	@Test
	public void heartMinutesCountInTheZonesOfAMaximumOf180() {
		// 50 % to 70 % (90..126) zone 1, to 80 % (144) zone 2, to 90 % (162) zone 3, above zone 4
		List<Integer> minutes = Arrays.asList(89, 90, 126, 127, 144, 145, 162, 163, 200, 0);
		assertEquals(Arrays.asList(0, 2, 2, 2, 2), HeartRateRepository.getInstance().getHeartTimeOfSport(20240312, "7", MAC, minutes));

		// a reading held 30 minutes or more is a band lying still, not a heart: zeroed (not the reading
		// after it), as is 220 or more
		List<Integer> flat = new ArrayList<Integer>(Collections.nCopies(30, 75));
		flat.add(141);
		flat.add(220);
		flat.addAll(Collections.nCopies(28, 80));
		StringBuilder hour = new StringBuilder("[");
		for (int i = 0; i < flat.size(); i++) {
			hour.append(i == 0 ? "" : ",").append(flat.get(i));
		}
		List<Integer> day = HeartRateRepository.buildMinuteHeartRates(hour + "]", Collections.singletonList(9));
		assertEquals(24 * 60, day.size());
		assertEquals(0, (int) day.get(9 * 60));
		assertEquals(141, (int) day.get(9 * 60 + 30));
		assertEquals(0, (int) day.get(9 * 60 + 31));
		assertEquals(80, (int) day.get(9 * 60 + 32));
		assertNull(HeartRateRepository.buildMinuteHeartRates("", Collections.singletonList(9)));
	}

	@Test
	public void theRefreshCanBeStoppedBeforeTheLayoutHasSetItselfUp() {
		// the activity tab's answer can come before the refresh layout's posted setup has run
		new CircleRefreshLayout(app).finishRefreshing();
	}
}
