package com.normevia.heart.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.normevia.heart.R;
import com.normevia.heart.dao.BraceletDeviceDao;
import com.normevia.heart.dao.SportGroupDao;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3BraceletDeviceModel;
import com.normevia.heart.model.TbV3DrinkModel;
import com.normevia.heart.model.TbV3HeartRateHourModel;
import com.normevia.heart.model.TbV3SportGroupModel;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.DateUtil2;
import com.normevia.heart.util.SettingsStore;
import com.pelmenex.android_pelmenex_ble.ble.task.QueuedTask;
import com.pelmenex.android_pelmenex_ble.model.CurrData_0x29;
import com.pelmenex.android_pelmenex_ble.model.FMdeviceInfo;
import com.pelmenex.android_pelmenex_ble.model.HeartRateDetial;
import com.pelmenex.android_pelmenex_ble.model.HeartRateParams;
import com.pelmenex.android_pelmenex_ble.model.KeyModel;
import com.pelmenex.android_pelmenex_ble.model.Power;
import com.pelmenex.android_pelmenex_ble.model.Result;
import com.pelmenex.android_pelmenex_ble.model.SportType;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sleep_data;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sport_data;
import com.pelmenex.android_pelmenex_ble.model.WristBand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belveto.framework.controller.control.imp.Facede;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.interf.INotification;

/**
 * Each of the four ServiceTask callbacks overridden here calls super first, then adds this class's
 * handling.
 */
public class BraceletService extends ServiceTask{

	private BluetoothAdapter bluetoothAdapter;
	private Vibrator vibrator;
	private SoundPool soundPool;
	/**
	 * Addresses already announced during the current scan; created on demand by
	 * getScannedAddresses and emptied by toggleScan and clearScannedDevices, so a band can be
	 * announced again in a new scan.
	 */
	private ArrayList<String> scannedAddresses;
	/**
	 * The map from the most recent connectBracelet call, holding "device_id" and "device_name";
	 * saveBluetoothDevice stores it in the session, and the connect timer resends it when a
	 * connection attempt times out.
	 */
	private HashMap<String,String> deviceParams;
	/**
	 * Last band reported by onBandConnected; connectBracelet and disconnect set it to null, which
	 * makes the next scan result count as new.
	 */
	private WristBand wristBand;
	/**
	 * Set to true by onResult and onTimeout and to false by disconnect; the connect timer polls it
	 * each second to decide between finishing setup and counting toward a retry.
	 */
	private boolean connected = false;
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * Seconds the connect timer has ticked without the connected flag; reset to 0 when it starts
	 * and after each retry at 20.
	 */
	private int tickCount = 0;
	/**
	 * The one shared instance; getSdk registers it as the SDK's handler, so all SDK callbacks land
	 * on this object.
	 */
	private static BraceletService instance;
	/**
	 * Static and single-threaded, so two onResult bodies never run at the same time, even across
	 * callbacks delivered on different threads.
	 */
	private static final ExecutorService resultExecutor = Executors.newSingleThreadExecutor();
	
	
    private BraceletService(Context context) {
		super(context);
	}
    
    /**
     * Creates the instance on first call and keeps that call's context; later calls return the
     * same object whatever context they pass.
     */
    public static BraceletService getInstance(Context context) {
		if(instance == null){
			instance = new BraceletService(context);
		}
		return instance;
	}

    
	/**
	 * Expects a map with keys "height", "weight", "sex", "age" and "goal", as built by
	 * sendUserInfoOnConnect; each value is converted with toString(), and the fallbacks passed to
	 * HeartUtils are used when a value can't be parsed.
	 */
	public void sendUserInfo(INotification notification){
		HashMap<String,Object> params = (HashMap<String, Object>) notification.getObj();
		if (HeartUtils.isNull(params)) return;
		Logs.logPint("8888","触发向手环写入个人信息....");
    	// Height and weight are parsed as doubles and truncated by the int cast, so a height of
    	// "172.6" is sent as 172.
    	int height = (int) HeartUtils.parseDoubleOrDefault(params.get("height").toString(), 150D);
		int weight = (int) HeartUtils.parseDoubleOrDefault(params.get("weight").toString(), 60D);
		// true selects "male"; sendUserInfoOnConnect sets this to true when the session's sex
		// field parses to 0.
		boolean sex = (Boolean) params.get("sex");
		String birthday = HeartUtils.defaultIfEmpty(params.get("age").toString(), "1987-08-30");
		int goal = HeartUtils.parseIntOrDefault(params.get("goal").toString(), 10000);
		// The "age" entry is a birth date string, passed as is to the packet builder.
		byte[] pkg = getSdk().buildUserInfoPacket(height, weight, sex ? "male" : "female", birthday, goal);
		Logs.logPint("身高和体重设置---->", "height:"+height+",weight:"+weight+",sex:"+(sex?"male":"female") + ",age:"+birthday+",goal:"+goal);
		QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
    }
    
	/**
	 * Like the other request methods here, it builds a packet with getSdk(), wraps it in a
	 * QueuedTask tied to the application context and adds it to the SDK's CommandQueue, so
	 * commands go out in the order they were queued rather than immediately.
	 */
	public void requestDeviceInfo(){
    	Logs.logPint("8888","获取手环基本信息...");
    	byte[] pkg = getSdk().buildDeviceInfoQuery();
    	QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
    }
    
    /**
     * The notification argument is not read; handleNotification routes two type codes here, one of
     * them the code notifyConnectionReady sends right after a connection.
     */
    public void requestDayData(INotification notification){ 
    	Logs.logPint("8888","触发读取日数据手环数据....");
        byte[] pkg = getSdk().buildSinglePacket(1);
        QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
    }
    
    public void requestFirmwareUpgrade(){
    	Logs.logPint("8888","下发固件升级命令...");
    	byte[] pkg = getSdk().buildFirmwareUpgradePacket();
    	QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
    }

    /**
     * Reached through the notification notifyConnectionReady sends one second after the day data
     * request.
     */
    public void requestSegmentData(INotification notification){
    	Logs.logPint("8888","触发读取分段手环数据....");
        byte[] pkg = getSdk().buildTargetPacket(1, true, 0);
        QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
    }
    
    public void requestBattery(){
    	Logs.logPint("8888","获取手环电量信息...");
    	byte[] pkg = getSdk().buildStatusQuery();
    	QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
    }

  
    /**
     * Reached through the notification onConnected posts 3.5 seconds after a connection comes up.
     */
    public void syncTime(INotification notification){
    	Logs.logPint("8888","触发同步手环和设备的时间命令....");
    	byte[] pkg = getSdk().buildTimeSync();
    	QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
    }
    /**
     * Dispatches on the notification's type code; codes not listed fall to default and are
     * ignored. Several codes share a handler (two for day data, three for push messages), and the
     * codes this class sends to itself, such as those for time sync, user info, settings, connect
     * and data requests, are all handled here.
     */
    public void handleNotification(INotification notification) {
    	int type = notification.getType();
    	switch (type) {
		case 1048576:
			toggleScan(notification);
			break;
		case 1048577:
			requestSegmentData(notification);
			break;
		case 1048578:
		case 1048620:
			requestDayData(notification);
			break;
		case 1048579:
			syncTime(notification);
			Log.d("hinteen", "handleBraceletDataResult: " + notification.getMediatorName());
			break;
		case 1048580:
			sendUserInfo(notification);
			break;
		case 1048581:
			sendGeneralSettings(notification);
			break;
		case 1048582:
			setSitReminder(notification);
			break;
		case 1048583:
			setAlarm(notification);
			break;
		case 1048584:
			setCalendarAlarm(notification);
			break;
		case 1048585:
			cancelAlarm(notification);
			break;
		case 1048592:
			triggerCameraMode(notification);
			break;
		case 1048593:
		case 1048622:
		case 1048623:
			sendPushMessage(notification);
			break;
		case 1048595:
			findPhone(notification);
			break;
		case 1048597:
			connectBracelet(notification);
			break;
		case 1048611:
			stopScan(notification);
			break;
		case 1048612:
			disconnect();
			break;
		case 1048616:
			clearScannedDevices(notification);
			break;
		case 1048617:
			getSdkVersion(); 
			break;
		case 1048618:
			requestDeviceInfo();
			break;
		case 1048621:
			requestFirmwareUpgrade();
			break;
		case 1048628:
			requestSupportedSports(notification);
			break;
		case 1048629:
			setSportTargets(notification);
			break;
		case 1048630:
			requestHeartRate(notification);
			break;
		case 1048631:
			setHeartRateParams(notification);
			break;
		case 1048632:
			requestBattery();
			break;
		case 1048633:
			requestSportTarget();
			break;
		case 1048644:
			requestHourlyHeartRate(notification);
			break;
		case 1048646:
			sendListCommand(notification);
			break;
		case 1048647:
			sendIntCommand(notification);
			break;
		// The only code in this switch outside the 1048xxx range; it carries a TbV3DrinkModel
		// rather than a map.
		case 10000:
			setDrinkReminder(notification);
			break;
	   default:
		break;
	  }

	}

	/**
	 * Only a HashMap payload is handled; "key" falls back to 1 and "data_value" to an empty
	 * string. Text that contains the push_shield resource string is dropped, and other text goes
	 * straight to sendText instead of through the command queue.
	 */
	public void sendPushMessage(INotification notification){
		Logs.logPint("8888","带字库版本...发送通知...");
		if(notification.getObj() instanceof HashMap){
			HashMap<String,Object> smsContent = (HashMap<String, Object>) notification.getObj();
	        int keytype = HeartUtils.parseIntOrDefault(smsContent.get("key").toString(), 1);
	        String data_type_value = HeartUtils.defaultIfEmpty(smsContent.get("data_value").toString(), "");
	 	   if(data_type_value.contains(ZeronerMyApplication.getInstance().getResources().getString(R.string.push_shield))){
			   return;
		   }
		   getSdk().sendText(ZeronerMyApplication.getInstance(), keytype, data_type_value);
		}
	}
	
	/**
	 * Fetches the default adapter once and caches it for later calls.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public BluetoothAdapter getBluetoothAdapter() {
		if(bluetoothAdapter == null){
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return bluetoothAdapter;
	}
	
	/**
	 * The payload must be a Boolean; it is unboxed by the cast and sent as the switch state.
	 */
	public void triggerCameraMode(INotification notification){
		if(notification.getObj() != null){
			boolean enabled = (boolean) notification.getObj();
			Logs.logPint("8888","触发拍照模式开启...." + enabled);
			byte[] pkg = getSdk().buildSwitchPacket(enabled);
			QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
			com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
		}
	}
	
	/**
	 * Alerts on the phone: a sound from playSound and a five-second vibration, neither of which
	 * sends anything to the band.
	 */
	public void findPhone(INotification notification){
		Logs.logPint("8888","触发找手机功能....");
		playSound();
		vibrateFiveSeconds();
	}
	
	public void getSdkVersion(){
		Logs.logPint("8888","获取sdk版本号...");
		com.pelmenex.android_pelmenex_ble.util.AppConstants.getVersion();
	}
	
	/**
	 * The payload is only checked for null, and its value is not used; every setting comes from
	 * SettingsStore, keyed by the session's bluetooth device id, or by an empty string when there
	 * is none.
	 */
	public void sendGeneralSettings(INotification notification){
		if(notification.getObj() != null){
			Logs.logPint("8888","触发设置通用控制....");
			Session session = ZeronerMyApplication.getInstance().getSession();
			boolean target_light = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""),"target_light");
			boolean target_gesture = SettingsStore.getSettingBoolean(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""),"target_gesture",true);
			boolean target_check_sport = SettingsStore.getSettingBoolean(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""),"target_check_sport",true);
			boolean target_sleep = SettingsStore.getSettingBoolean(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""),"target_sleep",true);
			boolean target_hour = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""),"target_hour");
			boolean target_yingzhi = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""),"target_yingzhi");
			boolean target_screencolor = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""),"target_colorscreen");
			boolean target_language = SettingsStore.getSettingFlag(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""),"target_language");
			// The language code comes from shared preferences with 2 as the fallback.
			int language = PrefUtil.get(ZeronerMyApplication.getInstance(), "target_language", 2);
			boolean target_screenformat = SettingsStore.getSettingBoolean(ZeronerMyApplication.getInstance(), HeartUtils.defaultIfEmpty(session.getBluetoothDeviceId(), ""),"TARGET_FORMAT",true);
			// On non-I6 models a stored 2 is sent as 1, and other values pass through: 2 becomes
			// 1, 3 stays 3; on I6 models the stored value is sent unchanged.
			language = HeartUtils.isI6Model() ? language : (language == 2 ? 1 : language);
			// Indices 0 to 10 are the flag positions the settings packet reads; indices 3 and 9
			// are fixed to true and index 7 to false, whatever is stored.
			SparseBooleanArray spbAray = new SparseBooleanArray();
			spbAray.put(0,target_light);
			spbAray.put(1,target_gesture);
			spbAray.put(2,target_yingzhi);
			spbAray.put(3, true);
			spbAray.put(4,target_sleep);
			spbAray.put(5, target_screencolor);
			spbAray.put(6, target_language);
			spbAray.put(7, false);
			spbAray.put(8, target_screenformat);
			spbAray.put(9, true);
			spbAray.put(10, target_check_sport);
			byte[] pkg = getSdk().buildSettingsPacket(spbAray, 0, 0, language, 8, 8);
			QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
			com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
		}
	}
	
	/**
	 * Each call fetches the SDK's BleController singleton and re-registers this service as its
	 * handler, so the controller reports back here even if something else registered in between.
	 */
	public com.pelmenex.android_pelmenex_ble.ble.BleController getSdk(){
		com.pelmenex.android_pelmenex_ble.ble.BleController bleController = com.pelmenex.android_pelmenex_ble.ble.BleController.getInstance(ZeronerMyApplication.getInstance());
		bleController.setHandler(getInstance(ZeronerMyApplication.getInstance()));
		return bleController;
	}
	
	/**
	 * Called for each band found; a band is announced with a 1048596 notification when no band is
	 * remembered yet, or when its address differs from the remembered one and is not in
	 * scannedAddresses.
	 */
	@Override
	public void onBandConnected(WristBand dev) {
		super.onBandConnected(dev);
		if(dev != null){
			System.out.println("TEST 扫描到设备dev："+dev.getName()+"; RSSI:"+dev.getRssi()+"; Address:"+dev.getAddress());
			if((wristBand == null) || (wristBand != null &&
					!wristBand.getAddress().equals(dev.getAddress()) && !getScannedAddresses().contains(dev.getAddress()))){
				Logs.logPint("8888","扫描成功了...."+dev.getName());
				getScannedAddresses().add(dev.getAddress());
				Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","",1048596,dev));
			}
			// The band is remembered even when it was not announced, so the next result is
			// compared against it.
			wristBand = dev;
			String bluetoothDeviceId = ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceId();
			int from_where = PrefUtil.get(ZeronerMyApplication.getInstance(), "from_where", 214375);
			boolean isBind = PrefUtil.get(ZeronerMyApplication.getInstance(), "isbind", false);
			// Automatic connect needs a stored device id, the "isbind" preference set, and
			// "from_where" equal to 214375, the value saveBluetoothDevice writes after a
			// successful connection.
			if(!HeartUtils.isEmptyValue(bluetoothDeviceId) && isBind && from_where == 214375){
				Logs.logPint("8888","扫描成功后,正在开始自动连接" + dev.getName());
				System.out.println("bluetoothDeviceId == " + bluetoothDeviceId);
				System.out.println("address == " + dev.getAddress());
				System.out.println( bluetoothDeviceId.equals(dev.getAddress()) );
				// Only the stored band triggers a connect, and only while no bind is in progress;
				// the 1048597 notification is routed to connectBracelet.
				if(bluetoothDeviceId.equals(dev.getAddress()) && !ZeronerMyApplication.getInstance().getBluetoothState().isBinding()){
					HashMap<String, String> params = new HashMap<String,String>();
					params.put("device_id", bluetoothDeviceId);
					params.put("device_name", ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceName());
					Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","",1048597,params));
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void connectBracelet(INotification notification){
		stopScan(null);
		Logs.logPint("8888","主动发起连接手环:" + notification.getObj());
		if(notification.getObj() != null){
			Logs.logPint("8888","==============连接手环中1==============");
			if(HeartUtils.isNull(notification.getObj())) return;
			Logs.logPint("8888","==============连接手环中2==============");
			deviceParams = (HashMap<String, String>) notification.getObj();
			Logs.logPint("8888","==============连接手环中3==============");
			String bluetoothDeviceId = deviceParams.get("device_id").toString();
			if(bluetoothDeviceId != null){
				Logs.logPint("8888","==============连接手环中4==============");
				// The application-wide binding flag blocks overlapping attempts; it is cleared by
				// onConnected, or by the delayed runnable below after 10 seconds.
				if(!ZeronerMyApplication.getInstance().getBluetoothState().isBinding()){
					ZeronerMyApplication.getInstance().getBluetoothState().setIsBinding(true);
					// When the adapter is not on, no connect is made, but the binding flag still
					// stays set until the 10-second reset.
					if(getBluetoothAdapter().getState() == BluetoothAdapter.STATE_ON){
							WristBand dev = new WristBand();
							dev.setAddress(bluetoothDeviceId);
							if(getSdk() != null){
								getSdk().disconnect();
								// Drops any current link and waits 500 ms on the calling thread
								// before pointing the SDK at the new address and resetting the
								// stored "sdk_version" to 0.
								try{Thread.sleep(500);}catch(Exception e){e.printStackTrace();}
								getSdk().setWristBand(dev);
								PrefUtil.put(ZeronerMyApplication.getInstance().getApplicationContext(),"sdk_version",0);
							}
							com.pelmenex.android_pelmenex_ble.ble.BleController bleController = getSdk();
							if(!bleController.isConnected()){
								bleController.connect(dev);
							}
					}
					// new Handler() binds to the calling thread's Looper, so this method must run
					// on a thread that has one.
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run() {
							ZeronerMyApplication.getInstance().getBluetoothState().setIsBinding(false);
						}
						
					}, 10000);
				}else{
					Logs.logPint("8888","============正在绑定中，停止再次连接===========");
				}
				// Clearing the remembered band makes the next scan result be treated as new in
				// onBandConnected.
				wristBand = null;
				Logs.logPint("8888","==============连接手环中5=======状态======="+getBluetoothAdapter().getState());
			}
		}
	}
	
	public void stopScan(INotification notification){
		if(getSdk().isScanning()){
			getSdk().stopScan();
			Logs.logPint("8888","停止扫描了....");
		}
	}
	
    /**
     * Reads "alerm_week_day", "START_HOUR" and "END_HOUR" (fallbacks 0, 8 and 23) and sends them
     * straight through sendTimeSetting, not through the command queue.
     */
    public void setSitReminder(INotification notification){
    	if(notification.getObj() != null){	
    		HashMap<String,Object> sit = (HashMap<String, Object>) notification.getObj();
    		int weeks = HeartUtils.parseIntOrDefault(sit.get("alerm_week_day").toString(),0);
    		int START_HOUR = HeartUtils.parseIntOrDefault(sit.get("START_HOUR").toString(), 8);
    		int END_HOUR = HeartUtils.parseIntOrDefault(sit.get("END_HOUR").toString(), 23);
    		Logs.logPint("8888","触发久坐闹钟提醒....week:" + weeks + ",startHour:" + START_HOUR + ",endHour:" + END_HOUR);
    		getSdk().sendTimeSetting(weeks, START_HOUR, END_HOUR);
    	}
    }
    
    /**
     * The hour falls back to the current hour of day and the minute to 0; the alarm is sent
     * directly with a two-space label.
     */
    public void setAlarm(INotification notification) {
		if(notification.getObj() != null){
			Calendar alarm = Calendar.getInstance();
			HashMap<String,Object> alarmParams = (HashMap<String, Object>) notification.getObj();
			int alermId = HeartUtils.parseIntAllowZero(alarmParams.get("alermId").toString(),0);
			int week = HeartUtils.parseIntAllowZero(alarmParams.get("alerm_week_day").toString(),0);
			int startHour = HeartUtils.parseIntAllowZero(alarmParams.get("ALERM_HOUR").toString(),alarm.get(Calendar.HOUR_OF_DAY));
			int startMinute = HeartUtils.parseIntAllowZero(alarmParams.get("ALERM_MINUE").toString(),0);
			Log.d("8888","触发闹钟设置....alarmId:"+alermId+",week:" + week + ",time:"+startHour+":"+startMinute);
			getSdk().sendAlarm(alermId, week, startHour, startMinute, "  ");
		}
	}
    /**
     * The payload is the alarm id as an Integer; it is resent with week 0 and time 0:00.
     */
    public void cancelAlarm(INotification notification) {
		if(notification.getObj() != null){
			int alermId = (int) notification.getObj();
			getSdk().sendAlarm(alermId, 0, 0, 0, "  ");
		}
	}
	
	/**
	 * Uses the same hour and minute keys and fallbacks as setAlarm, plus year, month and day
	 * (fallback 0); "ALERM_CONTENT" must be present, since it is converted with toString() without
	 * a check.
	 */
	public void setCalendarAlarm(INotification notification) {
		if(notification.getObj() != null){
			Calendar alarm = Calendar.getInstance();
			HashMap<String,Object> alarmParams = (HashMap<String, Object>) notification.getObj();
			int startHour = HeartUtils.parseIntAllowZero(alarmParams.get("ALERM_HOUR").toString(),alarm.get(Calendar.HOUR_OF_DAY));
			int startMinute = HeartUtils.parseIntAllowZero(alarmParams.get("ALERM_MINUE").toString(),0);
			int year = HeartUtils.parseIntAllowZero(alarmParams.get("ALERM_YEAR").toString(),0);
			int month = HeartUtils.parseIntAllowZero(alarmParams.get("ALERM_MONTH").toString(),0);
			int day = HeartUtils.parseIntAllowZero(alarmParams.get("ALERM_DAY").toString(),0);
			String content = alarmParams.get("ALERM_CONTENT").toString();
			Logs.logPint("8888","触发日程设置....alermId:"+",year:" + year + ",time:"+startHour+":"+startMinute);
			getSdk().sendScheduleWithText(year, month, day, startHour, startMinute,content);
		}
	}
	
	/**
	 * Passes the drink model's date and time to sendScheduleDelete.
	 */
	public void setDrinkReminder(INotification notification) {
		if(notification.getObj() != null){
			Calendar alarm = Calendar.getInstance();
			TbV3DrinkModel drink = (TbV3DrinkModel) notification.getObj();
			int startHour = drink.getHour();
			int startMinute = drink.getMinute();
			int year = drink.getYear();
			int month = drink.getMonth();
			int day = drink.getDay();
			String content = drink.getPushContent();
			Logs.logPint("8888","触发日程设置....alermId:"+",year:" + year + ",time:"+startHour+":"+startMinute);
			getSdk().sendScheduleDelete(year, month, day, startHour, startMinute);
		}
	}
	@Override
	public void onResult(final int type, final Result result) {
		super.onResult(type, result);
		// Results are handled on one worker thread, in the order the band sent them, not on the
		// thread that delivered the callback.
		resultExecutor.execute(new Runnable() {
			public void run() {
				// This is what lets the connect timer finish setup on its next tick.
				connected = true;
				// The "Sync:yyyyMMdd HH:mm " prefix is used only for type 40, which appends it
				// with the record text to a sleep or sport log file.
				String msg = "Sync:" + DateUtil2.formatDate(System.currentTimeMillis(), "yyyyMMdd HH:mm")+" ";
				PrefUtil.put(ZeronerMyApplication.getInstance().getApplicationContext(), "LastSyncTime",
						DateUtil2.formatDate(System.currentTimeMillis(), "dd-MM-yyyy HH:mm"));
				switch (type) {
				case 40:
					// Type 40 carries either sleep or sport segment data, told apart by
					// instanceof; other result classes with this type are ignored.
					if(result instanceof TB_v3_sleep_data){
						DataSyncManager.getInstance().saveSleep(result);
						msg+=((TB_v3_sleep_data)result).toString();
						ServerSyncUtil.appendLineToFile(msg, "CMD_SEGMENT_DATA_SlEEP.txt");
					}else if(result instanceof TB_v3_sport_data){
						DataSyncManager.getInstance().saveSport(result);
						msg+=((TB_v3_sport_data)result).toString();
						ServerSyncUtil.appendLineToFile(msg, "CMD_SEGMENT_DATA_SPORT.txt");
					}
					break;
				case 41:
					// Each remaining case casts to the one result class expected for that type and
					// passes it to the matching DataSyncManager method.
					CurrData_0x29 dd_r = (CurrData_0x29) result;
					DataSyncManager.getInstance().handleDayData(dd_r);
					break;
				case 1:
					Power battery = (Power) result;
					DataSyncManager.getInstance().notifyPower(battery);
					break;
				case 64:
					KeyModel key = (KeyModel) result;
					DataSyncManager.getInstance().parseKeyMode(key);
					break;
				case 0:
					FMdeviceInfo f = (FMdeviceInfo) result;
					DataSyncManager.getInstance().handleFirmwareInfo(f);
					break;
				case 26:
					SportType sportType = (SportType) result;
					break;
				case 81:
					HeartRateDetial hrd = (HeartRateDetial) result;
					DataSyncManager.getInstance().saveHeartRate(hrd);
					break;
				case 83:
			        TbV3HeartRateHourModel hourHr = (TbV3HeartRateHourModel) result;
					DataSyncManager.getInstance().saveHourHeartRate(hourHr);
					break;
				case 80:
					HeartRateParams params = (HeartRateParams) result;
					DataSyncManager.getInstance().logHeartRateParams(params);
					break;
				}
			}
		});
	}

	@Override
	public void onTimeout() {
		super.onTimeout();
		connected = true;
		Logs.logPint("8888","数据通道建立成功,准备下发数据....");
	}

	@Override
	public void onStateChanged(boolean isConnected) {
		super.onStateChanged(isConnected);
		if(isConnected){
			onConnected();
		}else{
			disconnect();
		}
	}

	/**
	 * stopScan() runs only when isScanning() is true, and startScan() runs in both branches. The seen list is then
	 * emptied, so bands found afterwards are announced again.
	 */
	public void toggleScan(INotification notification){
		if(getSdk().isScanning()){
			getSdk().stopScan();
			Logs.logPint("8888","停止扫描了....马上开始");
	        getSdk().startScan();
		}else{
			getSdk().startScan();
	        Logs.logPint("8888","开始扫描了....");
		
		}
		getScannedAddresses().clear();
	}
	
	/**
	 * Both posts go to the calling thread's Looper; the 500 ms delay separates loading R.raw.song
	 * from playing sample id 1 at full left and right volume, priority 0, no loop and normal rate.
	 */
	private void playSound(){
		try{
			Handler handle =new Handler(Looper.myLooper());
			handle.post(new Runnable(){
					public void run() {
						getSoundPool().load(ZeronerMyApplication.getInstance(), R.raw.song, 1);
					}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		new Handler(Looper.myLooper()).postDelayed(new Runnable(){
			public void run() {
				getSoundPool().play(1, 1, 1, 0, 0, 1);
			}
	   }, 500);
	}
	
    private void vibrateFiveSeconds() {
        Vibrator vibrator = getVibrator();
        vibrator.vibrate(5000);
    }

	/**
	 * Builds the same map shape sendUserInfo reads and sends it as a 1048580 notification, which
	 * handleNotification routes back to sendUserInfo; any exception is printed and swallowed.
	 */
	private void sendUserInfoOnConnect(Session session) {
		try{
			Logs.logPint("8888","手环切换了....重新设置体重等信息");
			HashMap<String, Object> params = new HashMap<String,Object>();
			params.put("height", HeartUtils.getTargetValue(ZeronerMyApplication.getInstance(), session, 10000));
			params.put("weight", HeartUtils.getTargetValue(ZeronerMyApplication.getInstance(), session, 10001));
			// A session sex of 0 maps to true, which sendUserInfo sends as "male"; an unparsable
			// value also falls back to 0.
			params.put("sex", HeartUtils.parseIntOrDefault(session.getSex(),0) == 0);
			params.put("age", HeartUtils.defaultIfEmpty(session.getBirth(),"1987-08-30"));
			// Stored as a string because sendUserInfo calls toString() and parses the goal itself.
			params.put("goal", ""+session.getTargetSteps());
			Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","",1048580,params));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Stops scanning, clears the binding flag set by connectBracelet, and starts the one-second
	 * connect timer that waits for the connected flag.
	 */
	private void onConnected(){
        if(getSdk().isScanning()){
      	  getSdk().stopScan();
        }
        ZeronerMyApplication.getInstance().getBluetoothState().setIsBinding(false);
		startConnectTimer();

		//当手环连接后，开始做手环的初始化以及默认配置
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
			@Override
			public void run() {
				//开始同步手环时间
				Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","source",1048579,null));
			}
		}, 3500);
		
	}

	/**
	 * The finally block resets the remembered band and the connected flag and stops scanning, even
	 * if the state update or the 1048626 notification throws.
	 */
	private void disconnect(){
		try{
			ZeronerMyApplication.getInstance().getBluetoothState().setConnect(false);
			clearPendingCommands();
			Logs.logPint("8888","已和手环断开...");
			Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","",1048626,""));
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			wristBand = null;
			connected = false;
			if(getSdk().isScanning()){
		        getSdk().stopScan();
			}
		}
    }

	private void clearPendingCommands(){
		if(getSdk() != null){
			for(int i=0;i<10;i++){
				getSdk().disconnect();
			}
		}
	}

	public Vibrator getVibrator() {
		if(vibrator == null){
			vibrator = (Vibrator) ZeronerMyApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		}
		return vibrator;
	}

	/**
	 * Created on first use with up to 5 streams on the system stream; releaseResources releases it
	 * and sets it to null, so the next call creates a new one.
	 */
	public SoundPool getSoundPool() {
		if(soundPool == null){
			soundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);
		}
		return soundPool;
	}
	
	private ArrayList<String> getScannedAddresses(){
		if(scannedAddresses == null){
			scannedAddresses = new ArrayList<String>();
		}
		return scannedAddresses;
	}
	
	/**
	 * Vibrator and SoundPool are set to null, so the lazy getters rebuild them if they are needed
	 * again; the connect timer and its task are cancelled.
	 */
	public void releaseResources(){
		if(vibrator != null){
			vibrator.cancel();
			vibrator = null;
		}
		if(soundPool != null){
			soundPool.release();
			soundPool = null;
		}
		cancelTimer(timer, timerTask);
	}

	/**
	 * Unlike toggleScan, this leaves scanning stopped after emptying the seen list.
	 */
	public void clearScannedDevices(INotification notification){
		if(getSdk().isScanning()){
		    getSdk().stopScan();
		}
		getScannedAddresses().clear();
	}
	
	/**
	 * Returns early without deviceParams or a session; the name falls back to the R.string.unknow
	 * resource when "device_name" is null, and the session is saved under "PARAM_SESSION" together
	 * with "from_where" = 214375, the value onBandConnected checks before auto-connecting.
	 */
	private void saveBluetoothDevice(){
		try{
			Session sess = ZeronerMyApplication.getInstance().getSession();
			if(HeartUtils.isNull(deviceParams) || sess == null) return;
			String bleName;
			if(HeartUtils.isNull(deviceParams.get("device_name"))){
				Resources res = ZeronerMyApplication.getInstance().getApplicationContext().getResources();
				bleName = res.getString(R.string.unknow);
			} else {
				bleName = HeartUtils.defaultIfEmpty(deviceParams.get("device_name"), "");
			}
			Logs.logPint("8888", "设备已连接,正在设置蓝牙参数:"+bleName+",地址:"+HeartUtils.defaultIfEmpty(deviceParams.get("device_id").toString(), ""));
			sess.setBluetoothDeviceId(HeartUtils.defaultIfEmpty(deviceParams.get("device_id"), ""));
			sess.setBluetoothDeviceName(HeartUtils.defaultIfEmpty(bleName, ""));
			PrefUtil.put(ZeronerMyApplication.getInstance(), "PARAM_SESSION", sess);
			PrefUtil.put(ZeronerMyApplication.getInstance(), "from_where", 214375);
			ZeronerMyApplication.getInstance().setSession(sess);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Enable flags are the strings "1" and "0". When the session's device has no record for this
	 * uid, every record marked "1" is set to "0" and a new enabled record dated yyyy-MM-dd is
	 * saved; otherwise the matching record is set to "1" and every other record returned by
	 * findAllDevices to "0".
	 */
	private void updateDeviceRecords(){
		try{
			Session session = ZeronerMyApplication.getInstance().getSession();
			if(!HeartUtils.isEmptyValue(session.getBluetoothDeviceId())){
				TbV3BraceletDeviceModel device = BraceletDeviceDao.getInstance().findDevice(String.valueOf(session.getUid()),session.getBluetoothDeviceId());
				if(device == null){
					List<TbV3BraceletDeviceModel> devices = BraceletDeviceDao.getInstance().findAllDevices();
					for(TbV3BraceletDeviceModel deviceItem : devices){
						if(HeartUtils.parseIntOrDefault(deviceItem.getEnable(),0) == 1){
							deviceItem.setEnable(String.valueOf(0));
							BraceletDeviceDao.getInstance().updateDevice(deviceItem.getUid(),deviceItem.getBluetoothDeviceId(),deviceItem);
						}
					}
					TbV3BraceletDeviceModel deviceModel = new TbV3BraceletDeviceModel(session.getBluetoothDeviceName(),session.getBluetoothDeviceId(),"","", DateUtil2.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"),String.valueOf(session.getUid()),String.valueOf(1));
					BraceletDeviceDao.getInstance().saveDevice(deviceModel);
				}else{
					List<TbV3BraceletDeviceModel> devices = BraceletDeviceDao.getInstance().findAllDevices();
					for(TbV3BraceletDeviceModel deviceItem : devices){
						if(deviceItem.getBluetoothDeviceId().equals(device.getBluetoothDeviceId())){
							deviceItem.setEnable(String.valueOf(1));
							BraceletDeviceDao.getInstance().updateDevice(String.valueOf(session.getUid()),deviceItem.getBluetoothDeviceId(),deviceItem);
						}else {
							deviceItem.setEnable(String.valueOf(0));
							BraceletDeviceDao.getInstance().updateDevice(String.valueOf(session.getUid()),deviceItem.getBluetoothDeviceId(),deviceItem);
						}

					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Any earlier timer and task are cancelled and replaced, so only one connect check runs at a
	 * time; the task runs on the Timer's own thread, at once and then every second.
	 */
	private void startConnectTimer(){
		try{
			if(timer == null){
				timer = new Timer();
			}else{
				timer.cancel();
				timer = new Timer();
			}
			if(timerTask != null){
				timerTask.cancel();
				timerTask = null;
			}
			tickCount = 0;
			timerTask = new TimerTask() {  
	            public void run() {   
	            	System.out.println("++++++++++++++++++++++++" + connected + "++++++++++++++++++++++++" + tickCount);
	            	// When connected, setup runs once: user info, device save, connected state,
	            	// default sport group, data requests, a delayed settings notification and
	            	// device records, after which the timer cancels itself.
	            	if(connected){
	            		System.out.println("--------------------------------------------1");
				        Session session = ZeronerMyApplication.getInstance().getSession();
				        sendUserInfoOnConnect(session);
				        saveBluetoothDevice();
				        ZeronerMyApplication.getInstance().getBluetoothState().setConnect(true);
				        ensureSportGroups();
				        notifyConnectionReady();
				        // The settings notification is posted on the main looper 10 seconds later,
				        // after the day and segment data requests have been queued.
				        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
							@Override
							public void run() {
								notifySyncFinished();
							}
				        }, 10*1000);
				        Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","",1048599,""));
				        updateDeviceRecords();
				        cancelTimer(timer, timerTask);
	            	}else{
	            		// Trace: tickCount starts at 0 and goes up by one per run, so it reads 20
	            		// on the run about 20 seconds in; after reset to 0 and the increment it is
	            		// 1, and 20 again about 20 seconds later, giving a retry roughly every 20
	            		// seconds.
	            		if(tickCount == 20){
	            			disconnect();
	            			// A retry resends the stored connect parameters only when "isbind" is
	            			// set; otherwise the timer stops. Without a device id in deviceParams
	            			// neither branch runs, and the timer keeps ticking.
	            			if((deviceParams != null && !deviceParams.isEmpty()) && !HeartUtils.isEmptyValue(deviceParams.get("device_id"))){
	            				System.out.println("--------------------------------------------2");
	            				boolean isBind = PrefUtil.get(ZeronerMyApplication.getInstance(), "isbind", false);
	            				if(isBind){
	            					Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","",1048597,deviceParams));
	            				}else{
	            					cancelTimer(timer, timerTask);
	            				}
	            			}
	            			tickCount = 0;
	            		}
	            		tickCount ++;
	            	}
	            }   
	  
	         };  
	         // 每秒检查一次连接状态
	         timer.schedule(timerTask, 0L,1000L);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Works on the references passed in and leaves the fields unchanged; startConnectTimer later
	 * cancels the old timer again, which Timer allows without effect.
	 */
	public void cancelTimer(Timer timer,TimerTask timerTask){
		try{
			if(timer != null)
				timer.cancel();
			if(timerTask != null){
				timerTask.cancel();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Creates the default sport group when the user and device have none, whether the lookup
	 * returned null or an empty list.
	 */
	private void ensureSportGroups(){
		Session session = ZeronerMyApplication.getInstance().getSession();
		List<TbV3SportGroupModel> sportGroups = SportGroupDao.getInstance().findAllByUser(String.valueOf(session.getUid()),session.getBluetoothDeviceId());
		if(sportGroups == null || sportGroups.size() == 0) {
			SportGroupDao.getInstance().createDefaultGroupAndNotify();
		}
	}

	/**
	 * Sends the day data request code at once and the segment data request code one second later
	 * on the main looper; handleNotification routes them to requestDayData and requestSegmentData.
	 */
	private void notifyConnectionReady(){
		Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC","",1048620,true));
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
			@Override
			public void run() {
				Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC", "", 1048577, true));
			}
		},1000);

	}

	private void notifySyncFinished(){
		// The true payload only satisfies sendGeneralSettings' null check, since its value is not
		// read.
		Facede.getInstance().sendNotification(new Notification("CMD_PROJECT_PUBLIC"," ",1048581,true));
	}
	
	/**
	 * The payload is an Integer key placed in a mode-2 shock-mode packet with no byte list.
	 */
	private void sendIntCommand(INotification notification){
		if(notification.getObj() != null){
			int key = (int) notification.getObj();
            byte[] pkg = getSdk().buildShockModePacket(2, key, 6, null);
    		QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
    		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
		}
	}
	
	/**
	 * The payload is an ArrayList<Byte> passed as is in a mode-3 shock-mode packet.
	 */
	private void sendListCommand(INotification notification){
		if(notification.getObj() != null){
			ArrayList<Byte> list = (ArrayList<Byte>) notification.getObj();
            byte[] pkg = getSdk().buildShockModePacket(3, 0, 0, list);
    		QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
    		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
		}
	}
	
	/**
	 * Sends one packet per map key, in HashMap order: the key parsed as a byte (fallback 0), then
	 * three bytes per group: target low byte, target high byte, sport type.
	 */
	public void setSportTargets(INotification notification){
		if(notification.getObj() instanceof HashMap){
			HashMap<String,List<TbV3SportGroupModel>> group = (HashMap<String, List<TbV3SportGroupModel>>) notification.getObj();
			if(group == null || group.isEmpty()) return;
			Set<String> sportTypes = group.keySet();
			for(String type : sportTypes){
				ArrayList<Byte> bytes = new ArrayList<Byte>();
				bytes.add(0,(byte)HeartUtils.parseIntOrDefault(type, 0));
				int _target = 0;
				if(group.get(type) != null){
					for(TbV3SportGroupModel sportGroup : group.get(type)){
						// Type 1 uses the step count, and any other type uses the monthly calorie
						// goal truncated to int.
						if(sportGroup.getSportType() == 1){
							_target = sportGroup.getSportSteps();
						}else{
							_target = (int) sportGroup.getMonGoalCal();
						}
                        // Little-endian 16-bit target: 10000 is 0x2710, giving bytes 16 then 39;
                        // targets at or above 65536 lose their upper bits, so 70000 is sent as
                        // 0x70 and 0x11.
                        bytes.add((byte) (_target & 0xff));
                        bytes.add((byte) (_target >>> 8));
                        bytes.add((byte) (sportGroup.getSportType()));
						System.out.println("sportType:"+sportGroup.getSportType()+",target:"+_target);
					}
				}
				byte[] pkg = getSdk().buildPacket(bytes);
	    		QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
	    		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
			}
		}
	}

	/**
	 * 获取手环支持的运动类型
	 */
	public void requestSupportedSports(INotification notification) {
		Logs.logPint("8888","获取手环支持的运动类型..."); 
		byte[] pkg = getSdk().buildVersionQuery();
		QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
	}
	
	public void requestHeartRate(INotification notification) {
		Logs.logPint("8888","心率同步了哦...............");
		byte[] pkg = getSdk().buildIndexPacket(1);
		QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
	}
	
	public void requestHourlyHeartRate(INotification notification) {
		Logs.logPint("8888","小时心率同步了哦...............");
		byte[] pkg = getSdk().buildSelectPacket(1);
		QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
	}
	
	public void setHeartRateParams(INotification notification) {
		Logs.logPint("8888","心率参数设置了哦...............");
		byte[] pkg = getSdk().buildOptionPacket(0, 0, 1);
		QueuedTask task = new QueuedTask(ZeronerMyApplication.getInstance(), pkg);
		com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue.getInstance().addTask(task);
	}
	
	/**
	 * Uses the same layout as setSportTargets: leading byte 1, target bytes 16 and 39 (39 × 256 +
	 * 16 = 10000), then sport type 1.
	 */
	public void requestSportTarget(){
		try{
			Logs.logPint("8888","获取某一个运动目标...");
			ArrayList<Byte> _list = new ArrayList<Byte>();
			_list.add(0,(byte)0x01);
			// 目标 10000，低字节在前
			_list.add((byte) 16);
			_list.add((byte) 39);
			_list.add((byte)0x01);
			getSdk().buildPacket(_list);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
