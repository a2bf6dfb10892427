/*
 * Lets the user switch friend reminders and public schedule on or off, and saves both when the
 * screen is left. onCreate wires the two toggle buttons and asks the server for the current values
 * with queryUserSafeInfo. onTaskSucess copies the reply into the two flags and button images and
 * sets safeInfoLoaded. The title-bar back button and the hardware back key build the same update
 * request from the flags, send it only when the settings were loaded, and always close the screen.
 * The two flags are shared by the toggles, the load reply and both save paths.
 */
package com.syrivo.jump.activity.more;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
 * 描述：安全与隐私界面
 */
public class SafeSetActivity extends BaseActivity {

	private LinearLayout updateUserPassword; //密码修改
	private JumpActivityHttpClient cient;
	private JumpDB jumpDB;
	private String userId;
	private ImageView friendIsRemindButton; //好友提醒
	private ImageView planIsShowButton; //日程是否公开
	/**
	 * Both flags start false, so before the load reply they do not reflect the server.
	 */
	private boolean friendIsRemindFlag = false; //好友提醒标志位
	private boolean planIsShowFlag = false; //日程是否公开标志位
	private JumpHttpClient backClient;
	/**
	 * Guards both save paths, so an unanswered or failed load never sends the default "off"
	 * values.
	 */
	private boolean safeInfoLoaded = false; //设置已从服务器读到
	
	/**
	 * 返回按钮
	 */
	protected View.OnClickListener backButtonOnClickListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The update is sent and the screen closes at once, without waiting for the reply.
			backClient = new JumpHttpClient(SafeSetActivity.this, false, false);
			Map paramMap = new HashMap();
			paramMap.put("userId", userId);
			// Flags are sent as "1" or "0", the same encoding the query reply is read with.
			if(friendIsRemindFlag){
				paramMap.put("friendIsRemindFlag", "1");
			}else{
				paramMap.put("friendIsRemindFlag", "0");
			}
			if(planIsShowFlag){
				paramMap.put("planIsShowFlag", "1");
			}else{
				paramMap.put("planIsShowFlag", "0");
			}
			if(safeInfoLoaded){ //没读到设置时不保存，免得把服务器上的设置改成关
				backClient.get("/userAction.do?method=doUpdateUserSafeInfo", paramMap, false, null);
			}
			// Finishing happens whether or not the settings were saved.
			finish();
			overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.safe_set, "安全与隐私", "更多", null, backButtonOnClickListener, null);
		updateUserPassword = (LinearLayout) findViewById(R.id.updateUserPassword);
		updateUserPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				jumpTo(UpdateUserPasswordActivity.class);
			}
		});
		friendIsRemindButton = (ImageView) findViewById(R.id.friendIsRemindButton);
		friendIsRemindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each tap flips the flag and swaps the image. The change stays local until the
				// screen is left.
				if(friendIsRemindFlag){
					friendIsRemindFlag = false;
					friendIsRemindButton.setImageResource(R.drawable.select_close_button);
				}else{
					friendIsRemindFlag = true;
					friendIsRemindButton.setImageResource(R.drawable.select_open_button);
				}
			}
		});
		planIsShowButton = (ImageView) findViewById(R.id.planIsShowButton);
		planIsShowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(planIsShowFlag){
					planIsShowFlag = false;
					planIsShowButton.setImageResource(R.drawable.select_close_button);
				}else{
					planIsShowFlag = true;
					planIsShowButton.setImageResource(R.drawable.select_open_button);
				}
			}
		});
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		userId = DBTools.getCurrentUser(jumpDB).getUserId();
		cient = new JumpActivityHttpClient(this, true, true);
		Map paramMap = new HashMap();
		paramMap.put("userId", userId);
		cient.get("/userAction.do?method=queryUserSafeInfo", paramMap, false, null);
	}
	
	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = (String)jsonObject.get("operFlag");
		if("queryUserSafeInfo".equals(operFlag)){ //获取安全与隐私设置信息
			safeInfoLoaded = true;
			// The toggles are made visible only once the server values are known.
			friendIsRemindButton.setVisibility(View.VISIBLE);
			planIsShowButton.setVisibility(View.VISIBLE);
			String friendIsRemind = (String)jsonObject.get("friendIsRemind");
			// Any value other than "1", including a missing field, is treated as off.
			if("1".equals(friendIsRemind)){ //允许好友提醒
				friendIsRemindFlag = true;
				friendIsRemindButton.setImageResource(R.drawable.select_open_button);
			}else{ //不允许好友提醒
				friendIsRemindFlag = false;
				friendIsRemindButton.setImageResource(R.drawable.select_close_button);
			}
			String planIsShow = (String)jsonObject.get("planIsShow");
			if("1".equals(planIsShow)){ //允许日程公开
				planIsShowFlag = true;
				planIsShowButton.setImageResource(R.drawable.select_open_button);
			}else{ //不允许日程公开
				planIsShowFlag = false;
				planIsShowButton.setImageResource(R.drawable.select_close_button);
			}
		}else if("doUpdateUserSafeInfo".equals(operFlag)){ //修改安全与隐私设置信息
			// A failed save only shows a toast. The local flags are not rolled back.
			if(!"true".equals(jsonObject.getString("status"))){
				showLongToast("修改失败~");
			}
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力...");
	}
	
	/**
	 * 处理返回键：保存设置后关闭界面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means holding the key down saves and closes only once.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			backClient = new JumpHttpClient(SafeSetActivity.this, false, false);
			Map paramMap = new HashMap();
			paramMap.put("userId", userId);
			if(friendIsRemindFlag){
				paramMap.put("friendIsRemindFlag", "1");
			}else{
				paramMap.put("friendIsRemindFlag", "0");
			}
			if(planIsShowFlag){
				paramMap.put("planIsShowFlag", "1");
			}else{
				paramMap.put("planIsShowFlag", "0");
			}
			if(safeInfoLoaded){ //没读到设置时不保存，免得把服务器上的设置改成关
				backClient.get("/userAction.do?method=doUpdateUserSafeInfo", paramMap, false, null);
			}
			finish();
			overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		}
		// Returns false for every key and never passes the event to the superclass handler.
		return false;
	}
}
