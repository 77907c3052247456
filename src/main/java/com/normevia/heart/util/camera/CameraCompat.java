/*
 * Wraps the static android.hardware.Camera queries: it counts the cameras, checks which way they
 * face, opens one by id, copies its facing and sensor angle, and works out the preview rotation
 * that matches the activity's display rotation. Holds no state, and the constructor ignores its
 * activity.
 */
package com.normevia.heart.util.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * 相机查询与打开：前后相机是否存在、按id打开、预览应转的角度
 */
public class CameraCompat {

    /**
     * 相机朝向（Camera.CameraInfo.CAMERA_FACING_*）与其传感器安装角度
     */
    public static class CameraOrientationInfo {
        public int facing;
        public int orientation;
    }

    public CameraCompat(Activity activity) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    private boolean hasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Checks each camera id in turn and stops at the first one with the wanted facing; with no
        // cameras the loop never runs and the answer is false.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public Camera openCameraById(int id) {
        return Camera.open(id);
    }

    public void getCameraInfo(int id, CameraOrientationInfo orientationInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        orientationInfo.facing = info.facing;
        orientationInfo.orientation = info.orientation;
    }

    /**
     * 预览要转的角度，使画面与屏幕当前方向一致（前置相机已含镜像）
     */
    public int getDisplayOrientation(Activity activity, int id) {
        CameraOrientationInfo info = new CameraOrientationInfo();
        getCameraInfo(id, info);
        // ROTATION_0, or any other value, leaves degrees at 0.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: add the sensor and display angles, then take the complement to undo
            // the mirroring. For example, sensor 270 and display 90 give (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: subtract the display angle and add 360 so the result is never negative. For
        // example, sensor 90 and display 270 give (90-270+360)%360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }
}
