package com.pelmenex.android_pelmenex_ble;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.pelmenex.android_pelmenex_ble.b.BleUuids;
import com.pelmenex.android_pelmenex_ble.ble.BandHandler;
import com.pelmenex.android_pelmenex_ble.ble.BleController;
import com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue;
import com.pelmenex.android_pelmenex_ble.ble.task.QueuedTask;
import com.pelmenex.android_pelmenex_ble.model.CurrData_0x29;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sleep_data;
import com.pelmenex.android_pelmenex_ble.model.TB_v3_sport_data;
import com.pelmenex.android_pelmenex_ble.model.WristBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import band.StandInBand;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BandSdkTest {
    private static final String ADDRESS = "C0:FF:EE:12:34:56";

    /** What the controller hands to the app's handler. */
    static class Recorder extends BandHandler {
        final List<WristBand> found = new CopyOnWriteArrayList<>();
        final List<byte[]> frames = new CopyOnWriteArrayList<>();

        @Override
        public void onBandConnected(WristBand wristBand) {
            found.add(wristBand);
        }

        @Override
        public void onDataReceived(int command, byte[] data) {
            frames.add(data);
        }

        List<byte[]> withKey(int key) {
            List<byte[]> list = new ArrayList<>();
            for (byte[] f : frames) {
                if ((f[2] & 0xff) == key) list.add(f);
            }
            return list;
        }
    }

    private Context context;
    private StandInBand band;
    private BleController ble;
    private Recorder handler;

    @Before
    public void setUp() {
        // the controller is a process-wide singleton; each test starts from a fresh one
        ReflectionHelpers.setStaticField(BleController.class, "instance", null);
        CommandQueue.getInstance().clear();
        context = RuntimeEnvironment.getApplication();
        band = new StandInBand(context, "I5-Test", ADDRESS);
        band.switchOn();
        ble = BleController.getInstance(context);
        handler = new Recorder();
        ble.setHandler(handler);
    }

    /** Scan, pick the band, connect, wait for discovery (2 s) and the notify setup. */
    private void scanAndConnect() {
        ble.startScan();
        await(() -> !handler.found.isEmpty());
        WristBand seen = handler.found.get(0);
        assertEquals("I5-Test", seen.getName());
        assertEquals(ADDRESS, seen.getAddress());
        ble.connect(seen);
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(ble::isConnected);
        assertTrue(band.isConnected());
    }

    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void queriesAreAnsweredFromTheBandsDataAndParsed() {
        band.setDayTotals(2024, 3, 7, 8421, 312, 6050, 95);
        band.addSportSegment(2024, 3, 7, 1, 480, 525, 120, 4200, 3100, 0);
        band.addSleepSegment(2024, 3, 6, 3, 1400, 60, 100);
        band.setBattery(64);
        scanAndConnect();

        // 5 s after the notifications are on, the controller asks for device info, then battery
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> !handler.withKey(0x01).isEmpty());
        assertEquals(0x00, band.getReceivedFrames().get(0)[2]);
        assertEquals(0x01, band.getReceivedFrames().get(1)[2]);
        assertEquals(64, handler.withKey(0x01).get(0)[4]);

        CommandQueue.getInstance().addTask(new QueuedTask(context, ble.buildSinglePacket(1)));
        CommandQueue.getInstance().addTask(new QueuedTask(context, ble.buildTargetPacket(1, true, 0)));
        await(() -> handler.withKey(0x28).size() == 2);

        // day totals: 24 bytes, so two notifications put back together
        CurrData_0x29 day = CurrData_0x29.parse(handler.withKey(0x29).get(0), context);
        assertEquals(2024, day.getYear());
        assertEquals(3, day.getMonth());
        assertEquals(7, day.getDay());
        assertEquals("8421", day.getSportSteps());
        assertEquals("312", day.getSportCalories());
        assertEquals("6050", day.getSportDistances());

        // segments: byte 9 tells sleep (0) from sport, as the app's receiver reads them
        byte[] sportFrame = handler.withKey(0x28).get(0);
        assertTrue(sportFrame[9] != 0);
        TB_v3_sport_data sport = TB_v3_sport_data.parse(sportFrame, context, 10000);
        assertEquals(120.0, sport.getCalorie(), 0);
        assertEquals(480, sport.getStart_time());
        assertEquals(42.0, sport.getComplete_progress(), 0.001);
        assertEquals("{\"activity\":45,\"distance\":3100,\"step\":4200,\"count\":0}", sport.getDetail_data());
        byte[] sleepFrame = handler.withKey(0x28).get(1);
        assertEquals(0, sleepFrame[9]);
        TB_v3_sleep_data sleep = TB_v3_sleep_data.parse(sleepFrame, context);
        assertEquals(6, sleep.getDay());
        assertEquals(3, sleep.getSleep_type());
        assertEquals(1400, sleep.getStart_time());
        assertEquals(100, sleep.getActivity());
    }

    @Test
    public void settingsFramesReachTheBandWholeAndInOrder() {
        scanAndConnect();
        String text = "Drink water, then stretch";

        ble.sendAlarm(1, 0x3E, 7, 30, "  ");
        ble.sendScheduleWithText(2024, 5, 1, 9, 0, text);
        CommandQueue.getInstance().addTask(new QueuedTask(context, ble.buildTimeSync()));
        await(() -> !band.getReceivedFrames(0x10).isEmpty());

        List<Integer> commands = new ArrayList<>();
        for (byte[] f : band.getReceivedFrames()) {
            if (f[2] == 0x14 || f[2] == 0x13 || f[2] == 0x10) commands.add((int) f[2]);
        }
        assertEquals(Arrays.asList(0x14, 0x13, 0x10), commands);
        assertArrayEquals(new byte[]{0x21, (byte) 0xFF, 0x14, 8, 1, 0, 0x3E, 7, 30, 2, 0x20, 0x20},
                band.getReceivedFrames(0x14).get(0));

        // the schedule frame is longer than 20 bytes: written in pieces, put back together whole
        for (byte[] w : band.getWrites()) assertTrue(w.length <= 20);
        byte[] schedule = band.getReceivedFrames(0x13).get(0);
        assertTrue(schedule.length > 20);
        assertEquals(4 + (schedule[3] & 0xff), schedule.length);
        assertEquals(text, new String(schedule, 13, schedule[12], StandardCharsets.UTF_8));
    }

    @Test
    public void aHeaderInTheMiddleOfAFrameDropsThePartAndStartsAgain() {
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] first = new byte[20];
        first[0] = 0x23;
        first[1] = (byte) 0xFF;
        first[2] = 0x29;
        first[3] = 20;
        byte[] battery = {0x23, (byte) 0xFF, 0x01, 0x01, 77};

        notify.setValue(first);
        ble.onCharacteristicChanged(null, notify);
        notify.setValue(battery);
        ble.onCharacteristicChanged(null, notify);
        shadowOf(getMainLooper()).idle();

        assertEquals(2, handler.frames.size());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, handler.frames.get(0));
        assertArrayEquals(battery, handler.frames.get(1));
    }
}
