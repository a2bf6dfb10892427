/*
 * Drives the account screens under Robolectric against the server at JumpHttpClient.SERVER_URL,
 * with fresh user ids from the support helpers for each test. Each test acts on real activity
 * instances by typing into fields and clicking buttons. It then checks the next started activity
 * and what ended up in the local database, alarm manager, files or on the server. Moves from
 * screen to screen read the intent the previous activity started and build the next activity from
 * it, so login, the three registration steps and main run end to end. Asynchronous work is awaited
 * through a condition such as isFinishing or a toast, and the main looper is idled where spinner
 * callbacks or dialog clicks post work.
 */
package com.syrivo.jump.activity.others;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.upload;
import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.register;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.WelcomeActivity;
import com.syrivo.jump.activity.more.MyDetailSetActivity;
import com.syrivo.jump.activity.more.UpdateUserPasswordActivity;
import com.syrivo.jump.broadcastreceiver.AlarmReceiver;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.UserBean;
import com.syrivo.jump.common.system.SDCardTools;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 账号的各项：自动登录、登录、注册三步、找回密码、协议、退出 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** 像另一部手机上注册第三步那样，在服务器上给用户传头像、写资料 */
	private static void finishOnServer(String userId) {
		// The values here are the ones the auto-login test expects back field by field, e.g.
		// province "18-广东" and city "2-深圳". They are copied into a HashMap so the map handed to
		// upload is a mutable one rather than the Map.of result.
		Map<String, String> profile = new HashMap<String, String>(Map.of("userId", userId, "sex", "女", "birthDay", "1988-08-08",
				"province", "18-广东", "city", "2-深圳", "height", "160", "weight", "50"));
		// The server answers with a JSON object whose "status" is the string "true" on success,
		// not a boolean.
		assertEquals("true", upload(userId, picture(), "/loginAction.do?method=registrationFinishNoPic", profile).getString("status"));
	}

	/**
	 * A 240 by 240 bitmap filled with one colour, used both as the uploaded avatar and as the
	 * camera or crop result data.
	 */
	private static Bitmap picture() {
		// ARGB_8888 gives a full-colour bitmap, so a later load from disk through
		// SDCardTools.getBitmapByPath has real pixels to decode.
		Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		return picture;
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views and click
	 * listeners are ready when the call returns.
	 */
	private static <T extends Activity> T launch(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** 跟着 from 打开的下一个本应用画面走（略过相机、裁剪） */
	private static Activity next(Activity from, Class<? extends Activity> expected) {
		// Started intents are queued per activity, and each call removes one from the queue.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Intents without a component are implicit ones such as the camera or crop request;
		// skipping them leaves only screens of this app.
		while (intent.getComponent() == null) {
			intent = shadowOf(from).getNextStartedActivity();
		}
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The next screen is built from the very intent that was started, so its extras (for
		// example the user id passed between registration steps) reach it unchanged.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** 在登录画面填上账号、密码，点登录 */
	private static LoginActivity logIn(String userId, String password) {
		// A fresh login screen every call, so the fields start empty apart from what is typed
		// here.
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.userId, userId);
		type(login, R.id.userPassword, password);
		// The click only starts the login; callers must wait for isFinishing or a toast before
		// asserting.
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Writing initFlag "1" into the "jumpConfig" preferences is done before every WelcomeActivity
	 * launch in these tests, so the welcome screen goes on to auto-login or the login screen.
	 */
	private static void notFirstStart() {
		// commit() rather than apply() writes synchronously, so the flag is in place before the
		// next activity reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("jumpConfig", Context.MODE_PRIVATE).edit().putString("initFlag", "1").commit();
	}

	/**
	 * The alarm manager of the Robolectric application, whose shadow exposes scheduled alarms for
	 * the reminder checks.
	 */
	private static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void autoLoginStoresTheNewerProfileAndAvatarThenOpensMain() {
		// signUp leaves a locally active user for auto-login to use, while finishOnServer makes
		// the server copy newer with a profile and avatar.
		String userId = newUserId();
		signUp(userId, "secret1");
		finishOnServer(userId);
		notFirstStart();

		WelcomeActivity welcome = launch(WelcomeActivity.class);
		waitUntil(() -> welcome.isFinishing());
		// Auto-login ends in MainActivity only after the welcome screen has finished, so the check
		// comes after the wait.
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		UserBean user = DBTools.getCurrentUser(jumpDB());
		assertEquals("女 1988-08-08 18-广东 2-深圳 160 50",
				user.getSex() + " " + user.getBrithday() + " " + user.getProvince() + " " + user.getCity() + " " + user.getHeight() + " " + user.getWeight());
		// The avatar path stored for the user must point at a file that decodes to a bitmap,
		// proving the server picture was downloaded and saved.
		assertNotNull(SDCardTools.getBitmapByPath(user.getTouxiang()));
	}

	@Test
	public void autoLoginIsRefusedOnlyWhenThePasswordWasChangedElsewhere() {
		String userId = newUserId();
		signUp(userId, "secret1");
		notFirstStart();
		// 在本机改密码：下次启动仍自动登录
		UpdateUserPasswordActivity change = launch(UpdateUserPasswordActivity.class);
		// The local change goes through the app, so the locally stored password stays in step with
		// the server and the next start still logs in.
		type(change, R.id.oldPassword, "secret1");
		type(change, R.id.newPassword, "secret2");
		type(change, R.id.newPassword2, "secret2");
		change.findViewById(R.id.updateButton).performClick();
		waitUntil(() -> change.isFinishing());
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		waitUntil(() -> welcome.isFinishing());
		// The local password change must not disturb auto-login.
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		// 在别处改了密码：服务器的话，然后是登录画面
		assertEquals("true", get("/userAction.do?method=updateUserPassword", "userId", userId, "oldPassword", Lib.MD5("secret2"),
				"newPassword", Lib.MD5("secret3")).getString("status"));
		// The server password now differs from the locally stored hash, so auto-login is refused
		// with the server's message and the login screen follows.
		WelcomeActivity refused = launch(WelcomeActivity.class);
		waitUntil(() -> refused.isFinishing());
		assertEquals("密码错误~", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginStoresProfileReminderFriendsAndTipsThenOpensMain() {
		// Three users: userId adds friendId as a friend and fanId adds userId, so userId ends up
		// with one friend and one tip.
		String userId = newUserId(), friendId = newUserId(), fanId = newUserId();
		register(userId, "secret1");
		register(friendId, "secret2");
		register(fanId, "secret3");
		finishOnServer(friendId);
		get("/friendsAction.do?method=addFirends", "userId", userId, "friendId", friendId);
		get("/friendsAction.do?method=addFirends", "userId", fanId, "friendId", userId);
		get("/sportsAction.do?method=insertUserPlan", "userId", userId, "planMainId", "03", "planDetailId", "11", "isRemind", "1",
				"remindWeekday", "1,3", "remindTime", "19:30");

		// Only friendId has finished its profile, so only the friend entry carries an avatar to
		// download.
		LoginActivity login = logIn(userId, "secret1");
		waitUntil(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The progress dialog shown during login must be dismissed before main opens.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		UserBean user = DBTools.getCurrentUser(jumpDB());
		assertEquals(userId, user.getUserId());
		assertEquals(Lib.MD5("secret1"), user.getUserPassword());
		// The TreeMap sorts the keys, so the string form is stable: remindDate before remindTime,
		// with the server's remindWeekday "1,3" stored locally as remindDate.
		assertEquals("{remindDate=1,3, remindTime=19:30}", String.valueOf(new TreeMap<Object, Object>(DBTools.getUserRemindTimesById(jumpDB(), userId))));
		// A stored reminder with weekdays and a time must also leave an alarm scheduled.
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertEquals(friendId, DBTools.getFriendListById(jumpDB(), userId).get(0).getFriendId());
		assertNotNull(SDCardTools.getBitmapByPath(DBTools.getFriendListById(jumpDB(), userId).get(0).getFriendTouxiang()));
		// Tips list those who added this user, so fanId appears there and not in the friend list.
		assertEquals(fanId, DBTools.getTipsListById(jumpDB(), userId).get(0).getFriendId());
	}

	@Test
	public void aRefusedLoginShowsTheMessageAndStaysOnLogin() {
		// register only creates the account on the server; nothing is active locally, which the
		// last assertion relies on.
		String userId = newUserId();
		register(userId, "secret1");
		LoginActivity login = logIn(userId, "secret2");
		// The wrong password produces the first toast; the empty user id below must produce a
		// second one.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密码错误~", ShadowToast.getTextOfLatestToast());
		type(login, R.id.userId, "");
		login.findViewById(R.id.loginButton).performClick();
		// Waiting for the count to reach 2 tells the second answer apart from the first, since
		// both are toasts.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("该用户不存在~", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// No activity may start after either refusal, and no user may be marked active locally.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(DBTools.checkIsActivate(jumpDB()));
	}

	@Test
	public void loginGoesOnToMainWhenAFriendsAvatarCannotBeSaved() {
		String userId = newUserId(), friendId = newUserId();
		register(userId, "secret1");
		register(friendId, "secret2");
		finishOnServer(friendId);
		get("/friendsAction.do?method=addFirends", "userId", userId, "friendId", friendId);
		// 头像要存的地方已是个目录：保存抛 IOException
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "friend/" + friendId + ".png").mkdirs());

		// Saving the friend avatar fails because a directory sits at its path, yet the login must
		// still finish on main with the friend stored.
		LoginActivity login = logIn(userId, "secret1");
		waitUntil(() -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(friendId, DBTools.getFriendListById(jumpDB(), userId).get(0).getFriendId());
	}

	@Test
	public void aRefusedTipsUpdateStillEndsTheLoginOnMain() {
		// A user id that was never registered makes the login fail first, so the friendTips answer
		// delivered below is the only thing that can finish the screen.
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.userId, newUserId());
		login.findViewById(R.id.loginButton).performClick();
		waitUntil(() -> "该用户不存在~".equals(ShadowToast.getTextOfLatestToast()));
		// The callback is fed a friendTips answer whose status is "false" directly, as the HTTP
		// task would.
		login.onTaskSucess("", "{\"operFlag\":\"friendTips\",\"status\":\"false\"}");
		// The toast and the start of main are posted to the main thread, so the looper is idled
		// before checking them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("系统返回错误", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordsTravelInTheRequestBodyNeverInAUrl() throws Exception {
		// System.nanoTime makes the password unique, so its hash cannot appear in the server log
		// through another test.
		String userId = newUserId(), password = "pw" + System.nanoTime();
		Activity step1 = launch(RegistrationActivity.class);
		type(step1, R.id.userId, userId);
		type(step1, R.id.userName, "小跳");
		type(step1, R.id.userPassword, password);
		type(step1, R.id.userPassword2, password);
		step1.findViewById(R.id.nextButton).performClick();
		waitUntil(() -> step1.isFinishing());
		// Registration, login, auto-login and the password change each send a password; all four
		// requests end up in the server log read below.
		LoginActivity login = logIn(userId, password);
		waitUntil(() -> login.isFinishing());
		notFirstStart();
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		waitUntil(() -> welcome.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		UpdateUserPasswordActivity change = launch(UpdateUserPasswordActivity.class);
		type(change, R.id.oldPassword, password);
		type(change, R.id.newPassword, password + "2");
		type(change, R.id.newPassword2, password + "2");
		change.findViewById(R.id.updateButton).performClick();
		waitUntil(() -> change.isFinishing());

		// The server's /log returns the request lines it received, so an MD5 hash found there
		// would mean the password travelled in a URL.
		try (InputStream in = new URL(JumpHttpClient.SERVER_URL + "/log").openStream()) {
			String log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// This line proves the log does record the login request, so the absence checks below
			// are meaningful.
			assertTrue(log.contains("POST /SyriVoFrameWork/loginAction.do?method=login"));
			assertFalse(log.contains(Lib.MD5(password)));
			assertFalse(log.contains(Lib.MD5(password + "2")));
		}
	}

	@Test
	public void theStartWaitsItsTwoSecondsWithoutHoldingUpTheMainThread() {
		signUp(newUserId(), "secret1");
		notFirstStart();
		// 主线程照常运转时，手机的时钟随之走过这 2 秒；主线程睡过去，它就几乎不动
		long shown = SystemClock.uptimeMillis();
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		waitUntil(() -> welcome.isFinishing());
		assertTrue(SystemClock.uptimeMillis() - shown >= 500);
	}

	@Test
	public void aPhotoTheCameraReturnsWithoutAnAddressBecomesTheAvatar() {
		// Built without extras, since this test only checks how the camera result is handled.
		Activity step3 = launch(RegistrationActivity3.class);
		step3.findViewById(R.id.doPhotoButton).performClick();
		Intent camera = shadowOf(step3).getNextStartedActivityForResult().intent;
		// The camera result carries the bitmap in the "data" extra and no URI, so it is used as
		// the avatar directly.
		shadowOf(step3).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
		// No crop request follows when the photo arrives without an address.
		assertNull(shadowOf(step3).getNextStartedActivityForResult());
		assertNotNull(((BitmapDrawable) ((ImageView) step3.findViewById(R.id.touxiang)).getDrawable()).getBitmap());
	}

	@Test
	public void registrationInThreeStepsOpensMainWithTheHintOnce() {
		String userId = newUserId();
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.registrationButton).performClick();
		// The forward link opens RegistrationActivity, followed through the intent the login
		// screen started.
		Activity step1 = next(login, RegistrationActivity.class);
		type(step1, R.id.userId, userId);
		type(step1, R.id.userName, "小跳");
		type(step1, R.id.userPassword, "secret1");
		type(step1, R.id.userPassword2, "secret1");
		step1.findViewById(R.id.nextButton).performClick();
		waitUntil(() -> step1.isFinishing());

		// Step 1 finishes only after the server accepted the account, then passes the user id on
		// to step 2.
		Activity step2 = next(step1, RegistrationActivity2.class);
		((Spinner) step2.findViewById(R.id.sex)).setSelection(1);
		((Spinner) step2.findViewById(R.id.province_spinner)).setSelection(18);
		// Choosing a province refills the city spinner in a posted callback, so the looper is
		// idled before the city can be picked.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) step2.findViewById(R.id.city_spinner)).setSelection(2);
		// Idling again lets the city selection listener run before the fields are read on Next.
		shadowOf(Looper.getMainLooper()).idle();
		type(step2, R.id.height, "175");
		type(step2, R.id.weight, "60");
		step2.findViewById(R.id.nextButton).performClick();

		Activity step3 = next(step2, RegistrationActivity3.class);
		step3.findViewById(R.id.doPhotoButton).performClick();
		Intent camera = shadowOf(step3).getNextStartedActivityForResult().intent;
		// A camera result with a content URI and no bitmap leads to a crop request instead of
		// being used as is.
		shadowOf(step3).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(step3).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropped bitmap in "data" becomes the avatar that finishing uploads.
		shadowOf(step3).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture()));
		step3.findViewById(R.id.finishButton).performClick();
		waitUntil(() -> step3.isFinishing());

		Activity main = next(step3, MainActivity.class);
		// The first main screen after registration starts HintActivity once.
		assertEquals(HintActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		UserBean user = DBTools.getCurrentUser(jumpDB());
		assertEquals(userId + " 小跳 女 18-广东 2-深圳 175 60", user.getUserId() + " " + user.getUserName() + " " + user.getSex() + " "
				+ user.getProvince() + " " + user.getCity() + " " + user.getHeight() + " " + user.getWeight());
		assertNotNull(SDCardTools.getBitmapByPath(user.getTouxiang()));
		// Logging in with the stored editDate asks the server whether the local copy is out of
		// date; "update" "false" means the registration data on both sides agree.
		JSONObject server = get("/loginAction.do?method=login", "userId", userId, "userPassword", Lib.MD5("secret1"), "editDate", user.getEditDate());
		assertEquals("false 女 2-深圳", server.getString("update") + " " + server.getString("sex") + " " + server.getString("city"));
		// A non-empty touxiang shows the avatar reached the server.
		assertNotEquals("", server.getString("touxiang"));
		// 以后的启动不再有提示
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		// A fresh welcome start after registration must go to main, and that main starts nothing
		// further.
		notFirstStart();
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		waitUntil(() -> welcome.isFinishing());
		assertNull(shadowOf(next(welcome, MainActivity.class)).getNextStartedActivity());
	}

	@Test
	public void registrationChecksItsFieldsListsEachProvincesCitiesAndMayEndWithoutAvatar() {
		String userId = newUserId();
		signUp(userId, "secret1");
		Activity step1 = launch(RegistrationActivity.class);
		// Each row is user id, password, confirmation and the expected toast: a bad email, a
		// four-letter password and mismatched passwords.
		String[][] mistakes = { { "tom@jump", "secret1", "secret1", "邮箱格式不对~" }, { userId, "abcd", "abcd", "亲，密码需要大于等于5位" },
				{ userId, "secret1", "secret2", "两次密码不一致~" } };
		type(step1, R.id.userName, "小跳");
		for (String[] mistake : mistakes) {
			type(step1, R.id.userId, mistake[0]);
			type(step1, R.id.userPassword, mistake[1]);
			type(step1, R.id.userPassword2, mistake[2]);
			step1.findViewById(R.id.nextButton).performClick();
			// These checks are synchronous, so each toast is read right after the click.
			assertEquals(mistake[3], ShadowToast.getTextOfLatestToast());
		}
		// Only the confirmation is corrected, leaving the already registered userId from the last
		// row, so the failure now comes from the server as warning text, not a toast.
		type(step1, R.id.userPassword2, "secret1");
		step1.findViewById(R.id.nextButton).performClick();
		TextView warning = (TextView) step1.findViewById(R.id.warningTextView);
		waitUntil(() -> warning.length() > 0);
		assertEquals("该邮箱已注册~", warning.getText().toString());
		assertFalse(step1.isFinishing());

		// Step 2 is built directly with the "results" extra carrying the user id.
		Activity step2 = Robolectric.buildActivity(RegistrationActivity2.class, new Intent().putExtra("results", userId)).setup().get();
		type(step2, R.id.height, "0");
		type(step2, R.id.weight, "60");
		step2.findViewById(R.id.nextButton).performClick();
		// A height of 0 is rejected before anything is started.
		assertEquals("输入身高必须大于0~", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(step2).getNextStartedActivity());
		// The first city of each province, in spinner order.
		String capitals = "北京 天津 石家庄 太原 呼和浩特 沈阳 长春 哈尔滨 上海 南京 杭州 合肥 福州 南昌 济南 郑州 武汉 长沙 广州 南宁 海口 重庆 成都 贵阳 昆明 拉萨 西安 兰州 西宁 银川 乌鲁木齐 香港 澳门 台湾";
		StringBuilder shown = new StringBuilder();
		Spinner province = (Spinner) step2.findViewById(R.id.province_spinner);
		for (int i = 0; i < province.getCount(); i++) {
			province.setSelection(i);
			// Each province choice refills the city spinner through a posted callback, so position
			// 0 is read only after idling.
			shadowOf(Looper.getMainLooper()).idle();
			shown.append(i == 0 ? "" : " ").append(((Spinner) step2.findViewById(R.id.city_spinner)).getItemAtPosition(0));
		}
		assertEquals(capitals, shown.toString());
		// DataCenter.city holds one city array per province, 34 in all, matching the spinner.
		assertEquals(34, DataCenter.city.length);

		// Step 3 receives the profile as extras, with no photo taken.
		Activity step3 = Robolectric.buildActivity(RegistrationActivity3.class, new Intent().putExtra("userId", userId).putExtra("sex", "男")
				.putExtra("birthDay", "1990-01-01").putExtra("province", "33-台湾").putExtra("city", "0-台湾").putExtra("height", "170")
				.putExtra("weight", "65")).setup().get();
		step3.findViewById(R.id.finishButton).performClick();
		waitUntil(() -> step3.isFinishing());
		// Finishing without an avatar stores an empty path, hence the trailing space after
		// "33-台湾".
		assertEquals("33-台湾 ", DBTools.getCurrentUser(jumpDB()).getProvince() + " " + DBTools.getCurrentUser(jumpDB()).getTouxiang());
	}

	@Test
	public void resetPasswordMailsAKnownUserAndRefusesAnUnknownOne() throws Exception {
		String userId = newUserId();
		register(userId, "secret1");
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.forgetPasswordTextView).performClick();
		// The "forgot password" text opens the reset screen.
		Activity reset = next(login, ResetPasswordActivity.class);
		// Prefixing "x" yields an address the server does not know.
		type(reset, R.id.userId, "x" + userId);
		reset.findViewById(R.id.resetPasswordButton).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("您输入的用户不存在~", ShadowToast.getTextOfLatestToast());
		assertFalse(reset.isFinishing());

		type(reset, R.id.userId, userId);
		reset.findViewById(R.id.resetPasswordButton).performClick();
		waitUntil(() -> reset.isFinishing());
		assertEquals("重置密码链接已发送到您注册的邮箱里！", ShadowToast.getTextOfLatestToast());
		// The server's /mail returns what was sent to that address, which must contain the reset
		// link with its token.
		try (InputStream in = new URL(JumpHttpClient.SERVER_URL + "/mail?to=" + userId).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("method=resetPasswordPage&token="));
		}
	}

	@Test
	public void theAgreementPageComesFromTheServerSetting() throws Exception {
		Activity step1 = launch(RegistrationActivity.class);
		TextView agreement = (TextView) step1.findViewById(R.id.agreementTextView);
		((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
		Activity page = next(step1, ShowAgreementActivity.class);
		String url = shadowOf((WebView) page.findViewById(R.id.showAgreementWebView)).getLastLoadedUrl();
		// The page URL is built from the jump.server system property plus a fixed path, and it
		// must load from the server.
		assertEquals(System.getProperty("jump.server") + "/SyriVoFrameWork/jsp/busi/showagreement.htm", url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("爱跳软件许可及服务协议"));
		}
	}

	@Test
	public void logoutClearsUserReminderAndAlarmAndTheNextStartAsksToLogIn() {
		String userId = newUserId();
		signUp(userId, "secret1");
		// A stored reminder and a pending alarm are set up so the logout can be seen to remove
		// both.
		DBTools.updatePlanRemind(jumpDB(), new HashMap<String, String>(Map.of("userId", userId, "remindDate", "1,3", "remindTime", "19:30", "editDate", "1")));
		Intent alarm = new Intent(RuntimeEnvironment.getApplication(), AlarmReceiver.class).setAction("android.weakupalarm.action");
		// The intent matches the receiver and action the app schedules, so cancelling it on logout
		// clears this alarm.
		alarms().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, alarm, 0));
		notFirstStart();

		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.myDetailSet).performClick();
		Activity detail = next(main, MyDetailSetActivity.class);
		detail.findViewById(R.id.cancelUserButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's positive button posts the logout work, so the looper is idled before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(detail.isFinishing());
		// Logout leaves no active user, no reminder times and no scheduled alarm.
		assertFalse(DBTools.checkIsActivate(jumpDB()));
		assertNull(DBTools.getUserRemindTimesById(jumpDB(), userId));
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());

		WelcomeActivity welcome = launch(WelcomeActivity.class);
		// No wait is needed: with no active user, the welcome screen starts LoginActivity during
		// setup.
		assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}
}
