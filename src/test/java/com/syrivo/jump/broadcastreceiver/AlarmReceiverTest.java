/*
 * Checks what AlarmReceiver does when the reminder alarm fires. With the wake-up action, an active
 * user and the app in the background, it starts AlarmShowActivity in a new task, plays the alarm
 * sound, and schedules the next reminder from the stored weekdays and time. With the app in the
 * foreground it only schedules again; with another action or no active user it schedules nothing.
 * A custom SoundPool shadow keeps the last pool that loaded a sound, because the sound starts off
 * the test thread and can only be checked by polling.
 */
package com.syrivo.jump.broadcastreceiver;

import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.AppTestSupport.waitUntil;
import static com.syrivo.jump.activity.sports.SportsTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.others.AlarmShowActivity;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSoundPool;

/** The reminder alarm going off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmReceiverTest.LastSoundPool.class)
public class AlarmReceiverTest {

	/** Keeps the SoundPool that was loaded last, which PlaySoundPool makes on its own thread. */
	@Implements(SoundPool.class)
	public static class LastSoundPool extends ShadowSoundPool {
		/**
		 * Written on the sound thread and read on the test thread, hence volatile.
		 */
		static volatile LastSoundPool last;

		@Override
		@Implementation
		protected int load(Context context, int resId, int priority) {
			// Recorded before loading, so the test can ask this pool which resources it played.
			last = this;
			return super.load(context, resId, priority);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/** A user whose stored reminder is Monday and Wednesday at 19:30, with the app in the given state. */
	private void remindedUser(int importance) {
		String userId = user();
		Map<String, String> remind = new HashMap<String, String>();
		remind.put("userId", userId);
		remind.put("remindDate", "1,3");
		remind.put("remindTime", "19:30");
		remind.put("editDate", "1");
		// The reminder row the receiver reads when it computes the next alarm.
		DBTools.insertPlanRemind(jumpDB(), remind);
		// The shadow ActivityManager reports this single process with the given importance; the
		// two tests show that this importance decides whether the reminder screen opens.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		// Cleared so that a pool from an earlier run cannot pass the sound check.
		LastSoundPool.last = null;
	}

	private ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	@Test
	public void alarmInTheBackgroundRingsOpensTheReminderAndSetsTheNext() {
		remindedUser(RunningAppProcessInfo.IMPORTANCE_CACHED);
		new AlarmReceiver().onReceive(app, new Intent("android.weakupalarm.action"));

		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmShowActivity.class.getName(), shown.getComponent().getClassName());
		// Starting an activity from a receiver's context needs NEW_TASK.
		assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(Lib.getNextAlarmTime("1,3", "19:30"), alarm().triggerAtTime);
		assertEquals("android.weakupalarm.action", shadowOf(alarm().operation).getSavedIntent().getAction());
		// The sound plays on its own thread, so the test polls until that pool reports the alarm
		// sound as played.
		waitUntil(() -> LastSoundPool.last != null && LastSoundPool.last.wasResourcePlayed(R.raw.alarmsound));
	}

	@Test
	public void otherActionNoUserOrOpenAppAsTheRulesSay() throws Exception {
		remindedUser(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		new AlarmReceiver().onReceive(app, new Intent("other.action"));
		// An unknown action sets no alarm.
		assertNull(alarm());

		String userId = DBTools.getCurrentUser(jumpDB()).getUserId();
		// With no active user, nothing is scheduled.
		DBTools.clearAllUserVail(jumpDB());
		new AlarmReceiver().onReceive(app, new Intent("android.weakupalarm.action"));
		assertNull(alarm());

		// With the app open the reminder is only set again.
		DBTools.activateCurrentUser(jumpDB(), userId);
		new AlarmReceiver().onReceive(app, new Intent("android.weakupalarm.action"));
		assertEquals(Lib.getNextAlarmTime("1,3", "19:30"), alarm().triggerAtTime);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Gives a sound thread time to start, then checks that no pool loaded anything.
		Thread.sleep(1500);
		assertNull(LastSoundPool.last);
	}
}
