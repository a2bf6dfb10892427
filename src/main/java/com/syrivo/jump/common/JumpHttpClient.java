/*
 * Wraps an AsyncHttpClient for requests to paths under BASE_URL and reports each reply to its
 * Context, which must implement ITaskCallBack. When enabled, a CustomProgressDialog is shown while
 * a request runs. get, postForm, post and uploadImageView each build a KeptResponseHandler whose
 * onStart opens the dialog and whose failure path closes it. Success closes the dialog only with
 * autoProgress; otherwise stopProgressDialog is left to the caller. uploadImageView chains a
 * second get once its upload succeeds, and justPost ignores the reply.
 */
package com.syrivo.jump.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class JumpHttpClient {

	/** 服务器地址，系统属性 jump.server 可指向其他服务器 */
	public static final String SERVER_URL = System.getProperty("jump.server", "http://203.0.113.10:8080");
	public static final String BASE_URL = SERVER_URL + "/SyriVoFrameWork";
	public static final String INFORMATION_URL = SERVER_URL + "/jms/";

	private AsyncHttpClient client = new AsyncHttpClient();

	private Context context;
	private CustomProgressDialog progressDialog = null;
	private boolean progressEnabled,autoProgress,formPost;

	/** loopj 只弱引用应答处理器：请求结束前在这里留住它，应答才不会在主线程处理前被回收 */
	static class KeptResponseHandler extends AsyncHttpResponseHandler {
		/**
		 * Shared by all clients and synchronized: a handler is added on construction and removed
		 * in onFinish. Any subclass overriding onFinish must call super.onFinish, or the handler
		 * is never released from this set.
		 */
		private static final Set<AsyncHttpResponseHandler> PENDING = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

		KeptResponseHandler() {
			PENDING.add(this);
		}

		@Override
		public void onFinish() {
			PENDING.remove(this);
		}
	}

	public JumpHttpClient(Context context,boolean progressEnabled,boolean autoProgress) {
		this.context = context;
		this.progressEnabled = progressEnabled;
		this.autoProgress  = autoProgress;
	}

	@SuppressWarnings("unchecked")
	public void get(final String url,final Map paramMap,boolean userInfo,JumpDB myHelper){

		if(userInfo){
			// Writes userId into the caller's map, which must therefore be mutable; it is then
			// sent along with the other entries.
			paramMap.put("userId",DBTools.getCurrentUser(myHelper).getUserId());
		}

		// Built even for form posts, where only the GET branch below uses it.
		final String paramStrings = parseParamMap(paramMap);

		KeptResponseHandler responseHandler = new KeptResponseHandler() {

			@Override
			@Deprecated
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);

				// errorFlag is read from the same map, so it is also sent as a parameter. When it
				// is null or empty, the failure reports the response content instead.
				String errorFlag = (String) paramMap.get("errorFlag");
				if(errorFlag == null || "".equals(errorFlag)){
					((ITaskCallBack) context).onTaskFailure(getTag(), content);
				}else{
					((ITaskCallBack) context).onTaskFailure(getTag(), errorFlag);
				}
				if(progressEnabled)
					stopProgressDialog();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onStart() {
				super.onStart();
				if(progressEnabled)
					startProgressDialog();
			}

			@Override
			@Deprecated
			public void onSuccess(String content) {
				super.onSuccess(content);
				((ITaskCallBack) context).onTaskSucess(getTag(), content);
				if(progressEnabled && autoProgress)
					stopProgressDialog();
			}

		};
		if(formPost){
			// Form posts send the map as the request body and add nothing after the path.
			client.post(Lib.wrapHttp(getAbsoluteUrl(url),""), new RequestParams(paramMap), responseHandler);
		}else{
			client.get(Lib.wrapHttp(getAbsoluteUrl(url+paramStrings),paramStrings), null, responseHandler);
		}
	}

	/** 带密码的请求：参数放在 POST 表单里，不进 URL（也就不进服务器与代理的日志），应答同 get */
	public void postForm(String url,Map paramMap,boolean userInfo,JumpDB myHelper){
		// formPost is instance state that get reads before returning, so it is true only for this
		// one call and is reset as soon as get returns.
		formPost = true;
		get(url, paramMap, userInfo, myHelper);
		formPost = false;
	}

	public void post(final String url,String paramString,final String errorFlag){

		// paramString is appended to the path as given, and the POST carries no body.
		client.post(Lib.wrapHttp(getAbsoluteUrl(url+paramString),paramString), null,new KeptResponseHandler() {

			@Override
			@Deprecated
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// A non-empty errorFlag from the caller replaces the response content in the
				// failure callback.
				if(errorFlag == null || "".equals(errorFlag)){
					((ITaskCallBack) context).onTaskFailure(getTag(), content);
				}else{
					((ITaskCallBack) context).onTaskFailure(getTag(), errorFlag);
				}
				if(progressEnabled)
					stopProgressDialog();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onStart() {
				super.onStart();
				if(progressEnabled)
					startProgressDialog();
			}

			@Override
			@Deprecated
			public void onSuccess(String content) {
				super.onSuccess(content);
				((ITaskCallBack) context).onTaskSucess(getTag(), content);
				if(progressEnabled && autoProgress)
					stopProgressDialog();
			}

		});
	}

	private String getAbsoluteUrl(String relativeUrl) {
		return JumpHttpClient.BASE_URL + relativeUrl;
	}

	private void startProgressDialog(){
		// Reuses an open dialog if there is one; stopProgressDialog dismisses and forgets it, so
		// the next start builds a fresh one.
		if (progressDialog == null){
			progressDialog = CustomProgressDialog.createDialog(context);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	public void stopProgressDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Runtime class name of this client, so a subclass reports its own name.
	 */
	public String getTag() {
		return this.getClass().getName();
	}

	public void uploadImageView(String url,final String uploadUrlParams,final String url2,final Map url2_map,Bitmap myBitmap,final boolean userInfo,final JumpDB myHelper){

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bitmap is encoded as quality-100 JPEG fully in memory, then wrapped as a stream for
		// the multipart field named bitmap.
		myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
		InputStream bitmapStream = new ByteArrayInputStream(baos.toByteArray());

		RequestParams requestParams = new RequestParams();
		requestParams.put("bitmap", bitmapStream);

		// 上传成功后再发起第二个请求
		client.post(Lib.wrapHttp(getAbsoluteUrl(url),uploadUrlParams),requestParams, new KeptResponseHandler() {

			@Override
			public void onSuccess(String response) {

				// Upload success is not reported to the callback; the following get on url2 with
				// url2_map delivers the result, and with userInfo it also adds userId to url2_map.
				if(progressEnabled && autoProgress)
					stopProgressDialog();

				get(url2, url2_map, userInfo,myHelper);
			}


			public void onFinish() {
				super.onFinish();
			}


			public void onStart() {
				super.onStart();
				if(progressEnabled)
					startProgressDialog();
			}


			// Reports the raw content; there is no errorFlag fallback for uploads.
			public void onFailure(Throwable error, String content) {
				((ITaskCallBack) context).onTaskFailure(getTag(), content);
				if(progressEnabled)
					stopProgressDialog();
			}

		});

	}
	
	/**
	 * Uses the same format as JumpActivityHttpClient.parseParamMap: each entry becomes &key=value,
	 * so {a=1} gives "&a=1" and an empty map gives "".
	 */
	public String parseParamMap(Map paramMap){

		StringBuffer paramBuffer = new StringBuffer();

		Iterator it = paramMap.entrySet().iterator();
		while (it.hasNext()) {
			paramBuffer.append("&");

			Map.Entry entry = (Map.Entry) it.next();

			String key = (String) entry.getKey();
			paramBuffer.append(key);
			paramBuffer.append("=");

			String value = (String) entry.getValue();
			paramBuffer.append(value);
		}

		return paramBuffer.toString();
	}
	
	/**
	 * Fire-and-forget POST with the parameters in the URL, with no callback and no progress
	 * dialog; the handler is still held until onFinish.
	 */
	public void justPost(final String url,String paramString){

		client.post(Lib.wrapHttp(getAbsoluteUrl(url+paramString),paramString), null,new KeptResponseHandler() {

			@Override
			@Deprecated
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);

			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onStart() {
				super.onStart();

			}

			@Override
			@Deprecated
			public void onSuccess(String content) {
				super.onSuccess(content);

			}

		});
	}
	
}
