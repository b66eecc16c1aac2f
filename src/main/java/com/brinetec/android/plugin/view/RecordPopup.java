/*
 * Shows a small popup with a countdown and a stop button while MediaRecorder records microphone
 * audio (AAC in MPEG-4) into a file in the app's files directory. create starts recording. Only if
 * that succeeds and the activity is not finishing does it show the popup and start the
 * once-per-second tick. finishRecord is reached by the tick at zero or by the button; it stops the
 * recorder, dismisses the popup and passes the file's Base64 to the callback.
 */
package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.util.ImageEncoder;
import com.brinetec.android.plugin.util.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 录音弹窗：倒计时与停止按钮。到时或按下停止时把录音文件的 Base64 交给回调；
 * 弹窗被关闭（返回键）则停止录音，不回调。
 */
public class RecordPopup extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {
	public Activity activity;
	public int secondsLeft;
	public RecordCallback callback;
	public TextView timeText;
	public Button stopButton;
	public File recordFile;
	public MediaRecorder recorder;
	/**
	 * The handler is bound to the main looper, so tick runs on the UI thread and may update
	 * timeText.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
	public Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Example: seconds 3 shows 3, then 2 and 1 a second apart, and the third tick reaches
			// 0 and finishes. A start value of 0 or less finishes on the first tick.
			secondsLeft--;
			if (secondsLeft <= 0) {
				finishRecord();
			} else {
				showTimeLeft();
				handler.postDelayed(this, 1000);
			}
		}
	};

	public static interface RecordCallback {
		void callBack(String data);
	}

	public static PopupWindow create(Activity activity, View parent, int seconds, RecordCallback callback) {
		RecordPopup popup = new RecordPopup(activity, seconds, callback);
		// If the activity is finishing or recording fails to start, the popup is returned without
		// being shown and without ticking.
		if (!activity.isFinishing() && popup.startRecord()) {
			popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
			popup.handler.postDelayed(popup.tick, 1000);
		}
		return popup;
	}

	public RecordPopup(Activity activity, int seconds, RecordCallback callback) {
		super(activity);
		this.activity = activity;
		this.secondsLeft = seconds;
		this.callback = callback;
		this.recordFile = new File(activity.getFilesDir(), Constant.TEMP_RECORD_NAME);
		this.setupWindow();
	}

	private void setupWindow() {
		LinearLayout layout = new LinearLayout(this.activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.WHITE);

		this.timeText = new TextView(this.activity);
		this.timeText.setTextColor(Color.DKGRAY);
		layout.addView(this.timeText);

		this.stopButton = new Button(this.activity);
		this.stopButton.setText("停止");
		this.stopButton.setOnClickListener(this);
		layout.addView(this.stopButton);

		this.setContentView(layout);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setOnDismissListener(this);
		this.showTimeLeft();
	}

	private void showTimeLeft() {
		this.timeText.setText("正在录音，剩余 " + this.secondsLeft + " 秒");
	}

	private boolean startRecord() {
		try {
			this.recordFile.delete();
			this.recorder = new MediaRecorder();
			this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			this.recorder.setOutputFile(this.recordFile.getAbsolutePath());
			this.recorder.prepare();
			this.recorder.start();
			return true;
		} catch (Exception e) {
			Logger.error("开始录音失败:" + e);
			// Releasing here leaves recorder null, so any later finishRecord returns at once.
			this.releaseRecorder();
			return false;
		}
	}

	private void releaseRecorder() {
		this.handler.removeCallbacks(this.tick);
		if (this.recorder != null) {
			this.recorder.release();
			this.recorder = null;
		}
	}

	// 停止录音并回传文件的 Base64
	private void finishRecord() {
		// A null recorder means recording already ended or never started, so the callback fires at
		// most once per recording.
		if (this.recorder == null) {
			return;
		}
		try {
			this.recorder.stop();
		} catch (RuntimeException e) {
			Logger.error("停止录音失败:" + e);
		}
		this.releaseRecorder();
		// dismiss triggers onDismiss, whose releaseRecorder call then finds the recorder already
		// null.
		this.dismiss();
		try {
			byte[] data = new byte[(int) this.recordFile.length()];
			try (DataInputStream in = new DataInputStream(new FileInputStream(this.recordFile))) {
				in.readFully(data);
			}
			this.callback.callBack(ImageEncoder.toBase64(data));
		} catch (IOException e) {
			Logger.error("读取录音失败:" + e);
		}
	}

	@Override
	public void onClick(View v) {
		this.finishRecord();
	}

	@Override
	public void onDismiss() {
		// A dismissal from outside, such as the back key, lands here: the recorder is released
		// without stop() and no callback is made.
		this.releaseRecorder();
	}
}
