/*
 * Feeds DataSyncManager band replies built byte by byte and parsed by the library's own parsers,
 * then checks what lands in the sport, sleep and device tables, in the settings and in the public
 * notifications. BandAppTest's setup binds the band at ADDRESS for user "7", and total and the
 * device lookups query by that pair. When the bound address is cleared, dated day data is dropped.
 * The builders also pin the byte layout the parsers expect.
 */
package com.normevia.heart.service;

import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.dao.SportTotalDao;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.model.TbV3SleepModel;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.SettingsStore;
import com.pelmenex.android_pelmenex_ble.model.CurrData_0x29;
import com.pelmenex.android_pelmenex_ble.model.FMdeviceInfo;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sleep_data;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sport_data;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What DataSyncManager keeps of the band's replies, and what it announces. */
public class DataSyncManagerTest extends BandAppTest {
	/**
	 * Obtained through getInstance, the same way the band services reach the manager.
	 */
	final DataSyncManager sync = DataSyncManager.getInstance();

	/** A 0x28/0x29 reply: 23 FF key len, index, date (year-2000, month-1, day-1; FF FF FF none), type, then the fields. */
	static byte[] reply(int key, int year, int month, int day, int type, int[] fields, int fieldBytes) {
		// Ten header bytes, then one slot per field. The four 4-byte day fields give 26 bytes.
		byte[] f = new byte[10 + fields.length * fieldBytes];
		f[0] = 0x23;
		f[1] = (byte) 0xFF;
		f[2] = (byte) key;
		// Counts every byte after the first four, so a 26-byte reply carries 22.
		f[3] = (byte) (f.length - 4);
		// A negative year means no date, written as FF in all three date bytes. Otherwise month 3
		// is written as 2 and day 5 as 4. The index bytes 4 and 5 stay 0.
		f[6] = (byte) (year < 0 ? 0xFF : year - 2000);
		f[7] = (byte) (year < 0 ? 0xFF : month - 1);
		f[8] = (byte) (year < 0 ? 0xFF : day - 1);
		f[9] = (byte) type;
		for (int i = 0; i < fields.length; i++) {
			for (int b = 0; b < fieldBytes; b++) {
				// Little-endian: byte b holds bits 8b to 8b+7. For example, 5000 (0x1388) in four
				// bytes becomes 88 13 00 00.
				f[10 + i * fieldBytes + b] = (byte) (fields[i] >> (8 * b));
			}
		}
		return f;
	}

	CurrData_0x29 day(int year, int month, int day, int steps, int kcal, int metres) {
		// Day totals have type 1 and four 4-byte fields: steps, calories, metres and a zero.
		return CurrData_0x29.parse(reply(0x29, year, month, day, 1, new int[]{steps, kcal, metres, 0}, 4), app);
	}

	TB_v3_sport_data sport(int day, int type, int start, int end, int kcal, int steps) {
		// A segment has six 2-byte fields: start, end, calories, steps twice and a zero.
		return TB_v3_sport_data.parse(reply(0x28, 2024, 3, day, type, new int[]{start, end, kcal, steps, steps, 0}, 2), app, 10000);
	}

	TbV3SportTotalModel total(long date) {
		// Returns null when that date has no type 1 total for user "7" and the bound band.
		return SportTotalDao.getInstance().findSportTotal(date, 1, "7", ADDRESS);
	}

	@Test
	public void dayTotalsWithoutADateGoToTodayAndOnlyAChangeRewritesThem() {
		// A reply without a date is filed under today, written as a yyyyMMdd number.
		long today = Long.parseLong(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		sync.handleDayData(day(-1, 0, 0, 5000, 200, 3500));
		assertEquals(5000, total(today).getSportSteps(), 0);
		// The same totals a second time change nothing and publish nothing new.
		sync.handleDayData(day(-1, 0, 0, 5000, 200, 3500));
		assertEquals(1, published(1048598).size());

		sync.handleDayData(day(-1, 0, 0, 5600, 230, 3900));
		assertEquals(230, total(today).getSportCalories(), 0);
		assertEquals(String.valueOf(today), published(1048598).get(1));
		// The changed totals rewrite the one row instead of adding another.
		assertEquals(1, app.getDatabase().findAll(TbV3SportTotalModel.class).size());

		// no band bound: nothing kept
		session.setBluetoothDeviceId("");
		// Stored again so that the manager sees the empty address.
		app.setSession(session);
		sync.handleDayData(day(2024, 3, 1, 100, 5, 70));
		assertNull(total(20240301));
	}

	@Test
	public void segmentsAreKeptUnlessEmptyAndAPastDayIsSummedWithoutLoweringIt() {
		sync.saveSport(sport(5, 1, 480, 540, 0, 4000));
		sync.saveSport(sport(5, 255, 480, 540, 50, 4000));
		// A segment with zero calories, or of type 255, is not kept.
		assertTrue(app.getDatabase().findAll(TbV3SportModel.class).isEmpty());

		// a segment of a past day builds that day's total from its segments
		sync.saveSport(sport(5, 1, 480, 540, 120, 4000));
		assertEquals(1, app.getDatabase().findAll(TbV3SportModel.class).size());
		assertEquals(4000, total(20240305).getSportSteps(), 0);
		assertEquals(120, total(20240305).getSportCalories(), 0);

		// the band's own totals for that day are higher; a later segment does not lower them
		sync.handleDayData(day(2024, 3, 5, 9000, 400, 7000));
		// A smaller segment is still stored, but the day total stays at the band's 9000.
		sync.saveSport(sport(5, 1, 600, 630, 30, 500));
		assertEquals(2, app.getDatabase().findAll(TbV3SportModel.class).size());
		assertEquals(9000, total(20240305).getSportSteps(), 0);
		assertEquals(2, published(1048625).size());
	}

	@Test
	public void aSleepRecordSentTwiceIsKeptOnce() {
		// Type 0 sleep record. Its third field packs 3 in the low byte and 100 in the high byte.
		TB_v3_sleep_data sleep = TB_v3_sleep_data.parse(reply(0x28, 2024, 3, 6, 0, new int[]{1400, 60, 3 | 100 << 8, 0}, 2), app);
		sync.saveSleep(sleep);
		// Rebuilt from the same bytes, so the duplicate comes from the data, not from reusing the
		// object.
		sync.saveSleep(TB_v3_sleep_data.parse(reply(0x28, 2024, 3, 6, 0, new int[]{1400, 60, 3 | 100 << 8, 0}, 2), app));
		assertEquals(1, app.getDatabase().findAll(TbV3SleepModel.class).size());
		TbV3SleepModel kept = app.getDatabase().findAll(TbV3SleepModel.class).get(0);
		assertEquals(20240306L, kept.getDate());
		assertEquals(1400, kept.getStart_time());
	}

	@Test
	public void firmwareInfoIsKeptOnlyFromTheBoundBand() {
		// A device row for the bound address under user "7", which receives the version.
		BraceletDeviceDao.getInstance().saveDevice(new TbV3BraceletDeviceModel("I7S", ADDRESS, "", "", "2024-03-01", "7", "1"));
		FMdeviceInfo info = new FMdeviceInfo();
		info.setModel("I7S");
		info.setSwversion("1.2.0.4");
		info.setBleAddr("aabbccddeeff");
		info.setOadmode(1);
		sync.handleFirmwareInfo(info); // another band's address
		// ADDRESS with its bytes in reverse order and without colons, so this info matches the
		// bound band.
		info.setBleAddr("563412eeffc0");
		info.setOadmode(0);
		sync.handleFirmwareInfo(info); // no OAD mode
		// Neither rejected info stores a version or publishes anything.
		assertEquals("", SettingsStore.getSettingString(app, ADDRESS, "GUJIAN_VERSION"));
		assertTrue(published(1048594).isEmpty());

		info.setOadmode(1);
		sync.handleFirmwareInfo(info);
		// A match in OAD mode stores the version in the settings and in the device row, and
		// publishes the device model.
		assertEquals("1.2.0.4", SettingsStore.getSettingString(app, ADDRESS, "GUJIAN_VERSION"));
		assertEquals("1.2.0.4", BraceletDeviceDao.getInstance().findDevice("7", ADDRESS).getBluetoothDeviceVersion());
		assertEquals("I7S", ((BluetoothDeviceModel) published(1048594).get(0)).getDeviceModel());
	}
}
