package com.brinetec.android.plugin.loading;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 监听短信库：指定号码发来的最新短信中的验证码以消息 1010 交给 handler */
public class SmsObserver extends ContentObserver {
	public static final int MSG_SMS_CODE = 1010;
	public Context context;
	public Handler handler;
	/** 逗号分隔的发送号码 */
	public String numbers;
	/** 第一组为验证码 */
	public String pattern;

	public SmsObserver(Context context, Handler handler, String numbers, String pattern) {
		super(handler);
		this.context = context;
		this.handler = handler;
		this.numbers = numbers;
		this.pattern = pattern;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (StringUtils.isEmpty(this.numbers) || StringUtils.isEmpty(this.pattern)) {
			return;
		}
		Cursor cursor = null;
		try {
			cursor = this.context.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] {"address", "body"}, null, null, "date desc");
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			String address = cursor.getString(cursor.getColumnIndex("address"));
			String body = cursor.getString(cursor.getColumnIndex("body"));
			if (!this.isWatchedNumber(address) || body == null) {
				return;
			}
			Matcher matcher = Pattern.compile(this.pattern).matcher(body);
			if (matcher.find()) {
				this.handler.obtainMessage(MSG_SMS_CODE, matcher.group(1)).sendToTarget();
			}
		} catch (Exception e) {
			Logger.error("读取短信失败:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private boolean isWatchedNumber(String address) {
		if (address == null) {
			return false;
		}
		for (String number : this.numbers.split(",")) {
			if (number.trim().length() > 0 && number.trim().equals(address.trim())) {
				return true;
			}
		}
		return false;
	}
}
