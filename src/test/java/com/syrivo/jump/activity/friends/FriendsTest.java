/*
 * Covers the friends features end to end against the server: the friends tab with its city banner,
 * tips row and friend rows, the new-friends screen, and adding by search or from the suggested and
 * all lists. It also covers the friend detail and sports pages, deletion, and how operSrc changes
 * the detail page. Each test registers fresh users, sets up their server state with get, post and
 * the FriendTestSupport helpers, then checks the UI, the local tables through DBTools and jumpDB,
 * and the pushes recorded per user key. In the friends list, row 0 is the refresh header, row 1
 * the new-friends entry, and friend rows follow.
 */
package com.syrivo.jump.activity.friends;

import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.post;
import static com.syrivo.jump.AppTestSupport.register;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;
import static com.syrivo.jump.activity.friends.FriendTestSupport.addOnServer;
import static com.syrivo.jump.activity.friends.FriendTestSupport.nextStarted;
import static com.syrivo.jump.activity.friends.FriendTestSupport.pull;
import static com.syrivo.jump.activity.friends.FriendTestSupport.pushedTo;
import static com.syrivo.jump.activity.friends.FriendTestSupport.settle;
import static com.syrivo.jump.activity.friends.FriendTestSupport.uploadTouxiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.activity.common.ImageDetailsActivity;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.widget.PullToRefreshListView;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.sf.json.JSONObject;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 绳友的几件事：绳友列表、新的绳友、添加绳友、绳友详细、提醒绳友 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/** 打开“绳友”页，下拉刷新到列表有 rows 行（含刷新头）且 done 成立 */
	private static MainActivity friendTabPulled(int rows, BooleanSupplier done) {
		// A pull starts a server fetch. The wait needs both done, for effects such as stored tips,
		// and the row count; rows 3, for example, means header, entry row and one friend.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		PullToRefreshListView pullView = (PullToRefreshListView) main.findViewById(R.id.pullrefresh);
		pull(pullView);
		waitUntil(() -> done.getAsBoolean() && pullView.getRefreshableView().getCount() == rows);
		// populateItems turns the rows into real children, so getChildAt and performItemClick can
		// find them.
		shadowOf(pullView.getRefreshableView()).populateItems();
		return main;
	}

	private static ListView friendList(MainActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.pullrefresh)).getRefreshableView();
	}

	@Test
	public void friendTabShowsStoredFriendsAndPullBringsFriendsAndTipsFromTheServer() {
		String me = newUserId(), friend = newUserId(), fan = newUserId();
		signUp(me, "secret1");
		register(friend, "secret1");
		register(fan, "secret1");
		// The uploaded avatar makes the friend row show a downloaded image, checked below by
		// resource id -1.
		uploadTouxiang(friend);
		// Here me adds friend and fan adds me, so friend becomes a row in my list and fan becomes
		// a tip for me.
		addOnServer(me, friend);
		addOnServer(fan, me);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		View banner = main.findViewById(R.id.myCityFriendNumFrameLayout);
		// The banner shows after the server replies, so the test waits for it.
		waitUntil(() -> banner.getVisibility() == View.VISIBLE);
		assertTrue(((TextView) main.findViewById(R.id.myCityFriendNumTextView)).getText().toString().startsWith("您所在的城市有"));
		banner.performClick();
		assertEquals(FriendAddActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		PullToRefreshListView pullView = (PullToRefreshListView) main.findViewById(R.id.pullrefresh);
		ListView list = pullView.getRefreshableView();
		// Before any pull the list holds just the header and the new-friends row, because no
		// friend is stored yet.
		assertEquals(2, list.getCount());
		pull(pullView);
		waitUntil(() -> list.getCount() == 3);
		shadowOf(list).populateItems();
		// Row 2 is the first friend row.
		View row = list.getChildAt(2);
		// Every user registered by these tests is shown as 跳绳 Tom+1.
		assertEquals("跳绳 Tom+1", ((TextView) row.findViewById(R.id.friendName)).getText().toString());
		assertEquals(-1, shadowOf(((ImageView) row.findViewById(R.id.touxiang)).getDrawable()).getCreatedFromResId());
		// The red point on the new-friends row marks the tip from fan, which the pull also stored
		// locally.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.redpointPic).getVisibility());
		assertEquals(fan, DBTools.getTipsListById(jumpDB(), me).get(0).getFriendId());

		shadowOf(list).performItemClick(1);
		assertEquals(FriendTipsActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		// Closing the banner is remembered: a fresh MainActivity, given 500 ms for any reply,
		// keeps it hidden.
		main.findViewById(R.id.myCityFriendNumCloseButton).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) again.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		settle(500);
		assertEquals(View.GONE, again.findViewById(R.id.myCityFriendNumFrameLayout).getVisibility());
	}

	@Test
	public void newFriendAddedBackIsStoredMarkedAndTold() {
		String me = newUserId(), fan = newUserId();
		signUp(me, "secret1");
		// The userKey from the registration reply is the alias the push to fan is recorded under.
		String fanKey = register(fan, "secret1").getString("userKey");
		addOnServer(fan, me);
		// Two rows, header and new-friends entry, and the pull counts as done only once the tip
		// from fan is stored.
		MainActivity main = friendTabPulled(2, () -> !DBTools.getTipsListById(jumpDB(), me).isEmpty());
		shadowOf(friendList(main)).performItemClick(1);
		FriendTipsActivity tips = Robolectric.buildActivity(FriendTipsActivity.class, nextStarted(main)).setup().get();
		ListView tipList = (ListView) tips.findViewById(R.id.tipListView);
		shadowOf(tipList).populateItems();
		assertEquals(1, tipList.getCount());

		// Adding from the tip stores fan as a friend, sets the tip's status to "0", relabels the
		// row 已添加 and pushes a notice to fan.
		tipList.getChildAt(0).findViewById(R.id.addButton).performClick();
		waitUntil(() -> "添加绳友成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(fan, DBTools.getFriendListById(jumpDB(), me).get(0).getFriendId());
		assertEquals("0", DBTools.getTipsListById(jumpDB(), me).get(0).getStatus());
		// The rows are populated again so the status view reflects the changed adapter.
		shadowOf(tipList).populateItems();
		assertEquals("已添加", ((TextView) tipList.getChildAt(0).findViewById(R.id.status)).getText().toString());
		waitUntil(() -> pushedTo(fanKey).size() == 1);
		assertEquals("跳绳 Tom+1已添加您为绳友", pushedTo(fanKey).get(0).getString("n_content"));

		// The friendTips value of operSrc tells the detail page which screen opened it; the last
		// test shows what that changes.
		shadowOf(tipList).performItemClick(0);
		Intent detail = nextStarted(tips);
		assertEquals(fan, detail.getStringExtra("friendId"));
		assertEquals("friendTips", detail.getStringExtra("operSrc"));

		// otherButton asks first. The positive button, run by idling the looper, clears both the
		// shown list and the stored tips.
		tips.findViewById(R.id.otherButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, tipList.getCount());
		assertTrue(DBTools.getTipsListById(jumpDB(), me).isEmpty());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void friendFoundByIdOrInTheListsIsAddedOnceAndTold() {
		String me = newUserId(), found = newUserId();
		signUp(me, "secret1");
		String foundKey = register(found, "secret1").getString("userKey");
		// Eleven more users let the suggestion list fill its 10 rows and give the change button
		// others to offer.
		for (int i = 0; i < 11; i++) {
			register(newUserId(), "secret1");
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.friendAddButton).performClick();
		FriendAddActivity add = Robolectric.buildActivity(FriendAddActivity.class, nextStarted(main)).setup().get();
		((EditText) add.findViewById(R.id.queryEditText)).setText(found);
		add.findViewById(R.id.queryButton).performClick();
		FriendQueryListActivity query = Robolectric.buildActivity(FriendQueryListActivity.class, nextStarted(add)).setup().get();
		ListView queryList = (ListView) query.findViewById(R.id.queryFriendsListView);
		// Searching by an exact id finds one row.
		waitUntil(() -> queryList.getCount() == 1);
		shadowOf(queryList).populateItems();
		queryList.getChildAt(0).findViewById(R.id.addFriendButton).performClick();
		waitUntil(() -> "添加绳友成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(found, DBTools.getFriendListById(jumpDB(), me).get(0).getFriendId());
		waitUntil(() -> pushedTo(foundKey).size() == 1);
		// A second add on the same row is refused with a toast and stores nothing more.
		queryList.getChildAt(0).findViewById(R.id.addFriendButton).performClick();
		waitUntil(() -> "TA已经是您的绳友了~".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, DBTools.getFriendListById(jumpDB(), me).size());
		shadowOf(queryList).performItemClick(0);
		assertEquals("queryFriend", nextStarted(query).getStringExtra("operSrc"));

		// midButton shows the suggestions, and found, already a friend, is not among them.
		add.findViewById(R.id.midButton).performClick();
		ListView mayKnow = (ListView) add.findViewById(R.id.systemFriendsListView);
		waitUntil(() -> mayKnow.getCount() == 10);
		Set<String> firstBatch = new HashSet<String>();
		for (int i = 0; i < 10; i++) {
			firstBatch.add((String) ((Map<?, ?>) mayKnow.getItemAtPosition(i)).get("friendId"));
		}
		assertFalse(firstBatch.contains(found));
		add.findViewById(R.id.changeSystemFriendsButton).performClick();
		// The wait ends when the first suggestion lies outside the first batch, that is, once the
		// change button has loaded other users.
		waitUntil(() -> mayKnow.getCount() > 0 && !firstBatch.contains(((Map<?, ?>) mayKnow.getItemAtPosition(0)).get("friendId")));
		shadowOf(mayKnow).populateItems();
		String picked = (String) ((Map<?, ?>) mayKnow.getItemAtPosition(0)).get("friendId");
		int shown = mayKnow.getCount();
		shadowOf(mayKnow).performItemClick(0);
		assertEquals("addFriend", nextStarted(add).getStringExtra("operSrc"));
		mayKnow.getChildAt(0).findViewById(R.id.addFriendButton).performClick();
		// The added suggestion drops out of the list and becomes the second stored friend, after
		// found.
		waitUntil(() -> mayKnow.getCount() == shown - 1);
		assertEquals(picked, DBTools.getFriendListById(jumpDB(), me).get(1).getFriendId());

		// rightButton shows the all list, whose first row's type view reads 北京.
		add.findViewById(R.id.rightButton).performClick();
		ListView all = (ListView) add.findViewById(R.id.allFriendsListView);
		waitUntil(() -> all.getCount() == 10);
		shadowOf(all).populateItems();
		assertEquals("北京", ((TextView) all.getChildAt(0).findViewById(R.id.type)).getText().toString());
	}

	@Test
	public void searchWithoutTextOrMatchGivesTheAppsMessage() {
		signUp(newUserId(), "secret1");
		FriendAddActivity add = Robolectric.buildActivity(FriendAddActivity.class).setup().get();
		((EditText) add.findViewById(R.id.queryEditText)).setText("   ");
		// Blank text counts as empty: the app shows a toast and starts no search screen.
		add.findViewById(R.id.queryButton).performClick();
		assertEquals("查询用户名不能为空哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted(add));

		// A nanoTime suffix gives an id no user has, so the search finds nothing and shows the
		// hint in place of the list.
		Intent search = new Intent().putExtra("friendId", "nobody" + System.nanoTime());
		FriendQueryListActivity query = Robolectric.buildActivity(FriendQueryListActivity.class, search).setup().get();
		View hint = query.findViewById(R.id.queryFirendsListHint);
		waitUntil(() -> hint.getVisibility() == View.VISIBLE);
		assertEquals("没有找到该用户~", text(query, R.id.queryFirendsListHint));
		assertEquals(View.GONE, query.findViewById(R.id.queryFriendsListView).getVisibility());
	}

	@Test
	public void friendDetailShowsProfileAvatarAndSportsAndDeletesAfterConfirming() {
		String me = newUserId(), friend = newUserId();
		signUp(me, "secret1");
		register(friend, "secret1");
		uploadTouxiang(friend);
		get("/userAction.do?method=updateUserSign", "userId", friend, "userSign", "每天一千下");
		// One sports record dated today falls inside the date range the sports page shows; param
		// is a comma list of name:value pairs, with createTime left empty.
		post("/sportsAction.do?method=insertSportsInfo", "&param=key:k" + friend + ",jumpType:hand,jumpNum:300,calori:30,jumpStartTime:08:00:00,jumpEndTime:08:05:00,createDate:"
				+ LocalDate.now() + ",createTime:,userId:" + friend + "&userId=" + friend);
		addOnServer(me, friend);
		// Three rows here are header, new-friends entry and the friend.
		MainActivity main = friendTabPulled(3, () -> true);
		shadowOf(friendList(main)).performItemClick(2);
		FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class, nextStarted(main)).setup().get();
		waitUntil(() -> detail.findViewById(R.id.mainLinearLayout).getVisibility() == View.VISIBLE);
		assertEquals("跳绳 Tom+1", text(detail, R.id.userNameTextView));
		assertEquals(friend, text(detail, R.id.userIdTextView));
		// Province and city are joined by two spaces.
		assertEquals("北京  北京", text(detail, R.id.pcTextView));
		assertEquals("每天一千下", text(detail, R.id.userSignTextView));
		assertEquals(R.drawable.sex_men, shadowOf(((ImageView) detail.findViewById(R.id.sexPic)).getDrawable()).getCreatedFromResId());
		ImageView touxiang = (ImageView) detail.findViewById(R.id.touxiangImageView);
		// A resource id of -1 means the avatar was decoded from the download and not taken from a
		// resource.
		assertEquals(-1, shadowOf(touxiang.getDrawable()).getCreatedFromResId());
		touxiang.performClick();
		ImageDetailsActivity zoom = Robolectric.buildActivity(ImageDetailsActivity.class, nextStarted(detail)).setup().get();
		assertTrue(((ImageView) zoom.findViewById(R.id.zoom_image_view)).getDrawable() != null);

		detail.findViewById(R.id.isShowSportsLinearLayout).performClick();
		FriendSportDetailActivity sports = Robolectric.buildActivity(FriendSportDetailActivity.class, nextStarted(detail)).setup().get();
		waitUntil(() -> sports.findViewById(R.id.mainLinearLayout).getVisibility() == View.VISIBLE);
		assertEquals("跳绳 Tom+1", text(sports, R.id.titleTextView));
		// The totals come from the single record: one day, 300 jumps, 30 calori.
		assertEquals("1", text(sports, R.id.sportsTotalDaysTextView));
		assertEquals("300", text(sports, R.id.sportsTotalJumpNumTextView));
		assertEquals("30", text(sports, R.id.sportsTotalCaloriTextView));
		assertTrue(text(sports, R.id.queryFriendTimes).matches("\\d{4}-\\d{2}-\\d{2} ~ \\d{4}-\\d{2}-\\d{2}"));
		// li1 holds the chart as its only child.
		assertEquals(1, ((ViewGroup) sports.findViewById(R.id.li1)).getChildCount());

		detail.findViewById(R.id.deleteFriendButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete finishes the page only after the positive button, so the test waits; result
		// code 4 and empty lists, both local and on the server, follow.
		waitUntil(detail::isFinishing);
		assertEquals(4, shadowOf(detail).getResultCode());
		assertTrue(DBTools.getFriendListById(jumpDB(), me).isEmpty());
		assertTrue(get("/friendsAction.do?method=getFriendListByUserId", "userId", me).getJSONArray("friends").isEmpty());
	}

	@Test
	public void friendDetailShowsAPlaceWithoutADashAsItIs() {
		String friend = newUserId();
		signUp(newUserId(), "secret1");
		register(friend, "secret1");
		Intent open = new Intent().putExtra("friendId", friend).putExtra("operSrc", "queryFriend");
		FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class, open).setup().get();
		waitUntil(() -> detail.findViewById(R.id.mainLinearLayout).getVisibility() == View.VISIBLE);
		JSONObject reply = get("/friendsAction.do?method=getFriendInfoById", "userId", friend);
		reply.put("province", "");
		reply.put("city", "北京");
		// onTaskSucess is fed a real server reply with the province emptied, and the text keeps
		// the two-space separator, giving "  北京".
		detail.onTaskSucess("", reply.toString());
		assertEquals("  北京", text(detail, R.id.pcTextView));
	}

	@Test
	public void friendSportChartDrawsThePlanLineInAWeekWithoutJumps() {
		String friend = newUserId();
		signUp(newUserId(), "secret1");
		register(friend, "secret1");
		get("/sportsAction.do?method=insertUserPlan", "userId", friend, "planMainId", "03", "planDetailId", "11", "isRemind", "0",
				"remindWeekday", "", "remindTime", "");
		Intent open = new Intent().putExtra("friendId", friend).putExtra("userName", "跳绳 Tom+1");
		FriendSportDetailActivity sports = Robolectric.buildActivity(FriendSportDetailActivity.class, open).setup().get();
		waitUntil(() -> sports.findViewById(R.id.mainLinearLayout).getVisibility() == View.VISIBLE);
		GraphicalView chart = (GraphicalView) ((ViewGroup) sports.findViewById(R.id.li1)).getChildAt(0);
		// A fixed 800x400 layout gives the chart a size without a window.
		chart.layout(0, 0, 800, 400);
		// 计划线的最后一点在右边界；每天 300 下应画在图的上半部，而不是底边的 0 处
		int planY = -1;
		// Touches run from bottom to top at x 780, and series 2 is the plan line. Because the loop
		// ends at y 0, planY keeps the topmost hit, or -1 if nothing was hit.
		for (int y = 399; y >= 0; y--) {
			chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 780, y, 0));
			SeriesSelection hit = chart.getCurrentSeriesAndPoint();
			if (hit != null && hit.getSeriesIndex() == 2) {
				planY = y;
			}
		}
		// Screen y grows downward, so a y below 200 lies in the upper half of the 400 px chart.
		assertTrue("plan line at y " + planY, planY >= 0 && planY < 200);
	}

	@Test
	public void friendDetailFromTheOtherScreensHasNoDeleteAndHidesAPrivatePlan() {
		String friend = newUserId();
		signUp(newUserId(), "secret1");
		register(friend, "secret1");
		get("/userAction.do?method=doUpdateUserSafeInfo", "userId", friend, "friendIsRemindFlag", "1", "planIsShowFlag", "0");
		// planIsShowFlag is set to 0 on the friend's account, and every detail page below then
		// hides the sports entry.
		String[][] screens = { { "friendTips", "新的绳友" }, { "addFriend", "添加绳友" }, { "queryFriend", "查询结果" } };
		// For each operSrc, the back button names the opening screen, and both the delete row and
		// the sports entry are hidden.
		for (String[] screen : screens) {
			Intent open = new Intent().putExtra("friendId", friend).putExtra("operSrc", screen[0]);
			FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class, open).setup().get();
			waitUntil(() -> detail.findViewById(R.id.mainLinearLayout).getVisibility() == View.VISIBLE);
			assertEquals(screen[1], text(detail, R.id.backbuttonText));
			assertEquals(View.GONE, detail.findViewById(R.id.deleteFriendFrameLayout).getVisibility());
			assertEquals(View.GONE, detail.findViewById(R.id.isShowSportsLinearLayout).getVisibility());
		}
	}
}
