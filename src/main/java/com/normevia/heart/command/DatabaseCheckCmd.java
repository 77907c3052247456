/*
 * Runs a start-up database check on a background worker. When binding is enabled it first exports
 * the database, then asks the shared app database to verify the table for each of eight record
 * models. run returns null, and handleCompleted posts that result as RES_CHECK_DATABASE to the
 * mediator saved by excute before clearing the saved notification.
 */
package com.normevia.heart.command;

import android.content.Context;
import android.util.Log;

import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.model.TbV3DrinkModel;
import com.normevia.heart.model.TbV3HeartRateHourModel;
import com.normevia.heart.model.TbV3HeartRateModel;
import com.normevia.heart.model.TbV3SleepModel;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.util.SportDbExporter;
import com.normevia.heart.util.ZeronerMyApplication;

import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.model.controlMode.imp.ComplexCmd;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * 检查数据库表Cmd
 */
public class DatabaseCheckCmd extends ComplexCmd {

    private INotification notification;

    @Override
    public void excute(final INotification notification) {
        this.notification = notification;
        // The worker receives the notification's context rather than its object, and run casts it
        // to an Android Context for the exporter.
        doRunNewThread(notification.getContext(), new OnRunInNewThread() {
            @Override
            public Object run(Object obj) {

                SportDbExporter sportDbExporter = new SportDbExporter((Context) obj);
                // Export runs before the table checks and only when isBindEnabled is true; the log
                // tags this case as test mode.
                if(ZeronerMyApplication.getInstance().isBindEnabled()){
                    sportDbExporter.exportDatabase();//导出数据库
                    Log.d("appdebug", "is test mode");
                } else {
                    Log.d("appdebug", "is user mode");
                }

                //检查各数据表是否存在
                getDb().checkTableExist(TbV3BraceletDeviceModel.class);
                getDb().checkTableExist(TbV3HeartRateModel.class);
                getDb().checkTableExist(TbV3SleepModel.class);
                getDb().checkTableExist(TbV3SportTotalModel.class);
                getDb().checkTableExist(TbV3SportModel.class);
                getDb().checkTableExist(TbV3SportGroupModel.class);
                getDb().checkTableExist(TbV3DrinkModel.class);
                getDb().checkTableExist(TbV3HeartRateHourModel.class);

                return null;
            }
        });
    }

    @Override
    public void handleCompleted(Object arg0) {
        addComplexResult(new Notification("RES_CHECK_DATABASE", notification.getMediatorName(), arg0));
        // Clearing the field means each handleCompleted needs a fresh excute before it.
        notification = null;
    }

    /**
     * Fetched from the application on every call rather than cached, so each check uses whatever
     * database the application holds at that moment.
     */
    public FinalDb getDb() {
        return ZeronerMyApplication.getInstance().getDatabase();
    }

}
