/*
 * Plain holder for one conversation entry: sender, latest content and time, and unread count.
 */
package com.welvilin.iknowdoctor.dbbean.entity;

public class NewMsgDbModel {
	public String uid;
	// 0 群组 ,1 好友 <-> 单聊，2商务，3关注4回复
	public int type;
	public String content;
	public String user_icon;
	public String nick_name;
	public String user_name;
	public String latest_time;
	public int unread;
}
