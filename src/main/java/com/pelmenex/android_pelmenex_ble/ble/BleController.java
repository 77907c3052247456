/*
 * Talks to a BLE wristband over GATT. It scans for bands, connects, finds one service, turns on
 * notifications, builds command frames and writes them, and rebuilds incoming notifications into
 * whole frames. Outgoing frames are [0x21 or 0x25, 0xFF, command, length, payload], with the
 * command byte made by encodeCommand; the longer senders cut a frame into 20-byte QueuedTasks for
 * CommandQueue, and onCharacteristicWrite tells the queue when each write ends. Events reach the
 * BandHandler as messages: what 1 scan hit, 2 write characteristic seen, 3 connection true/false,
 * 4 received frame, 5 text progress, 6 discovery status. A connection runs in this order: connect,
 * onConnectionStateChange, a delayed discoverServices, onServicesDiscovered, then
 * enableNotifications.
 */
package com.pelmenex.android_pelmenex_ble.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.pelmenex.android_pelmenex_ble.ble.task.BleTask;
import com.pelmenex.android_pelmenex_ble.ble.task.CommandQueue;
import com.pelmenex.android_pelmenex_ble.ble.task.QueuedTask;
import com.pelmenex.android_pelmenex_ble.b.BleUuids;
import com.pelmenex.android_pelmenex_ble.util.AppConstants;
import com.pelmenex.android_pelmenex_ble.util.ByteUtils;
import com.pelmenex.android_pelmenex_ble.util.LogUtil;
import com.pelmenex.android_pelmenex_ble.model.DateUtil;
import com.pelmenex.android_pelmenex_ble.model.WristBand;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleController extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * Shared instance made by getInstance. It keeps the Context from the first call, and later
     * calls ignore their argument.
     */
    private static BleController instance;

    private final String tag = getClass().getSimpleName();

    /**
     * Milliseconds that startScan waits before it posts stopScan, so each scan ends on its own
     * after 10 s.
     */
    private final int timeout = 10000;

    private BluetoothAdapter adapter;

    /**
     * Characteristics of the service matched in onServicesDiscovered. findCharacteristic,
     * isConnected and enableNotifications all read this list, and it stays empty until discovery
     * succeeds.
     */
    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

    private List<BluetoothGattCharacteristic> pendingCharacteristics = new ArrayList<>();

    private Context context;

    private boolean connected = false;

    private boolean scanning = false;

    /**
     * Payload length declared by the header of the frame being rebuilt. It is reset to -100
     * whenever a header packet is expected, and a header that cannot be read leaves it at -100.
     */
    private int expectedLength;

    /**
     * True when the next notification should start a new frame. False while a frame declared
     * longer than the bytes received so far is still being filled.
     */
    private boolean awaitingHeader = true;

    private BandHandler callbackHandler;

    /**
     * Bytes of the frame collected so far. concat treats null as empty, and it is set back to an
     * empty array once a frame is delivered or dropped.
     */
    private byte[] buffer = null;

    private Handler delayHandler;

    /**
     * Set to 3 and to 2 by timers that enableNotifications posts 5 s after turning on each notify
     * characteristic.
     */
    public int notifyStep = 0;

    private BluetoothGatt gatt;

    private WristBand wristband;

    /**
     * While true, writeDataToWristBand drops every frame whose command byte is not 0x52.
     * buildModePacket(0) sets it; buildModePacket(2) clears it, and so does a 0x52 reply whose
     * byte 4 is 0x00, 0x02 or 0x06.
     */
    private boolean waitingReply = false;

    /**
     * Texts sent one by one through sendNotifyText. handleResponse moves on to the next one each
     * time a 0x52 reply arrives.
     */
    ArrayList<String> texts = new ArrayList<>();

    /**
     * Position in texts of the next text. It can equal texts.size(); it goes back to 0 15 s after
     * the last text has been confirmed.
     */
    int textIndex = 0;

    /**
     * Band family from parseBandType, taken from the band's name when the link comes up. It is -1
     * while no band is connected, and resetState sets it back to -1.
     */
    private int bandType = -1;

    byte[] macAddress = new byte[6];

    ScanResultCallback scanCallback;
    BluetoothLeScanner scanner;

    boolean ready = true;

    int counter = 0;

    int sequence = 0;

    /**
     * Lazy singleton. The constructor is also public, so callers can still make separate instances
     * that do not share this state.
     */
    public static BleController getInstance(Context context) {
        if (instance == null) {
            instance = new BleController(context);
        }
        return instance;
    }

    public BleController(Context context) {
        // The Handler binds to the Looper of the constructing thread. Every delayed step (scan
        // stop, discovery, notify timers) runs there.
        this.delayHandler = new Handler();
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.context = context;
        // ScanResultCallback is only made on API 21 and above, where startScan and stopScan use
        // BluetoothLeScanner. Older versions use this class's own onLeScan.
        if (isLollipop()) {
            scanCallback = new ScanResultCallback();
        }
    }
    /**
     * Joins two arrays into a new one. If either argument is null, the other array itself is
     * returned with no copy, and two nulls give null. onCharacteristicChanged relies on this when
     * buffer starts out null.
     */
    static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        int aLen = a.length;
        int bLen = b.length;
        byte[] c = new byte[aLen + bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Maps a band name to a type code by the first matching substring, checked in the order shown
     * and case-sensitive. "xx-l13" gives 7 because "l13" is tested before "l06", and a name
     * holding both "i5" and "l02" gives 1. Empty or unknown names give 100.
     */
    public static int parseBandType(String name) {
        if (TextUtils.isEmpty(name)) {
            return 100;
        } else {
            if (name.contains("i5") || name.contains("l01")) {
                return 1;
            } else if (name.contains("V6") || name.contains("l02")) {
                return 2;
            } else if (name.contains("i7") || name.contains("l03")) {
                return 3;
            } else if (name.contains("l04")) {
                return 4;
            } else if (name.contains("l05")) {
                return 5;
            } else if (name.contains("l13")) {
                return 7;
            } else if (name.contains("l06")) {
                return 6;
            } else {
                return 100;
            }
        }
    }

    /**
     * Sends text with command 0x31 (encodeCommand(0x03, 0x01)). The payload is mode, 0xFF, then
     * the UTF-8 bytes. If UTF-8 encoding throws, only the first two bytes go out.
     */
    private void sendTextMessage(Context context, int mode, String text) {
        ArrayList<Byte> payload = new ArrayList<>();
        payload.add((byte) mode);
        Byte count = (byte) 255;
        payload.add(count);
        byte[] b = null;
        try {
            b = text.getBytes("utf-8");
            for (int i = 0; i < b.length; i++) {
                payload.add(b[i]);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte command = encodeCommand(0x03, 0x01);
        // buildFrame writes the payload size into one byte. For a payload over 255 bytes only its
        // low 8 bits go into the length field, while all the bytes are still sent.
        byte[] pv = buildFrame(true, command, payload);

        ArrayList<BleTask> tasks = new ArrayList<BleTask>();

        // Cuts the frame into writes of at most 20 bytes, the value size that fits a default
        // 23-byte ATT MTU. A 45-byte frame becomes chunks of 20, 20 and 5, queued in order as one
        // batch.
        int offset = 0;
        while (offset < pv.length) {
            int nextOffset = offset + 20;

            QueuedTask task;

            if (nextOffset > pv.length) {
                byte[] chunk = Arrays.copyOfRange(pv, offset, pv.length);
                task = new QueuedTask(context, chunk);
            } else {
                byte[] chunk = Arrays.copyOfRange(pv, offset, nextOffset);
                task = new QueuedTask(context, chunk);
            }

            tasks.add(task);
            offset = nextOffset;
        }

        CommandQueue.getInstance().addTasks(tasks);
    }

    /**
     * Keeps the low 8 bits, so 2024 - 2000 = 24 becomes 0x18 and 300 becomes 44.
     */
    private byte toByte(int value) {
        return (byte) (value & 0xff);
    }

    public static boolean isLollipop() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    }

    /**
     * Clears only the connected flag and band type. gatt, wristband and characteristics keep their
     * values; disconnect is what releases gatt.
     */
    private void resetState() {
        this.connected = false;
        bandType = -1;
    }

    /**
     * Tears the link down after a write or notify setup has failed. It logs the four conditions
     * isConnected checks, closes the GATT, resets state and sends what 3 with false so the handler
     * sees a disconnect.
     */
    private void reportDisconnected() {
        LogUtil.logInfoWithCaller(tag, "gatt == null : " + (gatt == null));
        LogUtil.logInfoWithCaller(tag, "this.wristband == null: " + (wristband == null));
        LogUtil.logInfoWithCaller(tag, "this.characteristics.size() == 0 : " + (characteristics != null ? characteristics.size() == 0 : "characteristics is null"));
        LogUtil.logInfoWithCaller(tag, "this.isconnected == " + isConnected());
        disconnect();
        resetState();

        if (callbackHandler != null) {
            Message msg = Message.obtain();
            msg.obj = new Object[]{false};
            msg.what = 3;
            callbackHandler.sendMessage(msg);
        }
    }

    /**
     * Packs the low four bits of both values into one command byte,
     * the first value in the high half.
     *
     * @param params  value for the high four bits
     * @param command value for the low four bits
     * @return
     */
    public byte encodeCommand(int params, int command) {
        // Example: encodeCommand(0x01, 0x13) keeps 1 and 3 and gives 0x13; encodeCommand(0x05,
        // 0x02) gives 0x52, the command byte that handleResponse and writeDataToWristBand test
        // for.
        byte high = (byte) params;
        byte low = (byte) command;
        return (byte) (((high & 0xf) << 4) | (low & 0xf));
    }

    /**
     * Find a characteristic.
     *
     * @param guid 128位的UUID用于唯一标示件
     * @return
     */
    public BluetoothGattCharacteristic findCharacteristic(UUID guid) {
        // Linear search of the discovered characteristics; it returns the first with an equal
        // UUID. Before discovery the list is empty, so the result is null.
        try {
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (characteristic.getUuid().equals(guid)) {
                    return characteristic;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return null;
    }

    /**
     * 16进制格式处理
     *
     * @param src 参数
     * @return
     */
    public String toHex(byte src[]) {
        // Formats each byte as two upper-case hex digits. Formatter treats a negative byte as
        // unsigned, so {0x0A, (byte) 0xFF} gives "0AFF".
        StringBuilder stringBuilder = new StringBuilder(src.length);
        for (byte byteChar : src) {
            stringBuilder.append(String.format("%02X", byteChar));
        }
        return stringBuilder.toString();
    }

    /**
     * Each call posts its own stopScan after timeout, so a scan started twice within 10 s is
     * stopped by the first timer. Exceptions are logged and otherwise swallowed, leaving scanning
     * as it was.
     */
    public void startScan() {
        try {
            LogUtil.logErrorWithCaller(tag, (adapter == null) + "+++ START LE SCAN +++" + adapter.isEnabled());
            // Fetches the adapter again from BluetoothManager when it is missing or turned off.
            if (this.adapter == null || !this.adapter.isEnabled()) {
                this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            }
            delayHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    stopScan();
                }
            }, timeout);
            this.scanning = true;
            if (isLollipop()) {
                scanner = adapter.getBluetoothLeScanner();
                scanner.startScan(scanCallback);
            } else {
                adapter.startLeScan(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a command 0x16 frame with a fixed 7-byte payload: 0, then year, month and day each
     * cut to one byte, then the constant bytes 12, 0xC8 and 0. The whole frame goes as one task
     * with no 20-byte split.
     */
    public void sendTimeSetting(int year, int month, int day) {
        byte[] pv = new byte[7];
        byte command = encodeCommand(0x01, 0x06);
        ArrayList<byte[]> payload = new ArrayList<>();
        pv[0] = 0x00;
        pv[1] = (byte) year;
        pv[2] = (byte) month;
        pv[3] = (byte) day;
        pv[4] = 12;
        pv[5] = (byte) 0xC8;
        pv[6] = 0x00;
        payload.add(pv);
        byte[] clu = buildFrameFromByteArrays(true, command, payload);

        QueuedTask task = new QueuedTask(context, clu);
        CommandQueue.getInstance().addTask(task);
    }

    /**
     * Deletes one schedule with command 0x13 and first byte 0x02. The fields follow the encoding
     * of sendScheduleWithText: year minus 2000, month and day minus one, then hour and minute. If
     * isReady() is false, nothing is queued and nothing is reported.
     */
    public void sendScheduleDelete(int year, int month, int day, int hour, int min) {
        if(isReady()) {
            ArrayList<byte[]> payload = new ArrayList<>();
            byte[] sch = new byte[6];
            sch[0] = 0x02;
            sch[1] = toByte(year - 2000);
            sch[2] = toByte(month - 1);
            sch[3] = toByte(day - 1);
            sch[4] = toByte(hour);
            sch[5] = toByte(min);
            payload.add(sch);
            byte[] pv = buildFrameFromByteArrays(true, encodeCommand(0x01, 0x13), payload);
            QueuedTask task = new QueuedTask(context, pv);
            LogUtil.logDebug(tag,"删除 addTask");
            CommandQueue.getInstance().addTask(task);
        }
    }


    /**
     * Adds a schedule with command 0x13 and first byte 0x00. week is offset by 2000, month and day
     * are sent minus one, then hour, minute and two zero bytes. The text follows as a length byte
     * and its UTF-8 bytes, or a single zero when the text is empty.
     */
    public void sendScheduleWithText(int week, int month, int day, int hour, int min, String str) {
        ArrayList<Byte> payload = new ArrayList<>();
        payload.add((byte) 0x00);
        payload.add(toByte(week - 2000));
        payload.add(toByte(month - 1));
        payload.add(toByte(day - 1));
        payload.add(toByte(hour));
        payload.add(toByte(min));
        payload.add(toByte(0));
        payload.add(toByte(0));
        if (TextUtils.isEmpty(str) || str.length() < 1) {
            payload.add((byte) 0x00);
        } else {
            int size = 0;
            String s;
            byte[] b = null;
            byte[] arr = null;
            // Encodes one char at a time so the text is cut on a char boundary at no more than 54
            // UTF-8 bytes. With 52 bytes used, a 3-byte char would make 55, so the loop stops and
            // the payload keeps 52 bytes.
            for (int i = 0; i < str.length(); i++) {
                s = String.valueOf(str.charAt(i));
                try {
                    arr = s.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                size += arr.length;
                if (size > 54) {
                    break;
                }
                b = concat(b, arr);
            }
            // b cannot be null here: the first char is at most 4 UTF-8 bytes, well under 54, so it
            // is always added.
            payload.add(toByte(b.length));
            for (int j = 0; j < b.length; j++) {
                payload.add(b[j]);
            }
        }
        byte[] pv = buildFrame(true, encodeCommand(0x01, 0x13), payload);

        List<BleTask> tasks = new ArrayList<>();

        int offset = 0;
        while (offset < pv.length) {
            int nextOffset = offset + 20;
            QueuedTask task;
            if (nextOffset > pv.length) {
                byte[] chunk = Arrays.copyOfRange(pv, offset, pv.length);
                task = new QueuedTask(context, chunk);
            } else {
                byte[] chunk = Arrays.copyOfRange(pv, offset, nextOffset);
                task = new QueuedTask(context, chunk);
            }
            tasks.add(task);
            offset = nextOffset;
        }
        LogUtil.logDebug(tag,"开始设置日程："+"text = "+str+",year = "+week+",month = "+month+",day = "+day+",hour = "+hour+",minute = "+min);
        CommandQueue.getInstance().addTasks(tasks);
    }

    /**
     * 发送闹钟消息到手环端
     *
     * @param index    当前设置的第几个闹钟
     * @param hour     闹钟时间设置的时
     * @param min      闹钟时间设置的分
     * @param isOn     当前index序号的闹钟是开还是关
     * @param descripe 闹钟的内容提示 最多15字节
     */
    public void sendAlarm(int index, int hour, int min, int isOn, String descripe) {
        // Sets an alarm with command 0x14. isOn is cut to one byte and sent as the on flag.
        byte on = (byte) isOn;
        ArrayList<Byte> payload = new ArrayList<>();
        payload.add((byte) index);
        // An index above 5 sends four zero bytes in place of 0, hour, minute and forces the on
        // flag to 0. Index 6 therefore gives 6,0,0,0,0,0, while index 2 at 07:30 on gives
        // 2,0,7,30,1.
        if (index > 5) {
            payload.add((byte) 0);
            payload.add((byte) 0);
            payload.add((byte) 0);
            payload.add((byte) 0);
            on = 0;
        } else {
            payload.add((byte) 0);
            payload.add((byte) hour);
            payload.add((byte) min);
        }

        payload.add(on);

        // The description uses the same char-by-char cut as sendScheduleWithText, but with a
        // 15-byte limit. Five 3-byte chars fill it exactly, and a sixth is dropped.
        if (TextUtils.isEmpty(descripe) || descripe.length() < 1) {
            payload.add((byte) 0x00);
        } else {
            int size = 0;
            String s;
            byte[] b = null;
            byte[] arr = null;
            for (int i = 0; i < descripe.length(); i++) {
                s = String.valueOf(descripe.charAt(i));
                try {
                    arr = s.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                size += arr.length;
                if (size > 15) {
                    break;
                }
                b = concat(b, arr);
            }
            payload.add(toByte(b.length));
            for (int j = 0; j < b.length; j++) {
                payload.add(b[j]);
            }
        }
        byte[] pv = buildFrame(true, encodeCommand(0x01, 0x04), payload);

        ArrayList<BleTask> tasks = new ArrayList<>();

        int offset = 0;
        while (offset < pv.length) {
            int nextOffset = offset + 20;
            QueuedTask task;
            if (nextOffset > pv.length) {
                byte[] chunk = Arrays.copyOfRange(pv, offset, pv.length);
                task = new QueuedTask(context, chunk);
            } else {
                byte[] chunk = Arrays.copyOfRange(pv, offset, nextOffset);
                task = new QueuedTask(context, chunk);
            }
            tasks.add(task);
            offset = nextOffset;
        }
        CommandQueue.getInstance().addTasks(tasks);
        LogUtil.logDebug(tag, "writeAlarm");
    }


    /**
     * @param mode
     * @param title
     */
    public void sendText(Context context, int mode, String title) {
        sendTextMessage(context, mode, title);
    }

    /**
     * Handler that receives every message this class sends. Until it is set, events are dropped,
     * since each send checks for null.
     */
    public void setHandler(BandHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * Sends one text with command 0x52 and payload 1 followed by the UTF-8 bytes. Unlike the other
     * chunking senders, each 20-byte piece is added to the queue on its own and flagged with
     * setNeedsDelay(false). The band answers with a 0x52 frame, which handleResponse uses to move
     * on to the next entry in texts.
     */
    public void sendNotifyText(String text) {
        ArrayList<Byte> model = new ArrayList<>();
        model.add((byte) 1);
        byte command = encodeCommand(0x05, 0x02);
        byte[] b = null;
        try {
            b = text.getBytes("utf-8");
            for (int i = 0; i < b.length; i++) {
                model.add(b[i]);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] pv = buildFrame(true, command, model);
        int offset = 0;
        while (offset < pv.length) {
            int nextOffset = offset + 20;
            byte[] chunk;
            if (nextOffset > pv.length) {
                chunk = Arrays.copyOfRange(pv, offset, pv.length);
            } else {
                chunk = Arrays.copyOfRange(pv, offset, nextOffset);
            }


            QueuedTask task = new QueuedTask(context, chunk);
            task.setNeedsDelay(false);

            CommandQueue.getInstance().addTask(task);

            offset = nextOffset;
        }
    }


    /**
     * Method to write a value to a characteristic.
     *
     * @param guid
     * @param parameters
     */
    public synchronized void writeCharacteristic(UUID guid, byte[] parameters) {
        // synchronized so that two callers cannot interleave setValue and writeCharacteristic on
        // the same characteristic object.
        try {
            BluetoothGattCharacteristic characteristic = findCharacteristic(guid);
            // A write before discovery, or after disconnect set gatt to null, is treated as a lost
            // link: reportDisconnected closes everything and sends what 3 with false.
            if (characteristic == null || gatt == null) {
                LogUtil.logWarn(tag, "找不到（UUID" + guid.toString() + "）特征，写入失败");
                reportDisconnected();
                return;
            }
            // Write without response. The platform still calls onCharacteristicWrite, and
            // CommandQueue waits for that call before it sends the next task.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            characteristic.setValue(parameters);
            boolean result = gatt.writeCharacteristic(characteristic);
            if (result)
                LogUtil.logInfoWithCaller(tag, "将数据" + toHex(parameters) + "写入特征（UUID:" + guid.toString() + "）成功，等待回调响应...");
            else {
                // A rejected write also tears the link down, but by calling disconnect and
                // resetState directly, so no what 3 message is sent here.
                if (isConnected()) {
                    disconnect();
                }
                resetState();
                LogUtil.logErrorWithCaller(tag, "写入失败！UUID：" + guid.toString() + "，数据为：" + toHex(parameters));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() through reflection to drop the platform's cached
     * service table for the device. If the method does not exist or the call throws, getMethod or
     * invoke raises an exception and false is returned.
     */
    public boolean refreshGattCache(BluetoothGatt gatt) {

        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = BluetoothGatt.class.getMethod("refresh",
                    new Class[0]);
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0]))
                        .booleanValue();
                Log.i(this.tag, "Refreshing result: " + bool);
                return bool;
            }
        } catch (Exception localException) {
            Log.e(this.tag, "An exception occured while refreshing device",
                    localException);
        }
        return false;
    }


    /**
     * Turns notifications on in two steps: first locally with setCharacteristicNotification, then
     * by writing the Client Characteristic Configuration descriptor. The result is only whether
     * the descriptor write was started; onDescriptorWrite is not handled here.
     */
    public boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (this.adapter == null || this.gatt == null) {
            LogUtil.logWarn(tag, "BluetoothAdapter not initialized");
            return false;
        }

        gatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor clientConfig = characteristic
                .getDescriptor(BleUuids.CLIENT_CHARACTERISTIC_CONFIG);
        byte[] value = new byte[2];
        // A characteristic that can indicate gets the indication value, otherwise the notification
        // value. Disabling writes two zero bytes in both cases.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            value = enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : value;
        } else {
            value = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : value;
        }
        clientConfig.setValue(value);
        boolean result = gatt.writeDescriptor(clientConfig);
        if (result)
            LogUtil.logInfoWithCaller(tag, "特征（UUID:" + characteristic.getUuid().toString() + "）设置成notify成功，等待回调响应...");
        return result;
    }

    /*
     * Connect to given Wristband
     */
    public boolean connect(WristBand wristBand) {
        // Ongoing scans are stopped first, then connectGatt is started with autoConnect false and
        // this object as callback. A true result only means the attempt has started; the outcome
        // arrives in onConnectionStateChange. An address that getRemoteDevice rejects throws,
        // which is caught and gives false.
        try {
            if (this.scanning) {
                this.stopScan();
            }

            BluetoothDevice device = adapter.getRemoteDevice(wristBand.getAddress());

            if (device == null) {
                return false;
            }
            this.wristband = wristBand;
            this.gatt = device.connectGatt(this.context, false, this);
            LogUtil.logInfoWithCaller("info", "执行2");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


    }


    /**
     * Builds a one-byte packet with command 0x29.
     *
     * @param model the single payload byte
     */
    public byte[] buildSinglePacket(int model) {
        // Command 0x29 with a one-byte payload, for example model 3 gives 21 FF 29 01 03.
        byte command = encodeCommand(0x02, 0x09);
        ArrayList<byte[]> payload = new ArrayList<>();
        byte[] pv = new byte[1];
        pv[0] = (byte) model;
        payload.add(pv);
        return buildFrameFromByteArrays(true, command, payload);

    }

    /**
     * Builds user info with command 0x20: height, weight, a sex flag (0 when sex is "male" in any
     * case, 1 otherwise), age, and step as a 16-bit little-endian value.
     */
    public byte[] buildUserInfoPacket(int height, int weight, String sex, String birthday, int step) {
        byte[] pv = new byte[6];
        pv[0] = (byte) height;
        pv[1] = (byte) weight;
        pv[2] = (byte) ("male".equalsIgnoreCase(sex) ? 0 : 1);
        // The age is this year minus the part before the first '-', so "1990-05-01" in 2024 gives
        // 34. If the year cannot be parsed, pv[3] stays 0.
        String[] cv = birthday.split("-");
        try {
            Calendar c = Calendar.getInstance();
            pv[3] = (byte) (c.get(Calendar.YEAR) - Integer.parseInt(cv[0]));
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // step 8000 (0x1F40) is sent as 0x40 then 0x1F. Bits above 16 are lost.
        pv[4] = (byte) (step & 0xFF);
        pv[5] = (byte) (step >>> 8);

        byte command = encodeCommand(0x02, 0x0);
        ArrayList<byte[]> payload = new ArrayList<>();
        payload.add(pv);
        return buildFrameFromByteArrays(true, command, payload);
    }

    /**
     * @param model       目标类型
     * @param enabled     when true only the target type is sent
     * @param targetValue 目标的设定值, sent when enabled is false
     */
    public byte[] buildTargetPacket(int model, boolean enabled, int targetValue) {
        // Command 0x28. When enabled is false, the target is split little-endian: 10000 gives par1
        // = 10000 % 256 = 16 and par2 = (10000 - 16) / 256 = 39, and 39 * 256 + 16 = 10000.
        byte command = encodeCommand(0x02, 0x08);
        ArrayList<byte[]> payload = new ArrayList<>();
        byte[] pv;
        if (enabled) {
            pv = new byte[1];
            pv[0] = (byte) model;
        } else {
            pv = new byte[3];
            pv[0] = (byte) model;
            int par1 = targetValue % 256;
            int par2 = (targetValue - par1) / 256;
            pv[1] = (byte) par1;
            pv[2] = (byte) par2;
        }

        payload.add(pv);
        return buildFrameFromByteArrays(true, command, payload);
    }

    public byte[] buildSettingsPacket(SparseBooleanArray booleanArray, int calparam, int stepparam, int languagepar,
                                      int inTime, int outTime) {
        // Builds the settings frame with command 0x18 from fixed keys of booleanArray.
        // SparseBooleanArray.get returns false for a missing key, so an unset key sends 0, or 1
        // for the inverted key 3. Key 6 is not read. The byte order is the order of the add calls
        // and must not change.
        byte command = encodeCommand(0x01, 0x08);
        ArrayList<Byte> payload = new ArrayList<>();
        LogUtil.logErrorWithCaller(tag, "bandType:" + bandType);
        payload.add(booleanArray.get(0) ? (byte) 1 : (byte) 0);
        payload.add(booleanArray.get(1) ? (byte) 1 : (byte) 0);
        payload.add(booleanArray.get(2) ? (byte) 1 : (byte) 0);
        payload.add(!booleanArray.get(3) ? (byte) 1 : (byte) 0);

        payload.add(booleanArray.get(4) ? (byte) 1 : (byte) 0);
        payload.add((byte) 0x01);

        payload.add((byte) calparam);
        payload.add((byte) stepparam);

        payload.add(booleanArray.get(5) ? (byte) 1 : (byte) 0);

        byte language;

        // Maps the caller's language code to the band's: 1 to 0x00, 0 to 0x01, 2 to 0xFF, 3 to
        // 0x02, 4 to 0x03, and any other value to value minus one, so 5 gives 0x04 and 9 gives
        // 0x08.
        if (languagepar == 1) {
            language = (byte) 0x00;
        } else if (languagepar == 0) {
            language = (byte) 0x01;
        } else if (languagepar == 2) {
            language = (byte) 0xff;
        } else if (languagepar == 3) {
            language = (byte) 0x02;
        } else if (languagepar == 4) {
            language = (byte) 0x03;
        } else {
            language = (byte) (languagepar - 1);
        }
        payload.add(language);


        payload.add(booleanArray.get(7) ? (byte) 1 : (byte) 0);

        payload.add(booleanArray.get(8) ? (byte) 1 : (byte) 0);

        payload.add((inTime < 0 && inTime > 23) ? (byte) 0 : (byte) inTime);

        payload.add((outTime < 0 && outTime > 23) ? (byte) 0 : (byte) outTime);

        payload.add(booleanArray.get(9) ? (byte) 1 : (byte) 0);

        payload.add(booleanArray.get(10) ? (byte) 1 : (byte) 0);

        return buildFrame(true, command, payload);
    }

    /**
     * Builds a frame with command 0x1B from the given payload bytes.
     *
     * @param arraylist
     * @return
     */
    public byte[] buildPacket(ArrayList<Byte> arraylist) {
        byte command = encodeCommand(0x01, 0x0B);

        return buildFrame(true, command, arraylist);
    }

    /**
     * @param gps
     * @return
     */
    public byte[] buildSwitchPacket(boolean gps) {
        // Command 0x40 with a single flag byte, 1 when gps is true and 0 otherwise.
        byte command = encodeCommand(0x04, 0x0);
        ArrayList<byte[]> payload = new ArrayList<>();
        byte[] pv = new byte[1];
        if (gps) {
            pv[0] = 0x01;
        } else {
            pv[0] = 0x00;
        }
        payload.add(pv);
        return buildFrameFromByteArrays(true, command, payload);
    }


    /**
     * Same frame layout as buildFrame, but the payload is the first array in the list. Its length
     * becomes pv[3] and the bytes are copied behind the header. A null list gives a bare 4-byte
     * header with length 0.
     */
    public byte[] buildFrameFromByteArrays(boolean isreq, byte command, ArrayList<byte[]> arrayList) {
        byte[] pv = new byte[4];
        // 0x21 starts a request frame and 0x25 the other kind. writeDataToWristBand sends frames
        // starting with 0x25 to the extended write characteristic.
        if (isreq) {
            pv[0] = 0x21;
        } else {
            pv[0] = 0x25;
        }

        pv[1] = (byte) 0xFF;
        pv[2] = command;

        if (arrayList == null) {
            pv[3] = 0x00;
            return pv;
        }
        pv[3] = (byte) arrayList.get(0).length;
        byte[] param = new byte[arrayList.get(0).length];
        for (int i = 0; i < arrayList.get(0).length; i++) {
            param[i] = arrayList.get(0)[i];
        }
        return concat(pv, param);
    }


    /**
     * Method to stop the BLE scan.
     */
    public void stopScan() {
        try {
            LogUtil.logErrorWithCaller(tag, "+++ STOP LE SCAN +++");
            // scanning is cleared before the stop call, so it reads false even if the stop throws
            // and the exception is swallowed.
            this.scanning = false;
            if (isLollipop()) {
                scanner.stopScan(scanCallback);
            } else {
                adapter.stopLeScan(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setWristBand(WristBand wristBand) {
        this.wristband = wristBand;
    }

    /**
     * Header plus payload: 21 FF command size, then each Byte unboxed in order. The size byte is
     * the list size cut to 8 bits. A null list gives a 4-byte frame with length 0.
     */
    public byte[] buildFrame(boolean isreq, byte command, ArrayList<Byte> arrayList) {
        byte[] pv = new byte[4];
        if (isreq) {
            pv[0] = 0x21;
        } else {
            pv[0] = 0x25;
        }

        pv[1] = (byte) 0xFF;
        pv[2] = command;

        if (arrayList == null) {
            pv[3] = 0x00;
            return pv;
        }
        pv[3] = (byte) arrayList.size();
        byte[] param = new byte[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            param[i] = arrayList.get(i);
        }
        return concat(pv, param);
    }

    /**
     * 写入发送数据到手环
     * Write a byte[] to the Wristband
     *
     * @param data
     */
    public void writeDataToWristBand(byte[] data) {
        // Picks the write characteristic from the frame. While waitingReply is set, any frame
        // whose command byte is not 0x52 is dropped with no message. Otherwise frames starting
        // with 0x25 go to the extended characteristic and all others to the normal one. data must
        // hold at least three bytes when waitingReply is set.
        LogUtil.logInfoWithCaller("writeDataToWristBand", ":" + new String(data));
        UUID guid;
        if (this.waitingReply) {
            if (data[2] != 0x52)
                return;
            guid = BleUuids.WRITE_UUID;
        } else if (data[0] == 0x25) {
            guid = BleUuids.WRITE_EXTENDED_UUID;
        } else {
            guid = BleUuids.WRITE_UUID;
        }
        this.writeCharacteristic(guid, data);
    }


    public byte[] buildIndexPacket(int index) {

        // Command 0x51 with the index as its only payload byte.
        byte command = encodeCommand(0x05, 0x01);
        ArrayList<Byte> arrayList = new ArrayList<>();
        arrayList.add((byte) index);
        return buildFrame(true, command, arrayList);
    }

    public byte[] buildOptionPacket(int index, int length, int options) {

        // Command 0x50. Option 0 sends option, index and length; option 1 sends the option alone.
        // Any other option returns null with no frame, so callers must check before writing.
        byte command = encodeCommand(0x05, 0x00);
        ArrayList<Byte> arrayList = new ArrayList<>();
        if (options == 0) {
            arrayList.add((byte) options);
            arrayList.add((byte) index);
            arrayList.add((byte) length);
        } else if (options == 1) {
            arrayList.add((byte) options);
        } else {
            return null;
        }

        return buildFrame(true, command, arrayList);
    }

    public boolean isScanning() {
        return scanning;
    }

    public byte[] buildSelectPacket(int index) {

        // Command 0x53 with the index as its only payload byte.
        byte command = encodeCommand(0x05, 0x03);
        ArrayList<Byte> arrayList = new ArrayList<>();
        arrayList.add((byte) index);

        return buildFrame(true, command, arrayList);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            LogUtil.logErrorWithCaller(tag, "+++ ON SERVICES DISCOVERED +++");
            // Each service with the expected UUID replaces the characteristic list and starts
            // enableNotifications. A service that does not match leaves the list empty, and
            // isConnected stays false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> list = gatt.getServices();
                for (BluetoothGattService x : list) {
                    if (x.getUuid().equals(BleUuids.SERVICE_UUID)) {
                        LogUtil.logInfo("=======================走新协议============================="+x.getUuid());
                        this.characteristics = x.getCharacteristics();
                        enableNotifications();
                    }
                }
            } else {
                // On a failed discovery this sleeps 2 s on the binder callback thread, then asks
                // again. There is no retry limit, and what 6 still reports the failed status right
                // away.
                Thread.sleep(2000);
                gatt.discoverServices();
                LogUtil.logWarn(tag, String.format("%s：（%s）发现并连接服务失败，状态%d，正在重新发现并连接...", wristband.getName(), wristband.getAddress(), status));
            }
            if (this.callbackHandler != null) {
                Message msg = Message.obtain();
                msg.obj = new Object[]{status};
                msg.what = 6;
                callbackHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        try {
            // Needs a GATT handle, a chosen band, a discovered characteristic list and the
            // connected flag. The list fills only in onServicesDiscovered, so this is still false
            // right after the link comes up.
            return gatt != null && wristband != null && characteristics.size() != 0 && this.connected;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 设置数据同步模式
     *
     * @param value 0x00-标示开始 0x02-标示结束
     * @return
     */
    public byte[] buildModePacket(int value) {

        byte command = encodeCommand(0x05, 0x02);
        ArrayList<Byte> arrayList = new ArrayList<>();
        arrayList.add((byte) value);
        // Opening sync mode (0) makes writeDataToWristBand pass only 0x52 frames until mode 2 is
        // built or a 0x52 reply ends it. Only values 0 and 2 change the flag; the flag changes
        // when the frame is built, not when it is sent.
        if (value == 0) waitingReply = true;
        else if (value == 2) waitingReply = false;
        return buildFrame(true, command, arrayList);
    }

    public void disconnect() {
        LogUtil.logInfoWithCaller(tag, "执行discnt");
        try {
            // Returns early when no GATT is held, so repeated calls do nothing.
            if(this.gatt==null ){
                return;
            }
            // Drops all queued writes first, so nothing left in the queue is sent after
            // disconnect. Then disconnect, refresh and close run in that order before the handle
            // is released.
            CommandQueue.getInstance().clear();
            this.gatt.disconnect();
            this.refreshGattCache(this.gatt);
            this.gatt.close();
            gatt = null;
            LogUtil.logInfoWithCaller(tag, "执行discnt");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void enableNotifications() {

        // Handles every discovered characteristic. Each write characteristic sends what 2, so a
        // band with both write UUIDs sends it twice. Notify setup for the secondary and primary
        // UUIDs may run in one pass, each with its own 5 s timer.
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (BleUuids.WRITE_UUID.equals(characteristic.getUuid()) || BleUuids.WRITE_EXTENDED_UUID.equals(characteristic.getUuid())) {
                if (this.callbackHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = 2;
                    this.callbackHandler.sendMessage(msg);
                }
            }
            if (BleUuids.NOTIFY_SECONDARY_UUID.equals(characteristic.getUuid())) {
                // Arms the secondary notify channel. If the first descriptor write is refused, it
                // waits 150 ms on the callback thread and tries once more, and a second refusal
                // tears the link down through reportDisconnected.
                if (setNotification(characteristic, true)) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyStep = 3;
                        }
                    }, 5000);
                } else {
                    LogUtil.logInfoWithCaller(tag, "特征（UUID:" + characteristic.getUuid().toString() + "）设置成notify失败");
                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {
                    }
                    LogUtil.logInfoWithCaller(tag, "特征（UUID:" + characteristic.getUuid().toString() + "）设置成notify重试");
                    if (!setNotification(characteristic, true)) {
                        LogUtil.logInfoWithCaller(tag, "特征（UUID:" + characteristic.getUuid().toString() + "）设置成notify重试失败");
                        reportDisconnected();
                    }

                }

            }

            if (BleUuids.NOTIFY_UUID.equals(characteristic.getUuid())) {
                // Arms the primary notify channel with the same single retry. After a successful
                // start, a 5 s delay passes before the device info query (0x00) and status query
                // (0x01) are queued, so the band's first replies arrive after notifications are
                // live.
                if (setNotification(characteristic, true)) {
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyStep = 2;

                            byte[] deviceInitReq = buildDeviceInfoQuery();
                            QueuedTask deviceInitTask
                                    = new QueuedTask(context, deviceInitReq);

                            CommandQueue.getInstance().addTask(deviceInitTask);

                            byte[] statusInitReq = buildStatusQuery();
                            QueuedTask statusInitTask
                                    = new QueuedTask(context, statusInitReq);

                            CommandQueue.getInstance().addTask(statusInitTask);

                        }
                    }, 5000);
                } else {
                    LogUtil.logInfoWithCaller(tag, "特征（UUID:" + characteristic.getUuid().toString() + "）设置成notify失败");
                    try {
                        Thread.sleep(150);
                    } catch (Exception e) {
                    }
                    LogUtil.logInfoWithCaller(tag, "特征（UUID:" + characteristic.getUuid().toString() + "）设置成notify重试");
                    if (!setNotification(characteristic, true)) {
                        LogUtil.logInfoWithCaller(tag, "特征（UUID:" + characteristic.getUuid().toString() + "）设置成notify重试失败");
                        reportDisconnected();
                    }
                }

            }

        }

    }

    public byte[] buildVersionQuery() {

        // Command 0x1A with no payload.
        byte command = encodeCommand(0x01, 0x0a);
        return buildFrameFromByteArrays(true, command, null);
    }

    public byte[] buildStatusQuery() {
        // Command 0x01 with no payload, queued after the primary notify channel is armed.
        byte command = encodeCommand(0x00, 0x01);
        return buildFrameFromByteArrays(true, command, null);
    }

    /**
     * 获取设置信息
     */
    public byte[] buildDeviceInfoQuery() {

        // Command 0x00 with no payload, the first query queued once notifications are on.
        byte command = encodeCommand(0x00, 0x00);
        return buildFrameFromByteArrays(true, command, null);
    }

    public byte[] buildTimeSync() {

        // Time sync with command 0x10 and six bytes: year minus 2000, month minus one, day minus
        // one, hour, minute, second. For example, the year 2024 is sent as 24.
        DateUtil d = new DateUtil();
        LogUtil.logInfoWithCaller(tag, d.getDateString());

        byte[] date = new byte[]{
                (byte) (d.getYear() - 2000),
                (byte) (d.getMonth() - 1),
                (byte) (d.getDay() - 1),
                (byte) (d.getHour()),
                (byte) (d.getMinute()),
                (byte) (d.getSecond())
        };

        byte command = encodeCommand(0x01, 0x00);
        ArrayList<byte[]> pv = new ArrayList<>();
        pv.add(date);

        return buildFrameFromByteArrays(true, command, pv);
    }

    public void clearAllSchedules() {
        LogUtil.logDebug(tag,"clearAllSchedule:isBluetoothState");
        // Command 0x13 with first byte 0x01, the same command sendScheduleWithText uses with 0x00
        // and sendScheduleDelete with 0x02. It does not check isReady.
        ArrayList<byte[]> clear = new ArrayList<>();
        byte[] clea = new byte[1];
        clea[0] = (byte) 0x01;
        clear.add(clea);
        byte[] clu = buildFrameFromByteArrays(true, encodeCommand(0x01, 0x13), clear);

        QueuedTask task = new QueuedTask(context, clu);
        CommandQueue.getInstance().addTask(task);
    }

    /**
     * Same result as isConnected. sendScheduleDelete uses it as its gate.
     */
    public boolean isReady(){
        if(isConnected()){
            return true;
        }

        return false;
    }

    /**
     * 固件升级命令: asks the band to restart into its firmware-upgrade (DFU) mode. No payload.
     */
    public byte[] buildFirmwareUpgradePacket() {

        // Command 0x02 with no payload.
        byte command = encodeCommand(0x00, 0x02);
        return buildFrameFromByteArrays(true, command, null);
    }

    /**
     * 震动模式 (command 0x17). Payload: action, mode, count, then the bytes of modes if any.
     * Action 2 plays one mode for a preview (mode index, repeat count), action 3 saves the whole
     * list of modes.
     */
    public byte[] buildShockModePacket(int action, int mode, int count, ArrayList<Byte> modes) {
        byte command = encodeCommand(0x01, 0x07);
        ArrayList<Byte> arrayList = new ArrayList<>();
        arrayList.add((byte) action);
        arrayList.add((byte) mode);
        arrayList.add((byte) count);
        if (modes != null) {
            arrayList.addAll(modes);
        }
        return buildFrame(true, command, arrayList);
    }

    /**
     * 同步中途命令
     */
    public byte[] buildSyncQuery() {

        // Command 0x03 with no payload.
        byte command = encodeCommand(0x00, 0x03);
        return buildFrameFromByteArrays(true, command, null);
    }



    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        // Rebuilds frames from the three notify characteristics. A frame can span several
        // notifications, and the header gives the payload length: byte 3 for 0x22 and 0x23 frames,
        // or bytes 3 and 4 little-endian for 0x25 frames, which have a 5-byte header.
        if (uuid.equals(BleUuids.NOTIFY_UUID) || uuid.equals(BleUuids.NOTIFY_SECONDARY_UUID)
                || uuid.equals(BleUuids.NOTIFY_THIRD_UUID)) {
            byte[] mData = characteristic.getValue();

            if (mData == null || mData.length == 0)
                return;
            // At a frame start, a first byte other than 0x22, 0x23 or 0x25 is reported as the
            // three-byte marker FF FF FF. The packet is still buffered, and because expectedLength
            // stays -100 the check below delivers it right away as a frame.
            if (awaitingHeader) {
                expectedLength = -100;
                if(mData[0] == 0x23 || mData[0] == 0x22 || mData[0] == 0x25){
                    if (mData[0] == 0x25){
                        if(mData.length>=5) {
                            expectedLength = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(mData, 3, 5));
                        }
                    }else if (mData.length >= 4) {
                        expectedLength = ((((int) mData[3])) & 0xff);
                    }
                    LogUtil.logInfo("理论数据的长度--->"+expectedLength);
                    LogUtil.logInfo("理论接收原始数据--->"+toHex(mData));
                }else {
                    LogUtil.logInfo("该数据第一个包错误--->"+toHex(mData));
                    handleResponse(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
                }
            }else{
                // Mid-frame, a packet that looks like a fresh header (known first byte, 0xFF,
                // command not 0xFF) means the rest of the old frame was lost. The marker is
                // reported, the partial buffer is dropped, and the new header's length is used.
                if(mData.length >= 4 && (mData[0] == 0x22 || mData[0] == 0x23 || mData[0] == 0x25) && mData[1] == (byte)0xff&& mData[2] != (byte)0xff){
                    byte[] response = new byte[3];
                    response[0] = (byte) 0xFF;
                    response[1] = (byte) 0xFF;
                    response[2] = (byte) 0xFF;
                    handleResponse(response);
                    buffer = new byte[0];
                    if (mData[0] == 0x25){
                        if(mData.length>=5) {
                            expectedLength = ByteUtils.bytesToIntLittleEndian(Arrays.copyOfRange(mData, 3, 5));
                        }
                    }else {
                        expectedLength = ((((int) mData[3])) & 0xff);
                    }
                    LogUtil.logInfo("发生了蓝牙数据掉包异常,问题数据已剔除.....");
                    LogUtil.logInfo("理论数据的长度--->"+expectedLength);
                    LogUtil.logInfo("理论接收原始数据--->"+toHex(mData));
                }
            }
            buffer = concat(buffer, mData);
            try {

                boolean check = false;

                // Complete when payload bytes reach the declared length. A 0x23 frame that
                // declares 30 bytes and first arrives as 20 bytes has 16 payload bytes and waits;
                // a second 14-byte packet makes 34 - 4 = 30, and the frame is delivered.
                int length = buffer.length;

                if (buffer[0]==0x25){
                    if ((length - 5) < expectedLength) {
                        check = false;
                    } else {
                        check = true;
                    }
                }else{
                    if ((length - 4) < expectedLength) {
                        check = false;
                    } else {
                        check = true;
                    }


                }

                if (check) {

                    awaitingHeader = true;
                    handleResponse(buffer);
                    LogUtil.logInfo("接收数据长度--->"+ (buffer.length-4));
                    LogUtil.logInfo("接收原始数据--->"+toHex(buffer));
                    buffer = new byte[0];
                } else {
                    awaitingHeader = false;
                }
            } catch (Exception ex) {

                // Any exception while checking makes the next packet count as a frame start,
                // though buffer keeps its bytes.
                awaitingHeader = true;
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        try {
            LogUtil.logErrorWithCaller(tag, "+++ ON CHARACTERISTIC WRITE +++");
            // Whether the write passed or failed, and even if logging throws, the queue is told
            // the write ended, so a failed write does not stall later tasks.
            if (status == 0)
                LogUtil.logWarn(tag, "写入Characteristic成功：" + status);
            else LogUtil.logWarn(tag, "写入Characteristic失败：" + status);
            CommandQueue.getInstance().onWriteFinished();
        } catch (Exception e) {
            CommandQueue.getInstance().onWriteFinished();
            e.printStackTrace();
        }

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        try {
            LogUtil.logErrorWithCaller(tag, "+++ ON CONNECTION STATE CHANGE +++ " + status + " " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Clean disconnect: sends what 3 with false, resets state, then closes the
                // callback's GATT and clears its cache. this.gatt is not set to null here, unlike
                // in disconnect.
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    if (this.callbackHandler != null) {

                        Message msg = Message.obtain();
                        msg.obj = new Object[]{false};
                        msg.what = 3;
                        callbackHandler.sendMessage(msg);
                    }
                    resetState();
                    if (null == gatt) {
                        return;
                    }
                    try {
                        gatt.close();
                        refreshGattCache(gatt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    awaitingHeader = true;
                    return;
                } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // Link is up: the band type comes from the stored band's name, and
                    // discoverServices runs 2 s later on the handler thread. The connected flag
                    // and what 3 with true are set at once, although isConnected waits for
                    // discovery.
                    this.gatt = gatt;
                    if (wristband != null) {
                        bandType = parseBandType(wristband.getName());
                        LogUtil.logError("现在连接的设备 :" + wristband.getName());
                    }
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    }, 2000);
                    this.connected = true;
                    awaitingHeader = true;
                    if (this.callbackHandler == null) {
                        return;
                    }
                    Message msg = Message.obtain();
                    msg.obj = new Object[]{true};
                    msg.what = 3;
                    callbackHandler.sendMessage(msg);
                    return;
                } else {
                    resetState();
                    return;
                }
            }
            // Status 8 or 19 does the same cleanup as a clean disconnect (reset, refresh, close,
            // what 3 false) and also resets the frame parser.
            if ((status == 8) || (status == 19)) {
                //通过反射清楚gatt缓存
                resetState();
                awaitingHeader = true;
                refreshGattCache(gatt);
                gatt.close();
                if (this.callbackHandler == null) {
                    return;
                }
                Message msg = Message.obtain();
                msg.obj = new Object[]{false};
                msg.what = 3;
                callbackHandler.sendMessage(msg);
                return;
            }
            // Status 133 closes first, then resets state and refreshes the cache, and reports
            // false.
            if (status == 133) {
                gatt.close();
                resetState();
                refreshGattCache(gatt);

                if (this.callbackHandler == null) {
                    return;
                }
                Message msg = Message.obtain();
                msg.obj = new Object[]{false};
                msg.what = 3;
                callbackHandler.sendMessage(msg);
                return;
            }
            // Any other non-success status also closes the GATT, resets and reports false.
            gatt.close();
            resetState();
            refreshGattCache(gatt);
            if (this.callbackHandler == null) {
                return;
            }
            Message msg = Message.obtain();
            msg.obj = new Object[]{false};
            msg.what = 3;
            callbackHandler.sendMessage(msg);
        } catch (Exception e) {
            // If the handling above throws, state is reset, the cache refreshed, a fixed-action
            // broadcast sent through the context, and false reported to the handler.
            resetState();
            e.printStackTrace();
            refreshGattCache(gatt);
            Intent localIntent = new Intent("com.kunket.healthy.version_v3.ACTION_TIME_SERVICE");
            context.sendBroadcast(localIntent);

            if (this.callbackHandler == null) {
                return;
            }
            Message msg = Message.obtain();
            msg.obj = new Object[]{false};
            msg.what = 3;
            callbackHandler.sendMessage(msg);


        }


    }

    private void handleResponse(byte[] value) {

        // Every value of three or more bytes goes to the handler as what 4 with its command byte
        // (index 2) and the whole array, including the FF FF FF marker.
        if (value.length >= 3) {
            if (this.callbackHandler != null) {
                Message msg = Message.obtain();
                msg.obj = new Object[]{value[2], value};
                msg.what = 4;
                callbackHandler.sendMessage(msg);
            }


            // 0x52 is the reply to sendNotifyText and buildModePacket. Each one moves textIndex
            // on. When it reaches texts.size(), the mode-2 end frame is queued and the index goes
            // back to 0 after 15 s; otherwise the next text is sent.
            if (value[2] == 0x52) {
                textIndex++;

                if (textIndex == texts.size()) {
                    byte[] status = this.buildModePacket(2);
                    QueuedTask statusTask = new QueuedTask(context, status);
                    CommandQueue.getInstance().addTask(statusTask);

                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            textIndex = 0;
                        }
                    }, 15000);
                }

                if (textIndex < texts.size()) sendNotifyText(texts.get(textIndex));

                if (this.callbackHandler != null) {
                    Message msg = Message.obtain();
                    msg.obj = new Object[]{texts.size(), textIndex};
                    // what 5 is BandHandler's progress message (what 4 would cast these Integers to Byte)
                    msg.what = 5;
                    callbackHandler.sendMessage(msg);
                }

                if (value.length > 4 && (value[4] == 0x02 || value[4] == 0x00 || value[4] == 0x06)) {
                    this.waitingReply = false;
                }

                LogUtil.logInfo("============>" + textIndex);
            }
        }
    }


    @SuppressLint("NewApi")
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            LogUtil.logErrorWithCaller(tag, "+++ ON LE SCAN +++");
            LogUtil.logInfoWithCaller(tag, String.format("手环设备：%s（%s）" + rssi, device.getName(), device.getAddress()));
            WristBand wristBand = TextUtils.isEmpty(device.getName()) ?
                    new WristBand(parseDeviceName(scanRecord), device.getAddress(), rssi) :
                    new WristBand(device.getName(), device.getAddress(), rssi);
            if(callbackHandler!=null) {
                Message msg = Message.obtain();
                msg.obj = new Object[]{wristBand};
                msg.what = 1;
                callbackHandler.sendMessage(msg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Walks the advertising data as length-type-data entries and returns the first entry whose
     * type is 0x09. It stops at a zero or negative length byte, or at an entry that would run past
     * the array. With no match it returns "Bracelet-XXXX".
     */
    private String parseDeviceName(byte[] scanRecord) {
        int index = 0;
        while(index < scanRecord.length) {
            int len = scanRecord[index];
            if(len <= 0 || index + 1 + len > scanRecord.length) break;
            byte type = scanRecord[index + 1];
            int size = len - 1;
            byte[] data = new byte[size];
            for(int i = 0; i < size; i++) data[i] = scanRecord[index + 1 + i + 1];
            // swap byte pairs when the data length is even, otherwise copy as is
            byte[] copy = new byte[data.length];
            int i = 0;
            while (i < data.length) {
                // Even-length data has each byte pair swapped, so 41 42 43 44 becomes 42 41 44 43;
                // odd-length data is copied as is.
                if (size > 0 && size % 2 == 0) {
                    copy[i] = data[i + 1];
                    copy[i + 1] = data[i];
                    i += 2;
                } else {
                    copy[i] = data[i];
                    i++;
                }
            }
            // Moves past the length byte and len further bytes, to the next entry.
            index = index + 1 + len;
            System.out.println("len=" + len + ";type:" + type + " hex:" + toHex(copy));
            if (type == 0x09) {
                return AppConstants.bytesToString(copy);
            }
        }
        return "Bracelet-XXXX";
    }


    // Scan callback used on API 21 and above
    @TargetApi(21)
    private class ScanResultCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            try {
                BluetoothDevice device = result.getDevice();
                LogUtil.logErrorWithCaller(tag, "+++ ON LE SCAN +++");
                LogUtil.logInfoWithCaller(tag, String.format("手环设备：%s（%s）" + callbackType, device.getName(), device.getAddress()));
                WristBand wristBand = TextUtils.isEmpty(device.getName()) ?
                        new WristBand(parseDeviceName(result.getScanRecord().getBytes()), device.getAddress(), result.getRssi()) :
                        new WristBand(device.getName(), device.getAddress(), result.getRssi());
                if(callbackHandler!=null) {
                    Message msg = Message.obtain();
                    msg.obj = new Object[]{wristBand};
                    msg.what = 1;
                    callbackHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    }

}
