/*
 * Callback a Context implements to receive the body or error of a tagged asynchronous request.
 */
package com.syrivo.jump.common;

public interface ITaskCallBack {

	/**
	 * @param result 返回的内容
	 * @param tag 表示异步任务的标识
	 */
	void onTaskSucess(String tag,String result);

	/**
	 * @param result 返回的内容或错误标识
	 * @param tag 表示异步任务的标识
	 */
	void onTaskFailure(String tag,String result);
}
