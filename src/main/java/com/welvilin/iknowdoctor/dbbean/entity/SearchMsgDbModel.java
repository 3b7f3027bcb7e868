/*
 * Plain holder for one message search hit: sender fields, text, time and ids.
 */
package com.welvilin.iknowdoctor.dbbean.entity;

public class SearchMsgDbModel {

	public String user_icon;
	public String nick_name;
	public String user_name;
	public String msg;
	public String time;
	public int id;
	public String uid;

}
