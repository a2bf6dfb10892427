/*
 * Lists the current user's pending new-friend tips from the local database and lets the user open
 * a tip, clear the list, or finish adding a friend. freshListView reads the tips of the user
 * returned by DBTools.getCurrentUser and rebuilds both the row maps and the TipsListAdapter,
 * replacing the adapter each time. Replies tagged addFirends reach onTaskSucess. On a true reply
 * the friend is stored at once, and a worker thread downloads the avatar, updates the database and
 * sends a push. The worker then posts to handler so the list is refreshed on the main thread.
 */
package com.syrivo.jump.activity.friends;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.adapter.TipsListAdapter;
import com.syrivo.jump.bean.FriendBean;
import com.syrivo.jump.common.DataCenter;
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

import net.sf.json.JSONObject;

/**
 * 
 * @memo 用途：添加新的跳友的提示页面
 */
public class FriendTipsActivity extends BaseActivity {

	/** 数据库操作对象 */
	private JumpDB jumpDB;

	/** 数据列表 */
	private List tipsListItem;
	/** 数据列表适配器对象 */
	private TipsListAdapter tipsListItemAdapter;
	/** 界面ListView组件 */
	private ListView tipListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two listener fields are set when the activity object is constructed, before onCreate
		// runs, so they are not null when passed here.
		this.initCommonParam(2, R.layout.friend_tips, "新的" + DataCenter.CommonFriendName, "我的" + DataCenter.CommonFriendName, "清空", this.backButtonOnClickListener, this.submitButtonOnClickListener);

		this.jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);

		this.tipListView = (ListView) this.findViewById(R.id.tipListView);

		this.freshListView();

		// 添加点击
		this.tipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// friendId is read back from the row's R.id.friendId view, which freshListView
				// binds to each tip's friendId. The detail screen is also given operSrc set to
				// friendTips.
				TextView friendIdTextView = (TextView) view.findViewById(R.id.friendId);
				String friendId = friendIdTextView.getText().toString();
				Intent jumpToFriendDetailIntent = new Intent(FriendTipsActivity.this, FriendDetailActivity.class);
				jumpToFriendDetailIntent.putExtra("friendId", friendId);
				jumpToFriendDetailIntent.putExtra("operSrc", "friendTips");
				FriendTipsActivity.this.startActivity(jumpToFriendDetailIntent);
				FriendTipsActivity.this.overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
			}

		});

	}

	private View.OnClickListener backButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent data = new Intent();
			// 结果码设置成3
			setResult(3, data);
			FriendTipsActivity.this.finish();
			FriendTipsActivity.this.overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		}
	};

	protected View.OnClickListener submitButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(FriendTipsActivity.this);
			builder.setTitle("提示");
			builder.setMessage("您是否要清空新的" + DataCenter.CommonFriendName + "列表？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Clears the tips stored for the current user, then rebuilds the list from the
					// database.
					DBTools.deleteTipList(FriendTipsActivity.this.jumpDB, DBTools.getCurrentUser(FriendTipsActivity.this.jumpDB).getUserId());
					FriendTipsActivity.this.freshListView();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			Dialog tempDialog = builder.create();
			tempDialog.show();
		}
	};

	/**
	 * The handler is created along with the activity, so it is bound to the main thread's Looper.
	 * The avatar worker posts what 1 here because views may only be changed on the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (FriendTipsActivity.this.tipsListItemAdapter != null) {
						// The progress dialog is stopped before freshListView, because that call
						// replaces tipsListItemAdapter with a new adapter and the old one's dialog
						// could no longer be reached.
						FriendTipsActivity.this.tipsListItemAdapter.stopProgressDialog();
					}
					FriendTipsActivity.this.showLongToast("添加" + DataCenter.CommonFriendName + "成功！");
					FriendTipsActivity.this.freshListView();
					break;
			}
		}
	};

	@Override
	public void onTaskSucess(String tag, String result) {
		final JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = (String) jsonObject.get("operFlag");
		if ("addFirends".equals(operFlag)) {
			String status = (String) jsonObject.get("status");
			if ("true".equals(status)) {
				// 跳友保存成功，下载跳友头像
				final String rFriendId = (String) jsonObject.get("friendId");

				final String rFriendKey = jsonObject.getString("friendKey");
				Map paramMap = new HashMap();
				paramMap.put("userId", DBTools.getCurrentUser(this.jumpDB).getUserId());
				paramMap.put("friendKey", rFriendKey);
				paramMap.put("friendId", rFriendId);
				paramMap.put("friendName", (String) jsonObject.get("friendName"));
				paramMap.put("friendTouxiang", "");
				paramMap.put("lastModify", jsonObject.getString("lastModify"));
				DBTools.insertFriendInfo(this.jumpDB, paramMap);

				// The reply's touxiang is a relative path, joined here to the client's base URL.
				final String touxiang = JumpHttpClient.BASE_URL + jsonObject.getString("touxiang");

				// The download runs on its own thread because network I/O must stay off the main
				// thread. The values it uses are final locals so the anonymous class can capture
				// them.
				new Thread() {
					@Override
					public void run() {
						Bitmap touxiangPic = Lib.getBitmapFromServer(touxiang);
						String friendTouxiangPath = "";

						String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
						// If saving throws IOException, the empty path is written too, and the tip
						// status is still updated.
						try {
							if (touxiangPic != null) {
								friendTouxiangPath = SDCardTools.SaveFriendTouxiang(rFriendId, touxiangPic, phonePath);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						DBTools.updateFriendTouxiang(FriendTipsActivity.this.jumpDB, DBTools.getCurrentUser(FriendTipsActivity.this.jumpDB).getUserId(), rFriendId, friendTouxiangPath);
						// The tip is set to status 0 here, on the true path, and also on the exist
						// path below.
						DBTools.updateTipStatus(FriendTipsActivity.this.jumpDB, DBTools.getCurrentUser(FriendTipsActivity.this.jumpDB).getUserId(), rFriendId, "0");

						String currentUserName = DBTools.getCurrentUser(FriendTipsActivity.this.jumpDB).getUserName();
						// The push goes to the added friend's friendKey and carries the current
						// user's name.
						new JPushThread(rFriendKey, currentUserName).start();

						Message message = new Message();
						message.what = 1;
						FriendTipsActivity.this.handler.sendMessage(message);

					}
				}.start();
			} else if ("exist".equals(status)) {
				// An exist reply marks the tip 0 like a true reply does, but it stores no friend
				// and downloads nothing. It then shows the server's msg.
				String friendId = (String) jsonObject.get("friendId");
				DBTools.updateTipStatus(this.jumpDB, DBTools.getCurrentUser(this.jumpDB).getUserId(), friendId, "0");

				if (this.tipsListItemAdapter != null) {
					this.tipsListItemAdapter.stopProgressDialog();
				}
				this.freshListView();
				String msg = (String) jsonObject.get("msg");
				this.showLongToast(msg);
			} else if ("false".equals(status)) {
				// A false reply leaves the tip untouched. A reply with any other status does
				// nothing here, and the progress dialog keeps running.
				if (this.tipsListItemAdapter != null) {
					this.tipsListItemAdapter.stopProgressDialog();
				}
				String msg = (String) jsonObject.get("msg");
				this.showLongToast(msg);
			}
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		if (this.tipsListItemAdapter != null) {
			this.tipsListItemAdapter.stopProgressDialog();
		}
		this.showLongToast("网络不给力...");

	}

	/**
	 * 刷新列表
	 */
	private void freshListView() {
		// A new list and a new adapter are built on every call instead of updating the old ones,
		// so any earlier reference to tipsListItemAdapter goes stale.
		this.tipsListItem = new ArrayList();

		List<FriendBean> tipsList = DBTools.getTipsListById(this.jumpDB, DBTools.getCurrentUser(this.jumpDB).getUserId());

		for (int i = 0; i < tipsList.size(); i++) {
			FriendBean bean = tipsList.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("friendId", bean.getFriendId());
			map.put("friendName", bean.getFriendName());
			map.put("touxiangPath", bean.getFriendTouxiang());
			map.put("status", bean.getStatus());
			this.tipsListItem.add(map);
		}

		// 生成适配器的Item和动态数组对应的元素
		this.tipsListItemAdapter = new TipsListAdapter(this, this.tipsListItem, // 数据源
				R.layout.tips_list, // ListItem的XML实现
				// 动态数组与ImageItem对应的子项
				new String[] { "friendId", "friendName", "touxiangPath", "status" },
				// 对应的控件ID
				new int[] { R.id.friendId, R.id.friendName, R.id.touxiangPath, R.id.status });
		// 添加并且显示
		this.tipListView.setAdapter(this.tipsListItemAdapter);

	}

	// 监听返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts; repeat events from a held key are ignored. The method
		// returns false for every key, the back key included.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent data = new Intent();
			// 结果码设置成3
			setResult(3, data);
			FriendTipsActivity.this.finish();
			FriendTipsActivity.this.overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		}
		return false;
	}

}
