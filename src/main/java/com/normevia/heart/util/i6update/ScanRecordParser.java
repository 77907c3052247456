package com.normevia.heart.util.i6update;

import com.normevia.heart.model.AdvertisementParser;

import java.util.List;
import java.util.UUID;

/**
 * The service UUIDs an advertisement lists, as AdvertisementParser reads them.
 */
public final class ScanRecordParser {
	private ScanRecordParser() {
	}

	public static List<UUID> parseUuids(byte[] scanRecord) {
		return AdvertisementParser.parseUuids(scanRecord);
	}
}
