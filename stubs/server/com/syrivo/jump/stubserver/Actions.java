package com.syrivo.jump.stubserver;

import net.sf.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * 替身服务器：Jump 应用后台各接口（loginAction、userAction、friendsAction、sportsAction、commonAction）
 * 与推送服务的替身，数据都在内存里。应答只含应用处理函数读取的键，取值都按所存数据算出。
 */
class Actions {

	/** 计划级别 11..14 对应的每天跳绳个数 */
	private static final int[] LEVEL_JUMPS = { 300, 500, 1000, 2000 };
	private static final String[] PROFILE = { "userId", "userName", "sex", "birthDay", "province", "city", "editDate", "height", "weight", "touxiang" };
	private static final Map<String, String> FORMAT = m("userName", "\\S.*", "sex", "男|女", "birthDay", "\\d{4}-\\d{2}-\\d{2}",
			"province", "\\d+-.+", "city", "\\d+-.+", "height", "\\d{1,4}", "weight", "\\d{1,4}");

	/** 用户：userId → 资料（含 userKey、password、userSign、friendIsRemind、planIsShow） */
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	/** 绳友（单向）：userId → (friendId → 添加时间) */
	private final Map<String, Map<String, String>> follows = new HashMap<>();
	/** 新绳友提示：被添加者 → (添加者 → [添加时间, 是否已下发]) */
	private final Map<String, Map<String, String[]>> tips = new HashMap<>();
	/** 运动记录：key → 记录 */
	private final Map<String, Map<String, String>> records = new LinkedHashMap<>();
	/** 计划与提醒：userId → 计划 */
	private final Map<String, Map<String, String>> plans = new HashMap<>();
	private final Map<String, byte[]> touxiangs = new HashMap<>();
	private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
	private final Set<String> readMsgs = new HashSet<>();
	private final Map<String, String> resetTokens = new HashMap<>();
	/** 替身“发出”的邮件（重置密码链接）：收件人（userId）→ 邮件 */
	private final Map<String, List<Map<String, String>>> mails = new HashMap<>();
	private final List<Map<String, String>> remindHistory = new ArrayList<>(), opinions = new ArrayList<>();
	/** 管理员的数据：资讯、个人消息（userId 为 * 时发给所有人）、版本 */
	private final List<Map<String, String>> finds, msgs, versions;
	private long lastStamp;

	Actions(Path dataDir) throws IOException {
		finds = table(dataDir.resolve("finds.tsv"));
		msgs = table(dataDir.resolve("messages.tsv"));
		versions = table(dataDir.resolve("versions.tsv"));
	}

	/** 一个接口的应答：Map 为 JSON，String 为原样正文，null 为没有此接口 */
	Object act(String action, String method, Map<String, String> p) {
		Map<String, String> u = users.get(p.get("userId"));
		switch (action + "." + method) {
		case "loginAction.login": return login(u, p);
		case "loginAction.registrationFirst": return register(p);
		case "loginAction.registrationFinishNoPic": {
			boolean ok = u != null && p.keySet().containsAll(List.of("sex", "birthDay", "province", "city", "height", "weight")) && apply(u, p, false);
			return o("operFlag", method, "status", "" + ok, "msg", ok ? "注册成功" : "资料有误~", "userLastModify", ok ? u.get("editDate") : "");
		}
		case "userAction.updateUserInfo": {
			String flag = p.getOrDefault("operFlag", "userName");
			// 头像已由上传存下，这里只更新 editDate
			String status = u == null ? "false" : !u.get("editDate").equals(p.get("editDate")) ? "error" : "" + apply(u, p, "touxiang".equals(flag));
			return o("operFlag", flag, "status", status, "lastModify", u == null ? "" : u.get("editDate"), "updateValue", p.getOrDefault("updateValue", ""));
		}
		case "userAction.getUserInfoByIdAndLastModify": {
			Map<String, Object> r = status(p.getOrDefault("operFlag", "check"), u != null, u != null ? "" : "该用户不存在~");
			if (u != null) {
				copy(r, u, PROFILE);
				r.put("userSign", u.get("userSign"));
				r.put("update", "" + !u.get("editDate").equals(p.get("editDate")));
			}
			return r;
		}
		case "userAction.updateUserSign": {
			String sign = p.getOrDefault("userSign", "").trim();
			boolean ok = u != null && sign.length() <= 30;
			if (ok) {
				u.put("userSign", sign);
			}
			return status(method, ok, ok ? "签名修改成功~" : "签名修改失败~");
		}
		case "userAction.getUserSign": return o("operFlag", method, "userSign", u == null ? "" : u.get("userSign"));
		case "userAction.updateUserPassword": {
			boolean ok = u != null && u.get("password").equals(p.get("oldPassword")) && !p.getOrDefault("newPassword", "").isEmpty();
			if (ok) {
				u.put("password", p.get("newPassword"));
			}
			return status(method, ok, ok ? "密码修改成功~" : "原密码错误~");
		}
		case "userAction.queryUserSafeInfo":
			return o("operFlag", method, "friendIsRemind", u == null ? "0" : u.get("friendIsRemind"), "planIsShow", u == null ? "0" : u.get("planIsShow"));
		case "userAction.doUpdateUserSafeInfo": {
			String remind = p.get("friendIsRemindFlag"), show = p.get("planIsShowFlag");
			boolean ok = u != null && ("1".equals(remind) || "0".equals(remind)) && ("1".equals(show) || "0".equals(show));
			if (ok) {
				u.put("friendIsRemind", remind);
				u.put("planIsShow", show);
			}
			return status(method, ok, "");
		}
		case "friendsAction.getFriendListByUserId": return u == null ? "error" : friendList(u);
		case "friendsAction.setFriendTipsStatus":
			if (u != null) {
				tips.getOrDefault(u.get("userId"), Map.of()).values().forEach(t -> t[1] = "true");
			}
			return status("friendTips", u != null, "");
		case "friendsAction.getSystemFriends":
		case "friendsAction.getAllSystemFriends":
		case "friendsAction.getFriendQueryList": return u == null ? status(method, false, "用户不存在~") : findFriends(u, method, p);
		case "friendsAction.getFriendInfoById": {
			Map<String, Object> r = status("friendDetail", u != null, u != null ? "" : "该用户不存在~");
			if (u != null) {
				copy(r, u, "userName", "sex", "userId", "birthDay", "province", "city", "userSign", "planIsShow", "touxiang");
			}
			return r;
		}
		case "friendsAction.deleteFriends":
			return status(method, u != null && follows(u).remove(p.get("friendId")) != null, "");
		case "friendsAction.getFriendRemindAuthority": {
			// 对方打开“允许提醒”(friendIsRemind=1) 时谁都可提醒，否则只有对方的绳友可以
			Map<String, String> target = users.get(p.get("friendId"));
			return status(method, u != null && target != null
					&& ("1".equals(target.get("friendIsRemind")) || follows(target).containsKey(u.get("userId"))), "");
		}
		case "friendsAction.queryMyCityFriendNum": {
			long n = u == null ? 0 : users.values().stream().filter(f -> f != u && !follows(u).containsKey(f.get("userId"))
					&& f.get("province").equals(u.get("province")) && f.get("city").equals(u.get("city"))).count();
			return o("operFlag", method, "cityFriendNumType", n > 0 ? "1" : "0",
					"cityFriendNumMsg", n > 0 ? "您所在的城市有" + n + "位绳友，快去添加吧~" : "您所在的城市还没有新的绳友~");
		}
		case "friendsAction.addFirends": return addFriend(u, users.get(p.get("friendId")), p.getOrDefault("friendId", ""));
		case "sportsAction.getLastSportsInfoByUserId": return lastDay(o("operFlag", method), p.get("userId"));
		case "sportsAction.insertSportsInfo": return lastDay(o("operFlag", method, "insertNum", "" + insertSports(u, p.getOrDefault("param", ""))), p.get("userId"));
		case "sportsAction.getDetailSportsInfoByUserId": {
			List<Map<String, String>> list = new ArrayList<>();
			for (Map<String, String> r : records.values()) {
				if (r.get("userId").equals(p.get("userId")) && r.get("createDate").equals(p.get("jumpDate"))) {
					list.add(m("jumpStartTime", r.get("jumpStartTime"), "jumpEndTime", r.get("jumpEndTime"), "jumpNum", r.get("jumpNum"), "calori", r.get("calori")));
				}
			}
			list.sort((a, b) -> a.get("jumpStartTime").compareTo(b.get("jumpStartTime")));
			return o("operFlag", method, "sportsList", list);
		}
		case "sportsAction.getSportsHistoryByUserId": {
			List<Map<String, String>> list = new ArrayList<>();
			days(p.get("userId")).descendingMap().forEach((d, t) -> list.add(m("jumpDate", d, "jumpNum", "" + t[0])));
			return o("operFlag", method, "sportsHistory", list);
		}
		case "sportsAction.getWeekSportsDetailByUserId": return week(p.get("userId"), sunday(LocalDate.now()));
		case "sportsAction.getWeekSportsDetailByWeek": {
			LocalDate start = date(p.get("weekStartTime"));
			return week(p.get("userId"), sunday(start == null ? LocalDate.now() : start));
		}
		case "sportsAction.getSportsWeeksHistoryByUserId": {
			TreeMap<LocalDate, Integer> weeks = new TreeMap<>();
			days(p.get("userId")).forEach((d, t) -> weeks.merge(sunday(LocalDate.parse(d)), t[0], Integer::sum));
			List<Map<String, String>> list = new ArrayList<>();
			weeks.descendingMap().forEach((s, n) -> list.add(m("weekStartTime", "" + s, "weekEndTime", "" + s.plusDays(6), "jumpNum", "" + n)));
			return o("operFlag", method, "weeksHistory", list);
		}
		case "sportsAction.getMySportsTotalInfo": return totals(p.get("userId"));
		case "sportsAction.getPlanByUserId": {
			Map<String, String> plan = plans.get(p.get("userId"));
			Map<String, Object> r = status(method, plan != null, "");
			if (plan != null) {
				copy(r, plan, "remindWeekday", "remindTime", "isRemind", "editDate");
				r.put("totalPlanDays", "" + planDays(plan));
				r.put("planMainName", "每周" + planDays(plan) + "天");
				r.put("planDetailName", "每天" + planJumps(plan) + "下");
				r.put("finishDays", "" + finishDays(days(p.get("userId")), sunday(LocalDate.now()), planJumps(plan)));
			}
			return r;
		}
		case "sportsAction.insertUserPlan": {
			String status = u == null ? "false" : plans.containsKey(u.get("userId")) ? "exist" : "" + newPlan(u, p);
			return o("operFlag", method, "status", status, "remindEditDate", "true".equals(status) ? plans.get(u.get("userId")).get("editDate") : "");
		}
		case "sportsAction.cancelUserPlan": return status(method, plans.remove(p.get("userId")) != null, "");
		case "sportsAction.updateRemindTime": {
			Map<String, String> plan = plans.get(p.get("userId"));
			String flag = p.getOrDefault("operFlag", "updateRemindTime");
			boolean cancel = "cancelRemindTime".equals(flag);
			boolean ok = plan != null && (cancel || setRemind(plan, "1", p.get("remindWeekday"), p.get("remindTime")));
			if (ok && cancel) {
				setRemind(plan, "0", "", "");
			}
			return o("operFlag", flag, "status", "" + ok, "remindWeekday", ok ? plan.get("remindWeekday") : p.getOrDefault("remindWeekday", ""),
					"remindTime", ok ? plan.get("remindTime") : p.getOrDefault("remindTime", ""), "remindEditDate", ok ? plan.get("editDate") : "");
		}
		case "commonAction.resetPassword": {
			String token = UUID.randomUUID().toString().replace("-", "");
			if (u != null) {
				resetTokens.put(token, u.get("userId"));
				String link = "/SyriVoFrameWork/commonAction.do?method=resetPasswordPage&token=" + token;
				System.out.println("Jump stub server: password reset link for " + u.get("userId") + ": " + link);
				mails.computeIfAbsent(u.get("userId"), k -> new ArrayList<>()).add(m("to", u.get("userId"), "subject", "重置密码",
						"link", link, "time", "" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
			}
			return status(method, u != null, "");
		}
		case "commonAction.resetPasswordPage": return resetPage(p.get("token"), p.get("password"));
		case "commonAction.recordRemindHistory": {
			boolean ok = u != null && users.containsKey(p.get("friendId"));
			if (ok) {
				remindHistory.add(m("userId", p.get("userId"), "friendId", p.get("friendId"), "msg", p.getOrDefault("msg", ""), "time", "" + LocalDateTime.now()));
			}
			return status(method, ok, "");
		}
		// 替身的查看（应用不调用）：某用户记下的提醒
		case "commonAction.getRemindHistory": {
			List<Map<String, String>> list = new ArrayList<>();
			remindHistory.stream().filter(r -> r.get("userId").equals(p.get("userId"))).forEach(list::add);
			return o("operFlag", method, "remindHistory", list);
		}
		case "commonAction.doSubmitOpinion": {
			boolean ok = u != null && !p.getOrDefault("opinion", "").trim().isEmpty();
			if (ok) {
				opinions.add(m("userId", p.get("userId"), "opinion", p.get("opinion"), "time", "" + LocalDateTime.now()));
			}
			return status(method, ok, "");
		}
		// 替身的查看（应用不调用）：某用户提交的意见
		case "commonAction.getOpinions": {
			List<Map<String, String>> list = new ArrayList<>();
			opinions.stream().filter(r -> r.get("userId").equals(p.get("userId"))).forEach(list::add);
			return o("operFlag", method, "opinions", list);
		}
		case "commonAction.getPersonMsg": {
			List<Map<String, String>> list = new ArrayList<>();
			for (Map<String, String> msg : personMsgs(p.get("userId"))) {
				list.add(copy(m("isRead", readMsgs.contains(p.get("userId") + "\n" + msg.get("msgId")) ? "1" : "0"), msg,
						"msgId", "color", "msgContent", "msgType", "msgTitle", "msgDate", "msgTime"));
			}
			return o("operFlag", method, "unReadNum", unread(p.get("userId")), "personMsgArray", list);
		}
		case "commonAction.getPersonMsgUnReadNum": return o("operFlag", method, "unReadNum", unread(p.get("userId")));
		case "commonAction.setPersonMsgIsRead": {
			boolean ok = personMsgs(p.get("userId")).stream().anyMatch(msg -> msg.get("msgId").equals(p.get("msgId")));
			if (ok) {
				readMsgs.add(p.get("userId") + "\n" + p.get("msgId"));
			}
			return status(method, ok, "");
		}
		case "commonAction.getAllFindsInfo": return o("operFlag", method, "findsList", finds);
		case "commonAction.addZanNumByTitleKey": {
			Map<String, String> find = finds.stream().filter(f -> f.get("key").equals(p.get("titleKey"))).findFirst().orElse(null);
			if (find != null) {
				find.put("zan", "" + (Integer.parseInt(find.get("zan")) + 1));
			}
			return status(method, find != null, "");
		}
		case "commonAction.getAppVersionInfo": return version(p);
		default: return null;
		}
	}

	private Map<String, Object> login(Map<String, String> u, Map<String, String> p) {
		if (u == null || !u.get("password").equals(p.get("userPassword"))) {
			return o("operFlag", "login", "status", "false", "msg", u == null ? "该用户不存在~" : "密码错误~");
		}
		Map<String, Object> r = o("operFlag", "login", "status", "true", "update", "" + !u.get("editDate").equals(p.get("editDate")));
		copy(r, u, PROFILE);
		copy(r, u, "userKey");
		Map<String, String> plan = plans.getOrDefault(u.get("userId"), m("isRemind", "0", "remindWeekday", "", "remindTime", "", "editDate", ""));
		copy(r, plan, "isRemind", "remindWeekday", "remindTime");
		r.put("remindStatus", "" + plans.containsKey(u.get("userId")));
		r.put("remindEditDate", plan.get("editDate"));
		return r;
	}

	private Map<String, Object> register(Map<String, String> p) {
		String id = p.getOrDefault("userId", ""), name = p.getOrDefault("userName", "").trim(), password = p.getOrDefault("userPassword", "");
		String error = !id.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+") ? "邮箱格式不对~" : users.containsKey(id) ? "该邮箱已注册~"
				: !name.matches(FORMAT.get("userName")) ? "昵称格式不对~" : password.isEmpty() ? "密码不能为空~" : null;
		if (error != null) {
			return o("status", "false", "msg", error);
		}
		Map<String, String> u = m("userId", id, "userKey", UUID.randomUUID().toString().replace("-", ""), "userName", name, "password", password,
				"sex", "男", "birthDay", "1990-01-01", "province", "0-北京", "city", "0-北京", "height", "170", "weight", "65",
				"touxiang", "", "userSign", "", "friendIsRemind", "1", "planIsShow", "1");
		stamp(u);
		users.put(id, u);
		return o("status", "true", "msg", "注册成功", "userKey", u.get("userKey"), "userId", id, "userName", name,
				"userPassword", password, "userLastModify", u.get("editDate"));
	}

	/** 检查并写入请求中带的资料项，成功则更新 editDate；noFields 为真时可以不带资料项 */
	private boolean apply(Map<String, String> u, Map<String, String> p, boolean noFields) {
		Map<String, String> changes = new HashMap<>();
		FORMAT.forEach((k, re) -> {
			if (p.containsKey(k)) {
				changes.put(k, p.get(k));
			}
		});
		if (changes.isEmpty() && !noFields || changes.entrySet().stream().anyMatch(e -> !e.getValue().matches(FORMAT.get(e.getKey())))) {
			return false;
		}
		u.putAll(changes);
		stamp(u);
		return true;
	}

	/** 新的版本标记（editDate），严格递增 */
	private String stamp(Map<String, String> target) {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		target.put("editDate", "" + lastStamp);
		return "" + lastStamp;
	}

	/** 保存上传的头像，返回其相对地址；不改 editDate（随后的 updateUserInfo 还带着原来的 editDate） */
	Object saveTouxiang(String userId, byte[] picture) {
		Map<String, String> u = users.get(userId);
		if (u != null && picture != null && picture.length > 0) {
			String path = "/upload/touxiang/" + u.get("userKey") + "_" + System.currentTimeMillis() + ".jpg";
			touxiangs.remove(u.get("touxiang"));
			touxiangs.put(path, picture);
			u.put("touxiang", path);
		}
		return status("registrationFinishWithPic", u != null && picture != null, "");
	}

	byte[] touxiang(String path) {
		return touxiangs.get(path);
	}

	private Map<String, String> follows(Map<String, String> u) {
		return follows.computeIfAbsent(u.get("userId"), k -> new LinkedHashMap<>());
	}

	private Map<String, Object> friendList(Map<String, String> u) {
		List<Map<String, String>> friends = new ArrayList<>(), newTips = new ArrayList<>();
		follows(u).keySet().forEach(id -> {
			Map<String, String> f = users.get(id);
			friends.add(m("friendKey", f.get("userKey"), "friendId", id, "friendName", f.get("userName"), "friendEditDate", f.get("editDate"), "touxiang", f.get("touxiang")));
		});
		tips.getOrDefault(u.get("userId"), Map.of()).forEach((id, t) -> {
			Map<String, String> f = users.get(id);
			if (!"true".equals(t[1])) {
				newTips.add(m("userId", id, "userName", f.get("userName"), "status", follows(u).containsKey(id) ? "0" : "1", "editDate", t[0], "touxiang", f.get("touxiang")));
			}
		});
		return o("friends", friends, "tips", newTips);
	}

	/** 推荐（同城优先）、全部用户（随机一批）或按邮箱、昵称查找；每批至多 10 人 */
	private Map<String, Object> findFriends(Map<String, String> u, String method, Map<String, String> p) {
		List<Map<String, String>> found = new ArrayList<>();
		String text = p.getOrDefault("friendId", "").trim().toLowerCase();
		Set<String> shown = new HashSet<>();
		for (String id : p.getOrDefault("otherUserIds", "").split(",")) {
			shown.add(id.replace("'", "").trim());
		}
		for (Map<String, String> f : users.values()) {
			String id = f.get("userId");
			if (f == u || "getSystemFriends".equals(method) && (follows(u).containsKey(id) || shown.contains(id))
					|| "getFriendQueryList".equals(method) && !id.toLowerCase().contains(text) && !f.get("userName").toLowerCase().contains(text)) {
				continue;
			}
			boolean sameCity = f.get("province").equals(u.get("province")) && f.get("city").equals(u.get("city"));
			String place = name(f.get("province")).equals(name(f.get("city"))) ? name(f.get("city")) : name(f.get("province")) + " " + name(f.get("city"));
			found.add(m("friendId", id, "friendName", f.get("userName"), "friendEditDate", f.get("editDate"), "touxiang", f.get("touxiang"),
					"getAllSystemFriends".equals(method) ? "location" : "type", "getSystemFriends".equals(method) ? (sameCity ? "同城" : "推荐") : place));
		}
		if ("getAllSystemFriends".equals(method)) {
			Collections.shuffle(found);
		} else if ("getSystemFriends".equals(method)) {
			found.sort((a, b) -> a.get("type").equals(b.get("type")) ? 0 : "同城".equals(a.get("type")) ? -1 : 1);
		}
		return o("operFlag", method, "friends", found.subList(0, Math.min(10, found.size())));
	}

	private static String name(String place) {
		return place.substring(place.indexOf('-') + 1);
	}

	private Map<String, Object> addFriend(Map<String, String> u, Map<String, String> f, String friendId) {
		String status = u == null || f == null || f == u ? "false" : follows(u).containsKey(friendId) ? "exist" : "true";
		if ("true".equals(status)) {
			String now = stamp(new HashMap<>());
			follows(u).put(friendId, now);
			tips.computeIfAbsent(friendId, k -> new LinkedHashMap<>()).put(u.get("userId"), new String[] { now, "false" });
		}
		boolean ok = "true".equals(status);
		return o("operFlag", "addFirends", "status", status, "friendId", friendId, "friendKey", ok ? f.get("userKey") : "",
				"friendName", ok ? f.get("userName") : "", "lastModify", ok ? f.get("editDate") : "", "touxiang", ok ? f.get("touxiang") : "",
				"msg", ok ? "添加成功" : "exist".equals(status) ? "TA已经是您的绳友了~" : f == null ? "该用户不存在~" : "不能添加自己~");
	}

	/** 解析 key:..,jumpType:..,..~.. 并按 key 存下（重复发送的也算已存），返回已存条数 */
	private int insertSports(Map<String, String> u, String param) {
		int stored = 0;
		for (String item : param.split("~")) {
			Map<String, String> r = new HashMap<>();
			for (String field : item.split(",")) {
				int i = field.indexOf(':');
				if (i > 0) {
					r.put(field.substring(0, i), field.substring(i + 1));
				}
			}
			String key = r.getOrDefault("key", "");
			Map<String, String> old = records.get(key);
			if (u == null || key.isEmpty() || !r.getOrDefault("jumpNum", "").matches("\\d{1,5}") || !r.getOrDefault("calori", "").matches("\\d{1,6}")
					|| !r.getOrDefault("jumpStartTime", "").matches("\\d{1,2}:\\d{2}:\\d{2}") || !r.getOrDefault("jumpEndTime", "").matches("\\d{1,2}:\\d{2}:\\d{2}")
					|| date(r.get("createDate")) == null || old != null && !old.get("userId").equals(u.get("userId"))) {
				continue;
			}
			r.put("userId", u.get("userId"));
			records.putIfAbsent(key, r);
			stored++;
		}
		return stored;
	}

	/** 每天的合计：日期 → [个数, 卡路里] */
	private TreeMap<String, int[]> days(String userId) {
		TreeMap<String, int[]> days = new TreeMap<>();
		for (Map<String, String> r : records.values()) {
			if (r.get("userId").equals(userId)) {
				int[] t = days.computeIfAbsent(r.get("createDate"), k -> new int[2]);
				t[0] += Integer.parseInt(r.get("jumpNum"));
				t[1] += Integer.parseInt(r.get("calori"));
			}
		}
		return days;
	}

	/** 最近有记录那天的合计 */
	private Map<String, Object> lastDay(Map<String, Object> r, String userId) {
		Map.Entry<String, int[]> last = days(userId).lastEntry();
		r.put("jumpNum", last == null ? "0" : "" + last.getValue()[0]);
		r.put("calori", last == null ? "0" : "" + last.getValue()[1]);
		r.put("todayDate", last == null ? "无数据" : last.getKey());
		return r;
	}

	private static LocalDate date(String text) {
		try {
			return LocalDate.parse(String.valueOf(text));
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/** 一周从星期日开始 */
	private static LocalDate sunday(LocalDate day) {
		return day.minusDays(day.getDayOfWeek().getValue() % 7);
	}

	/** 某周（星期日至星期六）每天的合计与计划，MySportBarChartActivity 按 operFlag getWeekSportsDetailByUserId 画图 */
	private Map<String, Object> week(String userId, LocalDate start) {
		TreeMap<String, int[]> days = days(userId);
		List<Map<String, Object>> list = new ArrayList<>();
		int jumps = 0, calori = 0;
		for (int i = 0; i < 7; i++) {
			int[] t = days.get("" + start.plusDays(i));
			if (t != null) {
				list.add(o("jumpDate", "" + start.plusDays(i), "jumpNum", t[0], "calori", t[1]));
				jumps += t[0];
				calori += t[1];
			}
		}
		Map<String, String> plan = plans.get(userId);
		return o("operFlag", "getWeekSportsDetailByUserId", "resultSportsArray", list, "weekStartTime", "" + start, "weekEndTime", "" + start.plusDays(6),
				"planNum", plan == null ? 0 : planJumps(plan), "planMainName", plan == null ? "暂无" : "每周" + planDays(plan) + "天",
				"planDetailName", plan == null ? "" : "每天" + planJumps(plan) + "下", "totalWeekJumpNum", "" + jumps, "totalWeekCalori", "" + calori);
	}

	private Map<String, Object> totals(String userId) {
		TreeMap<String, int[]> days = days(userId);
		Set<LocalDate> weeks = new HashSet<>();
		int jumps = 0, calori = 0, planWeeks = 0;
		for (Map.Entry<String, int[]> e : days.entrySet()) {
			weeks.add(sunday(LocalDate.parse(e.getKey())));
			jumps += e.getValue()[0];
			calori += e.getValue()[1];
		}
		Map<String, String> plan = plans.get(userId);
		for (LocalDate week : weeks) {
			planWeeks += plan != null && finishDays(days, week, planJumps(plan)) >= planDays(plan) ? 1 : 0;
		}
		return o("operFlag", "getMySportsTotalInfo", "finishDays", "" + days.size(), "totalJumpNum", "" + jumps, "totalCalori", "" + calori,
				"finishWeeks", "" + weeks.size(), "finishPlanWeeks", "" + planWeeks, "barObj", week(userId, sunday(LocalDate.now())));
	}

	/** 该周达到每天目标的天数 */
	private static int finishDays(TreeMap<String, int[]> days, LocalDate start, int target) {
		int n = 0;
		for (int i = 0; i < 7; i++) {
			int[] t = days.get("" + start.plusDays(i));
			n += t != null && t[0] >= target ? 1 : 0;
		}
		return n;
	}

	private static int planDays(Map<String, String> plan) {
		return Integer.parseInt(plan.get("planMainId"));
	}

	private static int planJumps(Map<String, String> plan) {
		return LEVEL_JUMPS[Integer.parseInt(plan.get("planDetailId")) - 11];
	}

	private boolean newPlan(Map<String, String> u, Map<String, String> p) {
		Map<String, String> plan = m("planMainId", p.getOrDefault("planMainId", ""), "planDetailId", p.getOrDefault("planDetailId", ""));
		boolean remind = "1".equals(p.get("isRemind"));
		if (!plan.get("planMainId").matches("0[1-7]") || !plan.get("planDetailId").matches("1[1-4]")
				|| !setRemind(plan, remind ? "1" : "0", remind ? p.get("remindWeekday") : "", remind ? p.get("remindTime") : "")) {
			return false;
		}
		plans.put(u.get("userId"), plan);
		return true;
	}

	/** 提醒：星期几为 "0,3,5"（0 为星期日），时间为 HH:mm；成功则更新 editDate */
	private boolean setRemind(Map<String, String> plan, String isRemind, String weekdays, String time) {
		if ("1".equals(isRemind) && (weekdays == null || !weekdays.matches("[0-6](,[0-6])*") || time == null || !time.matches("\\d{1,2}:\\d{1,2}"))) {
			return false;
		}
		plan.putAll(m("isRemind", isRemind, "remindWeekday", weekdays, "remindTime", time));
		stamp(plan);
		return true;
	}

	private Object resetPage(String token, String password) {
		String userId = resetTokens.get(token);
		if (userId == null) {
			return "<html><body>链接已失效。</body></html>";
		}
		if (password == null || password.trim().length() < 5) {
			return "<html><head><meta charset=\"UTF-8\"></head><body><form>重置 " + userId + " 的密码：<input type=\"hidden\" name=\"method\" value=\"resetPasswordPage\">"
					+ "<input type=\"hidden\" name=\"token\" value=\"" + token + "\"><input type=\"password\" name=\"password\">（至少5位）"
					+ "<button>确定</button></form></body></html>";
		}
		users.get(userId).put("password", md5(password.trim()));
		resetTokens.remove(token);
		return "<html><head><meta charset=\"UTF-8\"></head><body>密码已重置。</body></html>";
	}

	/** 与应用的 Lib.MD5 相同：32 位小写十六进制 */
	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<Map<String, String>> personMsgs(String userId) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> msg : msgs) {
			if ("*".equals(msg.get("userId")) || msg.get("userId").equals(userId)) {
				list.add(0, msg);
			}
		}
		return list;
	}

	private int unread(String userId) {
		return (int) personMsgs(userId).stream().filter(msg -> !readMsgs.contains(userId + "\n" + msg.get("msgId"))).count();
	}

	private Map<String, Object> version(Map<String, String> p) {
		int current;
		try {
			current = Integer.parseInt(p.getOrDefault("versionId", ""));
		} catch (NumberFormatException e) {
			current = Integer.MAX_VALUE;
		}
		Map<String, String> newest = null;
		boolean force = false;
		for (Map<String, String> v : versions) {
			int id = Integer.parseInt(v.get("versionId"));
			if (id > current) {
				force |= "1".equals(v.get("path"));
				newest = newest == null || id > Integer.parseInt(newest.get("versionId")) ? v : newest;
			}
		}
		return o("operFlag", "version", "inputFlag", p.getOrDefault("inputFlag", ""), "update", "" + (newest != null),
				"maxVersionId", newest == null ? "" : newest.get("versionId"), "content", newest == null ? "" : newest.get("content"), "path", force ? "1" : "0");
	}

	/**
	 * 推送服务（REST v2 的样子）：检查表单与校验码 MD5(sendno + receiver_type + receiver_value + 密钥)，
	 * 按接收者别名（用户的 userKey）存下通知，应答 errcode（0 为成功）。
	 */
	Map<String, Object> push(Map<String, String> f) {
		String sendno = f.getOrDefault("sendno", "");
		int errcode;
		JSONObject content = null;
		// Only these six fields are required, while JPush's v2 push API also requires app_key and
		// platform, which are never checked here.
		if (!f.keySet().containsAll(List.of("sendno", "receiver_type", "receiver_value", "verification_code", "msg_type", "msg_content"))) {
			errcode = 1002;
		} else if (!md5(sendno + f.get("receiver_type") + f.get("receiver_value") + System.getProperty("jump.push.secret", ""))
				.equalsIgnoreCase(f.get("verification_code"))) {
			errcode = 1004;
		} else if (!"3".equals(f.get("receiver_type")) || users.values().stream().noneMatch(u -> u.get("userKey").equals(f.get("receiver_value")))) {
			errcode = 1011;
		} else {
			try {
				content = JSONObject.fromObject(f.get("msg_content"));
				// n_content is required whatever msg_type is, while in JPush v2 only notifications
				// (msg_type 1) carry it and custom messages use message instead.
				errcode = content.has("n_content") ? 0 : 1010;
			} catch (RuntimeException e) {
				errcode = 1010;
			}
		}
		if (errcode == 0) {
			pushes.computeIfAbsent(f.get("receiver_value"), k -> new ArrayList<>())
					.add(m("sendno", sendno, "msg_content", f.get("msg_content"), "time", "" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
		}
		// msg_id is the count of all notifications stored so far, not a message id issued by
		// JPush.
		return o("sendno", sendno, "msg_id", errcode == 0 ? "" + pushes.values().stream().mapToInt(List::size).sum() : "", "errcode", errcode,
				"errmsg", errcode == 0 ? "Succeed" : "error " + errcode);
	}

	/** 替身的下发：某别名收到的通知 */
	Map<String, Object> pushed(String alias) {
		return o("errcode", 0, "messages", pushes.getOrDefault(alias, List.of()));
	}

	/** 替身的邮箱：发给某收件人的邮件 */
	Map<String, Object> mails(String to) {
		return o("mails", mails.getOrDefault(to, List.of()));
	}

	/** 读制表符分隔的数据文件：# 开头的行为注释，第一行为列名 */
	private static List<Map<String, String>> table(Path file) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		String[] head = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			if (head == null) {
				head = cells;
				continue;
			}
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < head.length; i++) {
				row.put(head[i], i < cells.length ? cells[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}

	private static Map<String, Object> status(String operFlag, boolean ok, String msg) {
		return o("operFlag", operFlag, "status", "" + ok, "msg", msg);
	}

	private static <T extends Map<String, ? super String>> T copy(T to, Map<String, String> from, String... keys) {
		for (String k : keys) {
			to.put(k, from.get(k));
		}
		return to;
	}

	private static Map<String, String> m(String... kv) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}

	private static Map<String, Object> o(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}
}
