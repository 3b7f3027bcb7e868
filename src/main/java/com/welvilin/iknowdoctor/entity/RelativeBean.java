/*
 * Response shape listing categories. Each category has an id, a member count and friends marked by
 * an added int.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class RelativeBean {
	public int code;
	public String message;
	public List<RelativeCategory> data;

	public static class RelativeCategory {
		public String name;
		public int id;
		public int total_mate;
		public List<Friend> list;
	}

	public static class Friend {
		public int added;
		public String user_name;
		public String user_id;
	}
}
