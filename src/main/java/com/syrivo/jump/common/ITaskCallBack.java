package com.syrivo.jump.common;

public interface ITaskCallBack {

	/**
	 * @param requestParams 返回的内容
	 * @param TaskKey 表示异步任务的标识
	 */
	void onTaskSucess(String TaskKey,String requestParams);

	/**
	 * @param requestParams 返回的内容或错误标识
	 * @param TaskKey 表示异步任务的标识
	 */
	void onTaskFailure(String TaskKey,String requestParams);
}
