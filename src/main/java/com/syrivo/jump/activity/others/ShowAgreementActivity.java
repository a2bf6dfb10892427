/*
 * Shows the software licence and service agreement page from the server in a WebView, under a
 * title bar set up by initCommonParam.
 */
package com.syrivo.jump.activity.others;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.JumpHttpClient;

public class ShowAgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(Window.FEATURE_NO_TITLE, R.layout.show_agreement, "爱跳软件许可及服务协议", "注册", null, null, null);
		WebView myWebView = (WebView)findViewById(R.id.showAgreementWebView); 
		// With the cache off, each visit loads the current text from the server.
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);  
		myWebView.loadUrl(JumpHttpClient.BASE_URL + "/jsp/busi/showagreement.htm"); 
		
	}

}
