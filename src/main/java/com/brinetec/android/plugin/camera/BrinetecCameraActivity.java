package com.brinetec.android.plugin.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brinetec.android.plugin.pub.ConfigUtils;
import com.brinetec.android.plugin.util.ImageEncoder;
import com.brinetec.android.plugin.util.Logger;

/** 拍照界面：预览与快门，照片按 PhotoSize 缩放后以 Base64 返回 */
public class BrinetecCameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {
	public Camera camera;
	public SurfaceView surfaceView;
	public Button shutterButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Camera.getNumberOfCameras() == 0) {
			this.cancel("没有可用的摄像头");
			return;
		}
		try {
			this.camera = Camera.open(0);
		} catch (RuntimeException e) {
			this.cancel("打开摄像头失败:" + e);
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

		this.shutterButton = new Button(this);
		this.shutterButton.setText("拍照");
		this.shutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		layout.addView(this.shutterButton, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
	}

	private void takePicture() {
		this.shutterButton.setEnabled(false);
		try {
			this.camera.takePicture(null, null, this);
		} catch (RuntimeException e) {
			this.cancel("拍照失败:" + e);
		}
	}

	// 设备交回 JPEG 数据
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			int size = Integer.parseInt(ConfigUtils.getConfig("PhotoSize"));
			byte[] photo = ImageEncoder.resize(data, size, size);
			Intent intent = new Intent();
			intent.putExtra("type", "base64");
			intent.putExtra("data", ImageEncoder.toBase64(photo));
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			this.cancel("照片处理失败:" + e);
		}
	}

	private void cancel(String reason) {
		Logger.error(reason);
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			this.camera.setPreviewDisplay(holder);
			this.camera.startPreview();
		} catch (Exception e) {
			this.cancel("预览失败:" + e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// 尺寸变化后重新开始预览
		this.camera.stopPreview();
		this.camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// onDestroy 可能已释放摄像头
		if (this.camera != null) {
			this.camera.stopPreview();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.camera != null) {
			this.camera.release();
			this.camera = null;
		}
	}
}
