package com.syrivo.jump.common;

import java.util.Map;

/**
 * app中的缓存工具类
 */
@SuppressWarnings("rawtypes")
public class AppCache {

	/**
	 * 好友列表
	 */
	public Map friendListMap;
	
}
