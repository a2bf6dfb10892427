/*
 * Plain holder for a friend or a new-friend tip: ids, name, avatar reference, edit date and
 * status, all as strings. friendEditDate can be set but has no getter here.
 */
package com.syrivo.jump.bean;

/**
 * 绳友或新的绳友（提示）信息。
 */
public class FriendBean {

	/**
	 * Values are stored as given, and nothing is validated or parsed.
	 */
	private String userId;
	private String friendId;
	private String friendName;
	private String friendTouxiang;
	private String friendEditDate;
	private String status;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getFriendTouxiang() {
		return friendTouxiang;
	}

	public void setFriendTouxiang(String friendTouxiang) {
		this.friendTouxiang = friendTouxiang;
	}


	public void setFriendEditDate(String friendEditDate) {
		this.friendEditDate = friendEditDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
