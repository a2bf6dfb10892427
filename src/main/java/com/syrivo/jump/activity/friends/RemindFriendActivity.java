/*
 * Lets the user send a short reminder to one friend in three steps. First the server is asked
 * whether the friend accepts reminders. Then the text is pushed through JPushClient on a
 * background thread. Finally the reminder is recorded on the server. onCreate resolves the
 * friend's push key from the local database. The handler brings the push result back to the UI
 * thread, and firstHttpClient tells onTaskFailure which of the two HTTP requests failed.
 */
package com.syrivo.jump.activity.friends;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.common.jpush.JMessage;
import com.syrivo.jump.common.jpush.JPushClient;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

//提醒好友
public class RemindFriendActivity extends BaseActivity {

	private Button sendRemindButton;
	private EditText remindEditText;

	/**
	 * Client for the permission query; its progress dialog is the one stopped on every path that
	 * ends the flow, including after the later record request, which uses its own client.
	 */
	private JumpHttpClient queryClient;
	private JumpDB jumpDB;
	/**
	 * True while the permission query is the pending request, false once the record request has
	 * been sent; onTaskFailure branches on it.
	 */
	private boolean firstHttpClient = true;

	private String friendId;
	/**
	 * Receiver value for the push message, looked up once in onCreate from the local database by
	 * current user id and friendId.
	 */
	private String friendKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.friend_remind, "提醒" + DataCenter.CommonFriendName,
				"我的" + DataCenter.CommonFriendName, null, null, null);
		// new databaseHelper
		jumpDB = new JumpDB(RemindFriendActivity.this, "jump08.db",
				null, DataCenter.databaseVersion);
		// init each layout
		sendRemindButton = (Button) findViewById(R.id.sendRemindButton);
		sendRemindButton.setOnClickListener(submitButtonOnClickListener);
		friendId = getIntent().getStringExtra("friendId");
		// Runs after jumpDB is created above; the lookup and the current-user call both need it.
		friendKey = DBTools.getFriendKeyById(jumpDB, DBTools.getCurrentUser(
				jumpDB).getUserId(), friendId);
		remindEditText = (EditText) findViewById(R.id.remindEditText);
	}

	// 开始提醒
	protected View.OnClickListener submitButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 判断是否有提醒内容
			String remindStr = remindEditText.getText().toString();
			// The blank check trims, but the length check counts the untrimmed text, so at most
			// 140 characters pass, spaces included.
			if ("".equals(remindStr.trim()))
				showLongToast("\u63d0\u9192\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a\u54e6\uff01");
			else if (remindStr.length() > 140)
				showLongToast("\u63d0\u9192\u5b57\u6570\u4e0d\u80fd\u8d85\u8fc7140\u5b57~");
			else {
				// A new client is built on every valid tap, and firstHttpClient is reset after the
				// call so a failure of this query is reported as a network problem.
				queryClient = new JumpHttpClient(RemindFriendActivity.this,
						true, false);
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("userId", DBTools.getCurrentUser(jumpDB)
						.getUserId());
				paramMap.put("friendId", friendId);
				queryClient.get(
						"/friendsAction.do?method=getFriendRemindAuthority",
						paramMap, false, null);
				firstHttpClient = true;
			}
		}
	};

	@Override
	public void onTaskSucess(String tag, String result) {
		// Both server replies arrive here and are told apart by operFlag: getFriendRemindAuthority
		// starts the push, recordRemindHistory ends the flow.
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = jsonObject.getString("operFlag");
		if ("getFriendRemindAuthority".equals(operFlag)) {
			String status = jsonObject.getString("status");
			if ("true".equals(status)) {
				// The push call runs off the UI thread; its reply is handed to handler in a Bundle
				// under "returnJson".
				new Thread(new Runnable() {
					public void run() {
						JMessage jMessage = new JMessage();
						jMessage.setSendno(1);
						jMessage.setReceiverValue(friendKey);
						JSONObject mesObj = new JSONObject();
						mesObj.put("n_title", DBTools.getCurrentUser(jumpDB)
								.getUserName());
						mesObj.put("n_content", remindEditText.getText()
								.toString());
						JSONObject extraObject = new JSONObject();
						extraObject.put("userKey",
								DBTools.getCurrentUser(jumpDB).getUserKey());
						extraObject.put("userId",
								DBTools.getCurrentUser(jumpDB).getUserId());
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						String sendTime = sdf.format(new Date());
						// The pattern puts a space at index 10, and substring starts at that
						// index, so a formatted value ending in "09:05" yields " 09:05", keeping
						// the leading space.
						extraObject.put("sendTime", sendTime
								.substring(sendTime.indexOf(" "), sendTime
										.length()));
						mesObj.put("n_extras", extraObject.toString());
						jMessage.setMsgContent(mesObj.toString());
						String returnJson = JPushClient.pushMsg(jMessage);
						Message message = new Message();
						Bundle data = new Bundle();
						data.putString("returnJson", returnJson);
						message.setData(data);
						handler.sendMessage(message);
					}
				}).start();
			} else {
				queryClient.stopProgressDialog();
				showLongToast("\u5bf9\u65b9\u5c4f\u853d\u4e86\u975e" + DataCenter.CommonFriendName + "\u7684\u63d0\u9192\u6d88\u606f~");
			}
		} else if ("recordRemindHistory".equals(operFlag)) {
			queryClient.stopProgressDialog();
			showLongToast("\u63d0\u9192\u6210\u529f");
			finishActivity();
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		// True means the permission query failed. False means the record request failed after a
		// successful push, and that path closes the screen just as the recordRemindHistory success
		// branch does.
		if (firstHttpClient) {
			queryClient.stopProgressDialog();
			showLongToast("\u7f51\u7edc\u4e0d\u7ed9\u529b...");
		} else {
			queryClient.stopProgressDialog();
			showLongToast("\u63d0\u9192\u6210\u529f");
			finishActivity();
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may stop dialogs and show toasts.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String returnJson = (String) msg.getData().get("returnJson");
			// 判断返回的信息
			if (returnJson == null || "".equals(returnJson)) {
				queryClient.stopProgressDialog();
				showLongToast("\u63d0\u9192\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5..");
			} else {
				JSONObject jsonObj = JSONObject.fromObject(returnJson);
				String errcode = jsonObj.getString("errcode");
				// Only errcode "0" leads on to recording the reminder; any other code, like a null
				// or empty reply, stops the dialog and leaves the screen open for another try.
				if ("0".equals(errcode)) {
					// 推送成功,记录推送记录
					JumpHttpClient client = new JumpHttpClient(
							RemindFriendActivity.this, false, false);
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("userId", DBTools
							.getCurrentUser(jumpDB).getUserId());
					paramMap.put("friendId", friendId);
					// The text is URL-encoded with the single-argument encode, which uses the
					// platform default charset.
					paramMap.put("msg", URLEncoder.encode(remindEditText.getText().toString()));
					client.get(
							"/commonAction.do?method=recordRemindHistory",
							paramMap, false, null);
					firstHttpClient = false;
				} else {
					queryClient.stopProgressDialog();
					showLongToast("\u63d0\u9192\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5..");
				}
			}
		}
	};

}
