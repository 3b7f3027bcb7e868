/*
 * Response shape whose data maps string keys to tabs. Each tab carries a title, current and last
 * page numbers and its news items.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;
import java.util.Map;

public class News {

	public int code;
	public String message;
	public Map<String, TabNews> data;

	public static class TabNews {

		public String title;
		public int currpage;
		public int lastpage;
		public List<TabNewsItem> list;

	}

	public static class TabNewsItem {
		public String info_id;
		public int category;
		public String category_name;
		public String title;
		public String imgurl;
		public String pub_date;
		/**
		 * type is a string here, while category is an int.
		 */
		public String type;
		public int comments;
	}
}
