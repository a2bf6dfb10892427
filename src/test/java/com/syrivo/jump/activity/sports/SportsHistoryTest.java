/*
 * Drives the sport history screens under Robolectric for a fresh user whose sessions are posted to
 * the server first. Each test walks the app the way a user would: it opens a screen, clicks a
 * button, and follows the intent that screen started to the next one. Screens fill in after their
 * data arrives, so every open or follow waits until a view shown only after that point is visible.
 * The upload helper stores a tenth of each jump count as calories, so jump and calorie totals can
 * be checked together.
 */
package com.syrivo.jump.activity.sports;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.activity.sports.SportsTestSupport.click;
import static com.syrivo.jump.activity.sports.SportsTestSupport.day;
import static com.syrivo.jump.activity.sports.SportsTestSupport.follow;
import static com.syrivo.jump.activity.sports.SportsTestSupport.open;
import static com.syrivo.jump.activity.sports.SportsTestSupport.shown;
import static com.syrivo.jump.activity.sports.SportsTestSupport.text;
import static com.syrivo.jump.activity.sports.SportsTestSupport.upload;
import static com.syrivo.jump.activity.sports.SportsTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.bean.SportsBean;
import com.syrivo.jump.common.database.DBTools;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A day's detail, the weekly chart, the week list, the day list and the overall totals. */
@RunWith(RobolectricTestRunner.class)
public class SportsHistoryTest {

	/**
	 * Each session becomes one child of this layout, so the child count is the number of sessions
	 * the day shows.
	 */
	private static int rows(SportsDetailActivity detail) {
		return ((ViewGroup) detail.findViewById(R.id.mainJumpDataLinearLayout)).getChildCount();
	}

	/**
	 * Reads one text view inside the given session row, so a test can check a row's time span or
	 * count without knowing how the row is laid out.
	 */
	private static String row(SportsDetailActivity detail, int index, int id) {
		return ((TextView) ((ViewGroup) detail.findViewById(R.id.mainJumpDataLinearLayout)).getChildAt(index).findViewById(id)).getText().toString();
	}

	/**
	 * Opens the day detail without going through a list, passing the date and the operSrc value
	 * the screen reads; it waits until the scroll view of results is visible.
	 */
	private static SportsDetailActivity detail(String date) {
		return open(SportsDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), SportsDetailActivity.class)
				.putExtra("jumpDate", date).putExtra("operSrc", "dayQuery"), d -> shown(d, R.id.mainDataScrollView));
	}

	/** The chart opened from the sport tab, once the server's week is drawn. */
	private static MySportBarChartActivity chart() {
		// The main screen needs no wait here; only the chart screen's data matters.
		MainActivity main = open(MainActivity.class, null, m -> true);
		click(main, R.id.sportsHistoryButton);
		// The chart screen counts as ready once its main layout is visible, which means the
		// server's week has been drawn.
		return follow(main, MySportBarChartActivity.class, c -> shown(c, R.id.mainLinearLayout));
	}

	/** Touches the chart where it finds the given series' point (laid out 800x400) and clicks. */
	private static void tap(MySportBarChartActivity chart, int series, int point) {
		// The chart view is the first child the screen added to li1, so this only works once the
		// chart has been drawn.
		GraphicalView view = (GraphicalView) ((ViewGroup) chart.findViewById(R.id.li1)).getChildAt(0);
		// A fixed 800x400 size lets the scan below cover the whole drawing area and keeps point
		// positions the same on every run.
		view.layout(0, 0, 800, 400);
		// Scans a grid every 2 pixels, sending a down event at each spot and asking the chart
		// which series and point it hit. The first spot that selects the wanted pair is clicked,
		// so the chart's click handler acts on that selection.
		for (int x = 0; x < 800; x += 2) {
			for (int y = 0; y < 400; y += 2) {
				view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
				SeriesSelection s = view.getCurrentSeriesAndPoint();
				if (s != null && s.getSeriesIndex() == series && s.getPointIndex() == point) {
					view.performClick();
					return;
				}
			}
		}
		// Reached only when no grid spot selects that pair, for example a series that has no point
		// at that index.
		throw new AssertionError("point not drawn");
	}

	/**
	 * Calendar numbers Sunday as 1, so this gives 0 for Sunday up to 6 for Saturday, matching the
	 * Sunday week start the chart test expects.
	 */
	private static int weekday() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
	}

	@Test
	public void dayDetailFromTheTabListsTheDaysSessionsAndTotals() {
		String userId = user();
		// Two sessions yesterday, 300 and 200 jumps, so the totals are 500 jumps and 30 + 20 = 50
		// calories.
		upload(userId, day(-1), 300, 200);
		// The main screen shows yesterday as the last jump day only once the uploaded records have
		// been read back.
		MainActivity main = open(MainActivity.class, null, m -> day(-1).equals(text(m, R.id.lastJumpTime)));
		click(main, R.id.sportsDetailButton);
		SportsDetailActivity detail = follow(main, SportsDetailActivity.class, d -> shown(d, R.id.mainDataScrollView));

		assertEquals("运动", text(detail, R.id.backbuttonText));
		assertEquals(day(-1), text(detail, R.id.jumpDateTextView));
		assertEquals("共跳 500 下", text(detail, R.id.totalJumpNumTextView));
		assertEquals("共消耗 50 大卡", text(detail, R.id.totalCaloriTextView));
		assertEquals(2, rows(detail));
		// The latest session is on top.
		assertEquals("9:00:00 ~ 9:20:00", row(detail, 0, R.id.startEndTimeTextView));
		// upload gives session i the start hour 8 + i, so the second session, with 200 jumps, runs
		// 9:00:00 to 9:20:00 and sits in row 0.
		assertEquals("200", row(detail, 0, R.id.jumpNumTextView));
	}

	@Test
	public void detailAddsOnlyThatDaysUnsentSessions() {
		String userId = user();
		upload(userId, day(-1), 300);
		// This record exists only in the local database and was never sent, and no date is set on
		// it. The test expects it under today and not under yesterday.
		SportsBean unsent = new SportsBean();
		unsent.setKey("k" + userId);
		unsent.setUserId(userId);
		unsent.setJumpType("hand");
		unsent.setJumpNum(120);
		unsent.setCalori(11);
		// Start and end are equal, and the row is expected to show just 10:15 rather than a range.
		unsent.setJumpStartTime("10:15:30");
		unsent.setJumpEndTime("10:15:30");
		DBTools.insertSportsInfo(jumpDB(), unsent);

		// Yesterday keeps only its one server session of 300 jumps.
		SportsDetailActivity yesterday = detail(day(-1));
		assertEquals(1, rows(yesterday));
		assertEquals("共跳 300 下", text(yesterday, R.id.totalJumpNumTextView));

		// Today has no server session, so its one row and its 11 calories come from the local
		// record alone.
		SportsDetailActivity today = detail(day(0));
		assertEquals(1, rows(today));
		assertEquals("10:15", row(today, 0, R.id.startEndTimeTextView));
		assertEquals("共消耗 11 大卡", text(today, R.id.totalCaloriTextView));
	}

	@Test
	public void weekChartDrawsThisWeekAndABarOpensThatDay() {
		String userId = user();
		upload(userId, day(0), 400);
		get("/sportsAction.do?method=insertUserPlan", "userId", userId, "planMainId", "03", "planDetailId", "11", "isRemind", "0",
				"remindWeekday", "", "remindTime", "");
		// The plan posted above with main id 03 and detail id 11 is expected to read as 3 days a
		// week and 300 a day.
		MySportBarChartActivity chart = chart();

		// Going back weekday() days from today lands on this week's Sunday, the first day the
		// chart shows; on a Sunday it stays on today.
		Calendar sunday = Calendar.getInstance();
		sunday.add(Calendar.DATE, -weekday());
		assertEquals("从： " + new SimpleDateFormat("yyyy-MM-dd").format(sunday.getTime()), text(chart, R.id.weekStartTimeTextView));
		assertEquals("计划：每周3天   每天300下", text(chart, R.id.planNameTextView));
		// 400 jumps give 40 calories by the upload rule.
		assertEquals("400", text(chart, R.id.totalWeekJumpNumTextView));
		assertEquals("40", text(chart, R.id.totalWeekCaloriTextView));

		// Series 0 holds the daily bars, and a bar's point index equals its weekday, so this taps
		// today's bar.
		tap(chart, 0, weekday());
		SportsDetailActivity detail = follow(chart, SportsDetailActivity.class, d -> shown(d, R.id.mainDataScrollView));
		assertEquals(day(0), text(detail, R.id.jumpDateTextView));
		// Opened from the chart, the back label differs from the 运动 label shown when the detail is
		// opened from the tab.
		assertEquals("查看历史", text(detail, R.id.backbuttonText));
		assertEquals("共跳 400 下", text(detail, R.id.totalJumpNumTextView));

		// The plan line's point k stands at x=k, in the column of day k-1 (day 0 stands at x=1).
		int empty = weekday() == 0 ? 1 : 0;
		// empty is a weekday without records: Monday (1) when today is Sunday, otherwise Sunday
		// (0). Its plan point is empty + 1. For example, on a Wednesday (3) point 1 starts the
		// detail for day(0 - 3), the Sunday.
		tap(chart, 2, empty + 1);
		assertEquals(day(empty - weekday()), shadowOf(chart).getNextStartedActivity().getStringExtra("jumpDate"));
		// Point 0 stands before day 0's column, so tapping it starts nothing.
		tap(chart, 2, 0);
		assertNull(shadowOf(chart).getNextStartedActivity());
	}

	@Test
	public void weekListShowsTheUsersWeeksAndOpensAWeeksChart() {
		String userId = user();
		upload(userId, day(0), 400);
		// The older upload falls in a past week, so the user has two distinct weeks.
		upload(userId, "2014-05-06", 300);
		MySportBarChartActivity chart = chart();
		click(chart, R.id.queryWeekButton);
		SportsWeeksHistoryListActivity weeks = follow(chart, SportsWeeksHistoryListActivity.class,
				w -> ((ListView) w.findViewById(R.id.sportsWeeksHistoryList)).getAdapter() != null);
		assertEquals("共运动 2 周", text(weeks, R.id.totalWeeksTextView));

		ListView list = (ListView) weeks.findViewById(R.id.sportsWeeksHistoryList);
		// Row 0 holds the older week, so this list runs oldest first. Its label gives the week's
		// first and last day as month.day.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("05.04-05.10", ((TextView) row.findViewById(R.id.rightTopTextView)).getText().toString());
		assertEquals("共跳 300 下", ((TextView) row.findViewById(R.id.rightDownTextView)).getText().toString());
		// The click target is the row's right frame rather than the list item; clicking it opens
		// that week's chart.
		row.findViewById(R.id.sports_week_frame_right).performClick();

		MySportBarChartActivity week = follow(weeks, MySportBarChartActivity.class, c -> shown(c, R.id.mainLinearLayout));
		assertEquals("05.04-05.10", text(week, R.id.textView));
		assertEquals("从： 2014-05-04", text(week, R.id.weekStartTimeTextView));
		assertEquals("300", text(week, R.id.totalWeekJumpNumTextView));
		// A week opened from the list hides its week-list button.
		assertEquals(View.GONE, week.findViewById(R.id.queryWeekButton).getVisibility());
	}

	@Test
	public void dayListShowsEachDayAndARowOpensThatDay() {
		String userId = user();
		upload(userId, day(0), 400);
		// Nine days back there are two sessions, 100 + 50 = 150 jumps, stored as one day.
		upload(userId, day(-9), 100, 50);
		MySportBarChartActivity chart = chart();
		click(chart, R.id.queryDaysButton);
		SportsHistoryListActivity days = follow(chart, SportsHistoryListActivity.class, h -> shown(h, R.id.mainLinearLayout));

		ListView list = (ListView) days.findViewById(R.id.sportsHistoryList);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 holds the older day, so this list puts the latest day first.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(day(-9), ((TextView) row.findViewById(R.id.item1)).getText().toString());
		assertEquals("共跳 150 下", ((TextView) row.findViewById(R.id.item2)).getText().toString());
		// Position 1 and id 1 reach the list's item listener the same way a real tap on that row
		// would.
		list.performItemClick(row, 1, 1);

		SportsDetailActivity detail = follow(days, SportsDetailActivity.class, d -> shown(d, R.id.mainDataScrollView));
		// A detail opened from the day list shows 日查询 as its back label.
		assertEquals("日查询", text(detail, R.id.backbuttonText));
		assertEquals("共跳 150 下", text(detail, R.id.totalJumpNumTextView));
	}

	@Test
	public void totalsShowTheUsersOverallSport() {
		String userId = user();
		upload(userId, day(0), 400);
		upload(userId, "2014-05-06", 300, 200);
		MySportBarChartActivity chart = chart();
		click(chart, R.id.queryAllButton);
		MyAllSportsInfoActivity totals = follow(chart, MyAllSportsInfoActivity.class, t -> shown(t, R.id.mainLinearLayout));

		// Two distinct days; 400 + 300 + 200 = 900 jumps and 40 + 30 + 20 = 90 calories. The days
		// fall in two weeks, and with no plan set for this user, 0 weeks count as planned.
		assertEquals("2", text(totals, R.id.sportsTotalDaysTextView));
		assertEquals("900", text(totals, R.id.sportsTotalJumpNumTextView));
		assertEquals("90", text(totals, R.id.sportsTotalCaloriTextView));
		assertEquals("2", text(totals, R.id.sportsTotalWeekTextView));
		assertEquals("0", text(totals, R.id.sportsTotalPlanWeekTextView));
	}
}
