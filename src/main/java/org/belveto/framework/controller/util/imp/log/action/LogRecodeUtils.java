/*
 * Appends log entries to a daily text file from one background thread. addLog only queues the
 * entry. write runs on the executor, picks the file from the entry's own date, creates the
 * directory, and appends one UTF-8 line of timestamp, tag and message.
 */
package org.belveto.framework.controller.util.imp.log.action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belveto.framework.controller.util.imp.log.LogConfig;

/**
 * @description 把日志追加写入LogConfig.SAVE_PATH下按天命名的文件（在自己的线程上写）
 */
public class LogRecodeUtils {

	private static LogRecodeUtils mInstance;

	/**
	 * A single thread, so entries are appended one at a time in the order addLog queued them.
	 */
	private final ExecutorService mWriter = Executors.newSingleThreadExecutor();

	private LogRecodeUtils() {
	}

	public static synchronized LogRecodeUtils getInstance() {
		if (mInstance == null) {
			mInstance = new LogRecodeUtils();
		}
		return mInstance;
	}

	public void addLog(final LogMode mode) {
		if (mode == null) {
			return;
		}
		mWriter.execute(new Runnable() {
			@Override
			public void run() {
				write(mode);
			}
		});
	}

	private void write(LogMode mode) {
		Date date = new Date(mode.getTime());
		// The name is the entry's yyyyMMdd date plus ".log", joined to SAVE_PATH by plain string
		// concatenation with no separator added.
		File file = new File(LogConfig.SAVE_PATH + new SimpleDateFormat("yyyyMMdd", Locale.US).format(date) + ".log");
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Writer out = null;
		try {
			// true opens in append mode, so each entry adds a line to that day's file instead of
			// replacing it.
			out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date) + " " + mode.getTag()
					+ "  " + mode.getMsg() + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
