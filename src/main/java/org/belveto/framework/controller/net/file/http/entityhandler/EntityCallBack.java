/*
 * Receives read progress as a total length and the bytes read so far.
 */
package org.belveto.framework.controller.net.file.http.entityhandler;

/**
 * @description 读取进度回调（在读取线程上调用）；mustNoticeUI为true表示最后一次
 */
public interface EntityCallBack<T> {

	void callBack(long count, long current, boolean mustNoticeUI);

}
