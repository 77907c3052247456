/*
 * Runs the scanning loop on the main thread. The constructor starts the decode thread and the
 * camera preview, then asks CameraManager for one preview frame, delivered to the decode thread's
 * handler as DECODE. DecodeHandler answers on the activity's handler with DECODE_SUCCEEDED or
 * DECODE_FAILED. A failure requests the next frame; a success hands the result and thumbnail to
 * activity.handleDecode and requests nothing more until RESTART_PREVIEW arrives. The state field
 * gates the auto-focus loop and restarts, and quit() must be called to stop the preview and end
 * the decode thread.
 */
package com.normevia.heart.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.normevia.heart.activity.common.QRCodeActivity;
import com.normevia.heart.zxing.camera.CameraManager;

import java.util.Vector;

/**
 * 扫码界面的状态机（主线程）：开预览、请求一帧给解码线程、定时对焦；
 * 解出来后交给 QRCodeActivity.handleDecode，解不出来再请求下一帧
 */
public final class CaptureActivityHandler extends Handler {

    static final int AUTO_FOCUS = 1;
    public static final int RESTART_PREVIEW = 2;
    static final int DECODE_SUCCEEDED = 3;
    static final int DECODE_FAILED = 4;
    static final int DECODE = 5;
    static final int QUIT = 6;
    static final String BARCODE_BITMAP = "barcode_bitmap";

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final QRCodeActivity activity;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureActivityHandler(QRCodeActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, characterSet);
        decodeThread.start();
        // Starting in SUCCESS lets the guard in restartPreviewAndDecode pass on the call just
        // below, which starts the first frame request and the focus loop.
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case AUTO_FOCUS:
                // 只在预览中继续对焦
                if (state == State.PREVIEW) {
                    CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
                }
                break;
            case RESTART_PREVIEW:
                restartPreviewAndDecode();
                break;
            case DECODE_SUCCEEDED:
                state = State.SUCCESS;
                // The barcode stays null when the message carries no bitmap under BARCODE_BITMAP,
                // so handleDecode has to accept a null thumbnail.
                Bitmap barcode = message.getData() == null ? null
                        : (Bitmap) message.getData().getParcelable(BARCODE_BITMAP);
                activity.handleDecode((Result) message.obj, barcode);
                break;
            case DECODE_FAILED:
                state = State.PREVIEW;
                // Each failure requests exactly one new frame, so at most one frame is decoded at
                // a time.
                CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
                break;
        }
    }

    /**
     * 停预览、结束解码线程、丢掉还没处理的结果
     */
    public void quit() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        // QUIT makes DecodeHandler quit its Looper, which ends DecodeThread.run, so the join below
        // can return; getHandler() blocks until that handler exists.
        Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The decode thread may have posted a result before it quit; removing these messages keeps
        // handleDecode and new frame requests from running after quit.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        // Only SUCCESS passes this check, so a RESTART_PREVIEW during PREVIEW cannot put a second
        // frame in flight, and nothing restarts after quit has set DONE.
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), DECODE);
            CameraManager.get().requestAutoFocus(this, AUTO_FOCUS);
            activity.drawViewfinder();
        }
    }
}
