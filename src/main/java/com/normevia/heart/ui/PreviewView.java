/*
 * Shows a camera preview on its own surface using the old Camera API. The surface callbacks drive
 * the camera: surfaceCreated opens the camera at cameraId if none is open, and surfaceDestroyed
 * releases it. hasSurface lets switchCamera reopen a camera only when there is a surface to draw
 * on. Every public action checks for a null camera, so it does nothing while no camera is open or
 * after opening failed.
 */
package com.normevia.heart.ui;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 相机预览：表面建好时打开当前相机（先后置）开始预览，表面销毁时释放相机
 */
public class PreviewView extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private int cameraId = 0;
    private boolean hasSurface;

    public PreviewView(Context context) {
        super(context);
        getHolder().addCallback(this);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void openCamera() {
        // If opening, orientation, display or preview setup fails, whatever was opened is released
        // and camera is left null.
        try {
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException e) {
            releaseCamera();
        } catch (RuntimeException e) {
            // 相机被占用或不存在
            releaseCamera();
        }
    }

    /** 让预览与屏幕方向一致，前置相机做镜像补偿 */
    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        if (getContext() instanceof Activity) {
            // A context that is not an Activity counts as rotation 0.
            switch (((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front lenses are mirrored, so the sum is turned back: orientation 270 at screen
            // rotation 0 gives 90. A back lens with orientation 90 gives 90 at rotation 0 and 0 at
            // rotation 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public void startPreview() {
        if (camera != null) {
            // takePicture stops the preview, so callers use this to resume it.
            camera.startPreview();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void autoFocus(Camera.AutoFocusCallback callback) {
        if (camera != null) {
            camera.autoFocus(callback);
        }
    }

    public void takePicture(Camera.PictureCallback callback) {
        if (camera != null) {
            camera.takePicture(null, null, callback);
        }
    }

    /**
     * 在前后相机之间切换；只有一个相机时不变
     */
    public void switchCamera() {
        if (Camera.getNumberOfCameras() < 2) {
            return;
        }
        releaseCamera();
        // Steps through camera ids in turn and wraps to 0 after the last. With no surface,
        // surfaceCreated opens the camera later.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        if (hasSurface) {
            openCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera == null) {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        releaseCamera();
    }
}
