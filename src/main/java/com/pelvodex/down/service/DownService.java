/*
 * Android service that owns one QueueManager for its lifetime. On create it builds the queue,
 * gives it a broadcasting ListenerManager and starts it. Each start intent becomes a Task added to
 * the queue. On destroy the queue is marked not running and cleared. The service cannot be bound.
 */
package com.pelvodex.down.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvodex.down.QueueManager;
import com.pelvodex.down.bean.DownBean;
import com.pelvodex.down.bean.Task;
import com.pelvodex.down.listener.ListenerManager;
import com.pelvodex.down.util.LogManager;

/**
 * 下载服务：应用以 Intent 启动，附加数据 type（1 下载，2 取消，3 重新下载）、id、dataType、link、md5
 */
public class DownService extends Service {

	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_DATA_TYPE = "dataType";
	public static final String EXTRA_LINK = "link";
	public static final String EXTRA_MD5 = "md5";

	public QueueManager queueManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		queueManager = new QueueManager(this);
		queueManager.setListener(new ListenerManager(this));
		queueManager.start();
		LogManager.L("下载服务已启动");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and intents without an id are dropped without queuing anything.
		if (intent != null && intent.getStringExtra(EXTRA_ID) != null) {
			DownBean bean = new DownBean();
			bean.setId(intent.getStringExtra(EXTRA_ID));
			String dataType = intent.getStringExtra(EXTRA_DATA_TYPE);
			// The link and md5 are copied as given, and may be null.
			bean.setDataType(dataType == null ? "" : dataType); // 未给出即未定义的类型
			bean.setLink(intent.getStringExtra(EXTRA_LINK));
			bean.setMd5(intent.getStringExtra(EXTRA_MD5));
			// A missing type defaults to 1, a plain download.
			queueManager.addTask(new Task(bean, intent.getIntExtra(EXTRA_TYPE, 1)));
			LogManager.L(bean.getId() + " 任务已加入队列，类型：" + intent.getIntExtra(EXTRA_TYPE, 1));
		}
		// Not sticky: after the process is killed, the system does not recreate the service to
		// redeliver these commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		queueManager.running = false;
		queueManager.clear();
		LogManager.L("下载服务已停止");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
