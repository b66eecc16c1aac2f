/*
 * Shows a full-screen popup keypad for entering a card's expiry month and CVN2 code, then hands
 * both to a callback. The constructor inflates a portrait or landscape layout and wires a clear
 * key and ten digit keys, whose labels are shuffled each time the popup is built. It then binds
 * the expiry label, the code field and the cancel and confirm buttons. Tapping the expiry label
 * builds a month picker the first time; its listener stores the chosen year and month in the
 * shared calendar and shows them as text. Confirm checks that an expiry is shown and that the code
 * is long enough, dismisses the popup, and reports the two-digit year, zero-padded month and code.
 */
package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetec.android.plugin.util.AppUtils;
import com.brinetec.android.plugin.util.DisplayUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.view.datepick.picker.DatePicker;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Random;

public class CardExpiryKeyboard extends PopupWindow implements View.OnClickListener {
	public View rootView;
	public View inputBackground;
	public View validPeriodBg;
	public EditText cvn2Edit;
	/**
	 * Receives the result in confirm; when it is null, confirm still dismisses the popup but
	 * reports nothing.
	 */
	public CardInfoCallback callback;
	public DatePicker datePicker;
	/**
	 * Null until the picker is first opened; after a pick it holds the chosen expiry year and
	 * month, which confirm reads.
	 */
	public Calendar calendar;
	public Activity activity;
	public TextView validPeriodText;
	public View cancelButton;
	public View confirmButton;
	/**
	 * Upper limit enforced on the code field through a length filter, while cvn2Length is the
	 * minimum that confirm demands.
	 */
	public int maxLength;
	public int cvn2Length;
	public int orientation;

	public CardExpiryKeyboard(Activity context, int cvn2Len, int maxLen, int orientation) {
		super(context);
		this.activity = context;
		this.cvn2Length = cvn2Len;
		this.maxLength = maxLen;
		this.orientation = orientation;
		
		// Must run before bindViews, because it creates the rootView that every lookup there
		// searches.
		setupWindow();
		bindViews();
	}

	private void setupWindow() {
		this.rootView =
			AppUtils.inflateLayout(this.activity, orientation == Configuration.ORIENTATION_PORTRAIT ? 
					"brinetec_plugin_credit_keyboard" : "brinetec_plugin_credit_keyboard_land");
		
		this.setContentView(this.rootView);
		
		// FILL_PARENT in both directions makes the popup cover the whole screen, and the layout
		// itself places the keypad.
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(false);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.update();
		this.setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED |
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// The clear and digit keys are wired here, and the remaining controls are bound in
		// bindViews.
		this.setupDigitButtons();
	}

	private void moveCursorToEnd(EditText text) {
		text.setSelection(text.getText().length());
	}
	
	private void bindViews() {
		this.inputBackground =
			this.rootView.findViewById(
				AppUtils.getResourceId(this.activity, "brinetec_keyboard_editText"));
		this.validPeriodBg =
			this.rootView.findViewById(
				AppUtils.getResourceId(this.activity, "brinetec_ckb_vailbg"));
		this.cancelButton =
			this.rootView.findViewById(
				AppUtils.getResourceId(this.activity, "brinetec_keyborad_cancel"));
		this.validPeriodText =
			this.rootView.findViewById(
				AppUtils.getResourceId(this.activity, "brinetec_ckb_vail"));
		this.cvn2Edit =
			this.rootView.findViewById(
				AppUtils.getResourceId(this.activity, "brinetec_keyboard_password"));
		this.confirmButton = this.rootView.findViewById(
			AppUtils.getResourceId(this.activity, "brinetec_confirm_keyboard"));
		
		// One span object serves both hints, and each span covers its whole hint string, so hints
		// render at 10sp while typed text keeps the field's own size.
		AbsoluteSizeSpan hintSize = new AbsoluteSizeSpan(DisplayUtils.sp2px(this.activity, 10));
		String periodTip = AppUtils.getString(this.activity, "brinetec_tip_validperiodhint");
		SpannableString hint = new SpannableString(periodTip);
		hint.setSpan(hintSize, 0, periodTip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		this.validPeriodText.setHint(hint);
		
		String cvnTip = AppUtils.getString(this.activity, "brinetec_tip_cvn2hint");
		hint = new SpannableString(cvnTip);
		hint.setSpan(hintSize, 0, cvnTip.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		this.cvn2Edit.setHint(hint);
		
		// Text set by the digit listener also passes through this filter, so the code never grows
		// past maxLength characters.
		this.cvn2Edit.setFilters(new InputFilter[]{
			new InputFilter.LengthFilter(this.maxLength)
		});
		
		this.cancelButton.setOnClickListener(this);
		this.validPeriodText.setOnClickListener(this);
		this.confirmButton.setOnClickListener(this);
	}
	
	private void initDatePicker() {
		this.datePicker = new DatePicker(this.activity, 1);
		this.datePicker.setTitle(
			AppUtils.getString(this.activity, "brinetec_tip_setvalidperiod"));
		this.datePicker.setTitleSize(20);
		this.datePicker.setTitleColor(Color.rgb(51, 181, 229));
		this.datePicker.setButtonColor(Color.rgb(51, 181, 229));
		this.datePicker.setLineColor(Color.rgb(51, 181, 229));
		this.datePicker.setLineWidth(2);
		this.datePicker.setGravity(Gravity.CENTER);
		// Rows shrink to 70 percent of the picker's default height, and the int cast drops any
		// fraction; for example, 100 px becomes 70.
		this.datePicker.setItemHeight((int)(this.datePicker.getItemHeight() * 0.7));
		this.datePicker.setOnDateSetListener(this.dateSetListener);
		
		// Calendar months are zero-based, so each MONTH value below gets one added to give the 1
		// to 12 month the picker takes.
		this.calendar = Calendar.getInstance();
		this.datePicker.setStartDate(
			this.calendar.get(Calendar.YEAR), 
			this.calendar.get(Calendar.MONTH) + 1,
			this.calendar.get(Calendar.DAY_OF_MONTH));
		// The allowed range runs from today to the same day twenty years later, and the current
		// year and month are preselected.
		this.datePicker.setEndDate(
			this.calendar.get(Calendar.YEAR) + 20, 
			this.calendar.get(Calendar.MONTH) + 1,
			this.calendar.get(Calendar.DAY_OF_MONTH));
		this.datePicker.setSelectedDate(
			this.calendar.get(Calendar.YEAR), 
			this.calendar.get(Calendar.MONTH) + 1);
	}

	public DatePicker.OnDateSetListener dateSetListener = new DatePicker.OnDateSetListener() {
		@Override
		public void onDateSet(String year, String month) {
			// parseInt throws NumberFormatException if the picker passes non-numeric text.
			int yearValue = Integer.parseInt(year);
			int monthValue = Integer.parseInt(month);
			
			calendar.set(Calendar.YEAR, yearValue);
			// The first day keeps a shorter month from rolling over into the next one.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.MONTH, monthValue - 1);
			
			// Month and year are read back from the calendar rather than taken from the raw
			// strings, so the label shows exactly what confirm will later report.
			String text = 
				String.format(
					AppUtils.getString(activity, "brinetec_tip_validperiodvalue"), 
					calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
			validPeriodText.setText(text);
		}
	};
	
	private void setupDigitButtons() {
		View view = 
			this.rootView.findViewById(
				AppUtils.getResourceId(this.activity, "brinetec_digit_clear"));
		view.setOnClickListener(this);
		
		// Button brinetec_digit_i shows nums[i]. Clicks append the label, not the button index.
		int[] nums = shuffledDigits();
		
		for(int i = 0; i <= 9; i++) {
			view = 
				this.rootView.findViewById(
					AppUtils.getResourceId(this.activity, "brinetec_digit_" + i));
			view.setOnClickListener(this.digitClickListener);
			((Button)view).setText(String.valueOf(nums[i]));
		}
	}
	
	// Random permutation of the digits 0-9 for the keypad layout
	private int[] shuffledDigits() {
		int[] result = new int[10];
		int[] values = new int[10];
		int idx;
		
		for(int i = 0; i < 10; i++) {
			values[i] = i;
		}
		
		Random random = new SecureRandom();
		
		// Each round picks one of the 10 - i values not yet used and fills that slot with the last
		// unused value, so every permutation is equally likely. For example, if round 0 draws
		// index 3, result[0] is 3 and values[3] becomes 9, leaving 0, 1, 2, 9, 4 to 8 for round 1.
		for(int i = 0; i < 10; i++) {
			idx = random.nextInt(10 - i);
			result[i] = values[idx];
			values[idx] = values[10 - 1 - i];
		}
		
		return result;
	}

	private void deleteLast() {
		String text = this.cvn2Edit.getText().toString();
		
		// If only one character or none remains, null text clears the field; longer text loses
		// just its last character. Afterwards the cursor goes back to the end, so the next digit
		// appends.
		if (text.length() > 1) {
			text = text.substring(0, text.length() - 1);
			this.cvn2Edit.setText(text);
		} else {
			this.cvn2Edit.setText(null);
		}
		
		this.moveCursorToEnd(this.cvn2Edit);
	}
	
	private void showDatePicker() {
		// The picker is built once, on first use, and then reused, so it keeps the last picked
		// date.
		if (this.datePicker == null) {
			this.initDatePicker();
		}
		
		// Restores the normal background in case an earlier failed confirm painted the expiry area
		// red.
		this.validPeriodBg.setBackgroundResource(
			AppUtils.getDrawableId(this.activity, "brinetec_plugin_editbg"));
		this.datePicker.show();
	}
	
	private void confirm() {
		String value = this.validPeriodText.getText().toString();
		
		// The expiry counts as set only if its label has text, which onDateSet fills after a pick.
		if (StringUtils.isEmpty(value)) {
			this.validPeriodBg.setBackgroundResource(
				AppUtils.getDrawableId(this.activity, "brinetec_keyboard_red_bg"));
			Toast.makeText(
				this.activity, 
				AppUtils.getString(this.activity, "brinetec_tip_needvalidperiod"), 
				Toast.LENGTH_LONG).show();
			return;
		}
		
		// Surrounding whitespace is trimmed before the length check; with a cvn2Length of 3, "12"
		// is rejected.
		value = this.cvn2Edit.getText().toString();
		value = value.trim();
		
		if (value.length() < this.cvn2Length) {
			this.inputBackground.setBackgroundResource(
				AppUtils.getDrawableId(this.activity, "brinetec_keyboard_red_bg"));
			Toast.makeText(
				this.activity, 
				String.format(
					AppUtils.getString(this.activity, "brinetec_tip_cvn2tip"), 
					this.cvn2Length), 
				Toast.LENGTH_LONG).show();
			return;
		}
		
		// The popup is dismissed before the callback runs, so the callback sees the keyboard
		// already closed.
		this.dismiss();
		
		if (this.callback != null) {
			// The month is zero-padded to two digits and the year is cut to its last two. For
			// example, March 2031 is reported as year "31" and month "03".
			int month = this.calendar.get(Calendar.MONTH) + 1;
			String monthText = String.valueOf(month);
			if (month < 10) {
				monthText = "0" + month;
			}
			String yearText = 
				String.valueOf(this.calendar.get(Calendar.YEAR)).substring(2);
			
			this.callback.callBack(yearText, monthText, value);
		}
	}
	
	public View.OnClickListener digitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every digit press clears the red error background left by a failed confirm, even
			// when the filter then drops the digit.
			inputBackground.setBackgroundResource(
				AppUtils.getDrawableId(activity, "brinetec_plugin_editbg"));
			
			Button button = (Button)v;
			v.setPressed(true);
			String text = cvn2Edit.getText().toString() + button.getText();
			cvn2Edit.setText(text);
			moveCursorToEnd(cvn2Edit);
		}
	};

	public static interface CardInfoCallback {
		public void callBack(String year, String month, String cvn2);
	}
	
	public void setCallback(CardInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		// Each click resolves resource ids by name and compares them with the clicked view; a view
		// that matches none of them is ignored.
		if (viewId == AppUtils.getResourceId(this.activity, "brinetec_digit_clear")) {
			this.deleteLast();
			
		} else if (viewId == AppUtils.getResourceId(this.activity, "brinetec_ckb_vail")) {
			this.showDatePicker();
			
		} else if (viewId == AppUtils.getResourceId(this.activity, "brinetec_keyborad_cancel")) {
			this.dismiss();
			
		} else if (viewId == AppUtils.getResourceId(this.activity, "brinetec_confirm_keyboard")) {
			this.confirm();
		}
	}
	
}
