// Stand-in for the app store's file server (not the real service): files held in memory, served
// with Range and with their ".md5", on 127.0.0.1; a path can ignore Range, fail (500), be slow,
// or be "hijacked" (redirected to another host when asked for by the name "localhost").
package com.pelvodex.down.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class FileServerStub {
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final Set<String> noRange = ConcurrentHashMap.newKeySet(), fail = ConcurrentHashMap.newKeySet(),
			slow = ConcurrentHashMap.newKeySet();
	/** path → address it is redirected to when the request came by the name "localhost". */
	public final Map<String, String> hijack = new ConcurrentHashMap<>();
	/** One line per request: "path status range". */
	public final List<String> log = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public FileServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	public static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
		String host = ex.getRequestHeaders().getFirst("Host");
		byte[] data = files.get(path), base = path.endsWith(".md5") ? files.get(path.substring(0, path.length() - 4)) : null;
		try {
			if (hijack.containsKey(path) && host.startsWith("localhost")) {
				ex.getResponseHeaders().set("Location", hijack.get(path));
				head(ex, 302, -1);
			} else if (fail.contains(path) || data == null && base == null) {
				head(ex, fail.contains(path) ? 500 : 404, -1);
			} else if (data == null) {
				send(ex, 200, md5(base).getBytes(StandardCharsets.US_ASCII), 0, 32);
			} else if (range != null && !noRange.contains(path)) {
				String[] r = range.substring(6).split("-", -1);
				int from = Integer.parseInt(r[0]), to = r[1].isEmpty() ? data.length - 1 : Integer.parseInt(r[1]);
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
				send(ex, 206, data, from, to - from + 1);
			} else {
				send(ex, 200, data, 0, data.length);
			}
		} catch (Exception e) {
			// the client went away (a cancel, or a probe it no longer reads)
		} finally {
			ex.close();
		}
	}

	private void head(HttpExchange ex, int status, long len) throws IOException {
		log.add(ex.getRequestURI().getPath() + " " + status + " " + ex.getRequestHeaders().getFirst("Range"));
		ex.sendResponseHeaders(status, len);
	}

	private void send(HttpExchange ex, int status, byte[] data, int off, int len) throws Exception {
		head(ex, status, len);
		boolean slowly = slow.contains(ex.getRequestURI().getPath());
		OutputStream out = ex.getResponseBody();
		for (int i = 0; i < len; i += 1024) {
			out.write(data, off + i, Math.min(1024, len - i));
			if (slowly) {
				out.flush();
				Thread.sleep(20);
			}
		}
		out.close();
	}
}
