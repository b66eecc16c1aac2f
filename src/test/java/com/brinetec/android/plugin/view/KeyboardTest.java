/*
 * Opens each of the plug-in's keyboards through a bridge handler and types on it as a user would.
 * Every test first confirms too early and checks the warning, then fills the field and checks what
 * the page receives. The hex keyboard hands back its grouped text. The password and card-expiry
 * keyboards hand back an encrypted block, which the helper decrypts with the server's PIN key to
 * check its layout.
 */
package com.brinetec.android.plugin.view;

import static com.brinetec.android.plugin.PluginTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinetec.android.plugin.loading.BrinetecPluginLoadingActivity;
import com.brinetec.android.plugin.util.AppUtils;
import com.brinetec.android.plugin.view.datepick.picker.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The page opens each keyboard through the bridge; typing on its buttons ends in the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	/**
	 * Set by open; every other helper reads the keyboard through these two fields, so open must
	 * run first in each test.
	 */
	private BrinetecPluginLoadingActivity activity;
	private PopupWindow popup;

	private void open(String handler, String json) throws Exception {
		activity = launch();
		activity.jsBridge.callHandler(handler, json, "3");
		// The bridge call is handled asynchronously, so the popup field is read only once it is
		// showing.
		idleUntil(() -> activity.popupWindow != null && activity.popupWindow.isShowing());
		popup = activity.popupWindow;
	}

	private View view(String id) {
		return popup.getContentView().findViewById(AppUtils.getResourceId(activity, id));
	}

	/** Clicks, for each digit, the button that shows it (the labels may be shuffled). */
	private void type(String suffix, String digits) {
		for (char c : digits.toCharArray()) {
			// Scans all ten digit buttons for each character, so a character that no button shows
			// is silently skipped.
			for (int i = 0; i <= 9; i++) {
				Button key = (Button) view("brinetec_digit_" + i + suffix);
				if (key.getText().toString().equals(String.valueOf(c))) {
					key.performClick();
				}
			}
		}
	}

	/** Confirms too early: the tip is toasted and the field turns red. */
	private void confirmTooShort(String confirmId, String fieldId, String tip) {
		view(confirmId).performClick();
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		// The field's background must be a GradientDrawable for the colour check, and a refused
		// confirm keeps the popup open.
		GradientDrawable bg = (GradientDrawable) view(fieldId).getBackground();
		assertEquals(0xFFFFEBEE, bg.getColor().getDefaultColor());
		assertTrue(popup.isShowing());
	}

	/** The encrypted block of the page's callback funcs[3](0,"",length,block), decrypted. */
	private String block(int length) throws Exception {
		// The callback is funcs[3](0,"",length,"block"). The block lies between this head and the
		// closing quote and bracket, which is why two characters are cut off the end.
		String head = "funcs[3](0,\"\"," + length + ",\"";
		idleUntil(() -> lastJs(activity) != null && lastJs(activity).startsWith("funcs[3]"));
		String js = lastJs(activity);
		assertTrue(js, js.startsWith(head));
		// A successful confirm closes the popup before calling back.
		assertFalse(popup.isShowing());
		return server.decryptPin(js.substring(head.length(), js.length() - 2));
	}

	private String tip(String name, Object arg) {
		// Fills the tip's format string with a value such as the minimum length 6, as the keyboard
		// is expected to do.
		return String.format(AppUtils.getString(activity, name), arg);
	}

	@Test
	public void hexKeyboardGroupsByFour() throws Exception {
		open("hexKeyboard", "{\"minlen\":6,\"maxlen\":10,\"title\":\"卡号\",\"xEnabled\":true,"
				+ "\"formatFlag\":true,\"defaultVal\":\"\"}");
		type("_hx", "12345");
		// Five digits fall short of minlen 6.
		confirmTooShort("brinetec_digit_ok_hx", "brinetec_keyboard_password_hx", tip("brinetec_tip_inputtooshort", 6));
		type("_hx", "6789");
		view("brinetec_digit_x_hx").performClick();
		// With 1 to 9 and X the field already holds ten characters, which is maxlen, so this 0 is
		// dropped. Grouped by four, the text reads 1234 5678 9X.
		type("_hx", "0");
		assertEquals("1234 5678 9X", ((TextView) view("brinetec_keyboard_password_hx")).getText().toString());
		view("brinetec_digit_ok_hx").performClick();
		// With formatFlag set, the grouped text itself is sent unencrypted, spaces included.
		idleUntil(() -> "funcs[3](0,\"\",\"1234 5678 9X\")".equals(lastJs(activity)));
		assertFalse(popup.isShowing());
	}

	@Test
	public void passwordKeyboardEncryptsThePin() throws Exception {
		open("pwdKeyboard", "{\"minlen\":4,\"maxlen\":6,\"orderId\":\"O-1\"}");
		type("", "123");
		confirmTooShort("brinetec_confirm_keyboard", "brinetec_keyboard_password", tip("brinetec_tip_pwdtooshort", 4));
		// With 123 already typed, only 456 fit under maxlen 6 and the 7 is dropped. The block is
		// therefore length 06, PIN 123456, then order id O-1.
		type("", "4567");
		view("brinetec_confirm_keyboard").performClick();
		assertEquals("06123456O-1", block(6));
	}

	@Test
	public void cardExpiryKeyboardEncryptsExpiryAndCvn2() throws Exception {
		open("creditKeyboard", "{\"minlen\":3,\"maxlen\":3,\"orderId\":\"O-1\"}");
		// Confirming before an expiry is picked is refused at the expiry field, not at the CVN2
		// field.
		confirmTooShort("brinetec_confirm_keyboard", "brinetec_ckb_vailbg", AppUtils.getString(activity, "brinetec_tip_needvalidperiod"));

		view("brinetec_ckb_vail").performClick();
		DatePicker picker = ((CardExpiryKeyboard) popup).datePicker;
		assertSame(picker.dialog, ShadowDialog.getLatestDialog());
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
		NumberPicker years = picker.yearPicker, months = picker.monthPicker;
		// The year wheel spans 20 years ahead, and in the current year the months before the
		// current one can't be picked.
		assertEquals(year + 20, years.getMaxValue());
		assertEquals(month, months.getMinValue());
		years.setValue(year + 20);
		// setValue doesn't fire the listener, so the test fires it by hand. In the last year, the
		// month range flips to January through the current month.
		shadowOf(years).getOnValueChangeListener().onValueChange(years, year, year + 20);
		assertEquals(1, months.getMinValue());
		assertEquals(month, months.getMaxValue());
		// Opened on the 31st, a shorter month such as February stays the month picked.
		((CardExpiryKeyboard) popup).calendar.set(Calendar.DAY_OF_MONTH, 31);
		years.setValue(year + 19);
		shadowOf(years).getOnValueChangeListener().onValueChange(years, year + 20, year + 19);
		months.setValue(2);
		picker.confirmButton.performClick();
		assertFalse(picker.dialog.isShowing());
		assertEquals(String.format(AppUtils.getString(activity, "brinetec_tip_validperiodvalue"), 2, year + 19),
				((TextView) view("brinetec_ckb_vail")).getText().toString());

		type("", "12");
		confirmTooShort("brinetec_confirm_keyboard", "brinetec_keyboard_editText", tip("brinetec_tip_cvn2tip", 3));
		// Of the 34 typed here only the 3 fits under maxlen 3, so the CVN2 is 123.
		type("", "34");
		// The block's length 07 counts the month 02, the two-digit year and the CVN2 123, which is
		// 2+2+3 characters.
		view("brinetec_confirm_keyboard").performClick();
		// The activity's block: length, then month, two-digit year and CVN2, then the order id.
		assertEquals("0702" + String.valueOf(year + 19).substring(2) + "123O-1", block(3));
	}
}
