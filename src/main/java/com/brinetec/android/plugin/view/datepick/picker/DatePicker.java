/*
 * Builds a year-and-month selection Dialog in code and reports the choice as strings to an
 * OnDateSetListener. The range and selection setters only store numbers. show() applies them to
 * the NumberPickers in a fixed order (year range, year value, month range for that year, month
 * value), so they take effect only if called before show(). Changing the year re-derives the month
 * range through the year picker's listener. Either button dismisses the dialog, but only confirm
 * reports.
 */
package com.brinetec.android.plugin.view.datepick.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.brinetec.android.plugin.util.DisplayUtils;

import java.util.Calendar;

/**
 * 日期选择框。mode 1 只选年和月：标题、分隔线、年与月两个 NumberPicker、取消与确定按钮。
 * 年份限定在起止日期之间；起始年份的月份从起始月开始，结束年份的月份到结束月为止。
 * 界面在构造时用代码搭建，各 set 方法直接修改对应的控件。
 */
public class DatePicker implements View.OnClickListener {
	/** 年月模式，目前唯一支持的模式 */
	private static final int MODE_YEAR_MONTH = 1;
	/** NumberPicker 同时显示的行数，控件高度为行高乘以它 */
	private static final int VISIBLE_ITEMS = 3;

	public Activity activity;
	public Dialog dialog;
	public TextView titleView;
	public View lineView;
	public LinearLayout pickerLayout;
	public NumberPicker yearPicker;
	public NumberPicker monthPicker;
	public Button cancelButton;
	public Button confirmButton;
	public OnDateSetListener listener;
	/**
	 * Row height in px, starting at 48 dp converted through dp2px.
	 */
	public int itemHeight;
	public int startYear, startMonth;
	public int endYear, endMonth;
	/**
	 * Read only by show(). Scrolling in the dialog moves the pickers, not these fields, so a later
	 * show() reopens at the stored values.
	 */
	public int selectedYear, selectedMonth;

	public DatePicker(Activity activity, int mode) {
		// Any mode other than 1 throws before a single view is built.
		if (mode != MODE_YEAR_MONTH) {
			throw new IllegalArgumentException("不支持的模式: " + mode);
		}
		this.activity = activity;
		this.itemHeight = DisplayUtils.dp2px(activity, 48);
		
		// 未设置范围时只能选当前年月
		Calendar calendar = Calendar.getInstance();
		this.startYear = this.endYear = this.selectedYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so May is 4 and is stored as 5, matching the 1–12 month
		// picker values.
		this.startMonth = this.endMonth = this.selectedMonth = calendar.get(Calendar.MONTH) + 1;
		
		this.buildViews();
	}

	private void buildViews() {
		LinearLayout root = new LinearLayout(this.activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		
		int padding = DisplayUtils.dp2px(this.activity, 12);
		this.titleView = new TextView(this.activity);
		this.titleView.setTextColor(Color.DKGRAY);
		this.titleView.setPadding(padding, padding, padding, padding);
		root.addView(this.titleView, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		this.lineView = new View(this.activity);
		this.lineView.setBackgroundColor(Color.GRAY);
		root.addView(this.lineView, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
		this.pickerLayout = new LinearLayout(this.activity);
		this.pickerLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Both pickers must exist before the listener is set and before applyItemHeight, which
		// reads both fields.
		this.yearPicker = this.createPicker();
		this.monthPicker = this.createPicker();
		// 年份变化时按起止年份重新限定月份
		this.yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateMonthRange(newVal);
			}
		});
		this.pickerLayout.addView(this.yearPicker);
		this.pickerLayout.addView(this.monthPicker);
		this.applyItemHeight();
		root.addView(this.pickerLayout, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		LinearLayout buttonLayout = new LinearLayout(this.activity);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The labels come from the platform's android.R strings, so they follow the device
		// language.
		this.cancelButton = this.createButton(this.activity.getString(android.R.string.cancel));
		this.confirmButton = this.createButton(this.activity.getString(android.R.string.ok));
		buttonLayout.addView(this.cancelButton);
		buttonLayout.addView(this.confirmButton);
		root.addView(buttonLayout, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		this.dialog = new Dialog(this.activity);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.setContentView(root);
	}
	
	private NumberPicker createPicker() {
		NumberPicker picker = new NumberPicker(this.activity);
		// 只能滚动选择，不弹出输入法
		picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		return picker;
	}
	
	private Button createButton(String text) {
		Button button = new Button(this.activity);
		button.setText(text);
		// Width 0 with weight 1 makes the two buttons split the row equally.
		button.setLayoutParams(new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		button.setOnClickListener(this);
		return button;
	}
	
	private void applyItemHeight() {
		int margin = DisplayUtils.dp2px(this.activity, 16);
		NumberPicker[] pickers = { this.yearPicker, this.monthPicker };
		
		for (NumberPicker picker : pickers) {
			// Example: the default 48 dp at density 2.0 is 96 px, so each picker is 288 px tall,
			// with 16 dp side margins.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, this.itemHeight * VISIBLE_ITEMS);
			params.setMargins(margin, 0, margin, 0);
			// Fresh LayoutParams replace the old ones, which is how setItemHeight takes effect
			// after the pickers are already in the layout.
			picker.setLayoutParams(params);
		}
	}
	
	/**
	 * 先放宽再收紧，新范围与旧范围不相交时 min 也不会大于 max。当前值由 NumberPicker 夹在范围内。
	 */
	private void setRange(NumberPicker picker, int min, int max) {
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setMinValue(min);
	}
	
	private void updateMonthRange(int year) {
		// Example: a range from 2020-03 to 2022-08 gives months 3–12 for 2020, 1–12 for 2021 and
		// 1–8 for 2022. When start and end share a year, both limits apply.
		int min = year == this.startYear ? this.startMonth : 1;
		int max = year == this.endYear ? this.endMonth : 12;
		this.setRange(this.monthPicker, min, max);
	}
	
	public void setTitle(String title) {
		this.titleView.setText(title);
	}
	
	/** 单位 sp */
	public void setTitleSize(int size) {
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
	
	public void setTitleColor(int color) {
		this.titleView.setTextColor(color);
	}
	
	public void setButtonColor(int color) {
		this.cancelButton.setTextColor(color);
		this.confirmButton.setTextColor(color);
	}
	
	public void setLineColor(int color) {
		this.lineView.setBackgroundColor(color);
	}
	
	/** 分隔线的粗细，单位 dp */
	public void setLineWidth(int width) {
		ViewGroup.LayoutParams params = this.lineView.getLayoutParams();
		// Example: width 2 at density 3.0 gives a 6 px line. getLayoutParams returns the
		// LinearLayout.LayoutParams set in buildViews.
		params.height = DisplayUtils.dp2px(this.activity, width);
		this.lineView.setLayoutParams(params);
	}
	
	/** 标题文字和两个选择器在各自一行中的位置 */
	public void setGravity(int gravity) {
		this.titleView.setGravity(gravity);
		this.pickerLayout.setGravity(gravity);
	}
	
	/** 选择器每一行的高度，单位 px */
	public int getItemHeight() {
		return this.itemHeight;
	}
	
	public void setItemHeight(int height) {
		this.itemHeight = height;
		// The value is taken as px with no conversion; only the constructor's default goes through
		// dp2px.
		this.applyItemHeight();
	}
	
	public void setOnDateSetListener(OnDateSetListener listener) {
		this.listener = listener;
	}
	
	/** 月份从 1 开始；年月模式不用日 */
	public void setStartDate(int year, int month, int day) {
		this.startYear = year;
		this.startMonth = month;
	}
	
	/** 月份从 1 开始；年月模式不用日 */
	public void setEndDate(int year, int month, int day) {
		this.endYear = year;
		this.endMonth = month;
	}
	
	/** 打开时选中的年月，超出范围时取最近的边界 */
	public void setSelectedDate(int year, int month) {
		this.selectedYear = year;
		this.selectedMonth = month;
	}
	
	public void show() {
		// The year range is set first so the stored year is clamped against it. The month range
		// then comes from the picker's value, not selectedYear, because clamping may have moved
		// the year, and setValue does not fire the change listener. Example: selected 2019 with a
		// 2020–2022 range opens at 2020, with months from the start month.
		this.setRange(this.yearPicker, this.startYear, this.endYear);
		this.selectValue(this.yearPicker, this.selectedYear);
		this.updateMonthRange(this.yearPicker.getValue());
		this.selectValue(this.monthPicker, this.selectedMonth);
		this.dialog.show();
	}
	
	/** 可循环滚动时 NumberPicker.setValue 会把越界值绕回，这里先夹到范围内 */
	private void selectValue(NumberPicker picker, int value) {
		picker.setValue(Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), value)));
	}
	
	@Override
	public void onClick(View v) {
		// The values are read after dismiss, which does not change them; confirm reports only when
		// a listener is set.
		this.dialog.dismiss();
		
		if (v == this.confirmButton && this.listener != null) {
			this.listener.onDateSet(
				String.valueOf(this.yearPicker.getValue()), 
				String.valueOf(this.monthPicker.getValue()));
		}
	}
	
	/** 年和月以数字字符串给出，月份从 1 开始，例如 "2031" 和 "5" */
	public static interface OnDateSetListener {
		public void onDateSet(String year, String month);
	}
	
}
