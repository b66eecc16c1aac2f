/*
 * Shows a full-screen popup keypad for entering a string of digits plus one optional extra key,
 * optionally grouped into blocks of four separated by spaces. The inputText field holds the
 * working value. Digit presses append to it, the back key trims it, and each change is copied into
 * the display field. Confirm checks the length against minLength, counting only non-space
 * characters in grouped mode, then passes inputText to the callback before dismissing. A failed
 * check paints the field red and sets hasError, which the next key press clears.
 */
package com.brinetec.android.plugin.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.brinetec.android.plugin.util.AppUtils;
import com.brinetec.android.plugin.util.DisplayUtils;
import com.brinetec.android.plugin.util.StringUtils;

public class HexKeyboard extends PopupWindow implements View.OnClickListener {
	public View keyboardView;
	public EditText inputEdit;
	public Context context;
	/**
	 * This field holds the real value; the edit field only mirrors it and is never read back.
	 */
	public String inputText;
	/**
	 * When grouped is set, both limits count characters without the spaces; a minLength of zero or
	 * less turns the too-short check off.
	 */
	public int minLength, maxLength;
	public String hint;
	public HexInputCallback callback;
	public int orientation;
	public boolean hasError;
	public String initialValue;
	public boolean grouped;
	public boolean extraKeyEnabled;

	public HexKeyboard(
			Context context, 
			int minLen, 
			int maxLen, 
			int orientation,
			String hint,
			String value,
			boolean extra,
			boolean grouped) {
		super(context);
		this.context = context;
		this.minLength = minLen;
		this.maxLength = maxLen;
		this.orientation = orientation;
		this.hint = hint;
		this.initialValue = value;
		this.extraKeyEnabled = extra;
		this.grouped = grouped;
		
		// setupWindow inflates the keyboardView that bindViews then searches, so this order is
		// required.
		this.setupWindow();
		this.bindViews();
	}

	private void setupWindow() {
		this.keyboardView = 
			AppUtils.inflateLayout(
				this.context, 
				this.orientation == Configuration.ORIENTATION_PORTRAIT ? 
					"brinetec_plugin_hxkeyboard" : "brinetec_plugin_hxkeyboard_land");
		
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
	
	private void showError(String s) {
		Toast.makeText(this.context, s, Toast.LENGTH_LONG).show();
		this.inputEdit.setBackgroundResource(
			AppUtils.getDrawableId(this.context, "brinetec_keyboard_red_bg"));
		this.hasError = true;
	}

	private void bindViews() {
		this.inputEdit = 
			this.keyboardView.findViewById(
				AppUtils.getResourceId(this.context, "brinetec_keyboard_password_hx"));
		View view = 
			this.keyboardView.findViewById(
				AppUtils.getResourceId(this.context, "brinetec_digit_ok_hx"));
		view.setOnClickListener(this);
		
		view = 
			this.keyboardView.findViewById(
				AppUtils.getResourceId(this.context, "keyboard_invisable"));
		view.setOnClickListener(this);
		
		AbsoluteSizeSpan hintSize = new AbsoluteSizeSpan(DisplayUtils.sp2px(this.context, 10));
		SpannableString hintText = new SpannableString(this.hint);
		hintText.setSpan(hintSize, 0, hint.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		this.inputEdit.setHint(hintText);
		
		// Lets long input scroll inside the field.
		this.inputEdit.setMovementMethod(ScrollingMovementMethod.getInstance());
		// A null or empty starting value starts the input empty; any other value is used as given,
		// without regrouping.
		this.inputText = StringUtils.isEmpty(this.initialValue) ? "" : this.initialValue;
		this.inputEdit.setText(this.inputText);
		this.moveCursorToEnd(this.inputEdit);
	}
	
	private void setupDigitButtons() {
		for(int i = 0; i <= 9; i++) {
			Button button =
				this.keyboardView.findViewById(
					AppUtils.getResourceId(this.context, "brinetec_digit_" + i + "_hx"));
			button.setOnClickListener(this.digitClickListener);
		}
		
		Button button =
			this.keyboardView.findViewById(
				AppUtils.getResourceId(this.context, "brinetec_digit_x_hx"));
		button.setOnClickListener(this.digitClickListener);
		button.setEnabled(this.extraKeyEnabled);
		
		View view =
			this.keyboardView.findViewById(
				AppUtils.getResourceId(this.context, "keyboard_back"));
		view.setOnClickListener(this);
	}

	private void confirm() {
		// For example, with grouping and a minLength of 6, "1234 5" strips to "12345", which has
		// five characters and is rejected.
		if (this.minLength > 0) {
			String message;
			if (this.grouped) {
				if (this.inputText.replace(" ", "").length() < this.minLength) {
					message = 
						String.format(
							AppUtils.getString(this.context, "brinetec_tip_inputtooshort"), 
							this.minLength);
					this.showError(message);
					return;
				}
			} else {
				if (this.inputText.length() < this.minLength) {
					message = 
						String.format(
							AppUtils.getString(this.context, "brinetec_tip_inputtooshort"), 
							this.minLength);
					this.showError(message);
					return;
				}
			}
		}
		
		// Unlike the other keyboards here, this one runs the callback before dismissing.
		if (this.callback != null) {
			this.callback.callBack(this.inputText);
		}
		
		this.dismiss();
	}
	
	private void deleteLast() {
		if (this.inputText.length() > 0) {
			// In grouped mode a trailing group separator is removed with the last character
			if (this.grouped && this.inputText.length() % 5 == 0) {
				this.inputText = this.inputText.substring(0, this.inputText.length() - 2);
			} else {
				this.inputText = this.inputText.substring(0, this.inputText.length() - 1);
			}
			
			this.inputEdit.setText(this.inputText);
			this.moveCursorToEnd(this.inputEdit);
		}
	}
	
	public View.OnClickListener digitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (hasError) {
				if (inputEdit != null) {
					int id = AppUtils.getDrawableId(context, "brinetec_plugin_editbg");
					inputEdit.setBackgroundResource(id);
					hasError = false;
				}
			}
			
			Button button = (Button)v;
			v.setPressed(true);
			String numStr = button.getText().toString();
			
			if (grouped) {
				// For example, with a maxLength of 8, keys are ignored once "1234 5678" holds
				// eight non-space characters.
				if (inputText.replace(" ", "").length() >= maxLength) {
					return;
				}	
			} else {
				if (inputText.length() >= maxLength) {
					return;
				}
			}
			
			// In grouped mode a space is inserted after every four characters
			if (grouped && inputText.length() != 0 && 
				(inputText.length() + 1) % 5 == 0) {
				inputText += " " + numStr;
			} else {
				inputText += numStr;
			}
			
			inputEdit.setText(inputText);
			moveCursorToEnd(inputEdit);
		}
	};
	
	public static interface HexInputCallback {
		public void callBack(String text);
	}
	
	public void setCallback(HexInputCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		
		// Each click resolves resource ids by name. The keyboard_invisable view closes the popup
		// without reporting, and views that match no name are ignored.
		if (viewId == AppUtils.getResourceId(this.context, "keyboard_invisable")) {
			this.dismiss();
			
		} else if (viewId == AppUtils.getResourceId(this.context, "brinetec_digit_ok_hx")) {
			this.confirm();
			
		} else if (viewId == AppUtils.getResourceId(this.context, "keyboard_back")) {
			this.deleteLast();
		}
	}
	
}
