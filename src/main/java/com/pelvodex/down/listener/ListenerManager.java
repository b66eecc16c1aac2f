/*
 * Turns each download step into a broadcast restricted to the app's own package. Every intent
 * carries the task id and a step name equal to the calling method's name, plus the values that
 * step reports. Each send is also logged with its id and step.
 */
package com.pelvodex.down.listener;

import android.content.Context;
import android.content.Intent;

import com.pelvodex.down.Downloader;
import com.pelvodex.down.bean.Task;
import com.pelvodex.down.util.LogManager;

/**
 * 监听管理：下载的每一步都以广播通知应用
 *      动作 ACTION，附加数据 id（任务 id）、step（步骤，即回调名）及该步的数值
 */
public class ListenerManager {

	public static final String ACTION = "com.pelvodex.down.ACTION_DOWN";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_STEP = "step";
	public static final String EXTRA_DONE = "done"; // 已下载字节数
	public static final String EXTRA_SIZE = "size"; // 总字节数
	public static final String EXTRA_SPEED = "speed"; // 字节/秒
	public static final String EXTRA_REST_NUMBER = "restNumber";
	public static final String EXTRA_ERROR_TYPE = "errorType";

	public Context context = null;

	public ListenerManager(Context context) {
		this.context = context;
	}

	private Intent newIntent(Downloader downloader, String step) {
		Intent intent = new Intent(ACTION);
		// Setting the package keeps the broadcast from going to other apps.
		intent.setPackage(context.getPackageName());
		// The downloader must hold a bean, because its id is the default task id.
		intent.putExtra(EXTRA_ID, downloader.getDownBean().getId());
		intent.putExtra(EXTRA_STEP, step);
		return intent;
	}

	private void send(Intent intent) {
		LogManager.L(intent.getStringExtra(EXTRA_ID) + " 广播：" + intent.getStringExtra(EXTRA_STEP));
		context.sendBroadcast(intent);
	}

	// 第一次下载（本地没有该文件）
	public void onAppDownFirst(Downloader downloader) {
		send(newIntent(downloader, "onAppDownFirst"));
	}

	public void onDownStart(Downloader downloader) {
		send(newIntent(downloader, "onDownStart"));
	}

	public void onDownProgress(Downloader downloader, long done, long size, long speed) {
		Intent intent = newIntent(downloader, "onDownProgress");
		// These are put as longs, so receivers must read them with getLongExtra.
		intent.putExtra(EXTRA_DONE, done);
		intent.putExtra(EXTRA_SIZE, size);
		intent.putExtra(EXTRA_SPEED, speed);
		send(intent);
	}

	public void onVerifyMd5(Downloader downloader) {
		send(newIntent(downloader, "onVerifyMd5"));
	}

	public void onVerifyMd5Success(Downloader downloader) {
		send(newIntent(downloader, "onVerifyMd5Success"));
	}

	public void onVerifyMd5Fail(Downloader downloader) {
		send(newIntent(downloader, "onVerifyMd5Fail"));
	}

	public void onDownCanceled(Downloader downloader, Task task) {
		Intent intent = newIntent(downloader, "onDownCanceled");
		// Replaces the id from newIntent with the canceled task's id, so the broadcast names that
		// task even when the downloader holds another bean.
		intent.putExtra(EXTRA_ID, task.getDownBean().getId());
		send(intent);
	}

	public void onDownError(Downloader downloader, int restNumber, int errorType) {
		Intent intent = newIntent(downloader, "onDownError");
		// Both are ints, read with getIntExtra.
		intent.putExtra(EXTRA_REST_NUMBER, restNumber);
		intent.putExtra(EXTRA_ERROR_TYPE, errorType);
		send(intent);
	}

}
