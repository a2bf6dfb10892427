/*
 * Robolectric tests of MainActivity's sport tab against the test server. Each test makes a user,
 * uploads sessions for a day through SportsTestSupport, and opens the tabs, waiting until that day
 * is in the local table. It then drives the entry dialogs through enter and checks the screen, the
 * local rows and the server's session list.
 */
package com.syrivo.jump;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.AppTestSupport.waitUntil;
import static com.syrivo.jump.activity.sports.SportsTestSupport.day;
import static com.syrivo.jump.activity.sports.SportsTestSupport.open;
import static com.syrivo.jump.activity.sports.SportsTestSupport.upload;
import static com.syrivo.jump.activity.sports.SportsTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.syrivo.jump.activity.sports.SportsTestSupport;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;

import net.sf.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The sport tab: the latest day's totals and entering a session. */
@RunWith(RobolectricTestRunner.class)
public class SportsTabTest {

	private MainActivity main;

	private String text(int id) {
		return SportsTestSupport.text(main, id);
	}

	/** Launches the tabs and waits until the server's latest day is on the screen. */
	private void launch(String date) {
		String userId = DBTools.getCurrentUser(jumpDB()).getUserId();
		// The condition waits for exactly one local row for the date; the label is read only after
		// that.
		main = open(MainActivity.class, null, m -> DBTools.getSportsByUserId(jumpDB(), userId, date).size() == 1);
		assertEquals(date, text(R.id.lastJumpTime));
	}

	/** Types a count into the tab's entry dialog and confirms it; false when no confirmation was asked. */
	private boolean enter(String count) {
		main.findViewById(R.id.jumpNumShowlayout).performClick();
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(count);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A rejected entry leaves the entry dialog as the latest one, because no confirmation
		// dialog opened.
		if (confirm == input) {
			return false;
		}
		// The confirming button is the dialog's negative one, labelled 确认.
		assertEquals("确认", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	@Test
	public void tabShowsNoDataThenTheLatestDayFromTheServer() {
		String userId = user();
		// With no sessions, the label reads 无数据 and both totals are 0.
		launch("无数据");
		assertEquals("0", text(R.id.todayJumpNum));
		assertEquals("0", text(R.id.todayTotalCalori));

		upload(userId, day(-1), 300, 200);
		// Sessions of 300 and 200 on one day appear as a single local row of 500.
		launch(day(-1));
		assertEquals("500", text(R.id.todayJumpNum));
		assertEquals("50", text(R.id.todayTotalCalori));
		assertEquals(500, DBTools.getSportsByUserId(jumpDB(), userId, day(-1)).get(0).getJumpNum());
	}

	@Test
	public void enteredCountIsStoredAddedAndUploaded() {
		String userId = user();
		upload(userId, day(0), 300);
		launch(day(0));

		assertTrue(enter("120"));
		// The 300-jump session already counts 30 calories, so the total is 30 plus the calories
		// for 120 jumps with the test user's profile.
		int calori = 30 + Lib.getCaloriWithJumpNum(120, "男", "65", "1990-01-01");
		assertEquals("420", text(R.id.todayJumpNum));
		assertEquals("" + calori, text(R.id.todayTotalCalori));

		// The server's reply marks it sent: one summed row without a key.
		waitUntil(() -> DBTools.getNoUpLoadSportsByUserId(jumpDB(), userId).isEmpty());
		assertEquals(420, DBTools.getSportsByUserId(jumpDB(), userId, day(0)).get(0).getJumpNum());
		JSONArray sessions = get("/sportsAction.do?method=getDetailSportsInfoByUserId", "userId", userId, "jumpDate", day(0))
				.getJSONArray("sportsList");
		// The server keeps the two sessions apart while the phone sums them; their order is not
		// fixed, so the entered session is found by its count.
		assertEquals(2, sessions.size());
		int entered = "120".equals(sessions.getJSONObject(0).getString("jumpNum")) ? 0 : 1;
		assertEquals("" + (calori - 30), sessions.getJSONObject(entered).getString("calori"));
		assertEquals("420", text(R.id.todayJumpNum));
	}

	@Test
	public void entryChecksShowTheirMessagesAndStoreNothing() {
		String userId = user();
		// These total 99990: 4 × 20000 + 19990.
		upload(userId, day(0), 20000, 20000, 20000, 20000, 19990);
		launch(day(0));
		String[][] cases = { { "", "输入跳绳数不能为空~" }, { "1a", "输入跳绳数必须为数字~" }, { "0", "输入跳绳数必须大于0~" },
				{ "9", "今日跳绳数不能超过99999~" } };
		for (String[] c : cases) {
			assertTrue(!enter(c[0]));
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		// No rejected entry left a row waiting for upload, and the total is unchanged.
		assertTrue(DBTools.getNoUpLoadSportsByUserId(jumpDB(), userId).isEmpty());
		assertEquals("99990", text(R.id.todayJumpNum));
	}

	@Test
	public void entryOnANewDayStartsThatDaysTotals() {
		String userId = user();
		upload(userId, day(-1), 20000, 20000, 20000, 20000, 19990);
		launch(day(-1));

		// Yesterday's total neither limits today's entries nor is added to them.
		assertTrue(!enter("20001"));
		assertEquals("单次跳绳数不能超过20000！", ShadowToast.getTextOfLatestToast());
		assertTrue(enter("50"));
		// The accepted entry moves the tab to today, with totals counting only the 50.
		assertEquals(day(0), text(R.id.lastJumpTime));
		assertEquals("50", text(R.id.todayJumpNum));
		assertEquals("" + Lib.getCaloriWithJumpNum(50, "男", "65", "1990-01-01"), text(R.id.todayTotalCalori));
		// Still 50 after the upload reply is handled, so yesterday's row is not merged in.
		waitUntil(() -> DBTools.getNoUpLoadSportsByUserId(jumpDB(), userId).isEmpty());
		assertEquals("50", text(R.id.todayJumpNum));
	}
}
