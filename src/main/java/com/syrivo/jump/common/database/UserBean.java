/*
 * Mutable holder for one user's profile as stored in busi_user. Every value is kept as a string,
 * including height, weight and birthday, so callers parse numbers themselves; it has no fields for
 * the table's create_date or is_vail columns.
 */
package com.syrivo.jump.common.database;

/**
 * 用户信息（busi_user）。
 */
public class UserBean {

	/**
	 * Separate from userId; busi_user stores both, and this class does not derive one from the
	 * other.
	 */
	private String userKey;
	private String userId;
	private String userName;
	/**
	 * Stores whatever password text the caller sets; the table's column for it is named password.
	 */
	private String userPassword;
	private String editDate;
	private String sex;
	/**
	 * Kept as text like the TEXT columns; nothing here checks units or format.
	 */
	private String height;
	private String weight;
	/**
	 * Spelled the same way as the table's brithday column.
	 */
	private String brithday;
	private String touxiang;
	private String province;
	private String city;

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getEditDate() {
		return editDate;
	}

	public void setEditDate(String editDate) {
		this.editDate = editDate;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getBrithday() {
		return brithday;
	}

	public void setBrithday(String brithday) {
		this.brithday = brithday;
	}

	public String getTouxiang() {
		return touxiang;
	}

	public void setTouxiang(String touxiang) {
		this.touxiang = touxiang;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
