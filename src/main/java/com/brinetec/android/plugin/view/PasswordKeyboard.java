/*
 * Shows a full-screen popup keypad for entering a numeric password, and each construction gives
 * the ten digit keys freshly shuffled labels. A digit press appends that key's label to the
 * password field, which a length filter caps at maxLength. The clear key removes the last
 * character, and cancel dismisses the popup. Confirm rejects input shorter than minLength by
 * painting the field red and showing a message; otherwise it dismisses the popup and hands the
 * password to the callback.
 */
package com.brinetec.android.plugin.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brinetec.android.plugin.util.AppUtils;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordKeyboard extends PopupWindow implements View.OnClickListener {
	public View keyboardView;
	public EditText passwordEdit;
	public PasswordCallback callback;
	public int maxLength = 0;
	public int minLength = 0;
	public Context context;
	public int orientation;

	public PasswordKeyboard(Context context, int minLen, int maxLen, int orientation) {
		super(context);
		this.context = context;
		this.minLength = minLen;
		this.maxLength = maxLen;
		this.orientation = orientation;
		
		this.setupWindow();
		// bindViews searches the keyboardView inflated in setupWindow, so this order is required.
		this.bindViews();
	}

	private void setupWindow() {
		this.keyboardView =
			AppUtils.inflateLayout(this.context, orientation == Configuration.ORIENTATION_PORTRAIT ?
					"brinetec_plugin_keyboard" : "brinetec_plugin_keyboard_land");
		
		this.setContentView(this.keyboardView);
		
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		this.setFocusable(false);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.update();
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED |
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		this.setupDigitButtons();
	}

	private void moveCursorToEnd(EditText text) {
		text.setSelection(text.getText().length());
	}
	
	// Random permutation of 0..max-1 for the keypad layout
	private int[] shuffledDigits(int max) {
		int[] result = new int[max];
		int[] values = new int[max];
		int idx;
		
		for(int i = 0; i < max; i++) {
			values[i] = i;
		}
		
		Random random = new SecureRandom();
		
		// Each round draws from the max - i values not yet used and moves the last unused value
		// into the drawn slot, so every permutation is equally likely; a max of 0 yields an empty
		// array.
		for(int i = 0; i < max; i++) {
			idx = random.nextInt(max - i);
			result[i] = values[idx];
			values[idx] = values[max - 1 - i];
		}
		
		return result;
	}
	
	private void bindViews() {
		this.passwordEdit = 
			this.keyboardView.findViewById(
				AppUtils.getResourceId(this.context, "brinetec_keyboard_password"));
		// Digit presses go through setText, which applies this filter, so the input stops growing
		// at maxLength.
		this.passwordEdit.setFilters(new InputFilter[]{
			new InputFilter.LengthFilter(this.maxLength)
		});
		
		View view = 
			this.keyboardView.findViewById(
				AppUtils.getResourceId(this.context, "brinetec_confirm_keyboard"));
		view.setOnClickListener(this);
	}
	
	private void setupDigitButtons() {
		// Slot i in the layout shows nums[i], so the digit a key types differs from the number in
		// its resource name.
		int[] nums = shuffledDigits(10);
		
		for(int i = 0; i < 10; i++) {
			Button button =
				this.keyboardView.findViewById(
					AppUtils.getResourceId(this.context, "brinetec_digit_" + i));
			button.setText(String.valueOf(nums[i]));
			button.setOnClickListener(this.digitClickListener);
		}
		
		View view = this.keyboardView.findViewById(
			AppUtils.getResourceId(this.context, "brinetec_digit_clear"));
		view.setOnClickListener(this);	
		
		view =
			this.keyboardView.findViewById(
				AppUtils.getResourceId(this.context, "brinetec_keyborad_cancel"));
		view.setOnClickListener(this);
	}
	
	private void confirm() {
		String pwd = this.passwordEdit.getText().toString();
		
		// With a minLength of 0, any input passes, even an empty one.
		if (pwd.length() < this.minLength) {
			this.passwordEdit.setBackgroundResource(
				AppUtils.getDrawableId(this.context, "brinetec_keyboard_red_bg"));
			Toast.makeText(
				this.context, 
				String.format(
					AppUtils.getString(this.context, "brinetec_tip_pwdtooshort"), 
					this.minLength), 
				Toast.LENGTH_LONG).show();
			return;
		}
		
		// The popup is dismissed before the callback runs, so the callback sees it already closed.
		this.dismiss();
		
		if (this.callback != null) {
			this.callback.callBack(pwd);
		}
	}
	
	private void deleteLast() {
		String text = this.passwordEdit.getText().toString();
		
		// If only one character or none remains, the field is cleared; the cursor then moves to
		// the end so the next digit appends.
		if (text.length() > 1) {
			text = text.substring(0, text.length() - 1);
			this.passwordEdit.setText(text);
		} else {
			this.passwordEdit.setText(null);
		}
		
		this.moveCursorToEnd(this.passwordEdit);
	}
	
	public View.OnClickListener digitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each key press restores the normal background after a red error.
			int id = AppUtils.getDrawableId(context, "brinetec_plugin_editbg");
			passwordEdit.setBackgroundResource(id);
			
			Button button = (Button)v;
			v.setPressed(true);
			String number = button.getText().toString();
			String text = passwordEdit.getText().toString() + number;
			passwordEdit.setText(text);
			moveCursorToEnd(passwordEdit);
		}
	};
	
	public static interface PasswordCallback {
		public void callBack(String password);
	}
	
	public void setCallback(PasswordCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		// Each click resolves resource ids by name, and views that match no name are ignored.
		if (viewId == AppUtils.getResourceId(this.context, "brinetec_confirm_keyboard")) {
			this.confirm();
			
		} else if (viewId == AppUtils.getResourceId(this.context, "brinetec_digit_clear")) {
			this.deleteLast();
			
		} else if (viewId == AppUtils.getResourceId(this.context, "brinetec_keyborad_cancel")) {
			this.dismiss();
		}
	}
	
}
