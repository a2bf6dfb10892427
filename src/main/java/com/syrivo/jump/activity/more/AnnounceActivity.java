package com.syrivo.jump.activity.more;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;

//公告
public class AnnounceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.show_announce, "\u516c\u544a", "\u66f4\u591a", null, null, null);
		WebView showAnnounceWebView = (WebView) findViewById(R.id.showAnnounceWebView);
		// The page is always fetched from the network, so changes to the announcement show on the
		// next open.
		showAnnounceWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		showAnnounceWebView.loadUrl("http://203.0.113.10:8080/SyriVoFrameWork/jsp/busi/announce.htm");
	}
}
