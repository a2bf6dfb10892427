package com.syrivo.jump.common;

import com.syrivo.jump.R;

/**
 * 全局常量与标志。
 */
public class DataCenter {

	/** 界面上对好友的称呼 */
	public static final String CommonFriendName = "绳友";

	/** 本地数据库版本 */
	public static final int databaseVersion = 1;

	/** 本次运行是否已自动检查过新版本 */
	public static boolean checkVersion = false;

	/** 下载头像、图片的线程数 */
	public static final int threadRunningNum = 3;

	/** 各省的城市列表，下标与 R.array.province_item 中省的位置一致 */
	public static final int[] city = { R.array.beijin_province_item, R.array.tianjin_province_item,
			R.array.heibei_province_item, R.array.shanxi1_province_item, R.array.neimenggu_province_item,
			R.array.liaoning_province_item, R.array.jilin_province_item, R.array.heilongjiang_province_item,
			R.array.shanghai_province_item, R.array.jiangsu_province_item, R.array.zhejiang_province_item,
			R.array.anhui_province_item, R.array.fujian_province_item, R.array.jiangxi_province_item,
			R.array.shandong_province_item, R.array.henan_province_item, R.array.hubei_province_item,
			R.array.hunan_province_item, R.array.guangdong_province_item, R.array.guangxi_province_item,
			R.array.hainan_province_item, R.array.chongqing_province_item, R.array.sichuan_province_item,
			R.array.guizhou_province_item, R.array.yunnan_province_item, R.array.xizang_province_item,
			R.array.shanxi2_province_item, R.array.gansu_province_item, R.array.qinghai_province_item,
			R.array.linxia_province_item, R.array.xinjiang_province_item, R.array.hongkong_province_item,
			R.array.aomen_province_item, R.array.taiwan_province_item };
}
