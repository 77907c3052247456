/*
 * A stand-in band for tests: a plain wristband on Robolectric's Bluetooth shadows, in place of
 * the real band the app talks to. It shows up in a BLE scan with its name and address, accepts
 * connectGatt with the band's GATT layout (BleUuids), answers every write with the write
 * callback, and answers the query frames with reply frames built from the data a run gives it
 * (setters below). It records every frame it receives. It also takes a new firmware image: by its
 * own update service while connected (util/i6update's protocol), or, after the DFU-mode command
 * 0x02, as a Nordic legacy DFU target (its bootloader).
 */
package band;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.normevia.heart.util.i6update.DfuConfig;
import com.pelmenex.android_pelmenex_ble.b.BleUuids;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

/**
 * Frames: phone to band {@code 21 FF CMD LEN payload} (written in pieces of up to 20 bytes),
 * band to phone {@code 23 FF KEY LEN payload}, sent as notifications of up to 20 bytes on
 * NOTIFY_UUID once the phone has enabled it. Queries answered:
 * <ul>
 * <li>0x00 device info: [6..9] model, [10..11] OAD mode 1, [12..15] version, [16..21] MAC, last octet first</li>
 * <li>0x01 battery: [4] percent</li>
 * <li>0x29 day totals: layout of CurrData_0x29 (zeros and "no date" until setDayTotals)</li>
 * <li>0x28 segments: one frame per sport segment (layout of TB_v3_sport_data) or sleep segment
 * (TB_v3_sleep_data), in the order added; an empty record (type 0xFF) when there are none</li>
 * <li>0x53 hourly heart rate: one frame per hour, [6..8] date, [9] hour, [10..69] one bpm a minute</li>
 * <li>0x51 (sent by the band itself, pushHeartRateSession): [6..8] date, [9] sport type, [10..13] start
 * and end minute, [14..15] kcal x10, [16..25] minutes in zones 1-5, [36..40] their average bpm</li>
 * </ul>
 * The records of one answer come 40 ms apart, one a connection event.
 * Dates in the frames are year-2000, month-1, day-1; setters take year, month 1..12, day 1..31.
 * <p>
 * Firmware: the first four bytes of an image are its version a.b.c.d; once an image is installed
 * the band reports that version. Two ways in:
 * <ul>
 * <li>0x02 (DFU mode): the band drops the link and restarts as its bootloader: it advertises as
 * "&lt;model&gt;_DFU" at the address one above its own (last octet), and there takes the image by
 * the Nordic legacy DFU protocol (service 1530, control point 1531, packet 1532): 01 type,
 * then the sizes on the packet (answer 10 01 01), 08 n (a receipt 11 bytes every n packets),
 * 03, then the image (answer 10 03 01 once whole), 04 validate (10 04 01), 05 activate and
 * reset (installs it, drops the link, back to normal), 06 reset (back without it).</li>
 * <li>its update service (DfuConfig, the protocol in UpdateManager's header): CONTROL 01 size
 * (answer 10 01 01), the image on PACKET (after every 240 packets, its receive buffer, the
 * answer 11 received), 02 crc32 (10 02 01 when it matches, else 10 02 05), 03 installs it and
 * restarts (drops the link), 04 aborts.</li>
 * </ul>
 * While switched on and not connected it advertises every 500 ms to the phone's running LE scans
 * (BluetoothAdapter.startLeScan); a BluetoothLeScanner scan gets its scan result when it starts.
 */
public class StandInBand {
    private static final int HEADER = 0x23;
    private static final UUID LEGACY_DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID LEGACY_DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID LEGACY_DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    /** packets the update service takes before it answers (its receive buffer) */
    private static final int UPDATE_BUFFER_PACKETS = 240;
    /** milliseconds between the records of one answer */
    private static final long RECORD_GAP_MS = 40;

    private final Context context;
    private final String name;
    private final String address;

    private int battery = 100;
    private String model = "I5";
    private int[] version = {1, 0, 0, 0};
    private byte[] dayTotals = noDate(20, 1);
    private final List<byte[]> segments = new ArrayList<>();
    private final List<byte[]> hourlyHeartRates = new ArrayList<>();

    private final List<byte[]> writes = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private ByteArrayOutputStream pending;
    private int pendingLength;

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify;
    private volatile boolean notifying;
    private volatile boolean connected;
    private volatile boolean on;

    // the update service (while connected) and the bootloader (DFU mode)
    private volatile boolean dfuMode;
    private byte[] installedImage;
    private ByteArrayOutputStream image;
    private int imageSize;
    private int packets;
    private int receiptEvery;
    private boolean expectingSizes;
    private BluetoothGattCharacteristic updateNotify;
    private volatile boolean updateNotifying;
    private BluetoothGatt dfuGatt;
    private BluetoothGattCallback dfuPhone;
    private BluetoothGattCharacteristic dfuControl;
    private volatile boolean dfuConnected;
    /** the bootloader's callbacks to the phone: in order, each about 20 ms after its cause */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in band radio");
        t.setDaemon(true);
        return t;
    });

    /** The bands made since the last switchOffAll. */
    private static final List<StandInBand> made = new CopyOnWriteArrayList<>();

    public StandInBand(Context context, String name, String address) {
        this.context = context;
        this.name = name;
        this.address = address;
        made.add(this);
    }

    /**
     * The end of a run: the radio of every band made so far stops (its callbacks still due are
     * dropped, one running ends first) and its thread with it.
     */
    public static void switchOffAll() throws InterruptedException {
        for (StandInBand band : made) {
            band.radio.shutdownNow();
            band.radio.awaitTermination(10, TimeUnit.SECONDS);
        }
        made.clear();
    }

    /**
     * Turns the phone's Bluetooth on and the band on: from now on a scan finds it (also a scan
     * already running) and connectGatt to its address reaches it.
     */
    public void switchOn() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);

        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -60,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        if (!on) {
            on = true;
            new Handler(Looper.getMainLooper()).post(this::advertise);
        }
    }

    /**
     * What the DFU-mode command 0x02 does (also for a band left in DFU mode by an update that
     * did not end): the link drops and the band restarts as its bootloader, a DFU target at
     * getDfuAddress().
     */
    public void enterDfuMode() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice target = adapter.getRemoteDevice(getDfuAddress());
        shadowOf(target).setName(getDfuName());
        shadowOf(target).setGattConnectionInterceptor(this::acceptDfu);
        dfuMode = true;
        dropLink();
    }

    // --- data a run gives the band ---

    public synchronized void setBattery(int percent) {
        battery = percent;
    }

    /** model: up to 4 ASCII characters; version: "a.b.c.d" */
    public synchronized void setFirmware(String model, String version) {
        this.model = model;
        String[] parts = version.split("\\.");
        for (int i = 0; i < 4; i++) {
            this.version[i] = i < parts.length ? Integer.parseInt(parts[i]) : 0;
        }
    }

    public synchronized void setDayTotals(int year, int month, int day, int steps, int kcal, int metres, int activeMinutes) {
        dayTotals = dated(20, year, month, day, 1);
        put(dayTotals, 6, 4, steps);
        put(dayTotals, 10, 4, kcal);
        put(dayTotals, 14, 4, metres);
        put(dayTotals, 18, 2, activeMinutes);
    }

    /** start and end: minute of the day */
    public synchronized void addSportSegment(int year, int month, int day, int sportType, int start, int end,
                                             int kcal, int steps, int metres, int count) {
        byte[] r = dated(18, year, month, day, sportType);
        put(r, 6, 2, start);
        put(r, 8, 2, end);
        put(r, 10, 2, kcal);
        put(r, 12, 2, steps);
        put(r, 14, 2, metres);
        put(r, 16, 2, count);
        segments.add(r);
    }

    /** sleepType: 1 falling asleep, 2 waking up, 3 deep, 4 light, 5 not worn */
    public synchronized void addSleepSegment(int year, int month, int day, int sleepType, int start, int end, int activity) {
        byte[] r = dated(13, year, month, day, 0);
        put(r, 6, 2, start);
        put(r, 8, 2, end);
        r[10] = (byte) sleepType;
        put(r, 11, 2, activity);
        segments.add(r);
    }

    /** bpm: one value a minute (up to 60; 0 = none measured) */
    public synchronized void addHourlyHeartRate(int year, int month, int day, int hour, int[] bpm) {
        byte[] r = dated(66, year, month, day, hour);
        for (int i = 0; i < bpm.length && i < 60; i++) {
            r[6 + i] = (byte) bpm[i];
        }
        hourlyHeartRates.add(r);
    }

    /**
     * The band reports a finished workout's heart-rate zones by itself (0x51): start and end minute
     * of the day, kcal, and the minutes and average bpm in zones 1 to 5.
     */
    public void pushHeartRateSession(int year, int month, int day, int sportType, int start, int end,
                                     int kcal, int[] zoneMinutes, int[] zoneBpm) {
        byte[] r = dated(37, year, month, day, sportType);
        put(r, 6, 2, start);
        put(r, 8, 2, end);
        put(r, 10, 2, kcal * 10);
        for (int i = 0; i < 5; i++) {
            put(r, 12 + 2 * i, 2, zoneMinutes[i]);
            r[32 + i] = (byte) zoneBpm[i];
        }
        notifyPhone(0x51, r);
    }

    /** A key pressed on the band (0x40): 1 or 7 camera shutter, 2 find phone. */
    public void pressKey(int code) {
        notifyPhone(0x40, new byte[]{(byte) code});
    }

    // --- what a run reads back ---

    /** Every frame the band received, put together from its pieces, in order. */
    public synchronized List<byte[]> getReceivedFrames() {
        return new ArrayList<>(frames);
    }

    /** The received frames whose command byte (index 2) is command. */
    public synchronized List<byte[]> getReceivedFrames(int command) {
        List<byte[]> found = new ArrayList<>();
        for (byte[] frame : frames) {
            if ((frame[2] & 0xff) == command) {
                found.add(frame);
            }
        }
        return found;
    }

    /** Every write as it arrived (pieces of at most 20 bytes). */
    public synchronized List<byte[]> getWrites() {
        return new ArrayList<>(writes);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isInDfuMode() {
        return dfuMode;
    }

    /** The version the band reports: the one set, or the one of the image installed last. */
    public synchronized String getVersion() {
        return version[0] + "." + version[1] + "." + version[2] + "." + version[3];
    }

    /** The image installed last (null before an update). */
    public synchronized byte[] getInstalledImage() {
        return installedImage == null ? null : installedImage.clone();
    }

    /** The address its bootloader advertises at: its own with the last octet one higher. */
    public String getDfuAddress() {
        int last = (Integer.parseInt(address.substring(address.length() - 2), 16) + 1) & 0xff;
        return address.substring(0, address.length() - 2) + String.format("%02X", last);
    }

    public String getDfuName() {
        return model + "_DFU";
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    // --- the band's side of the link ---

    private void accept(BluetoothGatt newGatt) {
        if (dfuMode) {
            return; // the band is its bootloader now: nothing answers at this address
        }
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        synchronized (this) {
            gatt = newGatt;
            phone = shadow.getGattCallback();
            notifying = false;
            updateNotifying = false;
            image = null;
            pending = null;
        }
        shadow.setGattCallback(new Link(phone));
        shadow.addDiscoverableService(buildService());
        shadow.addDiscoverableService(buildUpdateService());
        // the link comes up a moment later, as over the air
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private BluetoothGattService buildService() {
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.WRITE_UUID, write,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.WRITE_EXTENDED_UUID, write,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = notifyCharacteristic(BleUuids.NOTIFY_UUID);
        service.addCharacteristic(notify);
        service.addCharacteristic(notifyCharacteristic(BleUuids.NOTIFY_SECONDARY_UUID));
        service.addCharacteristic(notifyCharacteristic(BleUuids.NOTIFY_THIRD_UUID));
        return service;
    }

    private static BluetoothGattCharacteristic notifyCharacteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Sits between Robolectric's GATT and the phone's callback to see what the phone writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] v = descriptor.getValue();
            if (descriptor.getCharacteristic().getUuid().equals(BleUuids.NOTIFY_UUID)) {
                notifying = v != null && v.length > 0 && v[0] != 0;
            } else if (descriptor.getCharacteristic().getUuid().equals(DfuConfig.NOTIFY_UUID)) {
                updateNotifying = v != null && v.length > 0 && v[0] != 0;
            }
            to.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(DfuConfig.CONTROL_UUID) || uuid.equals(DfuConfig.PACKET_UUID)) {
                byte[] value = characteristic.getValue().clone();
                to.onCharacteristicWrite(g, characteristic, status);
                updateWrite(uuid, value);
                return;
            }
            byte[] frame = received(characteristic.getValue());
            to.onCharacteristicWrite(g, characteristic, status);
            if (frame != null) {
                answer(frame);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            to.onCharacteristicChanged(g, characteristic);
        }
    }

    /** Records a write; returns the frame it completes, or null. */
    private synchronized byte[] received(byte[] data) {
        data = data.clone();
        writes.add(data);
        if (pending == null) {
            if (data.length < 4) {
                frames.add(data);
                return data;
            }
            pending = new ByteArrayOutputStream();
            pendingLength = 4 + (data[3] & 0xff);
        }
        pending.write(data, 0, data.length);
        if (pending.size() < pendingLength) {
            return null;
        }
        byte[] frame = pending.toByteArray();
        pending = null;
        frames.add(frame);
        return frame;
    }

    private void answer(byte[] frame) {
        if ((frame[0] & 0xff) != 0x21 || frame.length < 3) {
            return;
        }
        List<byte[]> replies = new ArrayList<>();
        int key = frame[2] & 0xff;
        synchronized (this) {
            switch (key) {
                case 0x00:
                    byte[] info = new byte[18];
                    byte[] m = model.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(m, 0, info, 2, Math.min(4, m.length));
                    info[7] = 1;
                    for (int i = 0; i < 4; i++) {
                        info[8 + i] = (byte) version[i];
                    }
                    String[] octets = address.split(":");
                    for (int i = 0; i < 6; i++) {
                        info[12 + i] = (byte) Integer.parseInt(octets[5 - i], 16);
                    }
                    replies.add(info);
                    break;
                case 0x01:
                    replies.add(new byte[]{(byte) battery});
                    break;
                case 0x02:
                    // restarts into its bootloader a moment later
                    new Handler(Looper.getMainLooper()).postDelayed(this::enterDfuMode, 300);
                    break;
                case 0x29:
                    replies.add(dayTotals);
                    break;
                case 0x28:
                    if (segments.isEmpty()) {
                        replies.add(noDate(18, 0xff));
                    }
                    for (int i = 0; i < segments.size(); i++) {
                        byte[] r = segments.get(i).clone();
                        put(r, 0, 2, i);
                        replies.add(r);
                    }
                    break;
                case 0x53:
                    for (int i = 0; i < hourlyHeartRates.size(); i++) {
                        byte[] r = hourlyHeartRates.get(i).clone();
                        put(r, 0, 2, i);
                        replies.add(r);
                    }
                    break;
                default:
                    // settings and other commands: taken as they are, no answer
                    break;
            }
        }
        for (int i = 0; i < replies.size(); i++) {
            if (i > 0) {
                pauseBetweenRecords();
            }
            notifyPhone(key, replies.get(i));
        }
    }

    /** The records of one answer follow each other as over the air: one a connection event. */
    private static void pauseBetweenRecords() {
        try {
            Thread.sleep(RECORD_GAP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sends one reply frame to the phone in notifications of at most 20 bytes. */
    private synchronized void notifyPhone(int key, byte[] payload) {
        if (!connected || !notifying || phone == null) {
            return;
        }
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) HEADER;
        frame[1] = (byte) 0xFF;
        frame[2] = (byte) key;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        for (int offset = 0; offset < frame.length; offset += 20) {
            notify.setValue(Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + 20)));
            phone.onCharacteristicChanged(gatt, notify);
        }
    }

    // --- advertising ---

    /** Every 500 ms while on: the advertisement of what it is now, to the running LE scans. */
    private void advertise() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        String at = dfuMode ? getDfuAddress() : address;
        if (dfuMode ? !dfuConnected : !connected) {
            byte[] record = advertisement(dfuMode ? getDfuName() : name);
            BluetoothDevice device = adapter.getRemoteDevice(at);
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, record);
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::advertise, 500);
    }

    private static byte[] advertisement(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (nameBytes.length + 1);
        record[4] = 0x09;
        System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
        return record;
    }

    /** The band drops the phone's link (it restarts, or was out of reach a moment); a scan finds it again. */
    public void dropLink() {
        BluetoothGatt g;
        synchronized (this) {
            g = gatt;
        }
        if (g != null && connected) {
            shadowOf(g).notifyDisconnection(address);
        }
    }

    /** Installs a whole image: its first four bytes become the version the band reports. */
    private synchronized void install(byte[] bytes) {
        installedImage = bytes.clone();
        for (int i = 0; i < 4; i++) {
            version[i] = i < bytes.length ? bytes[i] & 0xff : 0;
        }
    }

    // --- its update service (util/i6update) ---

    private BluetoothGattService buildUpdateService() {
        BluetoothGattService service = new BluetoothGattService(DfuConfig.DFU_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        service.addCharacteristic(new BluetoothGattCharacteristic(DfuConfig.CONTROL_UUID, write,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(DfuConfig.PACKET_UUID, write,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(DfuConfig.VERSION_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(DfuConfig.STATUS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        updateNotify = new BluetoothGattCharacteristic(DfuConfig.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        updateNotify.addDescriptor(new BluetoothGattDescriptor(DfuConfig.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(updateNotify);
        return service;
    }

    private void updateWrite(UUID uuid, byte[] value) {
        byte[] reply = null;
        boolean restart = false;
        synchronized (this) {
            if (uuid.equals(DfuConfig.PACKET_UUID)) {
                if (image != null) {
                    image.write(value, 0, value.length);
                    if (++packets % UPDATE_BUFFER_PACKETS == 0) {
                        reply = withInt(0x11, image.size());
                    }
                }
            } else if (value.length >= 5 && value[0] == 0x01) {
                image = new ByteArrayOutputStream();
                imageSize = getInt(value, 1);
                packets = 0;
                reply = new byte[]{0x10, 0x01, 0x01};
            } else if (value.length >= 5 && value[0] == 0x02 && image != null) {
                CRC32 crc = new CRC32();
                crc.update(image.toByteArray());
                boolean whole = image.size() == imageSize && (int) crc.getValue() == getInt(value, 1);
                reply = new byte[]{0x10, 0x02, (byte) (whole ? 0x01 : 0x05)};
                if (!whole) {
                    image = null;
                }
            } else if (value.length >= 1 && value[0] == 0x03 && image != null) {
                install(image.toByteArray());
                image = null;
                restart = true;
            } else if (value.length >= 1 && value[0] == 0x04) {
                image = null;
            }
        }
        if (reply != null && updateNotifying && phone != null) {
            updateNotify.setValue(reply);
            phone.onCharacteristicChanged(gatt, updateNotify);
        }
        if (restart) {
            new Handler(Looper.getMainLooper()).postDelayed(this::dropLink, 300);
        }
    }

    // --- its bootloader: a Nordic legacy DFU target ---

    private void acceptDfu(BluetoothGatt newGatt) {
        if (!dfuMode) {
            return;
        }
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        synchronized (this) {
            dfuGatt = newGatt;
            dfuPhone = shadow.getGattCallback();
            image = null;
            expectingSizes = false;
            receiptEvery = 0;
        }
        BluetoothGattService service = new BluetoothGattService(LEGACY_DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfuControl = new BluetoothGattCharacteristic(LEGACY_DFU_CONTROL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        dfuControl.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(dfuControl);
        service.addCharacteristic(new BluetoothGattCharacteristic(LEGACY_DFU_PACKET,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.setGattCallback(new DfuLink(dfuPhone));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(dfuControl);
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(getDfuAddress()));
    }

    /**
     * Between Robolectric's GATT and the DFU library's callback, on the bootloader's side. As
     * over the air, every callback reaches the phone a moment after the call that caused it, on
     * a thread of its own (the library waits for them after its calls return), in order.
     */
    private class DfuLink extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        DfuLink(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            dfuConnected = newState == BluetoothProfile.STATE_CONNECTED;
            later(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            later(() -> to.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(() -> to.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            UUID uuid = characteristic.getUuid();
            later(() -> {
                to.onCharacteristicWrite(g, characteristic, status);
                dfuWrite(uuid, value);
            });
        }

        private void later(Runnable callback) {
            radio.schedule(callback, 20, TimeUnit.MILLISECONDS);
        }
    }

    private void dfuWrite(UUID uuid, byte[] value) {
        List<byte[]> replies = new ArrayList<>();
        boolean activate = false;
        boolean reset = false;
        synchronized (this) {
            if (uuid.equals(LEGACY_DFU_PACKET)) {
                if (expectingSizes) {
                    expectingSizes = false;
                    imageSize = value.length >= 12 ? getInt(value, 8) : getInt(value, 0);
                    replies.add(new byte[]{0x10, 0x01, 0x01});
                } else if (image != null) {
                    image.write(value, 0, value.length);
                    packets++;
                    if (image.size() >= imageSize) {
                        replies.add(new byte[]{0x10, 0x03, 0x01});
                    } else if (receiptEvery > 0 && packets % receiptEvery == 0) {
                        replies.add(withInt(0x11, image.size()));
                    }
                }
            } else if (value.length > 0) {
                switch (value[0]) {
                    case 0x01: // start DFU (with the image type, or without: DFU v1)
                        expectingSizes = true;
                        break;
                    case 0x08: // packet receipt notifications
                        receiptEvery = value.length >= 3 ? (value[1] & 0xff) | (value[2] & 0xff) << 8 : 0;
                        break;
                    case 0x03: // receive the image
                        image = new ByteArrayOutputStream();
                        packets = 0;
                        break;
                    case 0x04: // validate
                        boolean whole = image != null && image.size() == imageSize;
                        replies.add(new byte[]{0x10, 0x04, (byte) (whole ? 0x01 : 0x05)});
                        break;
                    case 0x05: // activate and reset
                        activate = image != null && image.size() == imageSize;
                        reset = true;
                        break;
                    case 0x06: // reset
                        reset = true;
                        break;
                    default:
                        replies.add(new byte[]{0x10, value[0], 0x03});
                        break;
                }
            }
            if (activate) {
                install(image.toByteArray());
            }
        }
        for (byte[] reply : replies) {
            dfuControl.setValue(reply);
            dfuPhone.onCharacteristicChanged(dfuGatt, dfuControl);
        }
        if (reset) {
            // it restarts as the band it was, with the image it installed
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                dfuMode = false;
                if (dfuConnected) {
                    shadowOf(dfuGatt).notifyDisconnection(getDfuAddress());
                }
            }, 300);
        }
    }

    private static byte[] withInt(int command, int value) {
        return new byte[]{(byte) command, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    private static int getInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    /**
     * The payload of a dated record: [0..1] record index (set when sent), [2..4] year-2000,
     * month-1, day-1, [5] type; the rest zero.
     */
    private static byte[] dated(int length, int year, int month, int day, int type) {
        byte[] r = new byte[length];
        r[2] = (byte) (year - 2000);
        r[3] = (byte) (month - 1);
        r[4] = (byte) (day - 1);
        r[5] = (byte) type;
        return r;
    }

    /** A record dated FF FF FF: "no date", the phone's day is meant. */
    private static byte[] noDate(int length, int type) {
        byte[] r = new byte[length];
        r[2] = r[3] = r[4] = (byte) 0xff;
        r[5] = (byte) type;
        return r;
    }

    /** value, little-endian, in bytes bytes from at */
    private static void put(byte[] r, int at, int bytes, int value) {
        for (int i = 0; i < bytes; i++) {
            r[at + i] = (byte) (value >> (8 * i));
        }
    }
}
