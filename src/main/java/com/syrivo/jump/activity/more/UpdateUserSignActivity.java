/*
 * Edits the user's signature. onCreate requests the current one with getUserSign, and its reply
 * fills the field. Submit trims the text and sends updateUserSign only when it has at most 30
 * characters. The updateUserSign reply caches the text in SharedPreferences under the user id plus
 * "mySign", returns it with result code 6 and closes the screen.
 */
package com.syrivo.jump.activity.more;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 描述：修改个人签名界面
 *
 */
public class UpdateUserSignActivity extends BaseActivity {
	
	private EditText userSignEditText;
	private JumpDB jumpDB;
	private SharedPreferences publicSp;
	/**
	 * Holds the last submitted text, which the reply handler stores and returns.
	 */
	private String text;
	private JumpActivityHttpClient startCient;
	
	/**
	 * 提交按钮
	 */
	protected View.OnClickListener submitButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 text = userSignEditText.getText().toString().trim();
			 // The limit counts characters after trimming. An empty signature passes, so it can be
			 // cleared.
			 if(text.length() <= 30){
				 JumpHttpClient client =  new JumpHttpClient(UpdateUserSignActivity.this,true,true);
				 Map paramMap = new HashMap();
				 paramMap.put("userSign", text);
				 client.get("/userAction.do?method=updateUserSign", paramMap, true, jumpDB);
			 }else{
				 showLongToast("个人签名不能超过30字~");
			 }
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(2, R.layout.update_usersign, "个人签名", "详细设置", "提交", null, submitButtonOnClickListener);
		publicSp = getSharedPreferences("jumpConfig", Context.MODE_PRIVATE);
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		userSignEditText = (EditText) findViewById(R.id.userSignEditText);
		startCient = new JumpActivityHttpClient(this, true, true);
		Map paramMap = new HashMap();
		// No parameters are sent. The reply comes back with operFlag getUserSign.
		startCient.get("/userAction.do?method=getUserSign", paramMap, true, jumpDB);
	}
	
	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = jsonObject.getString("operFlag");
		// The status is not checked here: any reply with this flag stores the text and closes.
		if("updateUserSign".equals(operFlag)){
			String msg = jsonObject.getString("msg");
			showLongToast(msg);
			SharedPreferences.Editor editor = publicSp.edit();
			// For a user id of "42" the key is "42mySign".
			editor.putString(DBTools.getCurrentUser(jumpDB).getUserId() + "mySign", text);
			editor.commit();
			Intent data = new Intent();
			data.putExtra("backMySign", text);
			setResult(6, data);
			finish();
			overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		}else if("getUserSign".equals(operFlag)){
			String userSign = jsonObject.getString("userSign");
			userSignEditText.setText(userSign);
		}
	}
	
	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力...");
	}
}
