/*
 * Mutable record of one download task. The service fills it from the start intent, and UrlManager
 * updates it with the redirected link, the size and the error type. Equality and hash rest on id
 * alone.
 */
package com.pelvodex.down.bean;

import java.io.File;

/**
 * 下载数据实体：一个下载任务的全部信息
 */
public class DownBean {

	public String id = null;

	public String dataType = null; // "1" 或 "2"，见 HostManager

	public String link = null;

	public String afterJumpLink = null; // 跳转后的地址

	public String md5 = null;

	/**
	 * Stays 0 until set; checkHijacked also stores 0 when the length is unknown.
	 */
	public long size = 0L;

	public File saveFile = null;

	public int restNumber = 0; // 已重连次数

	/**
	 * UrlManager.fail sets this to ERROR_CONNECT or to the HTTP status of a rejected probe.
	 */
	public int errorType = 0;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getAfterJumpLink() {
		return afterJumpLink;
	}

	public void setAfterJumpLink(String afterJumpLink) {
		this.afterJumpLink = afterJumpLink;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public File getSaveFile() {
		return saveFile;
	}

	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	public int getRestNumber() {
		return restNumber;
	}

	public void setRestNumber(int restNumber) {
		this.restNumber = restNumber;
	}

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	// id 相同即为同一个下载
	@Override
	public boolean equals(Object o) {
		// Beans with the same id are equal whatever their other fields hold; a bean with a null id
		// equals nothing, and hashCode gives it 0.
		return o instanceof DownBean && id != null && id.equals(((DownBean) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

}
