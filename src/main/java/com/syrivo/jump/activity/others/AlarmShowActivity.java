/*
 * Full-screen reminder with two close buttons that share one listener. A third button starts
 * WelcomeActivity and then finishes this screen so it is not left behind.
 */
package com.syrivo.jump.activity.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.syrivo.jump.R;
import com.syrivo.jump.WelcomeActivity;
import com.syrivo.jump.activity.BaseActivity;

/**
 * 运动提醒到时，应用不在前台时弹出的提醒页面。
 */
public class AlarmShowActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android refuses window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_show);

		// 关闭
		OnClickListener closeListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		};
		findViewById(R.id.closeButton).setOnClickListener(closeListener);
		findViewById(R.id.closeButton2).setOnClickListener(closeListener);

		// 打开应用
		findViewById(R.id.startAppButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AlarmShowActivity.this, WelcomeActivity.class));
				finish();
			}
		});
	}
}
