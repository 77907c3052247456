/*
 * Reads and writes bracelet device records in the application's database, scoped by user id and
 * Bluetooth device id. Every method catches and prints its exceptions, so a failure shows up only
 * as a null result or an unchanged table.
 */
package com.normevia.heart.dao;

import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.util.ZeronerMyApplication;

import java.util.List;

import org.belveto.framework.controller.database.FinalDb;

public class BraceletDeviceDao {

    private static BraceletDeviceDao instance = null;

    public static BraceletDeviceDao getInstance() {

        if (instance == null) {

            instance = new BraceletDeviceDao();
        }

        return instance;
    }

    /**
     * Looked up on every call, so the DAO follows whatever database the application currently
     * holds.
     */
    private FinalDb getDb() {

        return ZeronerMyApplication.getInstance().getDatabase();
    }

    /**
     * Matches on both ids and returns the first row, or null when the database is missing, nothing
     * matches or the query throws.
     */
    public TbV3BraceletDeviceModel findDevice(String uid, String deviceId) {

        try {

            if (getDb() != null) {

                List<TbV3BraceletDeviceModel> list = getDb().findAllByWhere(TbV3BraceletDeviceModel.class,
                        new StringBuffer().append(" uid='").append(uid).append("'")
                                .append(" and bluetoothDeviceId='").append(deviceId).append("'").toString());

                if(list != null && list.size() > 0){

                    return list.get(0);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * No null check on the database is made here; a missing database raises an exception that the
     * catch prints.
     */
    public void deleteDevice(TbV3BraceletDeviceModel model){
        try {
            getDb().delete(model);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Writes the model's values to every row matching both ids.
     */
    public void updateDevice(String uid, String deviceId, TbV3BraceletDeviceModel model){
        try {
            if (getDb() != null) {

                getDb().update(model,new StringBuffer().append(" uid='")
                        .append(uid).append("'").append(" and bluetoothDeviceId='")
                        .append(deviceId).append("'").toString());
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public List<TbV3BraceletDeviceModel> findAllDevices() {

        try {

            if (getDb() != null) {

                return getDb().findAll(TbV3BraceletDeviceModel.class);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    public void saveDevice(TbV3BraceletDeviceModel model) {
        try {
            getDb().save(model);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
