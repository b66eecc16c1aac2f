/*
 * Checks failure handling. A path that always fails with 500 and an unknown data type are each
 * reported six times and then dropped. A link requested under the name localhost is redirected
 * elsewhere, yet the right file is saved. A supplied MD5 that doesn't match ends in
 * onVerifyMd5Fail.
 */
package com.pelvodex.down;

import static org.junit.Assert.*;

import com.pelvodex.down.stub.FileServerStub;

import org.junit.Test;

import java.nio.file.Files;

/** Issue 11, rules 4-6: errors and reconnects, hijacked links, a bad MD5. */
public class ErrorRulesTest extends DownHelper {

	@Test
	public void errorsRetryFiveTimesThenStop() throws Exception {
		file("/e.apk", 1000);
		stub.fail.add("/e.apk");
		start(1, "e", "1", stub.url("/e.apk"), null);
		// Six errors means the first attempt plus five retries, each its own request, as the six
		// 500 lines in the log confirm.
		await("e", "onDownError", 6);
		start(1, "x", "9", stub.url("/e.apk"), null); // unknown data type: DownException 8
		await("x", "onDownError", 6);
		awaitIdle(0);
		for (String id : new String[] { "e", "x" }) {
			assertEquals(6, sent(id, "onDownError").size());
			for (int n = 0; n < 6; n++) {
				// restNumber counts up from 0 to 5 across the six errors. errorType is the HTTP
				// status for e and 8 for the unknown data type.
				assertEquals(n, sent(id, "onDownError").get(n).getIntExtra("restNumber", -1));
				assertEquals(id.equals("e") ? 500 : 8, sent(id, "onDownError").get(n).getIntExtra("errorType", -1));
			}
		}
		assertEquals(6, stub.log.stream().filter(l -> l.startsWith("/e.apk 500")).count());
	}

	@Test
	public void hijackedLinkIsRebuiltOnAntiHijackingHost() throws Exception {
		FileServerStub hijacker = new FileServerStub();
		hijacker.files.put("/ad.apk", new byte[5000]);
		byte[] app = file("/h.apk", 100_000);
		stub.hijack.put("/h.apk", hijacker.url("/ad.apk"));
		// Only requests whose Host begins with localhost are redirected, so only this rewritten
		// link gets hijacked.
		start(1, "h", "1", stub.url("/h.apk").replace("127.0.0.1", "localhost"), null);
		await("h", "onVerifyMd5Success", 1);
		hijacker.stop();
		// The hijacker saw one ranged probe, yet the saved file is the real one, so the download
		// was rebuilt on another host.
		assertEquals("/ad.apk 206 bytes=0-", hijacker.log.get(0));
		assertArrayEquals(app, Files.readAllBytes(saved("h").toPath()));
	}

	@Test
	public void badMd5IsReported() throws Exception {
		file("/m.apk", 100_000);
		// This checksum doesn't match the file's content.
		start(1, "m", "1", stub.url("/m.apk"), "0123456789abcdef0123456789abcdef");
		await("m", "onVerifyMd5Fail", 1);
		assertTrue(sent("m", "onVerifyMd5Success").isEmpty());
	}
}
