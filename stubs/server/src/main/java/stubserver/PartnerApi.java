package stubserver;

import static stubserver.StubServer.STORE;
import static stubserver.StubServer.reply;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the app's backend: the Partner tab. Friend requests (ask, accept, ignore), profiles, delete, the
 * phone-book match (names DES-encrypted with the app's key), schoolmates and colleagues, the user search, and the
 * socket.io chat server: a socket belongs to the user of its last "login"; a message goes to the addressee's sockets
 * ("feeds") and stays unread for "getmsg" until "setmsgreaded"; one that found no socket is sent at his next
 * login. After a login and a "setmsgreaded" the user's unread total follows as "news". "addrelation" and
 * "acceptrelation" reach the other user as "tip_addrelation" and "tip_acceptrelation", carrying the sender's card
 * (so does an /addrelation that answers his request).
 */
public class PartnerApi implements Api {

	/** The key ContactActivity decrypts the returned names with (DES uses its first 8 bytes). */
	static final String DES_KEY = "DES_KEY_PLACEHOLDER";
	private static final Gson GSON = new Gson();

	/** One chat message, from uid to tid. */
	static class Message {
		final String from, to, msg, time = Store.now();
		boolean delivered, read;

		Message(String from, String to, String msg) {
			this.from = from;
			this.to = to;
			this.msg = msg;
		}

		/** The message as the app's ChatMsg reads it, seen by the given user (direction 1 = sent by him). */
		Map<String, Object> seenBy(String uid) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("uid", uid);
			row.put("tid", uid.equals(from) ? to : from);
			row.put("msg", msg);
			row.put("time", time);
			row.put("direction", uid.equals(from) ? 1 : 2);
			return row;
		}
	}

	/** Pending friend requests: for each user, the uids who asked him. */
	private final Map<String, Set<String>> requests = new LinkedHashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private StubServer server;

	@Override
	public void register(StubServer server) {
		this.server = server;
		server.route("/Social/List/friendRequest", this::friendRequests);
		server.route("/Social/List/acceptRequest", this::accept);
		server.route("/Social/List/ignoreRequest", this::ignore);
		server.route("/user/person/addrelation", this::addRelation);
		server.route("/user/person/delrelation", this::deleteRelation);
		server.route("/user/person/getperoninfo", this::profile);
		server.route("/Social/Relation/contactsList", this::contacts);
		server.route("/social/relation/mixmatelist", this::colleagues);
		server.route("/Info/Search/userSearch", this::search);
		server.io.addEventListener("login", Map.class, (client, data, ack) -> login(client, data));
		server.io.addEventListener("ping", String.class, (client, data, ack) -> client.sendEvent("pong",
				Map.of("code", client.has("uid") ? "1" : "-1")));
		server.io.addEventListener("chat", String.class, (client, data, ack) -> chat(client, data));
		server.io.addEventListener("getmsg", String.class, (client, data, ack) -> unread(client, data));
		server.io.addEventListener("setmsgreaded", String.class, (client, data, ack) -> markRead(client, data));
		server.io.addEventListener("addrelation", String.class,
				(client, data, ack) -> tip(client, data, "tip_addrelation"));
		server.io.addEventListener("acceptrelation", String.class,
				(client, data, ack) -> tip(client, data, "tip_acceptrelation"));
	}

	/** The caller when uid and token match a logged-in user, else null. */
	private static Store.User session(String uid, String token) {
		Store.User user = STORE.users.get(uid);
		return user != null && !token.isEmpty() && token.equals(user.token) ? user : null;
	}

	/** How viewer stands to other: 2 friends, 0 viewer asked, 3 other asked, 1 none. */
	private int relation(String viewer, String other) {
		if (STORE.users.get(viewer) != null && STORE.users.get(viewer).friends.containsKey(other)) {
			return 2;
		}
		if (requests.getOrDefault(other, Set.of()).contains(viewer)) {
			return 0;
		}
		return requests.getOrDefault(viewer, Set.of()).contains(other) ? 3 : 1;
	}

	private Map<String, Object> cardFor(Store.User user, String viewer) {
		Map<String, Object> card = user.card();
		card.put("is_relation", relation(viewer, user.uid));
		return card;
	}

	private Object friendRequests(Request req) {
		Store.User user = session(req.get("uid"), req.get("token"));
		if (user == null) {
			return reply(-99, "登录已失效，请重新登录", null);
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (String asker : requests.getOrDefault(user.uid, Set.of())) {
			list.add(cardFor(STORE.users.get(asker), user.uid));
		}
		return reply(1, "ok", list);
	}

	private Object accept(Request req) {
		Store.User user = session(req.get("uid"), req.get("token"));
		if (user == null || !requests.getOrDefault(user.uid, Set.of()).remove(req.get("tid"))) {
			return reply(-1, "没有这个好友请求", null);
		}
		STORE.befriend(user, STORE.users.get(req.get("tid")));
		return reply(1, "添加好友成功", null);
	}

	private Object ignore(Request req) {
		Store.User user = session(req.get("uid"), req.get("token"));
		if (user == null || !requests.getOrDefault(user.uid, Set.of()).remove(req.get("tid"))) {
			return reply(-1, "没有这个好友请求", null);
		}
		return reply(1, "已忽略", null);
	}

	/** Asks the target (tid, or id) to be friends; when he had asked first, they are friends at once. */
	private Object addRelation(Request req) {
		Store.User user = STORE.users.get(req.get("uid"));
		Store.User target = STORE.users.get(req.get("tid").isEmpty() ? req.get("id") : req.get("tid"));
		if (user == null || target == null || target == user) {
			return reply(-1, "用户不存在", null);
		}
		switch (relation(user.uid, target.uid)) {
		case 2:
			return reply(-1, "你们已经是好友了", null);
		case 3: // an acceptance: the app sends no "acceptrelation" after it, so he is told here
			requests.get(user.uid).remove(target.uid);
			STORE.befriend(user, target);
			for (SocketIOClient other : socketsOf(target.uid)) {
				other.sendEvent("tip_acceptrelation", cardFor(user, target.uid));
			}
			return reply(1, "添加成功", null);
		default:
			requests.computeIfAbsent(target.uid, k -> new LinkedHashSet<>()).add(user.uid);
			return reply(1, "申请已发送", null);
		}
	}

	private Object deleteRelation(Request req) {
		Store.User user = STORE.users.get(req.get("uid"));
		Store.User other = STORE.users.get(req.get("id"));
		if (user == null || other == null || user.friends.remove(other.uid) == null) {
			return reply(-1, "你们不是好友", null);
		}
		other.friends.remove(user.uid);
		return reply(1, "删除好友成功", null);
	}

	private Object profile(Request req) {
		Store.User user = STORE.users.get(req.get("id"));
		return user == null ? reply(-1, "用户不存在", null) : reply(1, "ok", cardFor(user, req.get("uid")));
	}

	/** Matches the uploaded phone book ({"phone_number":[{name, tel}]}) against the users' mobiles. */
	private Object contacts(Request req) throws Exception {
		Store.User user = STORE.users.get(req.get("uid"));
		if (user == null) {
			return reply(-1, "用户不存在", null);
		}
		Map<String, List<Map<String, String>>> book = GSON.fromJson(req.get("json"),
				new TypeToken<Map<String, List<Map<String, String>>>>() {
				}.getType());
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, String> contact : book.getOrDefault("phone_number", List.of())) {
			Store.User match = STORE.byMobile(String.valueOf(contact.get("tel")));
			if (match == user) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", match == null ? "" : match.uid);
			row.put("name", Base64.getEncoder().encodeToString(
					des.doFinal(String.valueOf(contact.get("name")).getBytes(StandardCharsets.UTF_8))));
			row.put("tel", contact.get("tel"));
			int relation = match == null ? -1 : relation(user.uid, match.uid);
			row.put("status", relation == -1 ? -2 : relation == 2 ? 2 : relation == 0 ? 1 : 0);
			list.add(row);
		}
		return reply(1, "ok", list);
	}

	/** One group for the user's hospital with the other users working there. */
	private Object colleagues(Request req) {
		Store.User user = session(req.get("uid"), req.get("token"));
		if (user == null) {
			return reply(-99, "登录已失效，请重新登录", null);
		}
		List<Map<String, Object>> groups = new ArrayList<>();
		List<Map<String, Object>> mates = new ArrayList<>();
		for (Store.User other : STORE.users.values()) {
			if (other != user && !user.hospital_name.isEmpty() && other.hospital_name.equals(user.hospital_name)) {
				int relation = relation(user.uid, other.uid);
				Map<String, Object> mate = new LinkedHashMap<>();
				mate.put("user_id", other.uid);
				mate.put("user_name", other.user_name);
				mate.put("added", relation == 2 ? 2 : relation == 0 ? 1 : 0);
				mates.add(mate);
			}
		}
		if (!mates.isEmpty()) {
			Map<String, Object> group = new LinkedHashMap<>();
			group.put("name", user.hospital_name);
			group.put("id", groups.size() + 1);
			group.put("total_mate", mates.size());
			group.put("list", mates);
			groups.add(group);
		}
		return reply(1, "ok", groups);
	}

	/** Users other than the caller whose name or nickname holds the keyword, twenty a page from page 0. */
	private Object search(Request req) {
		String keyword = req.get("keyword");
		List<Map<String, Object>> list = new ArrayList<>();
		for (Store.User user : STORE.users.values()) {
			if (!keyword.isEmpty() && !user.uid.equals(req.get("uid"))
					&& (user.user_name.contains(keyword) || user.nick_name.contains(keyword))) {
				list.add(cardFor(user, req.get("uid")));
			}
		}
		int from = Math.max(0, req.getInt("page", 0)) * 20;
		return reply(1, "ok", list.subList(Math.min(from, list.size()), Math.min(from + 20, list.size())));
	}

	private void login(SocketIOClient client, Map<?, ?> data) {
		synchronized (STORE) {
			Store.User user = session(String.valueOf(data.get("uid")), String.valueOf(data.get("token")));
			if (user == null) { // e.g. no one logged in on the device: no answer, or its "ping" would log in again
				client.del("uid");
				return;
			}
			client.set("uid", user.uid);
			client.sendEvent("login", Map.of("code", "1"));
			List<Map<String, Object>> missed = new ArrayList<>();
			for (Message m : messages) {
				if (m.to.equals(user.uid) && !m.delivered) {
					m.delivered = true;
					missed.add(m.seenBy(user.uid));
				}
			}
			if (!missed.isEmpty()) {
				client.sendEvent("feeds", feeds(missed));
			}
			news(client, user.uid);
		}
	}

	/** "news": how many lines uid has not read yet (the app's red dot on the Partner tab). */
	private void news(SocketIOClient client, String uid) {
		int total = 0;
		for (Message m : messages) {
			if (m.to.equals(uid) && !m.read) {
				total++;
			}
		}
		client.sendEvent("news", Map.of("code", "1", "data", Map.of("total", total)));
	}

	private static Map<String, Object> feeds(List<Map<String, Object>> body) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("total", body.size());
		data.put("body", body);
		return Map.of("code", "1", "message", "", "data", data);
	}

	/** The client's "chat": a JSON string of ChatMsg plus token; echoed as "chatback", delivered as "feeds". */
	private void chat(SocketIOClient client, String data) {
		synchronized (STORE) {
			Map<?, ?> chat = GSON.fromJson(data, Map.class);
			Store.User user = session(String.valueOf(chat.get("uid")), String.valueOf(chat.get("token")));
			Store.User to = STORE.users.get(String.valueOf(chat.get("tid")));
			if (user == null || to == null) {
				client.sendEvent("chaterror", Map.of("code", "-1", "message", user == null ? "登录已失效，请重新登录" : "没有这个用户"));
				return;
			}
			Message m = new Message(user.uid, to.uid, String.valueOf(chat.get("msg")));
			messages.add(m);
			client.sendEvent("chatback", List.of(m.seenBy(user.uid)));
			for (SocketIOClient other : socketsOf(to.uid)) {
				m.delivered = true;
				other.sendEvent("feeds", feeds(List.of(m.seenBy(to.uid))));
			}
		}
	}

	/** "getmsg" {uid:.. , tid:..}: the unread messages tid sent to uid, as "feeds". */
	private void unread(SocketIOClient client, String data) {
		synchronized (STORE) {
			String uid = field(data, "uid"), tid = field(data, "tid");
			List<Map<String, Object>> body = new ArrayList<>();
			for (Message m : messages) {
				if (m.to.equals(uid) && m.from.equals(tid) && !m.read) {
					m.delivered = true;
					body.add(m.seenBy(uid));
				}
			}
			client.sendEvent("feeds", feeds(body));
		}
	}

	private void markRead(SocketIOClient client, String data) {
		synchronized (STORE) {
			String uid = field(data, "uid"), tid = field(data, "tid");
			for (Message m : messages) {
				if (m.to.equals(uid) && m.from.equals(tid)) {
					m.read = true;
				}
			}
			news(client, uid);
		}
	}

	/** "uid:..,tid:..,token:'..'" from a logged-in user: his card goes to tid's sockets under the given event. */
	private void tip(SocketIOClient client, String data, String event) {
		synchronized (STORE) {
			Store.User user = session(field(data, "uid"), field(data, "token"));
			if (user == null || STORE.users.get(field(data, "tid")) == null) {
				client.sendEvent("chaterror", Map.of("code", "-1", "message", "登录已失效，请重新登录"));
				return;
			}
			for (SocketIOClient other : socketsOf(field(data, "tid"))) {
				other.sendEvent(event, cardFor(user, field(data, "tid")));
			}
		}
	}

	private List<SocketIOClient> socketsOf(String uid) {
		List<SocketIOClient> sockets = new ArrayList<>();
		for (SocketIOClient client : server.io.getAllClients()) {
			if (uid.equals(client.get("uid"))) {
				sockets.add(client);
			}
		}
		return sockets;
	}

	/** A value of the app's hand-made payloads, e.g. "{uid:12 , tid:34}" or "uid:12,tid:34,token:'abc'". */
	private static String field(String data, String name) {
		Matcher m = Pattern.compile("\\b" + name + "\\s*:\\s*'?([^,'}\\s]*)").matcher(data);
		return m.find() ? m.group(1) : "";
	}
}
