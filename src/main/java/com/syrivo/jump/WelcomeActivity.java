/*
 * Splash screen that decides where the app starts. On first launch, when no initFlag is saved, it
 * shows a guide gallery and then sends the user to login. Otherwise, if the local database holds
 * an activated user, it posts that user's stored credentials to the login action, and the reply is
 * handled in onTaskSucess or onTaskFailure. Updated profile data from a successful reply has its
 * avatar downloaded off the main thread and is written to the database through the handler. Every
 * path except a network failure defers the final jump so the screen stays up about 2 seconds,
 * counted from requestStart.
 */
package com.syrivo.jump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import cn.jpush.android.api.JPushInterface;

import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.activity.others.LoginActivity;
import com.syrivo.jump.adapter.ImageAdapter;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.GuideGallery;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.common.database.UserBean;
import com.syrivo.jump.common.jpush.JPushClient;
import com.syrivo.jump.common.system.SDCardTools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
	
	private JumpDB jumpDB;
	private String initFlag;
	private GuideGallery guideGallery;
	private SharedPreferences publicSp;
	private Bitmap returnTouxiang;
	/**
	 * Filled in onTaskSucess with the server's profile fields, then given the saved avatar path by
	 * the handler before DBTools.updateUserMain reads it.
	 */
	private Map returnResultMap = new HashMap();
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there; the
	 * download thread only sends message 0 after returnTouxiang is set.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Stays empty if no avatar was downloaded or saving threw, and that empty path is
			// still written to the user record.
			String touxiangSavePath = "";
			if(returnTouxiang != null){
				String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
				try {
					touxiangSavePath = SDCardTools.SaveUserTouxiang(
							(String)returnResultMap.get("userId"), returnTouxiang, phonePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			returnResultMap.put("touxiang", touxiangSavePath);
			DBTools.updateUserMain(jumpDB, returnResultMap);
			// Runs after the profile update so the refreshed record is the one marked as current.
			DBTools.activateCurrentUser(jumpDB, (String)returnResultMap.get("userId"));
			requestEnd = System.currentTimeMillis();
			long spanTime = requestEnd - requestStart;
			// Example: if the login and the download took 700 ms, the jump waits 1300 ms; if they
			// took 2500 ms, the delay is -500, which Handler treats as no delay.
			waitingTime = 2000-spanTime;
			jumpLater(MainActivity.class, waitingTime);
		}
	};
	/**
	 * requestStart is set just before the login post; requestEnd is taken when the reply or the
	 * avatar arrives.
	 */
	private long requestStart, requestEnd, waitingTime;

	/** 欢迎页至少停留 2 秒：到时再由主线程跳转，等待期间主线程不睡眠 */
	private void jumpLater(final Class<? extends Activity> cls, long delay){
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				jumpTo(cls);
				// Finishing drops the splash from the back stack, so back from the next screen
				// does not return here.
				finish();
			}
		}, delay);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any setContentView call, and both branches below make one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		this.publicSp = this.getSharedPreferences("jumpConfig", MODE_PRIVATE);
		// A missing key defaults to "-1", which marks the first launch; the guide stores "1" when
		// it ends.
		this.initFlag = publicSp.getString("initFlag", "-1");
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		DBTools.initDBData(jumpDB);
		if("-1".equals(this.initFlag)){
			setContentView(R.layout.firstloginpic);
			guideGallery = (GuideGallery)findViewById(R.id.gallery);
			guideGallery.setAdapter(new ImageAdapter(this));
			guideGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View v,
						int position, long id) {
					// Only the item at position 3 ends the guide; taps on earlier items do
					// nothing.
					if(position == 3){
						/* 存储初始化标志 */
						SharedPreferences.Editor editor = publicSp.edit();
						editor.putString("initFlag", "1");
						// commit writes synchronously, so the flag is stored before login starts.
						editor.commit();						
						Intent intent = new Intent(WelcomeActivity.this,LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}
			});
		}else{
			/* 判断是否存在激活用户 */
			boolean isActivate = DBTools.checkIsActivate(jumpDB);
			if(isActivate){
				setContentView(R.layout.welcome);
				UserBean userBean = DBTools.getCurrentUser(jumpDB);
				// The stored user key is registered with push before login is attempted, so this
				// happens even if the request later fails.
				JPushClient.init(this, userBean.getUserKey(), null);
				requestStart = System.currentTimeMillis();
				JumpHttpClient httpClient = new JumpHttpClient(this, false, false);
				Map paramMap = new HashMap();
				paramMap.put("userId", userBean.getUserId());
				paramMap.put("userPassword", userBean.getUserPassword());
				paramMap.put("editDate", userBean.getEditDate());
				paramMap.put("phoneType", Lib.getPhoneType());
				paramMap.put("androidVersion", Lib.getAndroidSDK());
				paramMap.put("appVersion", getVersionString());
				// This activity is handed to the client, and the reply comes back through
				// onTaskSucess or onTaskFailure below.
				httpClient.postForm("/loginAction.do?method=login", paramMap, false, null);
			}else{
				Intent intent = new Intent(this,LoginActivity.class);
				startActivity(intent);
				finish();
			}			
		}
	}
	
	private String getVersionString(){
		/* 解析版本号 */
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = packInfo.versionName;
		return version;
	}
	
	protected void exitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("确定要退出吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Ends the whole process, not only this activity.
				System.exit(0);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check keeps a held back key from opening more than one dialog.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			exitDialog();
		}
		return false;
	}

	@Override
	public void onTaskSucess(String tag, String result) {
		// status and update are compared as strings, so any value other than "true" or "false"
		// falls into the error branches; these still go to MainActivity with the same 2-second
		// floor.
		JSONObject jsonObject = JSONObject.fromObject(result);
		String returnStatus = jsonObject.getString("status");
		requestEnd = System.currentTimeMillis();
		long spanTime = requestEnd - requestStart;
		if("true".equals(returnStatus)){
			String update = jsonObject.getString("update");
			if("true".equals(update)){
				/* update main */
				returnResultMap.put("userId", jsonObject.getString("userId"));
				returnResultMap.put("userName", jsonObject.getString("userName"));
				returnResultMap.put("sex", jsonObject.getString("sex"));
				returnResultMap.put("birthDay", jsonObject.getString("birthDay"));
				returnResultMap.put("province", jsonObject.getString("province"));
				returnResultMap.put("city", jsonObject.getString("city"));
				// The server's editDate is stored under the local name userLastModify.
				returnResultMap.put("userLastModify", jsonObject.getString("editDate"));
				returnResultMap.put("height", jsonObject.getString("height"));
				returnResultMap.put("weight", jsonObject.getString("weight"));
				// The server returns a relative path, which is joined here to BASE_URL.
				final String touxiang = JumpHttpClient.BASE_URL + jsonObject.getString("touxiang");
				// The download runs off the main thread; the jump is then scheduled by the
				// handler, not here.
				Thread thread = new Thread(){
					@Override
					public void run() {
						returnTouxiang = Lib.getBitmapFromServer(touxiang);
						handler.sendEmptyMessage(0);
					}				
				};
				thread.start();
				
			}else if("false".equals(update)){
				waitingTime = 2000 - spanTime;
				jumpLater(MainActivity.class, waitingTime);
			}else{
				waitingTime = 2000 - spanTime;
				showLongToast("系统返回错误");
				jumpLater(MainActivity.class, waitingTime);
			}			
		}else if("false".equals(returnStatus)){
			waitingTime = 2000 - spanTime;
			String msg = jsonObject.getString("msg");
			showLongToast(msg);
			// Rejected credentials are the only reply that leads back to login instead of
			// MainActivity.
			jumpLater(LoginActivity.class, waitingTime);
		}else{
			waitingTime = 2000 - spanTime;
			showLongToast("系统返回错误");
			jumpLater(MainActivity.class, waitingTime);
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力...");
		// A network failure jumps at once, without the 2-second wait.
		jumpTo(MainActivity.class);
		finish();
	}
}
