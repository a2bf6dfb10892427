/*
 * Common base for the app's screens. Each instance registers itself in a static list and as the
 * current activity from onCreate and onResume, and leaves the list in onDestroy; this is what lets
 * exit() finish every live screen before killing the process. It also supplies custom title bars,
 * navigation helpers with paired slide animations (right-to-left going forward, left-to-right
 * going back), toasts, and empty ITaskCallBack defaults. Baidu page statistics are reported in
 * onResume and onPause, and the class can schedule or cancel a single wake-up alarm.
 */
package com.syrivo.jump.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.syrivo.jump.R;
import com.syrivo.jump.broadcastreceiver.AlarmReceiver;
import com.syrivo.jump.common.ITaskCallBack;
import com.syrivo.jump.common.Lib;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity implements ITaskCallBack {
	protected LinearLayout backButton;
	protected TextView backButtonText;
	protected TextView titleText;
	protected Button otherButton;

	/**
	 * Shared by all subclasses; holds every activity created but not yet destroyed, in creation
	 * order, for as long as the process lives.
	 */
	private static List<Activity> activityList = new ArrayList<Activity>();
	/**
	 * The last activity created or resumed; it is cleared only when that same activity is removed,
	 * because setCurrentActivity ignores null.
	 */
	private static Activity currentActivity;

	/**
	 * Acivity添加到容器
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean addActivity(Activity activity) {
		// ArrayList.add always returns true and keeps duplicates, so an activity added twice needs
		// two removals.
		boolean flag = activityList.add(activity);
		return flag;
	}

	/**
	 * Acivity从容器中移除
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean removeActivity(Activity activity) {
		// Removes only the first matching entry and returns false when the activity is not in the
		// list.
		boolean flag = activityList.remove(activity);
		if (currentActivity == activity) {
			currentActivity = null;
		}
		return flag;
	}

	/**
	 * 获取容器的一个拷贝
	 * 
	 * @return
	 */
	public static List<Activity> getActivities() {
		// Callers get a snapshot, so changing it does not touch the registry.
		List<Activity> copyActivityList = new ArrayList<Activity>(activityList);
		return copyActivityList;
	}

	/**
	 * 退出，结束所有Activity和进程
	 */
	public static void exit() {
		// Loops over a copy, so the loop is not disturbed if the registry changes while activities
		// finish.
		List<Activity> activities = getActivities();
		for (Activity activity : activities) {
			if (activity != null) {
				activity.finish();
			}
		}
		// The process ends right after each finish request, without waiting for the finished
		// activities to be destroyed.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 设置当前Activity
	 */
	public static void setCurrentActivity(Activity activity) {
		if (activity != null) {
			currentActivity = activity;
		}
	}

	/**
	 * 获得当前Activity
	 */
	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.addActivity(this);
		// Registration happens here, so subclasses must call super.onCreate for exit() and
		// getCurrentActivity to see them.
		BaseActivity.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		// Set again on resume, so returning to an older screen makes it current again.
		BaseActivity.setCurrentActivity(this);
		super.onResume();
		// Paired with StatService.onPause so the statistics service can time each page.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, so a destroyed screen leaves the registry.
		BaseActivity.removeActivity(this);
		super.onDestroy();
	}

	/**
	 * Used when a subclass passes no back listener; it closes the screen with the backward slide.
	 */
	protected View.OnClickListener defaultBackButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseActivity.this.finish();
			BaseActivity.this.overridePendingTransition(
					R.anim.activity_in_from_left,
					R.anim.activity_out_to_right);
		}
	};

	/**
	 * type 0 shows only a title, type 1 adds a left back button, and type 2 adds a left back
	 * button plus a right button bound to paramHomeOnClickListener. Any other type sets the
	 * content view without a custom title and leaves the title fields null. Must be called before
	 * any other setContentView, since requestWindowFeature cannot follow it.
	 */
	protected void initCommonParam(int type, int layoutId, String title,
			String backButtonTextValue, String buttonName, View.OnClickListener paramBackOnClickListener,
			View.OnClickListener paramHomeOnClickListener) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(layoutId);
		switch(type){
			case 0:
				// setFeatureInt comes after setContentView, which is when the custom title layout
				// can be applied.
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.title_bar_blank);				
				titleText = (TextView) this.findViewById(R.id.textView);
				titleText.setText(title);
				break;
			case 1:
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.title_bar_leftbutton);				
				backButton = (LinearLayout) findViewById(R.id.backbutton);
				// A null listener falls back to defaultBackButtonOnClickListener.
				if (paramBackOnClickListener != null) {
					backButton.setOnClickListener(paramBackOnClickListener);
				} else {
					backButton.setOnClickListener(defaultBackButtonOnClickListener);
				}
				backButtonText = (TextView) findViewById(R.id.backbuttonText);
				backButtonText.setText(backButtonTextValue);
				titleText = (TextView) this.findViewById(R.id.textView);
				titleText.setText(title);
				break;
			case 2:
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.title_bar_leftrightbutton);
				backButton = (LinearLayout) findViewById(R.id.backbutton);
				if (paramBackOnClickListener != null) {
					backButton.setOnClickListener(paramBackOnClickListener);
				} else {
					backButton.setOnClickListener(defaultBackButtonOnClickListener);
				}
				backButtonText = (TextView) findViewById(R.id.backbuttonText);
				backButtonText.setText(backButtonTextValue);
				otherButton = (Button) findViewById(R.id.otherButton);
				otherButton.setText(buttonName);
				// Bound even when the listener is null, in which case clicking the button does
				// nothing.
				otherButton.setOnClickListener(paramHomeOnClickListener);
				titleText = (TextView) this.findViewById(R.id.textView);
				titleText.setText(title);
				break;
		}
	}
	
	/**
	 * Forward navigation: the new screen slides in from the right, and this activity stays on the
	 * back stack.
	 */
	protected void jumpTo(Class<? extends Activity> cls){
		Intent jumpIntent = new Intent(this, cls);
		startActivity(jumpIntent);
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}
	
	protected void jumpToHome(Class<? extends Activity> cls){		
		Intent jumpIntent = new Intent(this, cls);
		// CLEAR_TOP finishes any screens above an existing instance of cls in the task, and then
		// this screen finishes too.
		jumpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(jumpIntent);		
		overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		finish();
	}
	
	protected void finishActivity(){
		finish();
		// Called right after finish so that closing uses the backward slide instead of the default
		// animation.
		overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
	}
	
	/**
	 * Takes the same steps as jumpToHome.
	 */
	protected void jumpToLogin(Class<? extends Activity> cls){		
		Intent jumpIntent = new Intent(this, cls);
		jumpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(jumpIntent);		
		overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		finish();
	}
	
	protected void jumpTo(Class<? extends Activity> cls,String results){
		Intent jumpIntent = new Intent(this, cls);
		// The target screen reads the string from the "results" extra.
		jumpIntent.putExtra("results", results);
		startActivity(jumpIntent);
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}
	
	protected void jumpToForResult(Class<? extends Activity> cls,int backRequestCode){
		Intent jumpIntent = new Intent(this, cls);
		// backRequestCode comes back in onActivityResult to tell which screen replied.
		startActivityForResult(jumpIntent, backRequestCode);
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}
	
	protected void jumpToForResultWithParam(Class<? extends Activity> cls,
			String results, int backRequestCode){
		Intent jumpIntent = new Intent(this, cls);
		jumpIntent.putExtra("results", results);
		startActivityForResult(jumpIntent, backRequestCode);
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	/**
	 * Empty defaults, so screens that never make requests need not override the callback.
	 */
	@Override
	public void onTaskSucess(String tag, String result) {
	}

	@Override
	public void onTaskFailure(String tag, String result) {

	}
	
	protected void showLongToast(String info){
		Toast toast = Toast.makeText(this, info, Toast.LENGTH_LONG);
		toast.show();
	}
	
	protected void showShortToast(String info){
		Toast toast = Toast.makeText(this, info, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/* 动画 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the backward slide, and held-key repeats are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.activity_in_from_left,
					R.anim.activity_out_to_right);
		}
		return false;
	}
	
	/**
	 * 根据日期和时间，启动定时任务
	 * @param dateValue
	 * @param startTime
	 */
	protected void setAlarmTime(String dateValue, String startTime){
		// Lib.getNextAlarmTime yields a wall-clock time in milliseconds, which RTC_WAKEUP uses and
		// wakes the device for.
		long wakeupTime = Lib.getNextAlarmTime(dateValue, startTime);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("android.weakupalarm.action");
		// Request code 0 with this action and receiver gives a PendingIntent equal to any earlier
		// one, so AlarmManager.set replaces a pending alarm instead of adding a second.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		am.set(AlarmManager.RTC_WAKEUP, wakeupTime, pendingIntent);
	}
	
	/**
	 * 取消闹钟
	 */
	protected void cancelAlarm(){
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("android.weakupalarm.action");
		// Built with the same component, action and request code as in setAlarmTime, so it matches
		// that PendingIntent and cancel removes the alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

}
