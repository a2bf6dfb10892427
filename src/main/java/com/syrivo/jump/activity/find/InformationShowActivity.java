/*
 * Shows one news article in a WebView and lets the user like it. The key, url and title come from
 * the launching intent, and the url is rewritten to point at the sibling info.html page. The like
 * button sends a GET request, and onTaskSucess marks the article liked once the server answers
 * with the matching operFlag. Both the on-screen back button and the Back key set result code 6
 * and finish with the same slide animation.
 */
package com.syrivo.jump.activity.find;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrivo.jump.R;
import com.syrivo.jump.activity.BaseActivity;
import com.syrivo.jump.common.JumpHttpClient;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 资讯内容详细展示页面
 */
public class InformationShowActivity extends BaseActivity{
	private TextView backbuttonText;
	private TextView textView;
	private LinearLayout backbutton;//返回按钮
	private ImageView zanImageView;//点赞按钮
	private String url;//通过获得url链接展示资讯内容
	private String title;//通过获得资讯文章的标题
	private String key;
	/**
	 * Becomes true only inside onTaskSucess, once the server has confirmed the like.
	 */
	private boolean clickZan = false;//点赞标示，防止重复点赞
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.show_information);
		backbuttonText = (TextView)findViewById(R.id.backbuttonText);
		textView = (TextView)findViewById(R.id.textView);
		backbutton= (LinearLayout)findViewById(R.id.backbutton);
		zanImageView = (ImageView)findViewById(R.id.zanImageView);
		Intent returnIntent = this.getIntent();
		key = returnIntent.getStringExtra("key");
		url = returnIntent.getStringExtra("url");
		//解析url
		url = url.substring(0, url.lastIndexOf("/"))+"/info.html";
		title = returnIntent.getStringExtra("title");
		// Titles longer than six characters are cut: "ABCDEFGH" becomes "ABCDEF...". A null title
		// is passed to setText unchanged.
		if(title != null && title.length() > 6){
			title = title.substring(0, 6);
			title = title+"...";
		}
		//返回按钮的处理
		backbuttonText.setText("看看");
		textView.setText(title);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Uses the same result code and animation as the Back key path in onKeyDown, so
				// the caller sees the same outcome either way.
				InformationShowActivity.this.setResult(6, intent);
    			InformationShowActivity.this.finish();
    			InformationShowActivity.this.overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
			}
		});
		//点赞按钮的处理
		zanImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//判断用户是否是点赞
				if(!clickZan){
					JumpHttpClient updateZanClient = new JumpHttpClient(InformationShowActivity.this, false, false);
					Map<String , Object> paramMap = new HashMap<String , Object>();
					paramMap.put("titleKey", key);
					// The reply is handled in onTaskSucess, matched by its operFlag.
					updateZanClient.get("/commonAction.do?method=addZanNumByTitleKey", paramMap, false,null);
				}else{
					InformationShowActivity.this.showLongToast("您已点赞");
				}
			}
		});
		WebView showInformationWebView = (WebView)findViewById(R.id.showInformationWebView);
		//显示内容到webView上
		showInformationWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		showInformationWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		showInformationWebView.getSettings().setJavaScriptEnabled(true);
		// The full address is the INFORMATION_URL prefix followed by the rewritten relative url.
		showInformationWebView.loadUrl(JumpHttpClient.INFORMATION_URL+url);
	}
	public void onTaskSucess(String urlKey, String entityText) {
		JSONObject jsonReturnObject = JSONObject.fromObject(entityText);
        String operFlag = jsonReturnObject.getString("operFlag");
        // Replies with any other operFlag are ignored.
        if("addZanNumByTitleKey".equals(operFlag)){
        	clickZan = true;
        	this.showLongToast("点赞成功");
        }
	}
	/**
	 * Every failure gets the same toast, whatever the url.
	 */
	public void onTaskFailure(String url, String errorMessage) {
		this.showLongToast("网络不给力...");
		
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			this.setResult(6, intent);
			this.finish();
			this.overridePendingTransition(R.anim.activity_in_from_left, R.anim.activity_out_to_right);
		}
		// Returns false even after handling Back.
		return false;
	}
}
