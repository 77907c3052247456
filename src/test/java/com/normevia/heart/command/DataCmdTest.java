/*
 * Checks the bottom sport panel's data command end to end: sport rows are saved through
 * SportDataManager, then a Screen registered with BottomSportCmd asks for day and week totals.
 * Each request is a plain map built by request(), and the answers come back as maps keyed by
 * TOTAL_* names.
 */
package com.normevia.heart.command;

import static org.junit.Assert.assertEquals;

import com.normevia.heart.AppTest;
import com.normevia.heart.dao.SportDataManager;
import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.model.TbV3SportModel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The screens' data commands, sent through Facede by a screen and answered from stored rows.
 */
public class DataCmdTest extends AppTest {

	/**
	 * Builds the request map the command reads: the date tag under "key", a yyyyMMdd date under
	 * "data_value" and the year under "YEAR".
	 */
	private static HashMap<String, Object> request(String key, String value, Object year) {
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("key", key);
		request.put("data_value", value);
		request.put("YEAR", year);
		return request;
	}

	@Test
	public void bottomSportAddsTheDaysSegmentsAndTheWeeksTotals() throws Exception {
		// Saves one segment for the 12th (120 calories, 3000 steps, distance 2) and one for the
		// 13th (180, 4000, 3), each from 480 to 540.
		for (int day = 12; day <= 13; day++) {
			String detail = "{\"activity\":" + (day == 12 ? 30 : 20) + ",\"distance\":" + (day == 12 ? 2 : 3)
					+ ",\"step\":" + (day == 12 ? 3000 : 4000) + ",\"count\":0}";
			SportDataManager.getInstance().saveAndUploadSport(new TbV3SportModel("7", 1, MAC, "", day == 12 ? 120 : 180, 0,
					2024, 3, day, 11, 480, 540, detail, "0", "", 20240300 + day));
		}
		Screen screen = new Screen("sportDetail", "RES_GET_BOTTOM_SPORT_DATA");
		screen.regist("CMD_GET_BOTTOM_SPORT_DATA", new BottomSportCmd());

		// a day without a stored total is summed from its segments, and the total is stored
		Map<?, ?> tuesday = (Map<?, ?>) screen.ask("CMD_GET_BOTTOM_SPORT_DATA", null, request("TAG_DATE_DAY", "20240312", "2024"), "RES_GET_BOTTOM_SPORT_DATA");
		assertEquals(3000, tuesday.get("TOTAL_STEP"));
		assertEquals(120, tuesday.get("TOTAL_CAL"));
		// The segment runs from 480 to 540, so 540 - 480 gives 60.
		assertEquals(60, tuesday.get("TOTAL_TIME"));
		assertEquals(3000, SportTotalDao.getInstance().findSportTotal(20240312, 1, "7", MAC).getSportSteps(), 0);
		// The repeat ask is answered with the Double 3000.0, not the Integer 3000 of the first
		// answer, so the asserted type matters.
		assertEquals(3000.0, ((Map<?, ?>) screen.ask("CMD_GET_BOTTOM_SPORT_DATA", null, request("TAG_DATE_DAY", "20240312", "2024"), "RES_GET_BOTTOM_SPORT_DATA")).get("TOTAL_STEP"));
		// Asks for the 13th so that day also has its total stored before the week is requested.
		screen.ask("CMD_GET_BOTTOM_SPORT_DATA", null, request("TAG_DATE_DAY", "20240313", "2024"), "RES_GET_BOTTOM_SPORT_DATA");

		// The week of the 10th holds both days: 3000 + 4000 steps, 120 + 180 calories, 2 + 3
		// distance and 60 + 60 time.
		Map<?, ?> week = (Map<?, ?>) screen.ask("CMD_GET_BOTTOM_SPORT_DATA", null, request("TAG_DATE_WEEK", "20240310", "2024"), "RES_GET_BOTTOM_SPORT_DATA");
		assertEquals(7000, week.get("TOTAL_STEP"));
		assertEquals(300, week.get("TOTAL_CAL"));
		assertEquals(5, week.get("TOTAL_DISTANCE"));
		assertEquals(120, week.get("TOTAL_TIME"));
	}
}
