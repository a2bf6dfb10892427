/*
 * Last registration step: takes the profile values from RegistrationActivity2's extras, lets the
 * user pick or take an avatar photo, and submits everything to the server. Photos come back
 * through onActivityResult with request codes 1 (camera), 2 (gallery) and 3 (crop), and only a
 * bitmap carried in the "data" extra reaches myBitmap. The finish button uses the image upload or
 * a plain get depending on whether myBitmap is set. On a true status, onTaskSucess stores the
 * profile locally, activates the user, sets up push with the user's key and opens MainActivity.
 * paramMap is shared: the submitted values are reused and extended with server data for the local
 * write.
 */
package com.syrivo.jump.activity.others;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.DataCenter;
import com.syrivo.jump.common.JumpHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;
import com.syrivo.jump.common.jpush.JPushClient;
import com.syrivo.jump.common.system.SDCardTools;
import com.syrivo.jump.common.window.SelectPicPopupWindow;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class RegistrationActivity3 extends BaseActivity {

	private String userId;
	private Button photoButton;
	private Button doPhotoButton;
	private Button finishButton;
	private String sex;
	private String birthDay;
	private String province;
	private String city;
	private String height;
	private String weight;

	private ImageView touxiang;

	private JumpDB jumpDB;
	private Bitmap myBitmap;
	/**
	 * Filled on each finish click and reused by onTaskSucess for the database update; entries are
	 * overwritten, never cleared.
	 */
	private Map paramMap = new HashMap();
	private LinearLayout backbutton;

	SelectPicPopupWindow menuWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration3);
		// Local database handle that the three DBTools calls in onTaskSucess go through.
		jumpDB = new JumpDB(this, "jump08.db", null, DataCenter.databaseVersion);
		
		backbutton=(LinearLayout)this.findViewById(R.id.backbutton);
		backbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finishActivity();
			}			
		});
		
		photoButton = (Button) findViewById(R.id.photoButton);
		photoButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
				pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(pickIntent, 2);// 两个参数的startActivityForResult方法,第二个参数用于识别返回的结果是哪里返回的
			}
		});
		doPhotoButton = (Button) findViewById(R.id.doPhotoButton);
		doPhotoButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 调用系统相机
				Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
				// Request code 1 sends the result to the camera branch of onActivityResult.
				startActivityForResult(getImageByCamera, 1);
			}
		});

		Intent returnIntent = getIntent();
		userId = returnIntent.getStringExtra("userId");
		sex = returnIntent.getStringExtra("sex");
		birthDay = returnIntent.getStringExtra("birthDay");
		province = returnIntent.getStringExtra("province");
		city = returnIntent.getStringExtra("city");
		height = returnIntent.getStringExtra("height");
		weight = returnIntent.getStringExtra("weight");

		touxiang = (ImageView) this.findViewById(R.id.touxiang);
		touxiang.setScaleType(ImageView.ScaleType.FIT_XY);

		finishButton = (Button) findViewById(R.id.finishButton);
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JumpHttpClient client = new JumpHttpClient(RegistrationActivity3.this, true, true);
				// province and city keep the "index-name" form built in RegistrationActivity2.
				paramMap.put("userId", userId);
				paramMap.put("sex", sex);
				paramMap.put("birthDay", birthDay);
				paramMap.put("province", province);
				paramMap.put("city", city);
				paramMap.put("height", height);
				paramMap.put("weight", weight);
				// With an avatar the image upload call is made; otherwise a plain get goes to the
				// no-picture action with the same parameters.
				if(myBitmap != null){
					client.uploadImageView("/loginAction.do?method=registrationFinishWithPic&userId=" + userId, "&userId=" + userId, "/loginAction.do?method=registrationFinishNoPic", paramMap, myBitmap,false, null);
				}else{
					client.get("/loginAction.do?method=registrationFinishNoPic", paramMap, false, null);
				}
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null Intent leaves myBitmap and the shown image unchanged; only requestCode decides
		// the branch.
		if (data != null) {
			if (requestCode == 1) {
				// 拍照未指定保存位置时，相机不给图片地址，只在 "data" 中带回照片，直接用作头像
				if (data.getData() != null) startPhotoZoom(data.getData()); else setPicToView(data);
			} else if (requestCode == 2) {
				// Gallery picks go to cropping first, and the cropped bitmap returns under code 3.
				startPhotoZoom(data.getData());
			} else if (requestCode == 3) {
				setPicToView(data);
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a square 240x240 image returned inline through "return-data".
		// setPicToView then reads it from the "data" extra.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// 下面这个crop = true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);

	}

	/**
	 * Without extras nothing changes, so an earlier avatar stays.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			myBitmap = extras.getParcelable("data");
			touxiang.setImageBitmap(myBitmap);
		}
	}

	@Override
	public void onTaskSucess(String tag, String result) {
		// Reads status and msg, and on success also userLastModify, which is added to paramMap for
		// the local record.
		JSONObject jsonObject = JSONObject.fromObject(result);
		String returnStatus = jsonObject.getString("status");
		String msg = jsonObject.getString("msg");
		if ("true".equals(returnStatus)) {
			String userLastModify = jsonObject.getString("userLastModify");
			paramMap.put("userLastModify", userLastModify);
			if(myBitmap != null){
				// The avatar is saved under the app's private files directory. If saving throws,
				// the stack trace is printed and touxiang is stored as null.
				String phonePath = getApplicationContext().getFilesDir().getAbsolutePath();
				String fileSavePath = null;
				try {
					fileSavePath = SDCardTools.SaveUserTouxiang(userId, myBitmap, phonePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				paramMap.put("touxiang", fileSavePath);
			}
			// Writes the submitted profile plus the server fields locally, then activates this
			// user before reading the current user's key for push setup.
			DBTools.updateUserAll(jumpDB, paramMap);
			DBTools.activateCurrentUser(jumpDB, userId);
			JPushClient.init(this, DBTools.getCurrentUser(jumpDB).getUserKey(), null);
			// Calls finish after starting MainActivity, so back does not return to this screen.
			jumpTo(MainActivity.class, "registration");
			finish();
		} else {
			showLongToast(msg);
		}
	}

	@Override
	public void onTaskFailure(String tag, String result) {
		// A failed request only shows a toast; the form keeps its values, so finish can be pressed
		// again.
		showLongToast("网络出错了...");
	}
}
