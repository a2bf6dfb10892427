/*
 * Binds the friend list. Position 0 is a fixed new-friends entry, and every other position is a
 * friend row with an avatar and a remind button. Whether a pending new-friend tip exists is read
 * from the local database once, in the constructor, so the red dot changes only when a new adapter
 * is built. The remind button opens RemindFriendActivity with that row's friendId.
 */
package com.syrivo.jump.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.friends.RemindFriendActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.common.system.SDCardTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 绳友列表：第一行是“新的绳友”（有未处理的提示时显示红点），其余行是好友，可点“提醒”。
 */
public class FriendListAdapter extends SimpleAdapter {

	private Context context;
	/** 是否有状态为1的新绳友提示 */
	private boolean tipsExist;

	public FriendListAdapter(Context context, List<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		JumpDB jumpDB = new JumpDB(context, "jump08.db", null, DataCenter.databaseVersion);
		// Needs a current user in the local database; this check runs once per adapter, not on
		// each getView.
		tipsExist = DBTools.checkTipsIsExist(jumpDB, DBTools.getCurrentUser(jumpDB).getUserId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ImageView touxiang = (ImageView) view.findViewById(R.id.touxiang);
		View remindButton = view.findViewById(R.id.remindButton);
		View redpointPic = view.findViewById(R.id.redpointPic);
		// Both branches set every visibility because ListView recycles views between the
		// new-friends row and friend rows.
		if (position == 0) {
			// 新的绳友
			touxiang.setImageResource(R.drawable.new_friend);
			redpointPic.setVisibility(tipsExist ? View.VISIBLE : View.GONE);
			remindButton.setVisibility(View.GONE);
			return view;
		}
		Map<?, ?> item = (Map<?, ?>) getItem(position);
		Bitmap pic = SDCardTools.getBitmapByPath((String) item.get("touxiangPath"));
		if (pic != null) {
			touxiang.setImageBitmap(pic);
		} else {
			touxiang.setImageResource(R.drawable.touxiang);
		}
		redpointPic.setVisibility(View.GONE);
		remindButton.setVisibility(View.VISIBLE);
		final String friendId = (String) item.get("friendId");
		remindButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// context must be an Activity, because the transition call below casts it.
				Intent intent = new Intent(context, RemindFriendActivity.class);
				intent.putExtra("friendId", friendId);
				context.startActivity(intent);
				((Activity) context).overridePendingTransition(R.anim.activity_in_from_right,
						R.anim.activity_out_to_left);
			}
		});
		return view;
	}
}
