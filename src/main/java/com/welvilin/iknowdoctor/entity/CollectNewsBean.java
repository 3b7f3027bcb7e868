/*
 * Response shape for a paged list of collected news items, with current and last page numbers.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class CollectNewsBean {
	public int code;
	public String message;
	public Data data;

	public class Data {
		public int lastpage;
		public int currpage;
		public List<CollectNews> list;
	}

	public class CollectNews {
		public String imgurl;
		public String category;
		public String title;
		public int type;
		/**
		 * type and idx are ints, while the ids are strings.
		 */
		public int idx;
		public String id;
		public String target_id;
	}
}
