package com.welvilin.iknowdoctor.entity;

/**
 * Colleagues list ("同道"): each expert shown in it.
 */
public class TongDaoBean {

	/**
	 * Flags are strings; compare them with "1", not as booleans.
	 */
	public static class Special {
		public String user_icon;
		public String user_name;
		public String title;
		public String hospital;
		public String depart;
		/** "1" shows the red dot */
		public String reddot;
		/** "1" when this user follows the expert */
		public String followed;
	}
}
