/*
 * Response shape with code, message and nested data holding user identity, a token and two string
 * point values.
 */
package com.welvilin.iknowdoctor.entity;

public class HttpsResultBean {

	public String message;
	public int code;

	public Data data;

	public static class Data {
		public String uid;
		public String id;
		public String user_icon;
		public String user_name;
		public String nick_name;

		public String token;

		// 新增注册积分
		public String floor;
		// 单次登录送积分
		public String uptimes;
	}
}
