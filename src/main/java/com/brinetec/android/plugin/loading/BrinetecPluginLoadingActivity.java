/*
 * Hosts a payment page in a WebView and services the native requests that page makes. onCreate
 * builds the presenter, then startPlugin either resumes a saved session (after checking its age
 * and restoring the cipher string) or starts a fresh payment once phone permissions are settled.
 * The presenter then drives the view through the PayView methods such as loadPage, hideLoading and
 * showErrorDialog. Page script calls native code through the JsBridge registered as "mybridge",
 * and results return to the page through execJsMethodFromFuncs by callback id. The shared
 * popupWindow field holds the current keyboard or recording popup, and SMS codes reach the page
 * only after pageLoaded is set.
 */
package com.brinetec.android.plugin.loading;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brinetec.android.plugin.ContextHolder;
import com.brinetec.android.plugin.a.CryptoUtils;
import com.brinetec.android.plugin.util.AppUtils;
import com.brinetec.android.plugin.util.CommonUtils;
import com.brinetec.android.plugin.util.ImageEncoder;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.camera.BrinetecCameraActivity;
import com.brinetec.android.plugin.js.JsBridge;
import com.brinetec.android.plugin.js.JsFunction;
import com.brinetec.android.plugin.pub.ConfigUtils;
import com.brinetec.android.plugin.pub.ErrorCode;
import com.brinetec.android.plugin.pub.LocationHelper;
import com.brinetec.android.plugin.pub.SessionStore;
import com.brinetec.android.plugin.view.CardExpiryKeyboard;
import com.brinetec.android.plugin.view.HexKeyboard;
import com.brinetec.android.plugin.view.LoadingDialog;
import com.brinetec.android.plugin.view.PasswordKeyboard;
import com.brinetec.android.plugin.view.RecordPopup;
import com.brinetec.android.plugin.vedio.BrinetecVedioActivity;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** 支付插件界面 */
public class BrinetecPluginLoadingActivity extends Activity implements PluginContract.PayView {
	/**
	 * Root layout that fills the screen; the keyboard and recording popups are shown anchored to
	 * its bottom.
	 */
	public LinearLayout container;
	public WebView webView;
	public JsBridge jsBridge;
	public JsFunction jsFunction;
	/**
	 * Created in initController, which onCreate runs before startPlugin, because startPlugin calls
	 * the presenter at once.
	 */
	public PluginContract.PayPresenter controller;
	/**
	 * Holds whichever keyboard or recording popup was opened last; goBack closes it first if it is
	 * showing.
	 */
	public PopupWindow popupWindow;
	/**
	 * Built in onCreate after startPlugin. onResume registers it only when RECEIVE_SMS is granted
	 * and config IsFetchSms is "1", and onStop unregisters it.
	 */
	public ContentObserver smsObserver;
	/**
	 * Set by onPageFinished after the bridge script is injected; SMS pushes and back-key
	 * forwarding to the page wait for it.
	 */
	public boolean pageLoaded;
	/**
	 * Created during construction on the main thread, so pushSmsToJs runs on the UI thread. Only
	 * MSG_SMS_CODE is handled, and String.valueOf turns a null obj into "null".
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SmsObserver.MSG_SMS_CODE) {
				pushSmsToJs(String.valueOf(msg.obj));
			}
		}
	};
	
	// ====================初始化部分========================

	private void startPlugin(Bundle savedInstanceState) {
		// Must come before any setContentView, which initWebView performs later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Later toasts and string lookups read the context back from ContextHolder.
        ContextHolder.setContext(this);
        boolean success = controller.init(getIntent().getExtras());
		// A failed init ends setup here: no loading tip is shown, and neither the resume branch
		// nor the fresh-start branch runs.
		if (!success) {
			return;
		}
        if (savedInstanceState != null) { //表面有进程被系统回收过
        	// Written by onSaveInstanceState as epoch milliseconds.
        	long originSaveTime = savedInstanceState.getLong("saveStateTime");
    		int minutes = 30;
            // ClientErrOutTime is in minutes; a missing or non-numeric value keeps the default of
            // 30.
            String minute = ConfigUtils.getConfig("ClientErrOutTime");
            try{
                minutes = Integer.parseInt(minute);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For example, 30 minutes becomes 30 * 60 * 1000 = 1,800,000 ms.
            int maxSavedMillis = minutes * 60 * 1000;
    		long recoverTime = new Date().getTime();
    		
    		// A saved state older than the limit is rejected: PES0023 is reported, a toast is
    		// shown and the activity finishes without restoring anything.
    		if (recoverTime - originSaveTime > maxSavedMillis) {
    			CommonUtils.reportError(ErrorCode.PES0023.getCode(), ErrorCode.PES0023.getDetailMessage());
    			Toast.makeText(ContextHolder.getContext(), ErrorCode.PES0023.getMessage(), Toast.LENGTH_SHORT).show();
    			finish();
    			return;
    		}
        	// Puts the cipher string saved under "commDesKey" back into SessionStore before the
        	// order is queried.
        	SessionStore.setCipherFromString(savedInstanceState.getString("commDesKey"));
        	showLoadingTip("brinetec_tip_searchordering");
        	// A resumed session queries the existing order instead of starting a new payment.
        	resumeSession();
        } else { //启动插件
        	showLoadingTip("brinetec_tip_initializing");
        	// Without phone permission, the payment starts from onRequestPermissionsResult, which
        	// calls startPay for REQUEST_PHONE_PERMISSION whatever the user answered.
        	if (!controller.hasPhonePermission()) {
        		// 获取手机状态信息
                CommonUtils.requestPermissions(this, REQUEST_PHONE_PERMISSION, 
        				new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS});
        	} else {
        		startPay();
        	}
        }
	}
	
	private void startPay() {
		// Does nothing until the WebView exists. It passes the WebView's user-agent string to
		// controller.pay.
		if (webView != null) {
            controller.pay(webView.getSettings().getUserAgentString());
        }
	}

	private void initController() {
		controller = new PayPresenterImpl(this, PluginLoader.getInstance());
	}

	private void setOrientation(String orientation) {
		// Only the exact string "land" gives landscape; any other value, null included, gives
		// portrait.
		setRequestedOrientation("land".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	private void initWebView() {
		container = new LinearLayout(this);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.setBackgroundColor(getResources().getColor(android.R.color.white));

		webView = new WebView(this);
		// setFitsSystemWindows is only called on API levels that have it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.setFitsSystemWindows(true);
        }
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.requestFocus(View.FOCUS_DOWN);
        // On touch down or up the WebView takes focus if it lacks it. Returning false lets the
        // WebView still handle the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: 
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                    	v.requestFocus();
                    }
                    break;
               }
                return false;
            }
        });
		container.addView(webView);
		setContentView(container);
	}
	
	private void showLoadingTip(String tipCode) {
		// Looks up the tip by resource name and shows the shared loading dialog under the same id
		// that hideLoading dismisses.
		String tip = AppUtils.getString(this, tipCode);
		LoadingDialog.getInstance().show(this, -android.R.attr.format, false, tip);
	}
	
	private void initJsBridge() {
		// The bridge wraps the WebView, so initWebView must run first; initView keeps that order.
		jsBridge = new JsBridge(getApplicationContext(), webView);
		jsFunction = new BrinetecJsFunction(this, jsBridge);
	}

	private void configureWebView() {
		// loadPage calls this just before loading content, so jsBridge must already exist when the
		// interface is added.
		webView.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier,
	                long currentQuota, long estimatedSize,
	                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Every time a web database exceeds its quota, the quota is raised to 5 * 1024 *
				// 1024 = 5,242,880 bytes.
				quotaUpdater.updateQuota(5 * 1024 * 1024);
			}
		});
		webView.setWebViewClient(new BrinetecWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The name "mybridge" must match the object the script injected in onPageFinished calls.
		webView.addJavascriptInterface(jsBridge, "mybridge");
	}

	private void initSmsObserver() {
		// 获取推送短信所需参数
		String smsNumber = ConfigUtils.getConfig("SmsNumber");
		String smsPattern = ConfigUtils.getConfig("SmsPattern");
		// The SMS number and pattern come from config, and the handler receives matched codes as
		// MSG_SMS_CODE messages.
		smsObserver = new SmsObserver(getApplicationContext(), handler, smsNumber, smsPattern);
	}
	
	private void resumeSession() {
		/* Resume Session */
		controller.queryOrder();
	}
	
	// ===================继承方法实现部分======================

	@Override
	public void hideLoading() {
		// Dismisses only the dialog shown under the loading id, so an error dialog shown under its
		// own id stays up.
		LoadingDialog.getInstance().dismissIfId(-android.R.attr.format);
	}

	@Override
	public void loadPage(String html) {
		configureWebView();
		// The config base URL serves as both base and history URL, so relative paths in the HTML
		// resolve against it.
		webView.loadDataWithBaseURL(ConfigUtils.getBaseUrl(), html, "text/html", "utf-8", ConfigUtils.getBaseUrl());
	}

	@Override
	public void sendResult(String result) {
		try {
			// Sends the log, then broadcasts the result under extra "upPay.Rsp" on the action the
			// presenter supplies. Any exception here is only logged.
			controller.sendLog();
			Intent intent = new Intent();
			intent.putExtra("upPay.Rsp", result);
			intent.setAction(controller.getBroadcast());
			intent.addCategory("android.intent.category.DEFAULT");
			sendBroadcast(intent);
		} catch (Exception e) {
			Logger.error("exitSession error");
		}
	}

	@Override
	public void showErrorDialog(String message) {
		// Uses its own dialog id. The button dismisses that dialog and closes the activity through
		// ConfigUtils.
		LoadingDialog.getInstance().showWithButton(this, -android.R.attr.checked, false, message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadingDialog.getInstance().dismissIfId(-android.R.attr.checked);
				ConfigUtils.closeActivity(BrinetecPluginLoadingActivity.this);
			}
		});
	}

	@Override
	public void requestLocation() {
		// With permission, startLocating runs on a new background thread while the saved location
		// is loaded at once on the calling thread. Otherwise permissions are requested, and a full
		// grant calls this method again.
		if (controller.hasLocationPermission()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					new LocationHelper(getApplicationContext()).startLocating();
				}
			}).start();
			controller.loadSavedLocation();
		} else {
			CommonUtils.requestPermissions(this, REQUEST_LOCATION_PERMISSION, 
					new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
		}
	}

	@Override
	public boolean initView(String orientation) {
		// Orientation is set before the views are built. Any exception reports PES0028, shows the
		// error dialog and returns false.
		try {
			setOrientation(orientation);
			initWebView();
			initJsBridge();
			return true;
		} catch (Exception e) {
			CommonUtils.reportError(ErrorCode.PES0028.getCode(), ErrorCode.PES0028.getDetailMessage(), e);
			showErrorDialog(ErrorCode.PES0028.getDetailMessage());
			return false;
		}
	}

	@Override
	public String goBack() {
		try {
			// A showing popup is closed and the result carries code 1. Otherwise the page's
			// pageBack is invoked and code 0 is returned. Null is returned only if building the
			// JSON fails.
			if (this.popupWindow != null && popupWindow.isShowing()) {
				this.popupWindow.dismiss();
				this.popupWindow = null;
				JSONObject ret = jsFunction.getResultJson(1, "退出PopupWindow!");
				return ret.toString();
			}
			jsBridge.execJsMethod("pageBack", "", null);
			JSONObject ret = jsFunction.getResultJson(0, "");
			return ret.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void takePhoto(JSONObject jsonObject, String callBack) {
		if (CommonUtils.isSdCardMounted()) {
			// The callback id is stored before the permission request, so openCamera can report to
			// it after a grant or from onActivityResult.
			this.photoCallBackId = callBack;
			if (!CommonUtils.hasPermissions(ContextHolder.getContext(), new String[] {Manifest.permission.CAMERA})) {
				CommonUtils.requestPermissions(this, REQUEST_CAMERA_PERMISSION, 
						new String[] {Manifest.permission.CAMERA});
			} else {
				openCamera();
			}
		} else {
			jsBridge.execJsMethodFromFuncs(callBack, 1, AppUtils.getString(this, "brinetec_tip_sdcardtip"), "", "");
		}
	}
	
	public String photoCallBackId;
	public String videoCallBackId;

	@Override
	public void recordVideo(JSONObject jsonObject, String callBack) {
		if (!CommonUtils.isSdCardMounted()) {
			Toast.makeText(getApplicationContext(), AppUtils.getString(this, "brinetec_tip_sdcardtip"), Toast.LENGTH_SHORT).show();
			jsBridge.execJsMethodFromFuncs(callBack, 1, AppUtils.getString(this, "brinetec_tip_sdcardtip"), "", "");
			return;
		}
		try {
			// A missing "vedioTime" throws, and the page is told of a camera error; the video
			// callback id is stored only after parsing succeeds.
			int vedioTime = jsonObject.getInt("vedioTime");
			this.videoCallBackId = callBack;
			Intent intent = new Intent(this, BrinetecVedioActivity.class);
	        intent.putExtra("vedioTime", vedioTime);
	        startActivityForResult(intent, REQUEST_VIDEO);
		} catch (Exception e) {
			jsBridge.execJsMethodFromFuncs(callBack, 1, AppUtils.getString(this, "brinetec_tip_cameraerror"), "", "");
		}
	}

	@Override
	public void recordSound(JSONObject jsonObject, final String callBack) {
		try {
			int recordTime = jsonObject.getInt("recordTime");
			// The popup is kept in popupWindow so the back key can close it; a finished recording
			// reports code 0 with its data. A missing "recordTime" only prints a stack trace, and
			// the page gets no answer.
			this.popupWindow = RecordPopup.create(this, container, recordTime, new RecordPopup.RecordCallback() {
				@Override
				public void callBack(String data) {
					jsBridge.execJsMethodFromFuncs(callBack, 0, 
							AppUtils.getString(ContextHolder.getContext(), "brinetec_tip_recordsuccess"), data);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showHexKeyboard(JSONObject jsonObject, final String callBack) {
		try {
			// All six fields are required; any missing one throws JSONException, which reports
			// PES0026 and shows the error dialog.
			int minlen = jsonObject.getInt("minlen");
			int maxlen = jsonObject.getInt("maxlen");
			String title = jsonObject.getString("title");
			boolean xEnabled = jsonObject.getBoolean("xEnabled");
			boolean formatFlag = jsonObject.getBoolean("formatFlag");
			String defaultVal = jsonObject.getString("defaultVal");
			int screen = getResources().getConfiguration().orientation;
			popupWindow = new HexKeyboard(this, minlen, maxlen, screen, title, defaultVal, xEnabled, formatFlag);
			((HexKeyboard) popupWindow).setCallback(new HexKeyboard.HexInputCallback() {
				
				@Override
				public void callBack(String hexStr) {
					jsBridge.execJsMethodFromFuncs(callBack, 0, "", hexStr);
				}
			});
			// The popup is not shown while the activity is finishing.
			if (!isFinishing()) {
				popupWindow.showAtLocation(container, Gravity.BOTTOM, 0, 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			CommonUtils.reportError(ErrorCode.PES0026.getCode(), ErrorCode.PES0026.getDetailMessage(), e);
			showErrorDialog(ErrorCode.PES0026.getDetailMessage());
		}
	}
	
	/**
	 * 密码输入框
	 * @param jsonObject
	 */
	@Override
	public void showPasswordKeyboard(JSONObject jsonObject, final String callBack) {
		try {
			int minlen = jsonObject.getInt("minlen");
			int maxlen = jsonObject.getInt("maxlen");
			final String orderId = jsonObject.getString("orderId");
			int screen = getResources().getConfiguration().orientation;
			popupWindow = new PasswordKeyboard(this, minlen, maxlen, screen);
			((PasswordKeyboard) popupWindow).setCallback(new PasswordKeyboard.PasswordCallback() {
				
				@Override
				public void callBack(String data) {
					String strLen;
					// Builds a two-digit length prefix: 6 characters give "06" and 12 give "12";
					// 100 or more gives three digits.
					if (data.length() < 10) {
						strLen = "0" + data.length();
					} else {
						strLen = data.length() + "";
					}
					// For example, "123456" becomes "06123456" followed by the order id.
					String needEncPwd = strLen + data + orderId;
					String publicKey = ConfigUtils.getSecret("PinPKey");
					// Encrypts with the PinPKey secret from config; an empty or null result counts
					// as failure.
					String pwd = CryptoUtils.encrypt(publicKey, needEncPwd);
					if (StringUtils.isEmpty(pwd)) {
						// On failure the page gets code 1 and the plaintext length, and
						// popupWindow keeps its reference. On success it gets the entered length
						// and the cipher text, and the reference is cleared.
						jsBridge.execJsMethodFromFuncs(callBack, 1, 
								AppUtils.getString(ContextHolder.getContext(), "brinetec_tip_encodepwderror"), needEncPwd.length(), "");
					} else {
						jsBridge.execJsMethodFromFuncs(callBack, 0, "", data.length(), pwd);
						popupWindow = null;
					}
				}
			});
			if (!isFinishing()) {
				popupWindow.showAtLocation(container, Gravity.BOTTOM, 0, 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			CommonUtils.reportError(ErrorCode.PES0025.getCode(), ErrorCode.PES0025.getDetailMessage(), e);
			showErrorDialog(ErrorCode.PES0025.getDetailMessage());
		}
	}
	
	@Override
	public void showCreditKeyboard(JSONObject jsonObject, final String callBack) {
		try {
			int minlen = jsonObject.getInt("minlen");
			int maxlen = jsonObject.getInt("maxlen");
			final String orderId = jsonObject.getString("orderId");
			int screen = getResources().getConfiguration().orientation;
			popupWindow = new CardExpiryKeyboard(this, minlen, maxlen, screen);
			((CardExpiryKeyboard) popupWindow).setCallback(new CardExpiryKeyboard.CardInfoCallback() {
				
				@Override
				public void callBack(String year, String month, String cvn2) {
					// Fields are joined as month, year, cvn2. For example, 2 + 2 + 3 characters
					// give length 7 and the prefix "07".
					String orgData = month + year + cvn2;
					String strLen;
					if (orgData.length() < 10) {
						strLen = "0" + orgData.length();
					} else {
						strLen = orgData.length() + "";
					}
					String needEncPwd = strLen + orgData + orderId;
					String publicKey = ConfigUtils.getSecret("PinPKey");
					String pwd = CryptoUtils.encrypt(publicKey, needEncPwd);
					if (StringUtils.isEmpty(pwd)) {
						jsBridge.execJsMethodFromFuncs(callBack, 1, 
								AppUtils.getString(ContextHolder.getContext(), "brinetec_tip_encodepwderror"), orgData.length(), "");
					} else {
						// Unlike the password keyboard, success reports the cvn2 length rather
						// than the full length.
						jsBridge.execJsMethodFromFuncs(callBack, 0, "", cvn2.length(), pwd);
					}
				}
			});
			if (!isFinishing()) {
				popupWindow.showAtLocation(container, Gravity.BOTTOM, 0, 0);
			}
		} catch (JSONException e) {
			CommonUtils.reportError(ErrorCode.PES0024.getCode(), ErrorCode.PES0024.getDetailMessage(), e);
			showErrorDialog(ErrorCode.PES0024.getDetailMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void restartPay() {
		// startPay touches the WebView, so it runs directly on the main thread and is posted to
		// the UI thread otherwise.
		if (CommonUtils.isMainThread()) {
			startPay();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					startPay();
				}
			});
		}
	}

	@Override
	public void sendRequest(JSONObject request, String callBack) {
		// The bridge is handed to the presenter so it can answer the page's callback itself.
		controller.sendRequest(jsBridge, request, callBack);
	}
	
	// ===================内部辅助方法==========================

	private void pushSmsToJs(String sms) {
		// SMS codes that arrive before the page finishes loading are dropped, not queued.
		if (!pageLoaded) return;
		jsBridge.execJsMethod("receiveSMS",sms,null);
	}
	
	private void openCamera() {
		try {
			Intent intent;
			// Up to Honeycomb, and on one specific device model at API 15, the system capture
			// intent is used; otherwise the in-plugin camera activity is used. onActivityResult
			// tells the two apart by the "type" extra.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			} else 	if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && "HTC S710d".equals(Build.MODEL)) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			} else {
				intent = new Intent(this, BrinetecCameraActivity.class);
			}
			startActivityForResult(intent, REQUEST_PHOTO);
		} catch (Exception e) {
			// If the launch fails, the page is told of a camera error through the stored photo
			// callback.
			jsBridge.execJsMethodFromFuncs(photoCallBackId, 1, AppUtils.getString(ContextHolder.getContext(), "brinetec_tip_cameraerror"), "", "");
		}
	}
	
	// ===================回调部分=========================

	// 获取拍照回传数据和录制视频
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PHOTO) {
			if (resultCode == RESULT_OK) {
				String base64Photo = null;
				// The in-plugin camera returns a "type" extra with a base64 string in "data". The
				// system capture returns a Bitmap in "data", which is compressed to JPEG at
				// quality 100, resized through ImageEncoder with 100, 100 and base64-encoded.
				if (data.getStringExtra("type") != null) {
					base64Photo = data.getStringExtra("data");
				} else {
					Bundle bundle = data.getExtras();
					Bitmap bmp = (Bitmap) bundle.get("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] photo = baos.toByteArray();
					byte[] resizeImage = ImageEncoder.resize(photo, 100, 100);
					base64Photo = ImageEncoder.toBase64(resizeImage);
				}
				if (base64Photo != null) {
					// The page receives a data URI with the fixed name "brinetecPhoto.jpg", and
					// the raw base64 is also kept as SessionStore extra data.
					String photoData = "data:image/jpg;base64," + base64Photo;
					jsBridge.execJsMethodFromFuncs(photoCallBackId, 0, "", "brinetecPhoto.jpg", photoData);
					SessionStore.setExtraData(base64Photo);
				} else {
					jsBridge.execJsMethodFromFuncs(photoCallBackId, 1, AppUtils.getString(this, "brinetec_tip_taskphotoerror"), "", "");
				}
			} else {
				// A cancelled or failed capture reports code 1 with the photo-error tip.
				jsBridge.execJsMethodFromFuncs(photoCallBackId, 1, AppUtils.getString(this, "brinetec_tip_taskphotoerror"), "", "");
			}
		}
		if (requestCode == REQUEST_VIDEO) {
			// A cancelled recording sends nothing to the page; any other non-OK code reports the
			// video error.
			if (resultCode == RESULT_OK) {
				jsBridge.execJsMethodFromFuncs(videoCallBackId, 0, 
						AppUtils.getString(this, "brinetec_tip_videosuccess"), "brinetecVedio.mp4");
			}
			else if(resultCode==RESULT_CANCELED){
			}
			else {
				jsBridge.execJsMethodFromFuncs(videoCallBackId, 1, AppUtils.getString(this, "brinetec_tip_videoerror"), "");
			}
		}
	}

	public class BrinetecWebViewClient extends WebViewClient {

		private BrinetecWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Above API 18, "javascript:" URLs run through evaluateJavascript, except on one
			// device model at API 19, which uses loadUrl. Other URLs load into the same view, and
			// the method returns false.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 && url.startsWith("javascript:")) {
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.MODEL.equals("HUAWEI C8813")) {
					view.loadUrl(url);
				} else {
					view.evaluateJavascript(url, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
						}
					});
				}
			} else {
				view.loadUrl(url);
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start shows the loading tip again unless the activity is finishing.
			if (!isFinishing()) {
				showLoadingTip("brinetec_tip_loadpage");
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The injected script defines WebViewJavascriptBridge. callHandler stores the callback
			// in funcs under an incrementing index (the first call uses 1) and passes that index
			// as a string to mybridge.callHandler. syn calls mybridge.syn synchronously and parses
			// its JSON, sending no data when data is undefined and stringifying objects.
			StringBuffer sb = new StringBuffer();
			sb.append("var funcs=[]; \r\n");
			sb.append("var index=0;\r\n");
			sb.append("var WebViewJavascriptBridge={};\r\n");
			sb.append("WebViewJavascriptBridge.callHandler=function(handleName,data,callback){\r\n");
			sb.append("	index++; \r\n");
			sb.append("	funcs[index] = callback;\r\n");
			sb.append("	mybridge.callHandler(handleName,JSON.stringify(data),index+'');\r\n");
			sb.append("}\r\n");
			sb.append("WebViewJavascriptBridge.syn=function(handleName,data){\r\n");
			sb.append("	if(data==undefined){\r\n");
			sb.append("		return JSON.parse(mybridge.syn(handleName));\r\n");
			sb.append("	}else if(typeof(data)=='object'){\r\n");
			sb.append("		return JSON.parse(mybridge.syn(handleName,JSON.stringify(data)));\r\n");
			sb.append("	}else{\r\n");
			sb.append("		return JSON.parse(mybridge.syn(handleName,data));\r\n");
			sb.append("	}\r\n");
			sb.append("}\r\n");
			// Preset callback under key "1000000" sets #previewPic's src to its fourth argument,
			// matching the (code, message, file name, data) order of photo results.
			sb.append("funcs[1000000+\"\"] = function(errCode, errMsg,fileName,data){\r\n");
			sb.append("	$(\"#previewPic\").attr(\"src\",data);\r\n");
			sb.append("}\r\n");
			// The page's onPluginStart runs only after the bridge object exists.
			sb.append("if(onPluginStart && typeof(onPluginStart)=='function'){\r\n");
			sb.append("	onPluginStart();\r\n");
			sb.append("}\r\n");
			String scriptText = sb.toString();
			// Same per-device choice as shouldOverrideUrlLoading, but the cutoff here is KitKat
			// itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.MODEL.equals("HUAWEI C8813")) {
					view.loadUrl("javascript:" + scriptText);
				} else {
					view.evaluateJavascript("javascript:" + scriptText, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
						}
					});
				}
			} else {
				view.loadUrl("javascript:" + scriptText);
			}
			// Set once the injection has been issued, so later SMS and back-key events reach the
			// page.
			pageLoaded = true;
			if (!isFinishing()) {
				hideLoading();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load.
			handler.cancel();
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// startPlugin compares this time with the ClientErrOutTime limit when the activity is
		// recreated.
		outState.putLong("saveStateTime", new Date().getTime());
		outState.putString("commDesKey", SessionStore.getCipherString());
	}
	
	// ===================生命周期部分=========================
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The presenter must exist before startPlugin uses it; the SMS observer is built
		// afterwards.
		initController();
		startPlugin(savedInstanceState);
		initSmsObserver();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (CommonUtils.hasPermissions(getApplicationContext(), new String[] {Manifest.permission.RECEIVE_SMS})) {
			if ("1".equals(ConfigUtils.getConfig("IsFetchSms"))) {
				getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		getContentResolver().unregisterContentObserver(smsObserver);
		hideLoading();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The presenter is released when the activity is destroyed.
		controller.release();
	}
	
	// ===================入口方法=========================
	
	// 开启调试开关
	public static void openSdkLog(boolean open) {
		// Static entry point that switches SDK logging on or off.
		Logger.setEnabled(open);
	}

	// get version name
	public static String getVersionName() {
		return "2.2.0";
	}
	
	// ===================按钮事件监听部分=========================

	public static final int REQUEST_PHOTO = 99;
	/**
	 * onActivityResult and onRequestPermissionsResult tell requests apart by these codes, so each
	 * code must stay distinct.
	 */
	public static final int REQUEST_VIDEO = 100;
	public static final int REQUEST_PHONE_PERMISSION = 101;
	public static final int REQUEST_CAMERA_PERMISSION = 102;
	public static final int REQUEST_LOCATION_PERMISSION = 103;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back get default handling. Back goes to the page through
		// jsFunction.goBack only once the page has loaded; an exception reports PES0027 and falls
		// through to default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		if (jsBridge != null && pageLoaded) {
			try {
				jsFunction.goBack();
				return true;
			} catch (Exception e) {
				CommonUtils.reportError(ErrorCode.PES0027.getCode(), ErrorCode.PES0027.getDetailMessage(), e);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PHONE_PERMISSION:
			// The payment starts whether or not the phone permissions were granted.
			startPay();
			break;
		case REQUEST_CAMERA_PERMISSION:
			// Only the first result is checked, since only CAMERA is requested.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				showErrorDialog(AppUtils.getString(ContextHolder.getContext(), "brinetec_tip_needpermissiontip"));
			}
			break;
		case REQUEST_LOCATION_PERMISSION:
			boolean hasNoPermission = false;
			// Any denied location permission shows a toast. Otherwise requestLocation runs again
			// and rechecks the permission before locating.
			for (int i=0; i<permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					hasNoPermission = true;
				}
			}
			if (hasNoPermission) {
				Toast.makeText(getApplicationContext(), AppUtils.getString(ContextHolder.getContext(), "brinetec_tip_locationtip"), Toast.LENGTH_SHORT).show();
			} else {
				requestLocation();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
}
