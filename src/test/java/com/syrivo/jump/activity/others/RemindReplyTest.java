/*
 * Tests the path from a pushed reminder to its reply. A message is pushed through JPushClient, the
 * broadcast the push client sends when a notification is opened is replayed, and the app's
 * receiver starts the reminder screen. The reply screen then sends text that must arrive at the
 * sender's key, carrying the replier's key, and be recorded in the remind history. A second test
 * covers a notice without a sender and the checks on reply length.
 */
package com.syrivo.jump.activity.others;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.register;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;
import static com.syrivo.jump.activity.friends.FriendTestSupport.pushedTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.syrivo.jump.R;
import com.syrivo.jump.common.jpush.JMessage;
import com.syrivo.jump.common.jpush.JPushClient;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 回复提醒：点开的通知经接收器打开提醒页，回复照提醒绳友的路子发回对方 */
@RunWith(RobolectricTestRunner.class)
public class RemindReplyTest {

	/** 推送客户端在用户点开通知时发的广播 */
	private static ShowRemindMsgActivity open(JSONObject notification) {
		// The intent copies title, content and extras from the recorded notification under the
		// JPushInterface keys the receiver reads.
		Application app = RuntimeEnvironment.getApplication();
		// The category is the package name, so the broadcast reaches this app's receiver.
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, notification.getString("n_title"))
				.putExtra(JPushInterface.EXTRA_ALERT, notification.getString("n_content"))
				.putExtra(JPushInterface.EXTRA_EXTRA, notification.optString("n_extras", "{}"));
		// When n_extras is missing, "{}" is sent, meaning a notice with no sender.
		app.sendBroadcast(opened);
		// Idling lets the receiver run; it starts the reminder screen from the application
		// context.
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent is taken from the application's queue, not an activity's.
		return Robolectric.buildActivity(ShowRemindMsgActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void openedReminderShowsTheMessageAndTheReplyGoesBackToTheSender() {
		String sender = newUserId(), me = newUserId();
		// The userKey returned at registration is the push target for each user.
		String senderKey = register(sender, "secret1").getString("userKey");
		String myKey = signUp(me, "secret1").getString("userKey");
		JSONObject extras = new JSONObject();
		extras.put("userKey", senderKey);
		extras.put("userId", sender);
		// The leading space is kept and shown exactly as sent.
		extras.put("sendTime", " 20:15");
		JSONObject content = new JSONObject();
		content.put("n_title", "跳绳 Tom+1");
		content.put("n_content", "起来跳绳啦");
		content.put("n_extras", extras.toString());
		JMessage message = new JMessage();
		message.setSendno(1);
		message.setReceiverValue(myKey);
		message.setMsgContent(content.toString());
		// The message is addressed to my key; pushedTo(myKey) then returns the recorded
		// notification to open.
		JPushClient.pushMsg(message);

		ShowRemindMsgActivity show = open(pushedTo(myKey).get(0));
		assertEquals("跳绳 Tom+1", text(show, R.id.msgTitleTextView));
		assertEquals("起来跳绳啦", text(show, R.id.msgContentTextView));
		assertEquals(" 20:15", text(show, R.id.sendTimeView));
		show.findViewById(R.id.recallButton).performClick();
		// The reply screen is built from the intent the reply button started, which carries the
		// sender's data.
		RecallRemindMsgActivity recall = Robolectric.buildActivity(RecallRemindMsgActivity.class, shadowOf(show).getNextStartedActivity()).setup().get();
		// The reply title is the original title prefixed with "to ".
		assertEquals("to 跳绳 Tom+1", text(recall, R.id.msgTitleTextView));

		String reply = "收到+1 & 明天见";
		((EditText) recall.findViewById(R.id.msgRecallContentEditView)).setText(reply);
		recall.findViewById(R.id.sendButton).performClick();
		// Success is reported by the "提醒成功" toast after the send, and then the screen finishes.
		waitUntil(() -> "提醒成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(recall.isFinishing());
		// The reply goes to the sender's key, and its extras carry my key so the sender can answer
		// in turn.
		JSONObject back = pushedTo(senderKey).get(0);
		assertEquals(reply, back.getString("n_content"));
		assertEquals(myKey, JSONObject.fromObject(back.getString("n_extras")).getString("userKey"));
		// The reply is also recorded in my remind history with the sender as friendId and the text
		// as msg.
		JSONObject record = get("/commonAction.do?method=getRemindHistory", "userId", me).getJSONArray("remindHistory").getJSONObject(0);
		assertEquals(sender, record.getString("friendId"));
		assertEquals(reply, record.getString("msg"));
	}

	@Test
	public void noticeWithoutSenderOffersNoReplyAndAnEmptyReplyIsNotSent() {
		signUp(newUserId(), "secret1");
		// Without n_extras there is no sender, so a text is shown and the reply buttons are
		// hidden.
		ShowRemindMsgActivity notice = open(JSONObject.fromObject("{\"n_title\":\"跳绳提示：\",\"n_content\":\"Tom已添加您为绳友\"}"));
		assertEquals(View.VISIBLE, notice.findViewById(R.id.noUpdateTextView).getVisibility());
		assertEquals(View.GONE, notice.findViewById(R.id.buttonsLinearLayout).getVisibility());

		RecallRemindMsgActivity recall = Robolectric.buildActivity(RecallRemindMsgActivity.class,
				new Intent().putExtra("sendSno", "k").putExtra("title", "Tom").putExtra("sendUserId", "t@jump.test")).setup().get();
		// An empty reply is refused before any sending.
		recall.findViewById(R.id.sendButton).performClick();
		assertEquals("提醒内容不能为空哦！", ShadowToast.getTextOfLatestToast());
		// 上限 100 字：101 字不发，恰好 100 字照发
		EditText text = (EditText) recall.findViewById(R.id.msgRecallContentEditView);
		// The limit is 100 characters: 101 is refused.
		text.setText("跳".repeat(101));
		recall.findViewById(R.id.sendButton).performClick();
		assertEquals("提醒字数不能超过100字~", ShadowToast.getTextOfLatestToast());
		text.setText("跳".repeat(100));
		recall.findViewById(R.id.sendButton).performClick();
		// Exactly 100 passes the checks with no new toast at once; the third toast comes only
		// later, from the send result.
		assertEquals(2, ShadowToast.shownToastCount());
		waitUntil(() -> ShadowToast.shownToastCount() > 2);
	}
}
