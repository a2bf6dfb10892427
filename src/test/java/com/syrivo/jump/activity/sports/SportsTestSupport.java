/*
 * Helpers the sport tests share: they create a registered user, post sessions to the server, read
 * and click views, and launch screens under Robolectric. open builds a screen through setup, which
 * runs create, start and resume, then blocks in waitUntil until the caller's predicate sees the
 * screen's data. follow takes the intent a screen started last and opens the expected screen with
 * it, so a test moves through the app one screen at a time.
 */
package com.syrivo.jump.activity.sports;

import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.post;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.syrivo.jump.common.DataCenter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

/** Shared by the sport tests: a signed-up user, records on the stand-in server, the next screen. */
public final class SportsTestSupport {

	private SportsTestSupport() {
	}

	/** A new user, registered on the server and active on the phone; the update check counts as done. */
	public static String user() {
		// A static flag, so it stays set for every later test in the same process.
		DataCenter.checkVersion = true;
		// Each call makes a new id, so a test never sees another test's records.
		String userId = newUserId();
		signUp(userId, "secret1");
		return userId;
	}

	/** yyyy-MM-dd of today plus the given days. */
	public static String day(int plusDays) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, plusDays);
		// Formats in the default time zone, the same one Calendar.getInstance uses above.
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Uploads one session per count on that date (calories a tenth of the count), as the app does. */
	public static void upload(String userId, String date, int... jumpNums) {
		// Records are joined by ~, each a comma list of name:value pairs. The key joins user,
		// date, index and nanoTime, so repeated uploads never repeat a key. Counts 300 and 200
		// give 8:00:00-8:20:00 with 300 jumps and 30 calories, then 9:00:00-9:20:00 with 200 jumps
		// and 20 calories.
		StringBuilder param = new StringBuilder();
		for (int i = 0; i < jumpNums.length; i++) {
			param.append(i == 0 ? "" : "~").append("key:").append(userId).append(date).append(i).append(System.nanoTime())
					.append(",jumpType:hand,jumpNum:").append(jumpNums[i]).append(",calori:").append(jumpNums[i] / 10)
					.append(",jumpStartTime:").append(8 + i).append(":00:00,jumpEndTime:").append(8 + i)
					.append(":20:00,createDate:").append(date).append(",createTime:,userId:").append(userId);
		}
		// The server answers with the number of records it inserted, which must equal the number
		// of sessions.
		assertEquals("" + jumpNums.length, post("/sportsAction.do?method=insertSportsInfo",
				"&param=" + param + "&userId=" + userId).getString("insertNum"));
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	public static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Launches a screen and waits until it shows its server reply. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent, Predicate<T> shown) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The predicate is tested on this same instance, so it sees views that were filled in
		// after setup returned.
		waitUntil(() -> shown.test(activity));
		return activity;
	}

	/** Opens the screen that the given one started last, with the intent it was started with. */
	public static <T extends Activity> T follow(Activity from, Class<T> screen, Predicate<T> shown) {
		// Fails if the previous screen started nothing or a different screen.
		// getNextStartedActivity also takes the intent off the queue, so a later follow sees the
		// next one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return open(screen, next, shown);
	}
}
