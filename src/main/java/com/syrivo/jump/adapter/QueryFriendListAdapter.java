/*
 * Adds nothing to SystemFriendListAdapter: avatars, add buttons and the add request all come from
 * it, and only the constructor is forwarded.
 */
package com.syrivo.jump.adapter;

import android.content.Context;

import com.syrivo.jump.bean.UserTouxiangBean;

import java.util.HashMap;
import java.util.List;

/**
 * 绳友查询结果列表，行为与推荐绳友列表相同（行布局 friend_query_item_list）。
 */
public class QueryFriendListAdapter extends SystemFriendListAdapter {

	public QueryFriendListAdapter(Context context, List<UserTouxiangBean> picList,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, picList, data, resource, from, to);
	}
}
