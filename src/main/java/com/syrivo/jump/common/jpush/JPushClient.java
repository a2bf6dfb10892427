/*
 * Registers this phone's alias and tags with the JPush SDK, and sends notifications by a form POST
 * to PUSH_URL, signed with an MD5 verification code built from the message and MASTER_SECRET.
 * pushMsg blocks on the network, which is why JPushThread calls it on its own thread; any
 * exception becomes a null return.
 */
package com.syrivo.jump.common.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.syrivo.jump.common.Lib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

/**
 * 推送：本机以用户的 userKey 为别名注册，消息经推送服务（REST v2 接口）发给对方的别名。
 */
public class JPushClient {

	/** 推送服务地址（系统属性 jump.push） */
	public static final String PUSH_URL = System.getProperty("jump.push", "http://api.jpush.cn:8800/v2/push");
	private static final String APP_KEY = System.getProperty("jump.push.appkey", "");
	private static final String MASTER_SECRET = System.getProperty("jump.push.secret", "");
	/** 按别名发送 */
	private static final int RECEIVER_TYPE_ALIAS = 3;
	/** 通知 */
	private static final int MSG_TYPE_NOTIFICATION = 1;

	public static void init(Context context, String userKey, Set<String> tags) {
		JPushInterface.setAliasAndTags(context, userKey, tags);
	}

	/**
	 * 发送通知，返回推送服务的 JSON 应答（errcode 为 0 表示成功），失败时返回 null。
	 */
	public static String pushMsg(JMessage message) {
		try {
			String receiver = message.getReceiverValue();
			// Only the receiver and the content are URL-encoded. The code is the MD5 of sendno,
			// receiver type and receiver followed by MASTER_SECRET; for example, sendno 1 to alias
			// k hashes "13k" plus the secret.
			String form = "sendno=" + message.getSendno() + "&app_key=" + APP_KEY
					+ "&receiver_type=" + RECEIVER_TYPE_ALIAS + "&receiver_value=" + URLEncoder.encode(receiver, "UTF-8")
					+ "&verification_code=" + Lib.MD5(message.getSendno() + "" + RECEIVER_TYPE_ALIAS + receiver + MASTER_SECRET)
					+ "&msg_type=" + MSG_TYPE_NOTIFICATION + "&msg_content=" + URLEncoder.encode(message.getMsgContent(), "UTF-8")
					+ "&platform=android";
			HttpURLConnection conn = (HttpURLConnection) new URL(PUSH_URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes getInputStream throw, so error replies also end in the
			// null return.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			conn.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
