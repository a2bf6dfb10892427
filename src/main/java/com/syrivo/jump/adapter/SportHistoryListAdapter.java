/*
 * A plain SimpleAdapter that fills each row's views from the map keys in from, matched by position
 * to the view ids in to.
 */
package com.syrivo.jump.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * 运动历史（按日期）列表。
 */
public class SportHistoryListAdapter extends SimpleAdapter {

	public SportHistoryListAdapter(Context context, List<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
