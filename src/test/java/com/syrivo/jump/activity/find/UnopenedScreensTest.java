/*
 * Builds screens straight from their classes with Robolectric. These are the system-suggested
 * friends list with its detail page and add button, and the 极客圈 page with its post page. Users
 * registered beforehand give the suggestion list rows to show.
 */
package com.syrivo.jump.activity.find;

import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.register;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;
import static com.syrivo.jump.activity.friends.FriendTestSupport.nextStarted;
import static com.syrivo.jump.activity.friends.FriendTestSupport.pushedTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.friends.FriendDetailActivity;
import com.syrivo.jump.common.database.DBTools;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 代码里没有入口的页面：系统推荐好友、极客圈、发布极客圈 */
@RunWith(RobolectricTestRunner.class)
public class UnopenedScreensTest {

	@Test
	public void systemFriendsOpenTheDetailAndAddAFriend() {
		String me = newUserId();
		signUp(me, "secret1");
		// Two other users let the suggestion list reach the two rows awaited below.
		register(newUserId(), "secret1");
		register(newUserId(), "secret1");
		SystemFriendsActivity system = Robolectric.buildActivity(SystemFriendsActivity.class).setup().get();
		ListView list = (ListView) system.findViewById(R.id.systemFriendsListView);
		waitUntil(() -> list.getCount() >= 2);
		shadowOf(list).populateItems();
		// Rows are maps from the adapter; the first one's friendId is what the detail page and the
		// local friend table must later show.
		String first = (String) ((Map<?, ?>) list.getItemAtPosition(0)).get("friendId");
		int shown = list.getCount();

		// Clicking row 0 opens FriendDetailActivity, which is built here from the recorded intent.
		shadowOf(list).performItemClick(0);
		Intent open = nextStarted(system);
		FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class, open).setup().get();
		waitUntil(() -> detail.findViewById(R.id.mainLinearLayout).getVisibility() == View.VISIBLE);
		assertEquals(first, ((TextView) detail.findViewById(R.id.userIdTextView)).getText().toString());

		list.getChildAt(0).findViewById(R.id.addFriendButton).performClick();
		waitUntil(() -> "添加绳友成功！".equals(ShadowToast.getTextOfLatestToast()));
		// An added user leaves the suggestion list, so the list is one row shorter.
		assertEquals(shown - 1, list.getCount());
		assertEquals(first, DBTools.getFriendListById(jumpDB(), me).get(0).getFriendId());
		// The key stored locally for this pair is the alias the push to the added user is looked
		// up by.
		String firstKey = DBTools.getFriendKeyById(jumpDB(), me, first);
		waitUntil(() -> pushedTo(firstKey).size() == 1);
	}

	@Test
	public void friendsRoundOpensThePostPageWhosePostButtonClosesIt() {
		FriendsRoundActivity round = Robolectric.buildActivity(FriendsRoundActivity.class).setup().get();
		assertEquals("极客圈", ((TextView) round.findViewById(R.id.textView)).getText().toString());
		round.findViewById(R.id.otherButton).performClick();
		SendFriendsRoundActivity post = Robolectric.buildActivity(SendFriendsRoundActivity.class, nextStarted(round)).setup().get();
		assertEquals("发布极客圈", ((TextView) post.findViewById(R.id.textView)).getText().toString());
		// The post page's otherButton closes it.
		post.findViewById(R.id.otherButton).performClick();
		assertTrue(post.isFinishing());
	}
}
