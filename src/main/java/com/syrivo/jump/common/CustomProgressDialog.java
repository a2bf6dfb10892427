/*
 * A Dialog with the CustomProgressDialog style and loading layout, built through createDialog.
 */
package com.syrivo.jump.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.syrivo.jump.R;

/**
 * 网络请求时显示的加载对话框。
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog customProgressDialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		customProgressDialog.setContentView(R.layout.customprogressdialog);
		return customProgressDialog;
	}

	public CustomProgressDialog setMessage(String strMessage) {
		// Works only after the content view is set, as createDialog does; otherwise the text view
		// is not found. Returns this so calls can be chained.
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		tvMsg.setText(strMessage);
		return this;
	}
}
