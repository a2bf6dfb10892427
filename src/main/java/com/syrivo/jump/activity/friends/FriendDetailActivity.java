/*
 * Shows one friend's profile. onCreate reads the friend id and an "operSrc" tag from the launching
 * intent, picks the header text by that tag and requests the profile from the server. The reply
 * comes back through onTaskSucess, which fills the views and starts a thread that downloads the
 * avatar; that thread signals handler, which sets the image, reveals the profile block and closes
 * the request's progress dialog. Only the "mainActivity" source gets the back listener and the
 * delete button; a confirmed delete sends a second request whose "deleteFriends" reply removes the
 * friend from the local database and closes the page with result code 4.
 */
package com.syrivo.jump.activity.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.activity.common.ImageDetailsActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 用户详细信息
 */
public class FriendDetailActivity extends BaseActivity {
	
	/**
	 * Id of the friend being shown, taken from the intent; sent as "userId" in the detail request
	 * and as "friendId" in the delete request.
	 */
	private String friendId;
	//个人详细信息框
	private LinearLayout mainLinearLayout;
	//头像
	private ImageView touxiangImageView;
	/**
	 * Written by the avatar download thread and read by handler once that thread's message
	 * arrives, so the message has to be sent after the assignment.
	 */
	private Bitmap touxiangPic;
	//用户ID
	private TextView userIdTextView;
	//用户昵称
	private TextView userNameTextView;
	//用户生日
	private TextView birthdayTextView;
	//用户性别
	private ImageView sexPic;
	//省、城市
	private TextView pcTextView;
	
	private LinearLayout isShowSportsLinearLayout;
	
	private FrameLayout deleteFriendFrameLayout;
	
	/**
	 * Kept as a field because the progress dialog it opens is closed later, either in handler or
	 * in the failed-status branch of onTaskSucess.
	 */
	private JumpActivityHttpClient detailFriendCient;
	
	/**
	 * Opened in onCreate and closed in onDestroy; passed to the delete request and used to remove
	 * the local friend record.
	 */
	private JumpDB jumpDB;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//获取用户ID
		Intent returnIntent = getIntent();
		friendId = returnIntent.getStringExtra("friendId");
		String operSrc = returnIntent.getStringExtra("operSrc");
		
		// The source tag only changes the header's back text; only "mainActivity" passes
		// backButtonOnClickListener, so only then does the back button return result code 4.
		if ("mainActivity".equals(operSrc)) {
			initCommonParam(
					1, 
					R.layout.friend_detail, 
					DataCenter.CommonFriendName + "详细", 
					"我的" + DataCenter.CommonFriendName, 
					null, 
					backButtonOnClickListener,
					null);
		} else if ("friendTips".equals(operSrc)) {
			initCommonParam(
					1, 
					R.layout.friend_detail, 
					DataCenter.CommonFriendName + "详细", 
					"新的" + DataCenter.CommonFriendName, 
					null, 
					null,
					null);
		} else if ("addFriend".equals(operSrc)) {
			initCommonParam(
					1, 
					R.layout.friend_detail, 
					DataCenter.CommonFriendName + "详细", 
					"添加" + DataCenter.CommonFriendName, 
					null, 
					null,
					null);
		} else if ("queryFriend".equals(operSrc)) {
			initCommonParam(
					1, 
					R.layout.friend_detail, 
					DataCenter.CommonFriendName + "详细", 
					"查询结果", 
					null, 
					null,
					null);
		}
		
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		
		//用户详细布局框
		mainLinearLayout = (LinearLayout) findViewById(R.id.mainLinearLayout);
		isShowSportsLinearLayout = (LinearLayout) findViewById(R.id.isShowSportsLinearLayout);
		//删除用户框
		deleteFriendFrameLayout = (FrameLayout) findViewById(R.id.deleteFriendFrameLayout);
		
		//发送请求
		detailFriendCient = new JumpActivityHttpClient(this, true, false);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("userId", friendId);
		// The reply is handled asynchronously in onTaskSucess under operFlag "friendDetail";
		// mainLinearLayout is made visible only by handler after that.
		detailFriendCient.get("/friendsAction.do?method=getFriendInfoById", paramMap, false, null);
		
		//头像框
		touxiangImageView = (ImageView) findViewById(R.id.touxiangImageView);
		// Without the drawing cache, getDrawingCache in the click listener would have no rendered
		// image to copy.
		touxiangImageView.setDrawingCacheEnabled(true);
		touxiangImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendDetailActivity.this,ImageDetailsActivity.class);
				// The cached image is copied with createBitmap and sent as a Parcelable extra, so
				// the detail page gets the avatar as currently drawn, whether the downloaded
				// picture or the layout's default.
				intent.putExtra("bitmap", Bitmap.createBitmap(touxiangImageView.getDrawingCache()));
				startActivity(intent);
				overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
			}
		});
		
		//用户ID
		userIdTextView = (TextView) findViewById(R.id.userIdTextView);
		//用户昵称框
		userNameTextView = (TextView) findViewById(R.id.userNameTextView);
		//用户生日
		birthdayTextView = (TextView) findViewById(R.id.birthdayTextView);
		//省、城市
		pcTextView = (TextView) findViewById(R.id.pcTextView);
		//性别
		sexPic = (ImageView) findViewById(R.id.sexPic);

		
		// The delete button is offered only to the "mainActivity" source; other sources leave
		// deleteFriendFrameLayout as the layout sets it.
		if ("mainActivity".equals(operSrc)) {
			//是否显示删除用户按钮
			deleteFriendFrameLayout.setVisibility(View.VISIBLE);
			//删除用户按钮
			Button deleteFriendButton = (Button) findViewById(R.id.deleteFriendButton);
			deleteFriendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FriendDetailActivity.this);
					builder.setTitle("提示");
					builder.setMessage("您确定要删除该绳友么？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							JumpHttpClient deleteClient = new JumpHttpClient(FriendDetailActivity.this, true, true);
							Map<String, String> paramMap = new HashMap<String, String>();
							paramMap.put("friendId", friendId);
							// Its reply reaches onTaskSucess under operFlag "deleteFriends"; the
							// local record is removed only there, after the server reports
							// success.
							deleteClient.get("/friendsAction.do?method=deleteFriends", paramMap, true, jumpDB);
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
			});
		}
	}

	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = jsonObject.getString("operFlag");
		
		if ("friendDetail".equals(operFlag)) {
			String status = jsonObject.getString("status");
			
			if ("true".equals(status)) {
				//昵称
				final String returnUserName = jsonObject.getString("userName");
				userNameTextView.setText(returnUserName);
				//性别
				sexPic.setVisibility(View.VISIBLE);
				// Only the values "男" and "女" pick an icon; any other value leaves sexPic visible
				// with whatever image the layout gives it.
				if ("男".equals(jsonObject.getString("sex"))) {
					sexPic.setImageResource(R.drawable.sex_men);
				} else if ("女".equals(jsonObject.getString("sex"))) {
					sexPic.setImageResource(R.drawable.sex_women);
				}
				//用户ID
				userIdTextView.setText(jsonObject.getString("userId"));
				//生日
				birthdayTextView.setText(jsonObject.getString("birthDay"));
				//省、城市
				String province = jsonObject.getString("province");
				String city = jsonObject.getString("city");
				// Each value shows what follows its first "-", e.g. "x-Beijing" shows "Beijing". A
				// value without "-", or an empty one, is shown as it is.
				pcTextView.setText(province.substring(province.indexOf("-") + 1) + "  " + city.substring(city.indexOf("-") + 1));
				
				//签名
				String userSign = jsonObject.getString("userSign");
				// An empty signature leaves userSignLinearLayout as the layout sets it, so no
				// blank signature row appears.
				if (!"".equals(userSign)) {
					((LinearLayout)findViewById(R.id.userSignLinearLayout)).setVisibility(View.VISIBLE);
					TextView userSignTextView = (TextView) findViewById(R.id.userSignTextView);
					userSignTextView.setText(userSign);
				}
				
				String planIsShow = jsonObject.getString("planIsShow");
				// Only "1" shows the plan entry; returnUserName is final so the click listener can
				// pass it along with friendId.
				if("1".equals(planIsShow)){
					//是否显示查看计划
					isShowSportsLinearLayout.setVisibility(View.VISIBLE);
					//查看计划
					isShowSportsLinearLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent jumpIntent = new Intent(FriendDetailActivity.this, FriendSportDetailActivity.class);
							//用户ID
							jumpIntent.putExtra("friendId", friendId);
							//用户昵称
							jumpIntent.putExtra("userName", returnUserName);
							startActivity(jumpIntent);
							overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
						}
					});
				}
				
				//头像
				final String touxiang = JumpHttpClient.BASE_URL + jsonObject.getString("touxiang");
				// The download runs off the main thread; the views are touched only in handler,
				// which runs on the thread that created it.
				new Thread() {
					public void run() {
						touxiangPic = Lib.getBitmapFromServer(touxiang);
						FriendDetailActivity.this.handler.sendEmptyMessage(0);
					}
				}.start();	
			} else {
				// The dialog is closed here because this branch never reaches handler, which
				// closes it on success.
				detailFriendCient.stopProgressDialog();
				String msg = jsonObject.getString("msg");
				showLongToast(msg);
			}
		} else if ("deleteFriends".equals(operFlag)) {
			String status = jsonObject.getString("status");
			
			if ("true".equals(status)) {
				//删除好友
				//删除好友数据库
				DBTools.deleteFriendInfo(jumpDB, DBTools.getCurrentUser(jumpDB).getUserId(), friendId);
				showLongToast("删除成功！");
				Intent data = new Intent();
				// Same result code 4 as backButtonOnClickListener, so the caller gets the same
				// code after a delete as after a plain back.
				setResult(4, data);
				finish();
				overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
			} else {
				showLongToast("删除失败！");
			}
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		// Any failed request, detail or delete, ends here; this method only shows the toast.
		showLongToast("网络不给力...");
	}
	
	@Override
	protected void onDestroy() {
		// 关闭本页打开的数据库
		jumpDB.close();
		super.onDestroy();
	}
	
	
	/**
	 * 头像信息
	 */
	private Handler handler = new Handler() {
		// Created with the activity, so it runs on the main thread; it sets the avatar only when
		// the download gave a bitmap, but reveals the profile either way.
		@Override
		public void handleMessage(Message msg) {	
			if(touxiangPic != null){
				touxiangImageView.setImageBitmap(touxiangPic);
			}
			mainLinearLayout.setVisibility(View.VISIBLE);
			detailFriendCient.stopProgressDialog();
		};
	};
	/**
	 * 回退按钮的监听
	 */
	private View.OnClickListener backButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			//返回上一页
			Intent data = new Intent();
			setResult(4, data);
			finish();
			overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		}
	};
}
