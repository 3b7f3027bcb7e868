/*
 * Response shape with code, message and one user's personal profile, all fields stored as strings.
 */
package com.welvilin.iknowdoctor.entity;

public class PersonalBean {
	public int code;
	public String message;
	public Personal data;

	public static class Personal {

		public String name;
		public String nick_name;
		public String icon;
		public String birth_day;
		public String mail;
		public String user_id;
		/**
		 * gender and birth_day are strings, not typed values.
		 */
		public String gender;
		public String intro;
		public String hospital;
		public String title;
	}
}
