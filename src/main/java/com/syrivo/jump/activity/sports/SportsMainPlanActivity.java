/*
 * Shows the current user's jump-rope plan screen. onCreate opens the local database, reads the
 * current user id and requests that user's plan; every server reply comes back through
 * onTaskSucess and is routed by its operFlag field. When a plan exists, the reply fills the
 * progress view, brings the local reminder record and alarm in line with the server when edit
 * dates differ, and wires the reminder icon and the reset button. Otherwise a picker for 1 to 7
 * days per week opens SportsPlanActivity2. remindWeekday and remindTime are shared by the plan
 * reply, the reminder screen started with request code 1, and onActivityResult, which replaces
 * them.
 */
package com.syrivo.jump.activity.sports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class SportsMainPlanActivity extends BaseActivity {

	/**
	 * Local database handle, used to look up the current user and to read, update and delete that
	 * user's reminder record.
	 */
	private JumpDB jumpDB;
	private String userId;
	/**
	 * Set from the plan reply, replaced in onActivityResult, and read when the reminder screen is
	 * opened.
	 */
	private String remindWeekday;
	private String remindTime;
	/**
	 * Read only in the updateUserPlan branch, where it chooses between keeping a reminder record
	 * with empty values and deleting the record.
	 */
	private boolean isRemindFlag = false;
	/**
	 * Assigned only when the plan reply reports a plan, and later updated by onActivityResult.
	 */
	private ImageView remindTimePic;
	/**
	 * Kept as a field so the reply handler can stop this client's progress dialog.
	 */
	private JumpActivityHttpClient queryClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.sports_main_plan, "跳绳计划", "运动", null, null, null);
		
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		userId = DBTools.getCurrentUser(jumpDB).getUserId();
		
		queryClient = new JumpActivityHttpClient(this, true, false);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("userId", userId);
		// Neither page is made visible here; onTaskSucess shows one of them once the
		// getPlanByUserId reply arrives.
		queryClient.get("/sportsAction.do?method=getPlanByUserId", paramMap, false, null);
	}
	
	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonReturnObject = JSONObject.fromObject(result);
		String operFlag = (String) jsonReturnObject.get("operFlag");
		
		if ("getPlanByUserId".equals(operFlag)){
			String status = (String) jsonReturnObject.get("status");// 动作返回结果，true表示成功
			// The progress dialog is stopped for this reply whatever its status is.
			queryClient.stopProgressDialog();
			if ("true".equals(status)) {
				// 显示已设置计划页面
				LinearLayout showMyPlanPage = (LinearLayout) findViewById(R.id.showMyPlan);
				showMyPlanPage.setVisibility(LinearLayout.VISIBLE);
				
				TextView mainPlanContent = (TextView) findViewById(R.id.mainPlanContent);
				TextView detailPlanContent = (TextView) findViewById(R.id.detailPlanContent);
				
				String planMainName = (String) jsonReturnObject.get("planMainName");
				String planDetailName = (String) jsonReturnObject.get("planDetailName");
				remindWeekday = (String) jsonReturnObject.get("remindWeekday");
				remindTime = (String) jsonReturnObject.get("remindTime");
				String isRemind = (String) jsonReturnObject.get("isRemind");
				String editDate = (String) jsonReturnObject.get("editDate");
				String totalPlanDays = (String) jsonReturnObject.get("totalPlanDays");
				String finishDays = (String) jsonReturnObject.get("finishDays");
				// Integer.parseInt throws NumberFormatException if either day count is not a plain
				// integer string.
				int totalPlanDaysNum = Integer.parseInt(totalPlanDays);
				int finishDaysNum = Integer.parseInt(finishDays);
				FrameLayout planCompleteMainBack = (FrameLayout) findViewById(R.id.planCompleteMainBack);
				// The background is named by the reduced fraction of finished to total days. Any
				// finished count at or above the total gives the complete image. Pairs that are
				// not listed, such as 0 finished or a total above 7, leave the background
				// unchanged.
				if(finishDaysNum >= totalPlanDaysNum) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_11);
				}else if(finishDaysNum == 1 && totalPlanDaysNum == 2) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_12);
				}else if(finishDaysNum == 1 && totalPlanDaysNum == 3) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_13);
				}else if(finishDaysNum == 2 && totalPlanDaysNum == 3) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_23);
				}else if(finishDaysNum == 1 && totalPlanDaysNum == 4) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_14);
				}else if(finishDaysNum == 2 && totalPlanDaysNum == 4) {
					// 2 of 4 reduces to 1/2, so it reuses the 1-of-2 image.
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_12);
				}else if(finishDaysNum == 3 && totalPlanDaysNum == 4) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_34);
				}else if(finishDaysNum == 1 && totalPlanDaysNum == 5) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_15);
				}else if(finishDaysNum == 2 && totalPlanDaysNum == 5) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_25);
				}else if(finishDaysNum == 3 && totalPlanDaysNum == 5) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_35);
				}else if(finishDaysNum == 4 && totalPlanDaysNum == 5) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_45);
				}else if(finishDaysNum == 1 && totalPlanDaysNum == 6) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_16);
				}else if(finishDaysNum == 2 && totalPlanDaysNum == 6) {
					// 2 of 6 reduces to 1/3; the next two lines reuse 1/2 and 2/3 in the same way.
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_13);
				}else if(finishDaysNum == 3 && totalPlanDaysNum == 6) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_12);
				}else if(finishDaysNum == 4 && totalPlanDaysNum == 6) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_23);
				}else if(finishDaysNum == 5 && totalPlanDaysNum == 6) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_56);
				}else if(finishDaysNum == 1 && totalPlanDaysNum == 7) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_17);
				}else if(finishDaysNum == 2 && totalPlanDaysNum == 7) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_27);
				}else if(finishDaysNum == 3 && totalPlanDaysNum == 7) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_37);
				}else if(finishDaysNum == 4 && totalPlanDaysNum == 7) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_47);
				}else if(finishDaysNum == 5 && totalPlanDaysNum == 7) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_57);
				}else if(finishDaysNum == 6 && totalPlanDaysNum == 7) {
					planCompleteMainBack.setBackgroundResource(R.drawable.plancomplete_67);
				}
				
				TextView finishDaysTextView = (TextView) findViewById(R.id.finishDaysTextView);
				finishDaysTextView.setText(finishDays);
				TextView totalPlanDaysTextView = (TextView) findViewById(R.id.totalPlanDaysTextView);
				totalPlanDaysTextView.setText(totalPlanDays);
				
				mainPlanContent.setText(planMainName);
				detailPlanContent.setText(planDetailName);
				
				// The local reminder and alarm are rewritten only when the server's editDate
				// differs from the stored one, so reopening the screen with no server change does
				// not reschedule anything.
				String saveEditDate = DBTools.getUserRemindEditDate(jumpDB, userId);
				if(!editDate.equals(saveEditDate)) {
					// An isRemind value of "1" means the reminder is on. The server's weekday,
					// time and edit date are stored, and the existing alarm is cancelled before
					// the new one is set.
					if("1".equals(isRemind)) {
						Map<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("userId", userId);
						paramMap.put("remindDate", remindWeekday);
						paramMap.put("remindTime", remindTime);
						paramMap.put("editDate", editDate);
						DBTools.updatePlanRemind(jumpDB, paramMap);
						
						cancelAlarm();
						setAlarmTime(remindWeekday, remindTime);
					} else {
						cancelAlarm();
						DBTools.deletePlanRemind(jumpDB, userId);
					}
				}
				
				remindTimePic = (ImageView) findViewById(R.id.remindTimePic);
				if("1".equals(isRemind)) {
					remindTimePic.setImageResource(R.drawable.timepic);
				} else {
					remindTimePic.setImageResource(R.drawable.notimepic);
				}
				// The fields are read at click time, so values changed by onActivityResult are the
				// ones passed on. Request code 1 is the one onActivityResult handles.
				remindTimePic.setOnClickListener(new View.OnClickListener() {  
			        public void onClick(View v) {
			        	Intent jumpIntent = new Intent(SportsMainPlanActivity.this, SportsSetRemindActivity.class);
			        	jumpIntent.putExtra("weekdayStr", remindWeekday);
			        	jumpIntent.putExtra("remindTimeStr", remindTime);
			        	jumpIntent.putExtra("pageFlag", "update");
				        startActivityForResult(jumpIntent, 1);//携带数据跳转  
				        overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
				    }
				});
					
				// After the user confirms, this sends a cancelUserPlan request; the cancelUserPlan
				// branch below handles the reply.
				Button cancelRemindButton = (Button) findViewById(R.id.cancelRemindButton);
				cancelRemindButton.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	AlertDialog.Builder builder = new AlertDialog.Builder(SportsMainPlanActivity.this);
			            builder.setTitle("提示");
			            builder.setMessage("您确定要重新设置计划么？");
			            builder.setPositiveButton("确定",
			                new DialogInterface.OnClickListener()
			                {  
			                    public void onClick(DialogInterface dialog, int which)
			                    {  
			                        dialog.dismiss();
			                        JumpHttpClient client = new JumpHttpClient(SportsMainPlanActivity.this, true, true); 
			        				Map<String, String> paramMap = new HashMap<String, String>();
			        				paramMap.put("userId", userId);
			        				client.get("/sportsAction.do?method=cancelUserPlan", paramMap, false, null);
			                    }  
			                });
			            builder.setNegativeButton("取消",
			                    new DialogInterface.OnClickListener()
			                    {  
			                        public void onClick(DialogInterface dialog, int which)
			                        {  
			                            dialog.dismiss();
			                        }  
			                    });
			            builder.create().show();
			        }
				});
				
			} else {
				// 显示设置计划页面
				LinearLayout setPlanMainPage = (LinearLayout) findViewById(R.id.setPlanMainPage);
				setPlanMainPage.setVisibility(LinearLayout.VISIBLE);
				
				// Each label passes its days-per-week code, "01" through "07", to
				// SportsPlanActivity2 and finishes this screen.
				TextView oneOfWeek = (TextView) findViewById(R.id.oneOfWeek);
				oneOfWeek.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	jumpTo(SportsPlanActivity2.class, "01");
			        	SportsMainPlanActivity.this.finish();
			        }
				});
				TextView twoOfWeek = (TextView) findViewById(R.id.twoOfWeek);
				twoOfWeek.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	jumpTo(SportsPlanActivity2.class, "02");
			        	SportsMainPlanActivity.this.finish();
			        }
				});
				TextView threeOfWeek = (TextView) findViewById(R.id.threeOfWeek);
				threeOfWeek.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	jumpTo(SportsPlanActivity2.class, "03");
			        	SportsMainPlanActivity.this.finish();
			        }
				});
				TextView fourOfWeek = (TextView) findViewById(R.id.fourOfWeek);
				fourOfWeek.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	jumpTo(SportsPlanActivity2.class, "04");
			        	SportsMainPlanActivity.this.finish();
			        }
				});
				TextView fiveOfWeek = (TextView) findViewById(R.id.fiveOfWeek);
				fiveOfWeek.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	jumpTo(SportsPlanActivity2.class, "05");
			        	SportsMainPlanActivity.this.finish();
			        }
				});
				TextView sixOfWeek = (TextView) findViewById(R.id.sixOfWeek);
				sixOfWeek.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	jumpTo(SportsPlanActivity2.class, "06");
			        	SportsMainPlanActivity.this.finish();
			        }
				});
				TextView sevenOfWeek = (TextView) findViewById(R.id.sevenOfWeek);
				sevenOfWeek.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	jumpTo(SportsPlanActivity2.class, "07");
			        	SportsMainPlanActivity.this.finish();
			        }
				});
			}
			
		} else if ("cancelUserPlan".equals(operFlag)) {
			String status = (String) jsonReturnObject.get("status");// 动作返回结果，true表示成功
			
			if("true".equals(status)) {
				showLongToast("删除计划成功！");
			} else {
				showLongToast("删除计划失败...");
			}
			
			// The local reminder and alarm are cleared whether the server succeeded or not. A
			// fresh instance of this screen is then started and the current one finished, so the
			// plan is queried again.
			cancelAlarm();
			DBTools.deletePlanRemind(jumpDB, userId);
			jumpTo(SportsMainPlanActivity.class);
			SportsMainPlanActivity.this.finish();
			
		} else if ("updateUserPlan".equals(operFlag)) {
			String status = (String) jsonReturnObject.get("status");// 动作返回结果，true表示成功
			if("true".equals(status)) {
				// When the flag is set, the record is kept with an empty weekday and time and the
				// server's remindEditDate. Otherwise it is deleted; in both cases the alarm is
				// cancelled.
				if(isRemindFlag) {
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("userId", userId);
					paramMap.put("remindDate", "");
					paramMap.put("remindTime", "");
					paramMap.put("editDate", (String) jsonReturnObject.get("remindEditDate"));
					DBTools.updatePlanRemind(jumpDB, paramMap);
					cancelAlarm();
				} else {
					cancelAlarm();
					DBTools.deletePlanRemind(jumpDB, userId);
				}
				showLongToast("修改计划成功！");
			} else {
				showLongToast("修改计划失败...");
			}
		}
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the reminder screen closes without setting a result, for example on
        // back, and nothing changes in that case.
        if(requestCode == 1 && data != null) {
        	// A missing extra defaults to false and is treated as reminder off.
        	boolean risRemindFlag = data.getBooleanExtra("isRemindFlag", false);
        	if(risRemindFlag) {
        		remindTimePic.setImageResource(R.drawable.timepic);
        		remindWeekday = data.getStringExtra("remindWeekday");
        		remindTime = data.getStringExtra("remindTime");
        		String msg = data.getStringExtra("msg");
        		showLongToast(msg);
        	} else {
        		remindTimePic.setImageResource(R.drawable.notimepic);
        		// Cleared to empty strings so the next click on the reminder icon passes empty
        		// values.
        		remindWeekday = "";
        		remindTime = "";
        		String msg = data.getStringExtra("msg");
        		showLongToast(msg);
        	}
        }
    }
	
	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力...");
	}
	
}
