package com.normevia.heart.util.i6update;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The service UUIDs an advertisement lists (16-bit and 128-bit, complete or incomplete lists).
 */
public final class ScanRecordParser {
	private ScanRecordParser() {
	}

	public static List<UUID> parseUuids(byte[] scanRecord) {
		List<UUID> uuids = new ArrayList<UUID>();
		int i = 0;
		while (scanRecord != null && i + 1 < scanRecord.length) {
			int length = scanRecord[i] & 0xff;
			if (length == 0 || i + length >= scanRecord.length) {
				break;
			}
			int type = scanRecord[i + 1] & 0xff;
			int end = i + length + 1;
			if (type == 0x02 || type == 0x03) {
				for (int j = i + 2; j + 2 <= end; j += 2) {
					int short16 = (scanRecord[j] & 0xff) | (scanRecord[j + 1] & 0xff) << 8;
					uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16)));
				}
			} else if (type == 0x06 || type == 0x07) {
				for (int j = i + 2; j + 16 <= end; j += 16) {
					long msb = 0, lsb = 0;
					for (int k = 0; k < 8; k++) {
						lsb |= (scanRecord[j + k] & 0xffL) << (8 * k);
						msb |= (scanRecord[j + 8 + k] & 0xffL) << (8 * k);
					}
					uuids.add(new UUID(msb, lsb));
				}
			}
			i = end;
		}
		return uuids;
	}
}
