/*
 * Background scheduler that assigns queued Tasks to at most DOWNLOADER_MAX Downloaders. addTask
 * files each task by type and wakes the thread. Each pass of run removes duplicates from both
 * queues, then handles cancels, then gives waiting tasks to empty or idle downloader slots. When
 * both queues are empty the thread waits on its own monitor; otherwise it sleeps one second and
 * checks again. Downloaders are created lazily with DownService as their context and receive the
 * listener only when created, so setListener must come before the first task.
 */
package com.pelvodex.down;

import com.pelvodex.down.bean.DownBean;
import com.pelvodex.down.bean.Task;
import com.pelvodex.down.listener.ListenerManager;
import com.pelvodex.down.service.DownService;
import com.pelvodex.down.util.LogManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueManager extends Thread {

	public DownService downService = null;

	public ConcurrentLinkedQueue<Task> downQueue = null;
	public ConcurrentLinkedQueue<Task> cancelQueue = null;
	public Downloader[] downloader = null;
	/**
	 * The downloader array is sized from this value in the constructor.
	 */
	public int DOWNLOADER_MAX = 3; // 下载器最大数值

	public boolean running = false; // 队列管理器运行状态

	public ListenerManager listener = null;

	// 为队列 去重
	private void deleteDuplicates(ConcurrentLinkedQueue<?> queue) {
		Set<Object> sets = new HashSet<Object>();
		Iterator<?> it = queue.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (!sets.add(obj)) {
				it.remove();
			}
		}
	}

	private void logMessage(String msg) {
		LogManager.L(msg);
	}

	public QueueManager(DownService downService) {
		downQueue = new ConcurrentLinkedQueue<Task>();
		cancelQueue = new ConcurrentLinkedQueue<Task>();
		downloader = new Downloader[DOWNLOADER_MAX];
		this.downService = downService;
	}

	/**
	 * 执行取消任务
	 */
	private void exeCancelTask() {
		if (cancelQueue != null && !cancelQueue.isEmpty()) {
			while (cancelQueue.peek() != null) {
				Task task = cancelQueue.poll();
				if (downQueue != null && !downQueue.isEmpty()) { // 下载队列中存在，也要取消
					boolean exist = downQueue.contains(task);
					if (exist) {
						downQueue.remove(task);
						logMessage(task.getDownBean().getId()
								+ " 还在下载等待队列中， " + " 已经被取消");
					}
				}
				// Only busy downloaders match, so a task that has already finished is not
				// cancelled again.
				int index = getDownLoaderIndex(task.getDownBean());
				if (index != -1) {
					downloader[index].cancel();
					logMessage(task.getDownBean().getId() + " 在 " + index
							+ " 中， " + "已通知该下载器取消该任务");
				} else {
					if ((downQueue == null || downQueue.isEmpty())
							&& index == -1) {
						logMessage(task.getDownBean().getId()
								+ " 在下载器 和 下载队列中，均未发现该任务，直接取消");
					}
				}
			}
		}
	}

	/**
	 * 执行下载任务
	 */
	private void exeDownTask() {
		if (downQueue != null && !downQueue.isEmpty()) {
			// Each pass of the for loop either starts one task in the first empty or idle slot, or
			// drops a task that a downloader is already running.
			while (downQueue.peek() != null && getDowningNumber() < DOWNLOADER_MAX) {
				for (int i = 0; i < DOWNLOADER_MAX; i++) {
					Task task = downQueue.peek();// 该任务，如果已经在一个下载器中存在，弹出该任务，找下一个任务去分配下载器
					int result = getDownLoaderIndex(task.getDownBean());
					if (result != -1) {
						downQueue.poll();// 弹出该任务
						logMessage(task.getDownBean().getId()
								+ " 任务,已经在  " + result + " 号下载器中下载，"
								+ "改任务无需分配新下载器，只退出下载任务队列");
						break;
					} else {
						if (downloader[i] == null) {
							// The slot index becomes the downloader id.
							downloader[i] = new Downloader(i, downService);
							downloader[i].setListener(listener);
							task = downQueue.poll();
							downloader[i].executeTask(task);
							logMessage("创建 " + i + " 下载器，下载 "
									+ task.getDownBean().getId() + " 任务");
						} else if (downloader[i].isBusy()) {
							continue;
						} else {
							task = downQueue.poll();
							downloader[i].executeTask(task);
							logMessage(i + " 下载器 空闲中，分配去下载 "
									+ task.getDownBean().getId() + " 任务");
						}
						break;
					}
				}
			}
		}
	}

	// 队列 过滤 去重处理
	private void filterQueue() {
		if (downQueue != null && !downQueue.isEmpty()) {
			deleteDuplicates(downQueue);
		}
		if (cancelQueue != null && !cancelQueue.isEmpty()) {
			deleteDuplicates(cancelQueue);
		}
	}

	/* 获取索引 */
	private int getFreeDownloaderIndex(Downloader[] downloader) {
		int index = -1;
		for (int j = 0; j < downloader.length; j++) {
			if (!downloader[j].isBusy()) {
				index = j;
			}
		}
		return index;
	}

	/**
	 * Types 1 and 3 wait for download and type 2 waits for cancel; any other type is dropped but
	 * still wakes the thread.
	 */
	public void addTask(Task task) {
		int type = task.getType();
		switch (type) {
		case 1:
			downQueue.offer(task);
			break;
		case 2:
			cancelQueue.offer(task);
			logMessage(task.getDownBean().getId() + " 任务，已经添加到队列");
			break;
		case 3:
			downQueue.offer(task);
			break;
		}
		// notify must hold the monitor, and pairs with the wait in run.
		synchronized (this) {
			notify();
		}
	}

	// 清理工作：取消等待中的任务和正在下载的任务
	public void clear() {
		// Drained tasks are marked type 2 and discarded. Busy downloaders are then cancelled
		// directly, not through cancelQueue.
		while (downQueue != null && downQueue.peek() != null) {
			Task task = downQueue.poll();
			task.setType(2);
		}
		synchronized (this) {
			notify();
		}
		for (int i = 0; i < downloader.length; i++) {
			if (downloader[i] != null && downloader[i].isBusy()) {
				downloader[i].cancel();
			}
		}
	}

	// 获取下载器索引
	public int getDownLoaderIndex(DownBean downBean) {
		int index = -1;
		for (int i = 0; i < DOWNLOADER_MAX; i++) {
			if (downloader[i] != null) {
				Downloader down = downloader[i];
				DownBean db = down.getDownBean();
				// A slot matches only while busy and when its bean equals the one given.
				if (down.isBusy() && downBean != null && db.equals(downBean)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	// 获取下载中的下载器数量
	public int getDowningNumber() {
		int num = 0;
		for (int i = 0; i < downloader.length; i++) {
			if (downloader[i] != null && downloader[i].isBusy()) {
				++num;
			}
		}
		return num;
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			try {
				filterQueue();
				exeCancelTask();
				exeDownTask();
				// Waiting while both queues are empty avoids polling; when work remains, busy
				// downloaders may free up, so the thread rechecks after one second.
				if ((cancelQueue != null && cancelQueue.isEmpty())
						&& (downQueue != null && downQueue.isEmpty())) {
					synchronized (this) {
						if (cancelQueue.isEmpty() && downQueue.isEmpty()) { // 加锁后再查，免得错过 addTask 的通知
							wait();
						}
					}
				} else {
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				// Any exception, including an interrupt during wait or sleep, is only logged, and
				// the loop continues while running is true.
				LogManager.L(e);
			}
		}
		// Runs once the loop ends, cancelling waiting tasks and active downloads.
		clear();
	}

	public void setListener(ListenerManager listener) {
		this.listener = listener;
	}

}
