/*
 * Builds an outgoing payload in an in-memory byte buffer. Every numeric writer ends in writeByte,
 * and subclasses read the buffer back.
 */
package org.belveto.framework.model.httpMode;

import java.io.ByteArrayOutputStream;

import org.belveto.framework.controller.util.imp.log.Logs;

public class SocketPackage extends Request {
	protected ByteArrayOutputStream os = new ByteArrayOutputStream();

	/**
	 * 写入一个字节
	 * 
	 * @param b
	 */
	public void writeByte(int b) {
		byte temp = (byte) b;
		os.write(temp);

	}

	/**
	 * 写入字节数通
	 * 
	 * @param barray
	 */
	public void writeBytes(byte[] barray) {
		try {
			os.write(barray);
		} catch (Exception e) {
			Logs.logE(e);
		}
	}

	/**
	 * 写入Int
	 * 
	 * @param b
	 */
	public void writeInt(int b) {

		// Uses only the low 16 bits and writes four bytes; 0x1234 gives 01, 02, 03, 04.
		writeShort((b >>> 8) & 0xff);
		writeShort(b & 0xff);
	}

	/**
	 * 写入LONG
	 * 
	 * @param b
	 */
	public void writeLong(long b) {

		// Sends each of the low four bytes through writeInt, so 16 bytes are written in all.
		writeInt((int) ((b >>> 24) & 0xff));
		writeInt((int) ((b >>> 16) & 0xff));
		writeInt((int) ((b >>> 8) & 0xff));
		writeInt((int) (b & 0xff));
	}

	/**
	 * 写入Short
	 * 
	 * @param b
	 */
	public void writeShort(int b) {

		// Splits only the low eight bits into two nibbles, one byte each; 0xAB writes 0x0A and
		// then 0x0B.
		writeByte((b >>> 4) & 0xf);
		writeByte(b & 0xf);
	}

	/**
	 * 写入String
	 * 
	 * @param str
	 */
	public void writeString(String str) {
		if (str == null) {
			return;
		}
		// Uses the platform default charset.
		writeBytes(str.getBytes());
	}

}
