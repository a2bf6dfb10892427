/*
 * Drives the feed on tab 2 of MainActivity against the server. It covers rows with downloaded
 * title pictures, the item page and its like button, the result that carries changes back, rows
 * restored from the busi_find table, and a pull-to-refresh. Server state is read through get and
 * local state through jumpDB, and each asynchronous step is awaited with waitUntil.
 */
package com.syrivo.jump.activity.find;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.widget.PullToRefreshListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** 看看：资讯列表（手机上的与服务器上的）、下拉刷新、资讯页与点赞 */
@RunWith(RobolectricTestRunner.class)
public class InformationFeedTest {

	/** 服务器上这条资讯的赞数 */
	private static int zanOnServer(String key) {
		// Reads the whole list from the server on each call and fails with the key if that item is
		// absent, so a missing item is never taken as 0.
		JSONArray finds = get("/commonAction.do?method=getAllFindsInfo").getJSONArray("findsList");
		for (int i = 0; i < finds.size(); i++) {
			if (key.equals(finds.getJSONObject(i).getString("key"))) {
				return finds.getJSONObject(i).getInt("zan");
			}
		}
		throw new AssertionError(key);
	}

	/** 列表中 key 那一行（第 0 行是下拉刷新的头） */
	private static View row(ListView list, String key) {
		// Robolectric does not lay out ListView rows on its own; populateItems creates the child
		// views searched below.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView keyView = (TextView) list.getChildAt(i).findViewById(R.id.key);
			// Rows without a key view, such as the refresh header, are skipped.
			if (keyView != null && key.equals(keyView.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(key);
	}

	/** 显示的是下载的题图，不是默认图 */
	private static boolean hasTitlePicture(View row) {
		Drawable pic = ((ImageView) row.findViewById(R.id.findTitlePicImageView)).getDrawable();
		// A BitmapDrawable created from find_top_pic counts as no title picture; only a bitmap
		// from another source passes.
		return pic instanceof BitmapDrawable && shadowOf(pic).getCreatedFromResId() != R.drawable.find_top_pic;
	}

	@Test
	public void feedTabShowsItemsWithTitlePicturesAndAnItemOpensItsPageWhoseLikeCountsOnce() throws Exception {
		signUp(newUserId(), "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.findPullRefresh)).getRefreshableView();
		// Three rows are the header plus items 0001 and 0002.
		waitUntil(() -> list.getCount() == 3 && hasTitlePicture(row(list, "0001")) && hasTitlePicture(row(list, "0002")));
		assertEquals("跳绳入门：每天十分钟", ((TextView) row(list, "0001").findViewById(R.id.findTitleTextView)).getText().toString());

		View item = row(list, "0001");
		// A child's index plus the first visible position gives its adapter position, which counts
		// the header.
		list.performItemClick(item, list.indexOfChild(item) + list.getFirstVisiblePosition(), 0);
		Intent open = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals("news/0001/index.html", open.getStringExtra("url"));
		InformationShowActivity page = Robolectric.buildActivity(InformationShowActivity.class, open).setup().get();
		// The title bar keeps the first six characters, 跳绳入门：每, and appends "...".
		assertEquals("跳绳入门：每...", ((TextView) page.findViewById(R.id.textView)).getText().toString());
		String pageUrl = shadowOf((WebView) page.findViewById(R.id.showInformationWebView)).getLastLoadedUrl();
		// The WebView loads info.html under /jms, not the index.html named in the extra, and the
		// server must answer that page with 200.
		assertEquals(JumpHttpClient.SERVER_URL + "/jms/news/0001/info.html", pageUrl);
		assertEquals(200, ((HttpURLConnection) new URL(pageUrl).openConnection()).getResponseCode());

		int zan = zanOnServer("0001");
		page.findViewById(R.id.zanImageView).performClick();
		waitUntil(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// The second click needs no wait because its toast appears at once, and the server count
		// has risen by exactly one in total.
		page.findViewById(R.id.zanImageView).performClick();
		assertEquals("您已点赞", ShadowToast.getTextOfLatestToast());
		assertEquals(zan + 1, zanOnServer("0001"));

		// 返回后看看页重新取资讯，赞数跟着服务器
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Robolectric does not deliver activity results, so result code 6 and its intent are
		// handed to MainActivity by hand.
		assertEquals(6, shadowOf(page).getResultCode());
		shadowOf((Activity) main).receiveResult(open, 6, shadowOf(page).getResultIntent());
		waitUntil(() -> String.valueOf(zan + 1).equals(((TextView) row(list, "0001").findViewById(R.id.findZanTextView)).getText().toString()));

		// 再回到看看页：先显示手机上存的，再由服务器补全
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(3);
		// Row 0002 is deleted locally while another tab shows. Back on tab 2, only the stored rows
		// appear at first (header plus 0001), until the server reply brings 0002 back.
		jumpDB().getWritableDatabase().execSQL("delete from busi_find where key = '0002'");
		tabs.setCurrentTab(2);
		assertEquals(2, list.getCount());
		waitUntil(() -> list.getCount() == 3);
		// 别人也点了赞：下拉刷新后看到；手机上已有的题图不再下载
		get("/commonAction.do?method=addZanNumByTitleKey", "titleKey", "0001");
		// The first stored item's picture file gets modified time 0; a rewrite would change that
		// time, so a 0 at the end shows the file was kept.
		File titlePic = new File(DBTools.getFindsList(jumpDB()).get(0).getTitlepic());
		assertTrue(titlePic.setLastModified(0));
		PullToRefreshListView pullView = (PullToRefreshListView) main.findViewById(R.id.findPullRefresh);
		long t = SystemClock.uptimeMillis();
		// The drag goes from y 0 to y 1000 and is released, which triggers the list's refresh.
		pullView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pullView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 1000, 0));
		pullView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 1000, 0));
		waitUntil(() -> String.valueOf(zan + 2).equals(((TextView) row(list, "0001").findViewById(R.id.findZanTextView)).getText().toString()));
		TextView pullText = (TextView) pullView.findViewById(R.id.pull_to_refresh_text);
		// The header text goes back to 下拉刷新 once the refresh has finished.
		waitUntil(() -> "下拉刷新".equals(pullText.getText().toString()));
		assertEquals(0, titlePic.lastModified());
	}
}
