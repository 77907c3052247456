/*
 * Formats bytes as hex and packs one to four bytes into an int in either byte order.
 */
package com.pelmenex.android_pelmenex_ble.util;

public class ByteUtils {

	/**
	 * Lowercase, two digits per byte: {0x0A,(byte)0xFF} gives "0aff".
	 */
	public static String bytesToHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		String tmp = null;
		for (byte by : b) {
			tmp = Integer.toHexString(by & 0xFF);
			if (tmp.length() == 1) {
				tmp = "0" + tmp;
			}

			sb.append(tmp);
		}
		return sb.toString();
	}

	/**
	 * Byte 0 is least significant: {0x01,0x02} gives 0x0201 = 513. Arrays of any other length than
	 * one to four give 0.
	 */
	public static int bytesToIntLittleEndian(byte[] $bytes) {
		int ret = 0;
		if ($bytes.length == 1) {
			ret = $bytes[0] & 0xff;
		} else if ($bytes.length == 4) {
			// Masking after each shift drops sign extension from negative bytes; with four bytes
			// the top bit can make the result negative.
			ret = $bytes[0] & 0x000000ff | ($bytes[1] << 8) & 0x0000ff00
					| ($bytes[2] << 16) & 0x00ff0000 | ($bytes[3] << 24)
					& 0xff000000;
		} else if ($bytes.length == 2) {
			ret = $bytes[0] & 0x000000ff | ($bytes[1] << 8) & 0x0000ff00;
		} else if ($bytes.length == 3) {
			ret = $bytes[0] & 0x000000ff | ($bytes[1] << 8) & 0x0000ff00
					| ($bytes[2] << 16) & 0x00ff0000;
		}
		return ret;
	}
	
	/**
	 * Byte 0 is most significant: {0x01,0x02} gives 0x0102 = 258, and again only lengths one to
	 * four are decoded.
	 */
	public static int bytesToIntBigEndian(byte[] $bytes) {
		int ret = 0;
		if ($bytes.length == 1) {
			ret = $bytes[0] & 0xff;
		} else if ($bytes.length == 4) {
			ret = $bytes[3] & 0x000000ff | ($bytes[2] << 8) & 0x0000ff00
					| ($bytes[1] << 16) & 0x00ff0000 | ($bytes[0] << 24)
					& 0xff000000;
		} else if ($bytes.length == 2) {
			ret = $bytes[1] & 0x000000ff | ($bytes[0] << 8) & 0x0000ff00;
		} else if ($bytes.length == 3) {
			ret = $bytes[2] & 0x000000ff | ($bytes[1] << 8) & 0x0000ff00
					| ($bytes[0] << 16) & 0x00ff0000;
		}
		return ret;
	}
}
