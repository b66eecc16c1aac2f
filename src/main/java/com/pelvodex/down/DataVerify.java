/*
 * Compares a file's MD5 hex digest with an expected value. That value comes from the DownBean, or,
 * when the bean has none, from the text served at the link plus ".md5". getServerMD5 can start
 * that fetch early on a pool, and checkMd5 then waits on its Future; otherwise checkMd5 fetches
 * inline.
 */
package com.pelvodex.down;

import android.content.Context;

import com.pelvodex.down.bean.DownBean;
import com.pelvodex.down.util.HTTPTools;
import com.pelvodex.down.util.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * 数据校验：文件的 MD5 与任务给出的（或服务器 link + ".md5" 给出的）MD5 比较
 */
public class DataVerify {

	public DownBean downBean = null;

	public Future<String> serverMd5 = null;

	public DataVerify(DownBean downBean) {
		this.downBean = downBean;
	}

	private String fetchMd5() throws Exception {
		String result = HTTPTools.getInstance().sendGetRequest(downBean.getLink() + ".md5");
		// Only the first whitespace-separated token is kept, so a line holding a hash followed by
		// a file name yields just the hash.
		String md5 = result.trim().split("\\s+")[0];
		LogManager.L(downBean.getId() + " 服务器 MD5：" + md5);
		return md5;
	}

	/**
	 * 任务没有给出 MD5 时，在线程池中向服务器取 link + ".md5"
	 */
	public void getServerMD5(ExecutorService pool) {
		if (isEmpty(downBean.getMd5())) {
			serverMd5 = pool.submit(new Callable<String>() {
				@Override
				public String call() throws Exception {
					return fetchMd5();
				}
			});
		}
	}

	/**
	 * 文件的 MD5 与应有的 MD5 相同时返回 true
	 */
	public boolean checkMd5(Context context, DownBean bean, File file) {
		try {
			if (isEmpty(bean.getMd5())) {
				// serverMd5.get() blocks until the pooled fetch ends. A fetch error arrives as an
				// ExecutionException and, like any failure here, returns false. The fetched value
				// is stored on the bean, so a later check reuses it.
				bean.setMd5(serverMd5 != null ? serverMd5.get() : fetchMd5());
			}
			String md5 = fileMd5(file);
			LogManager.L(bean.getId() + " 文件 MD5：" + md5 + " ，应为：" + bean.getMd5());
			return md5.equalsIgnoreCase(bean.getMd5());
		} catch (Exception e) {
			LogManager.L(bean.getId() + " MD5 校验失败");
			LogManager.L(e);
			return false;
		}
	}

	private static String fileMd5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// "%02x" gives two lowercase hex digits per byte, 32 characters in all; the comparison
			// above ignores case.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

}
