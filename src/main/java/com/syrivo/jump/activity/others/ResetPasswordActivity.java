/*
 * Asks the server to send a password reset link for the entered user id and reports the outcome
 * with toasts. The button sends the trimmed id to the resetPassword action, and onTaskSucess acts
 * only on responses whose operFlag is "resetPassword".
 */
package com.syrivo.jump.activity.others;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.JumpHttpClient;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

	private EditText userIdEditText;
	private Button resetPasswordButton;
	private JumpHttpClient client;
	private LinearLayout backbutton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_password);
		
		userIdEditText = (EditText)findViewById(R.id.userId);
		resetPasswordButton = (Button)findViewById(R.id.resetPasswordButton);
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new client is created on every click, so each click sends its own request.
				client = new JumpHttpClient(ResetPasswordActivity.this, true, true);
				Map paramMap = new HashMap();
				// An empty id is still sent, since no local check is made.
				paramMap.put("userId",userIdEditText.getText().toString().trim());
				client.get("/commonAction.do?method=resetPassword", paramMap, false, null);
			}
		});
		backbutton=(LinearLayout)this.findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finishActivity();
			}			
		});
	}
	
	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = jsonObject.getString("operFlag");
		// Other operFlag values are ignored. Status "true" closes the screen, "false" means an
		// unknown user, and any other value gets a generic error.
		if("resetPassword".equals(operFlag)){
			String returnStatus = jsonObject.getString("status");
			if("true".equals(returnStatus)){
				showLongToast("重置密码链接已发送到您注册的邮箱里！");
				finishActivity();
			}else if("false".equals(returnStatus)){
				showLongToast("您输入的用户不存在~");
			}else{
				showLongToast("出错了...");
			}
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络出错了...");
	}
}
