/*
 * Collects feedback text and sends it to the server in one GET request. The status field of the
 * reply decides whether the screen closes.
 */
package com.syrivo.jump.activity.more;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.database.JumpDB;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

//意见反馈
public class FeedbackActivity extends BaseActivity {

	private EditText feedbackEditText;
	private JumpDB jumpDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The submit listener is handed to initCommonParam together with the extra label and mode
		// 2, rather than being set on a view found in this layout.
		initCommonParam(2, R.layout.feedback, "\u610f\u89c1\u53cd\u9988", "\u66f4\u591a", "\u63d0\u4ea4", null,
				submitButtonOnClickListener);
		// new databaseHelper
		jumpDB = new JumpDB(FeedbackActivity.this, "jump08.db",
				null, DataCenter.databaseVersion);
		// init each layout
		feedbackEditText = (EditText) findViewById(R.id.feedbackEditText);
	}

	// 提交意见
	protected View.OnClickListener submitButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			String opinion = feedbackEditText.getText().toString();
			// The limit check runs first and uses >=, so at most 499 characters are accepted. The
			// emptiness check does not trim, so text of only spaces is sent.
			if(opinion.length()>=500)
				showLongToast("\u5b57\u6570\u4e0d\u80fd\u8d85\u8fc7500\u5b57~");
			else if (!"".equals(opinion)) {
					JumpHttpClient client = new JumpHttpClient(
							FeedbackActivity.this, true, true);
					Map<String, String> paramMap = new HashMap<String, String>();
					// Encoded with the single-argument encode, which uses the platform default
					// charset.
					paramMap.put("opinion", URLEncoder.encode(opinion));
					client.get("/commonAction.do?method=doSubmitOpinion",
							paramMap, true, jumpDB);
			} else
				showLongToast("\u610f\u89c1\u4e0d\u80fd\u4e3a\u7a7a\u54e6\uff01");
		}
	};

	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String returnStatus = jsonObject.getString("status");
		// Only the string "true" closes the screen; any other status keeps it open with the text
		// in place for another try.
		if ("true".equals(returnStatus)) {
			showLongToast("\u63d0\u4ea4\u6210\u529f!");
			finishActivity();
		} else
			showLongToast("\u63d0\u4ea4\u5931\u8d25\u4e86...");
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("\u7f51\u7edc\u4e0d\u7ed9\u529b...");
	}
}
