package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for Baidu Mobile Stats' StatService (usage statistics), which no registry serves.
 * It records and sends nothing.
 */
public class StatService {

	/**
	 * Empty here; Baidu's onResume starts timing the page visit.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
