/*
 * Tests the personal-details screen, whose values come from the current user row in the phone
 * database. On create the screen checks that row against the server, and each edit is sent to the
 * server and written back to the phone. open builds the screen and holds it before start until a
 * condition on the stored user holds, so the check has finished. Edits are made through spinners,
 * a date picker, input dialogs and the avatar popup, and results of the pick, crop and camera
 * intents are fed in with receiveResult. Spinner behaviour is switched to the real one before each
 * test and back afterwards.
 */
package com.syrivo.jump.activity.more;

import static com.syrivo.jump.AppTestSupport.get;
import static com.syrivo.jump.AppTestSupport.jumpDB;
import static com.syrivo.jump.AppTestSupport.newUserId;
import static com.syrivo.jump.AppTestSupport.signUp;
import static com.syrivo.jump.AppTestSupport.waitUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.activity.common.ImageDetailsActivity;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.UserBean;

import java.io.File;
import java.util.function.Function;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的资料：手机上存的资料、与服务器核对、修改各项与头像、查看大头像 */
@RunWith(RobolectricTestRunner.class)
public class MyDetailSetTest {

	/** Robolectric 的 Spinner 在 setSelection 时就直接回调；这里要 Android 的做法：选中项变了才在布局后回调 */
	@Before
	public void realSpinnerSelection() {
		// The property must be set before an activity is built, which is why it sits in @Before;
		// @After clears it so other test classes keep the default.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void defaultSpinnerSelection() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private static UserBean user() {
		// Reads the user from the phone database on every call, so polling conditions always see
		// fresh values.
		return DBTools.getCurrentUser(jumpDB());
	}

	private static JSONObject onServer(String userId) {
		// Reads the server's copy of the user; without an editDate the whole profile comes back.
		return get("/userAction.do?method=getUserInfoByIdAndLastModify", "userId", userId);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 打开资料页，等它与服务器核对完（done 成立）再显示 */
	private static MyDetailSetActivity open(Intent intent, Function<UserBean, Boolean> done) {
		// create sends the check request; the lifecycle continues only once done holds for the
		// stored user.
		ActivityController<MyDetailSetActivity> controller = Robolectric.buildActivity(MyDetailSetActivity.class, intent).create();
		waitUntil(() -> done.apply(user()));
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** 在身高或体重的输入框里填 value 并确定 */
	private static void enter(MyDetailSetActivity detail, int row, String value) {
		detail.findViewById(row).performClick();
		// The newest AlertDialog is the input dialog the row click just opened, and its view is
		// the EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper to idle finishes the work queued by the click, so toasts and
		// text updates are in place before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profileIsCheckedAgainstTheServerAndEachChangeIsSavedThereAndOnThePhone() {
		String me = newUserId();
		JSONObject registered = signUp(me, "secret1");
		// 在另一部手机上改过身高
		get("/userAction.do?method=updateUserInfo", "userId", me, "editDate", registered.getString("userLastModify"), "operFlag", "height",
				"height", "180", "updateValue", "180");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		main.findViewById(R.id.myDetailSet).performClick();
		Intent toDetail = shadowOf((Activity) main).getNextStartedActivity();
		// The stored height turning into 180 shows the check copied the other phone's change down.
		MyDetailSetActivity detail = open(toDetail, u -> "180".equals(u.getHeight()));
		assertEquals("180", text(detail, R.id.heightTextView));
		assertEquals(me, text(detail, R.id.userIdTextView));

		((Spinner) detail.findViewById(R.id.sexSpinner)).setSelection(1);
		// Index 1 of the sex spinner is saved as "女".
		waitUntil(() -> "女".equals(user().getSex()));
		detail.findViewById(R.id.birthdayLinearLayout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 1 is February and the stored birthday has month
		// 02.
		date.updateDate(2000, 1, 3);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "2000-02-03".equals(user().getBrithday()));
		((Spinner) detail.findViewById(R.id.provinceSpinner)).setSelection(9);
		// Stored places are index-name pairs, and picking province 9 resets the city to index 0 of
		// that province's list.
		waitUntil(() -> "9-江苏".equals(user().getProvince()) && "0-南京".equals(user().getCity()));
		((Spinner) detail.findViewById(R.id.citySpinner)).setSelection(4);
		waitUntil(() -> "4-苏州".equals(user().getCity()));
		enter(detail, R.id.heightLinearLayout, "175");
		waitUntil(() -> "175".equals(user().getHeight()));
		enter(detail, R.id.weightLinearLayout, "58");
		waitUntil(() -> "58".equals(user().getWeight()));
		JSONObject server = onServer(me);
		// The server now holds all six edits in one record.
		assertEquals("女 2000-02-03 9-江苏 4-苏州 175 58", server.getString("sex") + " " + server.getString("birthDay") + " "
				+ server.getString("province") + " " + server.getString("city") + " " + server.getString("height") + " " + server.getString("weight"));
		// After each save the phone keeps the editDate the server reports.
		assertEquals(server.getString("editDate"), user().getEditDate());

		// 头像：从相册选一张，裁剪后上传
		detail.findViewById(R.id.touxiangLinearLayout).performClick();
		// The avatar row opens a popup window, and the pick-photo button in it starts an
		// ACTION_PICK intent.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked image is sent on to a crop intent carrying the same Uri.
		Intent crop = shadowOf(detail).getNextStartedActivity();
		assertEquals(picked, crop.getData());
		// The crop result is a 240×240 bitmap in the "data" extra.
		Bitmap cropped = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The new avatar is first saved as a file on the phone.
		waitUntil(() -> user().getTouxiang() != null && new File(user().getTouxiang()).isFile());
		Bitmap uploaded = Lib.getBitmapFromServer(JumpHttpClient.BASE_URL + onServer(me).getString("touxiang"));
		// A width of 240 on the server's image shows the cropped bitmap is what was uploaded.
		assertEquals(240, uploaded.getWidth());
		// 拍照：相机没给图片地址，只带回照片，照片直接作头像上传
		detail.findViewById(R.id.touxiangLinearLayout).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_take_photo).performClick();
		Intent camera = shadowOf(detail).getNextStartedActivity();
		// The camera result carries only a bitmap in "data" and no Uri.
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		// With no Uri, no crop is started and the photo is uploaded as it is.
		assertNull(shadowOf(detail).getNextStartedActivity());
		// 旧头像在新头像存好时就从服务器删除，所以刚读到的地址可能已取不到图
		waitUntil(() -> {
			Bitmap avatar = Lib.getBitmapFromServer(JumpHttpClient.BASE_URL + onServer(me).getString("touxiang"));
			// A width of 160 tells the camera photo apart from the earlier 240-wide avatar.
			return avatar != null && avatar.getWidth() == 160;
		});

		// 点头像看大图
		detail.findViewById(R.id.touxiang).performClick();
		Intent zoom = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageDetailsActivity.class.getName(), zoom.getComponent().getClassName());
		ImageDetailsActivity big = Robolectric.buildActivity(ImageDetailsActivity.class, zoom).setup().get();
		// The zoom screen shows the avatar as a bitmap.
		assertTrue(((ImageView) big.findViewById(R.id.zoom_image_view)).getDrawable() instanceof BitmapDrawable);

		// 返回“更多”页：显示新的头像
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Passing the detail screen's result back to main makes it redraw its avatar.
		shadowOf((Activity) main).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertTrue(((ImageView) main.findViewById(R.id.touxiang)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void heightAndWeightChecksGiveTheAppsMessagesAndSendNothing() {
		signUp(newUserId(), "secret1");
		// No intent, and the condition is always true, so the screen is shown without waiting for
		// the check.
		MyDetailSetActivity detail = open(null, u -> true);
		// The editDate is kept so the final assert proves no save happened.
		String editDate = user().getEditDate();
		enter(detail, R.id.heightLinearLayout, "");
		assertEquals("输入身高不能为空~", ShadowToast.getTextOfLatestToast());
		// "1a" and later "6.5" are refused as not numbers, so only whole numbers are accepted.
		enter(detail, R.id.heightLinearLayout, "1a");
		assertEquals("输入身高必须为数字~", ShadowToast.getTextOfLatestToast());
		// "000" passes the number check but is refused as not greater than 0.
		enter(detail, R.id.heightLinearLayout, "000");
		assertEquals("输入身高必须大于0~", ShadowToast.getTextOfLatestToast());
		enter(detail, R.id.weightLinearLayout, "");
		assertEquals("输入体重不能为空~", ShadowToast.getTextOfLatestToast());
		enter(detail, R.id.weightLinearLayout, "6.5");
		assertEquals("输入体重必须为数字~", ShadowToast.getTextOfLatestToast());
		enter(detail, R.id.weightLinearLayout, "0");
		assertEquals("输入体重必须大于0~", ShadowToast.getTextOfLatestToast());
		// The rows still show 170 and 65, the values a new user starts with.
		assertEquals("170", text(detail, R.id.heightTextView));
		assertEquals("65", text(detail, R.id.weightTextView));
		assertEquals(editDate, user().getEditDate());
	}

	@Test
	public void cityChangedOnAnotherPhoneIsShownWhenTheCheckAnswersAfterTheScreenIsUp() {
		String me = newUserId();
		JSONObject registered = signUp(me, "secret1");
		get("/userAction.do?method=updateUserInfo", "userId", me, "editDate", registered.getString("userLastModify"), "operFlag", "pc",
				"province", "9-江苏", "city", "0-南京", "updateValue", "9-江苏@0-南京");
		// Waits until the check has copied the city set on the server down to the phone.
		MyDetailSetActivity detail = open(null, u -> "0-南京".equals(u.getCity()));
		Spinner city = (Spinner) detail.findViewById(R.id.citySpinner);
		assertEquals("南京", city.getSelectedItem());

		// 另一部手机只改了城市；核对的应答在界面显示之后才到
		get("/userAction.do?method=updateUserInfo", "userId", me, "editDate", user().getEditDate(), "operFlag", "pc",
				"province", "9-江苏", "city", "4-苏州", "updateValue", "9-江苏@4-苏州");
		// Calling onTaskSucess with a check reply fetched now imitates the check answering after
		// the screen is already up.
		detail.onTaskSucess("", get("/userAction.do?method=getUserInfoByIdAndLastModify", "userId", me, "editDate", user().getEditDate(),
				"operFlag", "check").toString());
		// Both the city spinner and the stored city must follow the reply.
		waitUntil(() -> "苏州".equals(city.getSelectedItem()) && "4-苏州".equals(user().getCity()));
		assertEquals("4-苏州", onServer(me).getString("city"));

		// 再选只有一个城市的北京
		((Spinner) detail.findViewById(R.id.provinceSpinner)).setSelection(0);
		// Province index 0 has a one-city list, so the city becomes index 0 as well, as the next
		// two asserts check.
		waitUntil(() -> "0-北京".equals(user().getProvince()));
		assertEquals("北京", city.getSelectedItem());
		assertEquals("0-北京", user().getCity());
	}
}
