/*
 * Response shape for a drug-only search, reusing SearchAllListBean.Med with a flag.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class SearchMedListBean {

	public int code;

	public String message;
	public Data data;

	public class Data {
		public int flag;
		public List<SearchAllListBean.Med> info;
	}
}
