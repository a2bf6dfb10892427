/*
 * Edits the user's nickname. onCreate fills the field from the "results" extra. Submit trims the
 * text, rejects an empty name, sends updateUserInfo with the locally stored editDate, hands the
 * new name back with result code 1 and closes at once. The local database is updated only when a
 * reply with status "true" reaches onTaskSucess, using the server's lastModify.
 */
package com.syrivo.jump.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 描述：修改昵称界面
 */
public class UpdateUserNameActivity extends BaseActivity {
	
	private EditText userNameEditText;
	private JumpDB jumpDB;
	
	/**
	 * 提交按钮
	 */
	protected View.OnClickListener submitButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String text = userNameEditText.getText().toString().trim();
			// Because of the trim, a name of only spaces counts as empty.
			if(!"".equals(text)){
				JumpHttpClient client = new JumpHttpClient(UpdateUserNameActivity.this, false, false);
				Map paramMap = new HashMap();
				paramMap.put("userName", text);
				// The locally stored editDate is sent with the update. A reply of "error" is shown
				// as data still syncing.
				paramMap.put("editDate", DBTools.getCurrentUser(jumpDB).getEditDate());
				client.get("/userAction.do?method=updateUserInfo", paramMap, true, jumpDB);
				Intent data = new Intent();
				data.putExtra("userName", text);
				// The result is set before the server answers, so the caller gets the new name
				// even if the update later fails.
				UpdateUserNameActivity.this.setResult(1, data);
				finish();
				overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
			}else{
				showLongToast("昵称不能为空!");
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(2, R.layout.update_username, "昵称", "详细设置", "提交", null, submitButtonOnClickListener);
		String initUserName = getIntent().getStringExtra("results");
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		userNameEditText = (EditText) findViewById(R.id.userNameEditText);
		userNameEditText.setText(initUserName);
	}
	
	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String returnStatus = jsonObject.getString("status");
		if("true".equals(returnStatus)){
			String lastModify = jsonObject.getString("lastModify");
			// The name is read from the field again at reply time, not from the value that was
			// submitted.
			DBTools.updateUserName(jumpDB, DBTools.getCurrentUser(jumpDB).getUserId(), userNameEditText.getText().toString().trim(), lastModify);
		}else if("error".equals(returnStatus)){
			showLongToast("数据同步中，请稍候再试...");
		}else{
			showLongToast("昵称修改失败!"); 
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("昵称修改失败!");
	}
}
