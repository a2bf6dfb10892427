/*
 * An Android screen that shows the signed-in user's profile and sends each edit to the server.
 * onCreate loads the user row from JumpDB, the signature from SharedPreferences and the avatar
 * from storage, then wires a listener per field. Each listener sends an updateInfo request tagged
 * with an operFlag. onTaskSucess routes replies by that flag and writes accepted values back into
 * the database. A "check" request at load may return a newer profile, which a background thread
 * and the handler apply after downloading the avatar.
 */
package com.syrivo.jump.activity.more;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.activity.common.ImageDetailsActivity;
import com.syrivo.jump.activity.others.LoginActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.Lib;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.common.database.UserBean;
import com.syrivo.jump.common.system.SDCardTools;
import com.syrivo.jump.common.window.SelectPicPopupWindow;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * @功能简介 用户详细信息设置
 * 
 */
public class MyDetailSetActivity extends BaseActivity {
	// 头像Layout
	private LinearLayout touxiangLinearLayout;
	// 头像ImageView
	private ImageView touxiang;
	// 个性签名
	private FrameLayout myUserSignFrameLayout;
	// 我的个性签名内容
	private TextView mySignTextView;
	// 用户ID Layout
	private LinearLayout userIdLinearLayout;
	// 用户ID TextView
	private TextView userIdTextView;
	// 用户名称Layout
	private LinearLayout userNameLinearLayout;
	// 用户名称TextView
	private TextView userNameTextView;
	// 用户性别Layout
	private FrameLayout sexLinearLayout;
	// 用户性性别Spinner
	private Spinner sexSpinner;
	// 用户性别Spinner的值
	private static final String[] sexItems = new String[] { "男", "女" };
	// 用户性别Spinner适配器
	private ArrayAdapter<String> sex_adapter;
	// 用户生日Layout
	private LinearLayout birthdayLinearLayout;
	// 用户生日TextView
	private TextView birthdayTextView;
	// 用户地区-省Spinner
	private Spinner provinceSpinner;
	// 用户地区-市Spinner
	private Spinner citySpinner;
	// 用户身高Layout
	private LinearLayout heightLinearLayout;
	// 用户体重Layout
	private LinearLayout weightLinearLayout;
	// 用户身高TextView
	private TextView heightTextView;
	// 用户体重TextView
	private TextView weightTextView;
	/**
	 * Built from R.array.province_item; spinner positions in this adapter are the numeric ids
	 * stored in the user's province string.
	 */
	private ArrayAdapter<CharSequence> province_adapter;
	private ArrayAdapter<CharSequence> city_adapter;
	// 个性签名
	private String mySign;
	// 公共配置文件存储方式Sharepreference
	private SharedPreferences publicSp;
	// 全局变量Bitmap
	private Bitmap myBitmap;
	// 用户Bean
	private UserBean userBean;
	// 中间数据库类
	private JumpDB jumpDB;
	// Spinner默认值
	private int defaultCityId = 0;
	// 修改生日的年、月、日
	private int mYear0, mMonth0, mDay0;
	/**
	 * Position of the selected province, first parsed from the stored "id-name" string, later
	 * overwritten by the province spinner listener; also indexes DataCenter.city.
	 */
	private Integer provinceId;
	/**
	 * Position of the selected city, parsed from the stored "id-name" string and then kept in step
	 * with the city spinner.
	 */
	private Integer cityId;
	/**
	 * Counts city selection events; only events after the first are sent to the server.
	 */
	private int pcNum = 0;
	// 服务器返回的数据
	private Map returnResultMap = new HashMap();
	// 服务器返回的头像的Bitmap
	private Bitmap returnTouxiang;
	/**
	 * Province and city names paired with provinceId and cityId when building "id-name" strings
	 * for the server.
	 */
	private String strProvince;
	private String strCity;
	// 退出用户Button
	private Button cancelUserButton;
	// 选择更换头像popup窗口
	SelectPicPopupWindow menuWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// backButtonOnClickListener is a field initializer, so it is already set when onCreate
		// hands it over here.
		initCommonParam(1, R.layout.mydetail_set, "详细设置", "更多", null,
				backButtonOnClickListener, null);
		jumpDB = new JumpDB(MyDetailSetActivity.this, "jump08.db",
				null, DataCenter.databaseVersion);
		publicSp = getSharedPreferences("jumpConfig",
				MODE_PRIVATE);
		// The signature is stored under the user id followed by "mySign", the same key
		// onTaskSucess writes after a check reply.
		mySign = publicSp.getString(DBTools.getCurrentUser(jumpDB).getUserId()
				+ "mySign", "");
		mySignTextView = (TextView) findViewById(R.id.mySignTextView);
		mySignTextView.setText(mySign);
		// 加载本地保存的头像
		touxiang = (ImageView) findViewById(R.id.touxiang);
		// Needed by the avatar click handler below, which copies getDrawingCache into the bitmap
		// passed to the detail screen.
		touxiang.setDrawingCacheEnabled(true);
		userBean = DBTools.getCurrentUser(jumpDB);
		// A null bitmap leaves the layout's default image in place.
		Bitmap touxiangPic = SDCardTools.getBitmapByPath(userBean
				.getTouxiang());
		if (touxiangPic != null) {
			touxiang.setImageBitmap(touxiangPic);
		}
		touxiang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyDetailSetActivity.this,
						ImageDetailsActivity.class);
				// A copy of the cached drawing is sent under "bitmap", so the detail screen shows
				// whatever the ImageView currently displays.
				intent.putExtra("bitmap",
						Bitmap.createBitmap(touxiang.getDrawingCache()));
				startActivity(intent);
				overridePendingTransition(R.anim.activity_in_from_right,
						R.anim.activity_out_to_left);
			}
		});
		touxiangLinearLayout = (LinearLayout) findViewById(R.id.touxiangLinearLayout);
		touxiangLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 实例化SelectPicPopupWindow
				menuWindow = new SelectPicPopupWindow(MyDetailSetActivity.this,
						itemsOnClick);
				// 显示窗口
				menuWindow.showAtLocation(
						MyDetailSetActivity.this.findViewById(R.id.main),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
			}

		});
		userNameTextView = (TextView) findViewById(R.id.userNameTextView);
		userNameTextView.setText(userBean.getUserName());
		userNameLinearLayout = (LinearLayout) findViewById(R.id.userNameLinearLayout);
		userNameLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1; onActivityResult reads the returned name under result code 1.
				jumpToForResultWithParam(UpdateUserNameActivity.class,
						userBean.getUserName(), 1);
			}
		});
		userIdTextView = (TextView) findViewById(R.id.userIdTextView);
		userIdTextView.setText(userBean.getUserId());
		userIdLinearLayout = (LinearLayout) findViewById(R.id.userIdLinearLayout);
		myUserSignFrameLayout = (FrameLayout) findViewById(R.id.myUserSignFrameLayout);
		myUserSignFrameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 6; the returned signature arrives under result code 6 as
				// "backMySign".
				jumpToForResult(UpdateUserSignActivity.class, 6);
			}
		});
		sexLinearLayout = (FrameLayout) findViewById(R.id.sexLinearLayout);
		heightTextView = (TextView) findViewById(R.id.heightTextView);
		// Height and weight are shown as stored strings; the dialogs below only change the text
		// after validation.
		heightTextView.setText(userBean.getHeight());
		weightTextView = (TextView) findViewById(R.id.weightTextView);
		weightTextView.setText(userBean.getWeight());
		heightLinearLayout = (LinearLayout) findViewById(R.id.heightLinearLayout);
		heightLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 自定义一个dialog框，做为输入身高的界面
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyDetailSetActivity.this);
				builder.setTitle("请输入身高");
				// 创建时确定标题的icon
				builder.setIcon(android.R.drawable.ic_dialog_info);
				final EditText inputEditText = new EditText(
						MyDetailSetActivity.this);
				inputEditText.setSingleLine(true);
				// A numeric keyboard. The three-character limit keeps values at 999 or less, so
				// Integer.valueOf cannot overflow.
				inputEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				inputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						3) });
				builder.setView(inputEditText);
				// 自定义dialog框中的确定按钮功能
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Validation order: empty, then non-numeric according to
								// Lib.checkIsNumber, then zero. Only a value that passes all three
								// is shown and sent; e.g. "0" stops at the zero check.
								String heightValue = inputEditText.getText()
										.toString().trim();
								if ("".equals(heightValue)) {
									showLongToast("输入身高不能为空~");
								} else if (!Lib.checkIsNumber(heightValue)) {
									showLongToast("输入身高必须为数字~");
								} else {
									int heightValueNum = Integer
											.valueOf(heightValue);
									if (heightValueNum == 0) {
										showLongToast("输入身高必须大于0~");
									} else {
										// The label changes before the server replies, while the
										// database changes only in the "height" branch of
										// onTaskSucess.
										heightTextView.setText(heightValue);
										JumpHttpClient jumpHttpClient = new JumpHttpClient(
												MyDetailSetActivity.this, false,
												false);
										Map paramMap = new HashMap();
										paramMap.put("height", inputEditText
												.getText().toString().trim());
										// The editDate of the current database row goes with every
										// edit; each successful reply stores a new lastModify
										// through DBTools.
										paramMap
												.put(
														"editDate",
														DBTools
																.getCurrentUser(
																		jumpDB)
																.getEditDate());
										paramMap.put("operFlag", "height");
										paramMap.put("updateValue",
												inputEditText.getText()
														.toString().trim());
										jumpHttpClient
												.get(
														"/userAction.do?method=updateUserInfo",
														paramMap, true, jumpDB);
									}
								}
							}
						});
				// 自定义dialog框中的取消按钮功能
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss(); // 销毁窗体
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}

		});
		weightLinearLayout = (LinearLayout) findViewById(R.id.weightLinearLayout);
		weightLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v0) {
				// 自定义一个dialog框，做为输入体重的界面
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyDetailSetActivity.this);
				builder.setTitle("请输入体重");
				// 创建时确定标题的icon
				builder.setIcon(android.R.drawable.ic_dialog_info);
				final EditText inputEditText = new EditText(
						MyDetailSetActivity.this);
				inputEditText.setSingleLine(true);
				// Same numeric keyboard and three-character limit as the height dialog, so
				// Integer.valueOf stays within 999.
				inputEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				inputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						3) });
				builder.setView(inputEditText);
				// 自定义dialog框中的确定按钮功能
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								String weightValue = inputEditText.getText()
										.toString().trim();
								// Same checks as height: empty, non-numeric, then zero. A value of
								// "75" passes and is shown, then sent with operFlag "weight".
								if ("".equals(weightValue)) {
									showLongToast("输入体重不能为空~");
								} else if (!Lib.checkIsNumber(weightValue)) {
									showLongToast("输入体重必须为数字~");
								} else {
									int weightValueNum = Integer
											.valueOf(weightValue);
									if (weightValueNum == 0) {
										showLongToast("输入体重必须大于0~");
									} else {
										weightTextView.setText(weightValue);
										JumpHttpClient jumpHttpClient = new JumpHttpClient(
												MyDetailSetActivity.this, false,
												false);
										Map paramMap = new HashMap();
										paramMap.put("weight", inputEditText
												.getText().toString().trim());
										paramMap
												.put(
														"editDate",
														DBTools
																.getCurrentUser(
																		jumpDB)
																.getEditDate());
										paramMap.put("operFlag", "weight");
										paramMap.put("updateValue",
												inputEditText.getText()
														.toString().trim());
										jumpHttpClient
												.get(
														"/userAction.do?method=updateUserInfo",
														paramMap, true, jumpDB);
									}
								}
							}
						});
				// 自定义dialog框中的取消按钮功能
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss(); // 销毁窗体
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}

		});
		sexSpinner = (Spinner) findViewById(R.id.sexSpinner);
		sexSpinner.setPrompt("请选择性别");
		// 将可选内容与ArrayAdapter连接起来
		sex_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sexItems);
		// 设置下拉列表的风格
		sex_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		sexSpinner.setAdapter(sex_adapter);
		// Any stored value other than "男" selects position 1.
		if ("男".equals(userBean.getSex())) {
			sexSpinner.setSelection(0, true);
		} else {
			sexSpinner.setSelection(1, true);
		}
		// 添加事件Spinner事件监听
		sexSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The adapter is built from sexItems, so the spinner position indexes that
						// array directly: position 1 sends "女".
						String sexStr = sexItems[position];
						JumpHttpClient jumpHttpClient = new JumpHttpClient(
								MyDetailSetActivity.this, false, false);
						Map paramMap = new HashMap();
						paramMap.put("sex", sexStr);
						paramMap.put("editDate", DBTools
								.getCurrentUser(jumpDB).getEditDate());
						paramMap.put("operFlag", "sex");
						paramMap.put("updateValue", sexStr);
						jumpHttpClient.get(
								"/userAction.do?method=updateUserInfo",
								paramMap, true, jumpDB);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		// 设置默认值
		birthdayTextView = (TextView) findViewById(R.id.birthdayTextView);
		birthdayTextView.setText(userBean.getBrithday());
		// The birthday is read as "year-month-day" with a 1-based month; DatePickerDialog uses
		// 0-based months, hence the minus one. For example "1990-03-15" gives mYear0 1990, mMonth0
		// 2, mDay0 15.
		mYear0 = Integer.valueOf(userBean.getBrithday().split("-")[0]);
		mMonth0 = Integer.valueOf(userBean.getBrithday().split("-")[1]) - 1;
		mDay0 = Integer.valueOf(userBean.getBrithday().split("-")[2]);
		birthdayLinearLayout = (LinearLayout) findViewById(R.id.birthdayLinearLayout);
		birthdayLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDateDialog();
			}
		});
		// 取出用户当前的省、市编号和名称
		provinceId = Integer.valueOf(userBean.getProvince().split("-")[0]);
		cityId = Integer.valueOf(userBean.getCity().split("-")[0]);
		strProvince = userBean.getProvince().split("-")[1];
		strCity = userBean.getCity().split("-")[1];
		// 添加spinner一省一市
		provinceSpinner = (Spinner) findViewById(R.id.provinceSpinner);
		provinceSpinner.setPrompt("请选择省份");
		province_adapter = ArrayAdapter.createFromResource(this,
				R.array.province_item, android.R.layout.simple_spinner_item);
		// 设置下拉列表的风格
		province_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		provinceSpinner.setAdapter(province_adapter);
		// 添加事件Spinner事件监听
		provinceSpinner
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The id is taken from the spinner position, which is why stored ids must
						// be positions in province_item.
						provinceId = provinceSpinner.getSelectedItemPosition();
						strProvince = provinceSpinner.getSelectedItem()
								.toString();
						// citySpinner stays null until the first province selection runs this
						// listener; setSaveValue relies on that.
						citySpinner = (Spinner) findViewById(R.id.citySpinner);
						citySpinner.setPrompt("请选择城市");
						// Each province change reloads the city list from that province's array
						// resource; select applies and then clears defaultCityId.
						select(citySpinner, city_adapter,
								DataCenter.city[provinceId]);
						citySpinner
								.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
									@Override
									public void onItemSelected(
											AdapterView<?> parent, View view,
											int position, long id) {
										cityId = citySpinner
												.getSelectedItemPosition();
										strCity = citySpinner.getSelectedItem()
												.toString();
										// The first city selection, made while the saved values
										// are restored during load, is not sent; later selections
										// are sent.
										pcNum = pcNum + 1;
										if (pcNum > 1) {
											JumpHttpClient jumpHttpClient = new JumpHttpClient(
													MyDetailSetActivity.this,
													false, false);
											Map paramMap = new HashMap();
											paramMap.put("province",
													provinceId + "-"
															+ strProvince);
											paramMap.put("city", cityId + "-"
													+ strCity);
											paramMap.put("editDate",
													DBTools.getCurrentUser(
															jumpDB)
															.getEditDate());
											paramMap.put("operFlag", "pc");
											// Province and city are joined with "@", e.g.
											// "3-A@5-B"; the "pc" branch of onTaskSucess splits
											// the reply's updateValue on "@".
											paramMap.put("updateValue",
													provinceId + "-"
															+ strProvince
															+ "@" + cityId
															+ "-" + strCity);
											jumpHttpClient.get(
													"/userAction.do?method=updateUserInfo",
													paramMap, true, jumpDB);
										}
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> parent) {

									}
								});
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		// On this first call citySpinner is still null, so the province is selected and the city
		// id waits in defaultCityId.
		setSaveValue(provinceId, cityId);
		cancelUserButton = (Button) findViewById(R.id.cancelUserButton);
		cancelUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After confirmation, logging out deletes this user's plan reminders, cancels the
				// reminder alarm, runs clearAllUserVail, then opens the login screen, in that
				// order.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyDetailSetActivity.this);
				builder.setTitle("提示");
				builder.setMessage("您确定要退出该用户么？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// 1.删除当前用户的计划提醒设置
								DBTools.deletePlanRemind(jumpDB, DBTools
										.getCurrentUser(jumpDB).getUserId());
								// 2.取消提醒闹钟
								cancelAlarm();
								DBTools.clearAllUserVail(jumpDB);
								jumpToLogin(LoginActivity.class);
							}
						});
				// 自定义dialog框中的取消按钮功能
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss(); // 销毁窗体
							}
						});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
		// 初始在加载时会建查询服务器是否有数据更新
		JumpHttpClient jumpHttpClient = new JumpHttpClient(this, false, false);
		Map paramMap = new HashMap();
		paramMap.put("userId", userBean.getUserId());
		paramMap.put("editDate", userBean.getEditDate());
		paramMap.put("operFlag", "check");
		jumpHttpClient.get("/userAction.do?method=getUserInfoByIdAndLastModify",
				paramMap, false, null);
	}

	/**
	 * 处理子界面及拍照、选图、裁剪返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Child screens are told apart by result code, not request code: 1 returns "userName" and
		// 6 returns "backMySign".
		if (resultCode == 1) {
			String userName = intent.getExtras().getString("userName");
			userNameTextView.setText(userName);
		} else if (resultCode == 6) {
			String backMySign = intent.getExtras().getString("backMySign");
			mySignTextView.setText(backMySign);
		}
		// Request codes: 3 is the camera, 4 is the gallery and 5 is the crop. Camera and gallery
		// images go through startPhotoZoom, whose result comes back as code 5.
		if (requestCode == 3) {
			if (intent != null) {
				Uri uri = intent.getData();
				// 拍照未指定保存位置时，相机不给图片地址，只在 "data" 中带回照片，直接用作头像
				if (uri != null) startPhotoZoom(uri); else setPicToView(intent);
			}
		} else if (requestCode == 4) {
			if (intent != null) {
				Uri uri = intent.getData();
				startPhotoZoom(uri);
			}
		} else if (requestCode == 5) {
			if (intent != null)
				setPicToView(intent);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onTaskSucess(String sign, String result) {
		// Every server reply is routed by the operFlag field in its JSON. For edits, status "true"
		// writes updateValue and lastModify to the local database, "error" shows a syncing
		// message, and anything else shows a failure message.
		JSONObject jsonObject = JSONObject.fromObject(result);
		String operFlag = jsonObject.getString("operFlag");
		if ("check".equals(operFlag)) {
			String returnStatus = jsonObject.getString("status");
			// A successful check always refreshes the signature, on screen and in preferences. The
			// remaining profile fields are only applied when "update" is "true".
			if ("true".equals(returnStatus)) {
				String update = jsonObject.getString("update");
				String rUserSign = jsonObject.getString("userSign");
				mySignTextView.setText(rUserSign);
				SharedPreferences.Editor sharepreferenceEditor = publicSp.edit();
				sharepreferenceEditor.putString(DBTools.getCurrentUser(jumpDB)
						.getUserId()
						+ "mySign", rUserSign);
				sharepreferenceEditor.commit();
				if ("true".equals(update)) {
					String userId = jsonObject.getString("userId");
					// The fields are collected into returnResultMap; the handler adds "touxiang"
					// and passes the whole map to DBTools.updateUserMain.
					returnResultMap.put("userId", userId);
					returnResultMap.put("userName", jsonObject
							.getString("userName"));
					returnResultMap.put("sex", jsonObject.getString("sex"));
					returnResultMap.put("birthDay", jsonObject
							.getString("birthDay"));
					returnResultMap.put("province", jsonObject
							.getString("province"));
					returnResultMap.put("city", jsonObject.getString("city"));
					returnResultMap.put("userLastModify", jsonObject
							.getString("editDate"));
					returnResultMap.put("height", jsonObject
							.getString("height"));
					returnResultMap.put("weight", jsonObject
							.getString("weight"));
					// The reply holds a path relative to JumpHttpClient.BASE_URL.
					final String touxiang = JumpHttpClient.BASE_URL + jsonObject.getString("touxiang");
					// The download runs off the main thread. The thread stores the bitmap in
					// returnTouxiang and then sends message 0, so the handler reads that field
					// only after the download has finished.
					new Thread() {
						public void run() {
							returnTouxiang = Lib.getBitmapFromServer(touxiang);
							handler.sendEmptyMessage(0);
						};
					}.start();
				}
			} else {
				String msg = jsonObject.getString("msg");
				showLongToast(msg);
			}
		} else if ("sex".equals(operFlag)) {
			String returnStatus = jsonObject.getString("status");
			if ("true".equals(returnStatus)) {
				String lastModify = jsonObject.getString("lastModify");
				String updateValue = jsonObject.getString("updateValue");
				DBTools.updateUserSex(jumpDB, DBTools.getCurrentUser(jumpDB)
						.getUserId(), updateValue, lastModify);
			} else if ("error".equals(returnStatus)) {
				showLongToast("数据同步中，请稍候再试...");
			} else {
				showLongToast("性别修改失败!");
			}
		} else if ("birthDay".equals(operFlag)) {
			String returnStatus = jsonObject.getString("status");
			if ("true".equals(returnStatus)) {
				String lastModify = jsonObject.getString("lastModify");
				String updateValue = jsonObject.getString("updateValue");
				DBTools.updateUserBirthDay(jumpDB, DBTools.getCurrentUser(
						jumpDB).getUserId(), updateValue, lastModify);
			} else if ("error".equals(returnStatus)) {
				showLongToast("数据同步中，请稍候再试...");
			} else {
				showLongToast("生日修改失败!");
			}
		} else if ("pc".equals(operFlag)) {
			String returnStatus = jsonObject.getString("status");
			if ("true".equals(returnStatus)) {
				String lastModify = jsonObject.getString("lastModify");
				String updateValue = jsonObject.getString("updateValue");
				// updateValue has the "province@city" form built in the city listener; each half
				// stays in "id-name" form.
				String province = updateValue.split("@")[0];
				String city = updateValue.split("@")[1];
				DBTools.updateUserPC(jumpDB, DBTools.getCurrentUser(jumpDB)
						.getUserId(), province, city, lastModify);
			} else if ("error".equals(returnStatus)) {
				showLongToast("数据同步中，请稍候再试...");
			} else {
				showLongToast("地区修改失败!");
			}
		} else if ("touxiang".equals(operFlag)) {
			String returnStatus = jsonObject.getString("status");
			if ("true".equals(returnStatus)) {
				String lastModify = jsonObject.getString("lastModify");
				// 保存图片到本地
				// 获取该手机文件存储路径
				String phonePath = getApplicationContext().getFilesDir()
						.getAbsolutePath();
				// fileSavePath stays null when saving throws, and that value is then passed to
				// updateUserTouxiang.
				String fileSavePath = null;
				try {
					// myBitmap was set in setPicToView before the upload, so this stores the image
					// the user just cropped.
					fileSavePath = SDCardTools.SaveUserTouxiang(DBTools
							.getCurrentUser(jumpDB).getUserId(), myBitmap,
							phonePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				DBTools.updateUserTouxiang(jumpDB, DBTools.getCurrentUser(
						jumpDB).getUserId(), fileSavePath, lastModify);
			} else if ("error".equals(returnStatus)) {
				showLongToast("数据同步中，请稍候再试...");
			} else {
				showLongToast("头像修改失败!");
			}
		} else if ("height".equals(operFlag)) {
			String returnStatus = jsonObject.getString("status");
			if ("true".equals(returnStatus)) {
				String lastModify = jsonObject.getString("lastModify");
				String updateValue = jsonObject.getString("updateValue");
				DBTools.updateUserHeight(jumpDB, DBTools.getCurrentUser(jumpDB)
						.getUserId(), updateValue, lastModify);
			} else if ("error".equals(returnStatus)) {
				showLongToast("数据同步中，请稍候再试...");
			} else {
				showLongToast("身高修改失败!");
			}
		} else if ("weight".equals(operFlag)) {
			String returnStatus = jsonObject.getString("status");
			if ("true".equals(returnStatus)) {
				String lastModify = jsonObject.getString("lastModify");
				String updateValue = jsonObject.getString("updateValue");
				DBTools.updateUserWeight(jumpDB, DBTools.getCurrentUser(jumpDB)
						.getUserId(), updateValue, lastModify);
			} else if ("error".equals(returnStatus)) {
				showLongToast("数据同步中，请稍候再试...");
			} else {
				showLongToast("体重修改失败!");
			}
		}
	}

	/**
	 * Failed requests get no handling here.
	 */
	@Override
	public void onTaskFailure(String sign, String result) {
	}

	// 实例化DatePickerDialog监听类
	private DatePickerDialog.OnDateSetListener mDateSetListener0 = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// 修改日期为选择的日期
			String mm;
			String dd;
			mYear0 = year;
			// monthOfYear is 0-based. Values up to 9 become months 1 to 10, and only 10 skips the
			// leading zero: 2 gives "03", 9 gives "10", and 11 takes the else branch and gives
			// "12".
			if (monthOfYear <= 9) {
				mMonth0 = monthOfYear + 1;
				if (mMonth0 == 10) {
					mm = "" + mMonth0;
				} else {
					mm = "0" + mMonth0;
				}
			} else {
				mMonth0 = monthOfYear + 1;
				mm = String.valueOf(mMonth0);
			}
			// Days below 10 get a leading zero, e.g. 5 becomes "05", so the string keeps the
			// "yyyy-MM-dd" shape parsed in onCreate.
			if (dayOfMonth <= 9) {
				mDay0 = dayOfMonth;
				dd = "0" + mDay0;
			} else {
				mDay0 = dayOfMonth;
				dd = String.valueOf(mDay0);
			}
			mDay0 = dayOfMonth;
			final String strBirthDay = String.valueOf(mYear0) + "-" + mm + "-"
					+ dd;
			// 将修改后的日期显示在TextView上
			birthdayTextView.setText(strBirthDay);
			JumpHttpClient jumpHttpClient = new JumpHttpClient(
					MyDetailSetActivity.this, false, false);
			Map paramMap = new HashMap();
			paramMap.put("birthDay", strBirthDay);
			paramMap.put("editDate", DBTools.getCurrentUser(jumpDB)
					.getEditDate());
			paramMap.put("operFlag", "birthDay");
			paramMap.put("updateValue", strBirthDay);
			jumpHttpClient.get("/userAction.do?method=updateUserInfo", paramMap,
					true, jumpDB);
			// Returns mMonth0 to the 0-based form that onDateDialog passes to DatePickerDialog.
			mMonth0 = mMonth0 - 1;
		}
	};

	/**
	 * Opens the picker at the stored year, 0-based month and day; the chosen date is handled by
	 * mDateSetListener0. Always returns null.
	 */
	protected Dialog onDateDialog() {
		// 将日期信息传入到DatePickerDialog监听类中并显示
		new DatePickerDialog(MyDetailSetActivity.this,
				mDateSetListener0, mYear0, mMonth0, mDay0).show();
		return null;
	}

	/**
	 * Builds a new adapter from the array resource arry and puts it on spin. The adapter argument
	 * does not affect the result.
	 */
	private void select(Spinner spin, ArrayAdapter<CharSequence> adapter,
			int arry) {
		// 选择
		ArrayAdapter<CharSequence> cityItemAdapter = ArrayAdapter.createFromResource(this, arry,
				android.R.layout.simple_spinner_item);
		// 设置下拉列表的样式
		cityItemAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		spin.setAdapter(cityItemAdapter);
		// Applies a pending city id stored by setSaveValue, then resets it so later province
		// changes start at city 0.
		spin.setSelection(defaultCityId);
		defaultCityId = 0;
	}

	// 添加按钮点击监听
	private View.OnClickListener backButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Result code 2 is also set by onKeyDown, so both ways back give the caller the same
			// result.
			MyDetailSetActivity.this.setResult(2, intent);
			MyDetailSetActivity.this.finish();
			MyDetailSetActivity.this.overridePendingTransition(
					R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		}
	};

	/**
	 * Restores a saved province and city pair. If the province is already selected, selecting it
	 * again would not fire the province listener, so the city is set directly. Otherwise the city
	 * id waits in defaultCityId until the province listener's select call applies it.
	 */
	private void setSaveValue(int provinceId, int cityId) {
		// 省份没变时再选它不会触发省份监听，城市直接选中
		if (citySpinner != null && provinceSpinner.getSelectedItemPosition() == provinceId) {
			citySpinner.setSelection(cityId);
			return;
		}
		provinceSpinner.setSelection(provinceId);
		defaultCityId = cityId;
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {

		// Asks a crop activity for a 1:1 image of 240 by 240 pixels. Because return-data is true,
		// the bitmap comes back in the "data" extra under request code 5.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 5);
	}

	/**
	 * 保存裁剪之后的图片数据
	 * 
	 * @param picdata
	 */
	private void setPicToView(Intent picdata) {
		// The "data" extra holds the bitmap returned by the crop, or by the camera when no image
		// Uri came back.
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			myBitmap = (Bitmap) extras.getParcelable("data");
			// Clears the old cached drawing so the next avatar tap copies the new image.
			touxiang.destroyDrawingCache();
			touxiang.setImageBitmap(myBitmap);
			// 发送给服务器
			JumpHttpClient jumpHttpClient = new JumpHttpClient(
					MyDetailSetActivity.this, false, false);
			Map paramMap = new HashMap();
			// operFlag "touxiang" routes the reply to the branch that saves myBitmap locally and
			// records its path.
			paramMap.put("userId", userBean.getUserId());
			paramMap.put("editDate", DBTools.getCurrentUser(jumpDB)
					.getEditDate());
			paramMap.put("operFlag", "touxiang");
			paramMap.put("updateValue", "");
			jumpHttpClient.uploadImageView(
					"/loginAction.do?method=registrationFinishWithPic&userId="
							+ userBean.getUserId(), "&userId="
							+ userBean.getUserId(), "/userAction.do?method=updateUserInfo", paramMap, myBitmap, false, null);
		}
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The popup is closed before any button is handled. Camera results come back under
			// request 3 and gallery results under request 4.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// 调用照相机返回图像
				Intent getImageByCamera = new Intent(
						"android.media.action.IMAGE_CAPTURE");
				startActivityForResult(getImageByCamera, 3);
				break;
			case R.id.btn_pick_photo:
				// 调用图册返回图像
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, 4);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event finishes the screen with result 2, the same as the title
		// back button; held-key repeats are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			MyDetailSetActivity.this.setResult(2, intent);
			MyDetailSetActivity.this.finish();
			MyDetailSetActivity.this.overridePendingTransition(
					R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		}
		// Returns false in every case, including after finishing.
		return false;
	}
	
	// 定义一个Handler
	private Handler handler = new Handler() {
		// Runs when the check thread sends message 0. If the download failed, the avatar path
		// stays "" but the other returned fields are still written through updateUserMain and
		// shown.
		public void handleMessage(Message msg) {
			String touxiangSavePath = "";
			if (returnTouxiang != null) {
				// 保存图片到本地
				// 获取该手机文件存储路径
				String phonePath = getApplicationContext().getFilesDir()
						.getAbsolutePath();
				try {
					touxiangSavePath = SDCardTools.SaveUserTouxiang(
							(String) returnResultMap.get("userId"),
							returnTouxiang, phonePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			returnResultMap.put("touxiang", touxiangSavePath);
			DBTools.updateUserMain(jumpDB, returnResultMap);
			heightTextView.setText((String) returnResultMap.get("height"));
			weightTextView.setText((String) returnResultMap.get("weight"));
			userNameTextView.setText((String) returnResultMap.get("userName"));
			// Same rule as onCreate: any sex other than "男" selects position 1.
			if ("男".equals((String) returnResultMap.get("sex"))) {
				sexSpinner.setSelection(0, true);
			} else {
				sexSpinner.setSelection(1, true);
			}
			// The returned birthday is shown, but mYear0, mMonth0 and mDay0 keep the values parsed
			// in onCreate or set by the last picker.
			birthdayTextView.setText((String) returnResultMap.get("birthDay"));
			// Reselecting a changed province reruns the province listener, which reloads the cities
			// and applies the city id through defaultCityId; for the same province setSaveValue
			// selects the city itself.
			setSaveValue(
					Integer.valueOf(((String) returnResultMap.get("province"))
							.split("-")[0]),
					Integer.valueOf(((String) returnResultMap.get("city"))
							.split("-")[0]));
		};
	};

}
