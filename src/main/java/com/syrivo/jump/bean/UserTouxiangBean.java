/*
 * Pairs a user id with a decoded avatar bitmap; SystemFriendListAdapter picks the bitmap whose
 * userId equals a row's friendId.
 */
package com.syrivo.jump.bean;

import android.graphics.Bitmap;

/**
 * 用户头像：用户编号和下载的头像图片。
 */
public class UserTouxiangBean {

	private String userId;
	private Bitmap touxiangPic;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Bitmap getTouxiangPic() {
		return touxiangPic;
	}

	public void setTouxiangPic(Bitmap touxiangPic) {
		this.touxiangPic = touxiangPic;
	}
}
