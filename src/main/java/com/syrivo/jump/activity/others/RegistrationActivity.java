/*
 * Collects new-account details, checks them locally, and posts them to the server's registration
 * endpoint. A valid form is posted with the password MD5-hashed. On a "true" status, onTaskSucess
 * saves the returned user record in the local database and moves to RegistrationActivity2, passing
 * the new userId. Any other status shows the server's msg in warningTextView. The agreement line
 * below the form is a clickable span that opens ShowAgreementActivity.
 */
package com.syrivo.jump.activity.others;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class RegistrationActivity extends BaseActivity{
	
	private LinearLayout backbutton;
	private TextView agreementTextView;
	private Button nextButton;
	
	private EditText userId;
	private EditText userName;
	private EditText userPassword;
	private EditText userPassword2;
	private TextView warningTextView;
	
	private JumpDB jumpDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration);
    	// Opens the same database file name and version that the other activities use.
    	jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
    	
    	agreementTextView = (TextView) findViewById(R.id.agreementTextView);
    	agreementTextView.setText(getClickableSpan());
    	// A LinkMovementMethod is needed for the ClickableSpan in the agreement text to receive
    	// taps.
    	agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
    	
    	backbutton = (LinearLayout) findViewById(R.id.backbutton);
    	backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishActivity();
			}
		});
    	
    	warningTextView = (TextView) findViewById(R.id.warningTextView);
    	userId = (EditText) findViewById(R.id.userId);
    	userName = (EditText) findViewById(R.id.userName);
    	userPassword = (EditText) findViewById(R.id.userPassword);
    	userPassword2 = (EditText) findViewById(R.id.userPassword2);
    	
    	nextButton = (Button) findViewById(R.id.nextButton);
    	nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order and only the first failure is shown, so an empty user
				// name is reported before a short password. The password is trimmed before its
				// length and its match with the second field are checked.
				if("".equals(userId.getText().toString().trim())){
					showLongToast("亲，用户名不能为空哦。");
				}else if("".equals(userName.getText().toString().trim())){
					showLongToast("亲，昵称不能为空哦。");
				}else if("".equals(userPassword.getText().toString().trim())){
					showLongToast("亲，密码不能为空哦。");
				}else if(userPassword.getText().toString().trim().length() < 5){
					showLongToast("亲，密码需要大于等于5位");
				}else if(!userPassword.getText().toString().trim().equals(userPassword2.getText().toString().trim())){
					showLongToast("两次密码不一致~");
				}else if(!Lib.emailFormat(userId.getText().toString().trim())){
					showLongToast("邮箱格式不对~");
				}else{
					// This client passes true for both flags, while the reminder activity's
					// permission check passes true and false.
					JumpHttpClient client = new JumpHttpClient(RegistrationActivity.this, true, true);
					Map<String, Object> paramMap = new HashMap<String, Object>();
					paramMap.put("userId", userId.getText().toString().trim());
					paramMap.put("userName", userName.getText().toString().trim());
					// Only the MD5 digest of the trimmed password is posted, never the plain text.
					paramMap.put("userPassword",  Lib.MD5(userPassword.getText().toString().trim()));
					client.postForm("/loginAction.do?method=registrationFirst", paramMap, false, null);
				}
			}
		});
    }
	
	private SpannableString getClickableSpan(){
        View.OnClickListener l = new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {
            	jumpTo(ShowAgreementActivity.class);
            }
        };
        String agreementText = "点击上下面的\"下一步\"按钮，即表示同意《爱跳软件许可及服务协议》。";
        SpannableString sp = new SpannableString(agreementText);
        
        // Index 19 is the opening 《 and the end is length minus 1, so the underline and click
        // cover the bracketed agreement title but not the final full stop. Both offsets must be
        // updated if the sentence changes.
        sp.setSpan(new UnderlineSpan(), 19, agreementText.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new Clickable(l), 19, agreementText.length()-1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }
    /**
     * A single onClick(View) fills both ClickableSpan's abstract method and the
     * View.OnClickListener interface, and forwards the tap to the wrapped listener.
     */
    class Clickable extends ClickableSpan implements View.OnClickListener {  
        private final View.OnClickListener mListener;
        
        public Clickable(View.OnClickListener l) {
            mListener = l;
        }   
        @Override  
        public void onClick(View v) {  
            mListener.onClick(v);  
        }   
    }

	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String returnStatus = jsonObject.getString("status");
		String msg = jsonObject.getString("msg");
		if("true".equals(returnStatus)){//注册成功
			// These local strings shadow the EditText fields of the same names and hold the
			// server's values, including the server's copy of the password.
			String userKey = jsonObject.getString("userKey"); 
			String userId = jsonObject.getString("userId"); 
			String userName = jsonObject.getString("userName");
			String userPassword = jsonObject.getString("userPassword");
			String userLastModify = jsonObject.getString("userLastModify");
			
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("userKey", userKey);
			paramMap.put("userId", userId);
			paramMap.put("userName", userName);
			paramMap.put("userPassword", userPassword);
			paramMap.put("userLastModify", userLastModify);
			// The user is stored locally before moving on, so the next step can read it from the
			// database.
			DBTools.insertNewUser(jumpDB, paramMap);
			jumpTo(RegistrationActivity2.class, userId);
			// The activity finishes after jumping, so pressing Back in the next step does not come
			// back to this form.
			finish();
		}else{
			// On failure the server's msg is shown inline, not as a toast, and the form stays open
			// for another try.
			warningTextView.setText(msg);
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络出错了...");
	}
}
