/*
 * Finds a working download address for one DownBean and opens connections to it.
 * getHttpURLConnection probes the task's link with an open-ended Range request. If that fails, it
 * tries each normal HTTP host from HostManager with the same path, keeping the successful probe in
 * conn and recording in acceptRanges whether the server answered 206. checkHijacked reads the
 * after-jump link the caller stored in the bean. If that address matches no known authority, it
 * probes again through the first anti-hijacking host and rewrites the bean's link, size and
 * after-jump link. getRangeConnection then opens segment connections on the bean's current link.
 */
package com.pelvodex.down;

import com.pelvodex.down.bean.DownBean;
import com.pelvodex.down.listener.ListenerManager;
import com.pelvodex.down.util.LogManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 地址管理：连接下载地址，失败时换用正常地址，检查地址是否被劫持
 */
public class UrlManager {

	public static final int ERROR_CONNECT = 1; // 所有地址都连接不上
	public static final int TIMEOUT = 15000;

	public Downloader downloader = null;
	public DownBean downBean = null;
	public HostManager hostManager = null;
	public ListenerManager listener = null;
	public String link = null; // 任务给出的原始地址
	public HttpURLConnection conn = null; // 探测连接
	/**
	 * Set by each successful probe: true only for a 206 reply, false for other codes below 300,
	 * such as 200.
	 */
	public boolean acceptRanges = false; // 服务器是否支持 Range

	private void logMessage(String msg) {
		LogManager.L(msg);
	}

	public UrlManager(Downloader downloader, DownBean downBean) throws DownException {
		this.downloader = downloader;
		this.downBean = downBean;
		this.link = downBean.getLink();
		try {
			this.hostManager = new HostManager(downBean);
		} catch (DownException e) {
			throw fail(e.code, e);
		}
	}

	public void setListener(ListenerManager listener) {
		this.listener = listener;
	}

	/**
	 * Records the error type on the bean and builds a DownException that keeps only the cause's
	 * toString text. It passes that exception to ExceptionDecision with the downloader, then
	 * returns it for the caller to throw.
	 */
	private DownException fail(int errorType, Exception e) {
		downBean.setErrorType(errorType);
		DownException de = new DownException(errorType, e.toString());
		ExceptionDecision.exceptionDecision(de, downloader);
		return de;
	}

	private HttpURLConnection open(String address) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		c.setInstanceFollowRedirects(true);
		return c;
	}

	// 以 Range: bytes=0- 连接，跟随跳转；206 即支持分段
	private HttpURLConnection probe(String address) throws IOException, DownException {
		HttpURLConnection c = open(address);
		c.setRequestProperty("Range", "bytes=0-");
		int code = c.getResponseCode();
		// Any status from 300 up that remains after redirects, such as 404, becomes a
		// DownException whose error type is that HTTP status itself.
		if (code >= 300) {
			c.disconnect();
			throw fail(code, new IOException(address + " 服务器返回：" + code));
		}
		this.acceptRanges = code == HttpURLConnection.HTTP_PARTIAL;
		this.conn = c;
		return c;
	}

	/**
	 * 连接下载地址；连接不上时依次换用该数据类型的正常地址
	 */
	public HttpURLConnection getHttpURLConnection() throws DownException {
		try {
			return probe(this.link);
		} catch (IOException e) {
			logMessage(downBean.getId() + " 连接失败：" + this.link + " ，" + e);
			String path = pathOf(this.link);
			for (String host : hostManager.getNormalHttpHost()) {
				// An unparseable link leaves an empty path to reuse, and cancellation stops
				// further attempts; both cases end in ERROR_CONNECT carrying the first failure.
				if (path.isEmpty() || downloader.isCancel()) {
					break;
				}
				try {
					logMessage(downBean.getId() + " 换用地址：" + host + path);
					return probe(host + path);
				} catch (IOException e2) {
					logMessage(downBean.getId() + " 连接失败：" + host + path + " ，" + e2);
				}
			}
			throw fail(ERROR_CONNECT, e);
		}
	}

	/**
	 * 分段下载的连接：end < 0 表示到结尾，start 为 0 且 end < 0 时不带 Range
	 */
	public HttpURLConnection getRangeConnection(long start, long end) throws IOException {
		HttpURLConnection c = open(downBean.getLink());
		// With start 0 and end -1 no header is sent; start 100 and end -1 gives bytes=100-; start
		// 0 and end 499 gives bytes=0-499. The link is read at call time, so a rewrite by
		// checkHijacked is used.
		if (start > 0 || end >= 0) {
			c.setRequestProperty("Range", "bytes=" + start + "-" + (end >= 0 ? String.valueOf(end) : ""));
		}
		return c;
	}

	/**
	 * 劫持检查：跳转后的地址既不在 HostManager 的地址中，也不是原地址的主机，
	 * 则以第一个防劫持地址重建下载地址
	 */
	public void checkHijacked(DownBean downBean) throws DownException {
		// The probe connection is released first, whether or not the address turns out to be
		// hijacked.
		if (this.conn != null) {
			this.conn.disconnect();
			this.conn = null;
		}
		String reached = authorityOf(downBean.getAfterJumpLink());
		// Matching compares authorities ignoring letter case and paths, but any port is part of
		// the text.
		if (reached.equalsIgnoreCase(authorityOf(this.link)) || isKnownHost(reached)) {
			return;
		}
		String rebuilt = hostManager.getAntiHijackingHost()[0] + pathOf(this.link);
		logMessage(downBean.getId() + " 地址被劫持：" + downBean.getAfterJumpLink() + " ，改用：" + rebuilt);
		try {
			HttpURLConnection c = probe(rebuilt);
			String afterJumpLink = c.getURL().toString();
			// An unknown length, which the connection reports as -1, is stored as 0.
			downBean.setSize(c.getContentLengthLong() > 0 ? c.getContentLengthLong() : 0L);
			downBean.setAfterJumpLink(afterJumpLink);
			downBean.setLink(afterJumpLink);
			c.disconnect();
			this.conn = null;
		} catch (IOException e) {
			throw fail(ERROR_CONNECT, e);
		}
	}

	private boolean isKnownHost(String authority) {
		// Null lists are skipped, and each entry is cut to its authority before comparing.
		String[][] all = { hostManager.getNormalHttpHost(), hostManager.getNormalHttpsHost(),
				hostManager.getCdnHost(), hostManager.getSourceHost(),
				hostManager.getShortDownHost(), hostManager.getAntiHijackingHost() };
		for (String[] hosts : all) {
			if (hosts == null) {
				continue;
			}
			for (String host : hosts) {
				if (authority.equalsIgnoreCase(authorityOf(host))) {
					return true;
				}
			}
		}
		return false;
	}

	private static String authorityOf(String address) {
		try {
			return new URL(address).getAuthority();
		} catch (MalformedURLException e) {
			return "";
		}
	}

	private static String pathOf(String address) {
		try {
			return new URL(address).getFile();
		} catch (MalformedURLException e) {
			return "";
		}
	}

}
