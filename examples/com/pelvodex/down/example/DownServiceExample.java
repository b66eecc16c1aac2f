package com.pelvodex.down.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelvodex.down.HostManager;
import com.pelvodex.down.listener.ListenerManager;
import com.pelvodex.down.service.DownService;
import com.pelvodex.down.stub.FileServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** An app store app queueing one download with DownService, against the file server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownServiceExample {
	private String last = "";

	@Test
	public void downloadOneFile() throws Exception {
		FileServerStub server = new FileServerStub();
		byte[] apk = new byte[300_000];
		new Random(1).nextBytes(apk);
		server.files.put("/apk/game.apk", apk);
		HostManager.serviceIpList = new String[] { server.url("") }; // before anything starts: no real host is asked
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				last = i.getStringExtra(ListenerManager.EXTRA_STEP);
				String numbers = last.equals("onDownProgress")
						? " done=" + i.getLongExtra("done", 0) + " size=" + i.getLongExtra("size", 0) + " speed=" + i.getLongExtra("speed", 0) + "B/s"
						: last.equals("onDownError") ? " restNumber=" + i.getIntExtra("restNumber", 0) + " errorType=" + i.getIntExtra("errorType", 0) : "";
				System.out.println("broadcast " + i.getAction() + " id=" + i.getStringExtra("id") + " step=" + last + numbers);
			}
		}, new IntentFilter(ListenerManager.ACTION), Context.RECEIVER_NOT_EXPORTED);
		Intent intent = new Intent(app, DownService.class).putExtra("type", 1).putExtra("id", "game-42")
				.putExtra("dataType", "1").putExtra("link", server.url("/apk/game.apk"));
		System.out.println("start DownService: " + intent.getExtras());
		ServiceController<DownService> service = Robolectric.buildService(DownService.class, intent).create().startCommand(0, 1);
		for (int i = 0; i < 1000 && !last.startsWith("onVerifyMd5S") && !last.startsWith("onVerifyMd5F"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		File saved = new File(app.getFilesDir(), "down/1/game-42");
		System.out.println("saved file: " + saved.getName() + " size=" + saved.length() + " md5="
				+ FileServerStub.md5(Files.readAllBytes(saved.toPath())) + " (server's: " + FileServerStub.md5(apk) + ")");
		service.destroy();
		server.stop();
	}
}
