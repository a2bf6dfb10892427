/*
 * Static helpers with no shared state: URL escaping and image download, MD5 hex, input checks, dp
 * conversion, device strings, a calorie estimate, the next reminder time and a foreground check.
 * getBitmapFromServer escapes its address with wrapHttp before connecting, and
 * getCaloriWithJumpNum uses checkIsNumber to read the weight.
 */
package com.syrivo.jump.common;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 公共工具方法。
 */
public class Lib {

	/**
	 * Unreserved and reserved URI characters are copied unchanged; every other character is
	 * percent-encoded.
	 */
	private static final String URI_CHARS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=";

	/**
	 * 把请求地址包装成可直接发送的 URL：地址中 URL 不允许的字符（中文、空格等）按 UTF-8 转义，
	 * 已转义的 %XX 保持不变。
	 * @param url 完整地址，已含参数串
	 * @param paramString 地址中的参数串（&k=v...）
	 */
	public static String wrapHttp(String url, String paramString) {
		StringBuilder wrapped = new StringBuilder();
		// Steps by code point, so a character outside the BMP is encoded from its full code point
		// rather than from each surrogate.
		for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
			char c = url.charAt(i);
			// A % followed by two hex digits stays as it is; a lone % as in "%zz" becomes %25, and
			// a space becomes %20.
			if (URI_CHARS.indexOf(c) >= 0 || (c == '%' && url.substring(i + 1).matches("^[0-9A-Fa-f]{2}.*"))) {
				wrapped.append(c);
			} else {
				for (byte b : new String(Character.toChars(url.codePointAt(i))).getBytes(StandardCharsets.UTF_8)) {
					wrapped.append(String.format("%%%02X", b & 0xff));
				}
			}
		}
		return wrapped.toString();
	}

	/**
	 * 从服务器下载图片，失败时返回 null。
	 */
	public static Bitmap getBitmapFromServer(String imageUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(wrapHttp(imageUrl, "")).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 returns null, the same result as a network or decode
			// failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * MD5 摘要，32 位小写十六进制。
	 */
	public static String MD5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, so the result is always 32
			// characters; any failure, including a null text, is rethrown as
			// IllegalStateException.
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 是否为可转成 int 的非负整数。
	 */
	public static boolean checkIsNumber(String value) {
		// At most 9 digits keeps the value below Integer.MAX_VALUE; leading zeros such as "007"
		// pass, but an empty string does not.
		return value != null && value.matches("[0-9]{1,9}");
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 rounds positive values to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5 px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 用户编号须为邮箱。
	 */
	public static boolean emailFormat(String email) {
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static String getPhoneType() {
		return String.valueOf(Build.MODEL);
	}

	public static String getAndroidSDK() {
		return String.valueOf(Build.VERSION.RELEASE);
	}

	/**
	 * 按跳绳次数估算消耗的卡路里（大卡）：每分钟约跳 120 下，跳绳的代谢当量男 11、女 10，
	 * 20 岁以上每岁少 0.5%（最多少 30%）。
	 * @param brithday yyyy-MM-dd
	 */
	public static int getCaloriWithJumpNum(int jumpNum, String sex, String weight, String brithday) {
		double kg = 65;
		// A weight that is not 1 to 9 digits, or is 0, falls back to 65 kg; a birthday that cannot
		// be parsed, or is null, leaves the age at 30.
		if (checkIsNumber(weight) && Integer.parseInt(weight) > 0) {
			kg = Integer.parseInt(weight);
		}
		int age = 30;
		try {
			Calendar born = Calendar.getInstance();
			born.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(brithday));
			// Age is the difference in years only, ignoring month and day.
			age = Calendar.getInstance().get(Calendar.YEAR) - born.get(Calendar.YEAR);
		} catch (ParseException | NullPointerException e) {
		}
		double met = "女".equals(sex) ? 10 : 11;
		double ageFactor = Math.max(0.7, 1 - Math.max(0, age - 20) * 0.005);
		// 7200 is 120 jumps a minute times 60 minutes, so jumpNum/7200 is hours. For example, 1200
		// jumps by a 70 kg man aged 30 gives 1/6 × 11 × 70 × 0.95 ≈ 121.9, rounded to 122. From
		// age 80 the factor stays at 0.7.
		return (int) Math.round(jumpNum / 7200.0 * met * kg * ageFactor);
	}

	/**
	 * 下一次提醒的时间：weekdays 中（0 为周日 … 6 为周六，逗号分隔，空为每天）最近的一天的 time（HH:mm），
	 * 总是在当前时间之后。
	 */
	public static long getNextAlarmTime(String weekdays, String time) {
		int hour = 0, minute = 0;
		// A time not in H:mm form falls back to 00:00.
		if (time != null && time.trim().matches("\\d{1,2}:\\d{1,2}")) {
			hour = Integer.parseInt(time.trim().split(":")[0]);
			minute = Integer.parseInt(time.trim().split(":")[1]);
		}
		Calendar now = Calendar.getInstance();
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, minute);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		String days = "," + (weekdays == null ? "" : weekdays.replace(" ", "")) + ",";
		// Eight tries cover today plus a full week. With a Monday 08:00 now, weekdays "1" and time
		// "07:30", today fails next.after(now), and the days advance until the following Monday at
		// 07:30.
		for (int i = 0; i <= 7; i++) {
			// DAY_OF_WEEK minus 1 maps Sunday to 0 as weekdays expects. The surrounding commas
			// make each number match whole, and ",," (no days given) matches every day.
			boolean dayMatches = ",,".equals(days) || days.contains("," + (next.get(Calendar.DAY_OF_WEEK) - 1) + ",");
			if (dayMatches && next.after(now)) {
				break;
			}
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		return next.getTimeInMillis();
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * 本应用是否在前台运行。
	 */
	public static boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Only a process named exactly as the package counts, and only when its importance
				// is foreground.
				if (process.processName.equals(context.getPackageName())
						&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}
}
