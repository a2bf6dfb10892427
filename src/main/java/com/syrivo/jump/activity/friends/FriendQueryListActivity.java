/*
 * Searches for friends by a query id, lists the matches and handles the reply to adding one of
 * them. onCreate reads the query id from the intent and the current user from the local database,
 * then sends the query; onTaskSucess turns the "getFriendQueryList" reply into row maps and avatar
 * URLs, and a background thread downloads every avatar before handler builds the list adapter. An
 * "addFirends" reply stores the new friend locally, then a thread saves the avatar to app storage,
 * updates the database, starts a JPushThread notification and signals handler to report success.
 * Tapping a row opens FriendDetailActivity with the "queryFriend" source.
 */
package com.syrivo.jump.activity.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.adapter.QueryFriendListAdapter;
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
 * 好友查询列表
 */
public class FriendQueryListActivity extends BaseActivity{
	
	private TextView queryFirendsListHint;
	
	private ListView queryFriendsListView;
	
	private QueryFriendListAdapter queryFriendListAdapter;
	
	/**
	 * One map per result row, keyed by the names bound in refreshListAdapter; rebuilt on each
	 * query reply.
	 */
	private List<HashMap<String,Object>> firendsListItem;
	
	/**
	 * Pairs each result's friend id with its full avatar URL; read only by the download thread.
	 */
	private List<FriendBean> friendQueryTouxiangList;
	
	/**
	 * Filled by the download thread in the same order as firendsListItem, then handed to the
	 * adapter; handler builds the adapter only after the thread has finished adding to it.
	 */
	private List<UserTouxiangBean> picList;
	
	private JumpActivityHttpClient queryClient;
	
	private JumpDB jumpDB;
	/**
	 * The value that was searched for, sent as "friendId" in the query request.
	 */
	private String friendId;
	private String userId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		//加载头部
		initCommonParam(
				1,
				R.layout.friend_query_list, 
				"查询结果", 
				"添加" + DataCenter.CommonFriendName, 
				null, 
				null,
				null);
		
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		
		Intent returnIntent = getIntent();
		//好友ID
		friendId = returnIntent.getStringExtra("friendId");
		//自己ID
		userId = DBTools.getCurrentUser(jumpDB).getUserId();	
		
		queryFirendsListHint = (TextView) findViewById(R.id.queryFirendsListHint);
		queryFriendsListView = (ListView) findViewById(R.id.queryFriendsListView);
		queryFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				// Reads the id from the row's friendId view, which refreshListAdapter binds from
				// the "friendId" key, not from the outer friendId field that holds the search
				// value.
				TextView friendIdTextView = (TextView) view.findViewById(R.id.friendId);
				String friendId = friendIdTextView.getText().toString();
				
				Intent jumpToFriendDetailIntent = new Intent(FriendQueryListActivity.this, FriendDetailActivity.class);
				jumpToFriendDetailIntent.putExtra("friendId", friendId);
				jumpToFriendDetailIntent.putExtra("operSrc", "queryFriend");
				startActivity(jumpToFriendDetailIntent);
				overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
			}
		});
		
		queryClient = new JumpActivityHttpClient(this, true, false);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("friendId", friendId);
		paramMap.put("userId", userId);
		// Reply arrives in onTaskSucess under operFlag "getFriendQueryList"; the progress dialog
		// stays open until handler case 1 or the empty-result branch closes it.
		queryClient.get("/friendsAction.do?method=getFriendQueryList", paramMap, false, null);
	}

	@Override
	public void onTaskSucess(String tag, String result) {
		JSONObject jsonReturnObject = JSONObject.fromObject(result);
		String operFlag = (String) jsonReturnObject.get("operFlag");
		
		if ("getFriendQueryList".equals(operFlag)) {
			JSONArray returnFriendJsonArray = JSONArray.fromObject(jsonReturnObject.get("friends"));
			
			// With no matches the list is not shown and queryFirendsListHint appears instead.
			if (returnFriendJsonArray.size() != 0) {
				queryFriendsListView.setVisibility(View.VISIBLE);
				firendsListItem = new ArrayList<HashMap<String,Object>>();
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
					//这里存的是头像存放到服务器的位置
					map.put("touxiangPath", touxiang);
					map.put("friendName", friendName);
					map.put("friendEditDate", friendEditDate);
					map.put("type", type);
					firendsListItem.add(map);
					
					// Server paths are relative, so JumpHttpClient.BASE_URL is prefixed before the
					// download.
					String touxiangStr = JumpHttpClient.BASE_URL + touxiang;
					FriendBean fb = new FriendBean();
					fb.setUserId(userId);
					fb.setFriendId(friendId);
					fb.setFriendTouxiang(touxiangStr);
					friendQueryTouxiangList.add(fb);
				}
				
				//获取头像
				new Thread() {
					@Override
					public void run() {
						// Avatars are fetched one after another; each result gets a bean whatever
						// the download returns, so picList keeps the same size and order as
						// firendsListItem.
						for(int i = 0; i < friendQueryTouxiangList.size(); i++) {
							FriendBean fBean = friendQueryTouxiangList.get(i);
							Bitmap returnTouxiang = Lib.getBitmapFromServer(fBean.getFriendTouxiang());
							UserTouxiangBean touxaingBean = new UserTouxiangBean();
							touxaingBean.setUserId(fBean.getFriendId());
							touxaingBean.setTouxiangPic(returnTouxiang);
							picList.add(touxaingBean);
						}
						
						Message message = new Message();
						message.what = 1;
						// what 1 tells handler to build the adapter from the finished lists.
						handler.sendMessage(message);	
					}
				}.start();
			} else {
				queryClient.stopProgressDialog();
				queryFirendsListHint.setVisibility(View.VISIBLE);
			}
		} else if ("addFirends".equals(operFlag)) {
			String status = (String) jsonReturnObject.get("status");
			if("true".equals(status)){
				
				final String rFriendId = (String) jsonReturnObject.get("friendId");
				final String rFriendKey = (String) jsonReturnObject.get("friendKey");
				
				//存入数据库
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("friendKey", rFriendKey);
				paramMap.put("userId", userId);
				paramMap.put("friendId", rFriendId);
				paramMap.put("friendName", (String) jsonReturnObject.get("friendName"));
				// The avatar path starts empty and is filled by the thread below once the image
				// has been saved locally.
				paramMap.put("friendTouxiang", "");
				paramMap.put("lastModify", jsonReturnObject.getString("lastModify"));
				DBTools.insertFriendInfo(jumpDB, paramMap);
				
				final String touxiang = JumpHttpClient.BASE_URL + jsonReturnObject.getString("touxiang");
				//存储
				new Thread(){
					@Override
					public void run() {
						Bitmap touxiangPic = Lib.getBitmapFromServer(touxiang);
						String friendTouxiangPath = "";
						// The avatar file goes under the app's private files directory.
						String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
						try {							
							if (touxiangPic != null) {
								friendTouxiangPath = SDCardTools.SaveFriendTouxiang(rFriendId, touxiangPic, phonePath);
							}
						} catch (IOException e) {
							// A failed save leaves the path "" as well; both database updates
							// still follow.
							e.printStackTrace();
						}
						//更新好友数据
						DBTools.updateFriendTouxiang(jumpDB, userId, rFriendId, friendTouxiangPath);
						//更新提示
						DBTools.updateTipStatus(jumpDB, userId, rFriendId, "0");
						
						//发通知
						String currentUserName = DBTools.getCurrentUser(jumpDB).getUserName();
						// The notification goes to the new friend's key and carries the current
						// user's name, and is started only after both database updates.
						new JPushThread(rFriendKey, currentUserName).start();
						
						//更新布局
						Message message = new Message();
						// what 2 tells handler to close the adapter's dialog and show the success
						// toast.
						message.what = 2;
						handler.sendMessage(message);
					}
				}.start();	
				
			} else if ("exist".equals(status)) {

				//更新提示
				String friendId = (String) jsonReturnObject.get("friendId");
				// An already-existing friend still has its tip status set to "0", as a newly added
				// one does.
				DBTools.updateTipStatus(jumpDB, userId, friendId, "0");
				
				// The adapter exists only after a query reply with matches, so its dialog is
				// closed only when it does.
				if(queryFriendListAdapter != null) {
					queryFriendListAdapter.stopProgressDialog();
				}
				String msg = (String) jsonReturnObject.get("msg");
				showLongToast(msg);
			} else if("false".equals(status)) {
				if(queryFriendListAdapter != null) {
					queryFriendListAdapter.stopProgressDialog();
				}
				String msg = (String) jsonReturnObject.get("msg");
				showLongToast(msg);
			}
		}  
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		// The failure may come from the query or from an add, so both dialogs are closed; the null
		// check covers a failure before any list was built.
		queryClient.stopProgressDialog();
		if(queryFriendListAdapter != null) {
			queryFriendListAdapter.stopProgressDialog();
		}
		showLongToast("网络不给力...");
	}
	
	private void refreshListAdapter() {
		// A new adapter is built on every call; the key and view-id arrays pair by position, so
		// "friendName" fills R.id.friendName and "type" fills R.id.type.
		queryFriendListAdapter = new QueryFriendListAdapter(this, 
				picList, 
				firendsListItem,
				R.layout.friend_query_item_list,
				new String[] {"friendId","touxiangPath", "friendName", "friendEditDate", "type"},
				new int[] {R.id.friendId,R.id.touxiangPath ,R.id.friendName, R.id.friendEditDate, R.id.type});
		queryFriendsListView.setAdapter(queryFriendListAdapter);
	}
	
	private Handler handler = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				refreshListAdapter();
				queryClient.stopProgressDialog();
				break;
			case 2:
				if(queryFriendListAdapter != null) {
					queryFriendListAdapter.stopProgressDialog();
				}
				showLongToast("添加" + DataCenter.CommonFriendName + "成功！");
				break;
			default:
				break;
			}
		}	
	};
}
