package stubserver;

import static stubserver.StubServer.STORE;
import static stubserver.StubServer.reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the Growth ("me") tab. The personal card and its editing: profile, nickname check,
 * profile save and avatar upload (the image is kept in memory and served back under /res/upload/); the hot literature
 * keywords; the education and work history ({@link Store.User#edu}, {@link Store.User#work}).
 */
public class GrowApi implements Api {

	/** Degree names as the app's degree wheel numbers them: item k reports id k. */
	private static final String[] DEGREE = { "专科", "本科", "硕士研究生", "博士研究生", "博士后", "其他" };
	/** The hot literature keywords the Growth tab offers. */
	private final List<String> hotKeys = List.of("高血压", "糖尿病", "冠心病", "肺癌", "抑郁症");
	private StubServer server;
	private int uploads;
	private int entries;

	@Override
	public void register(StubServer server) {
		this.server = server;
		server.route("/User/Setting/showme", this::showme);
		server.route("/User/Setting/postnickname", this::checkNickname);
		server.route("/User/Setting/postshowme", this::saveProfile);
		server.route("/User/Setting/postUserIcon", this::uploadIcon);
		server.route("/wanfang/search/getIntroKeys", req -> reply(1, "ok", hotKeys));
		server.route("/user/experience/geteduworklist", this::history);
		server.route("/user/experience/addeduinfo", req -> saveEntry(req, "edu"));
		server.route("/user/experience/addworkinfo", req -> saveEntry(req, "work"));
		server.route("/user/experience/deleduinfo", req -> deleteEntry(req, "edu"));
		server.route("/user/experience/delworkinfo", req -> deleteEntry(req, "work"));
		// seed: some history of the seeded users, so that new users find schoolmates and colleagues counted
		Store.User zhang = STORE.byMobile("13800138000"), li = STORE.byMobile("13800138001");
		saveEntry(new Request("", "uid=" + zhang.uid + "&operate_type=1&hospital=1&hospital_name=北京市第一人民医院"
				+ "&user_depart=1&user_title=1&bgn_year=2008-9-1&end_year=2012-7-1&is_working=0", null, new byte[0]), "work");
		saveEntry(new Request("", "uid=" + zhang.uid + "&operate_type=1&school=1&school_name=北京医科大学&subject=1"
				+ "&subject_name=内科学&bgn_year=2002-9-1&degree=1", null, new byte[0]), "edu");
		saveEntry(new Request("", "uid=" + li.uid + "&operate_type=1&school=1&school_name=北京医科大学&subject=2"
				+ "&subject_name=外科学&bgn_year=2004-9-1&degree=2", null, new byte[0]), "edu");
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

	private static List<Map<String, Object>> rows(Store.User user, String kind) {
		return kind.equals("edu") ? user.edu : user.work;
	}

	/** The user's history; "num" counts the other users with an entry at the same school or hospital. */
	private Object history(Request req) {
		Store.User user = STORE.users.get(req.get("uid"));
		if (user == null) {
			return reply(-1, "用户不存在", null);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		for (String kind : new String[] { "edu", "work" }) {
			String place = kind.equals("edu") ? "school_id" : "cmp_id";
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> row : rows(user, kind)) {
				int num = 0;
				for (Store.User other : STORE.users.values()) {
					if (other != user && rows(other, kind).stream().anyMatch(r -> r.get(place).equals(row.get(place)))) {
						num++;
					}
				}
				Map<String, Object> item = new LinkedHashMap<>(row);
				item.put("num", num);
				list.add(item);
			}
			data.put(kind, list);
		}
		return reply(1, "ok", data);
	}

	/** Adds an entry (operate_type 1) or changes the user's entry "id" (0); a current job becomes his profile's job. */
	private Object saveEntry(Request req, String kind) {
		Store.User user = STORE.users.get(req.get("uid"));
		if (user == null) {
			return reply(-1, "用户不存在", null);
		}
		Map<String, Object> row = null;
		if (req.get("operate_type").equals("1")) {
			row = new LinkedHashMap<>();
			row.put("id", ++entries);
			rows(user, kind).add(row);
		} else {
			for (Map<String, Object> old : rows(user, kind)) {
				if (String.valueOf(old.get("id")).equals(req.get("id"))) {
					row = old;
				}
			}
			if (row == null) {
				return reply(-1, "该经历不存在", null);
			}
		}
		if (kind.equals("edu")) {
			int degree = req.getInt("degree", 0);
			row.put("user_id", Integer.parseInt(user.uid));
			row.put("bgn_year", req.get("bgn_year"));
			row.put("school_id", req.getInt("school", 0));
			row.put("school_name", req.get("school_name"));
			row.put("degree_id", degree);
			row.put("subject_id", req.getInt("subject", 0));
			row.put("subject", req.get("subject_name"));
			row.put("degree_name", DEGREE[Math.floorMod(degree, DEGREE.length)]);
			return reply(1, "保存成功", null);
		}
		row.put("bgn_year", req.get("bgn_year").isEmpty() ? "0-0-01" : req.get("bgn_year"));
		row.put("end_year", req.get("end_year"));
		row.put("is_working", req.getInt("is_working", 0));
		row.put("cmp_id", req.getInt("hospital", 0));
		row.put("hospital_name", req.get("hospital_name"));
		row.put("category_id", req.getInt("user_depart", 0));
		row.put("category", Store.DEPARTS.getOrDefault(req.get("user_depart"), "其他"));
		row.put("title_name", Store.TITLES.getOrDefault(req.get("user_title"), "其他"));
		row.put("title_id", req.getInt("user_title", 0));
		if (req.get("is_working").equals("1")) {
			user.hospital = req.get("hospital");
			user.hospital_name = req.get("hospital_name");
			user.depart = req.get("user_depart");
			user.title = req.get("user_title");
		}
		return reply(1, "保存成功", null);
	}

	private Object deleteEntry(Request req, String kind) {
		Store.User user = STORE.users.get(req.get("uid"));
		if (user == null || !rows(user, kind).removeIf(row -> String.valueOf(row.get("id")).equals(req.get("id")))) {
			return reply(-1, "该经历不存在", null);
		}
		return reply(1, "删除成功", null);
	}
}
