package com.pelmenex.android_pelmenex_ble.b;

import java.util.UUID;

/**
 * GATT identifiers of the band: one service holding the write and notify characteristics.
 * The values are this project's own (the band stand-in in stubs/band uses the same constants);
 * only the descriptor is the standard Client Characteristic Configuration (0x2902).
 */
public final class BleUuids {
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID SERVICE_UUID = UUID.fromString("5a3c0001-7e2b-4d1f-9c60-2b8a51f0e7d4");

    /** frames starting 0x21 */
    public static final UUID WRITE_UUID = UUID.fromString("5a3c0002-7e2b-4d1f-9c60-2b8a51f0e7d4");

    /** frames starting 0x25 */
    public static final UUID WRITE_EXTENDED_UUID = UUID.fromString("5a3c0003-7e2b-4d1f-9c60-2b8a51f0e7d4");

    public static final UUID NOTIFY_UUID = UUID.fromString("5a3c0004-7e2b-4d1f-9c60-2b8a51f0e7d4");

    public static final UUID NOTIFY_SECONDARY_UUID = UUID.fromString("5a3c0005-7e2b-4d1f-9c60-2b8a51f0e7d4");

    public static final UUID NOTIFY_THIRD_UUID = UUID.fromString("5a3c0006-7e2b-4d1f-9c60-2b8a51f0e7d4");

    private BleUuids() {
    }
}
