/*
 * File helpers built on java.io: existence checks, byte-by-byte copy and move, creating a file
 * along with its parent folders, deletion, whole-file reads and writes, and adding a .nomedia
 * marker. createNewFile is the shared step behind copy, cut, and the read and write helpers; it
 * deletes any existing file first and then creates an empty one. Most helpers log errors through
 * Logs and return null, an empty value or nothing, while copyFile and cutFile throw.
 */
package org.belveto.framework.controller.util.imp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.belveto.framework.controller.util.imp.log.LogConfig;
import org.belveto.framework.controller.util.imp.log.Logs;

/**
 * 
 * @Title : {@link }文件相关工具类。
 * @Descripton : {@link }封装文件复制，文件米移动，文件创建，文件读写等常用操作。
 */
public class FilesUtils {

	/**
	 * 检查文件是否存在
	 * @param srcFile
	 *            文件工件
	 * @return 是否存在
	 */
	public static boolean checkFileExist(File srcFile) {
		// A null file counts as missing instead of throwing.
		if (srcFile == null) {
			return false;
		} else {
			return srcFile.exists();
		}
	}

	/**
	 * 检查文件是否存在
	 * @param objectFilepath
	 *            文件绝对路径
	 * @return 是否存在
	 */
	public static boolean checkFileExist(String objectFilepath) {
		boolean isFileExist;
		File file;
		try {
			// A null path makes the File constructor throw, which is caught and yields false.
			file = new File(objectFilepath);
			isFileExist = checkFileExist(file);
		} catch (Exception e) {
			isFileExist = false;
			Logs.logE(e);
		}
		return isFileExist;
	}

	/**
	 * 复制文件，带入源文件路径和目标地址，若操作失败抛出异常。
	 * 
	 * 
	 * @param resFilepath
	 *            源文件路径
	 * @param objectFilepath
	 *            目标文件路径
	 * @throws Exception
	 */
	public static void copyFile(String resFilepath, String objectFilepath) throws Exception {
		File sourceFile = new File(resFilepath);
		if (!checkFileExist(sourceFile)) {
			throw new Exception("Source file not found!");
		}

		// The target is deleted and recreated empty first, so an existing target is replaced.
		File objectFile = createNewFile(objectFilepath);
		if (objectFile == null) {
			throw new Exception("Failed to create object files");
		}
		// Nested try-finally closes the input stream and then the output stream, each even when
		// the copy throws.
		FileOutputStream fos = new FileOutputStream(objectFilepath);
		try {
			FileInputStream fis = new FileInputStream(sourceFile);
			try {
				int b = 0;
				// Copies one byte per read call, with no buffering.
				while ((b = fis.read()) != -1) {
					fos.write(b);
				}
				fos.flush();
			} finally {
				fis.close();
			}
		} finally {
			fos.close();
		}
	}

	/**
	 * 创建文件。{File.createNewFile}的封装，会连同对应的文件夹一起创建。
	 * 
	 * @param objectFilepath
	 *            File 目标文件路径
	 */
	public static File createNewFile(String objectFilepath) {
		File objectFile;
		try {
			objectFile = new File(objectFilepath);
			if (checkFileExist(objectFile)) {
				try {
					// File.delete signals failure by returning false, not by throwing, so a failed
					// delete still continues to createNewFile.
					objectFile.delete();
				} catch (Exception e) {
					if (LogConfig.Debug) {
						Logs.logE(e);
					}
				}
			}
			try {
				File parentFile = objectFile.getParentFile();
				// A bare file name has no parent, so the file is created relative to the working
				// directory.
				if (parentFile != null && !checkFileExist(parentFile)) {
					parentFile.mkdirs();
				}
			} catch (Exception e) {
				Logs.logE(e);
			}
			// A false result from createNewFile is ignored; only an exception makes this method
			// return null.
			objectFile.createNewFile();
		} catch (Exception e) {
			Logs.logE(e);
			objectFile = null;
		}
		return objectFile;
	}

	/**
	 * 带入源文件路径和目标地址
	 * 
	 * @param resFilepath
	 *            源文件路径
	 * @param objectFilepath
	 *            目标文件路径m
	 * @throws Exception
	 */
	public static void cutFile(String resFilepath, String objectFilepath) throws Exception {

		File sourceFile = new File(resFilepath);
		if (!checkFileExist(sourceFile)) {
			throw new Exception("Source file not found!");
		}

		File objectFile = createNewFile(objectFilepath);
		if (objectFile == null) {
			throw new Exception("Failed to create object files");
		}
		FileOutputStream fos = new FileOutputStream(objectFilepath);
		try {
			FileInputStream fis = new FileInputStream(sourceFile);
			try {
				int b = 0;
				while ((b = fis.read()) != -1) {
					fos.write(b);
				}
				fos.flush();
			} finally {
				fis.close();
			}
		} finally {
			fos.close();
		}
		// The source is deleted only after the copy finished without throwing and both streams are
		// closed; the delete result is ignored.
		sourceFile.delete();
	}

	/**
	 * 删除文件。
	 * 
	 * @param filePath
	 *            文件路径
	 */
	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		if (checkFileExist(file)) {
			file.delete();
		}
	}

	/**
	 * {@link }在文件夹内创建.nomedia，保证媒体扫描不会扫描此文件夹下的文件.
	 * 
	 * @param filePath
	 *            void
	 */
	public static void forbidMediaScan(String filePath) {
		if (filePath == null) {
			return;
		}

		File file = new File(filePath);
		try {
			// The marker is made as a folder by mkdirs; if a .nomedia entry already exists,
			// nothing is done.
			if (file.exists() && file.isDirectory()) {
				String mediaDbFilepath = file.getAbsolutePath() + File.separator + ".nomedia";
				File noMedia = new File(mediaDbFilepath);
				if (!noMedia.exists()) {
					noMedia.mkdirs();
				}
			} else if (!file.exists()) {
				// A missing path is first created as a folder, and the recursive call then adds
				// the marker inside it; an existing path that is a file is left alone.
				file.mkdirs();
				forbidMediaScan(file.getAbsolutePath());
			}
		} catch (Exception e) {
			Logs.logE(e);
		}
	}

	/**
	 * 
	 * @param filePath
	 * @return byte[]
	 */
	public static byte[] readBytesFromFile(String filePath) {
		byte[] resultByte = null;
		File file = new File(filePath);
		if (!checkFileExist(file)) {
			// A missing file is created empty, so reading it gives an empty array; null comes back
			// only when creating or reading fails.
			file = createNewFile(filePath);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			FileInputStream fis = new FileInputStream(file);
			int b = 0;
			while ((b = fis.read()) != -1) {
				out.write(b);
			}
			resultByte = out.toByteArray();
			fis.close();
			out.close();
		} catch (Exception e) {
			Logs.logE(e);
		}
		return resultByte;
	}

	/**
	 * 将文件内的整个内容读取到内存中。
	 * 
	 * @param filePath
	 *            文件路径
	 * @return String 返回的文本内容
	 */
	public static String readStringFromFile(String filePath) {
		File file = new File(filePath);
		if (!checkFileExist(file)) {
			// As in readBytesFromFile, a missing path is created and reads back as an empty
			// string.
			file = createNewFile(filePath);
		}
		StringBuffer out = new StringBuffer();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			// IOUtils.toString drains the reader; InputStreamReader decodes with the platform
			// default charset.
			out.append(IOUtils.toString(br));
			br.close();
		} catch (Exception e) {
			Logs.logE(e);
		}
		return out.toString();
	}

	/**
	 * 将内容写入文件内。
	 * 
	 * @param srcStr
	 *            文本内容
	 * @param objectFilepath
	 *            目标文件路径
	 */
	public static void writeToFile(String srcStr, String objectFilepath) {
		if (srcStr == null) {
			return;
		}
		// Encodes with the platform default charset; a null string writes nothing and, unlike the
		// byte version, creates no file.
		writeToFile(srcStr.getBytes(), objectFilepath);
	}

	/**
	 * @param srcByte
	 * @param objectFilepath
	 *            void
	 */
	public static void writeToFile(byte[] srcByte, String objectFilepath) {
		File file = new File(objectFilepath);
		// The file is created before the null check, so a null write on a missing path leaves an
		// empty file.
		if (!checkFileExist(file)) {
			file = createNewFile(objectFilepath);
		}
		if (srcByte == null) {
			return;
		}
		try {
			// FileOutputStream truncates existing content, so this replaces the file rather than
			// appending.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(srcByte);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Logs.logE(e);
		}
	}

}
