/*
 * Robolectric tests of the photo, video and sound handlers. Each test starts the capture screen or
 * popup through the bridge and drives it with a generated picture, a timed recording or a written
 * file. It then hands the result back to the loading activity and checks the funcs[3] callback the
 * page receives. The photo path also covers the storage and camera-permission checks.
 */
package com.brinetec.android.plugin;

import static com.brinetec.android.plugin.PluginTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.android.plugin.camera.BrinetecCameraActivity;
import com.brinetec.android.plugin.loading.BrinetecPluginLoadingActivity;
import com.brinetec.android.plugin.util.AppUtils;
import com.brinetec.android.plugin.vedio.BrinetecVedioActivity;
import com.brinetec.android.plugin.view.RecordPopup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private static void write(File file, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	/**
	 * Mounts external storage first, since the capture handlers check it. Returns the next
	 * activity started for result, or null if the handler started none.
	 */
	private static ShadowActivity.IntentForResult started(BrinetecPluginLoadingActivity a, String handler, String json) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.jsBridge.callHandler(handler, json, "3");
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void photoReturnsToThePageResized() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Registers camera 0 so the camera screen finds a device to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		BrinetecPluginLoadingActivity a = launch();
		ShadowActivity.IntentForResult req = started(a, "takePhoto", "{}");
		BrinetecCameraActivity c = Robolectric.buildActivity(BrinetecCameraActivity.class, req.intent).setup().get();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An 800 by 600 JPEG is passed to onPictureTaken as the captured picture.
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		c.onPictureTaken(jpeg.toByteArray(), c.camera);
		assertTrue(c.isFinishing());
		// Robolectric does not route results between activities, so the camera's result code and
		// intent are passed to onActivityResult here.
		a.onActivityResult(req.requestCode, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		idleUntil(() -> lastJs(a).startsWith("funcs[3](0,"));
		String js = lastJs(a);
		// 9 is the length of funcs[3](; the fourth argument holds the photo as a data URL.
		String data = new JSONArray("[" + js.substring(9, js.length() - 1) + "]").getString(3);
		assertTrue(data.startsWith("data:image/jpg;base64,"));
		// 22 is the length of data:image/jpg;base64,. The decoded photo must be 500 pixels wide,
		// down from 800.
		byte[] photo = Base64.decode(data.substring(22), Base64.DEFAULT);
		assertEquals(500, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
	}

	@Test
	public void photoNeedsSdCardAndPermission() throws Exception {
		BrinetecPluginLoadingActivity a = launch();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.jsBridge.callHandler("takePhoto", "{}", "3");
		// With storage removed, the handler answers result 1 with the SD-card tip text.
		idleUntil(() -> lastJs(a).startsWith("funcs[3](1,"));
		assertTrue(lastJs(a).contains(AppUtils.getString(a, "brinetec_tip_sdcardtip")));
		// started remounts storage. Without camera permission, the request is recorded as an
		// activity start with REQUEST_CAMERA_PERMISSION as its request code.
		assertEquals(BrinetecPluginLoadingActivity.REQUEST_CAMERA_PERMISSION, started(a, "takePhoto", "{}").requestCode);
		a.onRequestPermissionsResult(BrinetecPluginLoadingActivity.REQUEST_CAMERA_PERMISSION,
				new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		ArrayList<View> found = new ArrayList<View>();
		// Denying the permission must show a dialog containing the permission tip exactly once.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found,
				AppUtils.getString(a, "brinetec_tip_needpermissiontip"), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}

	@Test
	public void videoStopsWhenTimeIsUp() throws Exception {
		BrinetecPluginLoadingActivity a = launch();
		// A 5-second limit: after 4 seconds of looper time the screen must still be running, and
		// after 5 it ends with RESULT_OK.
		ShadowActivity.IntentForResult req = started(a, "recordVideo", "{\"vedioTime\":5}");
		BrinetecVedioActivity v = Robolectric.buildActivity(BrinetecVedioActivity.class, req.intent).setup().get();
		// A surface size change is emitted so the activity sees a ready preview surface.
		shadowOf(v.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		// The result the page receives names brinetecVedio.mp4, so a file with that name is
		// written into the files directory.
		write(new File(v.getFilesDir(), "brinetecVedio.mp4"), new byte[] {1, 2, 3});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(v.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		// The result is passed back with no data intent. The page still gets result 0 with the
		// success tip followed by the file name.
		a.onActivityResult(req.requestCode, Activity.RESULT_OK, null);
		idleUntil(() -> lastJs(a).startsWith("funcs[3](0,"));
		assertTrue(lastJs(a).contains(AppUtils.getString(a, "brinetec_tip_videosuccess") + "\",\"brinetecVedio.mp4\""));
	}

	@Test
	public void videoStoppedWithoutFileIsAnError() {
		BrinetecVedioActivity v = Robolectric.buildActivity(BrinetecVedioActivity.class).setup().get();
		shadowOf(v.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		((ViewGroup) v.surfaceView.getParent()).getChildAt(1).performClick();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(v).getResultCode());
	}

	@Test
	public void soundStopHandsTheRecordingToThePage() throws Exception {
		BrinetecPluginLoadingActivity a = launch();
		a.jsBridge.callHandler("recordSound", "{\"recordTime\":10}", "3");
		// The recording popup appears asynchronously, so the test waits until the activity has
		// one.
		idleUntil(() -> a.popupWindow != null);
		assertTrue(a.popupWindow.isShowing());
		byte[] sound = "ID3-sound".getBytes("UTF-8");
		// Written as brinetecRecord.mp3 in the files directory; the assertion below expects
		// exactly these bytes back.
		write(new File(a.getFilesDir(), "brinetecRecord.mp3"), sound);
		((RecordPopup) a.popupWindow).stopButton.performClick();
		idleUntil(() -> lastJs(a).startsWith("funcs[3](0,"));
		// The sound reaches the page as the last argument, Base64-encoded without line breaks, and
		// the popup is dismissed after stop.
		assertTrue(lastJs(a).endsWith("\"" + Base64.encodeToString(sound, Base64.NO_WRAP) + "\")"));
		assertFalse(a.popupWindow.isShowing());
	}
}
