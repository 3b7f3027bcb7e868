/*
 * Response shape grouping drugs by class; each class holds an id, a name and a list of drugs.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class DrugsBean {

	public int code;

	public String message;
	public List<Drugs> data;

	/**
	 * Static nested classes, so instances need no enclosing DrugsBean.
	 */
	public static class Drugs {
		public String class_id;
		public String name;

		public List<DrugsChild> list;

		public static class DrugsChild {
			public String id;
			public String common_name;
		}
	}
}
