/*
 * Full-screen camera activity that previews camera 0 and records an MPEG-4 clip (H.264 video, AAC
 * audio) into a file in the app's files directory. Control runs from onCreate through the surface
 * callbacks into startRecording, and ends in stopRecording or fail, which finish the activity with
 * RESULT_OK or RESULT_FIRST_USER. The camera lives from onCreate to onDestroy. The recorder lives
 * for one recording, and releaseRecorder frees it, cancels the timed stop and relocks the camera.
 */
package com.brinetec.android.plugin.vedio;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brinetec.android.plugin.pub.ConfigUtils;
import com.brinetec.android.plugin.pub.Constant;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.StringUtils;

import java.io.File;

/** 录像界面：预览并录制 vedioTime 秒，或到按下停止为止 */
public class BrinetecVedioActivity extends Activity implements SurfaceHolder.Callback {
	public Camera camera;
	public MediaRecorder recorder;
	public SurfaceView surfaceView;
	public File videoFile;
	/**
	 * Recording length in seconds, read from the "vedioTime" extra. At 0 or below there is no
	 * timed stop, and only the button ends recording.
	 */
	public int vedioTime;
	public Handler handler = new Handler();
	public Runnable stopTask = new Runnable() {
		@Override
		public void run() {
			stopRecording();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.vedioTime = getIntent().getIntExtra("vedioTime", 0);
		this.videoFile = new File(getFilesDir(), Constant.TEMP_VIDEO_NAME);
		try {
			// When the camera cannot be opened, the views are never built, so no surface callbacks
			// arrive and the activity finishes through fail.
			this.camera = Camera.open(0);
		} catch (RuntimeException e) {
			this.fail("打开摄像头失败:" + e);
			return;
		}
		this.initViews();
	}

	private void initViews() {
		FrameLayout layout = new FrameLayout(this);
		this.surfaceView = new SurfaceView(this);
		this.surfaceView.getHolder().addCallback(this);
		layout.addView(this.surfaceView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Button stopButton = new Button(this);
		stopButton.setText("停止");
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecording();
			}
		});
		layout.addView(stopButton, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
	}

	private void startRecording(SurfaceHolder holder) {
		try {
			// The old file is deleted first because stopRecording judges success by a nonzero file
			// length.
			this.videoFile.delete();
			// The camera must be unlocked before setCamera so the recorder can drive it;
			// releaseRecorder locks it again.
			this.camera.unlock();
			this.recorder = new MediaRecorder();
			this.recorder.setCamera(this.camera);
			this.recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			this.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// MediaRecorder needs its sources set before the output format, and the format before
			// the encoders and the video size; out of order, these calls throw.
			this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			String width = ConfigUtils.getConfig("VedioWidth");
			String height = ConfigUtils.getConfig("VedioHeight");
			// The size is applied only when both config values are non-empty. A non-numeric value
			// throws NumberFormatException, which the catch below treats as a failed start.
			if (!StringUtils.isEmpty(width) && !StringUtils.isEmpty(height)) {
				this.recorder.setVideoSize(Integer.parseInt(width), Integer.parseInt(height));
			}
			this.recorder.setOutputFile(this.videoFile.getAbsolutePath());
			this.recorder.setPreviewDisplay(holder.getSurface());
			this.recorder.prepare();
			this.recorder.start();
		} catch (Exception e) {
			this.fail("开始录像失败:" + e);
			return;
		}
		if (this.vedioTime > 0) {
			// Example: vedioTime 15 schedules stopTask 15000 ms later; the long literal keeps the
			// product in long arithmetic.
			this.handler.postDelayed(this.stopTask, this.vedioTime * 1000L);
		}
	}

	// 结束录像：录到文件则 RESULT_OK，否则报错
	private void stopRecording() {
		if (this.recorder == null) {
			return;
		}
		try {
			// stop() throws when no valid data was captured. That error is only logged, and the
			// file length check below decides the result.
			this.recorder.stop();
		} catch (RuntimeException e) {
			Logger.error("停止录像失败:" + e);
		}
		this.releaseRecorder();
		if (this.videoFile.length() > 0) {
			setResult(RESULT_OK);
			finish();
		} else {
			this.fail("未录到视频");
		}
	}

	private void releaseRecorder() {
		this.handler.removeCallbacks(this.stopTask);
		if (this.recorder != null) {
			this.recorder.release();
			this.recorder = null;
			this.camera.lock();
		}
	}

	private void fail(String reason) {
		Logger.error(reason);
		this.releaseRecorder();
		setResult(RESULT_FIRST_USER);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			this.camera.setPreviewDisplay(holder);
			this.camera.startPreview();
		} catch (Exception e) {
			this.fail("预览失败:" + e);
		}
	}

	// 预览尺寸确定后开始录像
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// surfaceChanged can fire more than once. The null check starts recording only the first
		// time, and isFinishing skips it after a failed preview.
		if (this.recorder == null && !isFinishing()) {
			this.startRecording(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.releaseRecorder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// releaseRecorder may call camera.lock(), so it has to run before the camera field is
		// cleared.
		this.releaseRecorder();
		if (this.camera != null) {
			this.camera.release();
			this.camera = null;
		}
	}
}
