package stubserver;

import static stubserver.StubServer.STORE;
import static stubserver.StubServer.reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: accounts. Login and auto-login, registration with an SMS code, profile
 * completion, password reset, logout, the crash-log upload and the friend-list sync.
 */
public class AccountApi implements Api {

	@Override
	public void register(StubServer server) {
		server.route("/login/login/varify", this::login);
		server.route("/login/login/varifyAuto", this::loginAuto);
		server.route("/login/login/logout", this::logout);
		server.route("/login/login/getvcode", this::resetCode);
		server.route("/login/login/resetpwd", this::resetPassword);
		server.route("/user/register/checkmobile", this::registerCode);
		server.route("/user/register/baseinfo", this::registerAccount);
		server.route("/user/register/extinfo", this::completeProfile);
		server.route("/login/login/uploadLog", this::uploadLog);
		server.route("/user/person/getSimpleUserInfoBat", this::friends);
	}

	/** A logged-in user as HttpsResultBean reads him; -3 while his profile is not completed. */
	private Map<String, Object> session(Store.User user) {
		return user.complete ? reply(1, "登录成功", sessionData(user)) : reply(-3, "请完善个人信息", sessionData(user));
	}

	private Map<String, Object> sessionData(Store.User user) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("uid", user.uid);
		data.put("token", user.token);
		data.put("user_name", user.user_name);
		data.put("nick_name", user.nick_name);
		data.put("user_icon", user.user_icon);
		return data;
	}

	private Object login(Request req) {
		Store.User user = STORE.byMobile(req.get("mobile"));
		if (user == null) {
			return reply(-2, "手机号未注册", null);
		}
		if (!user.password.equals(req.get("password"))) {
			return reply(-4, "密码错误", null);
		}
		STORE.newToken(user);
		return session(user);
	}

	private Object loginAuto(Request req) {
		Store.User user = STORE.byMobile(req.get("mobile"));
		if (user == null) {
			return reply(-2, "手机号未注册", null);
		}
		if (!req.get("token").equals(user.token)) {
			return reply(-1, "登录已失效，请重新登录", null);
		}
		return session(user);
	}

	private Object logout(Request req) {
		Store.User user = STORE.byMobile(req.get("mobile"));
		if (user == null || !req.get("token").equals(user.token)) {
			return reply(-1, "未登录", null);
		}
		user.token = null;
		return reply(1, "成功退出", null);
	}

	/** Sends an SMS code to a mobile; -2 for a malformed number, -3 after too many codes. */
	private Map<String, Object> sendCode(String mobile) {
		if (!mobile.matches("\\d{11}")) {
			return reply(-2, "手机号非法", null);
		}
		if (STORE.issueSmsCode(mobile) == null) {
			return reply(-3, "您多次请求验证码，请稍后再试", null);
		}
		return reply(1, "验证码已发送", null);
	}

	private Object resetCode(Request req) {
		if (STORE.byMobile(req.get("mobile")) == null) {
			return reply(-2, "手机号未注册", null);
		}
		return sendCode(req.get("mobile"));
	}

	private Object resetPassword(Request req) {
		Store.User user = STORE.byMobile(req.get("mobile"));
		if (user == null) {
			return reply(-2, "手机号未注册", null);
		}
		if (!STORE.useSmsCode(user.mobile, req.get("vcode"))) {
			return reply(-1, "验证码错误", null);
		}
		user.password = req.get("pwd");
		user.token = null;
		return reply(1, "密码已重置，请重新登录", null);
	}

	private Object registerCode(Request req) {
		if (STORE.byMobile(req.get("mobile")) != null) {
			return reply(-1, "该手机已注册", null);
		}
		Map<String, Object> body = sendCode(req.get("mobile"));
		body.put("invitcode", "");
		return body;
	}

	private Object registerAccount(Request req) {
		String mobile = req.get("mobile");
		if (STORE.byMobile(mobile) != null) {
			return reply(-1, "该手机已注册", null);
		}
		if (!STORE.useSmsCode(mobile, req.get("vcode"))) {
			return reply(-2, "验证码错误", null);
		}
		Store.User user = STORE.newUser(null, mobile, req.get("password"));
		STORE.newToken(user);
		return reply(1, "注册成功", sessionData(user));
	}

	private Object completeProfile(Request req) {
		Store.User user = STORE.byToken(req.get("token"));
		if (user == null) {
			return reply(-1, "登录已失效，请重新登录", null);
		}
		if (!req.get("name").matches("[\\p{L}·. ]{2,20}")) {
			return reply(-2, "用户姓名格式错误", null);
		}
		user.user_name = req.get("name");
		user.hospital = req.get("hospital");
		user.hospital_name = req.get("hospital_name");
		user.depart = req.get("depart");
		user.title = req.get("title");
		user.complete = true;
		user.modify_time = Store.now();
		return reply(1, "资料已完善", null);
	}

	private Object uploadLog(Request req) {
		byte[] log = req.files.get("crash");
		if (log == null) {
			return reply(-1, "没有收到日志", null);
		}
		STORE.crashLogs.add(log);
		return reply(1, "ok", null);
	}

	/** The user's friends changed since modify_time (all of them when it is empty), as FriendContactBean rows. */
	private Object friends(Request req) {
		Store.User user = STORE.users.get(req.get("uid"));
		List<Map<String, Object>> list = new ArrayList<>();
		if (user == null || !req.get("token").equals(user.token)) {
			return reply(-1, "登录已失效", list);
		}
		for (Map.Entry<String, String> friend : user.friends.entrySet()) {
			Map<String, Object> card = STORE.users.get(friend.getKey()).card();
			String changed = friend.getValue().compareTo((String) card.get("modify_time")) > 0 ? friend.getValue()
					: (String) card.get("modify_time");
			if (changed.compareTo(req.get("modify_time")) >= 0) {
				card.put("modify_time", changed);
				card.put("is_relation", 2);
				list.add(card);
			}
		}
		return reply(1, "ok", list);
	}
}
