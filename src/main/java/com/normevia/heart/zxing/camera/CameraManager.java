/*
 * Single shared holder for the scanning camera. init creates it once. openDriver opens the default
 * camera, picks the preview size closest to the surface and sets a portrait rotation, and
 * startPreview and stopPreview switch the preview on and off. Frame and focus requests each store
 * a Handler that the matching callback uses once and then clears. The framing square is computed
 * in surface coordinates and rescaled into the rotated preview frame, so buildLuminanceSource
 * crops only that square.
 */
package com.normevia.heart.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * 扫码用的后置相机：竖屏预览（转90度），按请求送出单帧预览数据和自动对焦结果，
 * 给出取景框（预览表面坐标）和取景框内的亮度数据
 */
public final class CameraManager {

    /**
     * Set once by init; get returns null until then.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    /** 预览表面的大小（竖屏，宽小于高） */
    private Point surfaceResolution;
    /** 相机预览的大小（横向，相机自己的方向） */
    private Point cameraResolution;
    private Rect framingRect;
    private boolean previewing;
    /**
     * Non-null only between a requestPreviewFrame call and the next frame; stopPreview also clears
     * it.
     */
    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (previewHandler != null) {
                // arg1 and arg2 carry the camera's own landscape size, not the portrait surface
                // size.
                previewHandler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
                // Cleared so that only one message goes out per request.
                previewHandler = null;
            }
        }
    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (autoFocusHandler != null) {
                // 隔1.5秒再对焦
                autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success), 1500L);
                // Cleared so that each request yields one message; to keep refocusing, the
                // receiver has to call requestAutoFocus again.
                autoFocusHandler = null;
            }
        }
    };

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            // Keeps the application context so the static instance holds no activity; a second
            // init keeps the first instance.
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        // Opening again while a camera is held does nothing, so closeDriver must run before the
        // camera can be reopened with a new holder.
        if (camera != null) {
            return;
        }
        // Camera.open() with no id opens the first back-facing camera and returns null if there is
        // none.
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("no back-facing camera");
        }
        camera.setPreviewDisplay(holder);
        Rect frame = holder.getSurfaceFrame();
        // Uses the display size when the surface has no measured size yet.
        if (frame != null && frame.width() > 0 && frame.height() > 0) {
            surfaceResolution = new Point(frame.width(), frame.height());
        } else {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            surfaceResolution = new Point();
            display.getSize(surfaceResolution);
        }
        Camera.Parameters parameters = camera.getParameters();
        cameraResolution = findPreviewSize(parameters);
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        // Rotates only the on-screen preview; the preview callback still delivers landscape
        // frames.
        camera.setDisplayOrientation(90);
        // Reset so the framing square is recomputed from the new surface size.
        framingRect = null;
    }

    /** 与预览表面（横过来）比例最接近、面积最接近的预览尺寸 */
    private Point findPreviewSize(Camera.Parameters parameters) {
        // The surface is portrait, so its longer side is compared with the landscape preview
        // width.
        int wantedWidth = Math.max(surfaceResolution.x, surfaceResolution.y);
        int wantedHeight = Math.min(surfaceResolution.x, surfaceResolution.y);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Camera.Size current = parameters.getPreviewSize();
        // Used as the result only when the size list is null; otherwise the first listed size
        // always beats Long.MAX_VALUE and replaces it.
        Point best = current == null ? new Point(wantedWidth, wantedHeight) : new Point(current.width, current.height);
        if (sizes == null) {
            return best;
        }
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // The score is the sum of the width and height differences. For a 1080x1920 surface
            // the wanted size is 1920x1080, so 1280x720 scores 640+360 = 1000. Ties keep the
            // earlier size.
            long score = Math.abs(size.width - wantedWidth) + Math.abs(size.height - wantedHeight);
            if (score < bestScore) {
                bestScore = score;
                best = new Point(size.width, size.height);
            }
        }
        return best;
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            // Nulling camera lets openDriver open it again; stopPreview above has already dropped
            // any pending handlers.
            camera = null;
            framingRect = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Removes a pending one-shot callback before the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            autoFocusHandler = null;
            previewing = false;
        }
    }

    /**
     * 下一帧预览数据以 message(what, arg1=宽, arg2=高, obj=byte[]) 送到handler
     */
    public void requestPreviewFrame(Handler handler, int message) {
        // Ignored when the camera is closed or not previewing, and then the handler gets no
        // message at all.
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = message;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusHandler = handler;
            autoFocusMessage = message;
            // If autoFocus throws, no focus message ever arrives for this request.
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                // 不支持对焦的相机
                autoFocusHandler = null;
            }
        }
    }

    /**
     * 预览表面中间的正方形取景框；相机没打开时为null
     */
    public Rect getFramingRect() {
        if (camera == null || surfaceResolution == null) {
            return null;
        }
        if (framingRect == null) {
            // The side is 5/8 of the shorter surface edge, centred. For example, 1080x1920 gives
            // side 675, left (1080-675)/2 = 202 and top (1920-675)/2 = 622.
            int side = Math.min(surfaceResolution.x, surfaceResolution.y) * 5 / 8;
            int left = (surfaceResolution.x - side) / 2;
            int top = (surfaceResolution.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * 取景框换算到转成竖向后的预览帧（宽=cameraResolution.y，高=cameraResolution.x）
     */
    private Rect getFramingRectInPreview() {
        // Copies the cached framingRect so the scaling below leaves it unchanged.
        Rect rect = new Rect(getFramingRect());
        // Surface x scales to the portrait frame width cameraResolution.y, and surface y to its
        // height cameraResolution.x. For example, with surface 1080x1920 and camera 1280x720, left
        // 202 becomes 202*720/1080 = 134 and top 622 becomes 622*1280/1920 = 414, with integer
        // division truncating.
        rect.left = rect.left * cameraResolution.y / surfaceResolution.x;
        rect.right = rect.right * cameraResolution.y / surfaceResolution.x;
        rect.top = rect.top * cameraResolution.x / surfaceResolution.y;
        rect.bottom = rect.bottom * cameraResolution.x / surfaceResolution.y;
        return rect;
    }

    /**
     * data 是已转成竖向的亮度数据（width*height）
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        // width and height must describe the rotated frame, the same axes the rect was scaled to;
        // false means no horizontal flip.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }
}
