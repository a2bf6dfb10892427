/*
 * Tests DBTools against a JumpDB built on the Robolectric application at the app's current
 * database version. The tests cover storing and activating users, listing sport sessions not yet
 * uploaded, and a database handle shared between callers. Every DBTools call is given the JumpDB
 * helper and opens the database through it.
 */
package com.syrivo.jump.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.syrivo.jump.bean.SportsBean;
import com.syrivo.jump.common.DataCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBToolsTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own helper.
	 */
	private final JumpDB jumpDB = new JumpDB(RuntimeEnvironment.getApplication(), "jump08.db", null,
			DataCenter.databaseVersion);

	/**
	 * Inserts a user row that counts as active; the second test relies on this when two inserted
	 * users make the active check fail.
	 */
	private void insertUser(String userId) {
		Map<String, String> user = new HashMap<String, String>();
		user.put("userKey", "key-" + userId);
		user.put("userId", userId);
		user.put("userName", "跳跳");
		user.put("userPassword", "e14fcd72fc01736928c70c08a0328de5");
		user.put("userLastModify", "2026-12-01 10:00:00");
		DBTools.insertNewUser(jumpDB, user);
	}

	@Test
	public void userIsInsertedActivatedAndReadBack() {
		// The user map sets no province, so the 0-北京 read back below is a value the database
		// supplies.
		DBTools.initDBData(jumpDB);
		insertUser("a@jump.test");
		// Clearing every active mark leaves no current user.
		DBTools.clearAllUserVail(jumpDB);
		assertFalse(DBTools.checkIsActivate(jumpDB));

		DBTools.activateCurrentUser(jumpDB, "a@jump.test");
		assertTrue(DBTools.checkIsActivate(jumpDB));
		UserBean user = DBTools.getCurrentUser(jumpDB);
		assertEquals("key-a@jump.test", user.getUserKey());
		assertEquals("跳跳", user.getUserName());
		// The userLastModify value comes back as the edit date.
		assertEquals("2026-12-01 10:00:00", user.getEditDate());
		assertEquals("0-北京", user.getProvince());
	}

	@Test
	public void twoActiveUsersCountAsNoneUntilOneIsActivated() {
		insertUser("a@jump.test");
		insertUser("b@jump.test");
		// Two users marked active count as no current user, until one is activated by id.
		assertFalse(DBTools.checkIsActivate(jumpDB));
		DBTools.activateCurrentUser(jumpDB, "b@jump.test");
		assertEquals("b@jump.test", DBTools.getCurrentUser(jumpDB).getUserId());
	}

	@Test
	public void sportRecordIsListedAsNotUploaded() {
		SportsBean record = new SportsBean();
		record.setKey("device1700000000000");
		record.setUserId("a@jump.test");
		record.setJumpType("hand");
		record.setJumpNum(300);
		record.setCalori(30);
		record.setJumpStartTime("08:00:00");
		record.setJumpEndTime("08:05:00");
		DBTools.insertSportsInfo(jumpDB, record);

		// A new record is listed as not uploaded, and only for its own user.
		List<SportsBean> notUploaded = DBTools.getNoUpLoadSportsByUserId(jumpDB, "a@jump.test");
		assertEquals(1, notUploaded.size());
		assertEquals("device1700000000000", notUploaded.get(0).getKey());
		assertEquals(300, notUploaded.get(0).getJumpNum());
		assertTrue(DBTools.getNoUpLoadSportsByUserId(jumpDB, "b@jump.test").isEmpty());
	}

	@Test
	public void oneCallersCloseLeavesTheDatabaseOfAnotherThreadOpen() {
		insertUser("a@jump.test");
		// This handle is opened before DBTools runs its check, which opens and closes the database
		// itself. The query after it shows that close left this handle usable.
		SQLiteDatabase avatarThreads = jumpDB.getWritableDatabase();
		assertTrue(DBTools.checkUserIsExist(jumpDB, "a@jump.test"));

		Cursor cursor = avatarThreads.rawQuery("select user_id from busi_user", null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		avatarThreads.close();
	}
}
