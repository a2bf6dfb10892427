/*
 * Shows the share screen using the sports_share layout, with a back handler that jumps to the home
 * activity.
 */
package com.syrivo.jump.activity.sports;

import android.os.Bundle;
import android.view.View;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;

/**
 * 分享
 * 
 */
public class SportsShareActivity extends BaseActivity {
	
	/**
	 * Handed to initCommonParam in onCreate; a click calls jumpToHome with MainActivity.
	 */
	protected View.OnClickListener backButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			jumpToHome(MainActivity.class);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.sports_share, "分 享", "运动", null,
				SportsShareActivity.this.backButtonOnClickListener, null);
	}
}
