/*
 * Tests the remind-a-friend flow end to end against a running server, with the app driven through
 * Robolectric. Users and their friendship are created on the server through support helpers. The
 * first test goes from a friend's row on the friends tab into RemindFriendActivity and sends a
 * reminder. It then checks the push queued under the friend's userKey and the history the server
 * keeps for the sender. The second test checks that local validation and the friend's privacy flag
 * stop a reminder before any push or history entry exists.
 */
package com.syrivo.jump.activity.friends;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.register;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;
import static com.syrivo.jump.activity.friends.FriendTestSupport.addOnServer;
import static com.syrivo.jump.activity.friends.FriendTestSupport.nextStarted;
import static com.syrivo.jump.activity.friends.FriendTestSupport.pull;
import static com.syrivo.jump.activity.friends.FriendTestSupport.pushedTo;
import static com.syrivo.jump.activity.friends.FriendTestSupport.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.common.widget.PullToRefreshListView;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 提醒绳友：问对方的设置，推送到对方的 userKey，记下提醒 */
@RunWith(RobolectricTestRunner.class)
public class RemindFriendTest {

	/**
	 * Fills the reminder box and clicks send, returning the same activity so a test can build and
	 * send in one expression.
	 */
	private static RemindFriendActivity send(RemindFriendActivity remind, String text) {
		((EditText) remind.findViewById(R.id.remindEditText)).setText(text);
		remind.findViewById(R.id.sendRemindButton).performClick();
		return remind;
	}

	@Test
	public void remindButtonOfAFriendsRowPushesTheTextAndRecordsIt() {
		String me = newUserId(), friend = newUserId();
		// Only me goes through signUp; the friend is just registered, and the friend's userKey is
		// the address that pushedTo reads below.
		String myKey = signUp(me, "secret1").getString("userKey");
		String friendKey = register(friend, "secret1").getString("userKey");
		addOnServer(me, friend);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		PullToRefreshListView pullView = (PullToRefreshListView) main.findViewById(R.id.pullrefresh);
		ListView list = pullView.getRefreshableView();
		pull(pullView);
		// The pull loads asynchronously, so the test waits for the rows; the friend's row is the
		// one at index 2.
		waitUntil(() -> list.getCount() == 3);
		// populateItems makes Robolectric create the row views, without which getChildAt would
		// return null.
		shadowOf(list).populateItems();
		list.getChildAt(2).findViewById(R.id.remindButton).performClick();
		// The intent the remind button started must carry the friend's id as friendId.
		Intent open = nextStarted(main);
		assertEquals(friend, open.getStringExtra("friendId"));

		String text = "今晚八点一起跳绳+1 & 加油";
		// The intent from the list is passed on unchanged, so the reminder screen sees the same
		// friendId.
		RemindFriendActivity remind = send(Robolectric.buildActivity(RemindFriendActivity.class, open).setup().get(), text);
		// Sending goes over the network, so the success toast is awaited before checking that the
		// screen finished.
		waitUntil(() -> "提醒成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(remind.isFinishing());
		JSONObject push = pushedTo(friendKey).get(0);
		assertEquals("跳绳 Tom+1", push.getString("n_title"));
		assertEquals(text, push.getString("n_content"));
		// n_extras arrives as a JSON string inside the push, so it is parsed a second time.
		JSONObject extras = JSONObject.fromObject(push.getString("n_extras"));
		assertEquals(myKey, extras.getString("userKey"));
		assertEquals(me, extras.getString("userId"));
		// sendTime is a space followed by hours and minutes, for example " 20:05"; the pattern
		// fails without the leading space.
		assertTrue(extras.getString("sendTime").matches(" \\d{2}:\\d{2}"));
		JSONObject record = get("/commonAction.do?method=getRemindHistory", "userId", me).getJSONArray("remindHistory").getJSONObject(0);
		assertEquals(friend, record.getString("friendId"));
		assertEquals(text, record.getString("msg"));
	}

	@Test
	public void emptyTooLongOrRefusedReminderIsNotSent() {
		String me = newUserId(), friend = newUserId();
		signUp(me, "secret1");
		String friendKey = register(friend, "secret1").getString("userKey");
		addOnServer(me, friend);
		get("/userAction.do?method=doUpdateUserSafeInfo", "userId", friend, "friendIsRemindFlag", "0", "planIsShowFlag", "1");
		RemindFriendActivity remind = Robolectric.buildActivity(RemindFriendActivity.class, new Intent().putExtra("friendId", friend)).setup().get();
		// Text of only spaces counts as empty.
		send(remind, "  ");
		assertEquals("提醒内容不能为空哦！", ShadowToast.getTextOfLatestToast());
		// new char[150] holds 150 '\0' chars, and replace turns each into one character, giving
		// 150, which is over the 140 limit.
		send(remind, new String(new char[150]).replace('\0', '跳'));
		assertEquals("提醒字数不能超过140字~", ShadowToast.getTextOfLatestToast());
		send(remind, "起来跳绳");
		// Only this third message reaches the server, and the refusal comes back as a toast.
		waitUntil(() -> "对方屏蔽了非绳友的提醒消息~".equals(ShadowToast.getTextOfLatestToast()));
		// The pause gives a late push time to arrive, so the empty check below is meaningful.
		settle(300);
		assertTrue(pushedTo(friendKey).isEmpty());
		assertTrue(get("/commonAction.do?method=getRemindHistory", "userId", me).getJSONArray("remindHistory").isEmpty());
	}
}
