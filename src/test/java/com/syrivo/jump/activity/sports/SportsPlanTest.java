/*
 * Exercises the sport plan on the phone and on the server: choosing a plan's days and level,
 * adding a reminder through the reminder screen, then changing or cancelling plan and reminder. A
 * reminder leaves three traces that the tests check together: the reminder row in the local
 * database, the next alarm in AlarmManager, and the plan stored on the server. The reminder screen
 * is started for a result, so the tests build it from the captured intent and hand its result back
 * to the opener by hand. Toasts are read only after the main looper has run or after the screen
 * has finished.
 */
package com.syrivo.jump.activity.sports;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.AppTestSupport.waitUntil;
import static com.syrivo.jump.activity.sports.SportsTestSupport.click;
import static com.syrivo.jump.activity.sports.SportsTestSupport.day;
import static com.syrivo.jump.activity.sports.SportsTestSupport.follow;
import static com.syrivo.jump.activity.sports.SportsTestSupport.open;
import static com.syrivo.jump.activity.sports.SportsTestSupport.shown;
import static com.syrivo.jump.activity.sports.SportsTestSupport.text;
import static com.syrivo.jump.activity.sports.SportsTestSupport.upload;
import static com.syrivo.jump.activity.sports.SportsTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting, cancelling and reminding of the sport plan, and the plan and share screens nothing opens. */
@RunWith(RobolectricTestRunner.class)
public class SportsPlanTest {

	/**
	 * Resource id the drawable was inflated from, which lets tests tell the selected image from
	 * the unselected one.
	 */
	private static int res(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static void idle() {
		// Runs everything queued on the main looper, so work that a click posted, such as a toast,
		// has happened before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarm AlarmManager holds for the reminder, or null. */
	private static ScheduledAlarm alarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		if (alarm != null) {
			// Any alarm found must carry the wake-up action the receiver handles; a null result
			// means no reminder alarm is set.
			assertEquals("android.weakupalarm.action", shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		return alarm;
	}

	private static Map<?, ?> storedReminder(String userId) {
		// The user's local reminder row, or null once the reminder has been cleared.
		return DBTools.getUserRemindTimesById(jumpDB(), userId);
	}

	private static void serverPlan(String userId, String days, String level, String weekdays, String time) {
		// The server answers with a status string. isRemind is 1 only when weekdays are given, so
		// an empty weekday list stores a plan without a reminder.
		assertEquals("true", get("/sportsAction.do?method=insertUserPlan", "userId", userId, "planMainId", days, "planDetailId", level,
				"isRemind", weekdays.isEmpty() ? "0" : "1", "remindWeekday", weekdays, "remindTime", time).getString("status"));
	}

	/** Opens the reminder screen that the given one asked a result of. */
	private static SportsSetRemindActivity remindScreen(Activity from) {
		// The screen must have asked with request code 1. The captured intent carries the extras
		// the reminder screen reads.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		return open(SportsSetRemindActivity.class, started.intent, r -> true);
	}

	/** Hands the reminder screen's result back to the screen that opened it. */
	private static void returnResult(SportsSetRemindActivity remind, Activity to) {
		// The reminder screen has a result only after it calls finish; that result is then
		// delivered to the opener's onActivityResult.
		assertTrue(remind.isFinishing());
		shadowOf(to).receiveResult(remind.getIntent(), shadowOf(remind).getResultCode(), shadowOf(remind).getResultIntent());
	}

	@Test
	public void planWithReminderIsStoredOnTheServerAndShown() {
		String userId = user();
		// 600 jumps today, above the level's 500 a day, count as one finished day below.
		upload(userId, day(0), 600);
		MainActivity main = open(MainActivity.class, null, m -> true);
		click(main, R.id.sportsPlanButton);
		SportsMainPlanActivity choose = follow(main, SportsMainPlanActivity.class, p -> shown(p, R.id.setPlanMainPage));
		// Choosing three days a week closes the choice screen and starts the level screen.
		click(choose, R.id.threeOfWeek);
		assertTrue(choose.isFinishing());

		SportsPlanActivity2 plan = follow(choose, SportsPlanActivity2.class, p -> true);
		click(plan, R.id.levelTwoLayout);
		// The chosen level's image switches to the choice_click drawable.
		assertEquals(R.drawable.choice_click, res(plan.findViewById(R.id.levelTwoImage).getBackground()));
		click(plan, R.id.isRemindLayout);
		SportsSetRemindActivity remind = remindScreen(plan);
		// Monday and Wednesday are stored as weekdays 1 and 3. No time is picked, and the alarm
		// below is checked at 19:30.
		click(remind, R.id.monday);
		click(remind, R.id.wednesday);
		click(remind, R.id.remindTimeButton);
		returnResult(remind, plan);
		assertEquals(R.drawable.choice_click, res(plan.findViewById(R.id.isRemindImage).getBackground()));

		click(plan, R.id.remindButton);
		// Saving goes to the server, so the test waits until the screen closes before reading the
		// toast.
		waitUntil(plan::isFinishing);
		assertEquals("生成计划成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("1,3", storedReminder(userId).get("remindDate"));
		// The alarm fires at exactly the time Lib computes for those weekdays and that time.
		assertEquals(Lib.getNextAlarmTime("1,3", "19:30"), alarm().triggerAtTime);

		SportsMainPlanActivity shown = follow(plan, SportsMainPlanActivity.class, p -> shown(p, R.id.showMyPlan));
		assertEquals("每周3天", text(shown, R.id.mainPlanContent));
		assertEquals("每天500下", text(shown, R.id.detailPlanContent));
		// One day finished out of the three the plan asks for each week.
		assertEquals("1", text(shown, R.id.finishDaysTextView));
		assertEquals("3", text(shown, R.id.totalPlanDaysTextView));
		assertEquals(R.drawable.plancomplete_13, res(shown.findViewById(R.id.planCompleteMainBack).getBackground()));
		// timepic marks a set reminder; the last test shows notimepic once it is cancelled.
		assertEquals(R.drawable.timepic, res(((ImageView) shown.findViewById(R.id.remindTimePic)).getDrawable()));
	}

	@Test
	public void planNeedsALevelAndIsNotMadeTwice() {
		String userId = user();
		// The user already has a two-days plan on the server, without a reminder.
		serverPlan(userId, "02", "11", "", "");
		SportsPlanActivity2 plan = open(SportsPlanActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), SportsPlanActivity2.class).putExtra("results", "05"), p -> true);
		click(plan, R.id.remindButton);
		// The missing-level toast comes from the click, so the looper runs before the toast is
		// read.
		idle();
		assertEquals("级别不能为空...", ShadowToast.getTextOfLatestToast());
		click(plan, R.id.levelFourLayout);
		click(plan, R.id.remindButton);
		waitUntil(plan::isFinishing);
		// A second plan is refused, and the server keeps the existing two-days plan.
		assertEquals("计划已经存在了...", ShadowToast.getTextOfLatestToast());
		assertEquals("每周2天", get("/sportsAction.do?method=getPlanByUserId", "userId", userId).getString("planMainName"));
	}

	@Test
	public void cancellingThePlanDropsItAndClearsReminderAndAlarm() {
		String userId = user();
		// A plan with a reminder on Monday and Wednesday at 19:30, stored only on the server.
		serverPlan(userId, "03", "12", "1,3", "19:30");
		// A fresh phone takes over the server's reminder and sets its alarm.
		SportsMainPlanActivity shown = open(SportsMainPlanActivity.class, null, p -> shown(p, R.id.showMyPlan));
		assertEquals("1,3", storedReminder(userId).get("remindDate"));
		assertEquals(Lib.getNextAlarmTime("1,3", "19:30"), alarm().triggerAtTime);
		// With no sessions uploaded, the completion background is plancomplete_none.
		assertEquals(R.drawable.plancomplete_none, res(shown.findViewById(R.id.planCompleteMainBack).getBackground()));

		click(shown, R.id.cancelRemindButton);
		// Confirms the delete dialog with its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(shown::isFinishing);
		assertEquals("删除计划成功！", ShadowToast.getTextOfLatestToast());
		// Deleting clears all three traces: the local reminder, the alarm, and the server plan,
		// whose lookup then answers status false.
		assertNull(storedReminder(userId));
		assertNull(alarm());
		assertEquals("false", get("/sportsAction.do?method=getPlanByUserId", "userId", userId).getString("status"));
		// After the delete, the plan tab opens again on its choice page.
		follow(shown, SportsMainPlanActivity.class, p -> shown(p, R.id.setPlanMainPage));
	}

	@Test
	public void reminderIsChangedThenCancelledFromThePlanScreen() {
		String userId = user();
		serverPlan(userId, "03", "12", "1,3", "19:30");
		SportsMainPlanActivity shown = open(SportsMainPlanActivity.class, null, p -> shown(p, R.id.showMyPlan));

		click(shown, R.id.remindTimePic);
		SportsSetRemindActivity remind = remindScreen(shown);
		// Monday is a stored weekday, so its view starts with the selected background colour.
		assertEquals(0xFFD2EBF7, ((ColorDrawable) remind.findViewById(R.id.monday).getBackground()).getColor());
		// Each click toggles a day: Monday is dropped and Friday added, which leaves 3,5.
		click(remind, R.id.monday);
		click(remind, R.id.friday);
		click(remind, R.id.remindTime);
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
		// Sets 7:05 and confirms. The dialog's callback runs when the looper is idled.
		picker.updateTime(7, 5);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(remind, R.id.remindTimeButton);
		// Saving a changed reminder rewrites the local row and resets the alarm before the screen
		// closes.
		waitUntil(remind::isFinishing);
		assertEquals("3,5", storedReminder(userId).get("remindDate"));
		assertEquals(Lib.getNextAlarmTime("3,5", "07:05"), alarm().triggerAtTime);
		returnResult(remind, shown);
		// The plan screen shows the toast when it receives the result.
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());

		click(shown, R.id.remindTimePic);
		remind = remindScreen(shown);
		// The reopened screen reads the stored hour back, padded to two digits.
		assertEquals("07", text(remind, R.id.remindHourTextView));
		click(remind, R.id.cancelRemindTimeButton);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(remind::isFinishing);
		assertNull(storedReminder(userId));
		assertNull(alarm());
		returnResult(remind, shown);
		assertEquals("取消成功！", ShadowToast.getTextOfLatestToast());
		// Once the reminder is cancelled, the plan screen's clock image switches to notimepic.
		assertEquals(R.drawable.notimepic, res(((ImageView) shown.findViewById(R.id.remindTimePic)).getDrawable()));
	}

	@Test
	public void reminderNeedsAWeekday() {
		user();
		// A new reminder, with no weekday and no time given.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SportsSetRemindActivity.class)
				.putExtra("weekdayStr", "").putExtra("remindTimeStr", "").putExtra("pageFlag", "new");
		SportsSetRemindActivity remind = open(SportsSetRemindActivity.class, intent, r -> true);
		click(remind, R.id.remindTimeButton);
		idle();
		// Saving without a weekday only shows a toast and keeps the screen open.
		assertEquals("请选择提醒日...", ShadowToast.getTextOfLatestToast());
		assertFalse(remind.isFinishing());
	}

	@Test
	public void myPlanAndShareScreensOpenAndLeadHome() {
		SportsMyPlanActivity myPlan = open(SportsMyPlanActivity.class, null, p -> true);
		assertEquals("我的计划", text(myPlan, R.id.textView));
		click(myPlan, R.id.cancelRemindButton);
		// The cancel button writes -1 to isPlanFlag in the jumpConfig preferences. It then goes
		// home with CLEAR_TOP, which drops the screens above MainActivity.
		assertEquals("-1", myPlan.getSharedPreferences("jumpConfig", Context.MODE_PRIVATE).getString("isPlanFlag", null));
		Intent home = shadowOf(myPlan).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		SportsShareActivity share = open(SportsShareActivity.class, null, p -> true);
		assertEquals("分 享", text(share, R.id.textView));
		click(share, R.id.backbutton);
		// The share screen's back button starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
	}
}
