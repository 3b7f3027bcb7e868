package com.welvilin.iknowdoctor.entity;

import java.util.List;

/**
 * Response of a secret's detail: the secret, its top comments and one page of all comments.
 */
public class SecretDiscussionListBean {
	public int code;
	public String message;
	public Data data;

	public static class Data {
		public SecretInfo info;
		public List<SecretDiscussion> topdiscuss;
		/**
		 * currpage and lastpage belong to discuss, not to Data.
		 */
		public Discuss discuss;
	}

	public static class Discuss {
		public List<SecretDiscussion> list;
		public int currpage;
		/** 1 when this is the last page */
		public int lastpage;
	}

	public static class SecretInfo {
		/**
		 * Secret ids are strings, while comment ids are int.
		 */
		public String id;
		public String content;
		public String uptimes;
		/** number of comments */
		public String nc;
		public String theme_id;
	}

	/** a comment, with the same fields as a news comment */
	public static class SecretDiscussion extends NewsDiscussionListBean.Discussion {
	}
}
