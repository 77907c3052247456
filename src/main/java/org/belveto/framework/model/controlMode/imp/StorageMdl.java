/*
 * Mutable holder for storage figures, each kept both as a byte count and as display text, plus the
 * remaining share as text. No field is derived from another, so total, remaining, used and the
 * share agree only if the caller sets them to agree.
 */
package org.belveto.framework.model.controlMode.imp;

/**
 * @description 存储空间：总量、剩余、已用（字节与可读文本）与剩余比例
 */
public class StorageMdl {

	private long allStorageData;
	private String allStorageStr;
	private long remainStorageData;
	private String remainStorageStr;
	private long usedStorageData;
	private String usedStorageStr;
	/**
	 * Stored as a String, so its format, such as with or without a percent sign, is whatever the
	 * caller put in.
	 */
	private String persent;

	public StorageMdl() {
	}

	public long getAllStorageData() {
		return allStorageData;
	}

	public void setAllStorageData(long allStorageData) {
		this.allStorageData = allStorageData;
	}

	public String getAllStorageStr() {
		return allStorageStr;
	}

	public void setAllStorageStr(String allStorageStr) {
		this.allStorageStr = allStorageStr;
	}

	public long getRemainStorageData() {
		return remainStorageData;
	}

	public void setRemainStorageData(long remainStorageData) {
		this.remainStorageData = remainStorageData;
	}

	public String getRemainStorageStr() {
		return remainStorageStr;
	}

	public void setRemainStorageStr(String remainStorageStr) {
		this.remainStorageStr = remainStorageStr;
	}

	public long getUsedStorageData() {
		return usedStorageData;
	}

	public void setUsedStorageData(long usedStorageData) {
		this.usedStorageData = usedStorageData;
	}

	public String getUsedStorageStr() {
		return usedStorageStr;
	}

	public void setUsedStorageStr(String usedStorageStr) {
		this.usedStorageStr = usedStorageStr;
	}

	public String getPersent() {
		return persent;
	}

	public void setPersent(String persent) {
		this.persent = persent;
	}

}
