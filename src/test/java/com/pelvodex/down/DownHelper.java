/*
 * Base for the download tests. Before each test it starts a local file server, points the host
 * list at it and creates the download service, keeping its queue thread. After each test it
 * destroys the service unless the queue thread has already ended. Tests register files, send start
 * or cancel commands, and poll the application's recorded broadcasts until the expected steps
 * appear.
 */
package com.pelvodex.down;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvodex.down.listener.ListenerManager;
import com.pelvodex.down.service.DownService;
import com.pelvodex.down.stub.FileServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Shared by the download tests: the stand-in, the service, the broadcasts it sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class DownHelper {
	FileServerStub stub;
	ServiceController<DownService> service;
	QueueManager queue;

	@Before
	public void setUp() throws Exception {
		stub = new FileServerStub();
		// Every host the downloader knows becomes this server's base URL.
		HostManager.serviceIpList = new String[] { stub.url("") };
		service = Robolectric.buildService(DownService.class).create();
		queue = service.get().queueManager;
	}

	@After
	public void tearDown() {
		// A test that already destroyed the service has ended the queue thread, so a second
		// destroy is skipped.
		if (queue.isAlive()) service.destroy();
		stub.stop();
	}

	byte[] file(String path, int size) {
		byte[] b = new byte[size];
		// Seeding the generator with the size makes the content repeatable between runs.
		new Random(size).nextBytes(b);
		stub.files.put(path, b);
		return b;
	}

	void start(int type, String id, String dataType, String link, String md5) {
		// Each command is one onStartCommand carrying the extras the service reads; in these tests
		// type 1 starts a download and type 2 cancels one.
		service.withIntent(new Intent().putExtra("type", type).putExtra("id", id).putExtra("dataType", dataType)
				.putExtra("link", link).putExtra("md5", md5)).startCommand(0, 1);
	}

	File saved(String id) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "down/1/" + id);
	}

	List<Intent> sent(String id, String step) {
		List<Intent> r = new ArrayList<>();
		// Copies the broadcast list first, since the service's threads may add to it during the
		// scan. A null step matches every step.
		for (Intent i : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
			if (ListenerManager.ACTION.equals(i.getAction()) && id.equals(i.getStringExtra("id"))
					&& (step == null || step.equals(i.getStringExtra("step")))) r.add(i);
		return r;
	}

	/** The n-th broadcast of that step for that id, waited for up to 15 s. */
	Intent await(String id, String step, int n) throws InterruptedException {
		// Polls every 20 ms, and n counts from 1.
		for (long t = System.currentTimeMillis() + 15000; System.currentTimeMillis() < t; Thread.sleep(20))
			if (sent(id, step).size() >= n) return sent(id, step).get(n - 1);
		throw new AssertionError("no " + step + " #" + n + " for " + id);
	}

	/** Waits until the queue thread sleeps with nothing queued and that many downloaders busy. */
	void awaitIdle(int busy) throws InterruptedException {
		for (long t = System.currentTimeMillis() + 15000; System.currentTimeMillis() < t; Thread.sleep(20))
			if (queue.getState() == Thread.State.WAITING && queue.downQueue.isEmpty()
					&& queue.cancelQueue.isEmpty() && queue.getDowningNumber() == busy) return;
		throw new AssertionError("queue not idle");
	}
}
