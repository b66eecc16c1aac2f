/*
 * Each instance holds at most one dialog at a time: either a loading message or a message with a
 * single confirm button. getInstance creates a shared instance on demand. Each show call first
 * closes any dialog the instance still holds, then builds a new one and tags its content view with
 * the caller's id. The dialog is displayed only when CommonUtils.isAvailable() holds and the
 * context is an Activity that is not finishing; once shown, its window is made transparent,
 * resized and dimmed. dismissIfId lets a caller close the dialog only if it is still the one that
 * caller opened.
 */
package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.android.plugin.util.AppUtils;
import com.brinetec.android.plugin.util.CommonUtils;
import com.brinetec.android.plugin.util.DisplayUtils;
import com.brinetec.android.plugin.util.StringUtils;

public class LoadingDialog {
    public Dialog dialog;
    public View dialogView;
    /**
     * Shared instance, created on demand by getInstance and dropped by release.
     */
    public static LoadingDialog instance;

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static LoadingDialog getInstance() {
        if (instance == null) {
            synchronized (LoadingDialog.class) {
                if (instance == null) {
                    instance = new LoadingDialog();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the shared reference without closing any dialog it holds; the next getInstance builds
     * a fresh instance.
     */
    public static void release() {
        if (instance != null) {
            instance = null;
        }
    }
    
    /**
     * Compares against the id set in show or showWithButton, so a caller closes only its own
     * dialog and not one that has replaced it.
     */
    public void dismissIfId(int id) {
    	if (this.dialogView != null) {
    		if (this.dialogView.getId() == id) {
    			this.close();
    		}
    	}
    }
    
    public void show(Context context, int id, boolean cancel, String text) {
        // Closing first means a new show replaces an earlier dialog instead of stacking on top of
        // it.
        close();
        createDialog(context, text);
        dialogView.setId(id);
        // Here cancel controls only taps outside the dialog, whereas showWithButton passes it to
        // setCancelable.
        dialog.setCanceledOnTouchOutside(cancel);
        
        int[] screen = DisplayUtils.getScreenSize(context);
        // The width is 70 percent of the first value getScreenSize returns, so 1080 gives 756, and
        // the height wraps the content.
        int dialogWidth = (int)(screen[0] * .7);
        showDialog(context, dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
    public void showWithButton(Context context, int id, boolean cancel, String text, View.OnClickListener listener) {
    	// Empty text or a null listener returns without closing the current dialog or showing
    	// anything.
    	if (StringUtils.isEmpty(text)) {
    		return;
    	}
    	
    	if (listener == null) {
    		return;
    	}
    	
        close();
        createDialog(context, text, listener);
        dialogView.setId(id);
        dialog.setCancelable(cancel);
        
        int[] screen = DisplayUtils.getScreenSize(context);
        // Here the width is 80 percent, so 1080 gives 864.
        int dialogWidth = (int)(screen[0] * .8f);
        showDialog(context, dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            // cancel is used rather than dismiss, so any cancel listener on the dialog also runs.
            dialog.cancel();
        }

        if (dialog != null) {
            // Only the dialog reference is cleared, and dialogView keeps the last view, so a
            // second close does nothing.
            dialog = null;
        }
    }

    private void setDialogWindow(float alpha, int width, int height, float dimAmount) {
        Window window;
        WindowManager.LayoutParams layoutParams;

        if (dialog != null) {
            window = dialog.getWindow();

            if (window != null) {
            	// A transparent window background lets the content view's own background show
            	// through.
            	window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                layoutParams = window.getAttributes();

                if (layoutParams != null) {
                    layoutParams.alpha = alpha;
                    layoutParams.width = width;
                    layoutParams.height = height;
                    // An alpha of 1.0 keeps the dialog opaque, while a dimAmount of 0.3 lightly
                    // darkens what is behind it.
                    layoutParams.dimAmount = dimAmount;

                    window.setAttributes(layoutParams);
                }
            }
        }
    }

    private void showDialog(Context context, int width, int height) {
        // Showing is skipped for a finishing Activity or a non-Activity context. The window
        // settings are applied only after show.
        if (CommonUtils.isAvailable() &&
            context instanceof Activity &&
            !((Activity)context).isFinishing()) {
            dialog.show();
            setDialogWindow(1.0f, width, height, 0.3f);
        }
    }

    private void createDialog(Context context, String text) {
        // The loading dialog uses a named style, while the confirm dialog uses the default theme.
        dialog = new Dialog(context, AppUtils.getStyleId(context, "brinetec_fullHeightDialog"));
        dialogView = createLoadingView(context, text);

        if (dialogView == null) {
            return;
        }

        // requestWindowFeature has to come before setContentView; removing the title leaves only
        // the content view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
    }
    
    private void createDialog(Context context, String text, View.OnClickListener listener) {
        dialog = new Dialog(context);
        dialogView = createConfirmView(context, text, listener);

        if (dialogView == null) {
            return;
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
    }

    private View createLoadingView(Context context, String text) {
        View view = AppUtils.inflateLayout(context, "brinetec_plugin_wait_dialog");
        TextView textView = view.findViewById(AppUtils.getResourceId(context, "brinetec_loading_text"));
        textView.setText(text);
        return view;
    }

    /**
     * A StateListDrawable uses its first matching entry, and the normal entry uses a negated
     * pressed state, so it matches only when the button is not pressed. Both shapes are rounded by
     * 25dp.
     */
    private Drawable createButtonBackground(Context c) {
        GradientDrawable normalBackground = new GradientDrawable();
        normalBackground.setColor(Color.argb(225, 31, 193, 216));
        normalBackground.setCornerRadius(DisplayUtils.dp2px(c, 25));

        GradientDrawable pressedBackground = new GradientDrawable();
        pressedBackground.setColor(Color.argb(225, 0, 47, 83));
        pressedBackground.setCornerRadius(DisplayUtils.dp2px(c, 25));

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{ -android.R.attr.state_pressed }, normalBackground);
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);

        return drawable;
    }

    private View createConfirmView(
    		Context context,
    		String text, 
    		View.OnClickListener listener) {
    	
        // Builds a vertical stack: the message, a one-pixel gray divider, and a full-width button.
        // The button's click goes straight to the caller's listener, and nothing here closes the
        // dialog on that click.
        LinearLayout layout = new LinearLayout(context);
        Button button;
        LinearLayout.LayoutParams layoutParams;
        TextView textView = new TextView(context);
        View line = new View(context);

        layout.setLayoutParams(
    		new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(
        	AppUtils.getDrawableId(context, "brinetec_plugin_editbg"));
        
        textView.setTextColor(Color.DKGRAY);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setLineSpacing(0, 1.5f);
        textView.setPadding(
    		DisplayUtils.dp2px(context, 10), 
            DisplayUtils.dp2px(context, 15), 
            DisplayUtils.dp2px(context, 10), 
            DisplayUtils.dp2px(context, 15));
        textView.setLayoutParams(
    		new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));

        line.setLayoutParams(
    		new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(Color.GRAY);
        
        button = new Button(context);
        layoutParams = new LinearLayout.LayoutParams(
    		LinearLayout.LayoutParams.MATCH_PARENT, 
    		LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
    		DisplayUtils.dp2px(context, 25), 
            DisplayUtils.dp2px(context, 10), 
            DisplayUtils.dp2px(context, 25), 
            DisplayUtils.dp2px(context, 10));
        button.setLayoutParams(layoutParams);
        button.setBackgroundDrawable(createButtonBackground(context));
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        button.setText(AppUtils.getString(context, "brinetec_tip_ensure"));
        button.setOnClickListener(listener);

        layout.addView(textView);
        layout.addView(line);
        layout.addView(button);

        return layout;
    }
    
}
