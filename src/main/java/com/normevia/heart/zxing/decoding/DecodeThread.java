/*
 * Hosts DecodeHandler on a thread with its own Looper. The constructor turns the requested formats
 * and character set into zxing decode hints. run() prepares the Looper, creates the handler,
 * releases the latch, and loops until QUIT. getHandler() blocks callers until run() has created
 * the handler, so CaptureActivityHandler can ask for it straight after start().
 */
package com.normevia.heart.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.normevia.heart.activity.common.QRCodeActivity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：有自己的Looper，DecodeHandler在上面解每一帧
 */
final class DecodeThread extends Thread {

    private final QRCodeActivity activity;
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    /**
     * The count of one is released only in run(), after the handler is assigned, so getHandler()
     * never returns before that assignment unless the caller is interrupted.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    /**
     * decodeFormats 为空时只认二维码
     */
    DecodeThread(QRCodeActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            // A null or empty format list falls back to QR codes only.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        } else {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            // The character-set hint is added only when one is given; otherwise zxing uses its own
            // default.
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            // On interrupt, the handler is returned without waiting, and it may still be null; the
            // interrupt flag is set again for the caller.
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // The handler is created after Looper.prepare() on this thread, so its messages are
        // processed here, not on the main thread.
        handler = new DecodeHandler(activity, hints);
        handlerInitLatch.countDown();
        // This call blocks until DecodeHandler quits the Looper on QUIT, which ends the thread.
        Looper.loop();
    }
}
