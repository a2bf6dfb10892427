/*
 * Plain holder for one jump record or one day's summary. The jump count and calories are ints,
 * every time and date is a String stored as given, and no field is derived from another.
 */
package com.syrivo.jump.bean;

/**
 * 一次跳绳记录，或一天记录的汇总。
 */
public class SportsBean {

	private String key;
	private String userId;
	private String jumpType;
	/**
	 * Defaults to 0 until set, so an unfilled record reads as zero jumps and zero calories.
	 */
	private int jumpNum;
	private int calori;
	private String jumpStartTime;
	private String jumpEndTime;
	private String createDate;
	private String createTime;
	private String editDate;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getJumpType() {
		return jumpType;
	}

	public void setJumpType(String jumpType) {
		this.jumpType = jumpType;
	}

	public int getJumpNum() {
		return jumpNum;
	}

	public void setJumpNum(int jumpNum) {
		this.jumpNum = jumpNum;
	}

	public int getCalori() {
		return calori;
	}

	public void setCalori(int calori) {
		this.calori = calori;
	}

	public String getJumpStartTime() {
		return jumpStartTime;
	}

	public void setJumpStartTime(String jumpStartTime) {
		this.jumpStartTime = jumpStartTime;
	}

	public String getJumpEndTime() {
		return jumpEndTime;
	}

	public void setJumpEndTime(String jumpEndTime) {
		this.jumpEndTime = jumpEndTime;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getEditDate() {
		return editDate;
	}

	public void setEditDate(String editDate) {
		this.editDate = editDate;
	}
}
