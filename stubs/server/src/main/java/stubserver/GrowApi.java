package stubserver;

import static stubserver.StubServer.STORE;
import static stubserver.StubServer.reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the Growth ("me") tab. The personal card and its editing: profile, nickname check,
 * profile save and avatar upload (the image is kept in memory and served back under /res/upload/).
 */
public class GrowApi implements Api {

	private StubServer server;
	private int uploads;

	@Override
	public void register(StubServer server) {
		this.server = server;
		server.route("/User/Setting/showme", this::showme);
		server.route("/User/Setting/postnickname", this::checkNickname);
		server.route("/User/Setting/postshowme", this::saveProfile);
		server.route("/User/Setting/postUserIcon", this::uploadIcon);
	}

	/** The user's profile as the app's PersonalInfoBean reads it; user_pic is relative to /res/. */
	private Map<String, Object> profile(Store.User user) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("user_pic", user.user_icon.replaceFirst("^/res/", ""));
		data.put("user_name", user.user_name);
		data.put("nick_name", user.nick_name);
		data.put("job", Store.TITLES.getOrDefault(user.title, ""));
		data.put("email", user.email);
		data.put("sex", user.sex);
		data.put("birthday", user.birthday);
		data.put("introduction", user.about);
		return data;
	}

	/** The caller when uid and token match a logged-in user, else null. */
	private Store.User session(Request req) {
		Store.User user = STORE.users.get(req.get("uid"));
		return user != null && req.get("token").equals(user.token) ? user : null;
	}

	private boolean taken(String nickname, Store.User self) {
		for (Store.User user : STORE.users.values()) {
			if (user != self && user.nick_name.equalsIgnoreCase(nickname)) {
				return true;
			}
		}
		return false;
	}

	/** null when the nickname is free for this user, else the refusal (-1 carries three free alternatives). */
	private Map<String, Object> refuseNickname(String nickname, Store.User self) {
		if (nickname.isEmpty()) {
			return reply(-2, "医道号不能为空", null);
		}
		if (!taken(nickname, self)) {
			return null;
		}
		List<String> free = new ArrayList<>();
		for (int i = 1; free.size() < 3; i++) {
			if (!taken(nickname + i, self)) {
				free.add(nickname + i);
			}
		}
		return reply(-1, "该医道号已被使用", free);
	}

	private Object showme(Request req) {
		Store.User user = STORE.users.get(req.get("uid"));
		return user == null ? reply(-1, "用户不存在", null) : reply(1, "ok", profile(user));
	}

	private Object checkNickname(Request req) {
		Store.User user = STORE.users.get(req.get("uid"));
		if (user == null) {
			return reply(-3, "用户不存在", null);
		}
		Map<String, Object> refused = refuseNickname(req.get("nick_name"), user);
		return refused != null ? refused : reply(1, "该医道号可以使用", null);
	}

	/** Stores the fields the request carries (user_icon only when a new one was uploaded); answers the profile. */
	private Object saveProfile(Request req) {
		Store.User user = session(req);
		if (user == null) {
			return reply(-99, "登录已失效，请重新登录", null);
		}
		if (req.params.containsKey("nick_name")) {
			Map<String, Object> refused = refuseNickname(req.get("nick_name"), user);
			if (refused != null) {
				return refused;
			}
			user.nick_name = req.get("nick_name");
		}
		if (req.params.containsKey("user_name")) {
			user.user_name = req.get("user_name");
		}
		if (req.params.containsKey("email")) {
			user.email = req.get("email");
		}
		if (req.params.containsKey("sex")) {
			user.sex = req.get("sex");
		}
		if (req.params.containsKey("birthday")) {
			user.birthday = req.get("birthday");
		}
		if (req.params.containsKey("introduction")) {
			user.about = req.get("introduction");
		}
		if (!req.get("user_icon").isEmpty()) {
			user.user_icon = req.get("user_icon");
		}
		user.modify_time = Store.now();
		return reply(1, "保存成功", profile(user));
	}

	/** Keeps the uploaded image (any part name) and serves it at the returned path on every image host. */
	private Object uploadIcon(Request req) {
		Store.User user = session(req);
		if (user == null) {
			return reply(-99, "登录已失效，请重新登录", null);
		}
		if (req.files.isEmpty()) {
			return reply(-1, "没有收到头像", null);
		}
		byte[] image = req.files.values().iterator().next();
		String path = "/res/upload/" + user.uid + "_" + (++uploads) + ".png";
		server.route(path, r -> image);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("user_icon", path);
		return reply(1, "上传成功", data);
	}
}
