package stubserver;

import static stubserver.StubServer.STORE;
import static stubserver.StubServer.reply;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the app's backend: the literature database (keyword search, abstract pages, full-text downloads
 * counted against the remaining downloads; the file is www/wanfang/paper.pdf), the drug dictionary (the catalog of
 * {@link Store#drugs} by class, monograph pages) and a user's collections of papers, news and drugs
 * ({@link Store#favorites}; papers are type 3 there) with their deletion by record id.
 */
public class LibraryApi implements Api {

	static final int PAGE = 5;
	/** Papers are periodical articles (the type the app sends back with a download). */
	static final String PERIODICAL = "WF_QK";

	/** A paper of the literature database. */
	static class Paper {
		final String id, title, author, source, year, summary;

		Paper(String id, String title, String author, String source, String year, String summary) {
			this.id = id;
			this.title = title;
			this.author = author;
			this.source = source;
			this.year = year;
			this.summary = summary;
		}
	}

	/** Papers by id, in the order they were added. */
	final Map<String, Paper> papers = new LinkedHashMap<>();
	/** Full texts that may still be downloaded; the app sends no user, so the count is the stand-in's. */
	public static int downloadsLeft = 50;
	private byte[] pdf;
	private StubServer server;

	@Override
	public void register(StubServer server) {
		this.server = server;
		try {
			pdf = Files.readAllBytes(Path.of(StubServer.DIR, "www/wanfang/paper.pdf"));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		seed();
		server.route("/wanfang/search/search", this::search);
		server.route("/wanfang/search/detailInfo", this::abstractPage);
		server.route("/wanfang/search/downloadFile", this::download);
		server.route("/wanfang/search/getDownloadTimes", this::downloadTimes);
		server.route("/meditool/tools/drugslist", this::drugClasses);
		server.route("/meditool/tools/drugsdetail", this::monograph);
		server.route("/user/person/getpaperfavolist", req -> favorites(req, 3, this::paperRow));
		server.route("/user/person/getnewsfavolist", req -> favorites(req, 1, this::newsRow));
		server.route("/user/person/getdrugsfavolist", req -> favorites(req, 2, this::drugRow));
		server.route("/user/person/delfav", this::deleteFavorites);
	}

	private void seed() {
		String xhzz = "中华心血管病杂志", nfyx = "中华内分泌代谢杂志", zlzz = "中国肺癌杂志", jszz = "中华精神科杂志";
		addPaper("高血压患者家庭血压监测依从性及影响因素分析", "王磊; 陈静", "中华高血压杂志", "2014", "对社区高血压患者家庭自测血压的依从性进行横断面调查。");
		addPaper("老年高血压合并2型糖尿病的降压策略", "刘洋; 赵敏", xhzz, "2013", "比较不同降压方案对老年合并糖尿病患者血压达标率的影响。");
		addPaper("限盐干预对原发性高血压患者血压的影响", "孙建国", "中国慢性病预防与控制", "2013", "随机对照研究限盐干预12周后的收缩压变化。");
		addPaper("高血压肾损害的早期诊断指标研究进展", "周晓燕; 李明", "中华肾脏病杂志", "2012", "综述尿微量白蛋白等早期肾损害指标。");
		addPaper("难治性高血压的原因筛查与处理", "吴涛", xhzz, "2012", "分析难治性高血压的继发原因及药物调整。");
		addPaper("青年高血压的临床特点与随访观察", "郑丽; 何伟", "中国循环杂志", "2011", "青年高血压患者5年随访的心血管事件发生情况。");
		addPaper("2型糖尿病患者胰岛素强化治疗的效果观察", "马红", nfyx, "2014", "短期胰岛素强化治疗对β细胞功能的改善。");
		addPaper("糖尿病足的危险因素与预防", "林芳; 高峰", nfyx, "2012", "糖尿病足溃疡相关危险因素的病例对照研究。");
		addPaper("冠心病介入治疗后双联抗血小板疗程探讨", "黄志强", xhzz, "2013", "不同双联抗血小板疗程的出血与缺血事件比较。");
		addPaper("早期肺癌低剂量CT筛查的临床价值", "徐斌; 唐颖", zlzz, "2014", "低剂量螺旋CT筛查发现的早期肺癌病例分析。");
		addPaper("抑郁症患者认知功能损害的评估", "邓洁", jszz, "2013", "抑郁症急性期与缓解期认知功能的对照评估。");
		Store.User zhang = STORE.byMobile("13800138000");
		STORE.addFavorite(zhang.uid, 3, "wf1001");
		STORE.addFavorite(zhang.uid, 3, "wf1010");
	}

	private void addPaper(String title, String author, String source, String year, String summary) {
		Paper paper = new Paper("wf" + (1001 + papers.size()), title, author, source, year, summary);
		papers.put(paper.id, paper);
		server.route("/wanfang/files/" + paper.id + ".pdf", req -> pdf);
	}

	/** Page page (from 1) of the list: lastpage 1 when it is the last page. */
	private static <T> Map<String, Object> page(List<T> all, int page, Function<T, Map<String, Object>> row) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (T item : all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE))) {
			list.add(row.apply(item));
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("lastpage", page * PAGE >= all.size() ? 1 : 0);
		data.put("currpage", page);
		data.put("list", list);
		return data;
	}

	/** Papers whose title, authors or source have the keyword, newest first; an empty page ends the results. */
	private Object search(Request req) {
		String keyword = req.get("keyword").toLowerCase();
		if (keyword.isEmpty()) {
			return reply(-1, "请输入关键字", null);
		}
		List<Paper> found = new ArrayList<>();
		for (Paper paper : papers.values()) {
			if ((paper.title + " " + paper.author + " " + paper.source).toLowerCase().contains(keyword)) {
				found.add(paper);
			}
		}
		found.sort((a, b) -> b.year.compareTo(a.year));
		return reply(1, "", page(found, Math.max(1, req.getInt("page", 1)), paper -> {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", paper.id);
			row.put("title", paper.title);
			row.put("source", paper.source);
			row.put("author", paper.author);
			row.put("year", paper.year);
			row.put("path", "");
			row.put("type", PERIODICAL);
			return row;
		}).get("list"));
	}

	private static byte[] html(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
				+ "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private Object abstractPage(Request req) {
		Paper paper = papers.get(req.get("id"));
		return html("文库", paper == null ? "<p>该文献不存在</p>"
				: "<h2>" + paper.title + "</h2><p>" + paper.author + "</p><p>" + paper.source + "，" + paper.year
						+ "</p><h3>摘要</h3><p>" + paper.summary + "</p>");
	}

	/** The full text's address (id names the file), while downloads are left. */
	private Object download(Request req) {
		Paper paper = papers.get(req.get("id"));
		if (paper == null) {
			return reply(-1, "该文献不存在", null);
		}
		if (downloadsLeft <= 0) {
			return reply(-1, "下载次数已用完", null);
		}
		Map<String, Object> body = reply(1, "", "http://d.medsvc.example/wanfang/files/" + paper.id + ".pdf");
		body.put("id", paper.id);
		return body;
	}

	/** The app reports how a download ended (flag 1 done): a finished one is counted; answers what is left. */
	private Object downloadTimes(Request req) {
		if (req.get("flag").equals("1") && papers.containsKey(req.get("id")) && downloadsLeft > 0) {
			downloadsLeft--;
		}
		return reply(1, "", Map.of("number", downloadsLeft));
	}

	/** The whole catalog: its classes in the order they first appear, each with its drugs. */
	private Object drugClasses(Request req) {
		Map<String, List<Map<String, Object>>> classes = new LinkedHashMap<>();
		for (Store.Drug drug : STORE.drugs.values()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", drug.id);
			row.put("common_name", drug.name);
			classes.computeIfAbsent(drug.cls, c -> new ArrayList<>()).add(row);
		}
		List<Map<String, Object>> data = new ArrayList<>();
		for (Map.Entry<String, List<Map<String, Object>>> cls : classes.entrySet()) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("class_id", String.valueOf(data.size() + 1));
			row.put("name", cls.getKey());
			row.put("list", cls.getValue());
			data.add(row);
		}
		return reply(1, "", data);
	}

	private Object monograph(Request req) {
		Store.Drug drug = STORE.drugs.get(req.get("id"));
		return html("药物", drug == null ? "<p>该药物不存在</p>"
				: "<h2>" + drug.name + "</h2><p>生产企业：" + drug.company + "</p><p>分类：" + drug.cls + "</p><h3>适应症</h3><p>"
						+ drug.indication + "</p>");
	}

	/** One page (currpage, from 1) of the user's favourites of this type, last collected first. */
	private Object favorites(Request req, int type, Function<Store.Favorite, Map<String, Object>> row) {
		if (!STORE.users.containsKey(req.get("uid"))) {
			return reply(-1, "用户不存在", null);
		}
		List<Store.Favorite> mine = new ArrayList<>();
		for (Store.Favorite favorite : STORE.favorites) {
			if (favorite.uid.equals(req.get("uid")) && favorite.type == type) {
				mine.add(0, favorite);
			}
		}
		return reply(1, "", page(mine, Math.max(1, req.getInt("currpage", 1)), row));
	}

	private Map<String, Object> favoriteRow(Store.Favorite favorite) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("id", String.valueOf(favorite.id));
		row.put("target_id", favorite.target);
		return row;
	}

	private Map<String, Object> paperRow(Store.Favorite favorite) {
		Paper paper = papers.get(favorite.target);
		Map<String, Object> row = favoriteRow(favorite);
		row.put("path", "");
		row.put("title", paper.title);
		row.put("type", PERIODICAL);
		row.put("author", paper.author);
		row.put("source", paper.source);
		row.put("pub_year", paper.year);
		row.put("isforeign", "0");
		return row;
	}

	private Map<String, Object> newsRow(Store.Favorite favorite) {
		Store.News item = STORE.news.get(favorite.target);
		Map<String, Object> row = favoriteRow(favorite);
		row.put("title", item.title);
		row.put("type", Integer.parseInt(item.tab));
		row.put("imgurl", "");
		row.put("category", item.tag_name);
		row.put("idx", item.tag);
		return row;
	}

	private Map<String, Object> drugRow(Store.Favorite favorite) {
		Store.Drug drug = STORE.drugs.get(favorite.target);
		Map<String, Object> row = favoriteRow(favorite);
		row.put("common_name", drug.name);
		row.put("manufacturer", drug.company);
		return row;
	}

	/** Deletes the user's favourites whose record ids json lists ("id||id||"); type is not needed for that. */
	private Object deleteFavorites(Request req) {
		List<String> ids = List.of(req.get("json").split("\\|\\|"));
		boolean deleted = STORE.favorites.removeIf(
				favorite -> favorite.uid.equals(req.get("uid")) && ids.contains(String.valueOf(favorite.id)));
		return deleted ? reply(1, "删除成功", null) : reply(-1, "删除失败", null);
	}
}
