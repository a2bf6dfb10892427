/*
 * Shows one read personal message. Title, content, date and time come from the launching intent's
 * extras, with date and time joined by a space. The screen makes no server call.
 */
package com.syrivo.jump.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;

//个人消息离线时的具体信息显示
public class PersonMsgOfflineShowActivity extends BaseActivity{

	private TextView msgDetailTitle;
	private TextView msgDetailContent;
	private TextView msgDetailTime;
	private String msgContentStr;
	private String msgTitleStr;
	private String msgDateStr;
	private String msgTimeStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.person_msg_show, "\u6d88\u606f\u8be6\u60c5", "\u4e2a\u4eba\u6d88\u606f", null, null, null);
		// The extras are read without checks; a missing one is passed to setText as null, or
		// becomes the text "null" in the joined time line.
		Intent returnIntent = getIntent();
		msgContentStr = returnIntent.getStringExtra("msgContentStr");
		msgTitleStr = returnIntent.getStringExtra("msgTitleStr");
		msgDateStr = returnIntent.getStringExtra("msgDateStr");
		msgTimeStr = returnIntent.getStringExtra("msgTimeStr");
		msgDetailTitle = (TextView) findViewById(R.id.msgDetailTitle);
		msgDetailTitle.setText(msgTitleStr);
		msgDetailContent = (TextView) findViewById(R.id.msgDetailContent);
		msgDetailContent.setText(msgContentStr);
		msgDetailTime = (TextView) findViewById(R.id.msgDetailTime);
		// Date and time arrive as separate extras and are shown joined by one space, in that
		// order.
		msgDetailTime.setText(msgDateStr+" "+msgTimeStr);
	}
}
