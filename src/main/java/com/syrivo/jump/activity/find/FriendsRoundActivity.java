/*
 * A page titled "极客圈", with its layout and header built by initCommonParam; its submit listener
 * opens SendFriendsRoundActivity.
 */
package com.syrivo.jump.activity.find;

import android.os.Bundle;
import android.view.View;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;

/**
 * 极客圈页面
 */
public class FriendsRoundActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initCommonParam(2, R.layout.friends_round, "极客圈", "", null, null, submitButtonOnClickListener);
	}
	/**
	 * Field initializers run when the activity is constructed, before onCreate, so this listener
	 * is already set when it is passed to initCommonParam.
	 */
	protected View.OnClickListener submitButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			FriendsRoundActivity.this.jumpTo(SendFriendsRoundActivity.class);
		}
	};
}
