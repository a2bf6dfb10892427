/*
 * Shows a "my plan" page whose button writes "-1" to isPlanFlag in the private jumpConfig
 * preferences and then returns to MainActivity; the back button also returns there.
 */
package com.syrivo.jump.activity.sports;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.syrivo.jump.MainActivity;
import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;

public class SportsMyPlanActivity extends BaseActivity {

	private Button cancelRemindButton;
	private SharedPreferences publicSp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// backButtonOnClickListener is a field initializer, so it is already set when onCreate
		// runs.
		initCommonParam(1, R.layout.sports_myplan, "我的计划", "运动", null, backButtonOnClickListener, null);
		
		// Preference configuration
		publicSp = getSharedPreferences("jumpConfig", Context.MODE_PRIVATE);
		
		cancelRemindButton = (Button) findViewById(R.id.cancelRemindButton);
		cancelRemindButton.setOnClickListener(new View.OnClickListener() {  
	        public void onClick(View v) {
	        	SharedPreferences.Editor editor = publicSp.edit();
		        editor.putString("isPlanFlag", "-1");
		        // commit writes the flag synchronously, so it is stored before the jump home.
		        editor.commit();
		        
		        jumpToHome(MainActivity.class);
	        }
		});
	}
	
	protected View.OnClickListener backButtonOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// 返回主界面(MainActivity)
			jumpToHome(MainActivity.class);
		}
	};
}
