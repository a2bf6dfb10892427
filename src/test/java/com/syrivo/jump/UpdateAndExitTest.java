/*
 * Checks the update offer MainActivity shows from its start-of-app check and from the
 * checkNewVersion button on tab 3, and follows the offered download through UpdateService's
 * notification. It also covers how the back key leaves the main, welcome and login screens. The
 * static DataCenter.checkVersion is shared across tests: the start helper clears it and waits for
 * it to turn true, and the other tests set it to true before setup. Robolectric records dialogs,
 * toasts, started services and killed processes, and the tests read those records.
 */
package com.syrivo.jump;

import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrivo.jump.activity.others.LoginActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** 检查新版本（启动时与“更多”页）、下载安装包；退出应用 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndExitTest {

	/**
	 * A single ACTION_DOWN back event shared by every onKeyDown call here.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/** 通知栏里下载进度那一条 */
	private static View updateNotification() {
		Context app = RuntimeEnvironment.getApplication();
		// Id 1 is the notification read as the download progress; it is null until posted, so
		// callers can poll before the download starts. Its RemoteViews are inflated into a
		// throwaway FrameLayout so findViewById can read the bar and the text.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
	}

	private static String progressText() {
		View view = updateNotification();
		return view == null ? null : ((TextView) view.findViewById(R.id.tvProcess)).getText().toString();
	}

	/** 启动主界面，等它启动时的版本检查有了应答（loopj 只弱引用应答处理者，请求发出后先等应答再做别的） */
	private static MainActivity startMainAndCheckVersion() {
		// Cleared first, so the wait below passes only once the check made during create has set
		// the flag.
		DataCenter.checkVersion = false;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		waitUntil(() -> DataCenter.checkVersion);
		// The remaining lifecycle steps run only after the reply has arrived.
		return controller.start().postCreate(null).resume().visible().get();
	}

	@Test
	public void newerVersionIsOfferedAtStartAndUpdateServiceDownloadsItShowingItsProgress() {
		signUp(newUserId(), "secret1");
		startMainAndCheckVersion();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals("软件有更新~\n新增每周排行，修正若干问题", shadowOf(dialog).getMessage().toString());
		assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button starts UpdateService; idling the main looper runs the click so that
		// the start is recorded.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The 2 in the path matches the versionCode the second test installs to make the app count
		// as newest.
		assertEquals(JumpHttpClient.BASE_URL + "/apk/2/Jump.apk", start.getStringExtra("url"));
		// Robolectric records the start but does not run the service, so it is built and given one
		// start command by hand (flags 0, start id 1).
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		waitUntil(() -> "下载完成，正在安装".equals(progressText()));
		// After the download the bar stands at 100 and one PackageInstaller session exists for the
		// install.
		assertEquals(100, ((ProgressBar) updateNotification().findViewById(R.id.pbDownload)).getProgress());
		assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().size());
	}

	@Test
	public void manualCheckOffersTheNewerVersionAndOnceInstalledSaysTheAppIsNewest() throws Exception {
		// Set before setup, so this MainActivity begins with the flag already true.
		DataCenter.checkVersion = true;
		signUp(newUserId(), "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// The reply comes back asynchronously, hence the wait for a dialog to be recorded.
		main.findViewById(R.id.checkNewVersion).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("软件有更新~"));
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offer.isShowing());

		// 装上版本 2 之后
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
		// With versionCode now 2, the same button yields a new dialog, told apart from the earlier
		// offer by identity.
		main.findViewById(R.id.checkNewVersion).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		assertEquals("亲，已经是最新版本了~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// 启动时的检查没有新版本就什么也不说
		AlertDialog newest = ShadowAlertDialog.getLatestAlertDialog();
		// A start-of-app check with nothing newer shows no dialog, so the latest recorded dialog
		// stays the same object.
		startMainAndCheckVersion();
		assertSame(newest, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backTwiceOnTheMainScreenLeavesTheApp() {
		DataCenter.checkVersion = true;
		signUp(newUserId(), "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first press shows a toast and leaves the process alive.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// A second press straight after the first finishes MainActivity and kills the app's own
		// process.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void welcomeAndLoginScreensAskBeforeLeaving() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(ask).getTitle().toString());
		// “确定”调 System.exit(0)，这里只看它在，点“取消”留下
		assertEquals("确定", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Cancel dismisses the question and leaves the welcome screen running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(welcome.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		AlertDialog askLogin = ShadowAlertDialog.getLatestAlertDialog();
		// A new dialog object shows that the login screen asks on its own rather than reusing the
		// welcome one.
		assertNotSame(ask, askLogin);
		assertEquals("确定要退出吗?", shadowOf(askLogin).getTitle().toString());
		// On the login screen the positive button finishes the activity and kills the process,
		// which Robolectric records.
		askLogin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
