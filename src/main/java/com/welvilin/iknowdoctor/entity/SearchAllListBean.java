/*
 * Response shape for a combined search. data holds a news tab and a drug tab, each with a flag and
 * its result list. The nested News and Med types are also the item types of the single-tab search
 * beans.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class SearchAllListBean {

	public int code;
	public String message;
	public SearchTab data;

	public static class SearchTab {
		public NewsTab news;
		public MedTab med;
	}

	public static class NewsTab {
		public int flag;
		public List<News> info;
	}

	/**
	 * Inside this file, the name News refers to this nested class, not to the package's top-level
	 * News.
	 */
	public static class News {
		public String id;
		public String name;
		public String category;
		public int type;
		public int idx;
	}

	/**
	 * Drug tab; each result carries an id, a name and a company.
	 */
	public static class MedTab {
		public int flag;
		public List<Med> info;
	}

	public static class Med {
		public String id;
		public String name;
		public String company;
	}

}
