/*
 * Pairs a DownBean with a queue action. Equality follows the bean's id only, so a cancel task and
 * a download task for the same id compare equal.
 */
package com.pelvodex.down.bean;

/**
 * 队列任务：type 1 下载，2 取消，3 重新下载
 */
public class Task {

	public DownBean downBean = null;

	public int type = 1;

	public Task(DownBean downBean, int type) {
		this.downBean = downBean;
		this.type = type;
	}

	public DownBean getDownBean() {
		return downBean;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	// 数据相同即为同一任务：取消任务能找到等待中的下载，重复的下载被去掉
	@Override
	public boolean equals(Object o) {
		return o instanceof Task && downBean != null && downBean.equals(((Task) o).downBean);
	}

	@Override
	public int hashCode() {
		return downBean == null ? 0 : downBean.hashCode();
	}

}
