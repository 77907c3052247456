/*
 * Checks the bracelet-device and drink-reminder DAOs against the test app's database. Device rows
 * are saved, looked up by uid and address, updated and deleted. Drink reminders are counted
 * through an enable-flag argument before and after updates and deletes.
 */
package com.normevia.heart.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normevia.heart.AppTest;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.model.TbV3DrinkModel;

import java.util.List;

import org.junit.Test;

public class DeviceAndDrinkDaoTest extends AppTest {

	@Test
	public void boundBandsAreStoredFoundUpdatedAndDeleted() {
		BraceletDeviceDao dao = BraceletDeviceDao.getInstance();
		// The first device uses the seven-argument constructor and has no picture. The second
		// passes an eighth argument, its image path, which getPath returns for the lookup by its
		// own address.
		dao.saveDevice(new TbV3BraceletDeviceModel("I7S", MAC, "I7S", "1.0.2", "2024-03-14", "7", "1"));
		dao.saveDevice(new TbV3BraceletDeviceModel("V6", "D0:00:00:00:00:01", "V6", "2.0", "2024-03-15", "7", "0", "/x.jpg"));

		TbV3BraceletDeviceModel found = dao.findDevice("7", MAC);
		assertEquals("I7S", found.getBluetoothDeviceModel());
		found.setBluetoothDeviceVersion("1.0.3");
		dao.updateDevice("7", MAC, found);
		assertEquals("1.0.3", dao.findDevice("7", MAC).getBluetoothDeviceVersion());
		assertEquals("/x.jpg", dao.findDevice("7", "D0:00:00:00:00:01").getPath());
		// Lookups need both uid and address to match, so the right address with uid "8" finds
		// nothing.
		assertNull(dao.findDevice("8", MAC));
		assertEquals(2, dao.findAllDevices().size());

		dao.deleteDevice(dao.findDevice("7", MAC));
		assertNull(dao.findDevice("7", MAC));
		assertEquals(1, dao.findAllDevices().size());
	}

	@Test
	public void drinkRemindersAreFilteredByEnableAndUpdatedAndDeleted() {
		DrinkDao dao = DrinkDao.getInstance();
		dao.saveDrink(new TbV3DrinkModel("7", MAC, 1, 2024, 3, 14, 9, 30, "", "water"));
		dao.saveDrink(new TbV3DrinkModel("7", MAC, 0, 2024, 3, 15, 15, 0, "", "tea"));
		dao.saveDrink(new TbV3DrinkModel("8", MAC, 1, 2024, 3, 15, 15, 0, "", "someone else's"));

		// Three rows are saved, but queryDrinks(2) counts two and queryDrinks(1) one, the enabled
		// "water" row. The uid-8 row is counted by neither, so every query in this test sees only
		// uid 7's reminders.
		assertEquals(2, dao.queryDrinks(2).size());
		List<TbV3DrinkModel> enabled = dao.queryDrinks(1);
		assertEquals(1, enabled.size());
		assertEquals("water", enabled.get(0).getPushContent());

		// queryDrinks(0) holds only the disabled tea row. Enabling it and calling updateDrink
		// raises the enabled count from one to two.
		TbV3DrinkModel tea = dao.queryDrinks(0).get(0);
		tea.setEnable(1);
		dao.updateDrink(tea);
		assertEquals(2, dao.queryDrinks(1).size());

		dao.deleteDrink(tea);
		assertEquals(1, dao.queryDrinks(2).size());
		dao.deleteAllDrinks();
		assertEquals(0, dao.queryDrinks(2).size());
	}
}
