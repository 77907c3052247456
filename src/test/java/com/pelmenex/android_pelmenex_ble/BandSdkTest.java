/*
 * Feeds raw notify-characteristic values straight into the BLE controller's
 * onCharacteristicChanged and records the data of each frame the controller passes to its handler.
 * Each test resets the process around itself, so getInstance hands out a controller that has no
 * frame still open.
 */
package com.pelmenex.android_pelmenex_ble;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

import com.normevia.heart.AppRun;
import com.pelmenex.android_pelmenex_ble.b.BleUuids;
import com.pelmenex.android_pelmenex_ble.ble.BandHandler;
import com.pelmenex.android_pelmenex_ble.ble.BleController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The band SDK's reading of the band's notifications into frames. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BandSdkTest {
    /** What the controller hands to the app's handler. */
    static class Recorder extends BandHandler {
        /**
         * Copy-on-write, so adds from the thread that delivers frames are visible to the test
         * thread.
         */
        final List<byte[]> frames = new CopyOnWriteArrayList<>();

        @Override
        public void onDataReceived(int command, byte[] data) {
            frames.add(data);
        }
    }

    private BleController ble;
    private Recorder handler;

    @Before
    public void setUp() {
        AppRun.resetProcess();
        ble = BleController.getInstance(RuntimeEnvironment.getApplication());
        handler = new Recorder();
        // The handler must be set before any notification arrives, or frames have nowhere to go.
        ble.setHandler(handler);
    }

    @After
    public void tearDown() {
        AppRun.resetProcess();
    }

    @Test
    public void aHeaderInTheMiddleOfAFrameDropsThePartAndStartsAgain() {
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // Header 23 FF, key 0x29, and a length byte of 20, so a whole frame would be 24 bytes;
        // only 20 arrive, leaving the frame open.
        byte[] first = new byte[20];
        first[0] = 0x23;
        first[1] = (byte) 0xFF;
        first[2] = 0x29;
        first[3] = 20;
        // A complete 5-byte frame: the four header bytes, then one payload byte, since its length
        // byte is 1.
        byte[] battery = {0x23, (byte) 0xFF, 0x01, 0x01, 77};

        notify.setValue(first);
        ble.onCharacteristicChanged(null, notify);
        notify.setValue(battery);
        // Arrives while the first frame is still short; its 23 FF header starts a new frame.
        ble.onCharacteristicChanged(null, notify);
        // Delivery to the handler goes through the main looper, so it is run before the asserts.
        shadowOf(getMainLooper()).idle();

        assertEquals(2, handler.frames.size());
        // The dropped part is reported as three 0xFF bytes, ahead of the new frame.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, handler.frames.get(0));
        assertArrayEquals(battery, handler.frames.get(1));
    }
}
