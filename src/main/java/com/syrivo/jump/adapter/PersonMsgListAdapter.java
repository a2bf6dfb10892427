/*
 * SimpleAdapter binds the message row, then the unread marker is shown or hidden for that row.
 */
package com.syrivo.jump.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.syrivo.jump.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人消息列表：未读消息（isReadFlag 为"0"）显示未读标记。
 */
public class PersonMsgListAdapter extends SimpleAdapter {

	public PersonMsgListAdapter(Context context, List<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Only the String "0" counts as unread; a missing flag or any other value hides the
		// marker.
		boolean unread = "0".equals(((Map<?, ?>) getItem(position)).get("isReadFlag"));
		// INVISIBLE keeps the marker's space, so row text does not shift between read and unread
		// rows.
		view.findViewById(R.id.isRead).setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
