/*
 * Downloads one DownBean into its ".part" file as up to three byte ranges fetched in parallel on a
 * pool, then renames the result to the save file. startDown submits one downPart task per range,
 * waits on all of them, and decides the outcome. Each downPart writes at its own offset, adds to
 * the shared SpeedManager and sends throttled progress reports. Cancellation sets a flag that is
 * checked between reads, and also disconnects every connection the tasks have registered in conns.
 */
package com.pelvodex.down;

import android.content.Context;

import com.pelvodex.down.bean.DownBean;
import com.pelvodex.down.listener.ListenerManager;
import com.pelvodex.down.util.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 线程分配：把数据分成几段，在线程池中分段下载到未完成文件，完成后改名为保存文件
 */
public class ThreadAllocation {

	public static final int PART_MAX = 3; // 最多分段数
	public static final long PART_MIN = 64 * 1024; // 每段最小字节数
	public static final int ERROR_DOWN = 3; // 分段下载失败
	public static final long REPORT_INTERVAL = 300; // 进度通知间隔（毫秒）

	public Context context = null;
	public UrlManager urlManager = null;
	public DataStorageManager dsm = null;
	public SpeedManager speedManager = null;
	public Downloader downloader = null;
	public DownBean downBean = null;
	public ListenerManager listener = null;
	/**
	 * Volatile, so pool threads see cancel() without locking.
	 */
	public volatile boolean isCancel = false;
	public List<HttpURLConnection> conns = new CopyOnWriteArrayList<HttpURLConnection>();
	public long lastReport = 0L;

	private void logMessage(String msg) {
		LogManager.L(msg);
	}

	public ThreadAllocation(Context context, UrlManager urlManager, DataStorageManager dsm,
			SpeedManager speedManager, Downloader downloader, DownBean downBean) {
		this.context = context;
		this.urlManager = urlManager;
		this.dsm = dsm;
		this.speedManager = speedManager;
		this.downloader = downloader;
		this.downBean = downBean;
	}

	public void setListener(ListenerManager listener) {
		this.listener = listener;
	}

	private boolean isCanceled() {
		return isCancel || downloader.isCancel();
	}

	/**
	 * 分段下载，全部结束后返回；完整时把未完成文件改名为保存文件
	 */
	public void startDown(ExecutorService pool) {
		final File partFile = dsm.getPartFile(downBean);
		long size = downBean.getSize();
		// Example: size 150000 with ranges accepted gives ceil(150000/65536) = 3 parts, and 100000
		// gives 2. An unknown size or no range support gives 1.
		int count = size > 0 && urlManager.acceptRanges
				? (int) Math.min(PART_MAX, (size + PART_MIN - 1) / PART_MIN) : 1;
		logMessage(downBean.getId() + " 开始分段下载，大小：" + size + " ，分段数：" + count);
		Throwable error = null;
		// RandomAccessFile writes do not truncate, so a stale part file would keep old bytes
		// beyond the new data.
		if (partFile.exists() && !partFile.delete()) {
			error = new IOException("无法删除旧的未完成文件：" + partFile);
		} else {
			List<Future<Object>> parts = new ArrayList<Future<Object>>();
			long step = size / count;
			for (int i = 0; i < count && !isCanceled(); i++) {
				final long start = i * step;
				// Example: 150000 bytes in 3 parts with step 50000 gives 0–49999, 50000–99999 and
				// 100000–149999. Ending the last part at size-1 keeps the division remainder. A
				// single part gets end -1.
				final long end = count == 1 ? -1 : (i == count - 1 ? size - 1 : start + step - 1);
				parts.add(pool.submit(new Callable<Object>() {
					@Override
					public Object call() throws IOException {
						downPart(partFile, start, end);
						return null;
					}
				}));
			}
			for (Future<Object> part : parts) {
				try {
					// Every future is waited on even after a failure, so startDown returns only
					// once no part is still running.
					part.get();
				} catch (ExecutionException e) {
					// Only the first failure is kept; later errors, including those caused by the
					// disconnect, are ignored.
					if (error == null) {
						error = e.getCause();
						closeParts(); // 一段失败，其余各段也停止
					}
				} catch (InterruptedException e) {
					error = e;
				}
			}
		}
		if (isCanceled()) {
			logMessage(downBean.getId() + " 分段下载已取消，未完成文件保留：" + partFile);
			return;
		}
		if (error == null) {
			// With an unknown size, the finished part file's length becomes the size.
			if (downBean.getSize() <= 0) {
				downBean.setSize(partFile.length());
			}
			File saveFile = downBean.getSaveFile();
			// This parses as (exists && !delete) || !renameTo, so the rename is skipped when an
			// old save file cannot be deleted.
			if (saveFile.exists() && !saveFile.delete() || !partFile.renameTo(saveFile)) {
				error = new IOException("未完成文件改名失败：" + partFile);
			}
		}
		if (error != null) {
			logMessage(downBean.getId() + " 分段下载失败：" + error);
			downBean.setErrorType(ERROR_DOWN);
			ExceptionDecision.exceptionDecision(new DownException(ERROR_DOWN, error.toString()), downloader);
			return;
		}
		report(true);
		logMessage(downBean.getId() + " 下载完成：" + downBean.getSaveFile());
	}

	// 下载一段：end < 0 表示不分段，整个文件
	private void downPart(File file, long start, long end) throws IOException {
		HttpURLConnection conn = urlManager.getRangeConnection(start, end);
		conns.add(conn);
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		try {
			if (isCanceled()) {
				return;
			}
			int code = conn.getResponseCode();
			// A ranged request must answer 206 Partial Content, and a whole-file request must
			// answer 200.
			int expectCode = end >= 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK;
			if (code != expectCode) {
				throw new IOException("分段 " + start + "-" + end + " 服务器返回：" + code);
			}
			InputStream in = conn.getInputStream();
			raf.seek(start);
			byte[] buf = new byte[8192];
			long written = 0L;
			int n;
			while (!isCanceled() && (n = in.read(buf)) != -1) {
				raf.write(buf, 0, n);
				written += n;
				speedManager.add(n);
				report(false);
			}
			long expect = end >= 0 ? end - start + 1 : downBean.getSize();
			// Example: range 50000–99999 expects 50000 bytes. In single-part mode with an unknown
			// size, expect is 0 or less and the check is skipped.
			if (!isCanceled() && expect > 0 && written != expect) {
				throw new IOException("分段 " + start + "-" + end + " 数据不完整：" + written + "/" + expect);
			}
		} finally {
			raf.close();
			conn.disconnect();
			conns.remove(conn);
		}
	}

	/**
	 * Synchronized because every part thread calls it. The 300 ms gate spares the listener one
	 * call per 8 KB buffer, and force, used at completion, bypasses the gate.
	 */
	private synchronized void report(boolean force) {
		long now = System.currentTimeMillis();
		if (force || now - lastReport >= REPORT_INTERVAL) {
			lastReport = now;
			listener.onDownProgress(downloader, speedManager.getBytes(), downBean.getSize(),
					speedManager.getSpeed());
		}
	}

	private void closeParts() {
		for (HttpURLConnection conn : conns) {
			conn.disconnect();
		}
	}

	public void cancel() {
		logMessage(downBean.getId() + " 分段下载开始取消");
		isCancel = true;
		closeParts();
	}

}
