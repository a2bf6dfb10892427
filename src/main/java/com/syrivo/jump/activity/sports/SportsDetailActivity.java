/*
 * Builds a day's jump-session detail screen: onCreate reads the date and the calling screen from
 * the Intent, sets the title bar and requests that day's records from the server. onTaskSucess
 * receives the reply, adds this user's locally stored, not yet uploaded sessions whose create date
 * matches, and inflates one row per session in reverse array order while summing jump count and
 * calories. The row list, totals and scroll view are made visible only after the reply is
 * processed.
 */
package com.syrivo.jump.activity.sports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.bean.SportsBean;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Shows one day's jump sessions: server records plus this user's locally stored, not yet uploaded
 * ones of that day, with totals for count and calories.
 */
public class SportsDetailActivity extends BaseActivity {
    
    private JumpDB jumpDB;
    private JumpActivityHttpClient cient;
    private String userId;
    /**
     * The day string passed in by the caller; it is shown as is, sent to the server and compared
     * with each local session's create date, so all three must use the same format.
     */
    private String jumpDate;

    // 跳绳日期
    private TextView jumpDateTextView;
    // 共跳
    private TextView totalJumpNumTextView;
    // 共消耗
    private TextView totalCaloriTextView;
    private ScrollView mainDataScrollView;
    private LinearLayout mainJumpDataLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent returnIntent = getIntent();
        jumpDate = returnIntent.getStringExtra("jumpDate");
        // operSrc only picks the back label in the title bar; for "timeSoprtsHistory" that label
        // comes from the caller's timeListTitle extra instead.
        String operSrc = returnIntent.getStringExtra("operSrc");

        if ("mainActivity".equals(operSrc)) {
            initCommonParam(1,
                    R.layout.sports_detail, "跳绳详细", "运动", null, null, null);
        } else if ("soprtsHistory".equals(operSrc)) {
            initCommonParam(1,
                    R.layout.sports_detail, "跳绳详细", "查看历史", null, null, null);
        } else if ("dayQuery".equals(operSrc)) {
            initCommonParam(1,
                    R.layout.sports_detail, "跳绳详细", "日查询", null, null, null);
        } else if ("timeSoprtsHistory".equals(operSrc)) {
            String timeListTitle = returnIntent.getStringExtra("timeListTitle");
            initCommonParam(1,
                    R.layout.sports_detail, "跳绳详细", timeListTitle, null, null, null);
        }

        jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
        // The user id comes from the local database's current user and keys both the server
        // request and the local lookup of sessions not yet uploaded.
        userId = DBTools.getCurrentUser(jumpDB).getUserId();

        jumpDateTextView = (TextView) findViewById(R.id.jumpDateTextView);
        jumpDateTextView.setText(jumpDate);
        
        totalJumpNumTextView = (TextView) findViewById(R.id.totalJumpNumTextView);
        totalCaloriTextView = (TextView) findViewById(R.id.totalCaloriTextView);

        mainDataScrollView = (ScrollView) findViewById(R.id.mainDataScrollView);
        mainJumpDataLinearLayout = (LinearLayout) findViewById(R.id.mainJumpDataLinearLayout);

        cient = new JumpActivityHttpClient(SportsDetailActivity.this, true, false);
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("userId", userId);
        paramMap.put("jumpDate", jumpDate);
        // The reply arrives in onTaskSucess, where its operFlag identifies it as this request.
        cient.get("/sportsAction.do?method=getDetailSportsInfoByUserId", paramMap, false, null);
    }

    @Override
    public void onTaskSucess(String tag, String result) {
        JSONObject jsonObject = JSONObject.fromObject(result);
        String operFlag = (String) jsonObject.get("operFlag");

        if ("getDetailSportsInfoByUserId".equals(operFlag)) {
            // Clearing first keeps rows from piling up if the reply is handled more than once.
            mainJumpDataLinearLayout.removeAllViews();

            JSONArray sportsArray = (JSONArray) jsonObject.get("sportsList");

            // 获取本地未上传的当天数据添加到sportsArray JSONArray中
            List<SportsBean> localSportsList = DBTools.getNoUpLoadSportsByUserId(jumpDB, userId);
            JSONObject jsonLocObj;
            SportsBean bean;
            // Local numbers are stored as strings so that the display loop can read server and
            // local records alike with getString and Integer.valueOf.
            for (int i = 0; i < localSportsList.size(); i++) {
                bean = localSportsList.get(i);
                // Unuploaded sessions from other days are skipped; only those created on the shown
                // date are merged.
                if (!jumpDate.equals(bean.getCreateDate())) {
                    continue;
                }

                jsonLocObj = new JSONObject();
                jsonLocObj.put("jumpStartTime", bean.getJumpStartTime());
                jsonLocObj.put("jumpEndTime", bean.getJumpEndTime());
                jsonLocObj.put("jumpNum", String.valueOf(bean.getJumpNum()));
                jsonLocObj.put("calori", String.valueOf(bean.getCalori()));

                sportsArray.add(jsonLocObj);
            }

            int totalJumpNum = 0;
            int totalCalori = 0;

            JSONObject jsonObj;
            // 加载运动详情
            for (int i = sportsArray.size() - 1; i >= 0; i--) {
                jsonObj = (JSONObject) sportsArray.get(i);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.sports_jump_data, null);

                View upLineView = layout.findViewById(R.id.upLineView);
                View downLineView = layout.findViewById(R.id.downLineView);
                // Rows are joined by connector lines: the top row shows only its lower line, the
                // bottom row only its upper line, middle rows both, and a single row neither.
                if (sportsArray.size() != 1) {
                    if (i == sportsArray.size() - 1) {
                        downLineView.setVisibility(View.VISIBLE);
                    } else if (i == 0) {
                        upLineView.setVisibility(View.VISIBLE);
                    } else {
                        upLineView.setVisibility(View.VISIBLE);
                        downLineView.setVisibility(View.VISIBLE);
                    }
                }

                TextView startEndTimeTextView = (TextView) layout.findViewById(R.id.startEndTimeTextView);
                // 如果起始跟结束时间一样，就只显示一个
                if (jsonObj.getString("jumpStartTime").equals(jsonObj.getString("jumpEndTime"))) {
                    // Cuts at the last colon, so a start and end of "08:30:15" shows as "08:30".
                    startEndTimeTextView.setText(jsonObj.getString("jumpStartTime").substring(0, jsonObj.getString("jumpStartTime").lastIndexOf(":")));
                } else {
                    startEndTimeTextView.setText(jsonObj.getString("jumpStartTime") + " ~ " + jsonObj.getString("jumpEndTime"));
                }

                // A jumpNum or calori value that is not an integer string makes Integer.valueOf
                // throw NumberFormatException and stops the rendering.
                int rJumpNum = Integer.valueOf(jsonObj.getString("jumpNum"));

                TextView jumpNumTextView = (TextView) layout.findViewById(R.id.jumpNumTextView);
                jumpNumTextView.setText(jsonObj.getString("jumpNum"));

                totalJumpNum = totalJumpNum + rJumpNum;

                int rCalori = Integer.valueOf(jsonObj.getString("calori"));

                TextView caloriTextView = (TextView) layout.findViewById(R.id.caloriTextView);
                caloriTextView.setText(jsonObj.getString("calori"));

                totalCalori = totalCalori + rCalori;

                mainJumpDataLinearLayout.addView(layout);
            }

            jumpDateTextView.setVisibility(View.VISIBLE);
            totalJumpNumTextView.setVisibility(View.VISIBLE);
            totalJumpNumTextView.setText("共跳 " + String.valueOf(totalJumpNum) + " 下");
            totalCaloriTextView.setVisibility(View.VISIBLE);
            totalCaloriTextView.setText("共消耗 " + String.valueOf(totalCalori) + " 大卡");

            mainDataScrollView.setVisibility(View.VISIBLE);

            // The progress dialog is closed only after the rows and totals are in place.
            cient.stopProgressDialog();
        }
    }

    @Override
    public void onTaskFailure(String tag, String result) {
        // A failed request leaves the data views in their layout-defined state and only shows a
        // toast.
        showLongToast("网络不给力...");
    }
}
