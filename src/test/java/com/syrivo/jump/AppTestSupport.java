/*
 * Test helpers that drive the real JumpHttpClient against StubServer and read the phone database
 * through fresh JumpDB helpers. Each request builds a Callback, starts the client, then spins the
 * main looper in waitUntil until a reply arrives. The test fails on a timeout or on onTaskFailure,
 * and the reply is parsed as JSON. register and signUp build on get to create server accounts, and
 * signUp also writes the user into busi_user.
 */
package com.syrivo.jump;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Looper;

import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.ITaskCallBack;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.stubserver.StubServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.sf.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the stand-in server, the app's own HTTP client and the phone's database. */
public final class AppTestSupport {

	/** JumpHttpClient hands its reply to its Context's ITaskCallBack. */
	private static class Callback extends ContextWrapper implements ITaskCallBack {
		/**
		 * Stays null until the client answers; await polls for this.
		 */
		String reply;
		boolean failed;

		Callback() {
			super(RuntimeEnvironment.getApplication());
		}

		public void onTaskSucess(String tag, String result) {
			reply = result;
		}

		public void onTaskFailure(String tag, String result) {
			failed = true;
			// String.valueOf turns a null failure result into "null", so await still stops waiting
			// and then fails.
			reply = String.valueOf(result);
		}
	}

	private AppTestSupport() {
	}

	public static JumpDB jumpDB() {
		// Returns a new helper per call; all of them open the same jump08.db at the app's current
		// schema version.
		return new JumpDB(RuntimeEnvironment.getApplication(), "jump08.db", null, DataCenter.databaseVersion);
	}

	public static String newUserId() {
		StubServer.ensureStarted();
		// nanoTime keeps ids from clashing between tests that share the server.
		return "u" + System.nanoTime() + "@jump.test";
	}

	/** Runs the main looper, where loopj posts its replies, its clock keeping pace, until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) {
		// Each of the 200 rounds sleeps 50 ms of real time so the HTTP threads can run, then idles
		// the looper for 50 ms of its clock.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Sends an action to the stand-in server through the app's JumpHttpClient.get. */
	public static JSONObject get(String url, String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		// Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		Callback callback = new Callback();
		new JumpHttpClient(callback, false, false).get(url, map, false, null);
		return await(callback);
	}

	/** Sends an action through the app's JumpHttpClient.post, whose data is in the query string. */
	public static JSONObject post(String url, String params) {
		Callback callback = new Callback();
		new JumpHttpClient(callback, false, false).post(url, params, "");
		return await(callback);
	}

	/** Uploads an avatar through the app's uploadImageView, which then sends the follow-up action. */
	public static JSONObject upload(String userId, Bitmap picture, String followUrl, Map<String, String> followParams) {
		Callback callback = new Callback();
		new JumpHttpClient(callback, false, false).uploadImageView("/loginAction.do?method=registrationFinishWithPic&userId="
				+ userId, "&userId=" + userId, followUrl, followParams, picture, false, null);
		return await(callback);
	}

	private static JSONObject await(final Callback callback) {
		waitUntil(() -> callback.reply != null);
		assertNotNull("no reply", callback.reply);
		// Uses the reply as the assertion message, so a failure shows what came back.
		assertFalse(callback.reply, callback.failed);
		return JSONObject.fromObject(callback.reply);
	}

	/** Registers a user on the server with the defaults that registration's first step stores. */
	public static JSONObject register(String userId, String password) {
		// The password is sent as its MD5, not as typed.
		return get("/loginAction.do?method=registrationFirst", "userId", userId, "userName", "跳绳 Tom+1",
				"userPassword", Lib.MD5(password));
	}

	/** Registers a user on the server and stores it on the phone as the active user, as registration does. */
	public static JSONObject signUp(String userId, String password) {
		JSONObject registered = register(userId, password);
		Map<String, Object> user = new HashMap<String, Object>();
		// Copies these five fields of the server's reply into the row.
		for (String key : new String[] { "userKey", "userId", "userName", "userPassword", "userLastModify" }) {
			user.put(key, registered.getString(key));
		}
		// Runs before the insert, so the clearing never reaches the new row.
		DBTools.clearAllUserVail(jumpDB());
		DBTools.insertNewUser(jumpDB(), user);
		return registered;
	}
}
