/*
 * Runs a live camera preview through GPUImage with one selectable filter, takes photos on a button
 * tap or a bracelet notification, saves the filtered picture and shares the last saved one.
 * CameraHolder, reached through onRefreshComplete, owns the Camera: startPreview opens it in
 * onResume and stopPreview releases it in onStop. A capture flows from focusAndCapture to
 * takePicture and then the picture callback. The callback writes the raw JPEG, decodes and rotates
 * it, and hands it to GPUImage.saveToPictures. In onPictureSaved the raw file is deleted, the
 * preview restarts, capturing is cleared and photoPath is set for sharePhoto. applyFilter replaces
 * currentFilter and filterAdjuster together, and the seek bar drives the adjuster.
 */
package com.normevia.heart.fragment.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.PELMENEXBaseFragment;
import com.normevia.heart.adapter.CameraFilterAdapter;
import com.normevia.heart.model.FilterSetting;
import com.normevia.heart.util.DensityUtils;
import com.normevia.heart.util.HeartUtils;
import com.normevia.heart.util.ZeronerMyApplication;
import com.normevia.heart.util.camera.CameraCompat;
import com.normevia.heart.util.camera.GPUImageFilterTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.belveto.framework.controller.util.imp.BitmapUtils;
import org.belveto.framework.controller.util.interf.ELayout;
import org.belveto.framework.controller.util.interf.EWidget;
import org.belveto.framework.model.controlMode.imp.Notification;
import org.belveto.framework.model.controlMode.imp.SoftException;
import org.belveto.framework.model.controlMode.interf.INotification;
import org.belveto.framework.view.widget.HorizontalListView;

@ELayout(Layout = R.layout.fragment_camera)
public class CameraFragment extends PELMENEXBaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    @EWidget(id = R.id.surfaceView)
    private GLSurfaceView surfaceView;
    @EWidget(id = R.id.img_switch_camera)
    private ImageView switchCameraButton;
    @EWidget(id = R.id.seekBar)
    private SeekBar seekBar;
    @EWidget(id = R.id.button_capture)
    private ImageView captureButton;
    @EWidget(id = R.id.listView)
    private HorizontalListView filterList;
    @EWidget(id = R.id.lvJingZi)
    private LinearLayout overlayLayout;
    @EWidget(id = R.id.btn_share)
    private Button shareButton;

    /**
     * Bound to surfaceView in initView; it renders the preview through currentFilter and produces
     * the filtered saved copy.
     */
    private GPUImage gpuImage;
    /**
     * Created by getCameraManager, but CameraHolder reads this field directly. getCameraManager
     * must therefore have run, as initView does, before the holder opens a camera.
     */
    private CameraCompat cameraManager;
    private CameraHolder cameraHolder;
    private GPUImageFilter currentFilter;
    /**
     * Rebuilt from currentFilter each time applyFilter swaps filters; it stays null until the
     * first swap.
     */
    private GPUImageFilterTools.FilterIntensityController filterAdjuster;
    private BaseAdapter filterAdapter;
    private ArrayList<FilterSetting> filterItems;

    /**
     * Holds the decoded capture from the picture callback until onPictureSaved recycles it.
     */
    private Bitmap bitmap = null;
    /**
     * Stays empty until a save completes; sharePhoto checks that the file exists before sharing.
     */
    private String photoPath = "";

    /**
     * Stays true from a capture request until the save callback runs or the capture fails. Taps or
     * bracelet triggers during a capture are dropped.
     */
    private boolean capturing = false;
    private int cameraIndex = 0;


    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Order matters: filterItems must exist and gpuImage must be bound before initFilters,
        // because initFilters calls applyFilter, which calls gpuImage.setFilter.
        filterItems = new ArrayList<FilterSetting>();
        captureButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        shareButton.setOnClickListener(this);
        gpuImage = new GPUImage(getActivity());
        gpuImage.setGLSurfaceView(surfaceView);
        initFilters();
        filterAdapter = new CameraFilterAdapter(getActivity(), filterItems);
        filterList.setAdapter(filterAdapter);
        filterList.setOnItemClickListener(this);
        if (overlayLayout.getBackground() != null) {
            // Alpha 200 of 255 leaves the overlay background about 78 percent opaque.
            overlayLayout.getBackground().setAlpha(200);
        }
        // Switching is offered only when the device has both a back and a front camera.
        if (!getCameraManager().hasBackCamera() || !getCameraManager().hasFrontCamera()) {
            switchCameraButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleException(SoftException arg0) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"RES_PROJECT_PUBLIC"};
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                sharePhoto();
                break;
            case R.id.button_capture:
                // The flag is checked and set before capture starts, so a second tap while a
                // picture is being taken or saved is ignored.
                if (!capturing) {
                    capturing = true;
                    focusAndCapture();
                }
                break;
            case R.id.img_switch_camera:
                if (onRefreshComplete() != null) {
                    // switchCamera releases the open camera and opens the next id.
                    onRefreshComplete().switchCamera();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FilterSetting fs = (FilterSetting) parent.getItemAtPosition(position);
        // Every item whose filter type matches the tapped one is selected and all others are
        // cleared, so only one type shows as selected.
        for (int i = 0; i < filterItems.size(); i++) {
            FilterSetting f = filterItems.get(i);
            if (f.getFilterType() == fs.getFilterType()) {
                f.setSelected(true);
            } else {
                f.setSelected(false);
            }
            filterItems.set(i, f);
        }
        filterAdapter.notifyDataSetChanged();
        if (fs != null) {
            // The intensity seek bar is shown only when the chosen item reports isApplied().
            if (fs.isApplied()) {
                seekBar.setVisibility(View.VISIBLE);
            } else {
                seekBar.setVisibility(View.GONE);
            }
            // A new filter is created on each tap, but applyFilter ignores it when it is the same
            // class as the current one. Re-tapping the active filter therefore keeps its
            // intensity.
            GPUImageFilter filter = GPUImageFilterTools.createFilter(getActivity(), fs.getFilterType());
            if (filter != null) {
                applyFilter(filter);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (filterAdjuster != null) {
            // The seek bar progress is passed to the adjuster unchanged.
            filterAdjuster.setIntensity(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stopPreview in onStop, so the camera stays open while the fragment is paused
        // but still started.
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPreview();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void handNotification(INotification paramINotification) {
        if ("RES_PROJECT_PUBLIC".equals(paramINotification.getName())) {
            switch (paramINotification.getType()) {
                // A bracelet trigger goes through the same capturing guard as the capture button.
                case 1048613:
                    if (!capturing) {
                        capturing = true;
                        focusAndCapture();
                    }
                    break;
            }
        }
    }

    /**
     * Type 1 gives IMG_ plus a yyyyMMdd_HHmmss stamp with .jpg, type 2 gives VID_ with .mp4, and
     * any other type gives null. Null is also returned when the app-named Pictures directory
     * cannot be made. Two captures in the same second get the same name.
     */
    private File createMediaFile(int type) {
        String picPath = getResources().getString(R.string.app_name);
        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), picPath);
        // 如果文件目录不存在，首先创建文件目录
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        // 创建媒体文件
        File mediaFile = null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }
        return mediaFile;
    }

    /**
     * 初始化滤镜
     */
    private void initFilters() {
        // Adds nine entries: the first seven pass true as the last argument, and sketch and invert
        // pass false. The first entry, contrast, is preselected and applied so the preview starts
        // filtered.
        filterItems.add(new FilterSetting(getResources().getString(R.string
                .contrast), R.drawable.icon_camera1, GPUImageFilterTools.FilterType.CONTRAST, true));
        filterItems.add(new FilterSetting(getResources().getString(R.string
                .pixelation), R.drawable.icon_camera2, GPUImageFilterTools.FilterType.PIXELATION, true));
        filterItems.add(new FilterSetting(getResources().getString(R.string
                .sepia), R.drawable.icon_camera3, GPUImageFilterTools.FilterType.SEPIA, true));
        filterItems.add(new FilterSetting(getResources().getString(R.string
                .emboss), R.drawable.icon_camera4, GPUImageFilterTools.FilterType.EMBOSS, true));
        filterItems.add(new FilterSetting(getResources().getString(R.string
                .posterize), R.drawable.icon_camera5, GPUImageFilterTools.FilterType.POSTERIZE, true));
        filterItems.add(new FilterSetting(getResources().getString(R.string
                .vignette), R.drawable.icon_camera6, GPUImageFilterTools.FilterType.VIGNETTE, true));
        filterItems.add(new FilterSetting(getResources().getString(R.string
                .gaussian_blur), R.drawable.icon_camera7, GPUImageFilterTools.FilterType.GAUSSIAN_BLUR, true));
        filterItems.add(new FilterSetting(getResources().getString(R.string
                .sketch), R.drawable.icon_camera8, GPUImageFilterTools.FilterType.SKETCH, false));
        filterItems.add(new FilterSetting(getResources().getString(R.string
                .invert), R.drawable.icon_camera10, GPUImageFilterTools.FilterType.INVERT, false));
        filterItems.get(0).setSelected(true);
        applyFilter(GPUImageFilterTools.createFilter(getActivity(), filterItems.get(0).getFilterType()));
    }

    /**
     * 应用滤镜
     */
    private void applyFilter(GPUImageFilter filter) {
        // A filter is swapped in only when none is set yet or the new one is a different class.
        // The adjuster is rebuilt in the same step, so it always drives the active filter.
        if (this.currentFilter == null || (filter != null && !this.currentFilter.getClass().equals(filter.getClass()))) {
            this.currentFilter = filter;
            gpuImage.setFilter(this.currentFilter);
            filterAdjuster = new GPUImageFilterTools.FilterIntensityController(this.currentFilter);
        }
    }

    /**
     * Keeps a size only when both its width and height are at least the current best, so list
     * order matters. For 640x480, 1920x1080 and then 1280x720 the result is 1920x1080. For
     * 1280x960 then 1920x720 it stays 1280x960. An empty list or any exception leaves {0, 0}.
     */
    private int[] pickLargestSize(List<Camera.Size> list) {
        int size[] = {0, 0};
        try {
            if (list.size() > 1) {
                for (Camera.Size s : list) {
                    if (s.width >= size[0] && s.height >= size[1]) {
                        size[0] = s.width;
                        size[1] = s.height;
                    }
                }
            } else if (list.size() == 1) {
                Camera.Size s = list.get(0);
                size[0] = s.width;
                size[1] = s.height;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new bitmap; the source is not recycled here.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, false);
    }

    /**
     * 拍照
     */
    private void focusAndCapture() {
        try {
            if (onRefreshComplete().camera != null) {
                onRefreshComplete().camera.getParameters().getFocusMode()
                        .equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // Any exception while starting the capture clears capturing, so the next trigger can
            // try again.
            takePicture();
        } catch (Exception e) {
            e.printStackTrace();
            capturing = false;
        }
    }

    /**
     * 拍摄并保存照片
     */
    private void takePicture() {
        // Parameter failures are only logged; the picture is still taken with the camera's
        // previous settings.
        Camera.Parameters params = cameraHolder.camera.getParameters();
        if(params != null){
            try {
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int[] size = pickLargestSize(params.getSupportedPictureSizes());
                // {0, 0} means no supported size was found, so the display size is used for both
                // the picture and the preview.
                if (size[0] == 0 && size[1] == 0) {
                    params.setPictureSize(display.getWidth(), display.getHeight());
                    params.setPreviewSize(display.getWidth(), display.getHeight());
                } else {
                    params.setPictureSize(size[0], size[1]);
                }
                // Asks the camera for a 90-degree rotation of the JPEG, at the highest JPEG
                // quality.
                params.setRotation(90);
                //设置照片保存格式
                params.setPictureFormat(ImageFormat.JPEG);
                params.set("jpeg-quality", 100);//设置照片质量
                cameraHolder.camera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the JPEG callback is given. The Camera API stops the preview after a picture, which
        // is why every exit from the callback calls startPreview.
        cameraHolder.camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, final Camera camera) {
                final File mediaFile = createMediaFile(1);
                if (mediaFile == null) {
                    Log.d("ASDF", "Error creating media file, check storage permissions");
                    camera.startPreview();
                    capturing = false;
                    return;
                }
                try {
                    // Writes the raw JPEG; the finally block closes the stream even when the write
                    // fails.
                    FileOutputStream fos = new FileOutputStream(mediaFile);
                    try {
                        fos.write(data);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    // The rotation read from the written file is applied only when the byte read
                    // succeeds; the decodeFile fallback is not rotated.
                    byte[] b2 = BitmapUtils.getBitmapByteFromPath(mediaFile.getAbsolutePath());
                    int rotation = DensityUtils.getImageRotation(mediaFile.getAbsolutePath());
                    if (b2 != null) {
                        bitmap = BitmapFactory.decodeByteArray(b2, 0, b2.length);
                        bitmap = rotateBitmap(bitmap, rotation * 1.0f);
                    } else {
                        bitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                    }
                    surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    String folderName = getResources().getString(R.string.app_name);
                    // The saved copy is named by the current milliseconds, so it differs from the
                    // IMG_ raw file name.
                    String filename = System.currentTimeMillis() + ".jpg";
                    // GPUImage saves the bitmap with the current filter applied into a Pictures
                    // folder named after the app, then calls back with the resulting Uri.
                    gpuImage.saveToPictures(bitmap, folderName, filename, new GPUImage.OnPictureSavedListener() {
                        @Override
                        public void onPictureSaved(Uri uri) {
                            // the saved copy lies beside the camera's own picture
                            photoPath = new File(mediaFile.getParentFile(), filename).getPath();
                            // 删除拍照的照片
                            mediaFile.delete();
                            // The preview restarts and capturing clears only here, so the guard
                            // holds through the whole save.
                            camera.startPreview();
                            surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                            capturing = false;
                            if (uri != null) {
                                showToast(filename);
                            }
                            // 释放bitmap
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                                bitmap = null;
                                System.gc();
                            }
                        }
                    });
                } catch (FileNotFoundException e) {
                    Log.d("ASDF", "File not found: " + e.getMessage());
                    // On a file error the preview is restarted and the flag cleared, as in the
                    // null-file case.
                    camera.startPreview();
                    capturing = false;
                } catch (IOException e) {
                    Log.d("ASDF", "Error accessing file: " + e.getMessage());
                    camera.startPreview();
                    capturing = false;
                }
            }
        });
    }


    /**
     * 分享照片
     */
    private void sharePhoto() {
        try {
            File file = new File(photoPath);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.friend_share)); // 分享标题
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_camera)));
            } else {
                showToast(R.string.photo_not_product_not_share);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the single CameraHolder, so every call returns the same instance.
     */
    public CameraHolder onRefreshComplete() {

        if (cameraHolder == null) {
            cameraHolder = new CameraHolder();
        }
        return cameraHolder;
    }

    /**
     * Lazily created; later calls reuse the same CameraCompat.
     */
    public CameraCompat getCameraManager() {
        if (cameraManager == null) {
            cameraManager = new CameraCompat(getActivity());
        }
        return cameraManager;
    }

    public void startPreview() {
        try {
            // 开启预览
            if (onRefreshComplete() != null) {
                // start opens a camera only when none is open, so repeated resumes do not reopen
                // it.
                onRefreshComplete().start();
            }
            //发送通知，通知手环开启拍照功能
            if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                // While the bracelet is connected, 1048592 is sent with true; either way a toast
                // tells the user whether the bracelet can trigger captures.
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                        1048592, true));
                showToast(R.string.bluetooth_control_camera);
            } else {
                showToast(R.string.device_not_connect_camera);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPreview() {
        try {
            // 停止预览，并释放相机资源
            if (onRefreshComplete() != null) {
                onRefreshComplete().stop();
            }
            //发送通知，通知手环关闭拍照功能
            if (ZeronerMyApplication.getInstance().getBluetoothState().isConnect()) {
                // Sends 1048592 with false only while the bracelet is connected; otherwise nothing
                // is sent.
                sendNotification(new Notification("CMD_PROJECT_PUBLIC", mediatorName,
                        1048592, false));
                showToast(R.string.camera_close);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Owns the open Camera and the id to open. camera is null whenever no camera is open.
     */
    private class CameraHolder {
        private Camera camera;
        private int cameraId = 0;

        private void setupCamera(int cameraId) {
            // If opening fails, camera stays null and nothing is configured.
            camera = openCamera(cameraId);
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            // Continuous-picture focus is set only when the camera lists it as supported.
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Orientation and facing are read for this.cameraId; a front-facing camera is mirrored
            // horizontally in the preview.
            int rotation = cameraManager.getDisplayOrientation(getActivity(), this.cameraId);
            CameraCompat.CameraOrientationInfo info = new CameraCompat.CameraOrientationInfo();
            cameraManager.getCameraInfo(this.cameraId, info);
            boolean flipHorizontal = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            gpuImage.setUpCamera(camera, rotation, flipHorizontal, false);
        }

        private Camera openCamera(int id) {
            Camera camera = null;
            try {
                // Any exception from opening is logged and turned into a null return.
                camera = cameraManager.openCameraById(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return camera;
        }

        /**
         * Does nothing without an open camera. The preview callback is cleared before release, so
         * no frame arrives on a released camera.
         */
        private void releaseCamera() {
            if (this.camera == null) {
                return;
            }
            this.camera.setPreviewCallback(null);
            this.camera.release();
            this.camera = null;
        }

        public void start() {
            if (this.camera == null) {
                setupCamera(this.cameraId);
            }
        }

        public void stop() {
            releaseCamera();
        }

        public void switchCamera() {
            releaseCamera();
            // Cycles through the cameras: with two, the id goes 0, 1, 0.
            this.cameraId = (this.cameraId + 1)
                    % cameraManager.getNumberOfCameras();
            setupCamera(this.cameraId);
        }
    }
}
