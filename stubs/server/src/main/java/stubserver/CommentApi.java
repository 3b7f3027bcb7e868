package stubserver;

import static stubserver.StubServer.STORE;
import static stubserver.StubServer.reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: comments, which news items (type 1, or no type) and anonymous posts (type 2)
 * share, and the likes of comments and of the research page (type 6). Areas list a target's comments with
 * {@link Store#commentsOf}.
 */
public class CommentApi implements Api {

	/** Likes of the research page ("科研论文"), which is no comment. */
	private int researchUps;

	@Override
	public void register(StubServer server) {
		server.route("/info/newsdetail/postdiscuss", this::post);
		server.route("/info/newsdetail/discussup", this::up);
		server.route("/info/newsdetail/discusslist", this::list);
	}

	private static String type(Request req) {
		return req.get("type").isEmpty() ? "1" : req.get("type");
	}

	private Object post(Request req) {
		Store.User user = STORE.users.get(req.get("uid"));
		String content = req.get("content");
		if (user == null || content.trim().isEmpty()) {
			return reply(-1, "评论失败", null);
		}
		Store.Comment comment = STORE.comment(type(req), req.get("id"), user, content);
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", String.valueOf(comment.id));
		data.put("floor", String.valueOf(comment.floor));
		return reply(1, "评论成功", data);
	}

	private Object up(Request req) {
		if (type(req).equals("6")) {
			return reply(1, "谢谢您的参与", Map.of("uptimes", String.valueOf(++researchUps)));
		}
		Store.Comment comment = STORE.comments.get(req.get("id"));
		if (comment == null || !comment.type.equals(type(req).equals("2") ? "2" : "1")
				|| !comment.ups.add(req.get("uid").isEmpty() ? req.get("token") : req.get("uid"))) {
			return reply(-1, "点赞失败", null);
		}
		return reply(1, "点赞成功", Map.of("uptimes", String.valueOf(comment.ups.size())));
	}

	/** A news item's comments, newest first, ten a page. */
	private Object list(Request req) {
		List<Store.Comment> all = STORE.commentsOf("1", req.get("id"));
		int page = Math.max(1, req.getInt("currpage", 1));
		List<Map<String, Object>> list = new ArrayList<>();
		for (Store.Comment comment : all.subList(Math.min(all.size(), (page - 1) * 10), Math.min(all.size(), page * 10))) {
			list.add(comment.row());
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("currpage", page);
		data.put("lastpage", page * 10 >= all.size() ? 1 : 0);
		data.put("list", list);
		return reply(1, "", data);
	}
}
