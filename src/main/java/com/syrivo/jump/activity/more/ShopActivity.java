/*
 * Opens the shop page from the server's base URL in a WebView with JavaScript on and single-column
 * layout. It makes no requests of its own through the activity callbacks.
 */
package com.syrivo.jump.activity.more;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.JumpHttpClient;

/**
 * 描述：商城
 */
public class ShopActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCommonParam(1, R.layout.show_shop, "商城", "更多", null, null, null);
		WebView showShopWebView = (WebView) findViewById(R.id.showShopWebView);
		// With no cache, each visit loads the page again from the network.
		showShopWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
		showShopWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); 
		showShopWebView.getSettings().setJavaScriptEnabled(true);
		showShopWebView.loadUrl(JumpHttpClient.BASE_URL + "/jsp/busi/shop.htm");
	}
	
}
