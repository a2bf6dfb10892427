/*
 * Sends one "added you as a friend" notification to receiverKey on its own thread, because
 * JPushClient.pushMsg blocks; its reply is ignored.
 */
package com.syrivo.jump.common.jpush;

import com.syrivo.jump.common.DataCenter;

import net.sf.json.JSONObject;

/**
 * 添加绳友后，推送通知告诉对方。
 */
public class JPushThread extends Thread {

	private String receiverKey;
	private String currentUserName;

	public JPushThread(String receiverKey, String currentUserName) {
		this.receiverKey = receiverKey;
		this.currentUserName = currentUserName;
	}

	@Override
	public void run() {
		JMessage jMessage = new JMessage();
		// Every notification uses sendno 1.
		jMessage.setSendno(1);
		jMessage.setReceiverValue(receiverKey);
		JSONObject mesObj = new JSONObject();
		mesObj.put("n_title", "跳绳提示：");
		// The text joins the adding user's name with DataCenter.CommonFriendName.
		mesObj.put("n_content", currentUserName + "已添加您为" + DataCenter.CommonFriendName);
		jMessage.setMsgContent(mesObj.toString());
		JPushClient.pushMsg(jMessage);
	}
}
