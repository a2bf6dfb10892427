/*
 * Loads the current user's personal messages from the server and shows them in a list. The unread
 * count is stored in the "jumpConfig" SharedPreferences. onCreate sends the request, and
 * onTaskSucess builds the adapter and the click handling from the reply. Tapping an unread row
 * lowers the stored count and marks the row read before opening the online detail screen; a read
 * row opens the offline detail screen. Both back paths return result code 5.
 */
package com.syrivo.jump.activity.more;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.adapter.PersonMsgListAdapter;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class PersonMsgActivity extends BaseActivity {

	private ListView personMsgListView;
	private LinearLayout mainLinearLayout;

	/**
	 * Holds "unReadNum", which is overwritten from the server reply and decremented locally as
	 * unread rows are opened.
	 */
	private SharedPreferences publicSp;

	private JumpActivityHttpClient cient;
	private JumpDB jumpDB;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.person_msg, "\u4e2a\u4eba\u6d88\u606f", "\u66f4\u591a", null,
				backButtonOnClickListener, null);
		mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
		publicSp = getSharedPreferences("jumpConfig", MODE_PRIVATE);
		//打开数据库
		jumpDB = new JumpDB(PersonMsgActivity.this, "jump08.db",
				null, DataCenter.databaseVersion);
		// 得到用户id
		userId = DBTools.getCurrentUser(jumpDB).getUserId();
		// 初始化调用参数
		cient = new JumpActivityHttpClient(PersonMsgActivity.this, true, false);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("userId", userId);
		// The reply arrives in onTaskSucess with operFlag "getPersonMsg"; other flags are ignored
		// there.
		cient.get("/commonAction.do?method=getPersonMsg", paramMap, false, null);
		personMsgListView = (ListView) findViewById(R.id.personMsgListView);
	}

	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = (String) jsonObject.get("operFlag");
		if ("getPersonMsg".equals(operFlag)) {
			// 得到未读信息数
			Integer unReadNum = (Integer) jsonObject.get("unReadNum");
			setPersonMsgNum(unReadNum);
			// 获得信息数组
			JSONArray personMsgArray = (JSONArray) jsonObject
					.get("personMsgArray");
			// Each row is a map with the eight keys listed below, which the adapter binds to the
			// matching view ids in the same order.
			ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < personMsgArray.size(); i++) {
				JSONObject jsonObj = (JSONObject) personMsgArray.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("msgId", (String) jsonObj.get("msgId"));
				map.put("isReadFlag", (String) jsonObj.get("isRead"));
				map.put("color", (String) jsonObj.get("color"));
				map.put("msgContent", (String) jsonObj.get("msgContent"));
				map.put("msgType", (String) jsonObj.get("msgType"));
				map.put("msgTitle", (String) jsonObj.get("msgTitle"));
				map.put("msgDate", (String) jsonObj.get("msgDate"));
				map.put("msgTime", (String) jsonObj.get("msgTime"));
				listItem.add(map);
			}
			// 添加并且显示
			PersonMsgListAdapter listItemAdapter = new PersonMsgListAdapter(
					PersonMsgActivity.this, listItem,
					R.layout.person_msg_list, new String[] { "msgId",
							"isReadFlag", "color", "msgContent", "msgType",
							"msgTitle", "msgDate", "msgTime" }, new int[] {
							R.id.msgId, R.id.isReadFlag, R.id.color,
							R.id.msgContent, R.id.msgType, R.id.msgTitle,
							R.id.msgDate, R.id.msgTime });
			// The click handler reads its values back from the row's TextViews, so it depends on
			// the adapter having bound every key, including the hidden-looking msgId and
			// isReadFlag.
			personMsgListView.setAdapter(listItemAdapter);
			personMsgListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// 读取是否已读以及判断
							String msgId = ((TextView) view
									.findViewById(R.id.msgId)).getText()
									.toString();
							String isReadFlag = ((TextView) view
									.findViewById(R.id.isReadFlag)).getText()
									.toString();
							TextView isReadTextView = (TextView) view
									.findViewById(R.id.isRead);
							String msgContentStr = ((TextView) view
									.findViewById(R.id.msgContent)).getText()
									.toString();
							String msgTitleStr = ((TextView) view
									.findViewById(R.id.msgTitle)).getText()
									.toString();
							String msgDateStr = ((TextView) view
									.findViewById(R.id.msgDate)).getText()
									.toString();
							String msgTimeStr = ((TextView) view
									.findViewById(R.id.msgTime)).getText()
									.toString();
							// 更新信息条数
							if ("0".equals(isReadFlag)) {
								// 更新本地信息数
								int unReadNum = publicSp.getInt("unReadNum", 0);
								// The count never goes below zero: a stored 3 becomes 2, but a
								// stored 0 is left as is.
								if (unReadNum > 0) {
									unReadNum = unReadNum - 1;
									setPersonMsgNum(unReadNum);
								}
								// 标记为已读
								isReadTextView.setVisibility(View.INVISIBLE);
								((TextView) view.findViewById(R.id.isReadFlag))
										.setText("1");
								// 列表数据也记为已读，行重新绑定时仍显示已读
								((Map) parent.getItemAtPosition(position)).put("isReadFlag", "1");
								// 查看具体详情
								Intent jumpIntent = new Intent(
										PersonMsgActivity.this,
										PersonMsgOnlineShowActivity.class);
								// Only the unread branch passes msgId; the offline screen gets
								// content, title, date and time only.
								jumpIntent.putExtra("msgId", msgId);
								jumpIntent.putExtra("msgContentStr",
										msgContentStr);
								jumpIntent.putExtra("msgTitleStr", msgTitleStr);
								jumpIntent.putExtra("msgDateStr", msgDateStr);
								jumpIntent.putExtra("msgTimeStr", msgTimeStr);
								startActivity(jumpIntent);
								overridePendingTransition(
										R.anim.activity_in_from_right,
										R.anim.activity_out_to_left);
							} else if ("1".equals(isReadFlag)) {
								// 查看具体详情
								Intent jumpIntent = new Intent(
										PersonMsgActivity.this,
										PersonMsgOfflineShowActivity.class);
								// Rows whose flag is neither "0" nor "1" do nothing on click.
								jumpIntent.putExtra("msgContentStr",
										msgContentStr);
								jumpIntent.putExtra("msgTitleStr", msgTitleStr);
								jumpIntent.putExtra("msgDateStr", msgDateStr);
								jumpIntent.putExtra("msgTimeStr", msgTimeStr);
								startActivity(jumpIntent);
								overridePendingTransition(
										R.anim.activity_in_from_right,
										R.anim.activity_out_to_left);
							}
						}
					});
			// Only this success path makes mainLinearLayout visible and stops the progress dialog;
			// onTaskFailure only shows a toast.
			mainLinearLayout.setVisibility(View.VISIBLE);
			cient.stopProgressDialog();
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("\u7f51\u7edc\u4e0d\u7ed9\u529b...");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check makes a held back key finish the activity once, not on every
		// repeat.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent data=new Intent();
			// Same result code 5 and transition as backButtonOnClickListener, so the caller sees
			// both exits alike.
			setResult(5, data);
			finish();
			overridePendingTransition(R.anim.activity_in_from_left,
					R.anim.activity_out_to_right);
		}
		return false;
	}

	// 返回监听事件
	private View.OnClickListener backButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent data=new Intent();
			setResult(5, data);
			finish();
			overridePendingTransition(R.anim.activity_in_from_left,
					R.anim.activity_out_to_right);
		}
	};

	// 修改页面消息数目
	private void setPersonMsgNum(int msgNum) {
		// commit writes synchronously, so the new count is stored before the method returns.
		SharedPreferences.Editor editor = publicSp.edit();
		editor.putInt("unReadNum", msgNum);
		editor.commit();
	}
}
