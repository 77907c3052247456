/*
 * Downloads a URL to a local file on a shared thread pool and reports to an AjaxCallBack on the
 * main looper. download hands the job to doDownload, which posts onStart and opens an
 * HttpURLConnection. When resuming, that connection asks for a byte range starting at the existing
 * file's length. The response stream is wrapped in a BasicHttpEntity and written by
 * FileEntityHandler, and the entity's progress goes through the throttled EntityCallBack that
 * progressOf builds. Every callback is posted through the same main-thread Handler, so onStart
 * arrives first and onSuccess or onFailure comes after any onLoading.
 */
package org.belveto.framework.controller.net.file.filedown;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.belveto.framework.controller.net.file.http.AjaxCallBack;
import org.belveto.framework.controller.net.file.http.entityhandler.EntityCallBack;
import org.belveto.framework.controller.net.file.http.entityhandler.FileEntityHandler;
import org.belveto.framework.controller.net.http.client.HttpException;

/**
 * @description 文件下载：在后台线程下载到target，回调在主线程
 */
public class FileDownLoad {

	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIME_OUT = 10000;
	/**
	 * Static, so all instances share the pool: each concurrent download runs on its own thread,
	 * and idle threads are reused.
	 */
	private static final ExecutorService DOWNLOADER = Executors.newCachedThreadPool();

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public FileDownLoad() {
	}

	/**
	 * @param url 下载地址
	 * @param target 保存路径
	 * @param isResume 是否从已有文件长度处续传（HTTP Range）
	 * @param callBack 回调：onStart、onLoading(总长度, 已下载)、onSuccess(File)、onFailure
	 */
	public void download(final String url, final String target, final boolean isResume, final AjaxCallBack<File> callBack) {
		DOWNLOADER.execute(new Runnable() {
			@Override
			public void run() {
				doDownload(url, target, isResume, callBack);
			}
		});
	}

	private void doDownload(String url, String target, boolean isResume, final AjaxCallBack<File> callBack) {
		postMain(new Runnable() {
			@Override
			public void run() {
				if (callBack != null) {
					callBack.onStart();
				}
			}
		});
		HttpURLConnection connection = null;
		InputStream in = null;
		int code = 0;
		try {
			File file = new File(target);
			// A resume offset applies only when isResume is set and the file exists. For example,
			// a 5000-byte file sends "Range: bytes=5000-"; otherwise the offset is 0 and no Range
			// header is sent.
			long existing = isResume && file.exists() ? file.length() : 0;
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			if (existing > 0) {
				connection.setRequestProperty("Range", "bytes=" + existing + "-");
			}
			code = connection.getResponseCode();
			// A 416 status counts as completion only when a Range was actually requested; the
			// existing file is reported without reading any body.
			if (existing > 0 && code == 416) {
				// The file is already complete.
				success(callBack, file);
				return;
			}
			in = connection.getInputStream();
			BasicHttpEntity entity = new BasicHttpEntity();
			entity.setContent(in);
			entity.setContentLength(connection.getContentLength());
			// Only a partial answer continues the file; a full one rewrites it.
			boolean isContinue = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
			File result = (File) new FileEntityHandler().handleEntity(entity, progressOf(callBack), target, isContinue);
			success(callBack, result);
		} catch (final Throwable t) {
			// The failure code is the HTTP status when one of 400 or more was received, else
			// INTERNET_EXCEPTION. code is still 0 if the connection failed before any response.
			final int errorNo = code >= 400 ? code : HttpException.INTERNET_EXCEPTION;
			postMain(new Runnable() {
				@Override
				public void run() {
					if (callBack != null) {
						callBack.onFailure(t, errorNo, t.getMessage());
					}
				}
			});
		} finally {
			// Runs on every exit, including the early return after a 416, so the stream and the
			// connection are always released.
			IOUtils.closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void success(final AjaxCallBack<File> callBack, final File file) {
		postMain(new Runnable() {
			@Override
			public void run() {
				if (callBack != null) {
					callBack.onSuccess(file);
				}
			}
		});
	}

	/**
	 * Passes progress to onLoading on the main thread, at most once per the callback's rate, and
	 * always for the last call.
	 */
	private EntityCallBack<File> progressOf(final AjaxCallBack<File> callBack) {
		return new EntityCallBack<File>() {
			// Uptime of the last forwarded progress call. It starts at 0, so the first call is
			// normally forwarded.
			private long last;

			@Override
			public void callBack(final long count, final long current, boolean mustNoticeUI) {
				if (callBack == null || !callBack.isProgress()) {
					return;
				}
				long now = SystemClock.uptimeMillis();
				// Calls within getRate() ms of the last forwarded one are dropped unless
				// mustNoticeUI is set. For example, with a rate of 1000, calls at t, t+400 and
				// t+1100 forward the first and the third.
				if (!mustNoticeUI && now - last < callBack.getRate()) {
					return;
				}
				last = now;
				postMain(new Runnable() {
					@Override
					public void run() {
						callBack.onLoading(count, current);
					}
				});
			}
		};
	}

	private void postMain(Runnable runnable) {
		mMainHandler.post(runnable);
	}

}
