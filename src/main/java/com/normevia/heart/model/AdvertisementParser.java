package com.normevia.heart.model;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Reads a BLE advertisement (length, type, data structures) for the service UUIDs and the name.
 */
public class AdvertisementParser {

	private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

	/**
	 * A null service matches any advertisement; otherwise one of the advertised 16-, 32- or
	 * 128-bit service UUIDs must equal it. strict also requires the flags structure with the LE
	 * general or limited discoverable bit set.
	 */
	public static boolean matches(byte[] scanRecord, UUID service, boolean strict) {
		if (scanRecord == null) {
			return false;
		}
		boolean discoverable = false;
		int i = 0;
		while (i + 1 < scanRecord.length) {
			int length = scanRecord[i] & 0xff;
			if (length == 0 || i + length >= scanRecord.length) {
				break;
			}
			if ((scanRecord[i + 1] & 0xff) == 0x01 && length > 1) {
				discoverable = (scanRecord[i + 2] & 0x03) != 0;
			}
			i += length + 1;
		}
		return (service == null || parseUuids(scanRecord).contains(service)) && (!strict || discoverable);
	}

	/**
	 * The 16-, 32- and 128-bit service UUIDs the advertisement lists (complete or incomplete lists).
	 */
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
			int size = type == 0x02 || type == 0x03 ? 2 : type == 0x04 || type == 0x05 ? 4 : type == 0x06 || type == 0x07 ? 16 : 0;
			for (int j = i + 2; size > 0 && j + size <= end; j += size) {
				uuids.add(size == 16 ? uuidOf128(scanRecord, j) : uuidOfShort(scanRecord, j, size));
			}
			i = end;
		}
		return uuids;
	}

	/**
	 * The complete local name, else the shortened one, else null.
	 */
	public static String parseName(byte[] scanRecord) {
		String shortName = null;
		int i = 0;
		while (scanRecord != null && i + 1 < scanRecord.length) {
			int length = scanRecord[i] & 0xff;
			if (length == 0 || i + length >= scanRecord.length) {
				break;
			}
			int type = scanRecord[i + 1] & 0xff;
			if (type == 0x09 || type == 0x08) {
				String name = new String(scanRecord, i + 2, length - 1, Charset.forName("UTF-8"));
				if (type == 0x09) {
					return name;
				}
				shortName = name;
			}
			i += length + 1;
		}
		return shortName;
	}

	private static UUID uuidOfShort(byte[] data, int offset, int size) {
		long value = 0;
		for (int k = size - 1; k >= 0; k--) {
			value = (value << 8) | (data[offset + k] & 0xff);
		}
		return UUID.fromString(String.format(Locale.US, "%08x", value) + BASE_UUID_TAIL);
	}

	private static UUID uuidOf128(byte[] data, int offset) {
		long msb = 0, lsb = 0;
		for (int k = 15; k >= 8; k--) {
			msb = (msb << 8) | (data[offset + k] & 0xff);
		}
		for (int k = 7; k >= 0; k--) {
			lsb = (lsb << 8) | (data[offset + k] & 0xff);
		}
		return new UUID(msb, lsb);
	}
}
