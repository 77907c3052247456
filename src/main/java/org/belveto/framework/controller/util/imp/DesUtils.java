/*
 * DES encryption and decryption of strings with a raw key, plus conversion between bytes and
 * lowercase hex text. Each cipher call builds the key and cipher from scratch with the provider's
 * default mode and padding for "DES". Errors print a stack trace; decrypt then returns an empty
 * string and encrypt returns null.
 */
package org.belveto.framework.controller.util.imp;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 
 * @Title : {@link }DES算法
 * @Descripton : {@link }
 */
public final class DesUtils {

	/** 
	 * 解密 
	 * @param key 
	 * @param datasource 
	 * @return 
	 */
	public static String decrypt(byte[] key, byte[] datasource) {
		try {
			SecureRandom random = new SecureRandom();
			// DESKeySpec uses the first 8 key bytes and throws when fewer are given; that
			// exception is caught below and gives an empty result.
			DESKeySpec desKey = new DESKeySpec(key);
			//创建一个密匙工厂，然后用它把DESKeySpec转换成  
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			//Cipher对象实际完成解密操作  
			Cipher cipher = Cipher.getInstance("DES");
			//用密匙初始化Cipher对象  
			cipher.init(Cipher.DECRYPT_MODE, securekey, random);
			//现在，获取数据并解密  
			byte[] byteFina = cipher.doFinal(datasource);
			// Bytes become text in the platform default charset, which matches str.getBytes() in
			// encrypt only when both sides share that default.
			String originalString = new String(byteFina);
			return originalString;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 加密
	 * @param key 加密秘钥 
	 * @param str
	 * @return byte[]
	 */
	public static byte[] encrypt(byte[] key, String str) {
		try {
			SecureRandom random = new SecureRandom();
			DESKeySpec desKey = new DESKeySpec(key);
			//创建一个密匙工厂，然后用它把DESKeySpec转换成  
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			//Cipher对象实际完成加密操作  
			Cipher cipher = Cipher.getInstance("DES");
			//用密匙初始化Cipher对象  
			cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
			return cipher.doFinal(str.getBytes());
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	/**
	 *  hexStr to ByteArr
	 * 
	 * @param hexStr
	 * @return
	 */
	public static byte[] hexStr2ByteArr(String hexStr) {
		byte[] src = hexStr.getBytes();
		int len = src.length;
		// Each pair of characters becomes one byte, e.g. "0aff" gives {0x0a, (byte) 0xff}; with an
		// odd length the last pair runs past the end and throws.
		byte[] dist = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			String subStr = new String(src, i, 2);
			dist[i / 2] = (byte) Integer.parseInt(subStr, 16);
		}
		return dist;
	}

	/**
	 * bytes to hexStr
	 * 
	 * @param bytes
	 * @return
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder("");
		// Null or empty input gives null, not an empty string.
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		for (int i = 0; i < bytes.length; i++) {
			// Masking gives 0 to 255, so byte -1 prints as ff; values below 16 get a leading 0,
			// e.g. 10 gives 0a.
			int v = bytes[i] & 0xFF;
			String subStr = Integer.toHexString(v);
			if (subStr.length() < 2) {
				builder.append(0);
			}
			builder.append(subStr);
		}
		return builder.toString();
	}
}
