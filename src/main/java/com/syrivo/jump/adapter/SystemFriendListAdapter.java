/*
 * Binds suggested-friend rows. After SimpleAdapter fills the text, the avatar is looked up in
 * picList by friendId and the add button is wired to addFriend, which TipsListAdapter shares. The
 * client of the latest add is kept, so the page can close its progress dialog through
 * stopProgressDialog once the result arrives.
 */
package com.syrivo.jump.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.syrivo.jump.R;
import com.syrivo.jump.bean.UserTouxiangBean;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.database.JumpDB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推荐绳友列表：头像按 friendId 从 picList 中取，“添加”按钮发送 addFirends 请求，
 * 结果回到 context（页面）的 onTaskSucess。
 */
public class SystemFriendListAdapter extends SimpleAdapter {

	private Context context;
	private List<UserTouxiangBean> picList;
	/** 最近一次添加请求，页面收到结果后通过 stopProgressDialog 关闭它的进度框 */
	private JumpHttpClient addClient;

	public SystemFriendListAdapter(Context context, List<UserTouxiangBean> picList,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.picList = picList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final String friendId = (String) ((Map<?, ?>) getItem(position)).get("friendId");
		Bitmap pic = null;
		// Linear search on every bind: the first bean whose userId equals friendId wins. No match,
		// or a null bitmap, falls back to the default avatar.
		for (UserTouxiangBean bean : picList) {
			if (bean.getUserId() != null && bean.getUserId().equals(friendId)) {
				pic = bean.getTouxiangPic();
				break;
			}
		}
		ImageView touxiang = (ImageView) view.findViewById(R.id.touxiang);
		if (pic != null) {
			touxiang.setImageBitmap(pic);
		} else {
			touxiang.setImageResource(R.drawable.touxiang);
		}
		view.findViewById(R.id.addFriendButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click replaces the stored client, so stopProgressDialog reaches only the
				// most recent request.
				addClient = addFriend(context, friendId);
			}
		});
		return view;
	}

	/** 发送添加绳友请求（带进度框），结果回到 context 的 onTaskSucess */
	static JumpHttpClient addFriend(Context context, String friendId) {
		JumpHttpClient client = new JumpHttpClient(context, true, false);
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("friendId", friendId);
		// A new JumpDB is opened for each request sent.
		client.get("/friendsAction.do?method=addFirends", paramMap, true,
				new JumpDB(context, "jump08.db", null, DataCenter.databaseVersion));
		return client;
	}

	/** 关闭添加请求的进度框，没有发过请求时什么也不做 */
	public void stopProgressDialog() {
		if (addClient != null) {
			addClient.stopProgressDialog();
		}
	}
}
