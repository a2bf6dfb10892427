/*
 * Shows the announcement page in a WebView, loaded from the server under JumpHttpClient.BASE_URL.
 */
package com.syrivo.jump.activity.more;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.JumpHttpClient;

//公告
public class AnnounceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.show_announce, "\u516c\u544a", "\u66f4\u591a", null, null, null);
		WebView showAnnounceWebView = (WebView) findViewById(R.id.showAnnounceWebView);
		// With caching off, each opening of the screen fetches the page from the server again.
		showAnnounceWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		showAnnounceWebView.loadUrl(JumpHttpClient.BASE_URL + "/jsp/busi/announce.htm");
	}
}
