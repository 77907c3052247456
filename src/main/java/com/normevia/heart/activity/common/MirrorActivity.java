/*
 * Runs a camera preview screen that can take pictures from its own button or from a Bluetooth
 * notification. onCreate places a full-size PreviewView in the layout container and centres a "+"
 * focus marker over it. Each capture request passes through the captureEnabled flag, so only one
 * picture is in flight at a time. onPictureTaken writes the JPEG under the public Pictures folder,
 * restarts the preview, which re-enables capture, and asks the media scanner to index the file.
 * While a Bluetooth link is up, onResume sends "CMD_PROJECT_PUBLIC" of type 1048592 with true, and
 * stopRemoteCamera sends the same with false when the screen is destroyed.
 */
package com.normevia.heart.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevia.heart.R;
import com.normevia.heart.ui.PreviewView;
import com.normevia.heart.util.ZeronerMyApplication;
import com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue;
import com.pelmenex.android_pelmenex_ble.ble.task.QueuedTask;
import com.pelmenex.android_pelmenex_ble.ble.BleController;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.view.BaseActivity;

@ELayout(Layout = R.layout.fragment_camera)
public class MirrorActivity extends BaseActivity implements Camera.PictureCallback, View.OnClickListener{

    PreviewView previewView;
    Context context;
    Activity activity;

    @ViewInject(R.id.switch_camera)
    private ImageView switchCameraButton;
    
    @ViewInject(R.id.btn_capture)
    private ImageView captureButton;
    
    @ViewInject(R.id.layout)
    private RelativeLayout previewContainer;

    private TextView focusIndicator;
    /**
     * Gate for taking a picture. Each capture request sets it to false, and only restartPreview
     * sets it back to true. For example, with two quick taps the first starts takePicture and the
     * second is ignored until the picture is handled.
     */
    private boolean captureEnabled = true;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        
        context = this;
        activity = this;
        // onCreate sets activity_mirror_setting as the content view. ViewUtils.inject must run
        // after this, because injection looks up the @ViewInject views in the layout that is
        // already set.
        setContentView(R.layout.activity_mirror_setting);
        ViewUtils.inject(this);

        previewView = new PreviewView(this);
        previewView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        ((RelativeLayout) findViewById(R.id.layout)).addView(previewView);
        previewView.setKeepScreenOn(true);

        focusIndicator = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        focusIndicator.setLayoutParams(params);
        focusIndicator.setTextSize(20);
        focusIndicator.setText("+");
        focusIndicator.setGravity(Gravity.CENTER);
        previewContainer.addView(focusIndicator);

        captureButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
    }

    private void scanMediaFile(File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    @Override
    protected void onDestroy() {
        // Clearing focusIndicator makes any late autofocus callback skip its update. The camera is
        // released before the remote stop notification is sent.
        focusIndicator = null;
        if (previewView != null) {
            previewView.releaseCamera();
            previewView = null;
        }
        stopRemoteCamera();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen sends the start notification again.
        // When no link is up, only the "not connected" toast is shown.
        int tipsId = R.string.device_not_connect_camera;
        if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
            sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048592, true));
            tipsId = R.string.bluetooth_control_camera;
        }
        showToast(tipsId);
    }

    public void stopRemoteCamera() {
        // Wrapped in try/catch so a failure here cannot stop onDestroy from reaching
        // super.onDestroy.
        try {
            if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName, 1048592, false));
                showToast(R.string.camera_close);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Only ACTION_DOWN starts focusing, so a drag starts one focus attempt, not one per
            // move event.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startAutoFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onTouchEvent(event);
    }

    /**
     * Shows the marker and hides it only when focus succeeds; after a failed focus it stays
     * visible until a later attempt succeeds.
     */
    private void startAutoFocus() {
        if (focusIndicator != null) {
            focusIndicator.setVisibility(View.VISIBLE);
        }
        if (previewView != null) {
            previewView.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success && focusIndicator != null) {
                        focusIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_capture:
                if (captureEnabled) {
                    if (previewView != null) {
                        previewView.takePicture(this);
                    }
                    captureEnabled = false;
                }
                break;
            case R.id.switch_camera:
                if (previewView != null) {
                	previewView.switchCamera();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves to the public Pictures directory in a folder named by the app_name string. The file is
     * named with a millisecond timestamp, for example 1234567890123.jpg.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        String albumName = getResources().getString(R.string.app_name);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!file.exists()) {
            boolean rs = file.mkdirs();
            // If the folder cannot be created, nothing is saved, but the preview restarts and
            // capture is enabled again, so the screen stays usable.
            if (!rs) {
                restartPreview();
                return;
            }
        }
        String photoName = String.format("%d.jpg", System.currentTimeMillis());
        String photoFilePath = file.getPath() + File.separator + photoName;
        File photoFile = new File(photoFilePath);
        try {
            FileOutputStream fos = new FileOutputStream(photoFile);
            // Write and close errors are only printed. After any of them the method still restarts
            // the preview and broadcasts a scan for the path.
            try {
                fos.write(data);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        restartPreview();
        scanMediaFile(photoFile);
    }

    private void restartPreview() {
    	// After takePicture the camera preview stops, so it must be started again before the next
    	// shot. Resetting captureEnabled here is what unlocks the next capture.
    	previewView.startPreview();
        captureEnabled = true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		// On Back, the bytes from buildSwitchPacket(false), wrapped in a QueuedTask, are queued
    		// through CommandQueue. onDestroy later also sends the stop notification.
    		byte[] takePhotoLeaveCMD = BleController.getInstance(context).buildSwitchPacket(false);
    		CommandQueue.getInstance().addTask(new QueuedTask(context, takePhotoLeaveCMD));
    	}
    	return super.onKeyDown(keyCode, event);
    }
 
	@Override
	public void handleException(SoftException exception) {
		
	}

	@Override
	public void handNotification(INotification informor) {
		if("RES_PROJECT_PUBLIC".equals(informor.getName())){
			// A remote trigger of type 1048613 follows the same guarded path as the capture
			// button, so a remote press during a capture is ignored.
			if(informor.getType() == 1048613){
				if (captureEnabled) {
                    if (previewView != null) {
                        previewView.takePicture(this);
                    }
                    captureEnabled = false;
                }
			}
		}
	}

	@Override
	public void initView(View fView, Bundle m) {
		
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[]{"RES_PROJECT_PUBLIC"};
	}

	@Override
	public void registNotifications() {
		
	}

	@Override
	public void removeNotifications() {
		
	}
}
