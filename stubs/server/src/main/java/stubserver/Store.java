package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend: its data, kept in memory and shared by every area. It starts with a little seed
 * data of its own; tests make their own users. Requests are answered one at a time, so nothing here needs a lock.
 */
public class Store {

	/** Department and job-title names by the ids the app sends (as src/main/db/iknowdoctor.sql has them). */
	public static final Map<String, String> DEPARTS = Map.of("1", "心血管内科", "2", "消化内科", "3", "普通外科", "4", "骨科", "5", "儿科");
	public static final Map<String, String> TITLES = Map.of("1", "住院医师", "2", "主治医师", "3", "副主任医师", "4", "主任医师");

	public static class User {
		public final String uid;
		public String mobile;
		/** As the app sends it (CryptUtil.crypt of the typed password). */
		public String password;
		/** The session token, null when logged out. */
		public String token;
		public String user_name = "";
		public String nick_name = "";
		public String user_icon = "";
		public String hospital = "";
		public String hospital_name = "";
		public String depart = "";
		public String title = "";
		/** The personal introduction. */
		public String about = "";
		public String email = "";
		public String sex = "";
		public String birthday = "";
		/** Set once the profile has been completed (extinfo). */
		public boolean complete;
		public String modify_time = now();
		/** Friends' uids, each with the time the friendship began. */
		public final Map<String, String> friends = new LinkedHashMap<>();
		/** Education and work history, each row as the app's EduAndWorkBean reads it (without "num"). */
		public final List<Map<String, Object>> edu = new ArrayList<>(), work = new ArrayList<>();

		User(String uid) {
			this.uid = uid;
		}

		/** The user as the app's FriendContactBean reads him. */
		public Map<String, Object> card() {
			Map<String, Object> card = new LinkedHashMap<>();
			card.put("user_id", uid);
			card.put("user_name", user_name);
			card.put("nick_name", nick_name);
			card.put("user_icon", user_icon);
			card.put("hospital", hospital_name);
			card.put("departments", DEPARTS.getOrDefault(depart, ""));
			card.put("job", TITLES.getOrDefault(title, ""));
			card.put("about", about);
			card.put("modify_time", modify_time);
			return card;
		}
	}

	/** A comment on a news item (type "1") or an anonymous post (type "2"), with the users who liked it. */
	public static class Comment {
		public final int id;
		public final String type, target, uid, content, time = now();
		/** Its number among the target's comments, from 1. */
		public final int floor;
		public final java.util.Set<String> ups = new java.util.HashSet<>();

		Comment(int id, String type, String target, String uid, String content, int floor) {
			this.id = id;
			this.type = type;
			this.target = target;
			this.uid = uid;
			this.content = content;
			this.floor = floor;
		}

		/** The comment as the app's discussion beans read it. */
		public Map<String, Object> row() {
			User user = StubServer.STORE.users.get(uid);
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("comment_id", id);
			row.put("user_id", Integer.parseInt(uid));
			row.put("nick_name", user.nick_name);
			row.put("user_icon", user.user_icon);
			row.put("time", time);
			row.put("uptimes", String.valueOf(ups.size()));
			row.put("content", content);
			return row;
		}
	}

	/** A news item of one of the home tabs (tab "1".."3"), with its tag (1..8, 0 none). */
	public static class News {
		public final String id, tab, title, tag_name, content, pub_date = now();
		public final int tag;

		News(String id, String tab, String title, int tag, String tag_name, String content) {
			this.id = id;
			this.tab = tab;
			this.title = title;
			this.tag = tag;
			this.tag_name = tag_name;
			this.content = content;
		}
	}

	/** A drug of the catalog, with its class and what it is indicated for. */
	public static class Drug {
		public final String id, name, company, cls, indication;

		Drug(String id, String name, String company, String cls, String indication) {
			this.id = id;
			this.name = name;
			this.company = company;
			this.cls = cls;
			this.indication = indication;
		}
	}

	/** A user's favourite: a news item (type 1), a drug (type 2) or a paper (type 3), id being the record's own. */
	public static class Favorite {
		public final int id, type;
		public final String uid, target, time = now();

		Favorite(int id, String uid, int type, String target) {
			this.id = id;
			this.uid = uid;
			this.type = type;
			this.target = target;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	/** News items and the drug catalog by id, oldest first; favourites in the order they were made. */
	public final Map<String, News> news = new LinkedHashMap<>();
	public final Map<String, Drug> drugs = new LinkedHashMap<>();
	public final List<Favorite> favorites = new ArrayList<>();
	/** All comments by id. */
	public final Map<String, Comment> comments = new LinkedHashMap<>();
	/** The last SMS code issued to each mobile, and when codes were issued to it. */
	final Map<String, String> smsCodes = new LinkedHashMap<>();
	final Map<String, List<Long>> smsTimes = new LinkedHashMap<>();
	/** Crash logs the app uploaded. */
	public final List<byte[]> crashLogs = new ArrayList<>();
	private int nextUid = 10001, nextFavorite = 1;

	Store() {
		User service = addUser("1111", "13000001111", "kefu1111", "医道客服", "北京协和医院", "1", "4");
		User zhang = addUser(null, "13800138000", "abc123", "张明", "北京协和医院", "1", "2");
		User li = addUser(null, "13800138001", "abc123", "李华", "上海瑞金医院", "3", "3");
		befriend(zhang, service);
		befriend(zhang, li);
	}

	private User addUser(String uid, String mobile, String password, String name, String hospital, String depart,
			String title) {
		User user = newUser(uid, mobile, password);
		user.user_name = name;
		user.hospital_name = hospital;
		user.depart = depart;
		user.title = title;
		user.complete = true;
		return user;
	}

	/** Registers a user with a fresh uid when none is given. */
	public User newUser(String uid, String mobile, String password) {
		User user = new User(uid != null ? uid : String.valueOf(nextUid++));
		user.mobile = mobile;
		user.password = password;
		users.put(user.uid, user);
		return user;
	}

	public User byMobile(String mobile) {
		for (User user : users.values()) {
			if (user.mobile.equals(mobile)) {
				return user;
			}
		}
		return null;
	}

	/** The user holding this token, or null. */
	public User byToken(String token) {
		for (User user : users.values()) {
			if (!token.isEmpty() && token.equals(user.token)) {
				return user;
			}
		}
		return null;
	}

	/** The caller: by uid when the request has one, else by token. */
	public User caller(Request req) {
		return req.get("uid").isEmpty() ? byToken(req.get("token")) : users.get(req.get("uid"));
	}

	public String newToken(User user) {
		user.token = UUID.randomUUID().toString().replace("-", "");
		return user.token;
	}

	public void befriend(User a, User b) {
		String time = now();
		a.friends.put(b.uid, time);
		b.friends.put(a.uid, time);
	}

	/** Issues a new SMS code to this mobile, or null after too many codes (5 an hour). */
	public String issueSmsCode(String mobile) {
		long time = System.currentTimeMillis();
		List<Long> times = smsTimes.computeIfAbsent(mobile, m -> new ArrayList<>());
		times.removeIf(t -> t < time - 3600_000);
		if (times.size() >= 5) {
			return null;
		}
		times.add(time);
		String code = String.format("%06d", new java.util.Random().nextInt(1000000));
		smsCodes.put(mobile, code);
		return code;
	}

	/** Whether this is the last code issued to the mobile; a code is used once. */
	public boolean useSmsCode(String mobile, String code) {
		return !code.isEmpty() && smsCodes.remove(mobile, code);
	}

	public News addNews(String tab, String title, int tag, String tagName, String content) {
		News item = new News(String.valueOf(news.size() + 1), tab, title, tag, tagName, content);
		news.put(item.id, item);
		return item;
	}

	public Drug addDrug(String name, String company, String cls, String indication) {
		Drug drug = new Drug(String.valueOf(101 + drugs.size()), name, company, cls, indication);
		drugs.put(drug.id, drug);
		return drug;
	}

	public Favorite addFavorite(String uid, int type, String target) {
		Favorite favorite = new Favorite(nextFavorite++, uid, type, target);
		favorites.add(favorite);
		return favorite;
	}

	public Comment comment(String type, String target, User user, String content) {
		Comment comment = new Comment(comments.size() + 1, type, target, user.uid, content,
				commentsOf(type, target).size() + 1);
		comments.put(String.valueOf(comment.id), comment);
		return comment;
	}

	/** A target's comments, newest first. */
	public List<Comment> commentsOf(String type, String target) {
		List<Comment> list = new ArrayList<>();
		for (Comment comment : comments.values()) {
			if (comment.type.equals(type) && comment.target.equals(target)) {
				list.add(0, comment);
			}
		}
		return list;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
