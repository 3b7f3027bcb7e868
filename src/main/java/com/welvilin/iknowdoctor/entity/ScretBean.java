/*
 * Response shape for a paged list of items. Only the item class is Serializable, so a single item
 * can be passed alone.
 */
package com.welvilin.iknowdoctor.entity;

import java.io.Serializable;
import java.util.List;

public class ScretBean {
	public int code;
	public String message;
	public ScretData data;

	public static class ScretData {
		public int currpage;
		public int lastpage;
		public List<Scret> list;
	}

	/**
	 * Serializable with its own serialVersionUID; the wrapper classes around it are not
	 * serializable.
	 */
	public static class Scret implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * 0 群发，1 单发，2 点对点
		 */
		public int type;
		public String theme_id;
		public int id;
		public String content;
		public int nc;
		public int uptimes;
	}
}
