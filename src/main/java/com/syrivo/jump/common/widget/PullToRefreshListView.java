/*
 * Supplies a ListView whose only header is the refresh header, and reports the list as ready to
 * pull when its first row is fully visible.
 */
package com.syrivo.jump.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新的ListView。刷新头是ListView唯一的头部，数据行从position 1开始。
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, View headerView) {
		ListView listView = new ListView(context);
		// Added as unselectable, so taps on the header never reach the list's item click handling.
		listView.addHeaderView(headerView, null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		// An empty list counts as ready.
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
	}
}
