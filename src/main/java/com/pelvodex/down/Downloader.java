/*
 * Runs one download task at a time on its own thread and reports each stage to a ListenerManager.
 * executeTask stores the task and clears the cancel flag, then executeDown marks the downloader
 * busy, records the retry count on the bean and starts a new WorkThread. WorkThread resolves the
 * connection through UrlManager, saves the final link and size, creates the save file, then hands
 * the transfer to ThreadAllocation on the shared pool and turns the outcome into listener
 * callbacks. The listener must be set before executeTask, because every callback goes through it.
 */
package com.pelvodex.down;

import android.content.Context;

import com.pelvodex.down.bean.DownBean;
import com.pelvodex.down.bean.Task;
import com.pelvodex.down.listener.ListenerManager;
import com.pelvodex.down.util.LogManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Downloader {

	public Context context = null;

	public int id = 0;

	public Task task = null;

	public ExecutorService pool = Executors.newCachedThreadPool();

	public WorkThread workThread = null;

	public ListenerManager listener = null;

	public DataStorageManager dsm = null;

	/**
	 * Volatile because cancel() writes it on the caller's thread while the WorkThread reads it
	 * between steps.
	 */
	public volatile boolean isCancel = false;

	/**
	 * Set true in resetData and cleared only when down() finishes without starting a reconnect.
	 */
	public boolean isBusy = false;

	public Downloader(int id, Context context) {
		this.id = id;
		this.context = context;
		dsm = new DataStorageManager(context);

	}

	private void logMessage(String msg) {
		LogManager.L(msg);
	}
	private void logMessage(Throwable msg) {
		LogManager.L(msg);
	}
	private void resetData() {
		logMessage(getId() + " 号下载器，初始化");
		isBusy = true;
	}

	public void cancel() {
		logMessage(getId() + " 号下载器,开始暂停");
		isCancel = true;
		if (workThread != null) {
			workThread.cancel();
		}

	}

	/**
	 * restNumber is 0 for a new task and 1 to 5 for reconnects. Each call replaces workThread, so
	 * cancel() always reaches the latest attempt.
	 */
	public void executeDown(int restNumber) {
		resetData();
		task.getDownBean().setRestNumber(restNumber);
		workThread = new WorkThread(task.getDownBean());
		new Thread(workThread).start();
		logMessage(getId() + " 号下载器," + "开始下载");
	}

	public void executeTask(Task task) {
		this.task = task;
		isCancel = false; // 重连时保留取消标记，只在新任务时复位
		executeDown(0);
	}

	public int getId() {
		return id;
	}

	public DownBean getDownBean() {
		if (task == null) {
			return null;
		} else {
			return task.getDownBean();
		}
	}

	public boolean isBusy() {
		return this.isBusy;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setListener(ListenerManager listener) {
		this.listener = listener;
	}

	public class WorkThread implements Runnable {

		/**
		 * Outcome codes returned by exeDown; down() returns at once for any other value and leaves
		 * isBusy set.
		 */
		public final int DOWN_STATE_SUCCESS = 1;
		public final int DOWN_STATE_CANCEL = 2;
		public final int DOWN_STATE_ERROR = 3;
		public final int DOWN_STATE_DEFAULT = -1;

		public DownBean downBean = null;
		public DataVerify dv = null;
		public ThreadAllocation allocation = null;

		public WorkThread(DownBean downBean) {
			this.downBean = downBean;
			this.dv = new DataVerify(downBean);
		}

		private void down() {
			try {
				listener.onDownStart(Downloader.this);
				int result = exeDown();
				switch (result) {
				case DOWN_STATE_SUCCESS:
					listener.onVerifyMd5(Downloader.this);
					// The checkMd5 result only selects which of the two verify callbacks fires;
					// either way the task ends and isBusy is cleared.
					boolean suc = dv.checkMd5(context, downBean, downBean.getSaveFile());
					if(suc)
						listener.onVerifyMd5Success(Downloader.this);
					else
						listener.onVerifyMd5Fail(Downloader.this);
					break;
				case DOWN_STATE_CANCEL:
					listener.onDownCanceled(Downloader.this,task);
					logMessage(getId() + " 下载器已经取消 ： "
							+ task.getDownBean().getId() + " 任务 ，"
							+ "该认为结束时为：" + "正常");
					break;
				case DOWN_STATE_ERROR:
					logMessage("下载错误类型： " + this.downBean.getErrorType());
					listener.onDownError(Downloader.this,
							this.downBean.getRestNumber(),
							this.downBean.getErrorType());
					// A cancel that came during the failed attempt takes precedence over retrying.
					if (isCancel()) {
						listener.onDownCanceled(Downloader.this,task);
						logMessage(getId() + " 下载器已经取消 ： "
								+ task.getDownBean().getId() + " 任务， "
								+ "该任务结束时为： " + "异常恢复时");
					} else {
						boolean isReconnect = ExceptionDecision.reconnect(Downloader.this);
						if (isReconnect) {
							// 重连后下载器仍处于忙碌状态
							return;
						}
					}
					break;
				default:
					return;
				}
				isBusy = false;
			} catch (Exception e) {
				isBusy = false;
				logMessage("down() 下载异常！ ");
				logMessage(e);
				// Error type 0 marks exceptions thrown inside down() itself, including those
				// thrown from listener callbacks.
				downBean.setErrorType(0);
				listener.onDownError(Downloader.this,
						this.downBean.getRestNumber(),
						this.downBean.getErrorType());
			}
		}

		private int exeDown() {
			// Stays ERROR when an exception is caught, or when allocation finishes without cancel
			// and the local-data check does not report 1.
			int result = DOWN_STATE_ERROR;
			try {
				UrlManager urlManager = new UrlManager(Downloader.this, downBean);
				urlManager.setListener(listener);
				HttpURLConnection conn = urlManager.getHttpURLConnection();
				// Checked after the connection is opened, so a cancel during URL resolution stops
				// before any file is created.
				if (isCancel()) {
					return DOWN_STATE_CANCEL;
				}
				URL url = conn.getURL();
				long dataSize = getContentLength(conn);
				String afterJumpLink = url.toString();
				String urlPath = url.getPath();
				downBean.setSize(dataSize);
				downBean.setAfterJumpLink(afterJumpLink);
				// Link is overwritten with the URL after redirects, so a reconnect starts from the
				// resolved address.
				downBean.setLink(afterJumpLink);
				logMessage(downBean.getId() + "  " + "得到的长地址路径：" + urlPath);
				logMessage(downBean.getId() + "  " + "得到的长地址: " + afterJumpLink);
				logMessage(downBean.getId() + "  " + "得到的数据大小：" + dataSize);
				File saveFile = dsm.createFile(this.downBean);
				downBean.setSaveFile(saveFile);
				// A check result of 1 ends the task as success before any transfer, skipping the
				// hijack check and the server MD5 fetch.
				if (dsm.checkLocalData(task) == 1) {
					return DOWN_STATE_SUCCESS;
				}
				urlManager.checkHijacked(downBean);
				dv.getServerMD5(pool);
				SpeedManager speedManager = new SpeedManager();

				allocation = new ThreadAllocation(context, urlManager, dsm,
						speedManager, Downloader.this, downBean);
				allocation.setListener(listener);
				allocation.startDown(pool);

				// These checks run after startDown returns; cancel is tested first, so a cancelled
				// run reports cancel even if the data is complete.
				if (isCancel()) {
					return DOWN_STATE_CANCEL;
				}
				if (dsm.checkLocalData(task) == 1) {
					return DOWN_STATE_SUCCESS;
				}

			} catch (Exception e) {
				e.printStackTrace();
				logMessage(e);
			}
			return result;
		}

		/**
		 * getContentLength returns -1 when the length is unknown or above Integer.MAX_VALUE; the
		 * header is then parsed as a long. For example, "Content-Length: 3000000000" gives
		 * 3000000000. A missing or unparsable header gives 0.
		 */
		private long getContentLength(HttpURLConnection conn) {
			String lengthHeader = conn.getHeaderField("Content-Length");

			long size = conn.getContentLength();
			if (size < 0) {
				long headerLength = 0L;
				try {
					headerLength = Long.parseLong(lengthHeader);
				} catch (Exception e) {

				}
				size = headerLength;
			}
			return size;
		}

		/**
		 * Before exeDown creates allocation, only the flag is set, and the next isCancel() check
		 * in exeDown stops the run.
		 */
		public void cancel() {
			logMessage(getId() + " 号下载器,WorkThread 开始暂停");
			isCancel = true;
			if (allocation != null) {
				allocation.cancel();
				logMessage(getId() + " 号下载器,ThreadAllocation 开始暂停");
			}
			
		}

		@Override
		public void run() {
			// onAppDownFirst fires only when dsm reports no stored data for this id and type,
			// before the download starts.
			boolean exists = dsm.isExist(downBean.getId(),
					downBean.getDataType());
			if (!exists) {
				listener.onAppDownFirst(Downloader.this);
			}
			down();
		}
	}

}
