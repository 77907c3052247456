package org.belveto.framework.controller.net.file.http;

/**
 * @description 下载回调（都在主线程调用）
 */
public abstract class AjaxCallBack<T> {

	private boolean progress = true;
	/**
	 * onLoading的最小间隔（毫秒）
	 */
	private int rate = 1000;

	public boolean isProgress() {
		return progress;
	}

	public int getRate() {
		return rate;
	}

	/**
	 * @param progress 是否回调onLoading
	 * @param rate onLoading的最小间隔（毫秒）
	 */
	public AjaxCallBack<T> progress(boolean progress, int rate) {
		this.progress = progress;
		this.rate = rate;
		return this;
	}

	public void onStart() {
	}

	/**
	 * @param count 总长度
	 * @param current 已下载长度
	 */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}

}
