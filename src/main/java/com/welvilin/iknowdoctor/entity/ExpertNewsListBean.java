/*
 * Response shape for a paged list of expert articles, with current and last page numbers.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class ExpertNewsListBean {

	public int code;

	public String message;
	public Data data;

	public static class Data {
		public int lastpage;
		public int currpage;
		public List<ExpertNewsItem> list;
	}

	public static class ExpertNewsItem {
		public String id;
		public String title;
		public String summary;
		/**
		 * up_times is kept as a string, not a number.
		 */
		public String up_times;
		public String url;

	}
}
