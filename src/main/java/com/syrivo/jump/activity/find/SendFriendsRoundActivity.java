/*
 * A page titled "发布极客圈", set up by initCommonParam; its submit listener simply closes the page.
 */
package com.syrivo.jump.activity.find;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;

/**
 * 发布极客圈主题的页面
 */
public class SendFriendsRoundActivity extends BaseActivity{
	private Button otherButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initCommonParam(2, R.layout.send_friends_round, "发布极客圈", "", null, null, submitButtonOnClickListener);
	}
	/**
	 * Assigned at construction, before onCreate passes it to initCommonParam.
	 */
	protected View.OnClickListener submitButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			SendFriendsRoundActivity.this.finish();
		}
	};
}
