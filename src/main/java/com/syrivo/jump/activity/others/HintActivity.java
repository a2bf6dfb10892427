/*
 * Shows the hint layout without a title and closes the first time a finger is lifted anywhere on
 * the screen.
 */
package com.syrivo.jump.activity.others;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;

/**
 * 注册后第一次进入时的使用提示，点一下关闭。
 */
public class HintActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finishActivity();
		}
		// Consuming every event, ACTION_DOWN included, lets the later ACTION_UP reach this method.
		return true;
	}
}
