/*
 * Sends a short reminder message to another user after checking that they accept reminders. The
 * send button checks the text and asks the server for the recipient's reminder permission through
 * queryClient. If allowed, onTaskSucess pushes the message through JPushClient on a background
 * thread and hands the push result to handler on the main thread. A zero errcode then makes
 * handler record the reminder on the server. firstHttpClient tells onTaskFailure which of the two
 * requests failed, and queryClient's progress dialog stays open across the whole chain until one
 * of the end branches stops it.
 */
package com.syrivo.jump.activity.others;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

public class RecallRemindMsgActivity extends BaseActivity{
	
	private ImageView closeButton;
	private Button closeButton2;
	private Button sendButton;
	private TextView msgTitleTextView;
	private EditText msgRecallContentEditView;
	
	/**
	 * Extras from the launching Intent: sendSno is the push target, title is shown in the header,
	 * and sendUserId is sent to the server as friendId.
	 */
	private String sendSno;//对方的sno
	private String title;//对方的名字
	private String sendUserId;//对方的id
	
	private JumpDB jumpDB;
	/**
	 * True while the permission check is pending, false once the history-recording request is
	 * sent, so onTaskFailure can tell the two apart.
	 */
	private boolean firstHttpClient = true;
	/**
	 * Kept as a field because its progress dialog, started by the permission check, is stopped
	 * from onTaskSucess, onTaskFailure or handler.
	 */
	private JumpHttpClient queryClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recall_remind_msg);
    	jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
    	
    	Intent returnIntent = getIntent();
		sendSno = returnIntent.getStringExtra("sendSno");
		title = returnIntent.getStringExtra("title");
		sendUserId = returnIntent.getStringExtra("sendUserId");
    	
	    closeButton = (ImageView) findViewById(R.id.closeButton);
	    closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishActivity();
			}
	    });
	    
	    closeButton2 = (Button) findViewById(R.id.closeButton2);
	    closeButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishActivity();
			}
	    });
	    
	    sendButton = (Button) findViewById(R.id.sendButton);
	    sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String remindStr = msgRecallContentEditView.getText().toString();

				// The blank check trims the text but the length check does not, so 100 spaces plus
				// one letter (101 characters) is rejected.
				if("".equals(remindStr.trim())){
					showLongToast("提醒内容不能为空哦！");
				}else if(remindStr.length() > 100){
		    		showLongToast("提醒字数不能超过100字~");
		    	}else{
					queryClient = new JumpHttpClient(RecallRemindMsgActivity.this, true, false);
					Map<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("userId", DBTools.getCurrentUser(jumpDB).getUserId());
					paramMap.put("friendId", sendUserId);
					queryClient.get("/friendsAction.do?method=getFriendRemindAuthority", paramMap, false, null);
					// Marks the permission-check phase so a failure here is reported as a network
					// error.
					firstHttpClient = true;
		    	}
			}
	    });
	    
	    msgTitleTextView = (TextView) findViewById(R.id.msgTitleTextView);
	    msgTitleTextView.setText("to "+title);
	    
	    msgRecallContentEditView = (EditText) findViewById(R.id.msgRecallContentEditView);
	}
	
	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = jsonObject.getString("operFlag");
		if("getFriendRemindAuthority".equals(operFlag)){//获取对方的提醒权限
			String status = jsonObject.getString("status");
			if("true".equals(status)){//有权限接受提醒信息
				// The push call runs off the main thread, and its result returns to the UI through
				// handler.
				new Thread(new Runnable(){
					public void run(){
						JMessage jMessage = new JMessage();
						jMessage.setSendno(1);
						// The push is addressed by the recipient's sno, not by their user id.
						jMessage.setReceiverValue(sendSno);
						
						JSONObject mesObj = new JSONObject();
						mesObj.put("n_title", DBTools.getCurrentUser(jumpDB).getUserName());
						mesObj.put("n_content", msgRecallContentEditView.getText().toString());
						JSONObject extraObject = new JSONObject();
						extraObject.put("userKey", DBTools.getCurrentUser(jumpDB).getUserKey());
						extraObject.put("userId", DBTools.getCurrentUser(jumpDB).getUserId());
						String sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
						// Keeps everything from the space onward, so the extra holds a leading
						// space plus hour and minute, such as " 09:05".
						extraObject.put("sendTime", sendTime.substring(sendTime.indexOf(" "), sendTime.length()));//发送时间只显示到分钟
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
			}else{//对方限制了非好友的提醒消息
				queryClient.stopProgressDialog();
				showLongToast("对方屏蔽了非"+DataCenter.CommonFriendName+"的提醒消息~");
			}
		}else if("recordRemindHistory".equals(operFlag)){//记录提醒信息成功
			queryClient.stopProgressDialog();
			showLongToast("提醒成功");
			finishActivity();
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		// Only a failure of the permission check is shown as a network error.
		if(firstHttpClient){
			queryClient.stopProgressDialog();
			showLongToast("网络不给力...");
		}else{
			// The push has already been delivered by this point, so a failed history record is
			// still reported to the user as a success.
			queryClient.stopProgressDialog();
			showLongToast("提醒成功");
			finishActivity();
		}
	}
	
	/**
	 * Runs on the main thread and receives the push result from the background thread in
	 * onTaskSucess.
	 */
	private Handler handler = new Handler(){
		 public void handleMessage(Message msg){
			 String returnJson = msg.getData().getString("returnJson");
			 // A null or empty push response is treated as a failed reminder.
			 if(returnJson == null || "".equals(returnJson)){
				 queryClient.stopProgressDialog();
    			 showLongToast("提醒失败，请稍候再试..");
			 }else{
				JSONObject jsonObject = JSONObject.fromObject(returnJson);
				String errcode = jsonObject.getString("errcode");
				if("0".equals(errcode)){//提醒成功
					// This second client passes false where queryClient passed true, and
					// queryClient's dialog stays up until the history request ends.
					JumpHttpClient client = new JumpHttpClient(RecallRemindMsgActivity.this, false, false);
					Map<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("userId", DBTools.getCurrentUser(jumpDB).getUserId());
					paramMap.put("friendId", sendUserId);
					// The reminder text is URL-encoded before it is sent as the msg parameter.
					paramMap.put("msg", URLEncoder.encode(msgRecallContentEditView.getText().toString()));
					client.get("/commonAction.do?method=recordRemindHistory", paramMap, false, null);
					firstHttpClient = false;
				}else{
					queryClient.stopProgressDialog();
					showLongToast("提醒失败，请稍候再试..");
				}
			 }
		 }
	};

}
