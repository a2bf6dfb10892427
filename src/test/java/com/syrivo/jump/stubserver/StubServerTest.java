package com.syrivo.jump.stubserver;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.post;
import static com.syrivo.jump.AppTestSupport.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.jpush.JMessage;
import com.syrivo.jump.common.jpush.JPushClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 应用自己的 JumpHttpClient 对替身服务器（Jump 应用后台的替身）的往返 */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

	@Before
	public void startServer() {
		StubServer.ensureStarted();
	}

	private static JSONObject login(String userId, String password, String editDate) {
		return get("/loginAction.do?method=login", "userId", userId, "userPassword", Lib.MD5(password), "editDate", editDate,
				"phoneType", "Pixel 7", "androidVersion", "15", "appVersion", "1.0");
	}

	/** 按 MainActivity.upLoadNoJumpInfo 的格式：key:..,jumpType:..,..~.. */
	private static String record(String key, int jumpNum, String time, String date, String userId) {
		return "key:" + key + ",jumpType:hand,jumpNum:" + jumpNum + ",calori:" + jumpNum / 10 + ",jumpStartTime:" + time
				+ ",jumpEndTime:" + time + ",createDate:" + date + ",createTime:,userId:" + userId;
	}

	@Test
	public void registeredUserLogsInWithTheSameDigest() throws Exception {
		String userId = newUserId();
		JSONObject registered = register(userId, "secret1");
		assertEquals("true", registered.getString("status"));
		assertEquals(Lib.MD5("secret1"), registered.getString("userPassword"));
		assertEquals("false", register(userId, "other").getString("status"));

		JSONObject login = login(userId, "secret1", "0");
		assertEquals("login", login.getString("operFlag"));
		assertEquals("true", login.getString("status"));
		assertEquals(registered.getString("userKey"), login.getString("userKey"));
		assertEquals("跳绳 Tom+1", login.getString("userName"));
		assertEquals("false", login.getString("remindStatus"));
	}

	@Test
	public void wrongPasswordIsRefusedWithAMessage() throws Exception {
		String userId = newUserId();
		register(userId, "secret1");
		JSONObject login = login(userId, "secret2", "0");
		assertEquals("false", login.getString("status"));
		assertEquals("密码错误~", login.getString("msg"));
	}

	@Test
	public void uploadedSportRecordsComeBackOnceEachWhenResent() throws Exception {
		String userId = newUserId();
		register(userId, "secret1");
		String records = record("k1" + userId, 300, "08:00:00", "2014-05-06", userId) + "~" + record("k2" + userId, 200, "19:30:05", "2014-05-06", userId)
				+ "~" + record("k3" + userId, 500, "07:00:00", "2014-05-05", userId);
		JSONObject inserted = post("/sportsAction.do?method=insertSportsInfo", "&param=" + records + "&userId=" + userId);
		assertEquals("3", inserted.getString("insertNum"));
		// 应答丢失时应用会重发，已存的记录照样计数而不重复累加
		assertEquals("3", post("/sportsAction.do?method=insertSportsInfo", "&param=" + records + "&userId=" + userId).getString("insertNum"));

		JSONObject last = get("/sportsAction.do?method=getLastSportsInfoByUserId", "userId", userId, "errorFlag", "getLastSportsInfoByUserId");
		assertEquals("getLastSportsInfoByUserId", last.getString("operFlag"));
		assertEquals("2014-05-06", last.getString("todayDate"));
		assertEquals("500", last.getString("jumpNum"));
		assertEquals("50", last.getString("calori"));
	}

	@Test
	public void weekListOpensAChartThatMySportBarChartDraws() throws Exception {
		String userId = newUserId();
		register(userId, "secret1");
		post("/sportsAction.do?method=insertSportsInfo", "&param=" + record("a" + userId, 100, "08:00:00", "2014-05-04", userId)
				+ "~" + record("b" + userId, 250, "08:00:00", "2014-05-10", userId) + "~" + record("c" + userId, 40, "08:00:00", "2014-05-11", userId)
				+ "&userId=" + userId);

		JSONArray weeks = (JSONArray) get("/sportsAction.do?method=getSportsWeeksHistoryByUserId", "userId", userId).get("weeksHistory");
		assertEquals(2, weeks.size());
		assertEquals("2014-05-11", weeks.getJSONObject(0).getString("weekStartTime"));
		assertEquals("2014-05-04", weeks.getJSONObject(1).getString("weekStartTime"));
		assertEquals("2014-05-10", weeks.getJSONObject(1).getString("weekEndTime"));
		assertEquals("350", weeks.getJSONObject(1).getString("jumpNum"));

		JSONObject week = get("/sportsAction.do?method=getWeekSportsDetailByWeek", "userId", userId, "weekStartTime", "2014-05-04", "weekEndTime", "2014-05-10");
		assertEquals("getWeekSportsDetailByUserId", week.get("operFlag"));
		assertEquals(Integer.valueOf(0), (Integer) week.get("planNum"));
		JSONArray days = (JSONArray) week.get("resultSportsArray");
		assertEquals(2, days.size());
		assertEquals(Integer.valueOf(250), (Integer) days.getJSONObject(1).get("jumpNum"));
		assertEquals("350", week.get("totalWeekJumpNum"));
	}

	@Test
	public void staleEditDateAsksForUpdateAndBlocksProfileChanges() throws Exception {
		String userId = newUserId();
		String editDate = register(userId, "secret1").getString("userLastModify");
		assertEquals("false", login(userId, "secret1", editDate).getString("update"));

		assertEquals("error", get("/userAction.do?method=updateUserInfo", "userId", userId, "editDate", "0", "operFlag", "height",
				"height", "180", "updateValue", "180").getString("status"));
		JSONObject changed = get("/userAction.do?method=updateUserInfo", "userId", userId, "editDate", editDate, "operFlag", "pc",
				"province", "3-山西", "city", "2-大同", "updateValue", "3-山西@2-大同");
		assertEquals("pc", changed.getString("operFlag"));
		assertEquals("true", changed.getString("status"));
		assertNotEquals(editDate, changed.getString("lastModify"));

		JSONObject check = get("/userAction.do?method=getUserInfoByIdAndLastModify", "userId", userId, "editDate", editDate, "operFlag", "check");
		assertEquals("true", check.getString("update"));
		assertEquals("2-大同", check.getString("city"));
		assertEquals("false", login(userId, "secret1", changed.getString("lastModify")).getString("update"));
	}

	@Test
	public void addedFriendIsTippedOnceAndReachableByPush() throws Exception {
		String me = newUserId(), friend = newUserId();
		register(me, "secret1");
		String friendKey = register(friend, "secret1").getString("userKey");
		JSONObject added = get("/friendsAction.do?method=addFirends", "userId", me, "friendId", friend);
		assertEquals("true", added.get("status"));
		assertEquals(friendKey, added.get("friendKey"));
		assertEquals("exist", get("/friendsAction.do?method=addFirends", "userId", me, "friendId", friend).get("status"));

		String list = "/friendsAction.do?method=getFriendListByUserId&userId=" + friend;
		JSONArray tips = (JSONArray) JSONObject.fromObject(http(JumpHttpClient.BASE_URL + list, null)).get("tips");
		assertEquals(1, tips.size());
		assertEquals(me, tips.getJSONObject(0).getString("userId"));
		assertEquals("friendTips", get("/friendsAction.do?method=setFriendTipsStatus", "userId", friend).getString("operFlag"));
		assertEquals(0, ((JSONArray) JSONObject.fromObject(http(JumpHttpClient.BASE_URL + list, null)).get("tips")).size());

		JMessage message = new JMessage();
		message.setSendno(1);
		message.setReceiverValue(friendKey);
		message.setMsgContent("{\"n_title\":\"跳绳提示：\",\"n_content\":\"Tom已添加您为绳友\"}");
		assertEquals("0", JSONObject.fromObject(JPushClient.pushMsg(message)).getString("errcode"));
		message.setReceiverValue("nobody");
		assertNotEquals("0", JSONObject.fromObject(JPushClient.pushMsg(message)).getString("errcode"));
		String forged = "sendno=1&app_key=&receiver_type=3&receiver_value=" + friendKey + "&verification_code=" + Lib.MD5("forged")
				+ "&msg_type=1&msg_content=%7B%22n_content%22%3A%22x%22%7D&platform=android";
		assertEquals("1004", JSONObject.fromObject(http(JPushClient.PUSH_URL, forged)).getString("errcode"));

		JSONArray kept = (JSONArray) JSONObject.fromObject(http(JPushClient.PUSH_URL + "?receiver_value=" + friendKey, null)).get("messages");
		assertEquals(1, kept.size());
		assertEquals("Tom已添加您为绳友", JSONObject.fromObject(kept.getJSONObject(0).getString("msg_content")).getString("n_content"));
	}

	/** 直接的 GET，或带表单的 POST */
	private static String http(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			in.transferTo(body);
		}
		return body.toString("UTF-8");
	}
}
