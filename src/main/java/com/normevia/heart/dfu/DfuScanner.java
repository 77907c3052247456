/*
 * Finds Bluetooth LE devices for a firmware update and keeps two lists: bonded devices, loaded
 * once at construction, and devices seen during a five-second LE scan whose advertisements match
 * the service UUID. The scan callback posts every sighting to the main thread. There, RSSI values
 * of bonded entries are refreshed and matching devices are added to the scan results. Callers
 * start a scan with startScanIfIdle and then query by address, by address plus a "dfu" name, or by
 * name alone. Each lookup searches scan results before bonded devices and stops a running scan
 * when it finds a match.
 */
package com.normevia.heart.dfu;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.normevia.heart.model.AdvertisementParser;
import com.normevia.heart.model.DeviceInfo;
import com.normevia.heart.util.HeartUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.belveto.framework.controller.util.imp.log.Logs;

/**
 * 管理本地DFU升级扫描结果的类
 */

public class DfuScanner {
    /**
     * True from startLeScan until stopScan; it keeps a second scan from starting and lets the
     * timed stop skip a scan that is already stopped.
     */
    private boolean isScanning;
    private BluetoothAdapter bluetoothAdapter;

    private final ArrayList<DeviceInfo> scanResults;
    private final ArrayList<DeviceInfo> cachedDevices;
    /**
     * One key object is reused by updateRssi for every lookup, so an RSSI update searches without
     * building a new DeviceInfo.
     */
    private final DeviceInfo.LookupKey lookupDevice;
    private final BluetoothAdapter.LeScanCallback leScanCallback;
    private UUID serviceUuid;
    private boolean strictMatch;

    //构造方法
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public DfuScanner(Context context, UUID serviceUuid, boolean strict) {
        this.isScanning = false;
        this.scanResults = new ArrayList<DeviceInfo>();
        this.cachedDevices = new ArrayList<DeviceInfo>();
        this.lookupDevice = new DeviceInfo.LookupKey();
        // Created before serviceUuid and strictMatch are assigned; it reads both fields when each
        // advertisement arrives, not when it is created.
        this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                if (device == null) {
                    return;
                }
                // Posted for every advertisement, matching or not, so bonded devices get a fresh
                // RSSI even when their packet fails the UUID check.
                postRssiUpdate(device, rssi);
                try {
                    // A malformed packet that makes parsing throw lands in the catch below; only
                    // that packet is dropped and the scan continues.
                    final boolean matchResult = AdvertisementParser.matches(scanRecord, DfuScanner.this.serviceUuid, strictMatch);
                    if (matchResult) {
                        final String name = AdvertisementParser.parseName(scanRecord);
                        postDeviceFound(device, name, rssi, false);
                    }
                } catch (Exception exception) {
                    Logs.logPint("DFUScanner", "Invalid data in Advertisement packet " + exception.toString());
                }
            }
        };
        this.serviceUuid = new ParcelUuid(serviceUuid).getUuid();
        this.strictMatch = strict;
        this.bluetoothAdapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Runs only here, so devices bonded after construction never enter the cached list through
        // this class.
        this.loadBondedDevices();
    }

    /**
     * 主线程中更新Rssi值
     * @param bluetoothDevice
     * @param n
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void postRssiUpdate(final BluetoothDevice bluetoothDevice, final int n) {
        // Both list updates run on the main looper, so the lists are changed from one thread and
        // not from the scan callback's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DfuScanner.this.updateRssi(bluetoothDevice.getAddress(), n);
            }
        });
    }

    /**
     * 主线程中添加扫描到的设备信息
     * @param bluetoothDevice
     * @param s
     * @param n
     * @param b
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void postDeviceFound(final BluetoothDevice bluetoothDevice, final String s, final int n, final boolean b) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DfuScanner.this.addScanResult(new DeviceInfo(bluetoothDevice, s, n, b));
            }
        });
    }

    /**
     * 格式化蓝牙地址
     * @param s
     * @return
     */
    private String normalizeAddress(final String s) {
        // Drops the last colon-separated part and lowercases the rest, e.g. "AA:BB:CC:DD:EE:FF"
        // becomes "aa:bb:cc:dd:ee", so addresses that differ only in their final byte compare
        // equal; a string without a colon gives an empty result, and a null argument throws.
        final int lastIndex = s.lastIndexOf(":");

        String substring = "";

        if (lastIndex != -1) {
            substring = s.substring(0, lastIndex).toLowerCase();
        }

        return substring;
    }

    /**
     * 蓝牙设备扫描
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startScan() {
        // Old results are cleared first, so later lookups see only devices reported by this scan
        // plus the bonded ones.
        this.clearScanResults();
        this.bluetoothAdapter.startLeScan(this.leScanCallback);
        this.isScanning = true;
        // Ends the scan after 5000 ms unless stopScan already ran; the isScanning check avoids a
        // second stopLeScan call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScanning) {
                    stopScan();
                }
            }
        }, 5000L);
    }

    /**
     * 停止蓝牙设备扫描
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopScan() {
        if (this.isScanning) {
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
            this.isScanning = false;
        }
    }

    /**
     * 加载已绑定的设备信息
     */
    private void loadBondedDevices() {
        final Iterator<BluetoothDevice> iterator = this.bluetoothAdapter.getBondedDevices().iterator();
        while (iterator.hasNext()) {
            final BluetoothDevice device = iterator.next();
            // Bonded devices get -1000 as a placeholder RSSI until updateRssi receives one of
            // their advertisements; the last argument is true here and false for scanned entries.
            this.addCachedDevice(new DeviceInfo(device, device.getName(), -1000, true));
        }
    }

    /**
     * 通过设备地址查找设备信息
     * @param s
     * @return
     */
    public BluetoothDevice findDeviceByAddress(final String s) {
        // Scan results are searched before bonded devices, so a freshly seen device wins over a
        // bonded entry with the same normalized address; both sides go through normalizeAddress,
        // not an exact string compare.
        BluetoothDevice device = null;
        Iterator<DeviceInfo> iterator = this.scanResults.iterator();
        while (iterator.hasNext()) {
            device = iterator.next().device;
            if (device != null && this.normalizeAddress(device.getAddress()).equals(this.normalizeAddress(s))) {
                // A hit stops the scan, so no further results are added until startScanIfIdle runs
                // again.
                this.stopScan();
                return device;
            }
        }
        iterator = this.cachedDevices.iterator();

        while (iterator.hasNext()) {
            device = iterator.next().device;
            if (device != null && this.normalizeAddress(device.getAddress()).equals(this.normalizeAddress(s))) {
                this.stopScan();
                return device;
            }
        }

        return null;
    }

    /**
     * 清空设备列表
     */
    public void clearScanResults() {
        this.scanResults.clear();
    }

    /**
     * 添加已绑定的设备
     * @param deviceInfo
     */
    public void addCachedDevice(final DeviceInfo deviceInfo) {
        this.cachedDevices.add(deviceInfo);
    }

    /**
     * 通过设备地址更新Rssi值
     * @param address
     * @param rssi
     */
    public void updateRssi(final String address, final int rssi) {
        // ArrayList.indexOf calls the key's equals on each entry, so a match depends on how the
        // key compares its address with a DeviceInfo; only bonded entries change here, and scanned
        // ones get their RSSI through addScanResult.
        this.lookupDevice.address = address;
        final int index = this.cachedDevices.indexOf(this.lookupDevice);

        if (index >= 0) {
            this.cachedDevices.get(index).rssi = rssi;
        }
    }

    /**
     * 通过设备地址查找DFU模式的设备
     * @param s
     * @return
     */
    public BluetoothDevice findDfuDevice(final String s) {

        Iterator<DeviceInfo> iterator = this.scanResults.iterator();
        BluetoothDevice bluetoothDevice;
        while (iterator.hasNext()) {
            final DeviceInfo deviceInfo = iterator.next();
            bluetoothDevice = deviceInfo.device;
            // Uses the same search order as findDeviceByAddress, but the entry must also have a
            // name containing "dfu" in any letter case, e.g. "MyDfuTag" matches while a null name
            // never does.
            if (bluetoothDevice != null && this.normalizeAddress(bluetoothDevice.getAddress()).equals(this.normalizeAddress(s)) && deviceInfo.name != null && deviceInfo.name.toLowerCase().contains("dfu")) {
                this.stopScan();
                return bluetoothDevice;
            }
        }
        iterator = cachedDevices.iterator();
        while (iterator.hasNext()) {
            final DeviceInfo deviceInfo = iterator.next();
            bluetoothDevice = deviceInfo.device;
            if (bluetoothDevice != null && this.normalizeAddress(bluetoothDevice.getAddress()).equals(this.normalizeAddress(s)) && deviceInfo.name != null && deviceInfo.name.toLowerCase().contains("dfu")) {
                this.stopScan();
                return bluetoothDevice;
            }
        }

        return null;
    }

    /**
     * 开始扫描
     */
    public void startScanIfIdle() {
        // Calling this during a scan does nothing, so the running scan keeps its results and its
        // original five-second deadline.
        if (!this.isScanning) {
            this.startScan();
        }
    }

    /**
     * 添加扫描到的设备信息
     * @param deviceInfo
     */
    public void addScanResult(final DeviceInfo deviceInfo) {
        // Devices already in the bonded list are not added again as scan results. A repeated
        // sighting only refreshes the stored RSSI, so each device appears once per scan, as judged
        // by DeviceInfo equality.
        if (this.cachedDevices.contains(deviceInfo)) {
            return;
        }
        final int n = this.scanResults.indexOf(deviceInfo);
        if (n >= 0) {
            this.scanResults.get(n).rssi = deviceInfo.rssi;
            return;
        }
        this.scanResults.add(deviceInfo);
    }

    /**
     * 查找DFU模式的设备
     * @return
     */

    public BluetoothDevice findUpdateDevice() {
        // Returns the first device whose name is non-empty and contains "dfu", without comparing
        // addresses and checking scan results first; when several such devices exist, the earliest
        // stored one wins.
        for (DeviceInfo info: this.scanResults) {
            final BluetoothDevice bluetoothDevice = info.device;
            Log.d("hinteen", "getUpdateBluetoothDevice: name " + info.name);
            if (bluetoothDevice != null && !HeartUtils.isEmptyValue(info.name)
                    && info.name.toLowerCase().contains("dfu")) {
                this.stopScan();
                return bluetoothDevice;
            }
        }

        for (DeviceInfo info: this.cachedDevices) {
            final BluetoothDevice bluetoothDevice = info.device;
            if (bluetoothDevice != null && !HeartUtils.isEmptyValue(info.name)
                    && info.name.toLowerCase().contains("dfu")) {
                this.stopScan();
                return bluetoothDevice;
            }
        }

        return null;
    }

}
