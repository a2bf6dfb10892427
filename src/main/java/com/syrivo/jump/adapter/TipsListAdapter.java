/*
 * Binds new-friend rows. The avatar comes from the local file at touxiangPath, then a row shows
 * either an already-added label when status is the String "0" or an add button. The add button
 * reuses SystemFriendListAdapter.addFriend, and the latest client is kept for stopProgressDialog
 * in the same way.
 */
package com.syrivo.jump.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.system.SDCardTools;

import java.util.List;
import java.util.Map;

/**
 * 新的绳友列表：status 为"0"时显示“已添加”，否则显示“添加”按钮（发送 addFirends 请求）。
 */
public class TipsListAdapter extends SimpleAdapter {

	private Context context;
	/** 最近一次添加请求，页面收到结果后通过 stopProgressDialog 关闭它的进度框 */
	private JumpHttpClient addClient;

	/**
	 * The raw List lets callers pass any list of maps; each item is still read as a Map in
	 * getView.
	 */
	@SuppressWarnings("unchecked")
	public TipsListAdapter(Context context, List data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		Map<?, ?> item = (Map<?, ?>) getItem(position);
		ImageView touxiang = (ImageView) view.findViewById(R.id.touxiang);
		Bitmap pic = SDCardTools.getBitmapByPath((String) item.get("touxiangPath"));
		if (pic != null) {
			touxiang.setImageBitmap(pic);
		} else {
			touxiang.setImageResource(R.drawable.touxiang);
		}
		TextView status = (TextView) view.findViewById(R.id.status);
		View addButton = view.findViewById(R.id.addButton);
		// Both branches set both views because rows are recycled between added and not-added
		// friends.
		if ("0".equals(item.get("status"))) {
			status.setText(R.string.busi_already_add_friend);
			status.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
		} else {
			status.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
		}
		final String friendId = (String) item.get("friendId");
		// The listener is set even while the button is hidden, so it is ready if a recycled row
		// shows the button again.
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addClient = SystemFriendListAdapter.addFriend(context, friendId);
			}
		});
		return view;
	}

	/** 关闭添加请求的进度框，没有发过请求时什么也不做 */
	public void stopProgressDialog() {
		if (addClient != null) {
			addClient.stopProgressDialog();
		}
	}
}
