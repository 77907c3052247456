/*
 * Runs a firmware-update screen for a band. On open it sends command notifications to the device
 * layer and waits in handNotification for a device model and a power reading. A worker thread then
 * asks the server for the newest version and checks that a matching firmware file exists on disk.
 * The Integer tag on sleepView picks what a tap does: retry the check, or confirm and start the
 * transfer. The transfer loads the file into updateManager, polls a DfuScanner each second for the
 * bound address, and opens GATT through GattUpdateTask into GattHolder. Three receivers feed
 * update intents, progress and connection state back into the screen.
 */
package com.normevia.heart.util.i6update;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseAct;
import com.normevia.heart.dfu.DfuScanner;
import com.normevia.heart.dfu.DfuService;
import com.normevia.heart.model.BluetoothDeviceModel;
import com.normevia.heart.model.Session;
import com.normevia.heart.model.http.HttpResultEntry;
import com.normevia.heart.ui.MetaballView;
import com.normevia.heart.ui.SleepRoundView;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.PrefUtil;
import com.normevia.heart.util.ServerSyncUtil;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.model.Power;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.belveto.framework.controller.net.bitmap.tsz.utils.BitmapUtils;
import org.belveto.framework.controller.util.imp.FrameworkApplication;
import org.belveto.framework.controller.util.imp.SDCardUtils;
import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.json.JSONException;
import org.json.JSONObject;

@ELayout(Layout = R.layout.activity_dfu)
public class  DeviceActivity extends PELMENEXBaseAct implements View.OnClickListener {
	 /**
	  * Holds the activity last set up by initView; getInstance returns it.
	  */
	 public static DeviceActivity instance=null;
	 public static DeviceActivity getInstance() {
	        return instance;
	    }
	 
	private BluetoothAdapter bluetoothAdapter;

	@EWidget(id = R.id.goBack)
	private ImageView goBackButton;

	@EWidget(id = R.id.title)
	private TextView titleText;

	@EWidget(id = R.id.tvError)
	private TextView errorText;

	@EWidget(id = R.id.metaballView)
	private MetaballView metaballView;
	@EWidget(id = R.id.sleepView)
	public SleepRoundView sleepView;

	/**
	 * Created in initView as an UpdateManagerImpl bound to this activity; it holds the firmware
	 * data, the target device, the status and the mode that the transfer steps read.
	 */
	public UpdateManager updateManager;

	/**
	 * Filled from a notification of type 1048594 or restored from saved state under "bean"; the 5
	 * s timeout in checkDeviceState treats null as no reply.
	 */
	BluetoothDeviceModel deviceModel;

	/**
	 * Set by isUpdateAvailable only when the server version is newer; an empty value makes
	 * startFirmwareTransfer show a file error instead of transferring.
	 */
	private String firmwarePath = "";
	/**
	 * Stays -1 until a Power reply arrives, then becomes 1 for a key code above 50 or 0 otherwise;
	 * only 1 lets startUpdate run.
	 */
	private int devicePower = -1;


	/**
	 * Keyed by device address, so repeated advertisements from one device are stored once.
	 */
	private HashMap<String, BluetoothDevice> scannedDevices;
	private ArrayList<BluetoothDevice> deviceList;

	private boolean updateStarted = false;
	/**
	 * Set on a disconnect and cleared on a connect; the delayed check in onConnectionState acts
	 * only if it is still set, so a reconnect within 1.5 s cancels the toast and finish.
	 */
	private boolean disconnecting = false;

	private Timer timer = null;
	private Handler handler;

	private BluetoothDevice connectedDevice;
	private DfuScanner dfuController;
	/**
	 * Ensures only one GattUpdateTask is started, even if another timer tick runs before the
	 * cancel takes effect.
	 */
	private boolean deviceFound = false;

	/**
	 * 扫描蓝牙设备回调
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan callbacks arrive off the UI thread, so moving the work here keeps all writes to
			// the map and list on one thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Keeps a device only if its advertised service UUIDs include the DFU service
					// UUID.
					for (UUID uuid : ScanRecordParser.parseUuids(scanRecord)) {
						if (uuid.equals(DfuConfig.DFU_SERVICE_UUID)) {
							if (!scannedDevices.containsKey(device.getAddress())) {
								final String addr = device.getAddress();
								scannedDevices.put(addr, device);
								deviceList.add(device);
							}
						}

					}
				}
			});
		}
	};

	/**
	 * 发现蓝牙设备的广播接收器
	 */

	private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Unlike the LE callback, this path adds every reported device without checking
				// for duplicates.
				deviceList.add(device);
				Log.d("ScanActivity", "Found device: " + device.getName() + " "
						+ device.getAddress());
			}

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		Log.d("ScanActivity", "ondestroy");
		// Dropping the task reference means the delayed runnables that run later no longer reach
		// the task through this field.
		dfuTask=null;
		if (timer != null) {
			timer.cancel();
		}
		if (GattHolder.getGatt() != null) {
			GattHolder.getGatt().close();
		}
		
		// Puts back the "isbind" flag that startFirmwareTransfer clears while an update runs.
		PrefUtil.putBoolean(ZeronerMyApplication.getInstance(),
				"isbind", true);
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the exception is caught here rather than aborting onDestroy.
		try {
			unregisterReceiver(gattReceiver);
			unregisterReceiver(progressReceiver);
			unregisterReceiver(stateReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the model lets a recreated activity restore it in initView, so the timeout check
		// does not report a missing reply.
		if (deviceModel != null) {
			outState.putSerializable("bean", deviceModel);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.goBack:
			finish();
			break;
		case R.id.sleepView:
			handleSleepViewClick(view);
			break;
		default:
			break;
		}
	}
	/**
	 * 根据标签处理View的点击事件
	 * 
	 * @param view
	 */
	private void handleSleepViewClick(View view) {
		// initView sets a tag before attaching the listener, so the cast always finds an Integer.
		// 4097 is set after a missing reply or a timeout, and 4098 when an update is available.
		// 4096 and 4099 fall through to default and do nothing.
		int tag = (Integer) view.getTag();
		switch (tag) {
		case 4097:
			checkDeviceState();
			break;
		case 4098:
			if (devicePower == 1) {
				startUpdate();
			} else {
				// A power of 0 shows the device_power toast; the initial -1 shows
				// getting_device_power.
				showToast(devicePower == 0 ? R.string.device_power
						: R.string.getting_device_power);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Makes a blocking network call through fetchLatestVersion, so it is called from a worker
	 * thread. It returns true only when the server version is newer, a path is built and the file
	 * exists there.
	 */
	private boolean isUpdateAvailable(BluetoothDeviceModel deviceModel) {
		final String modelName = deviceModel.getDeviceModel();
		final String currentFileVersion = deviceModel.getDeviceVersion();
		final String updateVersion = fetchLatestVersion(modelName);
		if (isNewerVersion(updateVersion, currentFileVersion)) {
			firmwarePath = getFirmwarePath(deviceModel.getDeviceModel());
		} else {
			return false;
		}
		if (HeartUtils.isEmptyValue(firmwarePath)) {
			return false;
		}
		final File file = new File(firmwarePath);
		if (!file.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * Compares dot-separated parts as integers from left to right, and parts that are not numbers
	 * count as 0. For example, "1.2.10" against "1.2.9" is true at the third part, since 10 > 9.
	 * "1.3" against "1.2.9" is false because the part counts differ, and equal versions are false.
	 */
	private boolean isNewerVersion(String updateVersion, String currentVersion) {
		if (HeartUtils.isEmptyValue(updateVersion)
				|| HeartUtils.isEmptyValue(currentVersion)) {
			return false;
		}
		String[] verItems = updateVersion.split("\\.");
		String[] zeronerVerItems = currentVersion.split("\\.");
		if (verItems.length != zeronerVerItems.length) {
			return false;
		}
		for (int i = 0; i < verItems.length; i++) {
			if (HeartUtils.parseIntOrDefault(verItems[i], 0) > HeartUtils
					.parseIntOrDefault(zeronerVerItems[i], 0)) {
				return true;
			} else if (HeartUtils.parseIntOrDefault(verItems[i], 0) < HeartUtils
					.parseIntOrDefault(zeronerVerItems[i], 0)) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns "" when there is no network or the request fails. The request waits for its result,
	 * which is why InterruptedException and ExecutionException are caught.
	 */
	private String fetchLatestVersion(final String modelName) {
		if (!ServerSyncUtil.isNetworkConnected(ZeronerMyApplication
				.getInstance())) {
			return "";
		}

		String reValue = "";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("company", "Iwon3");
			// Some model names are mapped before sending, such as "I7S" to "I7" and "I5+5" to
			// "I5". A name that is not listed leaves the "model" key out of the request.
			if (modelName.equals("I7S")) {
				jsonObject.put("model", "I7");
			} else if (modelName.equals("I7S2")) {
				jsonObject.put("model", "I72");
			} else if (modelName.equals("I5+5")) {
				jsonObject.put("model", "I5");
			} else if (modelName.equals("V6")) {
				jsonObject.put("model", "V6");

			} else if (modelName.equals("I6HR")) {
				jsonObject.put("model", "I6HR");
			} else if (modelName.equals("I6H9")) {
				jsonObject.put("model", "I6H9");
			} else if(modelName.equals("I6NH")){
				jsonObject.put("model", "I6NH");
			}

			final HttpResultEntry result = ServerSyncUtil.sendApiRequest(
					"firmware_check", jsonObject.toString());
			if (result != null) {
				reValue = result.getVersion();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return reValue;
	}

	/**
	 * Receives the "state" extra from stateReceiver and compares it with the BluetoothProfile
	 * connection constants.
	 */
	private void onConnectionState(final int state) {
		if (state == BluetoothProfile.STATE_DISCONNECTED) {
			disconnecting = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (disconnecting) {
						Toast.makeText(
								DeviceActivity.this,
								updateManager.getDevice().getName()
										+ " disconnected.", Toast.LENGTH_LONG)
								.show();
						if (GattHolder.getGatt() != null) {
							GattHolder.getGatt().close();
						}

						// The GATT is closed either way, but the screen stays open while
						// updateManager reports an update or connection in progress.
						if (updateManager.isUpdating()
								|| updateManager.isConnecting()) {
							return;
						}
						finish();
					}
				}
			}, 1500);
		} else if (state == BluetoothProfile.STATE_CONNECTED) {
			disconnecting = false;
		}

	}

	GattUpdateTask dfuTask;
	/**
	 * Last status passed to showUploadStatus; a value of 4 makes sendStepBroadcast set a packet
	 * size of 240.
	 */
	int uploadResult;
	BroadcastReceiver gattReceiver;
	BroadcastReceiver progressReceiver;
	BroadcastReceiver stateReceiver;

	/**
	 * Stores the status under key 100, or under key 101 when updateManager.mode is 2;
	 * startDfuTimer reads key 100 back.
	 */
	private void showUploadStatus(int status) {
		uploadResult = status;
		updateManager.setStatus(status);

		int id = 100;
		if (updateManager.mode == 2) {
			id = 101;
		}

		DfuConfig.storeValue(this, id, String.valueOf(status));
	}

	private void showUploadFailed(int errorCode) {
		showToast("Upload failed: "
				+ no.nordicsemi.android.error.GattError.parse(errorCode) + " (" + (errorCode & ~0x3000) + ")");
	}

	/**
	 * Each failure path waits 3 s before showing its error, which keeps the metaball animation
	 * visible meanwhile. When connected, it sends command 1048618 after 3 s. If deviceModel is
	 * still null 5 s after that, it shows a timeout and sets tag 4097 so a tap retries.
	 */
	private void checkDeviceState() {
		sleepView.setEnabled(false);
		sleepView.setCurrentArc(0, 0);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				metaballView.setVisibility(View.VISIBLE);
			}
		});
		if (!ZeronerMyApplication.getInstance().isBluetoothEnabled()) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					metaballView.setVisibility(View.GONE);
					errorText.setText(R.string.bluetooth_device_not_open);
					errorText.setVisibility(View.VISIBLE);
					sleepView.setCurrentArc(0,720);
				}
			}, 3000);
			return;
		}
		if (!ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					errorText.setText(R.string.pelmenex_not_connect);
					errorText.setVisibility(View.VISIBLE);
					metaballView.setVisibility(View.GONE);
					sleepView.setCurrentArc(0,720);
				}
			}, 3000);
			return;
		}
		errorText.setVisibility(View.GONE);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (ZeronerMyApplication.getInstance().getBluetoothState()
						.isConnect()) {
					sendNotification(new Notification(
							"CMD_PROJECT_PUBLIC",
							mediatorName,
							1048618, null));
					new Handler(Looper.getMainLooper()).postDelayed(
							new Runnable() {
								@Override
								public void run() {
									if (deviceModel == null) {
										metaballView
												.setVisibility(View.GONE);
										errorText
												.setText(R.string.connect_time_out);
										errorText
												.setVisibility(View.VISIBLE);
										sleepView
												.setTag(Integer.valueOf(4097));
										sleepView.setEnabled(true);
										sleepView.setCurrentArc(0,720);
									}
								}
							}, 5000);
				}
			}
		}, 3000);
	}

	private void requestVersion() {
		sendNotification(new Notification("CMD_PROJECT_PUBLIC",
				mediatorName, 1048632, null));
	}

	/**
	 * Uses the app_sdk_tip text when the stored "sdk_version" preference is 2. Only a confirmed
	 * dialog starts the transfer.
	 */
	private void startUpdate() {
		if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
			String string=getResources().getString(R.string.sure_update);
			int version = PrefUtil.getInt(ZeronerMyApplication.getInstance().getApplicationContext(), "sdk_version", 0);
			if(version==2){
				string=getString(R.string.app_sdk_tip);
			}
			showTipDialog(string, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sleepView.setEnabled(false);
					getDialogHelper().dismiss();
					errorText.setVisibility(View.VISIBLE);
					errorText.setText(R.string.scanner_devices);
					startFirmwareTransfer();
				}
			});
		}else{
			showToast(R.string.pelmenex_not_connect);
		}
	}

	private void startFirmwareTransfer() {
		sleepView.setEnabled(false);
		// Reading the firmware file happens off the UI thread, and any UI change is posted back to
		// the main looper.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!HeartUtils.isEmptyValue(firmwarePath)) {
					updateManager.setFirmwarePath(firmwarePath);
					try {
						updateManager.setFirmwareData(FirmwareFileReader
								.readBytes(firmwarePath));
					} catch (IOException e) {
						e.printStackTrace();
					}
					sendNotification(new Notification(
							"CMD_PROJECT_PUBLIC",
							mediatorName,
							1048612, null));
					// Cleared while the update runs and set back to true in onDestroy and when
					// progress reaches 100.
					PrefUtil.putBoolean(ZeronerMyApplication.getInstance(),
							"isbind", false);
					// This runs on a worker thread without a Looper, so the Handler is bound to
					// the main looper explicitly. Scanning starts after 4 s.
					new Handler(Looper.getMainLooper()).postDelayed(
							new Runnable() {
								@Override
								public void run() {
									startDfuTimer();
								}
							}, 4000);
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							errorText.setText(R.string.dfu_status_file_error);
							sleepView.setEnabled(true);
						}
					});
				}

			}
		}).start();
	}

	private void showLastVersion() {
		errorText.setText(R.string.last_version);
		errorText.setVisibility(View.VISIBLE);
		metaballView.setVisibility(View.GONE);
		// Tag 4096 matches no case in handleSleepViewClick, so taps do nothing after an update.
		sleepView.setTag(Integer.valueOf(4096));
		sleepView.setEnabled(false);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startDfuTimer() {
		dfuController = new DfuScanner(this, null, false);
		dfuController.startScanIfIdle();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				connectedDevice = dfuController
						.findDeviceByAddress(ZeronerMyApplication.getInstance()
								.getSession().getBluetoothDeviceId());
				Logs.logPint("DFU升级-->", "+++++++++++++++++++++++1");
				if (connectedDevice != null
						&& !HeartUtils.isEmptyValue(firmwarePath)) {
					if (!deviceFound) {
						Logs.logPint("DFU升级-->", "+++++++++++++++++++++++2");
						deviceFound = true;
						timer.cancel();
						updateManager.setDevice(connectedDevice);
						new Handler(Looper.getMainLooper())
								.post(new Runnable() {
									@Override
									public void run() {
										dfuTask = new GattUpdateTask(
												DeviceActivity.this,
												updateManager.getDevice()) {
											@Override
											protected void onGattReady(
													BluetoothGatt... gatt) {
												GattHolder.setGatt(gatt[0]);
											}

											@Override
											protected void onProgressUpdate(
													Object[] gatt) {
												onGattReady((BluetoothGatt[]) gatt);
											}
										};
										dfuTask.execute();

										new Handler(Looper.getMainLooper())
												.postDelayed(new Runnable() {
													@Override
													public void run() {
														String status = DfuConfig
																.getStoredValue(
																		DeviceActivity.this,
																		100);
														// A positive stored status is used as is, and
														// anything else becomes status 3. For example, a
														// stored "4" leads sendStepBroadcast to set the
														// packet size to 240.
														int resultCode = Integer
																.parseInt(status);
														if (resultCode > 0) {
															showUploadStatus(resultCode);
														} else {
															showUploadStatus(3);
														}
														sendStepBroadcast();
													}
												}, 6000);
									}
								});

					}
				}

			}

		}, 0, 1000);

	}

	/**
	 * Sets the transfer block size to 240 in mode 1 and to 1 otherwise. It then broadcasts
	 * "BluetoothGattUpdate" with step 1, which gattReceiver passes to updateManager.handleIntent.
	 */
	private void sendStepBroadcast() {
		errorText.setText(R.string.dfu_updateing);
		final Intent intent = new Intent();
		if (uploadResult == 4) {
			updateManager.setPacketSize(240);
		}

		int blockSize = 1;
		if (updateManager.mode == 1) {
			blockSize = 240;
		}

		updateManager.getTransfer().setBlockSize(blockSize);
		intent.setAction("BluetoothGattUpdate");
		intent.putExtra("step", 1);// 从服务 初始化状态开始升级
		sendBroadcast(intent);

	}

	private void stopDfuService() {
		stopService(new Intent(this, DfuService.class));
	}

	/**
	 * 返回固件文件路径
	 */
	public String getFirmwarePath(final String modelPath) {
		Session session = ZeronerMyApplication.getInstance().getSession();
		String reVlaue = "";
		try {
			if (SDCardUtils.sdIsAvailable()) {
				String firmwareFileName = session.getFirmwareFileName();
				if (!HeartUtils.isEmptyValue(firmwareFileName)) {
					reVlaue = BitmapUtils.getDiskCacheDir(
							FrameworkApplication.getFrameworkInstance(),
							"dfu").getAbsolutePath()
							+ File.separator + firmwareFileName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reVlaue = "";
		}

		return reVlaue;
	}

	/**
	 * Here 100 means completion and -7 means abort. Any other value is an error code when isFile
	 * is true, and a percentage otherwise.
	 */
	public void onDfuProgress(final int progress, boolean isFile) {
		switch (progress) {
		case 100:
			errorText.setText(R.string.dfu_status_completed);
			sendNotification(new Notification("CMD_PROJECT_PUBLIC",
					mediatorName, 1048618, null));
			PrefUtil.putBoolean(ZeronerMyApplication.getInstance(),
					"isbind", true);
			// After 200 ms it cancels notification 283 and stops DfuService, then shows the
			// latest-version state and closes the screen 1 s later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager
							.cancel(283);
					stopDfuService();
					showLastVersion();
					new Handler(Looper.getMainLooper()).postDelayed(
							new Runnable() {

								@Override
								public void run() {
									finish();
								}
							}, 1000);
				}
			}, 200);
			break;
		case -7:
			errorText.setText(R.string.dfu_status_aborted);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager
							.cancel(283);
				}
			}, 200);

			sleepView.setEnabled(true);
			break;
		default:
			// For example, onDfuProgress(42, false) sets sleepView's progress to 42 and formats 42
			// into R.string.progress.
			if (isFile) {
				sleepView.setEnabled(true);
				showUploadFailed(progress);
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						sleepView.setProgress(progress);
					}
				});
				errorText.setText(getString(R.string.progress, progress));
			}
			break;
		}
	}

	/**
	 * Needs GattHolder to hold a GATT whose services are already discovered. Control, packet,
	 * version and status characteristics are appended to updateManager.characteristics, and the
	 * notify characteristic goes to GattHolder. Notifications are enabled only after this loop.
	 */
	public void discoverCharacteristics() {
		final BluetoothGatt gatt = GattHolder.getGatt();
		final List<BluetoothGattService> services = gatt.getServices();
		for (BluetoothGattService service : services) {
			List<BluetoothGattCharacteristic> chars = service
					.getCharacteristics();
			for (BluetoothGattCharacteristic characteristic : chars) {
				final UUID uuid = characteristic.getUuid();
				if (uuid.equals(DfuConfig.CONTROL_UUID)
						|| uuid.equals(DfuConfig.PACKET_UUID)
						|| uuid.equals(DfuConfig.VERSION_UUID)
						|| uuid.equals(DfuConfig.STATUS_UUID)) {
					updateManager.characteristics.add(characteristic);
				} else if (uuid.equals(DfuConfig.NOTIFY_UUID)) {
					GattHolder.setCharacteristic(characteristic);
				}
			}
		}
		updateManager.enableNotifications();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		int version = PrefUtil.getInt(ZeronerMyApplication.getInstance().getApplicationContext(), "sdk_version", 0);
		if(version==2){
			finish();
		}
		// Aborts any running transfer before the screen closes.
		updateManager.abort();
		finish();
	}
	
	@Override
	public void initView(View view, Bundle savedInstanceState) {
		instance=this;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		scannedDevices = new HashMap<String, BluetoothDevice>();
		deviceList = new ArrayList<BluetoothDevice>();
		handler = new Handler();
		updateManager = new UpdateManagerImpl(this);
		if (savedInstanceState != null) {
			deviceModel = (BluetoothDeviceModel) savedInstanceState
					.getSerializable("bean");
		}
		// Tag 4099 matches no click case, so taps do nothing until a reply or a timeout sets
		// another tag.
		sleepView.setTag(Integer.valueOf(4099));

		titleText.setText(R.string.pelmenex_update);
		goBackButton.setOnClickListener(this);
		sleepView.setOnClickListener(this);
		requestVersion();
		checkDeviceState();

		gattReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				updateManager.handleIntent(intent);
			}
		};

		progressReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				// Reads the extra under the key "progess" as it is spelled; a missing extra gives
				// 0.
				final int progess = intent
						.getIntExtra("progess", 0);
				sleepView.setProgress(progess);
			}
		};

		stateReceiver = new BluetoothGattReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				super.onReceive(context, intent);
				final int progess = intent.getIntExtra(
						"state", 0);
				onConnectionState(progess);
			}
		};
		// Each receiver listens on its own action, and all three are unregistered in onDestroy.
		IntentFilter filter;
		filter = new IntentFilter("BluetoothGattUpdate");
		registerReceiver(gattReceiver, filter);
		filter = new IntentFilter("ProgressUpdate");
		registerReceiver(progressReceiver, filter);
		filter = new IntentFilter("ConnectionState");
		registerReceiver(stateReceiver, filter);
	}

	@Override
	public void handleException(SoftException arg0) {
	}

	@Override
	public void handNotification(INotification notification) {
		// Only replies named RES_PROJECT_PUBLIC are handled; each type carries its payload in
		// getObj.
		if ("RES_PROJECT_PUBLIC".equals(notification.getName())) {
			Log.d("DfuDebug",
					"handNotification: " + notification.getType());
			switch (notification.getType()) {
			case 1048594:
				deviceModel = (BluetoothDeviceModel) notification.getObj();
				metaballView.setVisibility(View.GONE);
				if (deviceModel != null) {
					final BluetoothDeviceModel model = deviceModel;
					// isUpdateAvailable makes a blocking network request, so it runs on a new
					// thread and its result is applied back on the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean available = isUpdateAvailable(model);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!available) {
										errorText.setText(R.string.last_version);
										errorText.setVisibility(View.VISIBLE);
										metaballView.setVisibility(View.GONE);
										sleepView
												.setTag(Integer.valueOf(4096));
										sleepView.setEnabled(false);
										sleepView.setCurrentArc(0,720);
									} else {
										sleepView.setEnabled(true);
										errorText.setText(R.string.click_update);
										errorText.setVisibility(View.VISIBLE);
										sleepView
												.setTag(Integer.valueOf(4098));
										sleepView.setCurrentArc(0,720);
										// With an update available and a power reading of 1, the
										// confirm dialog opens at once without waiting for a tap.
										if (devicePower == 1) {
											startUpdate();
										} else {
											showToast(devicePower == 0 ? R.string.device_power
													: R.string.getting_device_power);
										}
									}
								}
							});
						}
					}).start();
					// Returning skips the shared setCurrentArc call below, because the UI runnable
					// above makes that call itself.
					return;
				} else {
					errorText.setText(R.string.device_info_not_get);
					errorText.setVisibility(View.VISIBLE);
					sleepView.setTag(Integer.valueOf(4097));
					sleepView.setEnabled(true);
				}
				sleepView.setCurrentArc(0,720);
				break;
			case 1048640:
				final Object obj = notification.getObj();
				// instanceof is already false for null, so a null payload leaves devicePower
				// unchanged.
				if (obj instanceof Power && obj != null) {
					final Power power = (Power) obj;
					// For example, a key code of 51 gives 1 and a key code of 50 gives 0.
					if (power.getKeyCode() > 50) {
						devicePower = 1;
					} else {
						devicePower = 0;
					}
				}
				break;

			default:
				break;
			}
		}

	}

	@Override
	public void registNotifications() {

	}

	@Override
	public void removeNotifications() {

	}

	@Override
	public String[] listNotificationInterests() {
		// Limits the notifications delivered to handNotification to RES_PROJECT_PUBLIC.
		return new String[] { "RES_PROJECT_PUBLIC" };
	}

}
