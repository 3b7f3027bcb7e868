/*
 * Response shape with a total count and a body list of ChatMsg items.
 */
package com.welvilin.iknowdoctor.entity;

import java.util.List;

public class NewMsgBean {

	public int code;
	public String message;
	public Data data;

	public class Data {
		public int total;
		public List<ChatMsg> body;
	}

}
