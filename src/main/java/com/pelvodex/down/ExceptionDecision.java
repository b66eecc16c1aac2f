/*
 * Static helpers for failures: logging, correcting the error type on a downloader's bean from a
 * DownException message, and deciding whether to retry a failed download.
 */
package com.pelvodex.down;

import com.pelvodex.down.bean.DownBean;
import com.pelvodex.down.util.LogManager;

/**
 * 异常决策者
 *      统一处理该软件使用过程中可能出现的异常!!!
 */
public class ExceptionDecision {

	public static void L(String msg) {
		LogManager.L(msg);
	}
	public static void L(Throwable msg) {
		LogManager.L(msg);
	}

	/**
	 * 异常决策
	 */
	public static void exceptionDecision(Throwable ex) {
		LogManager.L(ex);
	}

	/**
	 * 异常决策
	 */
	public static void exceptionDecision(Throwable ex, Downloader downloader) {

		if (ex instanceof DownException) {
			DownBean db = downloader.getDownBean();
			if (db != null) {
				// Case-insensitive substring match on the message; the first match wins, other
				// messages leave the error type unchanged, and every exception is logged
				// afterwards.
				if (ex.getMessage().toLowerCase().contains("device or resource busy")) {
					db.setErrorType(206);
					L("下载错误类型修正为： " + db.getErrorType());
				} else if (ex.getMessage().toLowerCase().contains("database")) {
					db.setErrorType(2014);
					L("下载错误类型修正为： " + db.getErrorType());
				} else if (ex.getMessage().toLowerCase().contains("sockettimeoutexception")){
					db.setErrorType(2015);
					L("下载错误类型修正为： " + db.getErrorType());
				}
			}
		} 
		ExceptionDecision.exceptionDecision(ex);
	}

	/**
	 * 重连下载 参数 下载器
	 */
	public static boolean reconnect(Downloader downloader) {
		DownBean downBean = downloader.getDownBean();
		// Example: restNumber 4 gives 5, which is allowed; restNumber 5 gives 6, which is refused.
		// So at most five reconnects follow the first attempt.
		int rNumber = downBean.getRestNumber() + 1;
		if (rNumber <= 5 && !downloader.isCancel()) {
			downloader.executeDown(rNumber);
			return true;
		} else {
			return false;
		}
	}

}
