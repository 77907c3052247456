package com.normevia.heart.util.i6update;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Sends a firmware image to a band in update mode (DfuConfig's service), driven by the
 * "BluetoothGattUpdate" broadcasts: step 1 starts (the characteristics are collected, then the
 * answers switched on), 2 the answers are on, 3 a write is done, 4 an answer came.
 * <pre>
 * CONTROL  01 size(LE32)   start          band: 10 01 result
 *          02 crc32(LE32)  check the image band: 10 02 result
 *          03              restart into it
 *          04              abort
 * PACKET   the image, packetSize bytes a write; after blockSize packets the band answers
 *          11 received(LE32) before the next ones go
 * result 1 = done; any other value fails the update (reported as 0x2000 | result)
 * </pre>
 */
public abstract class UpdateManager {
	private static final int IDLE = 0, CONNECTING = 1, STARTING = 2, SENDING = 3, WAITING = 4, CHECKING = 5;

	/** 1: the application image (stored result 100), 2: the second image (101) */
	public int mode = 1;
	public List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

	private BluetoothDevice device;
	private int state = IDLE;
	private int status;
	private String firmwarePath;
	private byte[] firmware;
	private final Transfer transfer = new Transfer();

	public static class Transfer {
		private int blockSize = 1;
		private int packetSize = 20;
		private int offset;
		private int unanswered;

		public void setBlockSize(int blockSize) {
			this.blockSize = blockSize;
		}
	}

	/** collects the update characteristics into characteristics, then calls enableNotifications */
	protected abstract void discoverCharacteristics();

	/** 0..99 while sending, 100 done, -7 aborted; failed: code of the failure */
	protected abstract void onProgress(int progress, boolean failed);

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
		state = CONNECTING;
	}

	public boolean isUpdating() {
		return state >= STARTING;
	}

	public boolean isConnecting() {
		return state == CONNECTING;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setFirmwarePath(String firmwarePath) {
		this.firmwarePath = firmwarePath;
	}

	public void setFirmwareData(byte[] firmware) {
		this.firmware = firmware;
	}

	public void setPacketSize(int packetSize) {
		transfer.packetSize = packetSize;
	}

	public Transfer getTransfer() {
		return transfer;
	}

	public void enableNotifications() {
		BluetoothGatt gatt = GattHolder.getGatt();
		BluetoothGattService service = gatt.getService(DfuConfig.DFU_SERVICE_UUID);
		BluetoothGattCharacteristic answers = service == null ? null : service.getCharacteristic(DfuConfig.NOTIFY_UUID);
		if (answers == null) {
			fail(0x0101);
			return;
		}
		gatt.setCharacteristicNotification(answers, true);
		BluetoothGattDescriptor config = answers.getDescriptor(DfuConfig.CLIENT_CHARACTERISTIC_CONFIG);
		config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(config);
	}

	public void abort() {
		if (isUpdating()) {
			write(DfuConfig.CONTROL_UUID, new byte[]{0x04});
			state = IDLE;
			onProgress(-7, false);
		}
	}

	public void handleIntent(Intent intent) {
		switch (intent.getIntExtra("step", 0)) {
			case 1:
				if (GattHolder.getGatt() == null || firmware == null || firmware.length == 0) {
					fail(0x0102);
					return;
				}
				characteristics.clear();
				discoverCharacteristics();
				break;
			case 2:
				state = STARTING;
				transfer.offset = 0;
				transfer.unanswered = 0;
				write(DfuConfig.CONTROL_UUID, withInt((byte) 0x01, firmware.length));
				break;
			case 3:
				if (state == SENDING) {
					sendNext();
				}
				break;
			case 4:
				answer(intent.getByteArrayExtra("value"));
				break;
			default:
				break;
		}
	}

	private void answer(byte[] value) {
		if (value == null || value.length < 2 || state < STARTING) {
			return;
		}
		if (value[0] == 0x11 && state != CHECKING) {
			transfer.unanswered = 0;
			state = SENDING;
			sendNext();
		} else if (value[0] == 0x10 && value.length >= 3) {
			if (value[2] != 1) {
				fail(0x2000 | (value[2] & 0xff));
			} else if (value[1] == 0x01) {
				state = SENDING;
				sendNext();
			} else if (value[1] == 0x02) {
				state = IDLE;
				write(DfuConfig.CONTROL_UUID, new byte[]{0x03});
				onProgress(100, false);
			}
		}
	}

	private void sendNext() {
		if (transfer.offset >= firmware.length) {
			state = CHECKING;
			CRC32 crc = new CRC32();
			crc.update(firmware);
			write(DfuConfig.CONTROL_UUID, withInt((byte) 0x02, (int) crc.getValue()));
			return;
		}
		if (transfer.unanswered >= transfer.blockSize) {
			state = WAITING;
			return;
		}
		int end = Math.min(firmware.length, transfer.offset + transfer.packetSize);
		byte[] packet = new byte[end - transfer.offset];
		System.arraycopy(firmware, transfer.offset, packet, 0, packet.length);
		int before = (int) (transfer.offset * 100L / firmware.length);
		transfer.offset = end;
		transfer.unanswered++;
		write(DfuConfig.PACKET_UUID, packet);
		int progress = (int) (transfer.offset * 100L / firmware.length);
		if (progress != before && progress < 100) {
			onProgress(progress, false);
		}
	}

	private void fail(int code) {
		state = IDLE;
		onProgress(code, true);
	}

	private void write(UUID uuid, byte[] value) {
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			if (characteristic.getUuid().equals(uuid)) {
				characteristic.setValue(value);
				GattHolder.getGatt().writeCharacteristic(characteristic);
				return;
			}
		}
		fail(0x0103);
	}

	private static byte[] withInt(byte command, int value) {
		return new byte[]{command, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
	}
}
