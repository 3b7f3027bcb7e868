/*
 * Response shape whose data is a plain, unpaged list of documents.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class DocumentJsonBean {
	public int code;
	public String message;
	public List<Document> data;

	/**
	 * Non-static inner class, so direct construction needs an outer instance.
	 */
	public class Document {
		public String path;
		public String year;
		public String author;
		public String id;
		public String source;
		public String title;
		public String type;
	}
}
