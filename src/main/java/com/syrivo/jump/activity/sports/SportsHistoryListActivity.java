/*
 * Lists the current user's jump history by day: onCreate sets the title bar and asks the server
 * for the user's history, and onTaskSucess fills the list with one row per day showing the date
 * and total jump count. Tapping a row opens SportsDetailActivity for that date, marked as coming
 * from the day query screen. The main layout is shown only once the reply has been processed.
 */
package com.syrivo.jump.activity.sports;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.adapter.SportHistoryListAdapter;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class SportsHistoryListActivity extends BaseActivity 
{
    private JumpDB jumpDB;
    private JumpActivityHttpClient cient;
    private String userId;

    private ListView sportsHistoryList;
    private LinearLayout mainLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        initCommonParam(1, R.layout.sports_history, "日查询","查看历史", null, null, null);
        
        mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);

        jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
        // The user id comes from the local database's current user and is the only request
        // parameter.
        userId = DBTools.getCurrentUser(jumpDB).getUserId();
        
        cient = new JumpActivityHttpClient(SportsHistoryListActivity.this, true, false);
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("userId", userId);
        // The reply is handled in onTaskSucess and recognised by its operFlag.
        cient.get("/sportsAction.do?method=getSportsHistoryByUserId", paramMap, false, null);

        // 加载日期列表
        sportsHistoryList = (ListView) findViewById(R.id.sportsHistoryList);

    }
    
    @Override
    public void onTaskSucess(String tag, String result) {
        JSONObject jsonObject = JSONObject.fromObject(result);
        String operFlag = (String) jsonObject.get("operFlag");

        if ("getSportsHistoryByUserId".equals(operFlag)) 
        {
            JSONArray sportsHistoryArray = (JSONArray) jsonObject.get("sportsHistory");

            // Each map holds keys "item1" and "item2", which the adapter binds to views R.id.item1
            // and R.id.item2 through the matching from and to arrays.
            ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
            JSONObject jsonObj;
            for (int i = 0; i < sportsHistoryArray.size(); i++) 
            {
                jsonObj = (JSONObject) sportsHistoryArray.get(i);

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("item1", (String) jsonObj.get("jumpDate"));
                // The count is shown inside the text "共跳 N 下", so the day's total is not kept as a
                // number in the row.
                map.put("item2", "共跳 " + (String) jsonObj.get("jumpNum") + " 下");
                listItem.add(map);
            }
            // 生成适配器的Item和动态数组对应的元素
            SportHistoryListAdapter listItemAdapter = new SportHistoryListAdapter(this, listItem,
                    R.layout.sports_history_list, new String[] { "item1", "item2" }, new int[] {
                            R.id.item1, R.id.item2 });
            sportsHistoryList.setAdapter(listItemAdapter);

            sportsHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int arg2,
                        long arg3) {
                    // The date is read back from the tapped row's text rather than from listItem,
                    // so the detail screen gets exactly the text shown, trimmed.
                    TextView jumpDateTextView = (TextView) view.findViewById(R.id.item1);

                    Intent jumpIntent = new Intent(SportsHistoryListActivity.this, SportsDetailActivity.class);
                    jumpIntent.putExtra("jumpDate", jumpDateTextView.getText().toString().trim());
                    // "dayQuery" makes the detail screen label its back button "日查询".
                    jumpIntent.putExtra("operSrc", "dayQuery");
                    SportsHistoryListActivity.this.startActivity(jumpIntent);
                    // The new screen slides in from the right while this one slides out to the
                    // left.
                    SportsHistoryListActivity.this.overridePendingTransition(R.anim.activity_in_from_right,
                            R.anim.activity_out_to_left);
                }
            });

            mainLinearLayout.setVisibility(View.VISIBLE);

            // The progress dialog is closed only after the adapter and click listener are set.
            cient.stopProgressDialog();
        }
    }
    
    @Override
    public void onTaskFailure(String tag, String result) {
        showLongToast("网络不给力...");
    }
}
