/*
 * Static helpers for the friends tests, built on AppTestSupport's get, upload and waitUntil. They
 * set up server state the way the app does, read back what the push endpoint recorded for a user,
 * perform a pull gesture, return the next started activity and wait for a fixed time. None of them
 * keeps state, so tests may call them in any order.
 */
package com.syrivo.jump.activity.friends;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.upload;
import static com.syrivo.jump.AppTestSupport.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.syrivo.jump.common.jpush.JPushClient;
import com.syrivo.jump.common.widget.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** 绳友各项测试共用：服务器上的准备、推送替身收下的通知、下拉刷新 */
public final class FriendTestSupport {

	private FriendTestSupport() {
	}

	/** 像注册第三步那样给服务器上的用户传一张头像 */
	public static void uploadTouxiang(String userId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userId", userId);
		// A blank 8x8 bitmap is enough, since callers check only that the avatar comes from a
		// download and not from a resource.
		upload(userId, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "/userAction.do?method=getUserSign", map);
	}

	/** 服务器上 userId 添加 friendId 为绳友 */
	public static void addOnServer(String userId, String friendId) {
		// The server reports status as the string "true"; any other value fails the test here.
		assertEquals("true", get("/friendsAction.do?method=addFirends", "userId", userId, "friendId", friendId).getString("status"));
	}

	/** 推送替身为别名 userKey 收下的通知内容（msg_content） */
	public static List<JSONObject> pushedTo(String userKey) {
		List<JSONObject> contents = new ArrayList<JSONObject>();
		// The key is URL-encoded into receiver_value, and an IOException is rethrown unchecked so
		// the call also works inside waitUntil lambdas.
		try (InputStream in = new URL(JPushClient.PUSH_URL + "?receiver_value=" + URLEncoder.encode(userKey, "UTF-8")).openStream()) {
			JSONArray messages = JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages");
			for (int i = 0; i < messages.size(); i++) {
				// Each msg_content is itself a JSON string and is parsed a second time; with no
				// messages the list is empty.
				contents.add(JSONObject.fromObject(messages.getJSONObject(i).getString("msg_content")));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return contents;
	}

	/** 手指从列表顶端向下拉再松开 */
	public static void pull(PullToRefreshListView pullView) {
		// All three events share one timestamp; the 1000 px move down from the top, followed by
		// the release, makes the list refresh.
		long t = SystemClock.uptimeMillis();
		pullView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pullView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 1000, 0));
		pullView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 1000, 0));
	}

	public static Intent nextStarted(Activity activity) {
		// Robolectric removes the intent it returns, so a second call for the same start gives
		// null or a later intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** 让后台线程与主线程上的消息走完 */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The condition looks only at the clock, so this always waits the full time whatever the
		// app does.
		waitUntil(() -> System.currentTimeMillis() > end);
	}
}
