/*
 * Downloads two files at once, one whose server honours Range and one whose server ignores it. It
 * checks both saved files byte for byte, the order of steps broadcast for the first, its final
 * progress, and the requests the server logged.
 */
package com.pelvodex.down;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 10: an app queues downloads and gets verified files, in parts or whole. */
public class DownloadTest extends DownHelper {

	@Test
	public void downloadsInPartsOrWholeAndVerifiesMd5() throws Exception {
		byte[] a = file("/a.apk", 200_000), b = file("/b.apk", 150_000);
		// For b, the server answers every Range request with the whole file and status 200.
		stub.noRange.add("/b.apk");
		start(1, "a", "1", stub.url("/a.apk"), null);
		start(1, "b", "1", stub.url("/b.apk"), null);
		await("a", "onVerifyMd5Success", 1);
		await("b", "onVerifyMd5Success", 1);
		assertArrayEquals(a, Files.readAllBytes(saved("a").toPath()));
		assertArrayEquals(b, Files.readAllBytes(saved("b").toPath()));
		List<String> steps = new ArrayList<>();
		// Collapses runs of the same step, so many progress broadcasts count once.
		for (Intent i : sent("a", null))
			if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(i.getStringExtra("step")))
				steps.add(i.getStringExtra("step"));
		assertEquals(Arrays.asList("onAppDownFirst", "onDownStart", "onDownProgress", "onVerifyMd5",
				"onVerifyMd5Success"), steps);
		Intent last = sent("a", "onDownProgress").get(sent("a", "onDownProgress").size() - 1);
		// The last progress reports all 200,000 bytes.
		assertEquals(200_000L, last.getLongExtra("done", 0));
		// a: the probe and three parts by Range; b (Range ignored): the probe and one whole GET
		assertEquals(4, stub.log.stream().filter(l -> l.startsWith("/a.apk 206 bytes=")).count());
		// 133332-199999 is the last part: 66,668 bytes ending at the file's last byte.
		assertTrue(stub.log.contains("/a.apk 206 bytes=133332-199999"));
		assertEquals(Arrays.asList("/b.apk 200 bytes=0-", "/b.apk 200 null"),
				stub.log.stream().filter(l -> l.startsWith("/b.apk ")).collect(java.util.stream.Collectors.toList()));
		// With no MD5 passed in, the checksum is fetched from the .md5 file beside the download.
		assertTrue(stub.log.contains("/a.apk.md5 200 null"));
	}
}
