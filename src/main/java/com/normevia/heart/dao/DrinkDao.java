/*
 * Queries and edits drink reminder records for the signed-in user and bound device, and keeps an
 * in-memory copy of the enabled ones. refreshDrinks loads that copy through queryDrinks, which
 * builds its filter from the session on each call.
 */
package com.normevia.heart.dao;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3DrinkModel;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.belveto.framework.controller.database.FinalDb;

public class DrinkDao {

	private static DrinkDao instance = null;

	public static DrinkDao getInstance() {

		if (instance == null) {

			instance = new DrinkDao();
		}

		return instance;
	}

	/**
	 * Cache of enabled drink records, filled by refreshDrinks; stays null until the first
	 * successful refresh.
	 */
	private List<TbV3DrinkModel> drinks = null;
	private Calendar calendar = null;
	private int enableState = 1;
	LocationManager locationManager;
	private String lastMessage = "";

	/**
	 * Removes itself on the first fix, so only one location update is handled until it is
	 * registered again.
	 */
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {

			if (locationManager != null) {

				locationManager.removeUpdates(locationListener); // 去掉定位监听
			}

			handleLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {

			Log.i("hinteen", "onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {

			Log.i("hinteen", "onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i("hinteen", "onStatusChanged");
		}
	};

	private void handleLocation(Location location) {

		if (location != null) {

			location.getLatitude();
			location.getLongitude();

		} else {

			Calendar.getInstance().setTimeInMillis(System.currentTimeMillis());
		}
	}

	private FinalDb getDb() {

		return ZeronerMyApplication.getInstance().getDatabase();
	}

	/**
	 * The filter uses the parameter, not the field of the same name; any value other than 2 is
	 * matched exactly against the enable column. Returns null when the session or database lookup
	 * throws.
	 */
	public List<TbV3DrinkModel> queryDrinks(int enableState) {
		try {

			Session session = ZeronerMyApplication.getInstance().getSession();

			// Both ids are quoted as strings, e.g. uid 12 gives uid='12'.
			StringBuffer whereBuilder = new StringBuffer()
					.append(" uid='")
					.append(session.getUid())
					.append("'")
					.append(" and ")
					.append("bluetoothDeviceId")
					.append("='")
					.append(session.getBluetoothDeviceId()).append("'");

			// 2 表示不按 enable 过滤
			if (enableState != 2) {

				whereBuilder.append(" and enable=").append(enableState);
			}

			List<TbV3DrinkModel> drinks = getDb().findAllByWhere(
					TbV3DrinkModel.class, whereBuilder.toString());
			Log.d("loadData", "loadData888: "+drinks);
			return drinks;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Saving is skipped silently when the database is missing.
	 */
	public void saveDrink(TbV3DrinkModel data) {

		try {

			if (getDb() != null) {

				getDb().save(data);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void deleteAllDrinks() {

		try {

			getDb().deleteByWhere(TbV3DrinkModel.class, "");
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public void updateDrink(TbV3DrinkModel data) {

		try {

			getDb().update(data);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Loads only enabled rows and replaces the cache contents in place, keeping the same list
	 * object; when the query returns null the previous contents stay.
	 */
	public void refreshDrinks() {

		List<TbV3DrinkModel> list = queryDrinks(1);

		if (list != null) {

			if (drinks == null) {

				drinks = new ArrayList<TbV3DrinkModel>();
			}

			drinks.clear();
			drinks.addAll(list);
		}
	}

	public void deleteDrink(TbV3DrinkModel drink) {

		try {

			getDb().delete(drink);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
