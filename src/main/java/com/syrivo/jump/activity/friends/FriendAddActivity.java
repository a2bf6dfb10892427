/*
 * An Android screen for finding users to befriend, with three tabs: a search box, a batch of
 * system-recommended users that can be swapped for another batch, and a list of all system users.
 * The tab buttons switch which area is visible, and the middle and right tabs fire a GET the first
 * time they are opened. onTaskSucess dispatches on the response's operFlag: list responses become
 * row maps plus avatar URL beans, and a background thread downloads the avatars and posts a
 * Message to handler, which rebuilds the adapter on the UI thread. An "addFirends" response stores
 * the friend locally, marks its tip status and drops that user from both lists through
 * clearFriendId. jumpDB, userId and the two HTTP clients are assigned only inside the middle and
 * right tab handlers, so the code that uses them expects one of those tabs to have been opened
 * first.
 */
package com.syrivo.jump.activity.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.adapter.SystemFriendListAdapter;
import com.syrivo.jump.bean.FriendBean;
import com.syrivo.jump.bean.UserTouxiangBean;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.common.jpush.JPushThread;
import com.syrivo.jump.common.system.SDCardTools;
import com.syrivo.jump.common.JumpHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 添加同摊好友
 *
 */
public class FriendAddActivity extends BaseActivity {
	/** 好友列表的View */
	private ListView systemFriendsListView, allFriendsListView;
	/**
	 * The three content areas behind the tabs; each tab handler makes exactly one of them VISIBLE
	 * and sets the other two to GONE.
	 */
	private LinearLayout queryLinearLayout,introduceLinearLayout,allLinearLayout;
	private Button leftButton,midButton,rightButton,changeSystemFriendsButton,changeAllFriendsButton;
	private EditText queryEditText;
	private Button queryButton;
	/** 换一批好友获取的用户ID字符串 */
	private String otherUserIds = "";
	/** 自动刷新的次数，超过三次清空otherUserIds */
	private int changeNum = 0;
	/** 按钮背景是否被选中 */  
	private boolean leftButtonFlag = true;
	private boolean midButtonFlag = false;
	private boolean rightButtonFlag = false;
	/** 列表显示的用户数据 */
	private List<HashMap<String, Object>> firendsListItem;
	/**
	 * Rows for the right tab, with the same keys as firendsListItem. It stays null until the first
	 * getAllSystemFriends response, and the right tab checks that null to load only once.
	 */
	private List<HashMap<String, Object>> allFirendsListItem;
	/**
	 * One bean per row holding BASE_URL plus the relative avatar path; the avatar download threads
	 * read these lists.
	 */
	private List<FriendBean> friendQueryTouxiangList , allFriendQueryTouxiangList;
	/**
	 * Avatars downloaded in the background, keyed by friend ID. They are appended off the UI
	 * thread and passed to the adapters only after the handler message arrives.
	 */
	private List<UserTouxiangBean> picList , allPicList;
	/**
	 * New adapters are created on every refresh and replace the old ones, so null means that list
	 * has never been shown.
	 */
	private SystemFriendListAdapter systemFriendListAdapter,allFriendsListAdapter;
	/**
	 * These are assigned only in the middle and right tab handlers. The change buttons and the
	 * handler's stopProgressDialog calls use them as they stand.
	 */
	private JumpActivityHttpClient queryClient,allQueryClient;
	/** 全局数据库类 */
	private JumpDB jumpDB;
	/** 请求列表的用户ID */
	private String userId;
	/** 界面刷新时用于过滤被移除的用户 */
	private String clearFriendId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up every view and listener; no network request runs until the middle or right tab
		// is tapped.
		super.onCreate(savedInstanceState);
		// 初始化头部信息
		initCommonParam(1, R.layout.friend_add, "添加"+DataCenter.CommonFriendName, "我的"+DataCenter.CommonFriendName, null,
				backButtonOnClickListener, null);
		// 三个切换区域的布局
		queryLinearLayout = (LinearLayout) findViewById(R.id.queryLinearLayout);
		introduceLinearLayout = (LinearLayout) findViewById(R.id.introduceLinearLayout);
		allLinearLayout = (LinearLayout) findViewById(R.id.allLinearLayout);
		// 好友列表的View初始化
		systemFriendsListView = (ListView) findViewById(R.id.systemFriendsListView);
		// 给摊位列表的ListView注册监听器
		systemFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int currentI,long arg3) {
				// 取出当前点击位置的数据
				TextView friendIdTextView = (TextView) view.findViewById(R.id.friendId);
				String friendId = friendIdTextView.getText().toString();
				// 跳转到摊位详情Activity
				Intent jumpToFriendDetailIntent = new Intent(
						FriendAddActivity.this, FriendDetailActivity.class);
				jumpToFriendDetailIntent.putExtra("friendId", friendId);
				// "addFriend" is passed as operSrc, so the detail screen receives the same value
				// from both list tabs.
				jumpToFriendDetailIntent.putExtra("operSrc", "addFriend");
				startActivity(jumpToFriendDetailIntent);
				overridePendingTransition(R.anim.activity_in_from_right,
						R.anim.activity_out_to_left);
			}
		});	
		// 好友列表的View初始化
		allFriendsListView = (ListView) findViewById(R.id.allFriendsListView);
		// 给摊位列表的ListView注册监听器
		allFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int currentI,long arg3) {
				// 取出当前点击位置的数据
				TextView friendIdTextView = (TextView) view.findViewById(R.id.friendId);
				String friendId = friendIdTextView.getText().toString();
				// 跳转到摊位详情Activity
				Intent jumpToFriendDetailIntent = new Intent(
						FriendAddActivity.this, FriendDetailActivity.class);
				jumpToFriendDetailIntent.putExtra("friendId", friendId);
				jumpToFriendDetailIntent.putExtra("operSrc", "addFriend");
				startActivity(jumpToFriendDetailIntent);
				overridePendingTransition(R.anim.activity_in_from_right,
						R.anim.activity_out_to_left);
			}
		});	
		/** 左中右三个按钮 */
		leftButton = (Button) findViewById(R.id.leftButton);
		// The left tab only shows the search area, so no data has to be loaded here.
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				leftButtonFlag = true;
				leftButton.setBackgroundResource(R.drawable.leftbluebuttonclick);  
				leftButton.setTextColor(getResources().getColor(R.color.white));  
				midButtonFlag = false;
				midButton.setBackgroundResource(R.drawable.midbluebutton);
				midButton.setTextColor(getResources().getColor(R.color.main_lightblue_color));  
				rightButtonFlag = false;
				rightButton.setBackgroundResource(R.drawable.rightbluebutton); 
				rightButton.setTextColor(getResources().getColor(R.color.main_lightblue_color));  
				queryLinearLayout.setVisibility(View.VISIBLE);
				introduceLinearLayout.setVisibility(View.GONE);
				allLinearLayout.setVisibility(View.GONE);
			}
		});	
		midButton = (Button) findViewById(R.id.midButton);
		midButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				leftButtonFlag = false;
				leftButton.setBackgroundResource(R.drawable.leftbluebutton);  
				leftButton.setTextColor(getResources().getColor(R.color.main_lightblue_color));
				midButtonFlag = true;
				midButton.setBackgroundResource(R.drawable.midbluebuttonclick);
				midButton.setTextColor(getResources().getColor(R.color.white));  
				rightButtonFlag = false;
				rightButton.setBackgroundResource(R.drawable.rightbluebutton);  
				rightButton.setTextColor(getResources().getColor(R.color.main_lightblue_color));
				queryLinearLayout.setVisibility(View.GONE);
				introduceLinearLayout.setVisibility(View.VISIBLE);
				allLinearLayout.setVisibility(View.GONE);
				// firendsListItem becomes non-null once the first getSystemFriends response is
				// parsed, so this request runs only until a batch has arrived. Later batches come
				// from changeSystemFriendsButton.
				if(firendsListItem == null){
					// 全局数据库类初始化
					jumpDB = new JumpDB(FriendAddActivity.this, "jump08.db", null, DataCenter.databaseVersion);
					// The current user's ID is read from the local database and reused by every
					// later request and database write in this screen.
					userId = DBTools.getCurrentUser(jumpDB).getUserId();
					// 加载系统大咖好友请求Task
					queryClient = new JumpActivityHttpClient(FriendAddActivity.this, true, false);
					// JSON参数
					Map paramMap = new HashMap();
					paramMap.put("userId", userId);
					// 执行Task任务
					queryClient.get("/friendsAction.do?method=getSystemFriends",paramMap,false,null);
				}
			}
		});	
		rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				leftButtonFlag = false;
				leftButton.setBackgroundResource(R.drawable.leftbluebutton);  
				leftButton.setTextColor(getResources().getColor(R.color.main_lightblue_color));  
				midButtonFlag = false;
				midButton.setBackgroundResource(R.drawable.midbluebutton);  
				midButton.setTextColor(getResources().getColor(R.color.main_lightblue_color));  
				rightButtonFlag = true;
				rightButton.setBackgroundResource(R.drawable.rightbluebuttonclick);
				rightButton.setTextColor(getResources().getColor(R.color.white));  
				queryLinearLayout.setVisibility(View.GONE);
				introduceLinearLayout.setVisibility(View.GONE);
				allLinearLayout.setVisibility(View.VISIBLE);		
				// Same lazy-load rule as the middle tab, keyed on allFirendsListItem.
				if(allFirendsListItem == null){
					// 全局数据库类初始化
					jumpDB = new JumpDB(FriendAddActivity.this, "jump08.db", null, DataCenter.databaseVersion);
					userId = DBTools.getCurrentUser(jumpDB).getUserId();
					// 加载系统大咖好友请求Task
					allQueryClient = new JumpActivityHttpClient(FriendAddActivity.this, true, false);
					// JSON参数
					Map paramMap = new HashMap();
					paramMap.put("userId", userId);
					// 执行Task任务
					allQueryClient.get("/friendsAction.do?method=getAllSystemFriends",paramMap,false,null);
				}
			}
		});	
		changeSystemFriendsButton = (Button) findViewById(R.id.changeSystemFriendsButton);
		changeSystemFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// JSON参数
				Map paramMap = new HashMap();
				paramMap.put("userId", userId);
				// The IDs collected from earlier batches go along with this request. They have the
				// form "'a','b'," and are reset in onTaskSucess after too many refreshes or a
				// short batch.
				paramMap.put("otherUserIds", otherUserIds);
				// 执行Task任务
				queryClient.get("/friendsAction.do?method=getSystemFriends",paramMap,false,null);
			}
		});	
		changeAllFriendsButton = (Button) findViewById(R.id.changeAllFriendsButton);
		changeAllFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// JSON参数
				Map paramMap = new HashMap();
				// The all-users reload sends only userId, so no list of earlier IDs goes with it.
				paramMap.put("userId", userId);
				// 执行Task任务
				allQueryClient.get("/friendsAction.do?method=getAllSystemFriends",paramMap,false,null);
			}
		});	
		
		queryEditText = (EditText) findViewById(R.id.queryEditText);
		queryButton = (Button) findViewById(R.id.queryButton);
		queryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed, so a query of only spaces counts as empty and shows the toast
				// instead of opening the result list.
				String queryUserId = queryEditText.getText().toString().trim();
				if("".equals(queryUserId)){
					showLongToast("查询用户名不能为空哦~");
				}else{				
					// 跳转到摊位详情Activity
					Intent jumpToQueryListIntent = new Intent(
							FriendAddActivity.this, FriendQueryListActivity.class);
					jumpToQueryListIntent.putExtra("friendId", queryUserId);
					startActivity(jumpToQueryListIntent);
					overridePendingTransition(R.anim.activity_in_from_right,
							R.anim.activity_out_to_left);
				}
			}
		});	
	}
	
	/**
	 * 返回按钮监听器
	 */
	private View.OnClickListener backButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent data=new Intent();
			// Result code 1 with an empty Intent. The back key path in onKeyDown sets the same
			// result, so the caller sees no difference between the two.
			setResult(1,data);
			finish();
			overridePendingTransition(R.anim.activity_in_from_left,
					R.anim.activity_out_to_right);
		}
	};
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first press of back is handled (repeat count 0). The method returns false for
    	// every key, so no event is reported as consumed here.
    	if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0)
    	{
    		Intent data=new Intent();
			setResult(1,data);
			finish();
			overridePendingTransition(R.anim.activity_in_from_left,
					R.anim.activity_out_to_right);
    	}
		return false;
	}
	@Override
	public void onTaskSucess(String tag, String result) {
		// 获取相关网络请求信息
		JSONObject jsonReturnObject = JSONObject.fromObject(result);
		// operFlag picks the branch; a response with any other operFlag is ignored.
		String operFlag= (String) jsonReturnObject.get("operFlag");
		if("getSystemFriends".equals(operFlag)){ // 系统大咖好友列表
			/** 好友JSON对象数组 */
			JSONArray returnFriendJsonArray = JSONArray.fromObject(jsonReturnObject.get("friends"));
			// All three lists are replaced rather than appended to, so each batch fully replaces
			// the previous rows and avatars.
			firendsListItem = new ArrayList<HashMap<String, Object>>();
			friendQueryTouxiangList = new ArrayList<FriendBean>();
			picList = new ArrayList<UserTouxiangBean>();
			for (int i = 0; i < returnFriendJsonArray.size(); i++) {
				JSONObject obj = (JSONObject) returnFriendJsonArray.get(i);
				String friendId = (String) obj.get("friendId");
				String friendName = (String) obj.get("friendName");
				String friendEditDate = (String) obj.get("friendEditDate");
				String touxiang = (String) obj.get("touxiang");
				String type = (String) obj.get("type");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("friendId", friendId);
				map.put("touxiangPath", touxiang);
				map.put("friendName", friendName);
				map.put("friendEditDate", friendEditDate);
				map.put("type", type);
				firendsListItem.add(map);
				// 各好友用户ID字符串拼装
				otherUserIds += "'" + friendId +"'" + ",";
				String touxiangStr = JumpHttpClient.BASE_URL + touxiang;
				FriendBean fb = new FriendBean();
				fb.setUserId(userId);
				fb.setFriendId(friendId);
				fb.setFriendTouxiang(touxiangStr);
				friendQueryTouxiangList.add(fb);
			}
			// 刷新次数判定，并清空已获取的用户ID
			changeNum++;
			// Example: the first batch holds 10 IDs, so split gives 10 parts (the trailing empty
			// part is dropped), changeNum is 1 and 10 < 10 is false, so the IDs are kept. With
			// only 8 IDs, 8 < 10 resets them. On the fourth batch changeNum is 4 > 3, which always
			// resets. If nothing was collected, "".split(",") has length 1, so the IDs reset as
			// well.
			if(changeNum > 3 || otherUserIds.split(",").length < (changeNum*10)){
				changeNum = 0;
				otherUserIds = "";
			}
			// Avatars are downloaded one by one on this thread. The loop reads the list fields at
			// run time, so a newer response that replaces them changes what the thread iterates.
			// Message 1 tells the handler to bind the rows.
			new Thread() {
				@Override
				public void run() {
					for(int i = 0 ; i < friendQueryTouxiangList.size() ; i++){
						FriendBean fBean = friendQueryTouxiangList.get(i);
						Bitmap returnTouxiang = Lib.getBitmapFromServer(fBean.getFriendTouxiang());
						UserTouxiangBean touxaingBean = new UserTouxiangBean();
						touxaingBean.setUserId(fBean.getFriendId());
						touxaingBean.setTouxiangPic(returnTouxiang);
						picList.add(touxaingBean);
					}
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}.start();
		}else if("getAllSystemFriends".equals(operFlag)){ // 全部系统好友列表
			/** 好友JSON对象数组 */
			JSONArray returnFriendJsonArray = JSONArray.fromObject(jsonReturnObject.get("friends"));
			allFirendsListItem = new ArrayList<HashMap<String, Object>>();
			allFriendQueryTouxiangList = new ArrayList<FriendBean>();
			allPicList = new ArrayList<UserTouxiangBean>();
			for (int i = 0; i < returnFriendJsonArray.size(); i++) {
				JSONObject obj = (JSONObject) returnFriendJsonArray.get(i);
				String friendId = (String) obj.get("friendId");
				String friendName = (String) obj.get("friendName");
				String friendEditDate = (String) obj.get("friendEditDate");
				String touxiang = (String) obj.get("touxiang");
				// In this list the "type" key holds the JSON "location" value, so the shared row
				// layout shows location where the other list shows type.
				String type = (String) obj.get("location");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("friendId", friendId);
				map.put("touxiangPath", touxiang);
				map.put("friendName", friendName);
				map.put("friendEditDate", friendEditDate);
				map.put("type", type);
				allFirendsListItem.add(map);
				String touxiangStr = JumpHttpClient.BASE_URL + touxiang;
				FriendBean fb = new FriendBean();
				fb.setUserId(userId);
				fb.setFriendId(friendId);
				fb.setFriendTouxiang(touxiangStr);
				allFriendQueryTouxiangList.add(fb);
			}
			new Thread() {
				@Override
				public void run() {
					for(int i = 0 ; i < allFriendQueryTouxiangList.size() ; i++){
						FriendBean fBean = allFriendQueryTouxiangList.get(i);
						Bitmap returnTouxiang = Lib.getBitmapFromServer(fBean.getFriendTouxiang());
						UserTouxiangBean touxaingBean = new UserTouxiangBean();
						touxaingBean.setUserId(fBean.getFriendId());
						touxaingBean.setTouxiangPic(returnTouxiang);
						allPicList.add(touxaingBean);
					}
					Message message = new Message();
					// Message 3 is the all-users counterpart of message 1 and binds the right
					// tab's adapter.
					message.what = 3;
					handler.sendMessage(message);
				}
			}.start();
		} else if("addFirends".equals(operFlag)){ // 添加同摊好友
			/** 查询成功标志位 */
			String status = (String) jsonReturnObject.get("status");
			// status is "true", "exist" or "false"; any other value does nothing, and no progress
			// dialog is stopped in that case.
			if("true".equals(status)){
				final String rFriendId = (String) jsonReturnObject.get("friendId");
				/** 请求用户被请求用户关系 */
				final String rFriendKey = (String) jsonReturnObject.get("friendKey");
			    // 插入对方为好友
			    Map paramMap = new HashMap();
			    paramMap.put("friendKey", rFriendKey);
			    paramMap.put("userId", userId);
			    paramMap.put("friendId", rFriendId);
			    paramMap.put("friendName", (String) jsonReturnObject.get("friendName"));
			    // The friend row is first inserted with an empty avatar; the background thread
			    // below fills in the saved file path afterwards.
			    paramMap.put("friendTouxiang", "");
			    // 最后修改时间记录
			    paramMap.put("lastModify", jsonReturnObject.getString("lastModify"));
			    DBTools.insertFriendInfo(jumpDB, paramMap);
			    // 下载好友的头像，更新数据库。修改同摊标识
			    final String touxiang = JumpHttpClient.BASE_URL + jsonReturnObject.getString("touxiang"); 
				// Download, save, database updates and the push all run off the UI thread because
				// they block. Message 2 is sent only after all of them finish.
				new Thread(){
					@Override
					public void run() {
						/** 网络获取图片 */
						Bitmap touxiangPic = Lib.getBitmapFromServer(touxiang);
						/** 好友照片本地路径 */
						String friendTouxiangPath = "";
						/** 手机路径 */
						String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
						try {
							// When the download returns null or saving it fails, an empty path is
							// stored, and the tip status is still updated.
							if(touxiangPic != null){
								friendTouxiangPath = SDCardTools.SaveFriendTouxiang(rFriendId,touxiangPic,phonePath);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// If the download returned null or saving threw, friendTouxiangPath is
						// still "" and an empty path is written.
						DBTools.updateFriendTouxiang(jumpDB, userId, rFriendId, friendTouxiangPath);
						// 标识跟好友是同摊友变的
						DBTools.updateTipStatus(jumpDB, userId, rFriendId, "0");
						String currentUserName = DBTools.getCurrentUser(jumpDB).getUserName();
						// JPush推送消息
						new JPushThread(rFriendKey, currentUserName).start();
						// clearFriendId must be set before message 2 is sent, because the
						// handler's refresh methods read it to drop the added user.
						clearFriendId = rFriendId;
						Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);						
					}	
				}.start();
			}else if("exist".equals(status)){
				String friendId =  (String) jsonReturnObject.get("friendId");
				// The user is already a friend, so only the tip status is updated and the rows are
				// removed. There is no insert, avatar download or push. This runs on the calling
				// thread, unlike the "true" branch.
				DBTools.updateTipStatus(jumpDB, userId, friendId, "0");
				clearFriendId = friendId;
				if(systemFriendListAdapter != null){
					systemFriendListAdapter.stopProgressDialog();
				}
				if(allFriendsListAdapter != null){
					allFriendsListAdapter.stopProgressDialog();
				}
				refreshListView();
				refreshAllListView();
				String msg = (String) jsonReturnObject.get("msg");
				showLongToast(msg);
			}else if("false".equals(status)){
				if(systemFriendListAdapter != null){
					systemFriendListAdapter.stopProgressDialog();
				}
				if(allFriendsListAdapter != null){
					allFriendsListAdapter.stopProgressDialog();
				}
				// The adapters may not exist if only one tab was opened, hence the null checks
				// before stopping their dialogs.
				String msg = (String) jsonReturnObject.get("msg");
				showLongToast(msg);
			}
		}
	}
	@Override
	public void onTaskFailure(String tag, String result) {
		// Every failed request, whatever its tag, only shows this toast.
		showLongToast("网络不给力...");
	}
	/**
	 * what codes: 1 binds the recommended list, 2 finishes an add, 3 binds the all-users list.
	 * Running on the main looper lets these touch views that the worker threads cannot.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 刷新后台数据到视图
				refreshListAdapter();
				// 取消进度条
				queryClient.stopProgressDialog();
				break;
			case 2:
				if(systemFriendListAdapter != null){
					systemFriendListAdapter.stopProgressDialog();
				}
				if(allFriendsListAdapter != null){
					allFriendsListAdapter.stopProgressDialog();
				}
				// Both lists are filtered, because the added user may appear in the recommended
				// batch and in the all-users list at once.
				refreshListView();
				refreshAllListView();
				showLongToast("添加"+DataCenter.CommonFriendName+"成功！");
				break;
			case 3:
				// 刷新后台数据到视图
				refreshAllListAdapter();
				// 取消进度条
				allQueryClient.stopProgressDialog();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 刷新列表视图（显示系统账号的列表，过滤已移除的用户）
	 */
	private void refreshListView(){
		// Does nothing until rows exist and an add has completed. Example: IDs [a, b, c] with
		// clearFriendId b leave [a, c]; an ID not in the list leaves all rows.
		if(firendsListItem == null || clearFriendId == null){
			return;
		}else{
			List<HashMap<String, Object>> newfirendsListItem = new ArrayList<HashMap<String, Object>>();
			for(int i = 0 ; i < firendsListItem.size() ; i++){
				HashMap<String, Object> tempMap = firendsListItem.get(i);
				String friendId = (String) tempMap.get("friendId");
				// clearFriendId is compared against each row's ID, so null row IDs are kept
				// without throwing.
				if(!clearFriendId.equals(friendId)){
					newfirendsListItem.add(tempMap);
				}
			}
			// The old list object is emptied before the new one takes its place, and the adapter
			// is rebuilt right after. picList is not filtered, so avatars for removed users remain
			// in it.
			firendsListItem.clear();
			firendsListItem = null;
			firendsListItem = newfirendsListItem;
			refreshListAdapter();
		}
	}
	/**
	 * 刷新全部好友列表视图（过滤已移除的用户）
	 */
	private void refreshAllListView(){
		// Same filter as refreshListView, applied to the right tab's rows.
		if(allFirendsListItem == null || clearFriendId == null){
			return;
		}else{
			List<HashMap<String, Object>> newfirendsListItem = new ArrayList<HashMap<String, Object>>();
			for(int i = 0 ; i < allFirendsListItem.size() ; i++){
				HashMap<String, Object> tempMap = allFirendsListItem.get(i);
				String friendId = (String) tempMap.get("friendId");
				if(!clearFriendId.equals(friendId)){
					newfirendsListItem.add(tempMap);
				}
			}
			// As above, the previous list is emptied before the new one replaces it, and
			// refreshAllListAdapter then binds a fresh adapter with allPicList.
			allFirendsListItem.clear();
			allFirendsListItem = null;
			allFirendsListItem = newfirendsListItem;
			refreshAllListAdapter();
		}
	}

	/**
	 * 刷新列表数据
	 */
	private void refreshListAdapter(){
		// 将数据装载到ListAdaper
		systemFriendListAdapter = new SystemFriendListAdapter(this,picList,
				firendsListItem, R.layout.system_friends_list,
				new String[] { "friendId", "touxiangPath",
						"friendName", "friendEditDate" ,"type"}, new int[] {
						R.id.friendId, R.id.touxiangPath, R.id.friendName,
						R.id.friendEditDate ,R.id.type});
		// 显示到显示列表中
		systemFriendsListView.setAdapter(systemFriendListAdapter);
	}
	/**
	 * 刷新列表数据
	 */
	private void refreshAllListAdapter(){
		// 将数据装载到ListAdaper
		allFriendsListAdapter = new SystemFriendListAdapter(this,allPicList,
				allFirendsListItem, R.layout.system_friends_list,
				new String[] { "friendId", "touxiangPath",
						"friendName", "friendEditDate" ,"type"}, new int[] {
						R.id.friendId, R.id.touxiangPath, R.id.friendName,
						R.id.friendEditDate ,R.id.type});
		// 显示到显示列表中
		allFriendsListView.setAdapter(allFriendsListAdapter);
	}
}
