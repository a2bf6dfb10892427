/*
 * Sends GET requests to paths under JumpHttpClient.BASE_URL and passes each reply to the Context,
 * which must implement ITaskCallBack or the casts throw. get builds the query from the map,
 * optionally adding the current user's id. A KeptResponseHandler shows an ActivityProgressDialog
 * on start and closes it on failure, or on success only when autoProgress is set. Unlike
 * JumpHttpClient, it has no form post and always reports failures with the raw content.
 */
package com.syrivo.jump.common;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.syrivo.jump.common.database.DBTools;
import com.syrivo.jump.common.database.JumpDB;

import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class JumpActivityHttpClient {

	private AsyncHttpClient client = new AsyncHttpClient();

	private Context context;
	private ActivityProgressDialog progressDialog = null;
	private boolean progressEnabled,autoProgress;

	public JumpActivityHttpClient(Context context,boolean progressEnabled,boolean autoProgress) {
		this.context = context;
		this.progressEnabled = progressEnabled;
		this.autoProgress  = autoProgress;
	}

	@SuppressWarnings("unchecked")
	public void get(final String url,Map paramMap,boolean userInfo,JumpDB myHelper){

		if(userInfo){
			// Writes into the caller's map, so the map must be mutable and still holds userId
			// afterwards.
			paramMap.put("userId",DBTools.getCurrentUser(myHelper).getUserId());
		}

		final String paramStrings = parseParamMap(paramMap);

		client.get(Lib.wrapHttp(getAbsoluteUrl(url+paramStrings),paramStrings), null,new JumpHttpClient.KeptResponseHandler() {

			@Override
			@Deprecated
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				((ITaskCallBack) context).onTaskFailure(getTag(), content);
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
				// Without autoProgress, the dialog stays up after success until the caller calls
				// stopProgressDialog.
				if(progressEnabled && autoProgress)
					stopProgressDialog();
			}

		});
	}

	private String getAbsoluteUrl(String relativeUrl) {
		return JumpHttpClient.BASE_URL + relativeUrl;
	}

	private void startProgressDialog(){
		if (progressDialog == null){
			progressDialog = ActivityProgressDialog.createDialog(context);
		}
		progressDialog.show();
	}

	public void stopProgressDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public String getTag() {
		return this.getClass().getName();
	}
	
	/**
	 * Prefixes every entry with &, so {a=1, b=2} gives "&a=1&b=2" in the map's iteration order,
	 * and an empty map gives "". Keys and values must be Strings or the casts throw; a null value
	 * is appended as "null".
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
}
