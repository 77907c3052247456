/*
 * Immutable log entry stamped with the time it was created, so an entry written later from a queue
 * keeps its creation time.
 */
package org.belveto.framework.controller.util.imp.log.action;

/**
 * @description 一条待记录的日志
 */
public class LogMode {

	private final String tag;
	private final String msg;
	private final long time;

	public LogMode(String tag, String msg) {
		this.tag = tag;
		this.msg = msg;
		this.time = System.currentTimeMillis();
	}

	public String getTag() {
		return tag;
	}

	public String getMsg() {
		return msg;
	}

	public long getTime() {
		return time;
	}

}
