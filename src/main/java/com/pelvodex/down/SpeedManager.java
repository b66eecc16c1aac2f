/*
 * Counts bytes from many threads under one lock and derives the average bytes per second since
 * construction.
 */
package com.pelvodex.down;

/**
 * 速度管理：统计写入的字节数，计算每秒字节数
 */
public class SpeedManager {

	public long startTime = System.currentTimeMillis();

	public long bytes = 0L;

	public synchronized void add(int n) {
		bytes += n;
	}

	public synchronized long getBytes() {
		return bytes;
	}

	// 字节/秒
	public synchronized long getSpeed() {
		// Example: 500000 bytes after 2000 ms gives 250000. The 1 ms floor avoids dividing by zero
		// right after creation.
		long ms = Math.max(1L, System.currentTimeMillis() - startTime);
		return bytes * 1000L / ms;
	}

}
