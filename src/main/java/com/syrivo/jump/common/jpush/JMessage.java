/*
 * Plain carrier for one push notification, filled by JPushThread and read field by field in
 * JPushClient.pushMsg.
 */
package com.syrivo.jump.common.jpush;

/**
 * 发给推送服务的一条通知：编号、接收者别名（用户的 userKey）和 JSON 内容（n_title、n_content、n_extras）。
 */
public class JMessage {

	/**
	 * Also part of the string that is hashed into the request's verification code.
	 */
	private int sendno;
	private String receiverValue;
	private String msgContent;

	public int getSendno() {
		return sendno;
	}

	public void setSendno(int sendno) {
		this.sendno = sendno;
	}

	public String getReceiverValue() {
		return receiverValue;
	}

	public void setReceiverValue(String receiverValue) {
		this.receiverValue = receiverValue;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
}
