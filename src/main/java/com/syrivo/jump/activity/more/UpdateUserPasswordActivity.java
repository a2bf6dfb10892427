/*
 * Checks and submits a password change. In order, it requires all three fields to be non-empty,
 * the new password to be at least 5 characters after trimming, and the two new entries to match.
 * Only then does it post MD5 digests of the old and new passwords. The reply's msg is always
 * shown. On status "true" the MD5 of the new password is stored in the local database and the
 * screen closes.
 */
package com.syrivo.jump.activity.more;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 描述：用户密码修改
 */
public class UpdateUserPasswordActivity extends BaseActivity {

private EditText oldPassword;
private EditText newPassword;
private EditText newPassword2;
private Button updateButton;
private JumpDB jumpDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.update_user_password, "修改密码", "安全与隐私", null, null, null);
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		oldPassword = (EditText) findViewById(R.id.oldPassword);
		newPassword = (EditText) findViewById(R.id.newPassword);
		newPassword2 = (EditText) findViewById(R.id.newPassword2);
		updateButton = (Button) findViewById(R.id.updateButton);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Lib.isEmpty(oldPassword.getText().toString()) && !Lib.isEmpty(newPassword.getText().toString()) && !Lib.isEmpty(newPassword2.getText().toString())){
					// Only this length check uses trimmed text. For example, "abcd " with a
					// trailing space fails with 4 characters, while "abcde " passes and is
					// compared and hashed with its trailing space.
					if(newPassword.getText().toString().trim().length() >= 5){
						if(newPassword.getText().toString().equals(newPassword2.getText().toString())){
							JumpHttpClient client = new JumpHttpClient(UpdateUserPasswordActivity.this, true, true);
							Map paramMap = new HashMap();
							// Only the digests go into the request parameters, never the typed
							// text.
							paramMap.put("oldPassword", Lib.MD5(oldPassword.getText().toString()));
							paramMap.put("newPassword", Lib.MD5(newPassword.getText().toString()));
							client.postForm("/userAction.do?method=updateUserPassword", paramMap, true, jumpDB);
						}else{
							showLongToast("两次新密码不相同，请修改~");
						}
					}else{
						showLongToast("亲，新密码需要大于等于5位");
					}
				}else{
					showLongToast("密码不能为空~");
				}
			}
		});
	}
	
	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = jsonObject.getString("operFlag");
		if("updateUserPassword".equals(operFlag)){
			String status = jsonObject.getString("status"); //状态
			String msg = jsonObject.getString("msg"); //信息
			showLongToast(msg);
			// On any other status the screen stays open with the fields filled, so the user can
			// correct them and try again.
			if("true".equals(status)){
				// 本机存的密码随之更新，下次启动的自动登录用它
				DBTools.updateUserPassword(jumpDB, DBTools.getCurrentUser(jumpDB).getUserId(), Lib.MD5(newPassword.getText().toString()));
				finish();
			}
		}
	}
	
	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力~");
	}
	
}
