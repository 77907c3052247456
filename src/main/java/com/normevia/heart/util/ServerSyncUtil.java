/*
 * Sends the watch's health data to the app's backend and downloads firmware updates. Hourly and
 * exercise heart rate, sleep, sport, daily totals and the user profile are each turned into a
 * request object. Each one is signed with a timestamp and a double MD5 over timestamp, command
 * name and a constant string, then posted to one API path under HeartUtils.getServerHost().
 * Uploads run on throwaway threads and never report back; only the firmware check waits for a
 * parsed reply, through sendApiRequest. A newer firmware file is saved in the "dfu" disk-cache
 * directory under a name built from its URL, and that name is kept in the shared Session so
 * getFirmwarePath can rebuild the path later.
 */
package com.normevia.heart.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.normevia.heart.dao.SportDataManager;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.TbV3HeartRateHourModel;
import com.normevia.heart.model.TbV3HeartRateModel;
import com.normevia.heart.model.TbV3SleepModel;
import com.normevia.heart.model.TbV3SportModel;
import com.normevia.heart.model.TbV3SportTotalModel;
import com.normevia.heart.model.http.SignedRequest;
import com.normevia.heart.model.http.HeartRateSummary;
import com.normevia.heart.model.http.HttpResultEntry;
import com.normevia.heart.model.http.SleepRecord;
import com.normevia.heart.model.http.SportRecord;
import com.normevia.heart.model.http.DailyHeartRecord;
import com.normevia.heart.model.http.SportDetailRecord;
import com.normevia.heart.model.http.UserProfile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.belveto.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.belveto.framework.controller.util.imp.FrameworkApplication;
import org.belveto.framework.controller.util.imp.SDCardUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http请求工具类
 */
public class ServerSyncUtil {
	
	/**
	 * Created on first use by getInstance. Only checkFirmwareAsync and getFirmwarePath are
	 * instance methods; every other member is static.
	 */
	private static ServerSyncUtil instance;

	/**
	 * 发送请求
	 * 
	 * @param AN
	 *            请求命令
	 * @param AD
	 *            请求参数
	 * @return
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	public static HttpResultEntry sendApiRequest(final String AN, final String AD) throws InterruptedException, ExecutionException {
		HttpResultEntry resp = null;
		// Each call makes its own one-thread pool. Calling shutdown right after submit lets that
		// thread end once its single task has run.
		ExecutorService executor = Executors.newFixedThreadPool(1);
		
		Future<HttpResultEntry> task = executor.submit(new Callable<HttpResultEntry>() {
			@Override
			public HttpResultEntry call() {
				// 协议参数
				Long AS = System.currentTimeMillis();// 请求时间戳
				// The signature and setTime take the same timestamp AS, so both always carry one
				// reading of the clock.
				String S = HeartUtils.md5Hex(HeartUtils.md5Hex(AS + "|" + AN + "|" + "YOUR_SIGN_SECRET"));
				SignedRequest cr = new SignedRequest();
				cr.setAuth(S);
				cr.setMethod(AN);
				cr.setTime(AS);
				cr.setContent(AD);
				HttpResultEntry resp = null;
				String requestHttp = cr.toString();
				// Any network, JSON or cast failure is caught here, so the Future yields null
				// instead of an exception. Both firmware checks treat null as "no answer" and
				// clear the session's firmware fields.
				try {
					String url = HeartUtils.getServerHost() + "/eco_beat/index.php/Api/api";
					resp = postForFirmwareInfo(url, requestHttp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return resp;
			}
		});

		executor.shutdown();
		// Blocks the calling thread until the worker finishes. postForFirmwareInfo sets 4500 ms
		// connect and read timeouts, so the caller can wait for both in turn.
		resp = (HttpResultEntry) task.get();

		return resp;
	}

	public static void updateUser() {
		// 请求命令
		String AN = "linksmart_user";
		
		UserProfile user = buildUserRecord();
		Log.i("HttpUtil", "userUpdate: " + user.toString());
		String jsonStr=PrefUtil.getString(ZeronerMyApplication.getInstance(), "UserEntryModel", "null");
		// Uploads only when the profile JSON differs from the text stored under "UserEntryModel",
		// which defaults to "null" when nothing is stored. This method never writes that stored
		// copy itself.
		if(!jsonStr.equals(user.toString())){
			uploadInBackground(AN, user.toString());
		}
	}

	/**
	 * 检测版本信息
	 */
	public static void checkFirmware(Session session, BluetoothDeviceModel bluetoothDeviceModel) {
		
		// This is the fallback when no substring matches. contains() is tested from the top down,
		// so a longer name that includes a shorter one must come first; otherwise the shorter
		// branch would catch it.
		String model = "I7";
		if (bluetoothDeviceModel.getDeviceModel().contains("I7S2")) {
			model = "I72";
		} else if (bluetoothDeviceModel.getDeviceModel().contains("I7S")) {
			model = "I7";
		} else if (bluetoothDeviceModel.getDeviceModel().contains("V6")) {
			model = "V6";
		} else if (bluetoothDeviceModel.getDeviceModel().contains("I5")) {
			model = "I5";
		} else if (bluetoothDeviceModel.getDeviceModel().contains("I6HR")) {
			model = "I6HR";
		} else if (bluetoothDeviceModel.getDeviceModel().contains("I6H9")) {
			model = "I6H9";
		} else if (bluetoothDeviceModel.getDeviceModel().contains("I6NH")) {
			model = "I6NH";
		}

		JSONObject params = new JSONObject();
		try {
			params.put("company", "Iwon3");
			params.put("model", model);
			HttpResultEntry result = sendApiRequest("firmware_check", params.toString());
			if (result != null) {
				// The server's version is stored even when it is not newer than the device's. Only
				// the file name and the download depend on the comparison below.
				session.setFirmware(result.getVersion());// 新版本号
				
				if (isNewerVersion(result.getVersion(), bluetoothDeviceModel.getDeviceVersion())) {
					// 保存固件的文件名
					session.setFirmwareFileName(getFileNameFromUrl(result.getPath()));
					// 下载固件
					downloadFirmwareAsync(result.getPath());
				}
			} else {
				// A null result (no reply, a non-200 status or a caught exception) clears both
				// fields, and getFirmwarePath then returns an empty string.
				session.setFirmwareFileName("");
				session.setFirmware("");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 上传小时心率
	 * 
	 * @param entity
	 */
	public static void uploadHeartRateHour(TbV3HeartRateHourModel entity) {
		// 请求命令
		String AN = "linksmart_day_hr";
		HeartRateSummary record = buildHeartRateHourRecord(entity);

		// The record is not sent when either the average or the median equals 255. medianHeartRate
		// returns 0, not 255, when parsing fails, so such a record still passes this test.
		if (record.getHrAver() != 255 && record.getHrMid() != 255) {
			Log.i("HttpUtil", "uploadHeartRateHour: " + record.toString());
			uploadInBackground(AN, record.toString());
		}

	}

	/**
	 * 上传运动心率
	 * 
	 * @param entity
	 */
	public static void uploadHeartRate(TbV3HeartRateModel entity) {
		// 请求命令
		String AN = "linksmart_sport_hr";
		DailyHeartRecord record = buildHeartRateRecord(entity);

		Log.i("HttpUtil", "uploadHeartRate: " + record.toString());
		uploadInBackground(AN, record.toString());
	}

	/**
	 * 上传睡眠
	 * 
	 * @param entity
	 */
	public static void uploadSleep(TbV3SleepModel entity) {
		// 请求命令
		String AN = "linksmart_sleep";
		SleepRecord record = buildSleepRecord(entity);

		Log.i("HttpUtil", "uploadSleep: " + record.toString());
		uploadInBackground(AN, record.toString());
	}

	/**
	 * 上传运动
	 * 
	 * @param entity
	 */
	public static void uploadSport(TbV3SportModel entity) {
		// 请求命令
		String AN = "linksmart_sport";
		SportDetailRecord record = buildSportRecord(entity);
		Log.i("HttpUtil", "uploadSport: " + record.toString());
		// Skips the upload when the record is non-null, activity is below 10, calorie is below
		// 20.0 and sport type is 1. The single & binds tighter than &&, so a null record gives
		// false before any getter is called. Example: activity 5, calorie 12.5 and type 1 is
		// skipped, while the same values with type 2 are sent.
		if (shouldSkipSport(record)) {
			return;
		}
		uploadInBackground(AN, record.toString());
	}

	/**
	 * 上传总运动
	 * 
	 * @param entity
	 */
	public static void uploadSportDay(final TbV3SportTotalModel entity) {
		// Building the record also runs off the caller's thread, so the SportDataManager lookup in
		// buildSportDayRecord does not block it. uploadInBackground then starts a second thread
		// for the POST.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 请求命令
				String AN = "linksmart_day_sport";
				SportRecord record = buildSportDayRecord(entity);
				Log.i("HttpUtil", "uploadSportDay: " + record.toString());
				uploadInBackground(AN, record.toString());

			}
		}).start();
	}

	/**
	 * 写文件
	 * 
	 * @param is
	 * @param path
	 */
	public static void writeStreamToFile(InputStream is, String path) {
		FileOutputStream out = null;
		try {
			File file = new File(path);
			// getParentFile() is null for a path with no directory part. The resulting
			// NullPointerException lands in the catch below and leaves as a RuntimeException.
			file.getParentFile().mkdirs();
			file.createNewFile();

			// The stream is opened without append, so an existing file at this path is truncated
			// and overwritten.
			out = new FileOutputStream(file);

			int byteread;
			byte[] buffer = new byte[1024];
			while ((byteread = is.read(buffer)) != -1) {
				out.write(buffer, 0, byteread);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// The failure is rethrown unchecked, so downloadFile's caller sees it. The finally
			// block still closes both streams, including the input stream the caller passed in.
			throw new RuntimeException(e);
		} finally {
			try {
				if (is != null){
					is.close();
				}
				
				if (out != null){
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 写文件，完成后通知handler
	 * 
	 * @param is
	 * @param path
	 * @param handler
	 */
	public static void writeStreamToFileNotify(InputStream is, String path, Handler handler) {
		FileOutputStream out = null;
		// Stays true unless the copy fails, and becomes the Boolean in the handler message.
		boolean success = true;
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			file.createNewFile();

			out = new FileOutputStream(file);

			int byteread;
			byte[] buffer = new byte[1024];
			while ((byteread = is.read(buffer)) != -1) {
				out.write(buffer, 0, byteread);
			}
			out.flush();
			
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
			throw new RuntimeException(e);
		} finally {
			try {
				if (is != null){
					is.close();
				}
				if (out != null){
					out.close();
				}					
			} catch (Exception e) {
				e.printStackTrace();
			}				
            // The message is sent in finally, before any RuntimeException leaves. On failure the
            // handler gets obj false and the caller also gets the exception; on success it gets
            // true. A null handler throws here.
            Message message = Message.obtain();
            message.obj = success;
            handler.sendMessage(message);		
		}
	}	
	
	/**
	 * 后台下载固件
	 * 
	 * @param url
	 *            下载路径
	 */
	public static void downloadFirmwareAsync(final String url) {
		new Thread() {
			public void run() {
				// The directory and the name from getFileNameFromUrl must match what
				// getFirmwarePath rebuilds from the session's stored name.
				File dir = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu");
				File file = new File(dir.getAbsolutePath(), getFileNameFromUrl(url));
				
				// An existing file with the same name counts as already downloaded, and nothing is
				// fetched.
				if (!file.exists()) {
					try {
						downloadFile(url, file.getAbsolutePath());
					} catch (Exception e) {
						// The partial file is deleted so the exists() check does not take it as
						// complete next time. The stored name is cleared so getFirmwarePath
						// returns an empty string.
						Session session = ZeronerMyApplication.getInstance().getSession();
						if (file.exists()) {
							file.delete();
						}
						session.setFirmwareFileName("");
					}
				}
			}
		}.start();
	}
	/**
	 * 后台下载固件，结果通过handler通知
	 * 
	 * @param url
	 *            下载路径
	 * @param handler
	 */
	public static void downloadFirmwareWithHandler(final String url, final Handler handler) {
		// Reports through message.what: 1 with the path after a fresh download, -1 with no obj
		// after a failure (partial file deleted), and 2 with the path when the file was already
		// there.
		new Thread() {
			public void run() {
				File dir = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu");
				File file = new File(dir.getAbsolutePath(), getFileNameFromUrl(url));

				if (!file.exists()) {
					try {
						downloadFile(url, file.getAbsolutePath());
						Message message = Message.obtain();
						message.what = 1;
						message.obj =  file.getAbsolutePath();
						handler.sendMessage(message);						
					} catch (Exception e) {
						if (file.exists()) {
							file.delete();
						}
						Message message = Message.obtain();
						message.what = -1;
						handler.sendMessage(message);							
					}
				}else{
					if (file.exists()) {
						Message message = Message.obtain();
						message.what = 2;
						message.obj =  file.getAbsolutePath();
						handler.sendMessage(message);						
					}
				}
			}
		}.start();
	}
	public static String getFileNameFromUrl(String urlStr){
		String[] paths=urlStr.split("/");
		String fileName="";
		
		if(paths.length>3){
			fileName=paths[paths.length-3]+"."+paths[paths.length-2]+"."+paths[paths.length-1];
		}else{
			fileName=paths[paths.length-1];
		}
		
		return fileName;
	}
	/**
	 * 下载固件，完成后通知handler
	 * 
	 * @param url
	 *            下载路径
	 * @param handler
	 */
	public static void downloadFirmware(final String url, final Handler handler) {
		// Unlike the two methods above, this runs on the caller's thread. The handler receives a
		// Boolean obj, either from writeStreamToFileNotify or from the branch below.
		File dir = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu");
		File file = new File(dir.getAbsolutePath(), getFileNameFromUrl(url));
		if (!file.exists()) {
			try {
				downloadFileNotify(url, file.getAbsolutePath(), handler);
			} catch (Exception e) {
				Session session = ZeronerMyApplication.getInstance().getSession();
				if (file.exists()) {
					file.delete();
				}
				session.setFirmwareFileName("");
				// The cleared session is written back, as checkFirmwareAsync also does.
				ZeronerMyApplication.getInstance().setSession(session);
			}
		} else {
            // A file already present is reported as success without touching the network.
            Message message = Message.obtain();
            message.obj = true;
            handler.sendMessage(message);			
		}
	}	
	/**
	 * 下载
	 * 
	 * @param url
	 *            下载路径
	 * @param localPath
	 *            本地路径
	 * @throws IOException
	 */
	public static void downloadFile(String url, String localPath) throws IOException {
		// Both timeouts are 4500 ms. downloadFileNotify sets none.
		HttpURLConnection urlcon = (HttpURLConnection) new URL(url).openConnection();
		urlcon.setConnectTimeout(4500);
		urlcon.setReadTimeout(4500);

		// HttpURLConnection throws here for HTTP error statuses, so an error body is never written
		// to the firmware file.
		InputStream is = urlcon.getInputStream();

		writeStreamToFile(is, localPath);

		is.close();

	}

	/**
	 * 下载
	 * 
	 * @param url
	 *            下载路径
	 * @param localPath
	 *            本地路径
	 * @param handler
	 * @throws IOException
	 */
	public static void downloadFileNotify(String url, String localPath, Handler handler) throws IOException {
		HttpURLConnection urlcon = (HttpURLConnection) new URL(url).openConnection();

		InputStream is = urlcon.getInputStream();

		writeStreamToFileNotify(is, localPath, handler);

		is.close();


	}	
	/**
	 * 检查网络是否可用
	 * 
	 * @param context
	 *            Context
	 * @return <ul>
	 *         <li>if network is available, return true</li>
	 *         <li>else return false</li>
	 *         </ul>
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns false for a null context or when there is no active network. isAvailable can be
		// true before a connection is made; uploadInBackground uses the stricter
		// isNetworkConnected.
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isAvailable();
			}

		}
		return false;
	}

	/**
	 * 判断网络是否连接
	 * 
	 * @param context
	 *            上下文
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		// Unlike isNetworkAvailable, a null context throws here. Returns true only when the active
		// network reports isConnected() and its state is CONNECTED.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				if (ni.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 过滤运动
	 * 
	 * @param record
	 * @return
	 */
	private static boolean shouldSkipSport(SportDetailRecord record) {
		// 活动量小于10、卡路里小于20且运动类型为1时不上传
		return record != null && record.getActivity() < 10 & record.getCalorie() < 20.0 & record.getSportType() == 1;
	}

	/**
	 * 创建心跳记录实体
	 * 
	 * @param entity
	 * @return
	 */
	private static DailyHeartRecord buildHeartRateRecord(TbV3HeartRateModel entity) {
		DailyHeartRecord record = new DailyHeartRecord();

		// The same three identity fields are filled the same way in every record builder below.
		String android_id = KeyActionHelper.getInstance().getDeviceId(ZeronerMyApplication.getInstance().getApplicationContext()); // 设备号
		String deviceId = formatDeviceId(entity.getBluetoothDeviceId()); //蓝牙地址
		// The band name comes from the current Session, not from the entity, so it names whichever
		// watch the session holds now.
		String deviceName = ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceName();

		record.setDevice(android_id);
		record.setBtAddr(deviceId); // 绑定手表的蓝牙地址
		record.setBandName(deviceName); // 绑定手表的蓝牙设备名称

		record.setWeek(entity.getWeek());
		record.setYear(entity.getYear());
		record.setMonth(entity.getMonth());
		record.setDay(entity.getDay());
		record.setStartTime(entity.getStartTime());
		record.setEndTime(entity.getEndTime());
		record.setEnergy(entity.getEnergy());
		// Only the zone group picked by type is filled: 0 to 4 fill R1 to R5. Any other type
		// leaves all five groups empty, but the common fields are still sent.
		switch (entity.getType()) {
		case 0:
			record.setR1Time(entity.getR1Time());
			record.setR1Energy(entity.getR1Energy());
			record.setR1Hr((int) entity.getR1Hr());
			break;
		case 1:
			record.setR2Time(entity.getR2Time());
			record.setR2Energy(entity.getR2Energy());
			record.setR2Hr((int) entity.getR2Hr());
			break;
		case 2:
			record.setR3Time(entity.getR3Time());
			record.setR3Energy(entity.getR3Energy());
			record.setR3Hr((int) entity.getR3Hr());
			break;
		case 3:
			record.setR4Time(entity.getR4Time());
			record.setR4Energy(entity.getR4Energy());
			record.setR4Hr((int) entity.getR4Hr());
			break;
		case 4:
			record.setR5Time(entity.getR5Time());
			record.setR5Energy(entity.getR5Energy());
			record.setR5Hr((int) entity.getR5Hr());
			break;

		default:
			break;
		}

		return record;
	}

	/**
	 * 创建心率
	 * 
	 * @param entity
	 * @return
	 */
	private static HeartRateSummary buildHeartRateHourRecord(TbV3HeartRateHourModel entity) {
		HeartRateSummary record = new HeartRateSummary();

		String android_id = KeyActionHelper.getInstance().getDeviceId(ZeronerMyApplication.getInstance().getApplicationContext()); // 设备号
		String deviceId = formatDeviceId(entity.getBluetoothDeviceId()); //蓝牙地址
		String deviceName = ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceName();

		record.setDevice(android_id);
		record.setBtAddr(deviceId); // 绑定手表的蓝牙地址
		record.setBandName(deviceName); // 绑定手表的蓝牙设备名称

		record.setYear(entity.getYear());
		record.setMonth(entity.getMonth());
		record.setDay(entity.getDay());
		record.setHrAver(entity.getAvgHr());

		// 算出中位数
		int hrMid = medianHeartRate(entity.getHeartRateArray());
		record.setHrMid(hrMid);

		return record;
	}

	/**
	 * 创建睡眠记录
	 * 
	 * @param entity
	 * @return
	 */
	private static SleepRecord buildSleepRecord(TbV3SleepModel entity) {
		SleepRecord record = new SleepRecord();

		record.setActivity(entity.getActivity());// 活动量
		record.setSleepType(entity.getSleep_type());// 睡眠种类
		String android_id = KeyActionHelper.getInstance().getDeviceId(ZeronerMyApplication.getInstance().getApplicationContext()); // 设备号
		String deviceId = formatDeviceId(entity.getBluetoothDeviceId());  //蓝牙地址
		String deviceName = ZeronerMyApplication.getInstance().getSession().getBluetoothDeviceName();

		record.setDevice(android_id);
		record.setBtAddr(deviceId); // 绑定手表的蓝牙地址
		record.setBandName(deviceName); // 绑定手表的蓝牙设备名称
		record.setYear(entity.getYear());
		record.setMonth(entity.getMonth());
		record.setDay(entity.getDay());
		record.setWeek(entity.getWeek());
		record.setStartTime(entity.getStart_time());
		record.setEndTime(entity.getEnd_time());
		return record;
	}

	/**
	 * 创建运动记录
	 * 
	 * @param entity
	 * @return
	 */
	private static SportDetailRecord buildSportRecord(TbV3SportModel entity) {
		SportDetailRecord record = new SportDetailRecord();

		String detailData = entity.getDetail_data();
		try {
			// detail_data must be a JSON object. A missing key gives 0 from optInt and NaN from
			// optDouble. Unparsable or null text leaves all four fields at the record's defaults,
			// and the record is still built.
			JSONObject obj = new JSONObject(detailData);
			record.setActivity(obj.optInt("activity"));// 活动量
			record.setDistance(obj.optDouble("distance"));// 距离
			record.setSteps(obj.optInt("step"));
			record.setCount(obj.optInt("count"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		Session session = ZeronerMyApplication.getInstance().getSession();

		String android_id = KeyActionHelper.getInstance().getDeviceId(ZeronerMyApplication.getInstance().getApplicationContext()); // 设备号
		String deviceId = formatDeviceId(entity.getBluetoothDeviceId());

		record.setDevice(android_id);
		record.setBtAddr(deviceId); // 绑定手表的蓝牙地址
		record.setBandName(session.getBluetoothDeviceName()); // 绑定手表的蓝牙设备名称
		// The (int) cast drops any fraction, for example 87.9 becomes 87.
		record.setProgress((int) entity.getComplete_progress());// 进度

		record.setYear(entity.getYear());
		record.setMonth(entity.getMonth());
		record.setDay(entity.getDay());
		record.setWeek(entity.getWeek());
		record.setSportType(entity.getSport_type());
		record.setCalorie(entity.getCalorie());
		record.setStartTime(entity.getStart_time());
		record.setEndTime(entity.getEnd_time());

		return record;
	}

	public static ServerSyncUtil getInstance() {
		if (instance == null) {
			instance = new ServerSyncUtil();
		}
		return instance;
	}

	/**
	 * 在后台提交数据
	 * 
	 * @param AN
	 *            请求命令
	 * @param data
	 *            需要提交的数据
	 */
	public static void postDataAsync(final String AN, final String data) {
		// Uses the same signing and endpoint as uploadInBackground, but sends without a
		// connectivity check. The server's code returned by postJson is discarded.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 协议参数
				Long AS = System.currentTimeMillis();// 请求时间戳
				String S = HeartUtils.md5Hex(HeartUtils.md5Hex(AS + "|" + AN + "|" + "YOUR_SIGN_SECRET"));// 加密字符串
				SignedRequest cr = new SignedRequest();
				cr.setAuth(S);
				cr.setMethod(AN);
				cr.setTime(AS);
				cr.setContent(data);

				String requestHttp = cr.toString();
				try {
					String url = HeartUtils.getServerHost() + "/eco_beat/index.php/Api/api";
					postJson(url, requestHttp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 计算心率数组中位数
	 * 
	 * @param humanHrStr
	 * @return
	 */
	private static int medianHeartRate(String humanHrStr) {
		try {
			// Expects a JSON array of integers. An element that is not an Integer throws a
			// ClassCastException, which ends in the catch and returns 0.
			JSONArray hrArray = new JSONArray(humanHrStr);
			int[] hrs = new int[hrArray.length()];
			for (int i = 0; i < hrArray.length(); i++) {
				hrs[i] = (Integer) hrArray.get(i);
			}

			Arrays.sort(hrs);

			// For an even count this takes the upper middle value: [72,60,80,65] sorts to
			// [60,65,72,80], and index 4/2 = 2 gives 72. An empty array fails at index 0 and
			// returns 0.
			return hrs[hrs.length / 2];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 创建总运动记录
	 * 
	 * @param entity
	 * @return
	 */
	private static SportRecord buildSportDayRecord(final TbV3SportTotalModel entity) {
		SportRecord record = new SportRecord();

		Session session = ZeronerMyApplication.getInstance().getSession();
		String android_id = KeyActionHelper.getInstance().getDeviceId(ZeronerMyApplication.getInstance().getApplicationContext()); // 设备号
		record.setDevice(android_id);
		record.setBtAddr(formatDeviceId(entity.getBluetoothDeviceId())); // 绑定手表的蓝牙地址
		record.setBandName(session.getBluetoothDeviceName()); // 绑定手表的蓝牙设备名称

		record.setWeek(entity.getWeek());
		record.setMonth(entity.getMonth());
		record.setDay(entity.getDay());
		record.setYear(entity.getYear());

		double distance = entity.getSportDistances();// 距离
		double calorie = entity.getSportCalories();// 大卡
		int DayMode = entity.getSportType();
		int count = entity.getCount(); // 计步次数
		record.setDistance(distance);
		record.setCalorie(calorie);
		record.setSportType(DayMode);
		record.setCount(count);
		// The steps value is truncated toward zero, for example 1234.7 becomes 1234.
		record.setSteps(new Double(entity.getSportSteps()).intValue());
		// Progress is looked up through SportDataManager for this entity's date, the session's uid
		// and the session's device id, not the entity's.
		int progress = SportDataManager.getInstance().getTotalActivity(entity.getDate(),
				String.valueOf(session.getUid()), session.getBluetoothDeviceId());
		record.setProgress(progress);

		return record;
	}

	/**
	 * 创建用户记录
	 * 
	 * @return
	 */
	private static UserProfile buildUserRecord() {
		Session session = ZeronerMyApplication.getInstance().getSession();

		UserProfile record = new UserProfile();

		String android_id = KeyActionHelper.getInstance().getDeviceId(ZeronerMyApplication.getInstance().getApplicationContext()); // 设备号
		record.setDevice(android_id);
		record.setOs("Android " + Build.VERSION.RELEASE);

		String heigh;// 身高
		String weight;// 体重

		// 资料里的身高体重总是公制
		heigh = HeartUtils.parseDoubleOrDefault(session.getHeight(), 170.0) + "";
		weight = HeartUtils.parseDoubleOrDefault(session.getWeight(), 60.0) + "";

		String email = record.getEmail();
		if (HeartUtils.isEmptyValue(email)) {
			email = "";
		}
		record.setEmail(email);
		// Parsing the text again and casting truncates it: a session height of "172.6" becomes
		// 172.6, then "172.6", then 172, sent as "172".
		record.setHeight(((int) Double.parseDouble(heigh)) + "");
		record.setWeight(((int) Double.parseDouble(weight)) + "");
		record.setName(session.getNick_name()); // 昵称
		record.setSex(session.getSex() + ""); // 性别
		// Keeps only the text before the first "-", for example "1990-05-12" gives "1990". A null
		// birth throws.
		record.setBirth(session.getBirth().split("-")[0]);

		return record;
	}

	/**
	 * 保存记录信息
	 * 
	 * @param logString
	 *            保存信息
	 * @param fileName
	 *            文件名
	 */
	public static void appendLineToFile(String logString, String fileName) {
		String content = logString;
		File parent = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Logs go to an "EcoBeat" folder inside the public Pictures directory, which is created on
		// first use.
		File sub = new File(parent.getAbsolutePath()+"/EcoBeat");
		if (!sub.exists()){
			sub.mkdirs();
		}
		
		File file = new File(sub.getAbsolutePath(), fileName);
		BufferedWriter output = null;
		try {
			// true opens in append mode, so each call adds one CRLF-terminated line to the end of
			// the file.
			output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
			output.write(content + "\r\n");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String formatDeviceId(String deviceId){
		// Removes the colons from a Bluetooth address, for example "AA:BB:CC:DD:EE:FF" becomes
		// "AABBCCDDEEFF". A null id throws before the emptiness check is reached.
		deviceId = deviceId.replace(":", "");
		if (HeartUtils.isEmptyValue(deviceId)) {
			deviceId = "";
		}		
		return deviceId;
	}
	/**
	 * 网络连接时在后台提交数据
	 * 
	 * @param AN
	 *            请求命令
	 * @param data
	 *            需要提交的数据
	 */
	private static void uploadInBackground(final String AN, final String data) {
		// When offline, the data is dropped silently; nothing is queued or retried.
		if (!isNetworkConnected(ZeronerMyApplication.getInstance()))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 协议参数
				Long AS = System.currentTimeMillis();// 请求时间戳
				String S = HeartUtils.md5Hex(HeartUtils.md5Hex(AS + "|" + AN + "|" + "YOUR_SIGN_SECRET"));
				SignedRequest cr = new SignedRequest();
				cr.setAuth(S);
				cr.setMethod(AN);
				cr.setTime(AS);
				cr.setContent(data);

				String requestHttp = cr.toString();
				try {
					String url = HeartUtils.getServerHost() + "/eco_beat/index.php/Api/api";
					postJson(url, requestHttp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Post请求
	 * 
	 * @param urlString
	 *            URL
	 * @param requestHttp
	 *            请求内容
	 * @return 响应中的code，响应码不为200时返回null
	 * @throws IOException
	 * @throws JSONException
	 */
	private static Integer postJson(String urlString, String requestHttp)
			throws IOException, JSONException {
		/* 建立网络连接 */
		URL url = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		/* 发送POST请求必须设置如下两行 */
		con.setDoOutput(true);
		con.setDoInput(true);
		/* 设置请求方式 */
		con.setRequestMethod("POST");

		// 添加请求头
		con.setRequestProperty("Charsert", "UTF-8");

		// PrintWriter encodes with the platform default charset, while the reply below is read as
		// UTF-8.
		PrintWriter out = new PrintWriter(con.getOutputStream());
		out.print(requestHttp);
		out.flush();
		out.close();

		int responseCode = con.getResponseCode();
		if (HttpURLConnection.HTTP_OK == responseCode) {
			// 响应码为200时
			StringBuffer response = new StringBuffer();
			String line = new String();
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			while ((line = in.readLine()) != null) {
				line = line + "\n";
				response.append(line);
			}
			in.close();
			System.err.println(response.toString());
			
			JSONObject result = new JSONObject(response.toString());
			System.err.println(response.toString());
			// A missing "code" throws JSONException and a non-integer one throws
			// ClassCastException. Both reach the caller, whose catch only prints them.
			return (Integer) result.get("code");
		}
		return null;
	}

	/**
	 * Post请求
	 * 
	 * @param urlString
	 *            URL
	 * @param requestHttp
	 *            请求内容
	 * @return 固件信息，响应码不为200时返回null
	 * @throws IOException
	 * @throws JSONException
	 */
	private static HttpResultEntry postForFirmwareInfo(String urlString, String requestHttp)
			throws IOException, JSONException {
		/* 建立网络连接 */
		URL url = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		// 设置响应读取超时
		 con.setReadTimeout(4500);
		// 设置请求连接超时
		 con.setConnectTimeout(4500);
		/* 发送POST请求必须设置如下两行 */
		con.setDoOutput(true);
		con.setDoInput(true);
		/* 设置请求方式 */
		con.setRequestMethod("POST");

		// 添加请求头
		con.setRequestProperty("Charsert", "UTF-8");

		PrintWriter out = new PrintWriter(con.getOutputStream());
		out.print(requestHttp);
		out.flush();
		out.close();

		int responseCode = con.getResponseCode();
		if (HttpURLConnection.HTTP_OK == responseCode) {
			// 响应码为200时
			StringBuffer response = new StringBuffer();
			String line = new String();
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			while ((line = in.readLine()) != null) {
				line = line + "\n";
				response.append(line);
			}
			in.close();
			System.err.println(response.toString());
			JSONObject result = new JSONObject(response.toString());
			System.err.println(response.toString());
			
			HttpResultEntry dResult=new HttpResultEntry();
			
			// The cast unboxes the Integer from get(), so a non-integer code throws. Version,
			// serial and path are read only when code is 0; for any other code they keep
			// HttpResultEntry's defaults.
			dResult.setCode((int)result.get("code"));
			if(dResult.getCode()==0){
				dResult.setVersion((String)result.get("version"));
				dResult.setSerial((String)result.get("serial"));
				dResult.setPath((String)result.get("path"));
			}
			return dResult;
		}
		return null;
	}
	/**
	 * 判断远程版本是否最新
	 * 
	 * @param serverVersion
	 *            服务器版本
	 * @param curentVersion
	 *            当前固件版本
	 * @return
	 */
	private static boolean isNewerVersion(String serverVersion, String curentVersion) {
		// Compares dot-separated segments as numbers from left to right; the first difference
		// decides. Example: "1.2.10" against "1.2.9" ties on 1 and 2, then 10 > 9 returns true.
		// Equal versions give false.
		if (!HeartUtils.isEmptyValue(serverVersion) && !HeartUtils.isEmptyValue(curentVersion)) {
			String[] array1 = serverVersion.split("\\.");
			String[] array2 = curentVersion.split("\\.");

			// Different segment counts always give false, for example "1.2" against "1.2.0".
			if (array1.length == array2.length) {
				for (int i = 0; i < array1.length; i++) {
					String major1 = array1[i];
					String major2 = array2[i];

					if (HeartUtils.parseIntOrDefault(major1, 0) > HeartUtils.parseIntOrDefault(major2, 0)) {
						return true;
					} else if (HeartUtils.parseIntOrDefault(major1, 0) < HeartUtils.parseIntOrDefault(major2, 0)) {
						return false;
					}
				}
			}
		}
		return false;
	}


	/**
	 * 检测版本信息
	 */
	public void checkFirmwareAsync(final BluetoothDeviceModel bluetoothDeviceModel, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String model = "I7";
				if (bluetoothDeviceModel.getDeviceModel().contains("I7S2")) {
					model = "I72";
				} else if (bluetoothDeviceModel.getDeviceModel().contains("I7S")) {
					model = "I7";
				} else if (bluetoothDeviceModel.getDeviceModel().contains("V6")) {
					model = "V6";
				} else if (bluetoothDeviceModel.getDeviceModel().contains("I5")) {
					model = "I5";
				} else if (bluetoothDeviceModel.getDeviceModel().contains("I6HR")) {
					model = "I6HR";
				} else if (bluetoothDeviceModel.getDeviceModel().contains("I6H9")) {
					model = "I6H9";
				} else if (bluetoothDeviceModel.getDeviceModel().contains("I6NH")) {
					model = "I6NH";
				}

				// 请求命令
				String AN = "firmware_check";

				JSONObject params = new JSONObject();
				try {
					params.put("company", "Iwon3");
					params.put("model", model);
					HttpResultEntry result = sendApiRequest(AN, params.toString());
					Session session = ZeronerMyApplication.getInstance().getSession();
					if (result != null) {
						// Unlike checkFirmware, the session's firmware version changes here only
						// when the server's version is newer.
						if (isNewerVersion(result.getVersion(), bluetoothDeviceModel.getDeviceVersion())) {
							session.setFirmware(result.getVersion());// 新版本号

							if (isNewerVersion(result.getVersion(), bluetoothDeviceModel.getDeviceVersion())) {
								// 保存固件的文件名
								session.setFirmwareFileName(getFileNameFromUrl(result.getPath()));
								// 下载固件
								downloadFirmware(result.getPath(), handler);
							}
						}
					} else {
						session.setFirmwareFileName("");
						session.setFirmware("");
					}
					// The session is written back on every path that reaches here. When there is
					// no newer version, or the result is null, the handler receives no message at
					// all.
					ZeronerMyApplication.getInstance().setSession(session);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}
	
	/**
	 * 获取固件文件路径
	 * @return
	 */
	public String getFirmwarePath(String deviceAddr) {
		
		// Returns "" when the SD check fails, no file name is stored or an exception is caught.
		// Otherwise it returns the dfu cache directory plus the stored name, which is the same
		// place the download methods write to.
		Session session = ZeronerMyApplication.getInstance().getSession();
		String path = "";
		try {
			if (SDCardUtils.sdIsAvailable()) {
				String serial = session.getFirmwareFileName();
				if (!HeartUtils.isEmptyValue(serial)) {
					path = BitmapUtils.getDiskCacheDir(FrameworkApplication.getFrameworkInstance(), "dfu").getAbsolutePath()
							+ File.separator + serial;

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}	
}
