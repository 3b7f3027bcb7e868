package com.welvilin.iknowdoctor.entity;

import java.util.List;

/**
 * Response of the news comment list: one page of comments.
 */
public class NewsDiscussionListBean {
	public int code;
	public String message;
	public Data data;

	public static class Data {
		public List<Discussion> list;
		/**
		 * Page number of this response; lastpage tells whether another page follows.
		 */
		public int currpage;
		/** 1 when this is the last page */
		public int lastpage;
	}

	public static class Discussion {
		public int comment_id;
		public int user_id;
		public String user_icon;
		public String nick_name;
		public String time;
		public String uptimes;
		public String content;
		/** liked by this user; set locally, not sent by the server */
		public boolean agree;

		/**
		 * agree has no setter; it is set on the public field.
		 */
		public boolean isAgree() {
			return agree;
		}

		public void setUptimes(String uptimes) {
			this.uptimes = uptimes;
		}
	}
}
