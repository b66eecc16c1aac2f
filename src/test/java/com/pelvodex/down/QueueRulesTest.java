package com.pelvodex.down;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.File;

/** Issue 11, rules 1-3: cancel, clear when the service stops, duplicates. */
public class QueueRulesTest extends DownHelper {

	@Test
	public void cancelRemovesWaitingTaskAndStopsRunningOne() throws Exception {
		file("/s.apk", 200_000);
		stub.slow.add("/s.apk");
		awaitIdle(0);
		synchronized (queue) { // the queue thread takes both tasks at once: "w" is still waiting when cancelled
			start(1, "w", "1", stub.url("/s.apk"), null);
			start(2, "w", "1", stub.url("/s.apk"), null);
		}
		awaitIdle(0);
		assertTrue(sent("w", null).isEmpty());
		start(1, "r", "1", stub.url("/s.apk"), null);
		await("r", "onDownProgress", 1);
		start(2, "r", "1", stub.url("/s.apk"), null);
		await("r", "onDownCanceled", 1);
		awaitIdle(0);
		assertTrue(sent("r", "onVerifyMd5").isEmpty());
		assertFalse(saved("r").exists());
		assertTrue(new File(saved("r") + ".part").exists());
	}

	@Test
	public void stoppingServiceCancelsWaitingAndRunning() throws Exception {
		file("/s.apk", 200_000);
		stub.slow.add("/s.apk");
		start(1, "r", "1", stub.url("/s.apk"), null);
		await("r", "onDownProgress", 1);
		awaitIdle(1);
		synchronized (queue) {
			start(1, "w", "1", stub.url("/s.apk"), null);
			service.destroy();
		}
		await("r", "onDownCanceled", 1);
		queue.join(5000);
		assertFalse(queue.isAlive());
		assertTrue(sent("w", null).isEmpty());
		assertFalse(saved("r").exists());
	}

	@Test
	public void sameIdTwiceDownloadsOnce() throws Exception {
		file("/d.apk", 100_000);
		start(1, "d", "1", stub.url("/d.apk"), null);
		start(1, "d", "1", stub.url("/d.apk"), null);
		await("d", "onVerifyMd5Success", 1);
		awaitIdle(0);
		assertEquals(1, sent("d", "onDownStart").size());
		assertEquals(1, sent("d", "onVerifyMd5Success").size());
	}
}
