package stubserver;

import static stubserver.StubServer.STORE;
import static stubserver.StubServer.reply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Stand-in for the app's backend: news. The home tabs with their paged news and the banners, the article pages,
 * favourites of news and drugs (kept in {@link Store#favorites}), the combined search over news and the drug
 * catalog, share trace codes and reports, and the app's published version (its package: www/download).
 */
public class NewsApi implements Api {

	/** The home tabs, "1".."3", by their titles. */
	static final String[] TABS = { "国际新知", "医道播报", "经典资讯" };
	static final int NEWS_PAGE = 5, SEARCH_PAGE = 3;

	/** The version the stand-in publishes: tests publish a newer one by raising versionCode. */
	public static int versionCode = 1;
	public static String versionName = "1.0", versionNotes = "修复已知问题，提升稳定性";

	private final List<Map<String, Object>> banners = new ArrayList<>();
	/** Shares the app reported: target_id, type, channel, tracecode and uid of each. */
	public static final List<Map<String, String>> SHARES = new ArrayList<>();

	@Override
	public void register(StubServer server) {
		seed();
		server.route("/info/news/newslist", this::newsList);
		server.route("/info/news/focuslist", req -> reply(1, "", banners));
		server.route("/info/newsdetail/showdetail", this::article);
		server.route("/info/newsdetail/havefavorite", this::hasFavorite);
		server.route("/info/newsdetail/favorite", this::favorite);
		server.route("/Info/Search/mergingSearch", this::search);
		server.route("/Info/Search/getMoreNews", req -> reply(1, "", page(newsFound(req), req, this::newsRow)));
		server.route("/Info/Search/getMoreMed", req -> reply(1, "", page(drugsFound(req), req, this::drugRow)));
		server.route("/info/newsdetail/getTracecode", req -> reply(1, "", UUID.randomUUID().toString().substring(0, 8)));
		server.route("/info/newsdetail/share", this::share);
		server.route("/User/Setting/getVersion", this::version);
	}

	private void seed() {
		String guide = "指南", study = "研究";
		STORE.addNews("1", "全球哮喘防治创议年度报告解读", 1, guide, "报告更新了轻度哮喘的起始治疗方案。");
		STORE.addNews("1", "肠道菌群与2型糖尿病关系研究获新进展", 2, study, "多中心队列提示特定菌群与胰岛素抵抗相关。");
		STORE.addNews("1", "新型抗凝药物在房颤患者中的安全性评价", 2, study, "大出血发生率低于传统华法林治疗。");
		STORE.addNews("1", "青年高血压的筛查与管理专家共识", 1, guide, "建议18岁以上人群每年至少测量一次血压。");
		STORE.addNews("1", "研究显示限盐可使高血压人群收缩压下降", 2, study, "每日减少食盐3克，收缩压平均下降5毫米汞柱。");
		STORE.addNews("1", "高血压患者夜间服药可降低心血管事件风险", 2, study, "睡前服用降压药组主要心血管事件减少近半。");
		STORE.addNews("1", "新版高血压防治指南发布：诊断阈值下调", 1, guide, "指南对高危人群提出了更严格的血压控制目标。");
		STORE.addNews("2", "住院医师规范化培训结业考核安排公布", 4, "动态", "考核分理论与临床实践能力两部分。");
		STORE.addNews("2", "基层医院胸痛中心建设进入快车道", 4, "动态", "已有数百家基层医院通过胸痛中心认证。");
		STORE.addNews("2", "全国医学影像学术年会在京召开", 3, "会议", "年会聚焦人工智能辅助诊断。");
		STORE.addNews("3", "临床抗菌药物合理使用十问", 5, "专题", "从适应证、疗程到耐药，逐一作答。");
		STORE.addNews("3", "心电图读图入门：从正常心电图说起", 5, "专题", "掌握各波段的正常范围是读图的第一步。");
		String heart = "心血管系统用药", infection = "抗感染药", digestion = "消化系统用药";
		STORE.addDrug("氨氯地平片", "康宁制药", heart, "高血压、慢性稳定性心绞痛");
		STORE.addDrug("缬沙坦胶囊", "瑞泰药业", heart, "轻、中度原发性高血压");
		STORE.addDrug("美托洛尔缓释片", "安和制药", heart, "高血压、心绞痛、心力衰竭");
		STORE.addDrug("氢氯噻嗪片", "东方药业", heart, "心源性、肝源性及肾源性水肿");
		STORE.addDrug("阿托伐他汀钙片", "康宁制药", heart, "高胆固醇血症、冠心病");
		STORE.addDrug("阿莫西林胶囊", "东方药业", infection, "敏感菌所致的呼吸道、泌尿道感染");
		STORE.addDrug("左氧氟沙星片", "瑞泰药业", infection, "敏感菌所致的呼吸系统、泌尿系统感染");
		STORE.addDrug("奥美拉唑肠溶胶囊", "安和制药", digestion, "胃溃疡、十二指肠溃疡、反流性食管炎");
		STORE.addDrug("蒙脱石散", "东方药业", digestion, "成人及儿童急、慢性腹泻");
		Store.News top = STORE.news.get("7");
		banners.add(banner(top.id, 1, top.title, "http://news.example/info/newsdetail/showdetail?id=" + top.id, 1));
		banners.add(banner("0", 0, "邀请同道，赢取学术会议名额", "http://d.medsvc.example/activity.htm", 2));
	}

	private static Map<String, Object> banner(String id, int type, String title, String url, int image) {
		Map<String, Object> banner = new LinkedHashMap<>();
		banner.put("id", id);
		banner.put("type", type);
		banner.put("title", title);
		banner.put("url", url);
		banner.put("imgurl", "http://img.example/res/img/banner" + image + ".png");
		return banner;
	}

	/** Page 1 of every tab, or with type and currpage that page of one tab; keyed by tab either way. */
	private Object newsList(Request req) {
		Map<String, Object> data = new LinkedHashMap<>();
		for (int i = 1; i <= TABS.length; i++) {
			String tab = String.valueOf(i);
			if (req.get("type").isEmpty() || req.get("type").equals(tab)) {
				int page = Math.max(1, req.getInt("currpage", 1));
				List<Store.News> all = found(STORE.news.values(), item -> item.tab.equals(tab));
				List<Map<String, Object>> list = new ArrayList<>();
				for (Store.News item : slice(all, page, NEWS_PAGE)) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("info_id", item.id);
					row.put("title", item.title);
					row.put("imgurl", "");
					row.put("pub_date", item.pub_date);
					row.put("comments", STORE.commentsOf("1", item.id).size());
					row.put("category", item.tag);
					row.put("category_name", item.tag_name);
					row.put("type", item.tab);
					list.add(row);
				}
				Map<String, Object> tabData = new LinkedHashMap<>();
				tabData.put("title", TABS[i - 1]);
				tabData.put("currpage", page);
				tabData.put("lastpage", page * NEWS_PAGE >= all.size() ? 1 : 0);
				tabData.put("list", list);
				data.put(tab, tabData);
			}
		}
		return reply(1, "", data);
	}

	private Object article(Request req) {
		Store.News item = STORE.news.get(req.get("id"));
		String body = item == null ? "<p>该资讯不存在或已删除</p>"
				: "<h2>" + item.title + "</h2><p>" + item.tag_name + " " + item.pub_date + "</p><p>" + item.content + "</p>";
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>资讯</title></head><body>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	/** Whether the item of this type (1 news, 2 drug) exists. */
	private static boolean exists(int type, String id) {
		return type == 1 ? STORE.news.containsKey(id) : type == 2 && STORE.drugs.containsKey(id);
	}

	private static Store.Favorite favoriteOf(String uid, int type, String target) {
		for (Store.Favorite favorite : STORE.favorites) {
			if (favorite.uid.equals(uid) && favorite.type == type && favorite.target.equals(target)) {
				return favorite;
			}
		}
		return null;
	}

	private Object hasFavorite(Request req) {
		return favoriteOf(req.get("uid"), req.getInt("type", 0), req.get("id")) != null ? reply(1, "已收藏", null)
				: reply(-1, "未收藏", null);
	}

	/** optype 1 adds the favourite, 2 removes it; -2 when it already is (or is not) there. */
	private Object favorite(Request req) {
		Store.User user = STORE.users.get(req.get("uid"));
		if (user == null || !req.get("token").equals(user.token)) {
			return reply(-99, "登录已失效，请重新登录", null);
		}
		int type = req.getInt("type", 0);
		String id = req.get("id");
		if (!exists(type, id)) {
			return reply(-1, "收藏的内容不存在", null);
		}
		Store.Favorite favorite = favoriteOf(user.uid, type, id);
		if (req.get("optype").equals("1")) {
			if (favorite != null) {
				return reply(-2, "已经收藏过了", null);
			}
			STORE.addFavorite(user.uid, type, id);
			return reply(1, "收藏成功", null);
		}
		if (favorite == null) {
			return reply(-2, "没有收藏", null);
		}
		STORE.favorites.remove(favorite);
		return reply(1, "取消收藏成功", null);
	}

	private static boolean matches(String keyword, String... texts) {
		for (String text : texts) {
			if (text.toLowerCase().contains(keyword.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** News whose title has the keyword, newest first. */
	private List<Store.News> newsFound(Request req) {
		return found(STORE.news.values(), item -> matches(req.get("keyword"), item.title));
	}

	/** Drugs whose name, class or indication has the keyword, last added first. */
	private List<Store.Drug> drugsFound(Request req) {
		return found(STORE.drugs.values(), drug -> matches(req.get("keyword"), drug.name, drug.cls, drug.indication));
	}

	/** Page page (from 1) of the list, size items a page. */
	private static <T> List<T> slice(List<T> all, int page, int size) {
		return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
	}

	/** The items that pass the test, last added first. */
	private static <T> List<T> found(Iterable<T> all, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (T item : all) {
			if (test.test(item)) {
				found.add(0, item);
			}
		}
		return found;
	}

	private Map<String, Object> newsRow(Store.News item) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", item.id);
		row.put("name", item.title);
		row.put("category", item.tag_name);
		row.put("idx", item.tag);
		row.put("type", Integer.parseInt(item.tab));
		return row;
	}

	private Map<String, Object> drugRow(Store.Drug drug) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", drug.id);
		row.put("name", drug.name);
		row.put("company", drug.company);
		return row;
	}

	/** One page of results (page 0 is page 1); flag 0 when more pages follow, 1 on the last. */
	private static <T> Map<String, Object> page(List<T> found, Request req, Function<T, Map<String, Object>> row) {
		int page = Math.max(1, req.getInt("page", 1));
		List<Map<String, Object>> info = new ArrayList<>();
		for (T item : slice(found, page, SEARCH_PAGE)) {
			info.add(row.apply(item));
		}
		Map<String, Object> group = new LinkedHashMap<>();
		group.put("flag", page * SEARCH_PAGE >= found.size() ? 1 : 0);
		group.put("info", info);
		return group;
	}

	private Object search(Request req) {
		if (req.get("keyword").isEmpty()) {
			return reply(-1, "请输入关键字", null);
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("news", page(newsFound(req), req, this::newsRow));
		data.put("med", page(drugsFound(req), req, this::drugRow));
		return reply(1, "", data);
	}

	private Object share(Request req) {
		Map<String, String> share = new LinkedHashMap<>();
		for (String name : new String[] { "target_id", "type", "channel", "tracecode", "uid" }) {
			share.put(name, req.get(name));
		}
		SHARES.add(share);
		return reply(1, "", null);
	}

	private Object version(Request req) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("version_id", String.valueOf(versionCode));
		data.put("current_version", versionName);
		data.put("comments", versionNotes);
		data.put("down_url", "http://app.example/download/iknowdoctor.apk");
		return reply(1, "", data);
	}
}
