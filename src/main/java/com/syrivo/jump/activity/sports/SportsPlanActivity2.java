/*
 * Lets the user pick one of four plan levels and optional reminder settings for the plan whose id
 * arrives in the intent extra "results", then sends them to the server's insertUserPlan action.
 * The level rows and the reminder row only update fields; the button reads those fields and sends
 * the request. The reply comes back in onTaskSucess, which stores or clears the local reminder row
 * and alarm before moving on. Back presses, from the title bar or the hardware key, go through a
 * confirmation dialog instead of closing at once.
 */
package com.syrivo.jump.activity.sports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class SportsPlanActivity2 extends BaseActivity {
	/**
	 * Read from the intent extra "results" in onCreate and sent unchanged as planMainId.
	 */
	private String planMainId;
	/**
	 * Stays null until a level row is tapped, then holds "11", "12", "13" or "14"; the button
	 * refuses to send while it is null, and the value is sent as planDetailId.
	 */
	private String levelFlag;
	/**
	 * Set only by onActivityResult; it decides both the isRemind parameter and whether
	 * onTaskSucess stores or deletes the local reminder.
	 */
	private boolean isRemindFlag = false;
	private String weekdayStr = "";
	private String remindTimeStr = "";

	private ImageView levelOneImage;
	private ImageView levelTwoImage;
	private ImageView levelThreeImage;
	private ImageView levelFourImage;
	private ImageView isRemindImage;
	private LinearLayout levelOneLayout;
	private LinearLayout levelTwoLayout;
	private LinearLayout levelThreeLayout;
	private LinearLayout levelFourLayout;
	private LinearLayout isRemindLayout;
	private Button remindButton;
	private SharedPreferences publicSp;
	private JumpDB jumpDB;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.sports_plan2, "计划详情", "运动", null, backButtonOnClickListener, null);

		// The current user id taken from this database is sent with the request and used as the
		// key for the local reminder row.
		jumpDB = new JumpDB(SportsPlanActivity2.this, "jump08.db", null, DataCenter.databaseVersion);
		userId = DBTools.getCurrentUser(jumpDB).getUserId();//当前用户id
		planMainId = getIntent().getStringExtra("results");
		publicSp = getSharedPreferences("jumpConfig", MODE_PRIVATE);

		levelOneImage = (ImageView) findViewById(R.id.levelOneImage);
		levelTwoImage = (ImageView) findViewById(R.id.levelTwoImage);
		levelThreeImage = (ImageView) findViewById(R.id.levelThreeImage);
		levelFourImage = (ImageView) findViewById(R.id.levelFourImage);
		isRemindImage = (ImageView) findViewById(R.id.isRemindImage);

		levelOneLayout = (LinearLayout) findViewById(R.id.levelOneLayout);
		levelOneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skips the redraw when this level is already selected; otherwise this row's image
				// is set to choice_click and the other three to choice_noclick, so only one level
				// ever shows as chosen. The next three handlers follow the same pattern.
				if(!"11".equals(levelFlag)){
					levelOneImage.setBackgroundResource(R.drawable.choice_click);
					levelTwoImage.setBackgroundResource(R.drawable.choice_noclick);
					levelThreeImage.setBackgroundResource(R.drawable.choice_noclick);
					levelFourImage.setBackgroundResource(R.drawable.choice_noclick);
					levelFlag = "11";
				}
			}
		});
		levelTwoLayout = (LinearLayout) findViewById(R.id.levelTwoLayout);
		levelTwoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"12".equals(levelFlag)){
					levelOneImage.setBackgroundResource(R.drawable.choice_noclick);
					levelTwoImage.setBackgroundResource(R.drawable.choice_click);
					levelThreeImage.setBackgroundResource(R.drawable.choice_noclick);
					levelFourImage.setBackgroundResource(R.drawable.choice_noclick);
					levelFlag = "12";
				}
			}
		});
		levelThreeLayout = (LinearLayout) findViewById(R.id.levelThreeLayout);
		levelThreeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"13".equals(levelFlag)){
					levelOneImage.setBackgroundResource(R.drawable.choice_noclick);
					levelTwoImage.setBackgroundResource(R.drawable.choice_noclick);
					levelThreeImage.setBackgroundResource(R.drawable.choice_click);
					levelFourImage.setBackgroundResource(R.drawable.choice_noclick);
					levelFlag = "13";
				}
			}
		});
		levelFourLayout = (LinearLayout) findViewById(R.id.levelFourLayout);
		levelFourLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!"14".equals(levelFlag)){
					levelOneImage.setBackgroundResource(R.drawable.choice_noclick);
					levelTwoImage.setBackgroundResource(R.drawable.choice_noclick);
					levelThreeImage.setBackgroundResource(R.drawable.choice_noclick);
					levelFourImage.setBackgroundResource(R.drawable.choice_click);
					levelFlag = "14";
				}
			}
		});

		isRemindLayout = (LinearLayout) findViewById(R.id.isRemindLayout);
		isRemindLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current weekday and time are passed along so the settings screen opens with
				// what was already chosen; request code 1 is the one onActivityResult checks.
				Intent jumpIntent = new Intent(SportsPlanActivity2.this, SportsSetRemindActivity.class);
				jumpIntent.putExtra("weekdayStr", weekdayStr);
				jumpIntent.putExtra("remindTimeStr", remindTimeStr);
				jumpIntent.putExtra("pageFlag", "new");
				startActivityForResult(jumpIntent, 1);
				overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
			}
		});

		remindButton = (Button) findViewById(R.id.remindButton);
		remindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(levelFlag==null){
					showLongToast("级别不能为空...");
				}else{
					// When no reminder is on, the weekday and time fields are cleared, so the
					// server gets empty strings even if a reminder had been set and then turned
					// off.
					String isRemind = "0";
					if(isRemindFlag){
						isRemind = "1";
					}else{
						weekdayStr = "";
						remindTimeStr = "";
					}

					JumpHttpClient client = new JumpHttpClient(SportsPlanActivity2.this,true,true);
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("userId", userId);
					paramMap.put("planMainId", planMainId);
					paramMap.put("planDetailId", levelFlag);
					paramMap.put("isRemind", isRemind);
					paramMap.put("remindWeekday", weekdayStr);
					paramMap.put("remindTime", remindTimeStr);
					// The response is handled in onTaskSucess, or in onTaskFailure on a network
					// error.
					client.get("/sportsAction.do?method=insertUserPlan", paramMap, false, null);
				}
			}
		});
	}

	/**
	 * 返回按钮点击事件
	 */
	private View.OnClickListener backButtonOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			alertDialog();
		}
	};

	@Override
	public void onTaskSucess(String tag, String json) {
		JSONObject jsonReturnObject = JSONObject.fromObject(json);
		String operFlag = (String) jsonReturnObject.get("operFlag");
		// Replies with any other operFlag are ignored.
		if("insertUserPlan".equals(operFlag)){
			String status = (String) jsonReturnObject.get("status");
			if("true".equals(status)){
				// With a reminder on, the user's reminder row is deleted before the new one is
				// inserted, so at most one row per user comes from this path; the server's
				// remindEditDate is stored with it, and the old alarm is cancelled before the new
				// one is set.
				if(isRemindFlag){
					String remindDate = weekdayStr;
					String remindTime = remindTimeStr;

					Map<String, String> paramMap = new HashMap<String,String>();
					paramMap.put("userId", userId);
					paramMap.put("remindDate", remindDate);
					paramMap.put("remindTime", remindTime);
					paramMap.put("editDate",(String) jsonReturnObject.get("remindEditDate"));
					DBTools.deletePlanRemind(jumpDB,userId);
					DBTools.insertPlanRemind(jumpDB, paramMap);

					cancelAlarm();
					setAlarmTime(remindDate,remindTime);
				}else{
					DBTools.deletePlanRemind(jumpDB,userId);
					cancelAlarm();
				}
				//跳转至我的运动计划页面
				jumpTo(SportsMainPlanActivity.class);
				showLongToast("生成计划成功！");
			}else if("exist".equals(status)){
				showLongToast("计划已经存在了...");
			}else{
				jumpTo(MainActivity.class);
				showLongToast("生成计划失败了...");
			}
			// Runs for every insertUserPlan reply, whatever its status.
			finish();
		}
	}

	@Override
	public void onTaskFailure(String tag, String error_msg) {
		// Only a toast is shown; the screen and its selections stay, so the user can press the
		// button again.
		showLongToast("网络不给力...");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means holding the key down opens only one dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			alertDialog();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the reminder screen closes without a result, and then the earlier
		// reminder values are kept.
		if(requestCode==1 && data!=null){
			isRemindFlag = data.getBooleanExtra("isRemindFlag", false);
			weekdayStr = data.getStringExtra("weekdayStr");
			remindTimeStr = data.getStringExtra("remindTimeStr");
			//再根据提醒标记更改图标
			if(isRemindFlag){
				isRemindImage.setBackgroundResource(R.drawable.choice_click);
			}else{
				isRemindImage.setBackgroundResource(R.drawable.choice_noclick);
			}
		}
	}

	/**
	 * 提示框
	 */
	protected void alertDialog() {
		// The positive button dismisses the dialog and calls finishActivity; the negative button
		// only dismisses, leaving all selections in place.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定要放弃计划吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finishActivity();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
