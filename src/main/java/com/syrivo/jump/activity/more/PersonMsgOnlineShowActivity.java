/*
 * Shows one personal message whose title, content, date and time come in as Intent extras, but
 * only after the server confirms it was marked read. onCreate reads the extras, looks up the
 * current user in the local database and sends setPersonMsgIsRead with the user and message ids.
 * onTaskSucess fills the three text views only when the reply's operFlag names that request, so
 * any other reply leaves the screen empty, and a failed request only shows a toast.
 */
package com.syrivo.jump.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 描述：在线个人消息展示
 */
public class PersonMsgOnlineShowActivity extends BaseActivity {

	private String userId;
	private String msgId; //消息ID
	private String msgTitleStr; //标题
	private String msgContentStr; //内容
	private String msgDateStr; //日期
	private String msgTimeStr; //时间
	private TextView msgDetailTitle;
	private TextView msgDetailContent;
	private TextView msgDetailTime;
	private JumpActivityHttpClient cient;
	private JumpDB jumpDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.person_msg_show, "消息详情", "个人消息", null, null, null);
		Intent returnIntent = getIntent();
		msgId = returnIntent.getStringExtra("msgId");
		msgContentStr = returnIntent.getStringExtra("msgContentStr");
		msgTitleStr = returnIntent.getStringExtra("msgTitleStr");
		msgDateStr = returnIntent.getStringExtra("msgDateStr");
		msgTimeStr = returnIntent.getStringExtra("msgTimeStr");
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		// getCurrentUser must return a user here, or this call throws before any request is sent.
		userId = DBTools.getCurrentUser(jumpDB).getUserId();
		cient = new JumpActivityHttpClient(this, true, true);
		Map paramMap = new HashMap();
		paramMap.put("userId", userId);
		paramMap.put("msgId", msgId);
		// The reply, success or failure, comes back through onTaskSucess or onTaskFailure below.
		cient.get("/commonAction.do?method=setPersonMsgIsRead", paramMap, false, null);
	}

	@Override
	public void onTaskSucess(String tag, String result) {
		String operFlag = (String)JSONObject.fromObject(result).get("operFlag");
		// Views are looked up only at this point, so they stay unfilled until the read flag is set
		// on the server.
		if("setPersonMsgIsRead".equals(operFlag)){ //消息已设为已读，展示消息
			msgDetailTitle = (TextView) findViewById(R.id.msgDetailTitle);
			msgDetailTitle.setText(msgTitleStr);
			msgDetailContent = (TextView) findViewById(R.id.msgDetailContent);
			msgDetailContent.setText(msgContentStr);
			msgDetailTime = (TextView) findViewById(R.id.msgDetailTime);
			// Date and time are joined with one space, and a missing extra is printed as the text
			// "null".
			msgDetailTime.setText(msgDateStr + " " + msgTimeStr);
		}
	}
	
	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力...");
	}
}
