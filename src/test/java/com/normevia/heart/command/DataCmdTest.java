package com.normevia.heart.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.normevia.heart.AppTest;
import com.normevia.heart.dao.SleepDataManager;
import com.normevia.heart.dao.SportDataManager;
import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.model.TbV3SleepModel;
import com.normevia.heart.model.TbV3SportModel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The screens' data commands, sent through Facede by a screen and answered from stored rows.
 */
public class DataCmdTest extends AppTest {

	private static HashMap<String, Object> request(String key, String value, Object year) {
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("key", key);
		request.put("data_value", value);
		request.put("YEAR", year);
		return request;
	}

	@Test
	public void bottomSportAddsTheDaysSegmentsAndTheWeeksTotals() throws Exception {
		for (int day = 12; day <= 13; day++) {
			String detail = "{\"activity\":" + (day == 12 ? 30 : 20) + ",\"distance\":" + (day == 12 ? 2 : 3)
					+ ",\"step\":" + (day == 12 ? 3000 : 4000) + ",\"count\":0}";
			SportDataManager.getInstance().saveFiveSport(new TbV3SportModel("7", 1, MAC, "", day == 12 ? 120 : 180, 0,
					2024, 3, day, 11, 480, 540, detail, "0", "", 20240300 + day));
		}
		Screen screen = new Screen("sportDetail", "RES_GET_BOTTOM_SPORT_DATA");
		screen.regist("CMD_GET_BOTTOM_SPORT_DATA", new BottomSportCmd());

		// a day without a stored total is summed from its segments, and the total is stored
		Map<?, ?> tuesday = (Map<?, ?>) screen.ask("CMD_GET_BOTTOM_SPORT_DATA", null, request("TAG_DATE_DAY", "20240312", "2024"), "RES_GET_BOTTOM_SPORT_DATA");
		assertEquals(3000, tuesday.get("TOTAL_STEP"));
		assertEquals(120, tuesday.get("TOTAL_CAL"));
		assertEquals(60, tuesday.get("TOTAL_TIME"));
		assertEquals(3000, SportTotalDao.getInstance().findSportTotal(20240312, 1, "7", MAC).getSportSteps(), 0);
		assertEquals(3000.0, ((Map<?, ?>) screen.ask("CMD_GET_BOTTOM_SPORT_DATA", null, request("TAG_DATE_DAY", "20240312", "2024"), "RES_GET_BOTTOM_SPORT_DATA")).get("TOTAL_STEP"));
		screen.ask("CMD_GET_BOTTOM_SPORT_DATA", null, request("TAG_DATE_DAY", "20240313", "2024"), "RES_GET_BOTTOM_SPORT_DATA");

		Map<?, ?> week = (Map<?, ?>) screen.ask("CMD_GET_BOTTOM_SPORT_DATA", null, request("TAG_DATE_WEEK", "20240310", "2024"), "RES_GET_BOTTOM_SPORT_DATA");
		assertEquals(7000, week.get("TOTAL_STEP"));
		assertEquals(300, week.get("TOTAL_CAL"));
		assertEquals(5, week.get("TOTAL_DISTANCE"));
		assertEquals(120, week.get("TOTAL_TIME"));
	}

	/** Monday to Tuesday 23:00-07:00 and Tuesday to Wednesday 22:00-05:30. */
	private static void twoNights() {
		int[][] nights = { { 11, 1, 1380, 1390, 0 }, { 11, 3, 1390, 1430, 40 }, { 12, 4, 0, 120, 120 },
				{ 12, 3, 120, 300, 180 }, { 12, 4, 300, 420, 120 }, { 12, 2, 420, 425, 0 },
				{ 12, 1, 1320, 1330, 0 }, { 12, 4, 1330, 1400, 70 }, { 13, 3, 0, 60, 60 }, { 13, 4, 60, 330, 270 },
				{ 13, 2, 330, 335, 0 } };
		for (int[] s : nights) {
			SleepDataManager.getInstance().save2(new TbV3SleepModel("7", s[1], MAC, s[4], "", 2024, 3, s[0], 11, s[2], s[3],
					"0", "", 20240300 + s[0]));
		}
	}

	@Test
	public void sleepStatusScoresTheNightFromStoredSegments() throws Exception {
		twoNights();
		Screen screen = new Screen("sleep", "RES_GET_SLEEP_STATUS");
		screen.regist("CMD_GET_SLEEP_STATUS", new SleepStatusCmd());
		Map<?, ?> status = (Map<?, ?>) screen.ask("CMD_GET_SLEEP_STATUS", null, request("TAG_DATE_DAY", "20240312", 2024), "RES_GET_SLEEP_STATUS");

		assertEquals("480", status.get("DEEPLIGHT"));
		assertEquals("220", status.get("DURING_DEEP_SLEEP_TIME"));
		assertEquals("240", status.get("DURING_LIGHT_SLEEP_TIME"));
		assertEquals("1380", status.get("START_TIME"));
		assertEquals("420", status.get("END_TIME"));
		assertEquals("20", status.get("WAKE"));
		// bedtime 10 + rise 10 + asleep 460/480 of the night 38 + one 10-minute wake 12 + full length 25
		assertEquals("95", status.get("POINT"));
	}

	@Test
	public void theWeeksSleepChartPutsEachNightOnItsWeekday() throws Exception {
		twoNights();
		Screen screen = new Screen("sleepWeek", "RES_GET_TOP_SPORT_OR_SLEEP_DATA");
		screen.regist("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", new TopSportOrSleepCmd());
		Map<?, ?> week = (Map<?, ?>) screen.ask("CMD_GET_TOP_SPORT_OR_SLEEP_DATA", null,
				request("TAG_DATE_WEEK", "20240310", 2024), "RES_GET_TOP_SPORT_OR_SLEEP_DATA");

		assertArrayEquals(new float[] { 0, 0, 8f, 7.5f, 0, 0, 0 }, (float[]) week.get("y_point"), 0);
		assertEquals("465", week.get("DEEPLIGHT"));
		assertEquals("480", week.get("LONG"));
		assertEquals("450", week.get("SHORT"));
	}
}
