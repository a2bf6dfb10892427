/*
 * Shows the current user's lifetime sports totals. onCreate reads the user id from the local
 * database, wires the back button and looks up the five stat views. It then sends one GET to
 * getMySportsTotalInfo with that id. The reply lands in onTaskSucess. Only a result tagged with
 * the same operFlag reveals the stats block and fills the views. A failed request shows a toast
 * instead.
 */
package com.syrivo.jump.activity.sports;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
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

public class MyAllSportsInfoActivity extends BaseActivity{
	/** 返回按钮 */
	private LinearLayout backbutton;
	
	/** 主要信息 */
	private LinearLayout mainLinearLayout;
	/** 运动天数 */
	private TextView sportsTotalDaysTextView;
	/** 跳绳个数 */
	private TextView sportsTotalJumpNumTextView;
	/** 消耗卡路里 */
	private TextView sportsTotalCaloriTextView;
	/** 运动周期数*/
	private TextView sportsTotalWeekTextView;
	/** 完成计划周期数 */
	private TextView sportsTotalPlanWeekTextView;
	

	// httpClient
	private JumpActivityHttpClient cient;
	
	// 数据库
	private JumpDB jumpDB;
	/** userID */
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.my_allsports_info);
		
		
		// 数据库
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		// The user id is the only request parameter, so it is read from the local database before
		// the request is built.
		userId = DBTools.getCurrentUser(jumpDB).getUserId();
		
		// 主要信息
		mainLinearLayout = (LinearLayout)findViewById(R.id.mainLinearLayout);
		
		// 返回按钮
		backbutton = (LinearLayout)findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
		
		
		// 运动天数
		sportsTotalDaysTextView = (TextView)findViewById(R.id.sportsTotalDaysTextView);
		// 跳绳个数
		sportsTotalJumpNumTextView = (TextView)findViewById(R.id.sportsTotalJumpNumTextView);
		// 卡路里
		sportsTotalCaloriTextView = (TextView)findViewById(R.id.sportsTotalCaloriTextView);
		// 运动周期数
		sportsTotalWeekTextView = (TextView)findViewById(R.id.sportsTotalWeekTextView);
		// 完成计划周期数
		sportsTotalPlanWeekTextView = (TextView)findViewById(R.id.sportsTotalPlanWeekTextView);
		
		// 请求服务器 加载图表
		cient = new JumpActivityHttpClient(this, true, true);
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		// The reply is handled in onTaskSucess, or in onTaskFailure on error.
		cient.get("/sportsAction.do?method=getMySportsTotalInfo", params, false, null);
	}

	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		// A reply whose operFlag is not getMySportsTotalInfo is ignored and the screen stays
		// unchanged.
		String operFlag = (String) jsonObject.get("operFlag");
		
		if ("getMySportsTotalInfo".equals(operFlag)) {
			// The stats block is made visible only here, after a matching reply.
			mainLinearLayout.setVisibility(View.VISIBLE);
			// Each total is cast to String, so the server must send these values as JSON strings.
			// json-lib yields numbers as Integer, and the cast would then throw
			// ClassCastException.
			String finishDays = (String) jsonObject.get("finishDays");
			sportsTotalDaysTextView.setText(finishDays);
			String totalJumpNum = (String) jsonObject.get("totalJumpNum");
			sportsTotalJumpNumTextView.setText(totalJumpNum);
			String totalCalori = (String) jsonObject.get("totalCalori");
			sportsTotalCaloriTextView.setText(totalCalori);
			String finishWeeks = (String) jsonObject.get("finishWeeks");
			sportsTotalWeekTextView.setText(finishWeeks);
			String finishPlanWeeks = (String) jsonObject.get("finishPlanWeeks");
			sportsTotalPlanWeekTextView.setText(finishPlanWeeks);
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		// Any failure shows the same toast, and the stats block keeps its current visibility.
		showLongToast("网络不给力...");
	}
}
