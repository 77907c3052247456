/*
 * Runs a camera barcode scanner whose decoded text is expected to be a Bluetooth MAC address, and
 * for a valid one asks the app to bind that device and waits for the answer. The camera opens only
 * once a preview surface exists: onResume opens it directly if the surface survived, otherwise
 * surfaceCreated does. onPause tears down the decode handler and closes the camera driver.
 * handleDecode sends a CMD_PROJECT_PUBLIC request with the address and device name and shows a
 * loading dialog, which handNotification closes when a matching RES_PROJECT_PUBLIC arrives, ending
 * the screen.
 */
package com.normevia.heart.activity.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.ui.LoadingDialog;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.zxing.camera.CameraManager;
import com.normevia.heart.zxing.decoding.CaptureActivityHandler;
import com.normevia.heart.zxing.decoding.InactivityTimer;
import com.normevia.heart.zxing.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.belveto.framework.controller.util.imp.log.Logs;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;

@ELayout(Layout = R.layout.activity_qr_code)
public class QRCodeActivity extends PELMENEXBaseAct implements SurfaceHolder.Callback{


	@EWidget(id = R.id.goBack)
	private ImageView backButton;

	@EWidget(id = R.id.title)
	private TextView titleView;

	@EWidget(id = R.id.llException)
	private LinearLayout exceptionLayout;
	/**
	 * Created by initCamera and dropped in onPause, so it is null while paused; getHandler returns
	 * it as it stands.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Tracks whether the preview surface currently exists, so a resume knows whether to open the
	 * camera now or wait for surfaceCreated.
	 */
	private boolean hasSurface;
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Cleared when the ringer is not in normal mode, which also keeps the beep player from being
	 * created.
	 */
	private boolean playBeep;
	private boolean vibrate;

	private LoadingDialog loadingDialog;
	@Override
	public void handNotification(INotification notification) {
		// Only the reply with this type code ends the screen; other replies under the same name
		// are ignored and the dialog stays up.
		if ("RES_PROJECT_PUBLIC".equals(notification.getName()) && (notification.getType() == 1048599)) {
			dismissDialog(getLoadingDialog());
			finish();
		}

	}
	@Override
	public void handleException(SoftException e) {

	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		titleView.setText(R.string.scan_code);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	public String[] listNotificationInterests() {
		return new String[] {"RES_PROJECT_PUBLIC"};
	}
	/**
	 * CameraManager.init runs here so that the CameraManager.get calls in initCamera and onPause
	 * have a manager to return.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CameraManager.init(getApplication());
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Quitting and nulling the handler lets initCamera build a fresh one on the next resume
		// after the driver is reopened.
		if (handler != null) {
			handler.quit();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// Without a surface yet, opening the camera waits for surfaceCreated.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// A silent or vibrate ringer mode turns the beep off for this visit to the screen.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}
	@Override
	public void registNotifications() {

	}

	@Override
	public void removeNotifications() {

	}

	@Override
	public void surfaceChanged(
			SurfaceHolder holder,
			int format,
			int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated callback from opening the camera twice while the surface flag
		// is set.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * An IOException shows the error layout, and a RuntimeException also hides the viewfinder. In
	 * both cases no handler is created, so nothing is decoded until a later resume succeeds.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
		}
		catch (IOException ioe) {
			exceptionLayout.setVisibility(View.VISIBLE);
			return;
		}
		catch (RuntimeException e) {
			viewfinderView.setVisibility(View.GONE);
			exceptionLayout.setVisibility(View.VISIBLE);
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/**
	 * Feedback comes before validation, so an empty or invalid scan still beeps and vibrates.
	 * Empty text, or an address rejected by isValidMacAddress, shows a toast and restarts the
	 * preview so scanning continues.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		if (rawResult == null) {
			throw new IllegalArgumentException("Argument 'rawResult' must not be null!");
		}
		if (HeartUtils.isEmptyValue(rawResult.getText().toString())) {
			showToast(R.string.mac_address_is_empty);
			handler.sendEmptyMessage(CaptureActivityHandler.RESTART_PREVIEW);
		} else {
			Logs.logPint("8888", "扫描到的地址:" + rawResult.getText().toString());
			if (HeartUtils.isValidMacAddress(rawResult.getText().toString())) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				// getRemoteDevice takes the scanned address; the name it reports can be null when
				// the adapter has none for that device.
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice device = adapter.getRemoteDevice(rawResult.getText().toString());
				params.put("device_id", rawResult.getText().toString());
				params.put("device_name", device.getName());
				sendNotification(
						new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048597, params));
				getLoadingDialog().setMessage(R.string.is_binding);
				showDialog(getLoadingDialog());
			} else {
				showToast(R.string.mac_address_is_error);
				handler.sendEmptyMessage(CaptureActivityHandler.RESTART_PREVIEW);
			}
		}
	}

	public LoadingDialog getLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		return loadingDialog;
	}

	/**
	 * Builds the player only once, and only when the beep is enabled, loading the raw beep
	 * resource at one tenth volume. If preparing fails, the player stays null and
	 * playBeepAndVibrate skips the sound.
	 */
	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepCompletionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.10f, 0.10f);
				mediaPlayer.prepare();
			}
			catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			//Vibrate millisecond
			vibrator.vibrate(200);
		}
	}

	/**
	 * Rewinds after each play so that the next start plays the beep from the beginning.
	 */
	private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
}
