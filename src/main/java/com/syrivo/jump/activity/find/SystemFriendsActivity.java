/*
 * Lists friends recommended by the server and reacts to friend-add replies. onCreate reads the
 * current user from the local database and requests getSystemFriends. The reply is turned into row
 * maps and FriendBeans, and a worker thread downloads every avatar into picList before posting
 * message 1, which the handler uses to build the list adapter. An "addFirends" reply with status
 * "true" stores the friend locally, then a worker saves the avatar, updates the database, sends a
 * push notice on a further thread and posts message 2. After that reply, or a "exist" reply,
 * refreshListView drops that friend's row. Tapping a row opens FriendDetailActivity.
 */
package com.syrivo.jump.activity.find;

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
import com.syrivo.jump.activity.friends.FriendDetailActivity;
import com.syrivo.jump.adapter.SystemFriendListAdapter;
import com.syrivo.jump.bean.FriendBean;
import com.syrivo.jump.bean.UserTouxiangBean;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpActivityHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.common.jpush.JMessage;
import com.syrivo.jump.common.jpush.JPushClient;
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
 * 系统推荐好友展示页面
 */
public class SystemFriendsActivity extends BaseActivity {
	private List<FriendBean> friendQueryTouxiangList;
	private JumpActivityHttpClient queryClient;
	private ListView systemFriendsListView;
	/**
	 * One map per row, keyed friendId, touxiangPath, friendName and friendEditDate;
	 * refreshListView replaces it with a filtered copy.
	 */
	private List<HashMap<String, Object>> firendsListItem;
	/**
	 * Holds avatar bitmaps, each tagged with the friend id in its userId. It is filled by the
	 * worker thread in the same order as friendQueryTouxiangList.
	 */
	private List<UserTouxiangBean> picList;
	private SystemFriendListAdapter systemFriendListAdapter;
	private JumpDB jumpDB;
	private String userId;
	/**
	 * Holds the id of the friend last added or reported as existing; refreshListView removes that
	 * row.
	 */
	private String clearFriendId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initCommonParam(1, R.layout.system_friends, "系统推荐好友", "",
				null, null, null);
		jumpDB = new JumpDB(SystemFriendsActivity.this, "jump08.db", null,DataCenter.databaseVersion);
		userId = DBTools.getCurrentUser(jumpDB).getUserId();
		queryClient = new JumpActivityHttpClient(this, true, false);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("userId", userId);
		// The reply arrives in onTaskSucess with operFlag "getSystemFriends".
		queryClient.get("/friendsAction.do?method=getSystemFriends", paramMap,
				false, null);
		systemFriendsListView = (ListView) this.findViewById(R.id.systemFriendsListView);
		systemFriendsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View view,
							int currentI, long arg3) {
						// The friend id is read back from the tapped row's friendId TextView, not
						// looked up in firendsListItem by position.
						TextView friendIdTextView = (TextView) view
								.findViewById(R.id.friendId);
						final String friendId = friendIdTextView.getText()
								.toString();
						// 跳转到好友详情页面
						Intent jumpToFriendDetailIntent = new Intent(
								SystemFriendsActivity.this,
								FriendDetailActivity.class);
						jumpToFriendDetailIntent.putExtra("friendId", friendId);
						jumpToFriendDetailIntent.putExtra("operSrc", "addFriend");
						SystemFriendsActivity.this
								.startActivity(jumpToFriendDetailIntent);
						SystemFriendsActivity.this.overridePendingTransition(
								R.anim.activity_in_from_right,
								R.anim.activity_out_to_left);
					}
				});
	}

	public void onTaskSucess(String urlKey, String entityText) {
		JSONObject jsonReturnObject = JSONObject.fromObject(entityText);
		// operFlag selects the branch below; any other flag is ignored.
		String operFlag = (String) jsonReturnObject.get("operFlag");
		if ("getSystemFriends".equals(operFlag)) {
			// 处理查询系统推荐好友的展示操作
			JSONArray returnFriendJsonArray = JSONArray
					.fromObject(jsonReturnObject.get("friends"));
			// Each reply builds fresh lists, discarding those from any earlier reply.
			firendsListItem = new ArrayList<HashMap<String, Object>>();
			friendQueryTouxiangList = new ArrayList<FriendBean>();
			picList = new ArrayList<UserTouxiangBean>();
			for (int i = 0; i < returnFriendJsonArray.size(); i++) {
				JSONObject obj = (JSONObject) returnFriendJsonArray.get(i);
				final String friendId = (String) obj.get("friendId");
				String friendName = (String) obj.get("friendName");
				String friendEditDate = (String) obj.get("friendEditDate");
				String touxiang = (String) obj.get("touxiang");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("friendId", friendId);
				map.put("touxiangPath", touxiang);
				map.put("friendName", friendName);
				map.put("friendEditDate", friendEditDate);
				firendsListItem.add(map);
				// The avatar URL is the server prefix plus the returned path, so "/p/a.png" is
				// appended directly after SyriVoFrameWork.
				String touxiangStr = JumpHttpClient.BASE_URL
						+ touxiang;
				FriendBean fb = new FriendBean();
				fb.setUserId(userId);
				fb.setFriendId(friendId);
				fb.setFriendTouxiang(touxiangStr);
				friendQueryTouxiangList.add(fb);
			}
			// Avatars are downloaded off the main thread, one after another. The list is shown
			// only when all of them are done, and an entry is added even if the returned bitmap is
			// null.
			new Thread() {
				public void run() {
					for (int i = 0; i < friendQueryTouxiangList.size(); i++) {
						FriendBean fBean = friendQueryTouxiangList.get(i);
						Bitmap returnTouxiang = Lib
								.getBitmapFromServer(fBean
										.getFriendTouxiang());
						UserTouxiangBean touxaingBean = new UserTouxiangBean();
						touxaingBean.setUserId(fBean.getFriendId());
						touxaingBean.setTouxiangPic(returnTouxiang);
						picList.add(touxaingBean);
					}
					Message message = new Message();
					message.what = 1;
					// The handler was created on the main thread when the activity was
					// constructed, so message 1 is processed there.
					handler.sendMessage(message);
				};
			}.start();
		} else if ("addFirends".equals(operFlag)) {
			// 处理添加好友资讯时的逻辑操作
			String status = (String) jsonReturnObject.get("status");
			// Three statuses are handled: "true", "exist" and "false". Any other status does
			// nothing.
			if ("true".equals(status)) {
				// 添加成功，将信息处理更新到本地数据库中
				final String rFriendId = (String) jsonReturnObject
						.get("friendId");
				final String rFriendKey = (String) jsonReturnObject
						.get("friendKey");
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("friendKey", rFriendKey);
				paramMap.put("userId", userId);
				paramMap.put("friendId", rFriendId);
				paramMap.put("friendName", (String) jsonReturnObject
						.get("friendName"));
				// The friend is first stored with an empty avatar; the worker below fills in the
				// saved file path.
				paramMap.put("friendTouxiang", "");
				paramMap.put("lastModify", jsonReturnObject
						.getString("lastModify"));
				DBTools.insertFriendInfo(jumpDB, paramMap);
				final String touxiang = JumpHttpClient.BASE_URL
						+ jsonReturnObject.getString("touxiang");
				new Thread() {
					public void run() {
						Bitmap touxiangPic = Lib
								.getBitmapFromServer(touxiang);
						String friendTouxiangPath = "";
						// The avatar file goes under the app's internal files directory.
						String phonePath = getApplicationContext()
								.getFilesDir().getAbsolutePath();
						try {
							// If the download returns null, or saving it fails, an empty path is
							// written instead.
							if (touxiangPic != null) {
								friendTouxiangPath = SDCardTools
										.SaveFriendTouxiang(rFriendId,
												touxiangPic, phonePath);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						// 写入图片地址到表中
						DBTools.updateFriendTouxiang(jumpDB, userId,
								rFriendId, friendTouxiangPath);
						DBTools.updateTipStatus(jumpDB, userId,
								rFriendId, "0");
						final String currentUserName = DBTools.getCurrentUser(
								jumpDB).getUserName();
						// The push is sent on its own thread, so message 2 does not wait for it.
						new Thread(new Runnable() {
							public void run() {
								// 发送推送消息
								JMessage jMessage = new JMessage();
								jMessage
										.setSendno(1);
								jMessage.setReceiverValue(rFriendKey);
								JSONObject mesObj = new JSONObject();
								mesObj.put("n_title", "跳绳提示：");
								mesObj.put("n_content", currentUserName
										+ "已添加您为"
										+ DataCenter.CommonFriendName);
								jMessage.setMsgContent(mesObj.toString());
								JPushClient.pushMsg(jMessage);
							}
						}).start();
						// Set before message 2 is sent, so the handler's refreshListView removes
						// this friend.
						clearFriendId = rFriendId;
						Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);
					};
				}.start();
			} else if ("exist".equals(status)) {
				// 该用户已存在，对本地数据库进行更新
				String friendId = (String) jsonReturnObject.get("friendId");
				// 写入标志到表中
				DBTools.updateTipStatus(jumpDB, userId, friendId, "0");
				// This status is handled on the calling thread with no download. It drops the row
				// and shows the server's msg.
				clearFriendId = friendId;
				if (systemFriendListAdapter != null) {
					systemFriendListAdapter.stopProgressDialog();
				}
				this.refreshListView();
				String msg = (String) jsonReturnObject.get("msg");
				this.showLongToast(msg);
			} else if ("false".equals(status)) {
				// 添加好友操作失败
				if (systemFriendListAdapter != null) {
					systemFriendListAdapter.stopProgressDialog();
				}
				String msg = (String) jsonReturnObject.get("msg");
				this.showLongToast(msg);
			}
		}
	}

	public void onTaskFailure(String url, String errorMessage) {
		this.showLongToast("网络不给力...");
	}

	/**
	 * Message 1 binds the finished lists to a new adapter and closes the query dialog. Message 2
	 * closes the adapter's dialog, removes the added friend and confirms with a toast.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 处理展示查询到的系统推荐好友
				systemFriendListAdapter = new SystemFriendListAdapter(
						SystemFriendsActivity.this,picList, firendsListItem,
						R.layout.system_friends_list, new String[] {
								"friendId", "touxiangPath", "friendName",
								"friendEditDate" }, new int[] {
								R.id.friendId, R.id.touxiangPath,
								R.id.friendName, R.id.friendEditDate });
				systemFriendsListView.setAdapter(systemFriendListAdapter);
				queryClient.stopProgressDialog();
				break;
			case 2:
				if(systemFriendListAdapter != null){
					systemFriendListAdapter.stopProgressDialog();
				}
				// 更新界面，将数据刷新
				refreshListView();
				showLongToast("添加"+DataCenter.CommonFriendName+"成功！");
				break;
			default:
				break;
			}
		};
	};
	/**
	 * 刷新列表界面的展示
	 */
	private void refreshListView() {
		// Keeps every row except the one whose friendId equals clearFriendId. For example, ids A,
		// B, C with clearFriendId B leave A and C. If either value is null, the list is rebound
		// unchanged.
		if (firendsListItem != null && clearFriendId != null) {
			List<HashMap<String, Object>> newfirendsListItem = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < firendsListItem.size(); i++) {
				HashMap<String, Object> tempMap = firendsListItem.get(i);
				String friendId = (String) tempMap.get("friendId");
				if (!clearFriendId.equals(friendId)) {
					newfirendsListItem.add(tempMap);
				}
			}
			// Clearing the old list leaves the row maps intact, because the new list still refers
			// to them.
			firendsListItem.clear();
			firendsListItem = null;
			firendsListItem = newfirendsListItem;
		}
		// A new adapter is built instead of notifying the old one. picList is passed whole,
		// without filtering.
		systemFriendListAdapter = new SystemFriendListAdapter(this,picList,
				firendsListItem, R.layout.system_friends_list, new String[] {
						"friendId", "touxiangPath", "friendName",
						"friendEditDate" }, new int[] { R.id.friendId,
						R.id.touxiangPath, R.id.friendName, R.id.friendEditDate });
		systemFriendsListView.setAdapter(systemFriendListAdapter);
	}
}
