/*
 * Handles the repeating reminder alarm. When its broadcast arrives and the stored account is
 * active, it plays an alarm sound and opens AlarmShowActivity, unless the app is already in the
 * foreground. It then reads the current user's remind date and time and schedules the next
 * broadcast. AlarmManager.set fires only once, so each firing must register the next one.
 * cancelAlarm and setAlarmTime build the same Intent so that a cancel matches what was set.
 */
package com.syrivo.jump.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.others.AlarmShowActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.PlaySoundPool;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		// Only the action that setAlarmTime puts on its Intent is handled; every other broadcast
		// is ignored.
		if ("android.weakupalarm.action".equals(intent.getAction())) {

			JumpDB jumpDB = new JumpDB(context,	"jump08.db", null, DataCenter.databaseVersion);
			if(DBTools.checkIsActivate(jumpDB)){//判断是否是激活状态
				if(!Lib.isRunningForeground(context)){
					// The sound plays on its own thread, so the one-second wait between loading
					// and playing sound 1 does not block onReceive.
					new Thread(new Runnable() {
						@Override
						public void run() {
							PlaySoundPool alarmSound = new PlaySoundPool(context);
							alarmSound.loadSfx(R.raw.alarmsound, 1);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
							alarmSound.play(1, 0);
						}
					}).start();
				
					Intent jumpIntent = new Intent(context, AlarmShowActivity.class);
					// A receiver's Context is not an Activity, so starting an Activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 启动一个新的Activity
					context.startActivity(jumpIntent);
				}
				
				// If there is no remind record, the chain stops here and no further alarm is set.
				Map remindMap = DBTools.getUserRemindTimesById(jumpDB, DBTools.getCurrentUser(jumpDB).getUserId());
				if (remindMap != null) {
					String remindDate = (String) remindMap.get("remindDate");
					String remindTime = (String) remindMap.get("remindTime");
					this.cancelAlarm(context);
					this.setAlarmTime(context, remindDate, remindTime);
				}
			}
			
		}
	}

	/**
	 * 设置指定时间的闹钟（执行PendingIntent）
	 * 在执行setAlarmTime()函数之前，先要执行cancelAlarm()函数以取消之前设置的提醒。
	 * @param context
	 */
	protected void setAlarmTime(Context context, String dateValue, String timeValue) {
		
		long wakeupTime = Lib.getNextAlarmTime(dateValue, timeValue);

		// AlarmManager 设置提醒时间等
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		/* 建立Intent和PendingIntent，来调用目标组件 */
		Intent intent = new Intent(context, AlarmReceiver.class);
		// The component, action and request code 0 must stay identical to cancelAlarm's, or cancel
		// builds a different PendingIntent and the old alarm stays registered.
		intent.setAction("android.weakupalarm.action");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device when it is due.
		am.set(AlarmManager.RTC_WAKEUP, wakeupTime, pendingIntent);

	}
	
	/**
	 * 取消之前的AlarmManager所设置的PendingIntent
	 * @param context 上下文对象
	 */
	protected void cancelAlarm(Context context) {		
		// Builds a PendingIntent equal to the one setAlarmTime registers, so AlarmManager.cancel
		// removes that pending alarm.
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("android.weakupalarm.action");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
