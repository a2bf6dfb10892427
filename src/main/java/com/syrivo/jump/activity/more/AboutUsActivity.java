/*
 * Shows the installed app's version name, read from the package manager and prefixed with "V", on
 * the about screen.
 */
package com.syrivo.jump.activity.more;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;

//关于
public class AboutUsActivity extends BaseActivity {

	private TextView appVersionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.aboutus, "\u5173\u4e8e\u6211\u4eec", "\u66f4\u591a", null, null, null);
		appVersionName = (TextView) findViewById(R.id.appVersionName);
		// Any exception from the lookup is swallowed, so the TextView keeps whatever text the
		// layout gave it.
		try {
			appVersionName.setText("V" + getVersionName());
		} catch (Exception e) {
		}
	}

	// 获取版本号
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = this.getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		// versionName comes from the manifest of this app's own package; flags 0 asks for no extra
		// package data.
		String versionName = packInfo.versionName;
		return versionName;
	}
}
