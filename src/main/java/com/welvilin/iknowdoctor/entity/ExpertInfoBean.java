/*
 * Response shape with code, message and a single expert profile.
 */
package com.welvilin.iknowdoctor.entity;

/**
 * 专家简介bean
 *
 */
public class ExpertInfoBean {

	public int code;

	public String message;
	public Expert data;

	public static class Expert {
		public String user_name;
		public int user_id;
		public String user_icon;
		public String self_intro;
		public String nick_name;
		/**
		 * is_follow is read as a string, not as a boolean or int.
		 */
		public String is_follow;
		public String hospital_name;
		public String category_two;
		public String title_name;
	}

}
