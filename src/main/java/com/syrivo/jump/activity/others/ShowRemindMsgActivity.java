/*
 * Shows one reminder message whose title, content and JSON "extra" arrive as Intent extras. When
 * extra is "{}" or Lib.isEmpty accepts it, only the notice view is revealed. Otherwise extra is
 * parsed for userKey, sendTime and userId. The send time is shown, and a button row offers close
 * or recall. Recall hands those values to RecallRemindMsgActivity and finishes this screen. The
 * close icon is wired in either case.
 */
package com.syrivo.jump.activity.others;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.Lib;

import net.sf.json.JSONObject;

public class ShowRemindMsgActivity extends BaseActivity {
	/** 标题 */
	private String title;
	/** 内容 */
	private String content;
	/** 其他设置项目 */
	private String extra;
	/** 消息标题 */
	private TextView msgTitleTextView;
	/** 消息内容 */
	private TextView msgContentTextView;
	
	/** 关闭按钮 */
	private ImageView closeButton;
	
	/** 发送序号 */
	private String sendSno;
	/** 发送时间 */
	private String sendTime;
	/** 发送人员ID */
	private String sendUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be dropped before setContentView, because Android rejects window
		// features requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_remind_msg);
		
		// 获得上一个页面传递过来的参数
		Intent returnIntent = getIntent();
		title  = returnIntent.getStringExtra("title");
		content = returnIntent.getStringExtra("content");
		extra = returnIntent.getStringExtra("extra");
		
		// The literal check is null-safe and runs first. An empty JSON object is handled the same
		// as an empty value, so the recall controls stay hidden.
		if ("{}".equals(extra) || Lib.isEmpty(extra)) {
			TextView noUpdateTextView = (TextView)findViewById(R.id.noUpdateTextView);
			noUpdateTextView.setVisibility(View.VISIBLE);
		}
		else {
			// Extra must be JSON holding userKey, sendTime and userId. json-lib's getString throws
			// when a key is absent, which stops onCreate before the close icon and message text
			// are set.
			JSONObject jsonObject = JSONObject.fromObject(extra);
			sendSno = jsonObject.getString("userKey");
			sendTime = jsonObject.getString("sendTime");
			sendUserId = jsonObject.getString("userId");
			
			TextView sendTimeView = (TextView)findViewById(R.id.sendTimeView);
			sendTimeView.setText(sendTime);
			
			// 可以撤消的控制
			LinearLayout buttonsLinearLayout = (LinearLayout)findViewById(R.id.buttonsLinearLayout);
			buttonsLinearLayout.setVisibility(View.VISIBLE);
			
			// 关闭按钮
			Button closeButton2 = (Button) findViewById(R.id.closeButton2);
			closeButton2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finishActivity();
				}
			});
			
			// 撤消按钮
			Button recallButton = (Button) findViewById(R.id.recallButton);
			recallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The recall screen receives userKey under the name sendSno, plus the title
					// and the sender id. This screen finishes after starting it, so Back does not
					// return here.
					Intent jumpIntent = new Intent(ShowRemindMsgActivity.this, RecallRemindMsgActivity.class);
					jumpIntent.putExtra("sendSno", sendSno);
					jumpIntent.putExtra("title", title);
					jumpIntent.putExtra("sendUserId", sendUserId);
					startActivity(jumpIntent);
					overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
					finishActivity();
				}
			});
		}
		
		// 关闭按钮
		closeButton = (ImageView) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
		
		msgTitleTextView = (TextView)findViewById(R.id.msgTitleTextView);
		msgTitleTextView.setText(title);
		msgContentTextView = (TextView)findViewById(R.id.msgContentTextView);
		// Long content scrolls inside the text view instead of growing past the layout.
		msgContentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		msgContentTextView.setText(content);
	}
}
