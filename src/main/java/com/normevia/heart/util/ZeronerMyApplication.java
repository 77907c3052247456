/*
 * Application subclass that holds process-wide state: a static instance, the Session mirrored into
 * preferences, the activity list, a lazily created database and font, and a Bluetooth state model.
 * onCreate starts crash reporting, publishes the instance, clears the session's run-bind flag and
 * saves it. It starts the service helper only when bindEnabled is set. Low memory and termination
 * stop that helper.
 */
package com.normevia.heart.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.WindowManager;

import com.normevia.heart.activity.common.PELMENEXBaseAct;
import com.normevia.heart.activity.common.NewFrameAct;
import com.normevia.heart.model.BluetoothStateModel;
import com.normevia.heart.model.Session;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;

import org.belveto.framework.controller.database.FinalDb;
import org.belveto.framework.controller.util.imp.FrameworkApplication;

public class ZeronerMyApplication extends FrameworkApplication {

	/**
	 * Set in onCreate, so getInstance returns null before then.
	 */
	private static ZeronerMyApplication instance = null;

    Typeface typeface;

    /**
     * Computed once at class load, as a pelmenex folder under the external storage root.
     */
    public static final String pelmenexDir=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"pelmenex";

	public static ZeronerMyApplication getInstance() {
		return instance;
	}

	/**
	 * Creates the FinalDb for Sport.db on first call and reuses it afterwards.
	 */
	public FinalDb getDatabase() {
		if (database == null) {
			database = FinalDb.create(this, "Sport.db", true);
		}
		return database;
	}

	private BluetoothStateModel bluetoothState;

	private FinalDb database;
	private ArrayList<PELMENEXBaseAct> activities;
	private Session session;

	private boolean bindEnabled = false;
    private WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();

    public WindowManager.LayoutParams getWindowLayoutParams() {
        return windowLayoutParams;
    }

    /**
     * When selfAct is a NewFrameAct nothing is finished. Otherwise every listed activity other
     * than selfAct that is not already finishing is finished. The list itself is not changed.
     */
    public synchronized void finishOtherActivities(PELMENEXBaseAct selfAct) {
		if (activities!=null){
			for (int i = 0; i < activities.size(); i++) {
				PELMENEXBaseAct activity = activities.get(i);
				if (!(selfAct instanceof NewFrameAct) && activity != selfAct){
					if (activity.isFinishing()==false){
						activity.finish();
					}
				}
			}
		}
	}

	/**
	 * Keeps the session in memory and persists it under PARAM_SESSION, so getSession can reload it
	 * after a restart.
	 */
	public synchronized void setSession(Session session) {
		this.session = session;
		PrefUtil.putObject(this, "PARAM_SESSION", session);
	}
	
	public void setBindEnabled(boolean bindEnabled) {
		this.bindEnabled = bindEnabled;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	/**
	 * Creates the list on first use and returns the live list, so changes made by callers are
	 * exactly what finishOtherActivities iterates.
	 */
	public synchronized ArrayList<PELMENEXBaseAct> getActivities(){
		if (activities == null) {
			activities = new ArrayList<PELMENEXBaseAct>();
		}
		return activities;
	}
	
	public boolean isBluetoothEnabled(){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
        	return false;
        }
        return adapter.isEnabled();
	}

	/**
	 * Reloads from preferences whenever the cached session has no Bluetooth device id, so an
	 * unbound session is re-read on every call. If nothing is stored, a new empty Session is
	 * cached and returned, so the result is never null.
	 */
	public synchronized Session getSession() {
		if (session==null||HeartUtils.isEmptyValue(session.getBluetoothDeviceId())){
			session = (Session) PrefUtil.getObject(this, "PARAM_SESSION");
			if (session==null){
				session = new Session();
			}
		}
		return session;
	}

	public boolean isBindEnabled() {
		return bindEnabled;
	}

    public Typeface getTypeface() {
	    if (typeface==null){
            typeface =Typeface.createFromAsset(getAssets(), "fonts/Arial.ttf");
        }
        return typeface;
    }

	@Override
	public void onCreate() {
		super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		instance = this;

        // getSession never returns null, so this branch always runs. It resets run-bind at every
        // start and writes the session back through setSession.
        if (getSession()!=null){
            getSession().setRunBind(false);
            setSession(session);
        }

		if (isBindEnabled()){
			ServiceHelper.getInstance(this).start();
		}
		
	}

	public BluetoothStateModel getBluetoothState() {
		if (bluetoothState == null) {
			bluetoothState = new BluetoothStateModel();
		}
		return bluetoothState;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ServiceHelper.getInstance(this).stop();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		ServiceHelper.getInstance(this).stop();
	}

}
