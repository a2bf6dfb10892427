/*
 * Lets the user pick weekdays and a time for a sports plan reminder, then either hands the choice
 * back to the caller or saves it through a server request. onCreate reads weekdayStr,
 * remindTimeStr and pageFlag from the starting Intent, marks each preset day with its flag and
 * background colour, and shows the time split into hour and minute views. With pageFlag "new" both
 * buttons finish at once with result code 1 and the choice in extras. With "update" they send an
 * updateRemindTime or cancelRemindTime request, and onTaskSucess rewrites the local reminder row
 * and alarm before finishing. The seven day flags and the two time text views are the state every
 * handler reads.
 */
package com.syrivo.jump.activity.sports;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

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
 * 运动计划提醒设置
 * 
 */
public class  SportsSetRemindActivity extends BaseActivity {

	/**
	 * Each view's background mirrors the matching flag below; the flags, not the colours, decide
	 * which days are sent.
	 */
	private TextView sunday, monday, tuesday, wednesday, thursday, friday, saturday;// 周日，周一，周二，周三，周四，周五，周六
	private boolean sundayFlag = false, mondayFlag = false, tuesdayFlag = false,
			wednesdayFlag = false, thursdayFlag = false, fridayFlag = false,
			saturdayFlag = false;// 周日，周一，周二，周三，周四，周五，周六配置标志

	/**
	 * White marks an unselected day, light blue a selected one.
	 */
	private int initWeekColor = Color.rgb(255, 255, 255), clickWeekColor = Color
			.rgb(210, 235, 247);// 周日，周一，周二，周三，周四，周五，周六初始化，点击背景颜色

	private LinearLayout remindTime;
	private TextView remindHourTextView, remindMinTextView;
	private Button cancelRemindTimeButton, remindTimeButton;// 取消提醒时间按钮，提醒时间按钮
	
	private JumpDB jumpDB;

	/** 页面类型 new:新建计划提醒，update:修改提醒时间，取消提醒时间 */
	private String pageFlag;

	/** 周循环提醒天 格式:0,1,3 0代表星期天，1代表星期一，......., 用逗号分隔 */
	private String weekdayStr;

	/** 提醒时间 格式:19:30 */
	private String remindTimeStr;

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int TIME_PICKER_ID = 1;
	/**
	 * Click handlers set up here read remindHourTextView and remindMinTextView, which are only
	 * found further down; this works because no click can arrive before onCreate returns.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.sports_remind, "提醒设置", "计划", null,
				null, null);
		// Opened here for the current-user and reminder lookups, and closed in onDestroy.
		jumpDB = new JumpDB(SportsSetRemindActivity.this, "jump08.db",
				null, DataCenter.databaseVersion);
		weekdayStr = this.getIntent().getStringExtra("weekdayStr");
		remindTimeStr = this.getIntent().getStringExtra("remindTimeStr");
		pageFlag = this.getIntent().getStringExtra("pageFlag");
		
		remindTimeButton = (Button)findViewById(R.id.remindTimeButton);
		remindTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rebuilds the day list from the seven flags in Sunday-to-Saturday order, each
				// code followed by a comma; for example Sunday plus Wednesday gives "0,3,".
				SportsSetRemindActivity.this.weekdayStr = "";
				if (sundayFlag) {
					SportsSetRemindActivity.this.weekdayStr = SportsSetRemindActivity.this.weekdayStr + "0,";
				}
				if (mondayFlag) {
					SportsSetRemindActivity.this.weekdayStr = SportsSetRemindActivity.this.weekdayStr + "1,";
				}
				if (tuesdayFlag) {
					SportsSetRemindActivity.this.weekdayStr = SportsSetRemindActivity.this.weekdayStr + "2,";
				}
				if (wednesdayFlag) {
					SportsSetRemindActivity.this.weekdayStr = SportsSetRemindActivity.this.weekdayStr + "3,";
				}
				if (thursdayFlag) {
					SportsSetRemindActivity.this.weekdayStr = SportsSetRemindActivity.this.weekdayStr + "4,";
				}
				if (fridayFlag) {
					SportsSetRemindActivity.this.weekdayStr = SportsSetRemindActivity.this.weekdayStr + "5,";
				}
				if (saturdayFlag) {
					SportsSetRemindActivity.this.weekdayStr = SportsSetRemindActivity.this.weekdayStr + "6,";
				}
				
				// With no day selected the string stays empty, so a toast asks for a day and
				// nothing is returned or sent.
				if("".equals(SportsSetRemindActivity.this.weekdayStr)){
					showLongToast("请选择提醒日...");
				}else{
					// Cuts the trailing comma, turning "0,3," into "0,3", the same format onCreate
					// splits on its next start.
					SportsSetRemindActivity.this.weekdayStr = SportsSetRemindActivity.this.weekdayStr.substring(0,SportsSetRemindActivity.this.weekdayStr.lastIndexOf(","));
					if("new".equals(pageFlag)){
						Intent data = new Intent();
						data.putExtra("isRemindFlag", true);
						data.putExtra("weekdayStr", SportsSetRemindActivity.this.weekdayStr);
						// Time is rebuilt as hour:minute from the two views, e.g. "07:05".
						data.putExtra("remindTimeStr", remindHourTextView.getText().toString().trim()+":"+remindMinTextView.getText().toString().trim());
						setResult(1, data);
						SportsSetRemindActivity.this.finish();
						overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
					}else if("update".equals(pageFlag)){
						// Nothing is stored locally at this point; the local reminder row and
						// alarm change only when the reply is handled in onTaskSucess.
						JumpHttpClient client = new JumpHttpClient(SportsSetRemindActivity.this,true,true);
						Map<String,String> paramMap = new HashMap<String,String>();
						paramMap.put("userId", DBTools.getCurrentUser(jumpDB).getUserId());
						paramMap.put("operFlag", "updateRemindTime");
						paramMap.put("isRemind", "1");
						paramMap.put("remindWeekday", SportsSetRemindActivity.this.weekdayStr);
						paramMap.put("remindTime", remindHourTextView.getText().toString().trim()+":"+remindMinTextView.getText().toString().trim());
						client.get("/sportsAction.do?method=updateRemindTime", paramMap, false, null);
					}
				}
			}
		});
		
		cancelRemindTimeButton = (Button)findViewById(R.id.cancelRemindTimeButton);
		cancelRemindTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In new mode cancelling needs no server call and returns isRemindFlag false with
				// empty day and time strings; in update mode a confirmation dialog comes first.
				if("new".equals(pageFlag)){
					Intent data = new Intent();
					data.putExtra("isRemindFlag", false);
					data.putExtra("weekdayStr", "");
					data.putExtra("remindTimeStr", "");
					setResult(1, data);
					SportsSetRemindActivity.this.finish();
					overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
				}else if("update".equals(pageFlag)){
					isCancelRemindTimeDialog();
				}
			}
		});

		// Day codes become map keys so each weekday below can check membership; "0,3" yields keys
		// "0" and "3", while an empty string yields only "" and selects no day.
		String[] weekDays = weekdayStr.split(",");
		Map<String, String> weekdayMap = new HashMap<String, String>();
		for (int i = 0; i < weekDays.length; i++) {
			weekdayMap.put(weekDays[i], "true");
		}
		
		// =====提醒时间=====
		remindHourTextView = (TextView)findViewById(R.id.remindHourTextView);
		remindMinTextView = (TextView)findViewById(R.id.remindMinTextView);
		// Without a passed time the picker starts at 19:30; the value must contain a colon, since
		// both halves are read by index.
		if(Lib.isEmpty(remindTimeStr)){
			remindTimeStr = "19:30";
		}
		remindHourTextView.setText(remindTimeStr.split(":")[0]);
		remindMinTextView.setText(remindTimeStr.split(":")[1]);
		
		remindTime = (LinearLayout)findViewById(R.id.remindTime);
		remindTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the time picker built in onCreateDialog.
				showDialog(TIME_PICKER_ID);
			}

		});

		// =====周日=====
		sunday = (TextView) this.findViewById(R.id.sunday);
		// Preset state comes from weekdayMap; each day's click handler then toggles its flag and
		// its colour together, keeping the two in step.
		if (weekdayMap.containsKey("0")) {
			sundayFlag = true;
			sunday.setBackgroundColor(clickWeekColor);
		} else {
			sundayFlag = false;
			sunday.setBackgroundColor(initWeekColor);
		}
		sunday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!sundayFlag) {
					sundayFlag = true;
					sunday.setBackgroundColor(clickWeekColor);
				} else {
					sundayFlag = false;
					sunday.setBackgroundColor(initWeekColor);
				}
			}
		});

		// =====周一=====
		monday = (TextView) this.findViewById(R.id.monday);
		if (weekdayMap.containsKey("1")) {
			mondayFlag = true;
			monday.setBackgroundColor(clickWeekColor);
		} else {
			mondayFlag = false;
			monday.setBackgroundColor(initWeekColor);
		}
		monday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mondayFlag) {
					mondayFlag = true;
					monday.setBackgroundColor(clickWeekColor);
				} else {
					mondayFlag = false;
					monday.setBackgroundColor(initWeekColor);
				}
			}
		});

		// =====周二=====
		tuesday = (TextView) this.findViewById(R.id.tuesday);
		if (weekdayMap.containsKey("2")) {
			tuesdayFlag = true;
			tuesday.setBackgroundColor(clickWeekColor);
		} else {
			tuesdayFlag = false;
			tuesday.setBackgroundColor(initWeekColor);
		}
		tuesday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!tuesdayFlag) {
					tuesdayFlag = true;
					tuesday.setBackgroundColor(clickWeekColor);
				} else {
					tuesdayFlag = false;
					tuesday.setBackgroundColor(initWeekColor);
				}
			}
		});

		// =====周三=====
		wednesday = (TextView) this.findViewById(R.id.wednesday);
		if (weekdayMap.containsKey("3")) {
			wednesdayFlag = true;
			wednesday.setBackgroundColor(clickWeekColor);
		} else {
			wednesdayFlag = false;
			wednesday.setBackgroundColor(initWeekColor);
		}
		wednesday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!wednesdayFlag) {
					wednesdayFlag = true;
					wednesday.setBackgroundColor(clickWeekColor);
				} else {
					wednesdayFlag = false;
					wednesday.setBackgroundColor(initWeekColor);
				}
			}
		});

		// =====周四=====
		thursday = (TextView) this.findViewById(R.id.thursday);
		if (weekdayMap.containsKey("4")) {
			thursdayFlag = true;
			thursday.setBackgroundColor(clickWeekColor);
		} else {
			thursdayFlag = false;
			thursday.setBackgroundColor(initWeekColor);
		}
		thursday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!thursdayFlag) {
					thursdayFlag = true;
					thursday.setBackgroundColor(clickWeekColor);
				} else {
					thursdayFlag = false;
					thursday.setBackgroundColor(initWeekColor);
				}
			}
		});

		// =====周五=====
		friday = (TextView) this.findViewById(R.id.friday);
		if (weekdayMap.containsKey("5")) {
			fridayFlag = true;
			friday.setBackgroundColor(clickWeekColor);
		} else {
			fridayFlag = false;
			friday.setBackgroundColor(initWeekColor);
		}
		friday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!fridayFlag) {
					fridayFlag = true;
					friday.setBackgroundColor(clickWeekColor);
				} else {
					fridayFlag = false;
					friday.setBackgroundColor(initWeekColor);
				}
			}
		});

		// =====周六=====
		saturday = (TextView) this.findViewById(R.id.saturday);
		if (weekdayMap.containsKey("6")) {
			saturdayFlag = true;
			saturday.setBackgroundColor(clickWeekColor);
		} else {
			saturdayFlag = false;
			saturday.setBackgroundColor(initWeekColor);
		}
		saturday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!saturdayFlag) {
					saturdayFlag = true;
					saturday.setBackgroundColor(clickWeekColor);
				} else {
					saturdayFlag = false;
					saturday.setBackgroundColor(initWeekColor);
				}
			}
		});
	}
	/**
	 * Android builds the dialog only on the first showDialog for an id and reuses it afterwards,
	 * so the hour and minute text seed only that first showing. Integer.valueOf relies on both
	 * views holding digits, which the onCreate default and the onTimeSet padding keep true.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TIME_PICKER_ID:
			dialog = new TimePickerDialog(this, onTimeSetListener,Integer.valueOf(remindHourTextView.getText().toString().trim()) ,Integer.valueOf(remindMinTextView.getText().toString().trim()), true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Pads each value below 10 with a leading zero, so 7 and 5 show as "07" and "05" and the
	 * joined time keeps the HH:mm form that the rest of the page splits on the colon.
	 */
	TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String expHour = String.valueOf(hourOfDay);
			if(hourOfDay < 10){
				expHour = "0"+expHour;
			}
			String expMinute = String.valueOf(minute);
			if(minute < 10){
				expMinute = "0"+expMinute;
			}
			remindHourTextView.setText(expHour);
			remindMinTextView.setText(expMinute);
		}
	};
	
	/**
	 * The branch is chosen by the operFlag echoed in the reply, not by pageFlag. Only a "true"
	 * status rewrites the local row and alarm and closes the page; any other status shows the
	 * failure and leaves the page open with the user's selection intact.
	 */
	public void onTaskSucess(String tag, String result) {
		// Every field is read as a String from the JSON reply; the stored row and the alarm use
		// the remindWeekday, remindTime and remindEditDate echoed here, not the values the page
		// sent.
		JSONObject jsonReturnObject = JSONObject.fromObject(result);
		String operFlag = (String) jsonReturnObject.get("operFlag");
		String status = (String) jsonReturnObject.get("status");
		String nremindWeekday = (String) jsonReturnObject.get("remindWeekday");
		String nremindTime = (String) jsonReturnObject.get("remindTime");
		String nremindEditDate = (String) jsonReturnObject.get("remindEditDate");
		Intent data = new Intent();
		String userId = DBTools.getCurrentUser(jumpDB).getUserId();
		if ("updateRemindTime".equals(operFlag)) {// 修改提醒
			data.putExtra("isRemindFlag", true);
			data.putExtra("remindWeekday", nremindWeekday);
			data.putExtra("remindTime", nremindTime);
			if ("true".equals(status)) {
				data.putExtra("msg", "修改成功！");
			}else{
				// 服务器未保存，本地提醒和闹钟不动，页面留下
				showLongToast("修改失败~");
				return;
			}
			Map<String,String> paramMap = new HashMap<String,String>();
			paramMap.put("userId", userId);
			paramMap.put("remindDate", nremindWeekday);
			paramMap.put("remindTime", nremindTime);
			paramMap.put("editDate", nremindEditDate);
			// Deletes the user's stored reminder before inserting the new one, so the row written
			// reflects the reply.
			DBTools.deletePlanRemind(jumpDB, userId);
			DBTools.insertPlanRemind(jumpDB, paramMap);
			
			//删除提醒
			cancelAlarm();
			//设置提醒
			setAlarmTime(nremindWeekday, nremindTime);
		}else if("cancelRemindTime".equals(operFlag)){// 取消提醒
			// A cancel result carries isRemindFlag false and no day or time extras.
			data.putExtra("isRemindFlag", false);
			if ("true".equals(status)) {
				data.putExtra("msg", "取消成功！");
			}else{
				showLongToast("取消失败~");
				return;
			}
			DBTools.deletePlanRemind(jumpDB, userId);
			
			//删除提醒
			cancelAlarm();
		}
		// Reached after a successful update or cancel, and also when operFlag matches neither
		// branch, in which case the result Intent carries no extras.
		setResult(1, data);
		SportsSetRemindActivity.this.finish();
		overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
	}
	/**
	 * A request failure only shows a toast; the page and the user's selection stay as they were.
	 */
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力...");
	}
	
	@Override
	protected void onDestroy() {
		// 关闭本页打开的数据库
		jumpDB.close();
		super.onDestroy();
	}
	
	/**
	 * 是否取消提醒
	 */
	protected void isCancelRemindTimeDialog() {
		// Only the positive button sends the request: cancelRemindTime with isRemind "0" and empty
		// day and time, to the same updateRemindTime URL used for updates.
		AlertDialog.Builder builder = new AlertDialog.Builder(SportsSetRemindActivity.this);
		builder.setTitle("提示");
		builder.setMessage("您确定要取消该提醒么？");
		builder.setPositiveButton("确定", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				JumpHttpClient client = new JumpHttpClient(SportsSetRemindActivity.this,true,true);
				Map<String,String> paramMap = new HashMap<String,String>();
				paramMap.put("userId", DBTools.getCurrentUser(jumpDB).getUserId());
				paramMap.put("operFlag", "cancelRemindTime");
				paramMap.put("isRemind", "0");
				paramMap.put("remindWeekday", "");
				paramMap.put("remindTime", "");
				client.get("/sportsAction.do?method=updateRemindTime", paramMap, false, null);
			}
		});
		builder.setNegativeButton("取消", new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
}
