package stubserver;

import static stubserver.StubServer.STORE;
import static stubserver.StubServer.reply;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's backend: anonymous posts ("secrets"). Publish (no uid is sent, so the author is unknown),
 * the list newest first, a post's page with its hot and latest comments (comments are {@link CommentApi}'s, type 2),
 * likes once per user, and reports (a post three users reported leaves the list).
 */
public class SecretApi implements Api {

	static final int PAGE = 10;

	static class Secret {
		final int id;
		/** 1 is a topic card that asks users to write; 0 an ordinary post. */
		final int type;
		final String theme_id, content;
		final Set<String> ups = new HashSet<>(), reports = new HashSet<>();

		Secret(int id, int type, String theme_id, String content) {
			this.id = id;
			this.type = type;
			this.theme_id = theme_id;
			this.content = content;
		}
	}

	/** Newest first. */
	private final List<Secret> secrets = new ArrayList<>();

	@Override
	public void register(StubServer server) {
		add(1, 0, "今天值夜班，连收三个急诊，凌晨四点终于能坐下喝口水。");
		add(0, 3, "规培第一年，最怕的不是手术，是写不完的病历。");
		add(0, 5, "有没有人和我一样，下班后还会梦见查房？");
		STORE.comment("2", "2", STORE.byMobile("13800138001"), "同感，写病历写到手抖。");
		server.route("/social/secret/postsecret", this::publish);
		server.route("/social/secret/secretlist", this::list);
		server.route("/social/secret/secretdetail", this::detail);
		server.route("/social/secret/secretuptimes", this::up);
		server.route("/social/secret/secretreport", this::report);
	}

	private Secret add(int type, int theme, String content) {
		Secret secret = new Secret(secrets.size() + 1, type, String.valueOf(theme), content);
		secrets.add(0, secret);
		return secret;
	}

	private Secret find(Request req) {
		for (Secret secret : secrets) {
			if (String.valueOf(secret.id).equals(req.get("id"))) {
				return secret;
			}
		}
		return null;
	}

	private static int comments(Secret secret) {
		return STORE.commentsOf("2", String.valueOf(secret.id)).size();
	}

	/** The theme is the colour index (param id) of the app's eight. */
	private Object publish(Request req) {
		int theme = req.getInt("id", -1);
		String content = req.get("content");
		if (content.isEmpty() || content.length() > 150 || theme < 0 || theme > 7) {
			return reply(-1, "发布失败", null);
		}
		return reply(1, "发布成功", Map.of("id", String.valueOf(add(0, theme, content).id)));
	}

	private Object list(Request req) {
		List<Secret> shown = new ArrayList<>();
		for (Secret secret : secrets) {
			if (secret.reports.size() < 3) {
				shown.add(secret);
			}
		}
		int page = Math.max(1, req.getInt("currpage", 1));
		List<Map<String, Object>> list = new ArrayList<>();
		for (Secret secret : shown.subList(Math.min(shown.size(), (page - 1) * PAGE), Math.min(shown.size(), page * PAGE))) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", secret.id);
			row.put("type", secret.type);
			row.put("theme_id", secret.theme_id);
			row.put("content", secret.content);
			row.put("uptimes", secret.ups.size());
			row.put("nc", comments(secret));
			list.add(row);
		}
		return reply(1, "", page(page, shown.size(), list));
	}

	private static Map<String, Object> page(int page, int total, List<Map<String, Object>> list) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("currpage", page);
		data.put("lastpage", page * PAGE >= total ? 1 : 0);
		data.put("list", list);
		return data;
	}

	/** Comments are anonymous: each shows its floor, not its author. */
	private static Map<String, Object> row(Store.Comment comment) {
		Map<String, Object> row = comment.row();
		row.put("nick_name", comment.floor + "楼");
		row.put("user_icon", "");
		return row;
	}

	/** The post, its hot comments (the three most liked, with a like at least) and a page of all, newest first. */
	private Object detail(Request req) {
		Secret secret = find(req);
		if (secret == null) {
			return reply(-2, "该帖子不存在", null);
		}
		List<Store.Comment> all = STORE.commentsOf("2", String.valueOf(secret.id));
		List<Store.Comment> hot = new ArrayList<>(all);
		hot.removeIf(c -> c.ups.isEmpty());
		hot.sort((a, b) -> b.ups.size() - a.ups.size());
		List<Map<String, Object>> top = new ArrayList<>();
		for (Store.Comment comment : hot.subList(0, Math.min(3, hot.size()))) {
			top.add(row(comment));
		}
		int page = Math.max(1, req.getInt("currpage", 1));
		List<Map<String, Object>> list = new ArrayList<>();
		for (Store.Comment comment : all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE))) {
			list.add(row(comment));
		}
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("id", String.valueOf(secret.id));
		info.put("content", secret.content);
		info.put("uptimes", String.valueOf(secret.ups.size()));
		info.put("nc", String.valueOf(all.size()));
		info.put("theme_id", secret.theme_id);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("info", info);
		data.put("topdiscuss", top);
		data.put("discuss", page(page, all.size(), list));
		return reply(1, "", data);
	}

	private Object up(Request req) {
		Secret secret = find(req);
		if (secret == null || STORE.users.get(req.get("uid")) == null) {
			return reply(-1, "点赞失败", null);
		}
		return secret.ups.add(req.get("uid")) ? reply(1, "点赞成功", null) : reply(-2, "你已经点过赞了", null);
	}

	private Object report(Request req) {
		Secret secret = find(req);
		if (secret == null || STORE.users.get(req.get("uid")) == null) {
			return reply(-1, "举报失败", null);
		}
		secret.reports.add(req.get("uid"));
		return reply(1, "举报成功", null);
	}
}
