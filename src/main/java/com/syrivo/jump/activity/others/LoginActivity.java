/*
 * Runs the login screen. It sends the user id, an MD5 hash of the trimmed password, device type,
 * SDK level and app version to the login endpoint, then handles the JSON replies in onTaskSucess
 * by their operFlag value. A successful login updates the cached password and reminder alarm,
 * decides whether the local user row is kept, updated or inserted, and then syncs the friend list
 * and avatars on a worker thread. If the server has pending tips, it sends a second request whose
 * "friendTips" reply finishes the flow; otherwise the handler does. The fields commonUserId,
 * returnResultMap, detailOperFlag and returnTipsJsonArray carry state from the first reply through
 * the worker threads into that second reply, so "login" must always be processed before
 * "friendTips".
 */
package com.syrivo.jump.activity.others;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.bean.FriendBean;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.common.database.UserBean;
import com.syrivo.jump.common.jpush.JPushClient;
import com.syrivo.jump.common.system.SDCardTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Both the login and tips requests report back through onTaskSucess and onTaskFailure. Either the
 * tips reply or the handler ends the screen by opening MainActivity.
 */
public class LoginActivity extends BaseActivity{
	
	private EditText userId;	
	private EditText userPassword;
	private Button loginButton;
	private Button registrationButton;
	private JumpHttpClient client;
	private JumpDB jumpDB;
	/**
	 * Collects the profile fields from the login reply, plus the local avatar path added later on
	 * the worker thread, and is handed whole to updateUserMain or insertUserMain.
	 */
	private Map returnResultMap = new HashMap();
	private Bitmap returnTouxiang;
	/**
	 * Holds one of "noUpdate", "update" or "insert", chosen by comparing the stored user's
	 * editDate with the server's; the worker thread reads it again to pick the database call.
	 */
	private String detailOperFlag = "";
	/**
	 * Written by the friend-sync worker and read later on the "friendTips" reply to know which tip
	 * rows to store.
	 */
	private JSONArray returnTipsJsonArray;
	/**
	 * Friend-avatar progress counters: the worker waits until the finished count equals the total.
	 */
	private volatile int totalUpdateFriendsNum;
	private volatile int finishUpdateFirendsNum;
	/**
	 * Copy of the user id from the login reply, kept in a field so the anonymous threads and
	 * runnables can read it.
	 */
	private String commonUserId;
	private TextView forgetPasswordTextView;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.login);
        // Opens the local database "jump08.db" at DataCenter.databaseVersion; every DBTools call
        // below goes through this instance.
        jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
        
        
        userId = (EditText)findViewById(R.id.userId);
        userPassword = (EditText)findViewById(R.id.userPassword);
        
        forgetPasswordTextView = (TextView) findViewById(R.id.forgetPasswordTextView);
        
        // Underlines the text so the reset-password entry looks like a link.
        forgetPasswordTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordTextView.setOnClickListener(new OnClickListener()  {  
			@Override
			public void onClick(View arg0) {
				jumpTo(ResetPasswordActivity.class);
			}  
        })  ;
        
        registrationButton = (Button)findViewById(R.id.registrationButton);
        registrationButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				jumpTo(RegistrationActivity.class);
			}        	
        });
        
        loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A new client is built on each tap, and the field is replaced with it; later code
				// stops its progress dialog, so a reply must never arrive before this assignment.
				client = new JumpHttpClient(LoginActivity.this, true, false);
				Map paramMap = new HashMap();
				paramMap.put("userId", userId.getText().toString().trim());
				// The password is hashed after trimming; the same hash is recomputed and stored
				// locally once the login succeeds.
				paramMap.put("userPassword", Lib.MD5(userPassword.getText().toString().trim()));
				paramMap.put("editDate", "0");
				paramMap.put("phoneType", Lib.getPhoneType());
				paramMap.put("androidVersion", Lib.getAndroidSDK());
				paramMap.put("appVersion", getVersionString());
				
				client.postForm("/loginAction.do?method=login", paramMap, false, null);
			}        	
        });
	}
	/**
	 * Returns versionName of this app's own package, as reported by the package manager.
	 */
	private String getVersionString(){
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = packInfo.versionName;
		return version;
	}
	/**
	 * Dispatches on the reply's operFlag: "login" comes from the login post, "friendTips" from the
	 * tips-status request sent during friend sync.
	 */
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = jsonObject.getString("operFlag");	
		
		if("login".equals(operFlag)){
			String returnStatus = jsonObject.getString("status");
			// Three outcomes: "true" continues the sync, "false" shows the server's msg, and
			// anything else shows a generic error.
			if("true".equals(returnStatus)){
				String userKey = jsonObject.getString("userKey");
				// This local userId hides the EditText field of the same name for the rest of this
				// branch.
				String userId = jsonObject.getString("userId");
				commonUserId = jsonObject.getString("userId");
				// Hashed from the field's current text, which equals what was sent as long as the
				// field was not edited while the request was running.
				String md5Password = Lib.MD5(userPassword.getText().toString().trim());
				
				DBTools.updateUserPassword(jumpDB, userId, md5Password);
				
				//保存简单的用户信息至map中，准备进行DB操作				
				returnResultMap.put("userKey", userKey);
				returnResultMap.put("userId", userId);
				returnResultMap.put("userName", jsonObject.getString("userName"));
				
				returnResultMap.put("sex", jsonObject.getString("sex"));
				returnResultMap.put("birthDay", jsonObject.getString("birthDay"));
				
				returnResultMap.put("province", jsonObject.getString("province"));
				returnResultMap.put("city", jsonObject.getString("city"));
				returnResultMap.put("userLastModify", jsonObject.getString("editDate"));
				returnResultMap.put("password", md5Password);
				
				returnResultMap.put("height", jsonObject.getString("height"));
				returnResultMap.put("weight", jsonObject.getString("weight"));
				
				//初始化极光推送
				JPushClient.init(this,
						userKey, null);
				
				// The reminder is stored and the alarm reset only when remindStatus is "true" and
				// isRemind is "1"; every other combination cancels the alarm and deletes the
				// stored reminder.
				String remindStatus = jsonObject.getString("remindStatus");
				if("true".equals(remindStatus)){
					String remindWeekday = jsonObject.getString("remindWeekday");
					String remindTime = jsonObject.getString("remindTime");
					String isRemind = jsonObject.getString("isRemind");
					String remindEditDate = jsonObject.getString("remindEditDate");
					if("1".equals(isRemind)){
						Map paramMap = new HashMap();
						paramMap.put("userId", userId);
						paramMap.put("remindDate", remindWeekday);
						paramMap.put("remindTime", remindTime);
						paramMap.put("editDate", remindEditDate);
						DBTools.updatePlanRemind(jumpDB, paramMap);
						// The old alarm is cancelled first so only the new weekday and time stay
						// scheduled.
						cancelAlarm(); 
						setAlarmTime(remindWeekday, remindTime); 
					}
					else{
						cancelAlarm(); 
						DBTools.deletePlanRemind(jumpDB, userId);
					}
				}
				else{
					cancelAlarm(); 
					DBTools.deletePlanRemind(jumpDB, userId);
				}				
				
				//判断本地用户信息需要更新、插入还是保持不变
				
				if(DBTools.checkUserIsExist(jumpDB, userId)){
					UserBean userBean = DBTools.getUserById(jumpDB, userId);
					// An exact string match means the local profile is current. For example,
					// stored "20" versus server "21" gives "update".
					if(userBean.getEditDate().equals(jsonObject.getString("editDate"))){
						detailOperFlag = "noUpdate";
					}
					else{
						detailOperFlag = "update";
					}
				}
				else{
					detailOperFlag = "insert";
				}
				
				if("noUpdate".equals(detailOperFlag)){
					// The profile is unchanged, so the user is activated right away on this
					// thread; only the friend list is refreshed in the background.
					DBTools.activateCurrentUser(jumpDB, userId);
					
					// Network and file work runs off the UI thread; the handler brings control
					// back to it at the end.
					new Thread(new Runnable(){
						@Override
						public void run() {
							Log.i("test", "==========2=========");
							
							//获得用户好友列表
							String queryUrl = JumpHttpClient.BASE_URL + "/friendsAction.do?method=getFriendListByUserId&userId=" + commonUserId;
							try {
								HttpClient httpClient = new HttpClient();  
		
								//设置请求内容编码为UTF-8
								httpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,"UTF-8");
								// Allows 10 seconds to connect and 20 seconds between reads.
								httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
								httpClient.getHttpConnectionManager().getParams().setSoTimeout(20000);
								// The request URL is passed through Lib.wrapHttp with the user id
								// query part before it is sent.
								GetMethod getMethod = new GetMethod(Lib.wrapHttp(queryUrl, "&userId=" + commonUserId));  
				
								int statusCode = httpClient.executeMethod(getMethod);
								if(statusCode == HttpStatus.SC_OK){
									String queryResult;
									try {
										queryResult = getMethod.getResponseBodyAsString();
									} finally {
										getMethod.releaseConnection();
									}
									// The server signals failure with the literal body "error"
									// rather than a JSON object.
									if(!"error".equals(queryResult)){
										JSONObject jsonReturnObject = JSONObject.fromObject(queryResult);
										JSONArray returnFriendJsonArray = JSONArray.fromObject(jsonReturnObject.get("friends"));
										
										List<FriendBean> friendQueryTouxiangList = new ArrayList<FriendBean>();
										List<Map> paramMapList = new ArrayList<Map>();
										for(int i=0;i<returnFriendJsonArray.size();i++){
											JSONObject obj = (JSONObject) returnFriendJsonArray.get(i);
											String friendKey = (String) obj.get("friendKey");
											String friendId = (String) obj.get("friendId");
											String friendName = (String) obj.get("friendName");
											String friendEditDate = (String) obj.get("friendEditDate");
								
											Map paramMap = new HashMap();
											paramMap.put("userId", commonUserId);
											paramMap.put("friendKey", friendKey);
											paramMap.put("friendId", friendId);
											paramMap.put("friendName", friendName);
											// Saved blank at first; updateFriendTouxiang fills it
											// once the avatar file is written.
											paramMap.put("friendTouxiang", "");
											paramMap.put("lastModify", friendEditDate);
											
											paramMapList.add(paramMap);																												
											
											// Avatar URLs are relative paths returned by the
											// server, prefixed with BASE_URL.
											String touxiang = JumpHttpClient.BASE_URL + (String) obj.get("touxiang");
											
											FriendBean fb = new FriendBean();
											fb.setUserId(commonUserId);
											fb.setFriendId(friendId);
											fb.setFriendTouxiang(touxiang);
											
											friendQueryTouxiangList.add(fb);
										}
										
										// Friend rows are inserted before any download starts, so
										// the later avatar updates have rows to change.
										DBTools.batchInsertFriendInfo(jumpDB, paramMapList, commonUserId);
										
										Log.i("test", "==========3=========");
										// A pool of one thread downloads the avatars one after
										// another, in list order.
										ExecutorService threadPool = Executors.newFixedThreadPool(1); 
										
										// The counters are reset before submitting. With an empty
										// list the total is 0 and the wait loop below is skipped.
										totalUpdateFriendsNum = friendQueryTouxiangList.size();
										finishUpdateFirendsNum = 0;
										
										for(int i=0;i<friendQueryTouxiangList.size();i++){
											final FriendBean fBean = friendQueryTouxiangList.get(i);
											Runnable nowRunnable = new Runnable(){
												@Override
												public void run() {
													try {
														Bitmap returnTouxiang = Lib.getBitmapFromServer(fBean.getFriendTouxiang());
														String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
														if(returnTouxiang!=null){					
															String friendTouxiangPath = SDCardTools.SaveFriendTouxiang(fBean.getFriendId(), returnTouxiang, phonePath);
															
															DBTools.updateFriendTouxiang(jumpDB, fBean.getUserId(), fBean.getFriendId(), friendTouxiangPath);
														}
													} catch (IOException e) {
														e.printStackTrace();
													} finally {
														// Counting in finally means a failed save or a null
														// bitmap still advances progress, so the wait loop
														// can end.
														finishUpdateFirendsNum+=1;
													}
												}
											};
											threadPool.execute(nowRunnable);
										}
										threadPool.shutdown();
										// Polls every 500 ms. For example, with 3 friends it waits
										// until all three tasks have counted themselves.
										while(finishUpdateFirendsNum!=totalUpdateFriendsNum){
											try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
											}
										}
										
										Log.i("test", "==========4=========");
										// With tips present, the flow continues in the
										// "friendTips" reply and the handler is not signalled
										// here; with none, the handler finishes login now.
										returnTipsJsonArray = JSONArray.fromObject(jsonReturnObject.get("tips"));
										if(returnTipsJsonArray.size()>0){
											JumpHttpClient friendTipClient = new JumpHttpClient(LoginActivity.this, false, false);
											Map paramMap = new HashMap();
											paramMap.put("userId", commonUserId);
											friendTipClient.get("/friendsAction.do?method=setFriendTipsStatus", paramMap, false, null);
										}
										else{
											// The handler was created on the UI thread with the
											// activity, so the message runs handleMessage there.
											handler.sendEmptyMessage(0);
										}		
									}
									else{
										showLongToast("获取" + DataCenter.CommonFriendName + "列表失败...");
										handler.sendEmptyMessage(0);
									}
								}
								else{
									getMethod.releaseConnection();
									showLongToast("获取" + DataCenter.CommonFriendName + "列表失败...");
									handler.sendEmptyMessage(0);
								}
							} 
							catch (Exception e1) {
								showLongToast("获取数据失败...");
								handler.sendEmptyMessage(0);
							}
						}						
					}).start();
				}
				else if("update".equals(detailOperFlag) || "insert".equals(detailOperFlag)){
					// The user's own avatar is needed only when the local profile is being created
					// or replaced.
					String touxiang = JumpHttpClient.BASE_URL + jsonObject.getString("touxiang");
					new Thread(){
						@Override
						public void run(){
							returnTouxiang = Lib.getBitmapFromServer(touxiang);
							// Stays empty when the download or save fails, and that empty path is
							// what gets stored as touxiang.
							String touxiangSavePath = "";
							if(returnTouxiang!=null){						
								String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
								try {
									touxiangSavePath = SDCardTools.SaveUserTouxiang((String)returnResultMap.get("userId"), returnTouxiang, phonePath);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}								

							// Added after the save so the database call gets the final local path.
							returnResultMap.put("touxiang", touxiangSavePath);
							
							if("update".equals(detailOperFlag)){							
								DBTools.updateUserMain(jumpDB, returnResultMap);
							}
							else{
								DBTools.insertUserMain(jumpDB, returnResultMap);
							}
							
							//激活此用户，使所有与之相关的信息都与数据库中对应该用户的信息一致
							DBTools.activateCurrentUser(jumpDB, commonUserId);	
							Log.i("test", "==========2=========");
							
							//获得用户好友列表
							String queryUrl = JumpHttpClient.BASE_URL + "/friendsAction.do?method=getFriendListByUserId&userId=" + commonUserId;
							try {
								HttpClient httpClient = new HttpClient();  
		
								//设置请求内容编码为UTF-8
								httpClient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET,"UTF-8");
								httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
								httpClient.getHttpConnectionManager().getParams().setSoTimeout(20000);
								GetMethod getMethod = new GetMethod(Lib.wrapHttp(queryUrl, "&userId=" + commonUserId));  
				
								int statusCode = httpClient.executeMethod(getMethod);
								if(statusCode == HttpStatus.SC_OK){
									String queryResult;
									try {
										queryResult = getMethod.getResponseBodyAsString();
									} finally {
										getMethod.releaseConnection();
									}
									if(!"error".equals(queryResult)){
										JSONObject jsonReturnObject = JSONObject.fromObject(queryResult);
										JSONArray returnFriendJsonArray = JSONArray.fromObject(jsonReturnObject.get("friends"));
										
										List<FriendBean> friendQueryTouxiangList = new ArrayList<FriendBean>();
										List<Map> paramMapList = new ArrayList<Map>();
										// Each friend gives one database row, saved now, and one
										// FriendBean used for the avatar download.
										for(int i=0;i<returnFriendJsonArray.size();i++){
											JSONObject obj = (JSONObject) returnFriendJsonArray.get(i);
											String friendKey = (String) obj.get("friendKey");
											String friendId = (String) obj.get("friendId");
											String friendName = (String) obj.get("friendName");
											String friendEditDate = (String) obj.get("friendEditDate");
								
											Map paramMap = new HashMap();
											paramMap.put("userId", commonUserId);
											paramMap.put("friendId", friendId);
											paramMap.put("friendKey", friendKey);
											paramMap.put("friendName", friendName);
											paramMap.put("friendTouxiang", "");
											paramMap.put("lastModify", friendEditDate);
											
											paramMapList.add(paramMap);																												
											
											String touxiang = JumpHttpClient.BASE_URL + (String) obj.get("touxiang"); 
											
											FriendBean fb = new FriendBean();
											fb.setUserId(commonUserId);
											fb.setFriendId(friendId);
											fb.setFriendTouxiang(touxiang);
											
											friendQueryTouxiangList.add(fb);
										}
										
										// Replaces or adds the friend rows under commonUserId
										// before the avatar tasks run.
										DBTools.batchInsertFriendInfo(jumpDB, paramMapList, commonUserId);
										
										Log.i("test", "==========3=========");
										ExecutorService threadPool = Executors.newFixedThreadPool(1); 
										
										totalUpdateFriendsNum = friendQueryTouxiangList.size();
										finishUpdateFirendsNum = 0;
										
										// Each task only updates its friend's avatar path, so the
										// order of completion does not change the stored data.
										for(int i=0;i<friendQueryTouxiangList.size();i++){
											final FriendBean fBean = friendQueryTouxiangList.get(i);
											Runnable nowRunnable = new Runnable(){
												@Override
												public void run() {
													try {
														Bitmap returnTouxiang = Lib.getBitmapFromServer(fBean.getFriendTouxiang());
														String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
														if(returnTouxiang!=null){					
															String friendTouxiangPath = SDCardTools.SaveFriendTouxiang(fBean.getFriendId(), returnTouxiang, phonePath);
															
															DBTools.updateFriendTouxiang(jumpDB, fBean.getUserId(), fBean.getFriendId(), friendTouxiangPath);
														}
													} catch (IOException e) {
														e.printStackTrace();
													} finally {
														finishUpdateFirendsNum+=1;
													}
												}
											};
											threadPool.execute(nowRunnable);
										}
										threadPool.shutdown();
										// Blocks this worker thread, not the UI, until every
										// avatar task has counted itself.
										while(finishUpdateFirendsNum!=totalUpdateFriendsNum){
											try {
												Thread.sleep(500);
											} catch (InterruptedException e) {
											}
										}
										
										Log.i("test", "==========4=========");
										returnTipsJsonArray = JSONArray.fromObject(jsonReturnObject.get("tips"));
										// A non-empty tips array hands the finish over to the
										// "friendTips" reply.
										if(returnTipsJsonArray.size()>0){
											JumpHttpClient friendTipClient = new JumpHttpClient(LoginActivity.this, false, false);
											Map paramMap = new HashMap();
											paramMap.put("userId", commonUserId);
											friendTipClient.get("/friendsAction.do?method=setFriendTipsStatus", paramMap, false, null);
										}
										else{
											handler.sendEmptyMessage(0);
										}		
									}
									else{
										showLongToast("获取" + DataCenter.CommonFriendName + "列表失败...");
										handler.sendEmptyMessage(0);
									}
								}
								else{
									getMethod.releaseConnection();
									showLongToast("获取" + DataCenter.CommonFriendName + "列表失败...");
									handler.sendEmptyMessage(0);
								}
							} 
							catch (Exception e1) {
								showLongToast("获取数据失败...");
								handler.sendEmptyMessage(0);
							}
						}
					}.start();
				}
			}
			else if("false".equals(returnStatus)){
				// The login was rejected: the dialog closes and the screen stays open so the user
				// can try again.
				client.stopProgressDialog();
				String msg = jsonObject.getString("msg");				
				showLongToast(msg);
			}
			else{
				// The status was neither "true" nor "false"; the screen stays on login.
				client.stopProgressDialog();
				showLongToast("系统返回错误");
			}
		}
		else if("friendTips".equals(operFlag)){
			String tipStatus = jsonObject.getString("status");
			if("true".equals(tipStatus)){
				final List<FriendBean> tipQueryTouxiangList = new ArrayList<FriendBean>();
				for(int i=0;i<returnTipsJsonArray.size();i++){
					JSONObject obj = (JSONObject) returnTipsJsonArray.get(i);
					// In a tip, the other user's id and name come under "userId" and "userName",
					// and are stored as friendId and friendName.
					String friendId = (String) obj.get("userId");
					String friendName = (String) obj.get("userName");
					String status = (String) obj.get("status");
					String editDate = (String) obj.get("editDate");
		
					Map paramMap = new HashMap();
					paramMap.put("userId", commonUserId);
					paramMap.put("friendId", friendId);
					paramMap.put("friendName", friendName);
					paramMap.put("status", status);
					paramMap.put("editDate", editDate);
					
					
					// Tip rows are written here on the UI thread; their avatar paths are filled in
					// later by the thread below.
					DBTools.insertTipsInfo(jumpDB, paramMap);
					String touxiang = JumpHttpClient.BASE_URL + (String) obj.get("touxiang");						
					
					FriendBean fb = new FriendBean();
					fb.setUserId(commonUserId);
					fb.setFriendId(friendId);
					fb.setFriendTouxiang(touxiang);
					
					tipQueryTouxiangList.add(fb);														
				}
				// Tip avatars download one by one in a thread that nobody waits for, so the main
				// screen opens before they finish.
				new Thread(){
					@Override
					public void run(){
						for(int i=0;i<tipQueryTouxiangList.size();i++){
							FriendBean fBean = tipQueryTouxiangList.get(i);
							Bitmap returnTouxiang = Lib.getBitmapFromServer(fBean.getFriendTouxiang());
							String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
							if(returnTouxiang!=null){					
								try {
									String tipTouxiangPath = SDCardTools.SaveTipTouxiang(fBean.getFriendId(), returnTouxiang, phonePath);
									DBTools.updateTipTouxiang(jumpDB, fBean.getUserId(), fBean.getFriendId(), tipTouxiangPath);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}.start();
				
				// Ends the login flow the same way the handler does.
				client.stopProgressDialog();
				jumpTo(MainActivity.class);
				finish();				
			}
			else{
				// A failed tips update still lets the user into the main screen through the
				// handler.
				showLongToast("系统返回错误");
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Only shows a toast; the screen stays on login.
	 */
	public void onTaskFailure(String tag, String result) {
		showLongToast("网络不给力...");
	}	
	
	/**
	 * Asks for confirmation before leaving. Only the positive button calls exit().
	 */
	protected void exitDialog(){
        Builder builder =new AlertDialog.Builder(this);  
        builder.setTitle("确定要退出吗?");          
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
            @Override  
            public void onClick(DialogInterface dialog, int which) {                 
            	dialog.dismiss();                  //点击确定后将对话框关闭   
            	exit();                           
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
	
	/**
	 * Every message ends the login screen the same way, whatever its what value: stop the client's
	 * dialog, open MainActivity, finish this activity.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			client.stopProgressDialog();
			jumpTo(MainActivity.class);
			finish();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press shows the dialog; auto-repeat events while the key is held are
        // ignored.
        if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
        	exitDialog();
        }
        // Does not call super and returns false for every key, whichever key it is.
        return false;
    }
}
