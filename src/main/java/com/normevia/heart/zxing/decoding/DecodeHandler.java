/*
 * Decodes preview frames on the decode thread's Looper. A DECODE message carries the frame bytes
 * in obj, with the width in arg1 and the height in arg2. The handler rotates the luminance plane,
 * has CameraManager build the luminance source, and runs MultiFormatReader with the thread's
 * hints. It then posts DECODE_SUCCEEDED, with the Result and a thumbnail bitmap, or DECODE_FAILED
 * to the activity's handler; QUIT ends the loop.
 */
package com.normevia.heart.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.normevia.heart.activity.common.QRCodeActivity;
import com.normevia.heart.zxing.camera.CameraManager;

import java.util.Map;

/**
 * 在解码线程上解一帧预览：把横向的亮度数据转成竖向，取取景框那块交给zxing
 */
final class DecodeHandler extends Handler {

    private final QRCodeActivity activity;
    /**
     * A single reader serves every frame and is reset after each attempt, so no decode state
     * carries over between frames.
     */
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    DecodeHandler(QRCodeActivity activity, Map<DecodeHintType, Object> hints) {
        this.activity = activity;
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case CaptureActivityHandler.DECODE:
                decode((byte[]) message.obj, message.arg1, message.arg2);
                break;
            case CaptureActivityHandler.QUIT:
                Looper.myLooper().quit();
                break;
        }
    }

    private void decode(byte[] data, int width, int height) {
        // 相机帧是横的，界面是竖的：亮度平面顺时针转90度
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        // Width and height are passed swapped because the rotated image is height pixels wide and
        // width pixels tall.
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(rotated, height, width);
        Result rawResult = null;
        try {
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // 这一帧没有码
        } finally {
            // The reset runs in finally, so it happens whether the decode returned a result or
            // threw ReaderException.
            multiFormatReader.reset();
        }
        Handler captureHandler = activity.getHandler();
        // Without an activity handler the outcome is dropped, and no further frame is requested.
        if (captureHandler == null) {
            return;
        }
        if (rawResult != null) {
            Message message = Message.obtain(captureHandler, CaptureActivityHandler.DECODE_SUCCEEDED, rawResult);
            // The thumbnail pixels are used as ARGB rows whose stride equals the thumbnail width,
            // starting at offset 0.
            int[] pixels = source.renderThumbnail();
            Bundle bundle = new Bundle();
            bundle.putParcelable(CaptureActivityHandler.BARCODE_BITMAP, Bitmap.createBitmap(pixels, 0,
                    source.getThumbnailWidth(), source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(captureHandler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
        }
    }
}
