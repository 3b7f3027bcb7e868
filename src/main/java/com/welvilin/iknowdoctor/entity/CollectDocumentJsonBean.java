/*
 * Response shape for a paged list of collected documents: code, message, and data holding lastpage
 * and the items.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class CollectDocumentJsonBean {
	public int code;
	public String message;
	public CollectDocumentData data;

	/**
	 * A non-static inner class, so building one directly in code needs an enclosing instance.
	 */
	public class CollectDocumentData {
		public int lastpage;
		public List< CollectDocument> list;
	}

	public class CollectDocument {
		public String path;
		public String author;
		public String id;
		public String source;
		public String title;
		public String type;
		public String pub_year;
		public String target_id;
		public String isforeign;
	}
}
