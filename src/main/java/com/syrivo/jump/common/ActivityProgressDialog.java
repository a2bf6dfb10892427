/*
 * Full-screen loading dialog that shows an animated image and closes when its back area is
 * touched. createDialog builds it with its theme and layout and records it in a static field.
 * Focus changes wire the touch listener and start the animation. onStop clears the static field,
 * so later focus events do nothing.
 */
package com.syrivo.jump.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.syrivo.jump.R;

/**
 * 自定义Progress对话框。
 */
public class ActivityProgressDialog extends Dialog {

	/**
	 * Holds the dialog last made by createDialog; each call replaces it.
	 */
	private static ActivityProgressDialog activityProgressDialog = null;
	private Context context = null;

	public ActivityProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public ActivityProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static ActivityProgressDialog createDialog(Context context) {
		activityProgressDialog = new ActivityProgressDialog(context,R.style.ActivityProgressDialog);
		activityProgressDialog.setContentView(R.layout.activity_progressdialog);
		activityProgressDialog.getWindow().setLayout(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);

		return activityProgressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (activityProgressDialog == null) {
			return;
		}

		// 点击窗口，进度条消失的功能
		View waitingBackButton = findViewById(R.id.waitingBackButton);
		waitingBackButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				dismiss();
				// Returning false leaves the touch unconsumed after the dialog is dismissed.
				return false;
			}
		});

		ImageView imageView = (ImageView) findViewById(R.id.loadingImageView);

		// 显示进度条
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
		animationDrawable.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the field only while it still points at this dialog, so stopping an older dialog
		// does not drop a newer one.
		if (activityProgressDialog == this) {
			activityProgressDialog = null;
		}
	}

	public ActivityProgressDialog setTitile(String strTitle) {
		// strTitle is not used; this returns the dialog last made by createDialog, or null once
		// that dialog has stopped.
		return activityProgressDialog;
	}
}
