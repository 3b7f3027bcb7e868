/*
 * Response shape for a news-only search, reusing SearchAllListBean.News with a flag.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class SearchNewsListBean {

	public int code;

	public String message;
	public Data data;

	public class Data {
		public int flag;
		public List<SearchAllListBean.News> info;
	}
}
