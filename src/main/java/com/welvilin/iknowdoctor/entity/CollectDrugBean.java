/*
 * Response shape for a paged list of collected drugs, with current and last page numbers.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class CollectDrugBean {
	public int code;
	public String message;
	public Data data;

	/**
	 * The non-static inner classes need an outer instance when constructed directly.
	 */
	public class Data {
		public int lastpage;
		public int currpage;
		public List<CollectDrug> list;
	}

	public class CollectDrug {
		public String manufacturer;
		public String common_name;
		public String id;
		public String target_id;
	}
}
