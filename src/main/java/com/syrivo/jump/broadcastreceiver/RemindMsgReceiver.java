/*
 * When a JPush notification is opened, starts ShowRemindMsgActivity with the notification's title,
 * alert text and extra data; every other action is ignored.
 */
package com.syrivo.jump.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.syrivo.jump.activity.others.ShowRemindMsgActivity;

/**
 * 用户点开推送通知后，显示提醒消息。
 */
public class RemindMsgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent jumpIntent = new Intent(context, ShowRemindMsgActivity.class);
			jumpIntent.putExtra("title", intent.getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE));
			jumpIntent.putExtra("content", intent.getStringExtra(JPushInterface.EXTRA_ALERT));
			jumpIntent.putExtra("extra", intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			// Needed because the receiver's context is not an Activity, and starting an activity
			// from it requires a new task.
			jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(jumpIntent);
		}
	}
}
