/*
 * Serializable base type with two static nested subclasses, one for an education entry and one for
 * a work entry. Because both extend the base, either can be held or passed as an EduAndWorkBean.
 * Each subclass declares its own serialVersionUID.
 */
package com.welvilin.iknowdoctor.entity;

import java.io.Serializable;

public class EduAndWorkBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Education entry. The degree and subject each have both an id and a display name.
	 */
	public static class EduInfoBean extends EduAndWorkBean {
		private static final long serialVersionUID = 1L;
		public int id;
		public int user_id;
		public String bgn_year;
		public int school_id;
		public String school_name;
		public int degree_id;
		public int subject_id;
		public String subject;
		public String degree_name;
		// 0 不变，1-上移，2-下移
		public int num;
	}

	/**
	 * Work entry. A start year and an end year are stored alongside the is_working int flag.
	 */
	public static class WorkInfoBean extends EduAndWorkBean {
		private static final long serialVersionUID = 1L;
		public int id;
		public String bgn_year;
		public String end_year;
		/**
		 * Stored as an int rather than a boolean.
		 */
		public int is_working;
		public int cmp_id;
		public String hospital_name;

		// 职称：公立,民营/公立/民营
		public int category_id;
		public String category;
		public String title_name;
		public int title_id;
		public int num;

	}
}
