/*
 * Checks queue rules, using slow files to keep downloaders busy. A cancel removes a waiting task
 * before any request is made and stops a running one, leaving its partial file. Destroying the
 * service ends the queue thread and drops what waits. A second start with an id already queued
 * downloads only once.
 */
package com.pelvodex.down;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.File;

/** Issue 11, rules 1-3: cancel, clear when the service stops, duplicates. */
public class QueueRulesTest extends DownHelper {

	@Test
	public void cancelRemovesWaitingTaskAndStopsRunningOne() throws Exception {
		file("/s.apk", 600_000);
		file("/w.apk", 100_000);
		// The file is served in 1 KB writes 20 ms apart, about 12 s for 600,000 bytes, so a, b and
		// r stay busy through the cancels.
		stub.slow.add("/s.apk");
		for (String id : new String[] { "a", "b", "r" }) start(1, id, "1", stub.url("/s.apk"), null);
		awaitIdle(3);
		start(1, "w", "1", stub.url("/w.apk"), null); // waits: all three downloaders are busy
		Thread.sleep(300); // the queue thread takes "w" up before its cancel comes
		start(2, "w", "1", stub.url("/w.apk"), null);
		await("r", "onDownProgress", 1);
		// r is cancelled only after its first progress, so it is running, not waiting.
		start(2, "r", "1", stub.url("/s.apk"), null);
		await("r", "onDownCanceled", 1);
		await("a", "onVerifyMd5Success", 1);
		await("b", "onVerifyMd5Success", 1);
		awaitIdle(0);
		assertTrue(sent("w", null).isEmpty());
		assertFalse(stub.log.toString().contains("/w.apk"));
		assertTrue(sent("r", "onVerifyMd5").isEmpty());
		// The cancelled download never gets a final file but keeps its .part file.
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
		// Both calls run while the test holds the queue's lock, and w must then never broadcast.
		synchronized (queue) {
			start(1, "w", "1", stub.url("/s.apk"), null);
			service.destroy();
		}
		await("r", "onDownCanceled", 1);
		// The queue thread must end within 5 s of the destroy.
		queue.join(5000);
		assertFalse(queue.isAlive());
		assertTrue(sent("w", null).isEmpty());
		assertFalse(saved("r").exists());
	}

	@Test
	public void sameIdTwiceDownloadsOnce() throws Exception {
		file("/d.apk", 100_000);
		start(1, "d", "1", stub.url("/d.apk"), null);
		// The second start reuses id d while the first is still queued or running.
		start(1, "d", "1", stub.url("/d.apk"), null);
		await("d", "onVerifyMd5Success", 1);
		awaitIdle(0);
		assertEquals(1, sent("d", "onDownStart").size());
		assertEquals(1, sent("d", "onVerifyMd5Success").size());
	}
}
