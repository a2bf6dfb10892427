/*
 * Tests the More tab's screens against the live server through Robolectric. A test opens
 * MainActivity on tab 3 and clicks an entry. It takes the started intent with next and builds the
 * target screen with open, which lets replies to requests sent in onCreate arrive before the
 * screen is shown. When a screen finishes, its result is handed back with receiveResult so the
 * caller's onActivityResult runs as it would on a device. What each screen saved is then read back
 * from the server with get, or from the phone's database and preferences.
 */
package com.syrivo.jump.activity.more;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.register;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.WelcomeActivity;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.database.DBTools;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** 更多页：个人消息、昵称与签名、修改密码、安全与隐私、意见反馈、关于、公告与商城 */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	/**
	 * One back-key press event, shared by the tests and passed straight to onKeyDown.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/** 打开主界面的“更多”页 */
	private static MainActivity moreTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		return main;
	}

	/** from 接着打开的界面（须是 cls） */
	private static Intent next(Activity from, Class<?> cls) {
		// Asserting the class name makes a wrong navigation fail here rather than later with a
		// confusing cast or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** 打开界面。loopj 只弱引用应答处理者：onCreate 里发的请求先等 0.3 秒让应答到了，再接着显示 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		long end = System.currentTimeMillis() + 300;
		waitUntil(() -> System.currentTimeMillis() > end);
		// The remaining lifecycle steps are the ones setup() would run after create.
		return controller.start().postCreate(null).resume().visible().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String page(String url) throws Exception {
		// Fetches the page outside the WebView and decodes it as UTF-8, so Chinese titles compare
		// correctly.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void unreadMessageIsShownAndMarkedReadOnTheServerThenShownFromThePhoneAndTheBadgeGoesDown() {
		String me = newUserId();
		signUp(me, "secret1");
		MainActivity main = moreTab();
		TextView badge = (TextView) main.findViewById(R.id.personMsgNumTextView);
		// A new user starts with one unread message, and the badge shows "1" only after the count
		// request answers.
		waitUntil(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

		main.findViewById(R.id.personMsgFrameLayout).performClick();
		Intent toList = next(main, PersonMsgActivity.class);
		PersonMsgActivity msgs = open(PersonMsgActivity.class, toList);
		ListView list = (ListView) msgs.findViewById(R.id.personMsgListView);
		waitUntil(() -> list.getCount() == 1);
		shadowOf(list).populateItems();
		// A visible isRead marker means unread; clicking the item hides it at once.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.isRead).getVisibility());
		shadowOf(list).performItemClick(0);
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.isRead).getVisibility());
		// 行重新绑定（如滚出又滚回）后仍是已读
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.isRead).getVisibility());
		// An unread message opens the online detail screen, which loads it from the server and
		// marks it read there, as unReadNum 0 confirms.
		PersonMsgOnlineShowActivity online = open(PersonMsgOnlineShowActivity.class, next(msgs, PersonMsgOnlineShowActivity.class));
		waitUntil(() -> online.findViewById(R.id.msgDetailTitle) != null && "欢迎使用爱跳".equals(text(online, R.id.msgDetailTitle)));
		assertEquals("2014-05-01 08:00", text(online, R.id.msgDetailTime));
		assertEquals(0, get("/commonAction.do?method=getPersonMsgUnReadNum", "userId", me).getInt("unReadNum"));

		// 再次打开：已读的消息不再找服务器，直接显示
		PersonMsgActivity again = open(PersonMsgActivity.class, toList);
		// The same intent as before is reused to open the list a second time.
		ListView againList = (ListView) again.findViewById(R.id.personMsgListView);
		waitUntil(() -> againList.getCount() == 1);
		shadowOf(againList).performItemClick(0);
		// A message already read opens the offline detail screen, whose text comes from the phone.
		PersonMsgOfflineShowActivity offline = open(PersonMsgOfflineShowActivity.class, next(again, PersonMsgOfflineShowActivity.class));
		assertTrue(text(offline, R.id.msgDetailContent).startsWith("欢迎加入爱跳"));

		// Back sets the list's result, and passing it to main refreshes the badge, which hides
		// once the count is zero.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		shadowOf((Activity) main).receiveResult(toList, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void nicknameAndSignatureAreSavedOnTheServerAndShownOnTheDetailScreen() {
		String me = newUserId();
		signUp(me, "secret1");
		get("/userAction.do?method=updateUserSign", "userId", me, "userSign", "old sign");
		// Built without an intent; the screen shows the current user stored on the phone.
		MyDetailSetActivity detail = Robolectric.buildActivity(MyDetailSetActivity.class).setup().get();

		detail.findViewById(R.id.userNameLinearLayout).performClick();
		Intent toName = next(detail, UpdateUserNameActivity.class);
		UpdateUserNameActivity name = open(UpdateUserNameActivity.class, toName);
		EditText nameText = (EditText) name.findViewById(R.id.userNameEditText);
		// The nickname field starts with the name the user was given at signUp.
		assertEquals("跳绳 Tom+1", nameText.getText().toString());
		// A single space is rejected as an empty nickname.
		nameText.setText(" ");
		name.findViewById(R.id.otherButton).performClick();
		assertEquals("昵称不能为空!", ShadowToast.getTextOfLatestToast());
		nameText.setText("绳王 A B");
		name.findViewById(R.id.otherButton).performClick();
		// The screen finishes as soon as the name is accepted, before the save answers, so the
		// phone database is polled below.
		assertTrue(name.isFinishing());
		waitUntil(() -> "绳王 A B".equals(DBTools.getCurrentUser(jumpDB()).getUserName()));
		assertEquals("绳王 A B", get("/userAction.do?method=getUserInfoByIdAndLastModify", "userId", me).getString("userName"));
		// Handing the result back is what updates the name row on the detail screen.
		shadowOf(detail).receiveResult(toName, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
		assertEquals("绳王 A B", text(detail, R.id.userNameTextView));

		detail.findViewById(R.id.myUserSignFrameLayout).performClick();
		Intent toSign = next(detail, UpdateUserSignActivity.class);
		UpdateUserSignActivity sign = open(UpdateUserSignActivity.class, toSign);
		EditText signText = (EditText) sign.findViewById(R.id.userSignEditText);
		// The signature set on the server earlier is loaded asynchronously into the box.
		waitUntil(() -> "old sign".equals(signText.getText().toString()));
		// 31 digits, one over the 30-character limit.
		signText.setText("1234567890123456789012345678901");
		sign.findViewById(R.id.otherButton).performClick();
		assertEquals("个人签名不能超过30字~", ShadowToast.getTextOfLatestToast());
		String thirty = "每天 1000 下" + "跳".repeat(21); // 恰好 30 字，照存
		signText.setText(thirty);
		sign.findViewById(R.id.otherButton).performClick();
		waitUntil(sign::isFinishing);
		assertEquals("签名修改成功~", ShadowToast.getTextOfLatestToast());
		assertEquals(thirty, get("/userAction.do?method=getUserSign", "userId", me).getString("userSign"));
		// The signature is also cached in the jumpConfig preferences under the user id followed by
		// "mySign".
		assertEquals(thirty, sign.getSharedPreferences("jumpConfig", Context.MODE_PRIVATE).getString(me + "mySign", null));
		shadowOf(detail).receiveResult(toSign, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
		assertEquals(thirty, text(detail, R.id.mySignTextView));
	}

	/**
	 * Fills the old password and both new-password fields, then clicks update.
	 */
	private static void changePassword(UpdateUserPasswordActivity screen, String old, String new1, String new2) {
		((EditText) screen.findViewById(R.id.oldPassword)).setText(old);
		((EditText) screen.findViewById(R.id.newPassword)).setText(new1);
		((EditText) screen.findViewById(R.id.newPassword2)).setText(new2);
		screen.findViewById(R.id.updateButton).performClick();
	}

	@Test
	public void changedPasswordIsCheckedByTheServerAndTheNextStartLogsInWithIt() {
		String me = newUserId();
		signUp(me, "secret1");
		MainActivity main = moreTab();
		main.findViewById(R.id.safeSet).performClick();
		SafeSetActivity safe = open(SafeSetActivity.class, next(main, SafeSetActivity.class));
		safe.findViewById(R.id.updateUserPassword).performClick();
		UpdateUserPasswordActivity screen = open(UpdateUserPasswordActivity.class, next(safe, UpdateUserPasswordActivity.class));

		// Empty, too short (4 of at least 5) and mismatched passwords are caught locally, so their
		// toasts are checked at once.
		changePassword(screen, "secret1", "", "");
		assertEquals("密码不能为空~", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "secret1", "abcd", "abcd");
		assertEquals("亲，新密码需要大于等于5位", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "secret1", "abcde", "abcdf");
		assertEquals("两次新密码不相同，请修改~", ShadowToast.getTextOfLatestToast());
		changePassword(screen, "wrong1", "abcde", "abcde");
		// A wrong old password is only known after the server answers, so that toast is awaited
		// and the screen stays open.
		waitUntil(() -> "原密码错误~".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		changePassword(screen, "secret1", "abcde", "abcde");
		waitUntil(screen::isFinishing);
		assertEquals("密码修改成功~", ShadowToast.getTextOfLatestToast());

		// 下次启动时用手机上存的密码自动登录
		screen.getSharedPreferences("jumpConfig", Context.MODE_PRIVATE).edit().putString("initFlag", "1").commit();
		// With initFlag set to "1" and no intent, welcome finishes and starts MainActivity; that
		// start is the evidence that the password stored on the phone logs in.
		WelcomeActivity welcome = open(WelcomeActivity.class, null);
		waitUntil(welcome::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	private static String safeInfo(String userId, String key) {
		// Reads one field of the user's safety settings from the server.
		return get("/userAction.do?method=queryUserSafeInfo", "userId", userId).getString(key);
	}

	@Test
	public void privacySwitchesLoadFromAndSaveToTheServerAndDecideWhatOthersMay() {
		String me = newUserId(), other = newUserId();
		signUp(me, "secret1");
		register(other, "secret1");
		MainActivity main = moreTab();
		main.findViewById(R.id.safeSet).performClick();
		Intent toSafe = next(main, SafeSetActivity.class);
		SafeSetActivity safe = open(SafeSetActivity.class, toSafe);
		ImageView remind = (ImageView) safe.findViewById(R.id.friendIsRemindButton);
		ImageView plan = (ImageView) safe.findViewById(R.id.planIsShowButton);
		// The switches stay hidden until the settings load, so becoming visible means the server
		// has answered.
		waitUntil(() -> remind.getVisibility() == View.VISIBLE);
		// The drawable's resource id tells the switch state: the open image means on, which is how
		// a new user starts.
		assertEquals(R.drawable.select_open_button, shadowOf(remind.getDrawable()).getCreatedFromResId());
		// Each click flips one switch, so both are now off.
		remind.performClick();
		plan.performClick();
		assertEquals(R.drawable.select_close_button, shadowOf(remind.getDrawable()).getCreatedFromResId());
		safe.findViewById(R.id.backbutton).performClick();
		assertTrue(safe.isFinishing());
		// The server is checked only after leaving the screen, and the wait also covers the time
		// the save request takes.
		waitUntil(() -> "0".equals(safeInfo(me, "friendIsRemind")) && "0".equals(safeInfo(me, "planIsShow")));
		// 别人（不是我的绳友）不能再提醒我，看我的资料时不显示计划
		assertEquals("false", get("/friendsAction.do?method=getFriendRemindAuthority", "userId", other, "friendId", me).getString("status"));
		// With the plan switch off, the friend info the server returns reports planIsShow as "0".
		assertEquals("0", get("/friendsAction.do?method=getFriendInfoById", "userId", me).getString("planIsShow"));

		// 再打开时从服务器读出的是关
		SafeSetActivity again = open(SafeSetActivity.class, toSafe);
		// The reopened screen again hides its switches until the server answers with the saved
		// values.
		waitUntil(() -> again.findViewById(R.id.planIsShowButton).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.select_close_button, shadowOf(((ImageView) again.findViewById(R.id.planIsShowButton)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void privacySettingsNotYetLoadedAreNotSavedAndARefusedSaveIsReported() {
		String me = newUserId();
		signUp(me, "secret1");
		// Only create runs and nothing waits, so the settings request has not answered and the
		// switches are still hidden.
		SafeSetActivity safe = Robolectric.buildActivity(SafeSetActivity.class).create().get();
		assertEquals(View.INVISIBLE, safe.findViewById(R.id.friendIsRemindButton).getVisibility());
		// Leaving before the settings load must not save anything, so the server keeps both flags
		// at "1".
		safe.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(safe.isFinishing());
		assertEquals("1 1", safeInfo(me, "friendIsRemind") + " " + safeInfo(me, "planIsShow"));
		// Feeding onTaskSucess a refusal reply for doUpdateUserSafeInfo checks the failure toast
		// without a real request.
		safe.onTaskSucess("", "{\"operFlag\":\"doUpdateUserSafeInfo\",\"status\":\"false\"}");
		assertEquals("修改失败~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackIsStoredByTheServerAndEmptyOrTooLongTextIsRefused() {
		String me = newUserId();
		signUp(me, "secret1");
		MainActivity main = moreTab();
		main.findViewById(R.id.feedback).performClick();
		FeedbackActivity feedback = open(FeedbackActivity.class, next(main, FeedbackActivity.class));
		EditText text = (EditText) feedback.findViewById(R.id.feedbackEditText);
		// Clicking submit with nothing typed gives the empty-text toast.
		feedback.findViewById(R.id.otherButton).performClick();
		assertEquals("意见不能为空哦！", ShadowToast.getTextOfLatestToast());
		// 501 characters, one over the 500 limit.
		text.setText(new String(new char[501]).replace('\0', '跳'));
		feedback.findViewById(R.id.otherButton).performClick();
		assertEquals("字数不能超过500字~", ShadowToast.getTextOfLatestToast());
		text.setText("希望加上 每周排行&绳友PK");
		feedback.findViewById(R.id.otherButton).performClick();
		// The submit answers over the network, so the test waits for the screen to finish before
		// reading the toast.
		waitUntil(feedback::isFinishing);
		assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
		// The server holds exactly one opinion for this user, stored with its spaces and '&'
		// intact.
		JSONArray opinions = get("/commonAction.do?method=getOpinions", "userId", me).getJSONArray("opinions");
		assertEquals(1, opinions.size());
		assertEquals("希望加上 每周排行&绳友PK", opinions.getJSONObject(0).getString("opinion"));
	}

	@Test
	public void aboutShowsTheManifestVersionAndAnnouncementAndShopLoadFromTheServer() throws Exception {
		signUp(newUserId(), "secret1");
		MainActivity main = moreTab();
		main.findViewById(R.id.aboutSoftware).performClick();
		AboutUsActivity about = open(AboutUsActivity.class, next(main, AboutUsActivity.class));
		// The version name shown on the about screen comes from the app manifest.
		assertEquals("V1.0", text(about, R.id.appVersionName));

		main.findViewById(R.id.announce).performClick();
		AnnounceActivity announce = open(AnnounceActivity.class, next(main, AnnounceActivity.class));
		// The URL the WebView was asked to load is built from SERVER_URL and a fixed page path.
		String announceUrl = shadowOf((WebView) announce.findViewById(R.id.showAnnounceWebView)).getLastLoadedUrl();
		assertEquals(JumpHttpClient.SERVER_URL + "/SyriVoFrameWork/jsp/busi/announce.htm", announceUrl);
		// The page is also fetched directly to confirm the server serves it.
		assertTrue(page(announceUrl).contains("<title>公告</title>"));

		main.findViewById(R.id.myShop).performClick();
		ShopActivity shop = open(ShopActivity.class, next(main, ShopActivity.class));
		String shopUrl = shadowOf((WebView) shop.findViewById(R.id.showShopWebView)).getLastLoadedUrl();
		assertEquals(JumpHttpClient.SERVER_URL + "/SyriVoFrameWork/jsp/busi/shop.htm", shopUrl);
		assertTrue(page(shopUrl).contains("<title>商城</title>"));
	}
}
